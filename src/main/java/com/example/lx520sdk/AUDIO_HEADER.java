/*
 * Holds the header fields last decoded by AUDIO_HEADER_Decode; each call overwrites them.
 */
package com.example.lx520sdk;

class AUDIO_HEADER {
	static int cc;
	static int x;
	static int p;
	static int v;
	static int pt;
	static int m;
	static byte[] seq = new byte[2];
	static byte[] timestamp = new byte[4];
	static byte[] ssrc = new byte[4];
}

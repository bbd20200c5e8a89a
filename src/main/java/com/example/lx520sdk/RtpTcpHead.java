/*
 * Static fields that RtpTcpHead_Decode fills only for a 0x24 0x00 frame start.
 */
package com.example.lx520sdk;

class RtpTcpHead {
	static int symbol;
	static int channelId;
	static byte[] len = new byte[2];
}

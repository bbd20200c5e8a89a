/*
 * Static masked bits of one byte, set by WFU_HEADER_Decode on each call.
 */
package com.example.lx520sdk;

class WFU_HEADER {
	static int TYPE;
	static int R;
	static int E;
	static int S;
}

/*
 * Static masked bits of one byte, set by WNAL_HEADER_P_Decode on each call.
 */
package com.example.lx520sdk;

class WNAL_HEADER_P {
	static int TYPE;
	static int NRI;
	static int F;
}

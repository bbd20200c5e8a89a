/*
 * Static fields that FU_INDICATOR_Decode overwrites from a single byte.
 */
package com.example.lx520sdk;

class FU_INDICATOR {
	static int TYPE;
	static int NRI;
	static int F;
}

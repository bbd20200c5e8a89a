/*
 * Expands one A-law byte into a signed linear sample by rebuilding the magnitude from its segment
 * and step.
 */
package com.example.lx520sdk;

/**
 * G.711 A-law to 16-bit linear PCM.
 */
public class PCMA2PCM {

	/**
	 * Bits are inverted at even positions (xor 0x55); the top bit set means a positive sample, the
	 * next three give the segment and the low four the step within it.
	 */
	public static int alaw2linear(byte a_val) {
		int a = (a_val ^ 0x55) & 0xff;
		int t = (a & 0x0f) << 4;
		int seg = (a & 0x70) >> 4;
		switch (seg) {
		case 0:
			t += 8;
			break;
		case 1:
			t += 0x108;
			break;
		default:
			t += 0x108;
			// Segments 2 to 7 double the value once per segment above 1. For example, 0xaa xor
			// 0x55 is 0xff, so t = 0xf0 + 0x108 = 504, and shifting left by 6 gives 32256.
			t <<= seg - 1;
		}
		return (a & 0x80) != 0 ? t : -t;
	}
}

/*
 * Static decoders that split RTP-style header bytes into the static fields of small holder
 * classes. Nothing is returned: callers run a decode method and then read the holder, so every
 * result is global and the next call replaces it. The masks leave each field at its bit position
 * instead of shifting it down. Because the byte is sign-extended before masking, the masks built
 * with ~ also keep the sign bits.
 */
package com.example.lx520sdk;

public class RTP_Decode {

	/**
	 * 0x24 is the '$' marker of RTSP interleaved framing. Fields are filled only when byte 0 is
	 * 0x24 and byte 1 is 0x00, so any other input leaves the previous values in place. The two
	 * length bytes are copied raw, and the array needs at least 4 bytes.
	 */
	static void RtpTcpHead_Decode(byte[] rtp_header){
		if(rtp_header[0] == 0x24 && rtp_header[1] == 0x00){
			RtpTcpHead.symbol = rtp_header[0];
			RtpTcpHead.channelId = rtp_header[1];
			RtpTcpHead.len[0] = rtp_header[2];
			RtpTcpHead.len[1] = rtp_header[3];
		}
	}
	
	/**
	 * Needs at least 12 bytes. Sequence number, timestamp and SSRC are copied byte for byte as
	 * received and are not assembled into numbers.
	 */
	static void AUDIO_HEADER_Decode(byte[] rtp_header){
		AUDIO_HEADER.cc = rtp_header[0] &   0xf;	// CC			
		AUDIO_HEADER.x  = rtp_header[0] &  0x10;	// X
		AUDIO_HEADER.p  = rtp_header[0] &  0x20;	// P
		// For a first byte of 0x80 the sign-extended value masked with ~0x3f gives -128, not 2.
		// The x field is 0 or 16 and p is 0 or 32.
		AUDIO_HEADER.v  = rtp_header[0] & (~0x3f);	// V
		
		AUDIO_HEADER.pt = rtp_header[1] &  0x7f;	// PT
		// For a byte of 0xE0, pt is 96 and m is -128, so test m against 0 rather than against 1.
		AUDIO_HEADER.m  = rtp_header[1] & (~0x7f);	// M
		
		AUDIO_HEADER.seq[0] = rtp_header[2];			// Sequence Number
		AUDIO_HEADER.seq[1] = rtp_header[3];
		
		AUDIO_HEADER.timestamp[0] = rtp_header[4];	// Timestamp
		AUDIO_HEADER.timestamp[1] = rtp_header[5];
		AUDIO_HEADER.timestamp[2] = rtp_header[6];
		AUDIO_HEADER.timestamp[3] = rtp_header[7];
		
		AUDIO_HEADER.ssrc[0] = rtp_header[8]; 		// Synchronization Source Identifier
		AUDIO_HEADER.ssrc[1] = rtp_header[9];
		AUDIO_HEADER.ssrc[2] = rtp_header[10];
		AUDIO_HEADER.ssrc[3] = rtp_header[11];
	}
	
	/**
	 * Uses the same 12-byte layout as AUDIO_HEADER_Decode but fills WRTP_HEADER.
	 */
	static void WRTP_HEADER_Decode(byte[] rtp_header){
		WRTP_HEADER.cc = rtp_header[0] &   0xf;		// CC			
		WRTP_HEADER.x  = rtp_header[0] &  0x10;		// X
		WRTP_HEADER.p  = rtp_header[0] &  0x20;		// P
		WRTP_HEADER.v  = rtp_header[0] & (~0x3f);	// V
		
		WRTP_HEADER.pt = rtp_header[1] &  0x7f;		// PT
		WRTP_HEADER.m  = rtp_header[1] & (~0x7f);	// M
		
		WRTP_HEADER.seq[0] = rtp_header[2];			// Sequence Number
		WRTP_HEADER.seq[1] = rtp_header[3];
		
		WRTP_HEADER.timestamp[0] = rtp_header[4];	// Timestamp
		WRTP_HEADER.timestamp[1] = rtp_header[5];
		WRTP_HEADER.timestamp[2] = rtp_header[6];
		WRTP_HEADER.timestamp[3] = rtp_header[7];
		
		WRTP_HEADER.ssrc[0] = rtp_header[8]; 		// Synchronization Source Identifier
		WRTP_HEADER.ssrc[1] = rtp_header[9];
		WRTP_HEADER.ssrc[2] = rtp_header[10];
		WRTP_HEADER.ssrc[3] = rtp_header[11];
	}
	
	/**
	 * For 0x65, TYPE is 5, NRI is 64 and F is 0.
	 */
	static void WNAL_HEADER_P_Decode(byte rtp_nal_header){		
		WNAL_HEADER_P.TYPE = rtp_nal_header &   0x1f;
		WNAL_HEADER_P.NRI  = rtp_nal_header & (~0x3f);
		WNAL_HEADER_P.F    = rtp_nal_header & (~0x7f);		
	}
	static void FU_INDICATOR_Decode(byte FU_indicator){		
		FU_INDICATOR.TYPE = FU_indicator &   0x1f;
		FU_INDICATOR.NRI  = FU_indicator & (~0x3f);
		FU_INDICATOR.F    = FU_indicator & (~0x7f);		
	}
	/**
	 * For 0x85, TYPE is 5, E is 0, and S is -128 because the sign bit is set. Set flags are
	 * nonzero, not 1.
	 */
	static void WFU_HEADER_Decode(byte rtp_fu_header){		
		WFU_HEADER.TYPE = rtp_fu_header &   0x1f;
		WFU_HEADER.R  	= rtp_fu_header &    0x20;
		WFU_HEADER.E    = rtp_fu_header &    0x40;
		WFU_HEADER.S    = rtp_fu_header & (~0x7f);		
	}
		
}

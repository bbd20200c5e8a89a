package com.example.lx520sdk;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecodeCheckTest {
	@Test
	public void decodesFirstFrame() throws Exception {
		byte[] clip = Files.readAllBytes(Paths.get(System.getProperty("clips.dir"), "test.h264"));
		// SPS at 4, PPS after it, then SEI, then IDR
		java.util.List<Integer> starts = new java.util.ArrayList<>();
		for (int i = 0; i + 3 < clip.length; i++)
			if (clip[i] == 0 && clip[i+1] == 0 && clip[i+2] == 1) starts.add(i + 3);
		byte[] au = new byte[1000000];
		int len = 0; int sps = -1, pps = -1, idr = -1;
		for (int s : starts) { int t = clip[s] & 0x1f; if (t == 7 && sps < 0) sps = s; if (t == 8 && pps < 0) pps = s; if (t == 5 && idr < 0) idr = s; }
		int idrEnd = clip.length;
		for (int s : starts) if (s > idr) { idrEnd = s - 3; if (clip[idrEnd-1]==0) idrEnd--; break; }
		byte[] sc = {0,0,0,1};
		System.arraycopy(sc,0,au,len,4); len+=4; System.arraycopy(clip,sps,au,len,9); len+=9;
		System.arraycopy(sc,0,au,len,4); len+=4; System.arraycopy(clip,pps,au,len,4); len+=4;
		System.arraycopy(sc,0,au,len,4); len+=4; System.arraycopy(clip,idr,au,len,idrEnd-idr); len+=idrEnd-idr;
		VideoPlay v = new VideoPlay(RuntimeEnvironment.getApplication());
		assertEquals(0, v.H264Init(0, 0));
		byte[] out = new byte[1280*720*2];
		assertTrue(v.Decode(au, au.length, out) > 0);
		assertEquals(320, v.GetPixelWidth());
		assertEquals(240, v.GetPixelHeight());
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		b.copyPixelsFromBuffer(ByteBuffer.wrap(out));
		for (int x = 10; x < 320; x += 40) System.out.printf("%08x ", b.getPixel(x, 60));
		System.out.println();
	}
}

/*
 * Drives VideoPlay through the calls an app makes (setRtspInfo, play, stop, capture,
 * setMeasureVideoSize) against StandInCamera under Robolectric. waitFor idles the main looper so
 * the view's posted callbacks run. PCM reaching AudioTrack is counted through a ShadowAudioTrack
 * listener, added in setUp and removed in tearDown. Teardown stops the view, then waits until UDP
 * ports 49000 to 49003 bind again, so the next test finds them free.
 */
package com.example.lx520sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import java.net.DatagramSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import stubs.StandInCamera;

/** VideoPlay as an app uses it, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {
	private StandInCamera camera;
	private VideoPlay view;
	/**
	 * Counts onConnected calls; the setMeasureVideoSize tests rely on it rising once per report.
	 */
	private final AtomicInteger connections = new AtomicInteger();
	private final AtomicInteger pcmBytes = new AtomicInteger();
	/**
	 * Adds up the bytes of every AudioTrack write, from any track, while registered.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker =
			(track, data, format) -> pcmBytes.addAndGet(data.length);

	@Before
	public void setUp() {
		ShadowAudioTrack.addAudioDataListener(speaker);
	}

	@After
	public void tearDown() throws Exception {
		if (view != null) {
			view.stop();
			waitFor(VideoPlayTest::clientPortsFree);
		}
		ShadowAudioTrack.removeAudioDataListener(speaker);
		if (camera != null)
			camera.close();
	}

	/** Plays from a camera that asks for admin/secret when cameraLogin is set. */
	private void play(int type, boolean audio, boolean cameraLogin, String password) throws Exception {
		// The camera's login and the password the view sends are set separately, so a wrong
		// password can be tried.
		camera = cameraLogin ? GetRtspTest.startCamera("admin", "secret") : GetRtspTest.startCamera(null, null);
		RtspInfo info = new RtspInfo();
		info.type = type;
		info.ip = "127.0.0.1";
		info.port = camera.getPort();
		info.pipe = "/live";
		info.username = "admin";
		info.password = password;
		info.audio = audio;
		view = new VideoPlay(RuntimeEnvironment.getApplication());
		// Gives the view a 640x480 size without a layout pass, so drawing has an area.
		view.layout(0, 0, 640, 480);
		view.setRtspInfo(info);
		view.setOnConnectedListener(connections::incrementAndGet);
		view.play();
	}

	/** Idles the main looper, as the app's would run, until the condition holds or 10 s pass. */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Runs what play's threads posted to the main looper, such as onConnected, then polls
			// again after 20 ms.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	static boolean clientPortsFree() {
		// Ports 49000 to 49003 are taken as the client's UDP ports; a bind succeeds only when no
		// socket still holds the port.
		for (int port = 49000; port <= 49003; port++) {
			try (DatagramSocket socket = new DatagramSocket(port)) {
				// bound, so free
			} catch (Exception taken) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void udpPlayShowsTheClipScaledToFit() throws Exception {
		play(0, false, false, null);
		assertTrue("onConnected", waitFor(() -> connections.get() > 0));
		// 0 is the code for a 320-wide picture, as resolutionFollowsTheWidth shows.
		assertEquals(0, view.getResolution());
		Bitmap screen = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		// capture gives the decoded picture at its own 320x240, not at the 640x480 it was drawn
		// to.
		Bitmap frame = view.capture();
		assertEquals(320, frame.getWidth());
		assertEquals(240, frame.getHeight());
		assertColor(0x00ffff, frame.getPixel(50, 60));
		assertColor(0xff0000, frame.getPixel(250, 60));
		assertColor(0x0000ff, frame.getPixel(130, 60));
	}

	private static void assertColor(int rgb, int pixel) {
		int[] expected = {rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff};
		// Each channel may be off by up to 39, to allow for the RGB_565 picture's coarser steps
		// and decoding loss.
		int[] actual = {Color.red(pixel), Color.green(pixel), Color.blue(pixel)};
		for (int i = 0; i < 3; i++)
			assertTrue(Integer.toHexString(pixel) + " is not " + Integer.toHexString(rgb),
					Math.abs(expected[i] - actual[i]) < 40);
	}

	@Test
	public void tcpPlayWithAudioFeedsAudioTrack() throws Exception {
		play(1, true, false, null);
		assertTrue(waitFor(() -> connections.get() > 0 && pcmBytes.get() > 0));
	}

	@Test
	public void udpAudioPlaysWithThePicture() throws Exception {
		play(0, true, false, null);
		assertTrue(waitFor(() -> connections.get() > 0 && pcmBytes.get() > 0));
	}

	@Test
	public void rightPasswordPlays() throws Exception {
		play(0, false, true, "secret");
		assertTrue(waitFor(() -> connections.get() > 0));
	}

	/** Over TCP and UDP, a wrong password shows no picture, and stop still ends the session. */
	@Test
	public void wrongPasswordShowsNoPicture() throws Exception {
		// Tries TCP first, then UDP; each pass starts its own camera and closes it before the
		// next.
		for (int type = 1; type >= 0; type--) {
			play(type, false, true, "wrong");
			// Three seconds give a working session time to connect; afterwards no onConnected may
			// have run and no picture may exist.
			Thread.sleep(3000);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, connections.get());
			assertNull(view.capture());
			view.stop();
			assertTrue("type " + type, waitFor(VideoPlayTest::clientPortsFree));
			camera.close();
		}
		// Cleared because the view is already stopped, so tearDown skips stop.
		view = null;
	}

	@Test
	public void setMeasureVideoSizeReportsTheSizeAgain() throws Exception {
		play(0, false, false, null);
		assertTrue(waitFor(() -> connections.get() == 1));
		// Turning this on after the first report makes the view report the size again, which is a
		// second onConnected.
		view.setMeasureVideoSize(true);
		assertTrue(waitFor(() -> connections.get() == 2));
	}

	/**
	 * Over UDP with audio, the audio task closes the session once the play loop has ended; played
	 * again without audio, the play task closes it.
	 */
	@Test
	public void stopClosesTheSession() throws Exception {
		play(0, true, false, null);
		assertTrue(waitFor(() -> connections.get() > 0 && !clientPortsFree()));
		view.stop();
		assertTrue(waitFor(VideoPlayTest::clientPortsFree));
		// The same view plays again after stop, this time without audio, through the RtspInfo it
		// holds.
		view.getRtspInfo().audio = false;
		// Set again so the replay's connection is reported too, which the wait for connections > 1
		// needs.
		view.setMeasureVideoSize(true);
		view.play();
		assertTrue(waitFor(() -> connections.get() > 1 && !clientPortsFree()));
		view.stop();
		assertTrue(waitFor(VideoPlayTest::clientPortsFree));
		view = null;
	}

	@Test
	public void releaseFreesTheDecoder() throws Exception {
		camera = GetRtspTest.startCamera(null, null);
		Get_RTSP rtsp = new Get_RTSP();
		assertEquals(0, rtsp.InitRtspTcpWithUserName("", "", "127.0.0.1", camera.getPort(), "/live", false));
		// A real unit, received over TCP by a separate client, so the decoder below works on
		// known-good input.
		byte[] unit = GetRtspTest.receive(rtsp, true, false);
		rtsp.CloseRtsp();
		VideoPlay decoder = new VideoPlay(RuntimeEnvironment.getApplication());
		byte[] out = new byte[1280 * 720 * 2];
		decoder.H264Init(0, 0);
		assertTrue(decoder.Decode(unit, unit.length, out) > 0);
		decoder.Release();
		assertTrue(decoder.Decode(unit, unit.length, out) <= 0);
	}

	/** Widths 320, 640 and 1280 give 0, 1 and 2; any other keeps the last. */
	@Test
	public void resolutionFollowsTheWidth() {
		view = new VideoPlay(RuntimeEnvironment.getApplication());
		// 800 is none of the three widths, so the resolution stays at 2 from 1280; 320 then gives
		// 0.
		int[][] widthsAndResolutions = {{640, 1}, {1280, 2}, {800, 2}, {320, 0}};
		for (int[] pair : widthsAndResolutions) {
			Message message = new Message();
			message.arg1 = pair[0];
			// The width goes in arg1, and handleMessage is called directly rather than through the
			// looper.
			view.handler.handleMessage(message);
			assertEquals("width " + pair[0], pair[1], view.getResolution());
		}
		view = null;
	}
}

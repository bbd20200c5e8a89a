/*
 * Brings ExampleActivity up with Robolectric and idles the main looper for the given time, so
 * play's callbacks run. It then draws the view into a bitmap of its size, saves the captured
 * picture if there is one, reports the PCM count and tears the activity down. The camera is
 * whatever the system properties point ExampleActivity at.
 */
package com.example.lx520sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Runs ExampleActivity under Robolectric for some seconds (system property seconds, default 5),
 * draws its VideoPlay once, writes capture() to a PNG file and prints its path and the PCM bytes
 * that reached AudioTrack. Left out of the plain test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

	@Test
	public void run() throws Exception {
		AtomicLong pcmBytes = new AtomicLong();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcmBytes.addAndGet(data.length));
		// setup() runs create, start and resume and makes the activity visible, so onCreate's play
		// starts here.
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		idle(Long.getLong("seconds", 5) * 1000);
		ExampleActivity activity = controller.get();
		// If no layout pass gave the view a size, it gets 640x480, because a bitmap needs a
		// non-zero width and height.
		if (activity.videoPlay.getWidth() == 0)
			activity.videoPlay.layout(0, 0, 640, 480);
		Bitmap screen = Bitmap.createBitmap(activity.videoPlay.getWidth(), activity.videoPlay.getHeight(),
				Bitmap.Config.ARGB_8888);
		activity.videoPlay.draw(new Canvas(screen));
		Bitmap frame = activity.videoPlay.capture();
		// capture gives null when no picture was decoded, for example when nothing answered or the
		// login failed.
		if (frame == null) {
			System.out.println("no picture");
		} else {
			File png = new File(System.getProperty("png", "target/example.png")).getAbsoluteFile();
			try (OutputStream out = new FileOutputStream(png)) {
				frame.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("picture " + frame.getWidth() + "x" + frame.getHeight() + ": " + png);
		}
		System.out.println("PCM bytes played: " + pcmBytes.get());
		// destroy runs onDestroy, which stops the VideoPlay.
		controller.pause().stop().destroy();
		// One more second of idling lets the work posted by stop run before the test ends.
		idle(1000);
	}

	private static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}

package com.example.lx520sdk.example;

import android.app.Activity;
import android.os.Bundle;
import com.example.lx520sdk.RtspInfo;
import com.example.lx520sdk.VideoPlay;

/**
 * An app's part: a VideoPlay as the whole content, playing the camera that the system
 * properties ip, port, pipe, username, password, type (0 UDP, 1 TCP) and audio name.
 */
public class ExampleActivity extends Activity {
	VideoPlay videoPlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoPlay = new VideoPlay(this);
		setContentView(videoPlay);
		RtspInfo info = new RtspInfo();
		info.ip = System.getProperty("ip", "127.0.0.1");
		info.port = Integer.getInteger("port", 8554);
		info.pipe = System.getProperty("pipe", "/live");
		info.username = System.getProperty("username", "");
		info.password = System.getProperty("password", "");
		info.type = Integer.getInteger("type", 0);
		// Boolean.getBoolean is true only when the property equals "true", ignoring case, so audio
		// is off by default.
		info.audio = Boolean.getBoolean("audio");
		videoPlay.setRtspInfo(info);
		videoPlay.setOnConnectedListener(
				() -> System.out.println("connected, resolution " + videoPlay.getResolution()));
		videoPlay.play();
	}

	@Override
	protected void onDestroy() {
		videoPlay.stop();
		super.onDestroy();
	}
}

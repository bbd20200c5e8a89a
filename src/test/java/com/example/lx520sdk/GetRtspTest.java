package com.example.lx520sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StandInCamera;

/** Job 9: Get_RTSP called directly against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class GetRtspTest {
	static final Path CLIPS = Paths.get(System.getProperty("clips.dir", "target/clips"));

	private StandInCamera camera;
	private final Get_RTSP rtsp = new Get_RTSP();

	static StandInCamera startCamera(String user, String password) throws Exception {
		return new StandInCamera(0, user, password, CLIPS.resolve("test.h264"), CLIPS.resolve("tone.alaw"));
	}

	@After
	public void tearDown() throws Exception {
		rtsp.CloseRtsp();
		if (camera != null)
			camera.close();
	}

	/** Every branch of both init methods, with and without login and audio, starts the stream. */
	@Test
	public void everyInitBranchReturnsZeroAndStreams() throws Exception {
		for (String password : new String[] {null, "secret"}) {
			camera = startCamera(password == null ? null : "admin", password);
			for (boolean tcp : new boolean[] {false, true}) {
				for (boolean audio : new boolean[] {false, true}) {
					String branch = "password " + password + " tcp " + tcp + " audio " + audio;
					Get_RTSP client = new Get_RTSP();
					String user = password == null ? "" : "admin";
					try {
						assertEquals(branch, 0, tcp
								? client.InitRtspTcpWithUserName(user, password, "127.0.0.1", camera.getPort(), "/live", audio)
								: client.InitRtspUdpWithUserName(user, password, "127.0.0.1", camera.getPort(), "/live", audio));
						assertNotNull(branch, receive(client, tcp, audio));
					} finally {
						client.CloseRtsp();
					}
				}
			}
			camera.close();
		}
		camera = startCamera("admin", "secret");
		assertEquals(-3, rtsp.InitRtspTcpWithUserName("admin", "wrong", "127.0.0.1", camera.getPort(), "/live", false));
	}

	@Test
	public void noCameraGivesMinusOne() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(-1, rtsp.InitRtspTcpWithUserName("", "", "127.0.0.1", port, "/live", false));
	}

	@Test
	public void silentCameraGivesMinusTwo() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			assertEquals(-2, rtsp.InitRtspUdpWithUserName("", "", "127.0.0.1", silent.getLocalPort(), "/live", false));
		}
	}

	/**
	 * Within ten seconds, an access unit that decodes to the clip's picture and, with audio, PCM of
	 * its tone; else null.
	 */
	static byte[] receive(Get_RTSP client, boolean tcp, boolean audio) throws Exception {
		VideoPlay decoder = new VideoPlay(RuntimeEnvironment.getApplication());
		decoder.H264Init(0, 0);
		byte[] unit = null;
		byte[] pcm = audio ? null : new byte[0];
		long end = System.currentTimeMillis() + 10000;
		if (!tcp)
			client.socketudp_video_rtp.setSoTimeout(10000);
		if (!tcp && audio)
			client.socketudp_audio_rtp.setSoTimeout(10000);
		while ((unit == null || pcm == null) && System.currentTimeMillis() < end) {
			if (tcp) {
				Get_RTSP.MediaData media = client.TCP_Recv_Decode();
				if (media != null && media.flag && unit == null)
					unit = decodes(decoder, media.data);
				else if (media != null && !media.flag && pcm == null)
					pcm = media.data;
			} else if (unit == null) {
				unit = decodes(decoder, client.UDP_Recv_Video_Decode());
			} else {
				pcm = client.UDP_Recv_Audio_Decode();
			}
		}
		if (audio && pcm != null)
			assertTone(pcm);
		return pcm == null ? null : unit;
	}

	/** The unit if it decodes to a 320x240 picture, else null. */
	static byte[] decodes(VideoPlay decoder, byte[] unit) {
		byte[] out = new byte[1280 * 720 * 2];
		if (unit == null || decoder.Decode(unit, unit.length, out) <= 0)
			return null;
		assertEquals(320, decoder.GetPixelWidth());
		assertEquals(240, decoder.GetPixelHeight());
		return unit;
	}

	/** A-law to linear: smallest and largest steps, both signs. */
	@Test
	public void alawDecodesToLinear() {
		assertEquals(8, PCMA2PCM.alaw2linear((byte) 0xd5));
		assertEquals(-8, PCMA2PCM.alaw2linear((byte) 0x55));
		assertEquals(32256, PCMA2PCM.alaw2linear((byte) 0xaa));
		assertEquals(-32256, PCMA2PCM.alaw2linear((byte) 0x2a));
		assertEquals(-264, PCMA2PCM.alaw2linear((byte) 0x45));
	}

	/** Packets numbered 1 to 600 without a gap give all 46 chunks of 2048 bytes or more. */
	@Test
	public void audioSequenceNumbersPastAByteLoseNoChunk() {
		byte[] packet = new byte[12 + 160];
		packet[0] = (byte) 0x80;
		packet[1] = 8;
		int chunks = 0;
		for (int seq = 1; seq <= 600; seq++) {
			packet[2] = (byte) (seq >> 8);
			packet[3] = (byte) seq;
			chunks += rtsp.Audio_unpackage(packet, packet.length);
		}
		assertEquals(46, chunks);
	}

	/** 16-bit little-endian PCM of the clip's 1 kHz tone at 8 kHz: it repeats every 8 samples. */
	static void assertTone(byte[] pcm) {
		int loudest = 0;
		for (int i = 0; i + 17 < pcm.length; i += 2) {
			int sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
			int period = (short) ((pcm[i + 16] & 0xff) | pcm[i + 17] << 8);
			assertTrue("sample " + i / 2 + ": " + sample + " vs " + period, Math.abs(sample - period) < 300);
			loudest = Math.max(loudest, Math.abs(sample));
		}
		assertTrue("silent: " + loudest, loudest > 2000);
	}
}

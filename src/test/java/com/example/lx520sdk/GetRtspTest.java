/*
 * Tests Get_RTSP's session setup and media receive against StandInCamera, small scripted servers
 * and a scripted input stream. Each init method must return 0 when streaming, -1 when nothing
 * listens, -2 when answers stop or SETUP is refused, and -3 when the login fails. TCP parsing is
 * checked by feeding TCP_Recv_Decode chosen read boundaries, and the A-law and audio-chunk helpers
 * are checked with fixed numbers. receive and decodes are shared with VideoPlayTest: they drive a
 * client until one access unit decodes to the clip's 320x240 picture and, when audio is asked for,
 * tone PCM arrives.
 */
package com.example.lx520sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StandInCamera;

/** Get_RTSP called directly against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class GetRtspTest {
	static final Path CLIPS = Paths.get(System.getProperty("clips.dir", "target/clips"));

	private StandInCamera camera;
	private final Get_RTSP rtsp = new Get_RTSP();

	static StandInCamera startCamera(String user, String password) throws Exception {
		// Port 0 lets the camera pick a free port, and a null user means it asks for no login,
		// whatever the password.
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
			// The first pass uses a camera without login and the second one that asks for
			// admin/secret; every transport and audio pairing is tried on each.
			camera = startCamera(password == null ? null : "admin", password);
			for (boolean tcp : new boolean[] {false, true}) {
				for (boolean audio : new boolean[] {false, true}) {
					String branch = "password " + password + " tcp " + tcp + " audio " + audio;
					Get_RTSP client = new Get_RTSP();
					// Without login the client still sends an empty user and a null password,
					// which the camera never checks.
					String user = password == null ? "" : "admin";
					try {
						assertEquals(branch, 0, tcp
								? client.InitRtspTcpWithUserName(user, password, "127.0.0.1", camera.getPort(), "/live", audio)
								: client.InitRtspUdpWithUserName(user, password, "127.0.0.1", camera.getPort(), "/live", audio));
						assertNotNull(branch, receive(client, tcp, audio));
					} finally {
						// Each branch gets its own client, closed even when an assertion fails, so
						// the next branch starts without its sockets.
						client.CloseRtsp();
					}
				}
			}
			// Closed here because the next pass overwrites the field, and tearDown only closes the
			// last camera.
			camera.close();
		}
		camera = startCamera("admin", "secret");
		// After the loop, a fresh login camera and a wrong password make the shared client's init
		// give -3.
		assertEquals(-3, rtsp.InitRtspTcpWithUserName("admin", "wrong", "127.0.0.1", camera.getPort(), "/live", false));
	}

	/** No camera gives -1; once the camera is there, the same client connects. */
	@Test
	public void noCameraGivesMinusOne() throws Exception {
		int port;
		// Binding port 0 and closing it at once gives a port with nothing listening, so the first
		// init is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertEquals(-1, rtsp.InitRtspTcpWithUserName("", "", "127.0.0.1", port, "/live", false));
		// The camera then listens on that same port, and the same client object connects without
		// being closed in between.
		camera = new StandInCamera(port, null, null, CLIPS.resolve("test.h264"), CLIPS.resolve("tone.alaw"));
		assertEquals(0, rtsp.InitRtspTcpWithUserName("", "", "127.0.0.1", port, "/live", false));
	}

	/** A camera that stops answering gives -2; the next init still waits for its answers. */
	@Test
	public void silentCameraGivesMinusTwo() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// The server socket queues the connection but never accepts or answers, so the request
			// gets no reply.
			assertEquals(-2, rtsp.InitRtspUdpWithUserName("", "", "127.0.0.1", silent.getLocalPort(), "/live", false));
		}
		// The failed client is closed and then reused against the real camera.
		rtsp.CloseRtsp();
		camera = startCamera(null, null);
		assertEquals(0, rtsp.InitRtspUdpWithUserName("", "", "127.0.0.1", camera.getPort(), "/live", false));
	}

	/** A login challenge without a nonce gives -3, and a SETUP refused without ports or session -2. */
	@Test
	public void answersThatCannotGoOnFail() throws Exception {
		// The answers go to the first, second and third requests in turn, whatever those are, with
		// fixed CSeq values. basic challenges with Basic and so gives no Digest nonce; refused
		// turns a request down with neither Transport nor Session.
		String ok = "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n";
		String basic = "RTSP/1.0 401 Unauthorized\r\nCSeq: 2\r\nWWW-Authenticate: Basic realm=\"cam\"\r\n\r\n";
		String refused = "RTSP/1.0 461 Unsupported Transport\r\nCSeq: 3\r\n\r\n";
		for (boolean tcp : new boolean[] {false, true}) {
			assertEquals("tcp " + tcp, -3, init(tcp, scriptedCamera(ok, basic)));
			assertEquals("tcp " + tcp, -2, init(tcp, scriptedCamera(ok, ok, refused)));
		}
	}

	private static int init(boolean tcp, int port) {
		Get_RTSP client = new Get_RTSP();
		try {
			return tcp ? client.InitRtspTcpWithUserName("admin", "secret", "127.0.0.1", port, "/live", false)
					: client.InitRtspUdpWithUserName("admin", "secret", "127.0.0.1", port, "/live", false);
		} finally {
			client.CloseRtsp();
		}
	}

	/** A camera that answers the requests of one connection, in turn, with the given answers. */
	private static int scriptedCamera(String... answers) throws IOException {
		// Serves exactly one connection; the listening socket closes with it, so later connects to
		// this port are refused.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (ServerSocket listening = server; Socket socket = server.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line = "";
				for (String answer : answers) {
					// Skips one request's lines up to the blank line that ends its header, then
					// writes the next answer.
					while ((line = in.readLine()) != null && !line.isEmpty()) {
						// the request's lines
					}
					socket.getOutputStream().write(answer.getBytes());
				}
				// Holds the connection open until the client closes it. Leaving here instead would
				// close the socket, and the client would read end of stream rather than wait for
				// an answer that never comes.
				while (line != null)
					line = in.readLine();
			} catch (IOException closed) {
				// the client went away
			}
		}).start();
		return server.getLocalPort();
	}

	/**
	 * Over TCP, each of these arrives as one read and the next video unit still comes out whole: a
	 * short PLAY answer with media behind it, text before a packet, an RTCP packet in two parts, a
	 * read larger than the receive buffer; then, once the connection is closed, nothing.
	 */
	@Test
	public void tcpReceiveStaysInStepWithTheStream() throws Exception {
		// A 32-byte interleaved packet on channel 1, so not video; below it is split after 14
		// bytes across two reads.
		byte[] rtcp = interleaved(1, new byte[28]);
		// Six reads in turn: the PLAY answer with video 1 right behind it; stray header text and
		// then video 2; the first 14 bytes of the RTCP packet; its remaining 18 bytes with video
		// 3; 2,048,000 zero bytes; then video 4.
		rtsp.RTSP_din = arriving(
				concat("RTSP/1.0 200 OK\r\nCSeq: 4\r\nSession: 1234\r\n\r\n".getBytes(), video(1)),
				concat("Range: npt=0.000-\r\n\r\n".getBytes(), video(2)),
				Arrays.copyOf(rtcp, 14),
				concat(Arrays.copyOfRange(rtcp, 14, rtcp.length), video(3)),
				new byte[2048000],
				video(4));
		// This must consume the PLAY answer but leave video 1, which shares its read, for the
		// decode calls.
		assertTrue(rtsp.RTSP_Read_first() > 0);
		for (int unit = 1; unit <= 4; unit++) {
			byte[] data = nextVideo();
			assertNotNull("unit " + unit, data);
			// Each unit's last byte is its number, so this checks that units come out in order and
			// end where they should.
			assertEquals(unit, data[data.length - 1]);
		}
		// After video 4 the input throws, as a closed socket would, and no further video may
		// appear.
		assertNull(nextVideo());
	}

	/** The video unit that TCP_Recv_Decode gives within three calls, else null. */
	private byte[] nextVideo() {
		// A call may give null, or media whose flag is false, while it consumes non-video bytes,
		// so up to three calls are allowed per unit.
		for (int call = 0; call < 3; call++) {
			Get_RTSP.MediaData media = rtsp.TCP_Recv_Decode();
			if (media != null && media.flag)
				return media.data;
		}
		return null;
	}

	/** An interleaved RTP packet holding a one-byte P-slice NAL unit whose byte is n. */
	private static byte[] video(int n) {
		// The 12-byte RTP header: 0x80 is version 2 with no padding, extension or CSRCs, and byte
		// 1 is payload type 96 with the marker clear. Sequence, timestamp and SSRC stay zero.
		byte[] rtp = new byte[14];
		rtp[0] = (byte) 0x80;
		rtp[1] = 96;
		// NAL header 0x41 means nal_ref_idc 2 and type 1, a non-IDR slice.
		rtp[12] = 0x41;
		rtp[13] = (byte) n;
		return interleaved(0, rtp);
	}

	private static byte[] interleaved(int channel, byte[] packet) {
		// Builds the prefix '$', the channel, then the length high byte first; a 14-byte RTP
		// packet gives {'$', 0, 0, 14}.
		return concat(new byte[] {'$', (byte) channel, (byte) (packet.length >> 8), (byte) packet.length}, packet);
	}

	private static byte[] concat(byte[] first, byte[] second) {
		return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
	}

	/** A connection's input where each array arrives whole in turn; after the last, it is closed. */
	private static DataInputStream arriving(byte[]... reads) {
		// Each array stays one read boundary, because read never returns more than what is left of
		// the current array.
		Deque<ByteBuffer> left = new ArrayDeque<>();
		for (byte[] read : reads)
			left.add(ByteBuffer.wrap(read));
		return new DataInputStream(new InputStream() {
			@Override
			public int available() throws IOException {
				// Once every array is consumed, available and so every read throw; read never
				// returns -1.
				if (left.isEmpty())
					throw new IOException("Socket closed");
				return left.peek().remaining();
			}

			@Override
			public int read(byte[] into, int offset, int length) throws IOException {
				ByteBuffer current = left.peek();
				// When nothing is left, available() throws here, before the null from peek is
				// used.
				length = Math.min(length, available());
				current.get(into, offset, length);
				if (!current.hasRemaining())
					left.poll();
				return length;
			}

			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				read(one, 0, 1);
				return one[0] & 0xff;
			}
		});
	}

	/**
	 * Within ten seconds, an access unit that decodes to the clip's picture and, with audio, PCM of
	 * its tone; else null.
	 */
	static byte[] receive(Get_RTSP client, boolean tcp, boolean audio) throws Exception {
		VideoPlay decoder = new VideoPlay(RuntimeEnvironment.getApplication());
		decoder.H264Init(0, 0);
		byte[] unit = null;
		// Without audio, pcm starts non-null, so the loop waits only for video.
		byte[] pcm = audio ? null : new byte[0];
		long end = System.currentTimeMillis() + 10000;
		// Bounds each blocking UDP read at 10 s, so the deadline check below still gets a chance
		// to end the loop.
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
				// Over UDP, video is awaited first and then audio, each from its own socket.
				unit = decodes(decoder, client.UDP_Recv_Video_Decode());
			} else {
				pcm = client.UDP_Recv_Audio_Decode();
			}
		}
		if (audio && pcm != null)
			assertTone(pcm);
		// If audio was asked for and none arrived, this returns null even when video decoded.
		return pcm == null ? null : unit;
	}

	/** The unit if it decodes to a 320x240 picture, else null. */
	static byte[] decodes(VideoPlay decoder, byte[] unit) {
		// Room for a 1280x720 picture at two bytes a pixel, which is 1,843,200 bytes.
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
		// 0xd5 xor 0x55 is 0x80: step 0 and segment 0 give 8, and the sign bit makes it positive.
		// 0x45 gives 0x10: segment 1 gives 0x108 = 264, and with the sign bit clear it is
		// negative.
		assertEquals(8, PCMA2PCM.alaw2linear((byte) 0xd5));
		assertEquals(-8, PCMA2PCM.alaw2linear((byte) 0x55));
		assertEquals(32256, PCMA2PCM.alaw2linear((byte) 0xaa));
		assertEquals(-32256, PCMA2PCM.alaw2linear((byte) 0x2a));
		assertEquals(-264, PCMA2PCM.alaw2linear((byte) 0x45));
	}

	/** Packets numbered 1 to 600 without a gap give all 46 chunks of 2048 bytes or more. */
	@Test
	public void audioSequenceNumbersPastAByteLoseNoChunk() {
		// A 12-byte RTP header with version 2 and payload type 8, followed by 160 zero payload
		// bytes.
		byte[] packet = new byte[12 + 160];
		packet[0] = (byte) 0x80;
		packet[1] = 8;
		int chunks = 0;
		// 600 × 160 = 96,000 payload bytes, and 96,000 / 2048 rounded down is 46. From 256 on, the
		// high sequence byte is non-zero.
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
		// A 1 kHz tone sampled at 8 kHz repeats every 8 samples, or 16 bytes, so each sample is
		// compared with the one a period later. The bound i + 17 keeps both bytes of that later
		// sample in range.
		for (int i = 0; i + 17 < pcm.length; i += 2) {
			// The low byte is masked, the high byte is shifted in with its sign, and the result is
			// cut to a short.
			int sample = (short) ((pcm[i] & 0xff) | pcm[i + 1] << 8);
			int period = (short) ((pcm[i + 16] & 0xff) | pcm[i + 17] << 8);
			assertTrue("sample " + i / 2 + ": " + sample + " vs " + period, Math.abs(sample - period) < 300);
			loudest = Math.max(loudest, Math.abs(sample));
		}
		// All-zero PCM would pass the period check, so the peak must also exceed 2000.
		assertTrue("silent: " + loudest, loudest > 2000);
	}
}

/*
 * Stand-in for the IP camera (a device, not here): a small RTSP server on 127.0.0.1 that answers
 * what Get_RTSP sends and streams the clips it is given, an H.264 Annex-B file and a raw 8 kHz
 * A-law file, as RTP over UDP or over the RTSP connection (interleaved), looping, with Digest
 * login when a user is set.
 *
 *   java stubs/StandInCamera.java PORT VIDEO.h264 AUDIO.alaw [USER PASSWORD]
 */
package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInCamera implements Closeable {
  private static final String REALM = "StandInCamera";
  private static final int MAX_PAYLOAD = 1400;
  private static final SecureRandom RANDOM = new SecureRandom();

  private final ServerSocket server;
  private final String user;
  private final String password;
  private final List<byte[]> nals = new ArrayList<>();
  private byte[] sps;
  private byte[] pps;
  private final int frameRate;
  private final byte[] alaw;
  private final List<Session> sessions = new CopyOnWriteArrayList<>();

  /** Listens on 127.0.0.1 at port (0 picks one); user null means no login. */
  public StandInCamera(int port, String user, String password, Path video, Path audio)
      throws IOException {
    this.user = user;
    this.password = password;
    byte[] clip = Files.readAllBytes(video);
    int start = -1;
    for (int i = 0; i + 2 < clip.length; i++) {
      if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1) {
        if (start >= 0) addNal(clip, start, i);
        start = i + 3;
      }
    }
    if (start >= 0) addNal(clip, start, clip.length);
    frameRate = sps == null ? 25 : frameRate(sps);
    alaw = Files.readAllBytes(audio);
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread accepting = new Thread(this::accept, "camera");
    accepting.setDaemon(true);
    accepting.start();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 3 && args.length != 5) {
      System.err.println("usage: java stubs/StandInCamera.java PORT VIDEO.h264 AUDIO.alaw [USER PASSWORD]");
      System.exit(2);
    }
    StandInCamera camera = new StandInCamera(Integer.parseInt(args[0]),
        args.length == 5 ? args[3] : null, args.length == 5 ? args[4] : null,
        Paths.get(args[1]), Paths.get(args[2]));
    System.out.println("camera at rtsp://127.0.0.1:" + camera.getPort() + "/ (any path), "
        + camera.frameRate + " frames a second; Ctrl-C stops it");
    Thread.sleep(Long.MAX_VALUE);
  }

  public int getPort() {
    return server.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    server.close();
    for (Session session : sessions) session.close();
  }

  private void addNal(byte[] clip, int from, int to) {
    while (to > from && clip[to - 1] == 0) to--;  // zero of the next 4-byte start code
    byte[] nal = java.util.Arrays.copyOfRange(clip, from, to);
    int type = nal[0] & 0x1f;
    if (type == 7 && sps == null) sps = nal;
    if (type == 8 && pps == null) pps = nal;
    if (type != 7 && type != 8) nals.add(nal);
  }

  private void accept() {
    try {
      while (true) {
        Session session = new Session(server.accept());
        sessions.add(session);
        Thread thread = new Thread(session, "camera session");
        thread.setDaemon(true);
        thread.start();
      }
    } catch (IOException closed) {
      // close() ends the loop
    }
  }

  /** One RTSP connection: its requests, then its RTP streams until the connection closes. */
  private class Session implements Runnable {
    private final Socket socket;
    private final OutputStream out;
    private final String nonce = Long.toHexString(RANDOM.nextLong());
    private final String id = String.format("%016d", RANDOM.nextLong() & 0xFFFFFFFFFFFFL);
    private final DatagramSocket[] rtp = new DatagramSocket[2];
    private final DatagramSocket[] rtcp = new DatagramSocket[2];
    private final int[] clientPort = new int[2];
    private final boolean[] setUp = new boolean[2];
    private volatile boolean open = true;

    Session(Socket socket) throws IOException {
      this.socket = socket;
      this.out = socket.getOutputStream();
    }

    @Override
    public void run() {
      try (BufferedReader in = new BufferedReader(
          new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))) {
        String line;
        while ((line = in.readLine()) != null) {
          if (line.isEmpty()) continue;  // spare CRLF pairs after a request
          String[] request = line.split(" ");
          Map<String, String> headers = new HashMap<>();
          while ((line = in.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
          }
          if (request.length < 3) break;
          answer(request[0], request[1], headers);
        }
      } catch (IOException e) {
        // the client went away
      } finally {
        close();
      }
    }

    private void answer(String method, String uri, Map<String, String> headers) throws IOException {
      String head = "RTSP/1.0 200 OK\r\nCSeq: " + headers.get("cseq") + "\r\n";
      if (user != null && !method.equals("OPTIONS") && !authorized(method, headers.get("authorization"))) {
        send("RTSP/1.0 401 Unauthorized\r\nCSeq: " + headers.get("cseq") + "\r\n"
            + "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n\r\n");
        return;
      }
      switch (method) {
        case "OPTIONS":
          send(head + "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n\r\n");
          break;
        case "DESCRIBE":
          String sdp = "v=0\r\no=- " + id + " 1 IN IP4 127.0.0.1\r\ns=StandInCamera\r\n"
              + "c=IN IP4 0.0.0.0\r\nt=0 0\r\n"
              + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\na=control:track0\r\n"
              + "m=audio 0 RTP/AVP 8\r\na=rtpmap:8 PCMA/8000\r\na=control:track1\r\n";
          send(head + "Content-Base: " + uri + "/\r\nContent-Type: application/sdp\r\nContent-Length: "
              + sdp.length() + "\r\n\r\n" + sdp);
          break;
        case "SETUP":
          // Any path ending in /track0 or /track1 is accepted, and no Session header is checked on
          // SETUP, PLAY or TEARDOWN. An RTSP server answers an unknown session with 454 Session
          // Not Found.
          int track = uri.endsWith("/track1") ? 1 : uri.endsWith("/track0") ? 0 : -1;
          String transport = headers.getOrDefault("transport", "");
          Matcher ports = Pattern.compile("client_port=(\\d+)-(\\d+)").matcher(transport);
          if (track < 0) {
            send("RTSP/1.0 404 Not Found\r\nCSeq: " + headers.get("cseq") + "\r\n\r\n");
            return;
          }
          if (ports.find()) {
            clientPort[track] = Integer.parseInt(ports.group(1));
            bindPair(track);
            transport = "RTP/AVP;unicast;client_port=" + ports.group(1) + "-" + ports.group(2)
                + ";server_port=" + rtp[track].getLocalPort() + "-" + rtcp[track].getLocalPort();
          } else {
            transport = "RTP/AVP/TCP;unicast;interleaved=" + 2 * track + "-" + (2 * track + 1);
          }
          setUp[track] = true;
          send(head + "Transport: " + transport + "\r\nSession: " + id + "\r\n\r\n");
          break;
        case "PLAY":
          // PLAY always streams from the clip's start at once and ignores any Range the client
          // asks for.
          send(head + "Session: " + id + "\r\nRange: npt=0.000-\r\n\r\n");
          stream("video", this::streamVideo);
          if (setUp[1]) stream("audio", this::streamAudio);
          break;
        case "TEARDOWN":
          send(head + "\r\n");
          close();
          break;
        default:
          send("RTSP/1.0 501 Not Implemented\r\nCSeq: " + headers.get("cseq") + "\r\n\r\n");
      }
    }

    private boolean authorized(String method, String authorization) {
      if (authorization == null || !authorization.startsWith("Digest ")) return false;
      Map<String, String> fields = new HashMap<>();
      Matcher field = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
      while (field.find()) fields.put(field.group(1), field.group(2));
      String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":"
          + md5(method + ":" + fields.get("uri")));
      return user.equals(fields.get("username")) && REALM.equals(fields.get("realm"))
          && nonce.equals(fields.get("nonce")) && expected.equals(fields.get("response"));
    }

    /** Binds an even port P for RTP and P + 1 for RTCP on 127.0.0.1. */
    private void bindPair(int track) throws IOException {
      for (int attempt = 0; attempt < 100; attempt++) {
        DatagramSocket first = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int port = first.getLocalPort() & ~1;
        first.close();
        try {
          rtp[track] = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
          try {
            rtcp[track] = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port + 1));
            return;
          } catch (IOException taken) {
            rtp[track].close();
          }
        } catch (IOException taken) {
          // try another pair
        }
      }
      throw new IOException("no free UDP port pair");
    }

    private void send(String text) throws IOException {
      synchronized (out) {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
      }
    }

    private void stream(String name, Streamer streamer) {
      Thread thread = new Thread(() -> {
        try {
          streamer.run();
        } catch (IOException | InterruptedException e) {
          close();
        }
      }, "camera " + name);
      thread.setDaemon(true);
      thread.start();
    }

    /** The clip's NAL units at its frame rate, SPS and PPS before each IDR frame, looping. */
    private void streamVideo() throws IOException, InterruptedException {
      RtpSender sender = new RtpSender(0, 96);
      long frameNanos = 1_000_000_000L / frameRate;
      long due = System.nanoTime();
      while (open) {
        for (byte[] nal : nals) {
          int type = nal[0] & 0x1f;
          boolean picture = type >= 1 && type <= 5;
          if (type == 5 && sps != null && pps != null) {
            sendNal(sender, sps, false);
            sendNal(sender, pps, false);
          }
          sendNal(sender, nal, picture);
          if (picture) {
            sender.timestamp += 90000 / frameRate;
            due += frameNanos;
            long wait = due - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
          }
          if (!open) return;
        }
      }
    }

    /** One packet up to MAX_PAYLOAD bytes, else FU-A fragments; marker on a frame's last. */
    private void sendNal(RtpSender sender, byte[] nal, boolean lastOfFrame) throws IOException {
      if (nal.length <= MAX_PAYLOAD) {
        sender.send(nal, 0, nal.length, lastOfFrame, null);
        return;
      }
      for (int offset = 1; offset < nal.length; offset += MAX_PAYLOAD - 2) {
        int length = Math.min(MAX_PAYLOAD - 2, nal.length - offset);
        boolean first = offset == 1;
        boolean last = offset + length == nal.length;
        byte[] fu = {(byte) ((nal[0] & 0xe0) | 28),
            (byte) ((first ? 0x80 : 0) | (last ? 0x40 : 0) | (nal[0] & 0x1f))};
        sender.send(nal, offset, length, last && lastOfFrame, fu);
      }
    }

    /** The A-law clip, 160 bytes (20 ms) a packet, looping. */
    private void streamAudio() throws IOException, InterruptedException {
      RtpSender sender = new RtpSender(1, 8);
      long due = System.nanoTime();
      for (int offset = 0; open; offset = (offset + 160) % (alaw.length - alaw.length % 160)) {
        sender.send(alaw, offset, 160, false, null);
        sender.timestamp += 160;
        due += 20_000_000L;
        long wait = due - System.nanoTime();
        if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
      }
    }

    /** RTP version 2 of one track, sequence +1 a packet, to the client's port or interleaved. */
    private class RtpSender {
      final int track;
      final int payloadType;
      final int ssrc = RANDOM.nextInt();
      /**
       * Sequence numbers start at 1 and timestamps at 0 on every stream, where RTP has senders
       * pick random starting values.
       */
      int sequence = 1;
      int timestamp = 0;

      RtpSender(int track, int payloadType) {
        this.track = track;
        this.payloadType = payloadType;
      }

      void send(byte[] data, int offset, int length, boolean marker, byte[] prefix) throws IOException {
        int prefixLength = prefix == null ? 0 : prefix.length;
        byte[] packet = new byte[4 + 12 + prefixLength + length];
        packet[0] = '$';
        packet[1] = (byte) (2 * track);
        packet[2] = (byte) ((packet.length - 4) >> 8);
        packet[3] = (byte) (packet.length - 4);
        packet[4] = (byte) 0x80;
        packet[5] = (byte) ((marker ? 0x80 : 0) | payloadType);
        packet[6] = (byte) (sequence >> 8);
        packet[7] = (byte) sequence;
        for (int i = 0; i < 4; i++) {
          packet[8 + i] = (byte) (timestamp >> (24 - 8 * i));
          packet[12 + i] = (byte) (ssrc >> (24 - 8 * i));
        }
        if (prefix != null) System.arraycopy(prefix, 0, packet, 16, prefixLength);
        System.arraycopy(data, offset, packet, 16 + prefixLength, length);
        sequence = (sequence + 1) & 0xffff;
        if (rtp[track] != null) {
          rtp[track].send(new DatagramPacket(packet, 4, packet.length - 4,
              socket.getInetAddress(), clientPort[track]));
        } else {
          synchronized (out) {
            out.write(packet);
            out.flush();
          }
        }
      }
    }

    void close() {
      open = false;
      try {
        socket.close();
      } catch (IOException ignored) {
        // already closed
      }
      for (int i = 0; i < 2; i++) {
        if (rtp[i] != null) rtp[i].close();
        if (rtcp[i] != null) rtcp[i].close();
      }
      sessions.remove(this);
    }
  }

  private interface Streamer {
    void run() throws IOException, InterruptedException;
  }

  /** Frames a second from the SPS's VUI timing, time_scale / (2 num_units_in_tick); else 25. */
  static int frameRate(byte[] sps) {
    BitReader bits = new BitReader(sps);
    int profile = bits.read(16) & 0xff;
    bits.read(16);
    bits.ue();  // seq_parameter_set_id
    if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
        || profile == 83 || profile == 86 || profile == 118 || profile == 128) {
      if (bits.ue() == 3) bits.read(1);
      bits.ue();
      bits.ue();
      bits.read(1);
      if (bits.read(1) == 1) return 25;  // scaling matrices are not read
    }
    bits.ue();  // log2_max_frame_num_minus4
    int pocType = bits.ue();
    if (pocType == 0) {
      bits.ue();
    } else if (pocType == 1) {
      bits.read(1);
      bits.ue();
      bits.ue();
      for (int n = bits.ue(); n > 0; n--) bits.ue();
    }
    bits.ue();  // max_num_ref_frames
    bits.read(1);
    bits.ue();  // width
    bits.ue();  // height
    if (bits.read(1) == 0) bits.read(1);  // frame_mbs_only_flag, mb_adaptive_frame_field_flag
    bits.read(1);
    if (bits.read(1) == 1) for (int i = 0; i < 4; i++) bits.ue();  // cropping
    if (bits.read(1) == 0) return 25;  // no VUI
    if (bits.read(1) == 1 && bits.read(8) == 255) bits.read(32);  // aspect ratio
    if (bits.read(1) == 1) bits.read(1);  // overscan
    if (bits.read(1) == 1) {  // video signal type
      bits.read(4);
      if (bits.read(1) == 1) bits.read(24);
    }
    if (bits.read(1) == 1) {  // chroma location
      bits.ue();
      bits.ue();
    }
    if (bits.read(1) == 0) return 25;  // no timing
    long units = bits.read(32) & 0xffffffffL;
    long scale = bits.read(32) & 0xffffffffL;
    return units == 0 ? 25 : (int) Math.max(1, Math.round(scale / (2.0 * units)));
  }

  /** Reads an RBSP bit by bit, skipping emulation prevention bytes (00 00 03). */
  private static class BitReader {
    private final byte[] data;
    private int bit = 8;  // after the NAL header byte
    private int zeros;

    BitReader(byte[] data) {
      this.data = data;
    }

    int read(int count) {
      int value = 0;
      for (int i = 0; i < count; i++) {
        int index = bit >> 3;
        if ((bit & 7) == 0 && index < data.length) {
          if (zeros >= 2 && data[index] == 3) {
            bit += 8;
            index++;
            zeros = 0;
          }
          zeros = index < data.length && data[index] == 0 ? zeros + 1 : 0;
        }
        int b = index < data.length ? (data[index] >> (7 - (bit & 7))) & 1 : 0;
        value = value << 1 | b;
        bit++;
      }
      return value;
    }

    int ue() {
      int leading = 0;
      while (read(1) == 0 && leading < 32) leading++;
      return (1 << leading) - 1 + read(leading);
    }
  }

  private static String md5(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}

/*
 * Runs an RTSP client over one TCP connection and then turns the received RTP media into H.264
 * frames and 16-bit PCM. The handshake sends OPTIONS, then DESCRIBE, retrying DESCRIBE with a
 * Digest Authorization header on a 401, then SETUP for track0 and optionally track1, then PLAY.
 * Either UDP sockets or interleaved channels on the same TCP stream carry the media. The handshake
 * shares instance state with the receive methods: CSeq, realm, nonce, Session, the server ports
 * and the timeout flag that RTSP_Send's timer sets and sendtimer_stop disarms. An Init method must
 * return 0 before the matching receive method (TCP_Recv_Decode, or UDP_Recv_Video_Decode and
 * UDP_Recv_Audio_Decode) is called in a loop, and CloseRtsp releases every socket.
 */
package com.example.lx520sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance holds one connection's sockets, handshake state and reassembly buffers; no method
 * is synchronized, and the timer thread writes timeout while the caller's thread polls it.
 */
public class Get_RTSP {
	
	/**
	 * Set true by the timer task created in RTSP_Send 10 seconds after arming; every response-wait
	 * do/while exits on it, so it bounds how long each handshake step spins.
	 */
	boolean timeout = false;
	/**
	 * Created only when null, so a send made while a timer is already running keeps the earlier
	 * 10-second window instead of restarting it.
	 */
	Timer sendTimer = null;    //发送计时器
    TimerTask sendTimer_taskTimer = null;
    
    /**
     * Created once by RTSPSocketStart and reused by later Init calls until CloseRtsp nulls it.
     */
    Socket RTSP_Socket = null;       //用于RTSP的Socket
    SocketAddress remoteAddr = null;   //服务器端地址
	DataInputStream RTSP_din = null;
	public DataOutputStream RTSP_dou = null;
    /**
     * A 4-byte payload sent to the server's RTP ports after audio SETUP, to the video RTCP port
     * after each received video datagram, and to the audio RTCP port before each audio receive.
     */
    byte[] senddata = new byte[4];
    byte[] senddata1 = new byte[]{-58,105,-32,-111,0,12,82,34};
    /**
     * Sent twice to the server's audio RTCP port right after the audio sockets are created.
     */
    byte[] senddata2 = new byte[]{-58,107,-34,127,0,12,84,50};
    
    /**
     * Each UDP socket is bound to a fixed local port and connected to the matching server port, so
     * it only exchanges datagrams with that server port: video RTP/RTCP use local_port1/2 and
     * Rtsp_Port1/2, audio uses local_port3/4 and Rtsp_Port3/4.
     */
    public  DatagramSocket socketudp_video_rtp = null;
    public  DatagramSocket socketudp_video_rtcp = null;	
    public  DatagramSocket socketudp_audio_rtp = null;
    public  DatagramSocket socketudp_audio_rtcp = null;
    
    String port_separator="-";
    String line_end="\r\n";
    /**
     * The trailing space is part of the key, and the Session value that is cut out starts at this
     * key, so the stored string is a whole "Session: ..." header line ready to append to later
     * requests.
     */
    String session_key="Session: ";        //会话标识
    String server_port_key="server_port=";
    String realm_key="realm=\"";         //realm
    String nonce_key="nonce=\"";         //随机数
    String quote="\"";
    
    /**
     * Fixed ports advertised as client_port in UDP SETUP and then bound by DatagramSocket; if
     * another socket already holds one, the bind throws, is_ok becomes false and that socket stays
     * null.
     */
    int local_port1=49000;
    int local_port2=49001;
    int local_port3=49002;
    int local_port4=49003;

    /**
     * Only the first number after server_port= is parsed; the RTCP port is always taken as that
     * number plus one, not read from the response.
     */
    int Rtsp_Port1;
    int Rtsp_Port2;
    int Rtsp_Port3;
    int Rtsp_Port4;
    
	/**
	 * Byte count of the latest RTSP_Read; TCP_Recv_Decode uses it as the number of Recv_Data bytes
	 * to append.
	 */
	public int num=0;	
	/**
	 * Replaced by a new array only when a read returns data, so after a zero-byte read it still
	 * holds the previous response.
	 */
	public  byte[] Recv_Data=null;
	String Session;
	boolean Is_Printf=true;
	String get_ip = "";
	/**
	 * Static, so every instance overwrites the same value with its most recent request URI.
	 */
	public static String turi = "";
    /**
     * Starts at 1 for OPTIONS and is incremented before each later request; with authentication
     * and audio the sequence is OPTIONS 1, DESCRIBE 2, authorized DESCRIBE 3, SETUP track0 4,
     * SETUP track1 5, PLAY 6.
     */
    int CSeq = 1;
    String realm = "";
    String nonce = "";//用于认证	
    String name = "";
    String psk = "";
    /**
     * Performs the handshake with UDP transport and returns 0 once a PLAY response arrives, -1 if
     * the TCP connection fails, -2 on a send error, timeout or missing server_port/Session header,
     * and -3 when the server rejects the credentials or its 401 lacks realm or nonce.
     */
    public  int InitRtspUdpWithUserName(String Username,String Password,String Ip,int Rtsp_Port,String Rtsp_Path,boolean AudioEnable){  		
		if(RTSPSocketStart(Ip, Rtsp_Port)==true)
		{
			get_ip = Ip;
			String uri = "rtsp://"+Ip+":"+Rtsp_Port+Rtsp_Path;
			turi = uri;
			CSeq = 1;
			// The timer is cancelled before timeout is cleared; otherwise a timer left from an
			// earlier call could fire during this handshake and abort it.
			sendtimer_stop();
			timeout = false;
		    realm = "";
		    nonce = "";//用于认证
			String response = "";
			name = Username;
			psk = Password;
			String request = "OPTIONS " + uri + " RTSP/1.0\r\n" 
					+ "CSeq: " + CSeq  + "\r\n\r\n";				
			byte[] data = request.getBytes();	
			if(RTSP_Send(data, 0, data.length)!=true)				//向IPC发送OPTIONS
			{	
				if(Is_Printf)
					System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");			
				return -2;
			}				
			// RTSP_Read never blocks because it only reads what available() reports, so each
			// do/while is a busy poll that ends on the first non-empty read or when the timer sets
			// timeout.
			do
			{
				if(RTSP_Read()>0)									//读取OPTIONS的应答
				{
					// Disarming the timer after each response lets the next RTSP_Send arm a fresh
					// 10-second window for the next step.
					sendtimer_stop();
					if(Is_Printf)
						System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
					CSeq++;
					request = "DESCRIBE "+uri+" RTSP/1.0\r\n"+"CSeq: "+CSeq+"\r\n\r\n" ;        //DESCRIBE方法
					data = request.getBytes();
					if(RTSP_Send(data,0,data.length)!=true)
					{
						if(Is_Printf)
							System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
						return -2;	
					}
					do
					{
						if(RTSP_Read()>0)
						{
							sendtimer_stop();
							String Recv_Str = new String(Recv_Data);
							if(Is_Printf)
								System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
							// Any DESCRIBE reply that does not begin with this exact status line
							// goes to the unauthenticated branch below.
							if(Recv_Str.startsWith("RTSP/1.0 401 Unauthorized"))     //判断是否加密，若为RTSP/1.0 200 OK则不加密
							{
								// The realm is taken between realm=" and the next quote, and the
								// nonce search starts at the realm's closing quote, so nonce must
								// come after realm; for realm="cam", nonce="x1" this yields realm
								// cam and nonce x1.
								int start = Recv_Str.indexOf(realm_key);  
								if(start != -1)
								{
									int end = Recv_Str.indexOf(quote, start+realm_key.length());
									if(end != -1)
									{
										realm = Recv_Str.substring(start+realm_key.length(),end);
										start = Recv_Str.indexOf(nonce_key, end);
										if(start != -1)
										{
											end = Recv_Str.indexOf(quote, start+nonce_key.length());
											if(end != -1)
											{
												nonce = Recv_Str.substring(start+nonce_key.length(),end);
												// Digest value: hex MD5 of (hex MD5 of
												// user:realm:password) : nonce : (hex MD5 of
												// method:uri); the same realm and nonce are reused
												// for SETUP and PLAY, and only the method word
												// changes.
												response = Md5(Md5(Username + ":" + realm + ":" + Password) +":"+ nonce + ":" + Md5("DESCRIBE:" + uri));
												CSeq++;
												request = "DESCRIBE "+ uri + " RTSP/1.0\r\n"
												+ "CSeq: " + CSeq + "\r\n" 
												+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm 
												+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
												+ "\", response=\"" + response + "\"\r\n" + "\r\n\r\n";
												data = request.getBytes();
												if(RTSP_Send(data, 0, data.length)==true)							
												{								
													do
													{
														if(RTSP_Read()>0)									//读取DESCRIBE方法的应答
														{
															sendtimer_stop();
															Recv_Str = new String(Recv_Data);
															if(Is_Printf)
																System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
															// A second 401 after sending credentials means they
															// were rejected, so the method gives up with -3
															// instead of retrying.
															if(Recv_Str.startsWith("RTSP/1.0 401 Unauthorized"))
															{
																if(Is_Printf)
																	System.out.println("Rtsplog->RTSP Unauthorized\r\n");
																return -3;      //401函数返回值-3，authorization错误
															}
															CSeq = CSeq + 1; 
															response = Md5(Md5(Username + ":" + realm + ":" + Password) + ":" + nonce+ ":" + Md5("SETUP:" + uri));
															// The request line targets uri/track0, while the
															// digest and the uri= field keep the base uri.
															request = "SETUP "+ uri + "/track0"+" RTSP/1.0\r\n"
																	+ "CSeq: " + CSeq +  "\r\n" 
																	+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm 
																	+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
																	+ "\", response=\"" + response + "\"\r\n"
																	+ "Transport: RTP/AVP;unicast;client_port=" +local_port1 + "-" + local_port2 + "\r\n\r\n";
															data = request.getBytes();
															if(RTSP_Send(data, 0, data.length)==true)							
															{														
																do
																{
																	if(RTSP_Read()>0)
																	{
																		sendtimer_stop();
																		if(Is_Printf)
																			System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
																		Recv_Str = new String(Recv_Data);
																		start = Recv_Str.indexOf(server_port_key);   //获得Rtsp_Port1
																		if(start == -1)        //应答缺少该字段，无法继续
																			return -2;
																		// The end index is the dash after the first port;
																		// with "server_port=6970-6971" the copied bytes are
																		// "6970", Rtsp_Port1 becomes 6970 and Rtsp_Port2
																		// 6971.
																		end = Recv_Str.indexOf(port_separator, start);
																		byte[] dst = new byte[end-start-server_port_key.length()];
																		System.arraycopy(Recv_Data, start+server_port_key.length(), dst, 0, end-start-server_port_key.length());
																		Rtsp_Port1=Integer.parseInt(new String(dst));
																		Rtsp_Port2=Rtsp_Port1+1;
																		if(Is_Printf)
																		{
																			System.out.println("Rtsplog-> Udp_Video_Rtp_Port="+Rtsp_Port1+"\r\n");	
																		}
																		if(Is_Printf)
																		{
																			System.out.println("Rtsplog-> Udp_Video_Rtcp_Port="+Rtsp_Port2+"\r\n");	
																		}
																		// The Session value runs from "Session: " to the
																		// next CRLF, so a line "Session: 1234;timeout=60" is
																		// kept whole, including the ;timeout parameter, and
																		// is replayed exactly in the audio SETUP and PLAY.
																		start = Recv_Str.indexOf(session_key);  //获取session
																		if(start == -1)        //应答缺少该字段，无法继续
																			return -2;
																		end = Recv_Str.indexOf(line_end, start);
																		dst = new byte[end-start];
																		System.arraycopy(Recv_Data, start, dst, 0, end-start);
																		Session = new String(dst);
																		if(Is_Printf)
																		{
																			System.out.println("Rtsplog-> Session="+Session+"\r\n");
																		}
																		// A socket error only clears is_ok and does not end
																		// the handshake; UDP_Recv_Video_Decode and
																		// UDP_Recv_Audio_Decode create the RTP socket again
																		// on demand when it is still null.
																		try {
																			
																			SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port1);
																			socketudp_video_rtp=new DatagramSocket(local_port1);															
																			socketudp_video_rtp.connect(socketadd);										
																		} catch (Exception ex) {																			
																			is_ok=false;														
																		}
																		
																		try {																			
																			SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port2);
																			socketudp_video_rtcp=new DatagramSocket(local_port2);															
																			socketudp_video_rtcp.connect(socketadd);															
																		}catch (Exception ex) {
																			is_ok=false;															
																		}
																							
																		// The audio SETUP carries the Session line from the
																		// video SETUP so the server adds track1 to the same
																		// session.
																		if(AudioEnable==true)
																		{
																			CSeq = CSeq + 1; 
																			response = Md5(Md5(Username + ":" + realm + ":" + Password) + ":" + nonce+ ":" + Md5("SETUP:" + uri));
																			request = "SETUP "+ uri + "/track1"+" RTSP/1.0\r\n"
																					+ "CSeq: " + CSeq +  "\r\n" 
																					+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm
																					+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
																					+ "\", response=\"" + response + "\"\r\n"
																					+ "Transport: RTP/AVP;unicast;client_port=" +local_port3 + "-" + local_port4 + "\r\n"
																					+ Session + "\r\n" + "\r\n\r\n";
																			data = request.getBytes();
																			if(RTSP_Send(data, 0, data.length)!=true)
																			{
																				if(Is_Printf)
																					System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
																				return -2;
																			}
																			// Separates a loop left by break after a response
																			// from a loop left because timeout became true.
																			boolean audio_setup_ok = false;
																			do
																			{
																				if(RTSP_Read()>0)
																				{
																					sendtimer_stop();
																					if(Is_Printf)
																						System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
																					Recv_Str = new String(Recv_Data);
																					start = Recv_Str.indexOf(server_port_key);   //获得Rtsp_Port3
																					if(start == -1)        //应答缺少该字段，无法继续
																						return -2;
																					end = Recv_Str.indexOf(port_separator, start);
																					dst = new byte[end-start-server_port_key.length()];
																					System.arraycopy(Recv_Data, start+server_port_key.length(), dst, 0, end-start-server_port_key.length());
																					Rtsp_Port3=Integer.parseInt(new String(dst));
																					Rtsp_Port4=Rtsp_Port3+1;
																					if(Is_Printf)
																					{
																						System.out.println("Rtsplog-> Udp_Audio_Rtp_Port="+Rtsp_Port3+"\r\n");	
																					}
																					if(Is_Printf)
																					{
																						System.out.println("Rtsplog-> Udp_Audio_Rtcp_Port="+Rtsp_Port4+"\r\n");	
																					}
																					try {																			
																						SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port3);
																						socketudp_audio_rtp=new DatagramSocket(local_port3);															
																						socketudp_audio_rtp.connect(socketadd);															
																					} catch (Exception ex) {
																						is_ok=false;														
																					}
																					
																					try {																			
																						SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port4);
																						socketudp_audio_rtcp=new DatagramSocket(local_port4);															
																						socketudp_audio_rtcp.connect(socketadd);															
																					}catch (Exception ex) {
																						is_ok=false;														
																					}
																					// Sends senddata to the server's audio RTP port and
																					// senddata2 to its audio RTCP port, twice each, from
																					// the newly bound local ports; a failed send is
																					// ignored because udpSocketSend only returns false.
																					udpSocketSend(socketudp_audio_rtp,Ip,senddata,Rtsp_Port3);
																					udpSocketSend(socketudp_audio_rtcp,Ip,senddata2,Rtsp_Port4);
																					udpSocketSend(socketudp_audio_rtp,Ip,senddata,Rtsp_Port3);
																					udpSocketSend(socketudp_audio_rtcp,Ip,senddata2,Rtsp_Port4);
																					audio_setup_ok = true;
																					break;
																				}
																			}while(!timeout);
																			if(!audio_setup_ok)
																			{
																				if(Is_Printf)
																					System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
																				return -2;
																			}
																		}
																		// PLAY runs whether or not audio was set up, so CSeq
																		// here is 5 without audio and 6 with it on the
																		// authenticated path.
																		CSeq = CSeq + 1;
																		response = Md5(Md5(Username + ":" + realm + ":" + Password) + ":" + nonce+ ":" + Md5("PLAY:" + uri));
																		// The request line adds a trailing slash to uri,
																		// while the digest and uri= field use uri without
																		// it.
																		request = "PLAY "+uri+"/ RTSP/1.0\r\n" 
																				+ "CSeq: "+ CSeq + "\r\n" 
																				+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm
																				+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
																				+ "\", response=\"" + response + "\"\r\n"
																				+ Session + "\r\n"
																				+ "Range: npt=0.000-\r\n\r\n";
																		data = request.getBytes();
																		if(RTSP_Send(data, 0, data.length)==true)							
																		{														
																			do
																			{
																				// Any bytes received after PLAY count as success;
																				// the status line is not parsed.
																				if(RTSP_Read()>0)
																				{																						
																					sendtimer_stop();
																					if(Is_Printf)
																						System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));																															
																					return 0;
																				}
																			}while(!timeout);
																			if(Is_Printf)
																				System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
																			return -2;
																		}
																		else
																		{
																			if(Is_Printf)
																				System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
																			return -2;
																		}
																	}
																}while(!timeout);
																if(Is_Printf)
																	System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
																return -2;
															}
															else
															{
																if(Is_Printf)
																	System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
																return -2;
															}
														}
													}while(!timeout);
													if(Is_Printf)
														System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
													return -2;
												}
												else
												{
													if(Is_Printf)
														System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
													return -2;
												}
											}
										}
									}
								}
							}
							else
							{
								 // No 401 on DESCRIBE, so the session goes on without
								 // Authorization headers and realm and nonce stay empty.
								 CSeq = CSeq + 1; 
								 // Builds the same string as uri plus /track0.
								 request = "SETUP rtsp://"+Ip+":"+Rtsp_Port+Rtsp_Path+"/track0"+" RTSP/1.0\r\n"
								 + "CSeq: " + CSeq + "\r\n" 
								 + "Transport: RTP/AVP;unicast;client_port=" +local_port1 + "-" + local_port2 + "\r\n\r\n";
								data = request.getBytes();
								if(RTSP_Send(data, 0, data.length)==true)							
								{														
									do
									{
										if(RTSP_Read()>0)
										{
											sendtimer_stop();
											if(Is_Printf)
												System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
											Recv_Str = new String(Recv_Data);
											int start = Recv_Str.indexOf(server_port_key);   //获得Rtsp_Port1
											if(start == -1)        //应答缺少该字段，无法继续
												return -2;
											int end = Recv_Str.indexOf(port_separator, start);
											byte[] dst = new byte[end-start-server_port_key.length()];
											System.arraycopy(Recv_Data, start+server_port_key.length(), dst, 0, end-start-server_port_key.length());
											Rtsp_Port1=Integer.parseInt(new String(dst));
											Rtsp_Port2=Rtsp_Port1+1;
											if(Is_Printf)
											{
												System.out.println("Rtsplog-> Udp_Video_Rtp_Port="+Rtsp_Port1+"\r\n");	
											}
											if(Is_Printf)
											{
												System.out.println("Rtsplog-> Udp_Video_Rtcp_Port="+Rtsp_Port2+"\r\n");	
											}
											start = Recv_Str.indexOf(session_key);  //获取session
											if(start == -1)        //应答缺少该字段，无法继续
												return -2;
											end = Recv_Str.indexOf(line_end, start);
											dst = new byte[end-start];
											System.arraycopy(Recv_Data, start, dst, 0, end-start);
											Session = new String(dst);
											if(Is_Printf)
											{
												System.out.println("Rtsplog-> Session="+Session+"\r\n");
											}
											try {
												
												SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port1);
												socketudp_video_rtp=new DatagramSocket(local_port1);															
												socketudp_video_rtp.connect(socketadd);										
											} catch (Exception ex) {
												is_ok=false;														
											}
											
											try {																			
												SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port2);
												socketudp_video_rtcp=new DatagramSocket(local_port2);															
												socketudp_video_rtcp.connect(socketadd);															
											}catch (Exception ex) {
												is_ok=false;															
											}
																				
											// Same audio SETUP as the authenticated path but
											// without Authorization, with identical port parsing
											// and socket setup.
											if(AudioEnable==true)
											{
												CSeq = CSeq + 1; 
												request = "SETUP rtsp://"+Ip+":"+Rtsp_Port+Rtsp_Path+"/track1"+" RTSP/1.0\r\n"
														+ "CSeq: " + CSeq +  "\r\n" 
														+ "Transport: RTP/AVP;unicast;client_port=" +local_port3 + "-" + local_port4 + "\r\n"
														+ Session + "\r\n" + "\r\n\r\n";
												data = request.getBytes();
												if(RTSP_Send(data, 0, data.length)==true)							
												{														
													boolean audio_setup_ok = false;
													do
													{
														if(RTSP_Read()>0)
														{
															sendtimer_stop();
															if(Is_Printf)
																System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
															Recv_Str = new String(Recv_Data);
															start = Recv_Str.indexOf(server_port_key);   //获得Rtsp_Port3
															if(start == -1)        //应答缺少该字段，无法继续
																return -2;
															end = Recv_Str.indexOf(port_separator, start);
															dst = new byte[end-start-server_port_key.length()];
															System.arraycopy(Recv_Data, start+server_port_key.length(), dst, 0, end-start-server_port_key.length());
															Rtsp_Port3=Integer.parseInt(new String(dst));
															Rtsp_Port4=Rtsp_Port3+1;
															if(Is_Printf)
															{
																System.out.println("Rtsplog-> Udp_Video_Rtp_Port="+Rtsp_Port3+"\r\n");	
															}
															if(Is_Printf)
															{
																System.out.println("Rtsplog-> Udp_Video_Rtcp_Port="+Rtsp_Port4+"\r\n");	
															}
															try {																			
																SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port3);
																socketudp_audio_rtp=new DatagramSocket(local_port3);															
																socketudp_audio_rtp.connect(socketadd);															
															} catch (Exception ex) {
																is_ok=false;														
															}
															
															try {																			
																SocketAddress socketadd=new InetSocketAddress(Ip,Rtsp_Port4);
																socketudp_audio_rtcp=new DatagramSocket(local_port4);															
																socketudp_audio_rtcp.connect(socketadd);															
															}catch (Exception ex) {
																is_ok=false;														
															}
															udpSocketSend(socketudp_audio_rtp,Ip,senddata,Rtsp_Port3);
															udpSocketSend(socketudp_audio_rtcp,Ip,senddata2,Rtsp_Port4);
															udpSocketSend(socketudp_audio_rtp,Ip,senddata,Rtsp_Port3);
															udpSocketSend(socketudp_audio_rtcp,Ip,senddata2,Rtsp_Port4);
															
															audio_setup_ok = true;
															break;
														}
													}while(!timeout);
													if(!audio_setup_ok)
													{
														if(Is_Printf)
															System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
														return -2;
													}
												}
												else
												{
													if(Is_Printf)
														System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
													return -2;
												}
											}
											CSeq = CSeq + 1;
											// Unlike the authenticated path, this PLAY carries
											// only the Session line and Range.
											request = "PLAY "+uri+"/ RTSP/1.0\r\n" 
													+ "CSeq: "+ CSeq + "\r\n" 
													+ Session + "\r\n"
													+ "Range: npt=0.000-\r\n\r\n";
											data = request.getBytes();
											
											if(RTSP_Send(data, 0, data.length)==true)							
											{														
												do
												{
													if(RTSP_Read()>0)
													{																		
														sendtimer_stop();
														if(Is_Printf)
															System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));																															
														return 0;
													}
												}while(!timeout);
												if(Is_Printf)
													System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
												return -2;
											}
											else
											{
												if(Is_Printf)
													System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
												return -2;
											}
										}
									}while(!timeout);
									if(Is_Printf)
										System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
									return -2;
								}
								else
								{
									if(Is_Printf)
										System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
									return -2;
								}
							}
							return -3;      //401但缺realm或nonce，无法认证
						}
					}while(!timeout);
					if(Is_Printf)
						System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
					return -2;
				}
			}while(!timeout);
			if(Is_Printf)
				System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");              //OPTIONS 接受超时
			return -2;
		}
		else return -1;
	}
    
    /**
     * Same handshake and return codes as the UDP variant, but the Transport header asks for
     * interleaved channels 0-1 for video and 2-3 for audio on the RTSP socket, so no server_port
     * is parsed and no UDP socket is opened.
     */
    public int InitRtspTcpWithUserName(String Username,String Password,String Ip,int Rtsp_Port,String Rtsp_Path,boolean AudioEnable){  		
		if(RTSPSocketStart(Ip, Rtsp_Port)==true)
		{
			String uri = "rtsp://"+Ip+":"+Rtsp_Port+Rtsp_Path;
			CSeq = 1;
			sendtimer_stop();
			timeout = false;
		    realm = "";
		    nonce = "";//用于认证
			String response = "";
			turi = uri;
			name = Username;
			psk = Password;
			String request = "OPTIONS " + uri + " RTSP/1.0\r\n" 
					+ "CSeq: " + CSeq  + "\r\n\r\n";
			byte[] data = request.getBytes();	
			if(RTSP_Send(data, 0, data.length)!=true)				//向IPC发送OPTIONS
			{	
				if(Is_Printf)
					System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");			
				return -2;
			}			
			do
			{
				if(RTSP_Read()>0)									//读取OPTIONS的应答
				{
					sendtimer_stop();
					if(Is_Printf)
						System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
					CSeq++;
					request = "DESCRIBE "+uri+" RTSP/1.0\r\n"+"CSeq: "+CSeq+"\r\n\r\n" ;        //DESCRIBE方法
					data = request.getBytes();
					if(RTSP_Send(data,0,data.length)!=true)
					{
						if(Is_Printf)
							System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
						return -2;	
					}
					do
					{
						if(RTSP_Read()>0)
						{
							sendtimer_stop();
							String Recv_Str = new String(Recv_Data);
							if(Is_Printf)
								System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
							if(Recv_Str.startsWith("RTSP/1.0 401 Unauthorized"))     //判断是否加密，若为RTSP/1.0 200 OK则不加密
							{
								int start = Recv_Str.indexOf(realm_key);  
								if(start != -1)
								{
									int end = Recv_Str.indexOf(quote, start+realm_key.length());
									if(end != -1)
									{
										realm = Recv_Str.substring(start+realm_key.length(),end);
										start = Recv_Str.indexOf(nonce_key, end);
										if(start != -1)
										{
											end = Recv_Str.indexOf(quote, start+nonce_key.length());
											if(end != -1)
											{
												nonce = Recv_Str.substring(start+nonce_key.length(),end);
												response = Md5(Md5(Username + ":" + realm + ":" + Password) +":"+ nonce + ":" + Md5("DESCRIBE:" + uri));
												CSeq++;
												request = "DESCRIBE "+ uri + " RTSP/1.0\r\n"
												+ "CSeq: " + CSeq + "\r\n" 
												+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm 
												+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
												+ "\", response=\"" + response + "\"\r\n" + "\r\n\r\n";
												data = request.getBytes();
												if(RTSP_Send(data, 0, data.length)==true)							
												{								
													do
													{
														if(RTSP_Read()>0)									//读取DESCRIBE方法的应答
														{
															sendtimer_stop();
															Recv_Str = new String(Recv_Data);
															if(Is_Printf)
																System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
															if(Recv_Str.startsWith("RTSP/1.0 401 Unauthorized"))
															{
																if(Is_Printf)
																	System.out.println("Rtsplog->RTSP Unauthorized\r\n");
																return -3;      //401函数返回值-3，authorization错误
															}
															CSeq = CSeq + 1; 
															response = Md5(Md5(Username + ":" + realm + ":" + Password) + ":" + nonce+ ":" + Md5("SETUP:" + uri));
															request = "SETUP "+ uri + "/track0"+" RTSP/1.0\r\n"
																	+ "CSeq: " + CSeq +  "\r\n" 
																	+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm
																	+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
																	+ "\", response=\"" + response + "\"\r\n"
																	+ "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
															data = request.getBytes();
															if(RTSP_Send(data, 0, data.length)==true)							
															{														
																do
																{
																	if(RTSP_Read()>0)
																	{
																		sendtimer_stop();
																		if(Is_Printf)
																			System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
																		Recv_Str = new String(Recv_Data);
																		start = Recv_Str.indexOf(session_key);  //获取session		
																		if(start == -1)        //应答缺少该字段，无法继续
																			return -2;
																		end = Recv_Str.indexOf(line_end, start);
																		// Cuts the Session line with substring instead of a
																		// byte copy; for single-byte characters the result
																		// matches the UDP path.
																		Session = Recv_Str.substring(start, end);
																		if(Is_Printf)
																			System.out.println("Rtsplog-> Session="+Session+"\r\n");												
																		// The audio SETUP response is only waited for, not
																		// parsed, since interleaved transport has no server
																		// ports to read.
																		if(AudioEnable==true)
																		{
																			CSeq = CSeq + 1; 
																			response = Md5(Md5(Username + ":" + realm + ":" + Password) + ":" + nonce+ ":" + Md5("SETUP:" + uri));
																			request = "SETUP "+ uri + "/track1"+" RTSP/1.0\r\n"
																					+ "CSeq: " + CSeq +  "\r\n" 
																					+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm
																					+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
																					+ "\", response=\"" + response + "\"\r\n"
																					+ "Transport: RTP/AVP/TCP;unicast;interleaved=2-3" + "\r\n"
																					+ Session + "\r\n" + "\r\n\r\n";
																			data = request.getBytes();
																			if(RTSP_Send(data, 0, data.length)!=true)
																			{
																				if(Is_Printf)
																					System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
																				return -2;
																			}
																			boolean audio_setup_ok = false;
																			do
																			{
																				if(RTSP_Read()>0)
																				{
																					sendtimer_stop();
																					if(Is_Printf)
																						System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
																					audio_setup_ok = true;
																					break;
																				}
																			}while(!timeout);
																			if(!audio_setup_ok)
																			{
																				if(Is_Printf)
																					System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
																				return -2;
																			}
																		}
																		CSeq = CSeq + 1;
																		response = Md5(Md5(Username + ":" + realm + ":" + Password) + ":" + nonce+ ":" + Md5("PLAY:" + uri));
																		request = "PLAY "+uri+"/ RTSP/1.0\r\n" 
																				+ "CSeq: "+ CSeq + "\r\n" 
																				+ "Authorization: Digest username=\"" + Username + "\", realm=\"" + realm
																				+ "\", nonce=\"" + nonce + "\", uri=\"" + uri 
																				+ "\", response=\"" + response + "\"\r\n"
																				+ Session + "\r\n"
																				+ "Range: npt=0.000-\r\n\r\n";
																		data = request.getBytes();
																		if(RTSP_Send(data, 0, data.length)==true)							
																		{														
																			do
																			{
																				// RTSP_Read_first stops at the blank line ending the
																				// PLAY response, so any media frames already
																				// following it stay in the stream for
																				// TCP_Recv_Decode rather than being printed as part
																				// of the response.
																				if(RTSP_Read_first()>0)
																				{																						
																					sendtimer_stop();
																					if(Is_Printf)
																						System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));																															
																					return 0;
																				}
																			}while(!timeout);
																			if(Is_Printf)
																				System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
																			return -2;
																		}
																		else
																		{
																			if(Is_Printf)
																				System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
																			return -2;
																		}
																	}
																}while(!timeout);
																if(Is_Printf)
																	System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
																return -2;
															}
															else
															{
																if(Is_Printf)
																	System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
																return -2;
															}
														}
													}while(!timeout);
													if(Is_Printf)
														System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
													return -2;
												}
												else
												{
													if(Is_Printf)
														System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
													return -2;
												}
											}
										}
									}
								}
							}
							else
							{
								 CSeq = CSeq + 1; 
								 // The unauthenticated TCP SETUP requests the same interleaved
								 // channels 0-1 as the authenticated one.
								 request = "SETUP rtsp://"+Ip+":"+Rtsp_Port+Rtsp_Path+"/track0"+" RTSP/1.0\r\n"
								 + "CSeq: " + CSeq + "\r\n" 
								 + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1" + "\r\n\r\n";
								data = request.getBytes();
								if(RTSP_Send(data, 0, data.length)==true)							
								{														
									do
									{
										if(RTSP_Read()>0)
										{
											sendtimer_stop();
											if(Is_Printf)
												System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
											Recv_Str = new String(Recv_Data);
											int start = Recv_Str.indexOf(session_key);  //获取session
											if(start == -1)        //应答缺少该字段，无法继续
												return -2;
											int end = Recv_Str.indexOf(line_end, start);
											Session = Recv_Str.substring(start, end);
											if(Is_Printf)
											{
												System.out.println("Rtsplog-> Session="+Session+"\r\n");
											}
											if(AudioEnable==true)
											{
												CSeq = CSeq + 1; 
												request = "SETUP rtsp://"+Ip+":"+Rtsp_Port+Rtsp_Path+"/track1"+" RTSP/1.0\r\n"
														+ "CSeq: " + CSeq + "\r\n" 
														+ "Transport: RTP/AVP/TCP;unicast;interleaved=2-3" + "\r\n"
														+ Session + "\r\n" + "\r\n\r\n";
												data = request.getBytes();
												if(RTSP_Send(data, 0, data.length)==true)							
												{														
													boolean audio_setup_ok = false;
													do
													{
														if(RTSP_Read()>0)
														{
															sendtimer_stop();
															if(Is_Printf)
																System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));
															audio_setup_ok = true;
															break;
														}
													}while(!timeout);
													if(!audio_setup_ok)
													{
														if(Is_Printf)
															System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
														return -2;
													}
												}
												else
												{
													if(Is_Printf)
														System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
													return -2;
												}
											}
											CSeq = CSeq + 1; 
											request = "PLAY "+uri+"/ RTSP/1.0\r\n" 
													+ "CSeq: "+ CSeq + "\r\n" 
													+ Session + "\r\n"
													+ "Range: npt=0.000-\r\n\r\n";
											data = request.getBytes();
											
											if(RTSP_Send(data, 0, data.length)==true)							
											{														
												do
												{
													// Same reason as the authenticated branch: only the
													// PLAY response header is consumed here.
													if(RTSP_Read_first()>0)
													{																									
														sendtimer_stop();
														if(Is_Printf)
															System.out.println("Rtsplog-> Recieve Response:"+"\r\n"+new String(Recv_Data));																																																				
														return 0;
													}
												}while(!timeout);
												if(Is_Printf)
													System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
												return -2;
											}
											else
											{
												if(Is_Printf)
													System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
												return -2;
											}
										}
									}while(!timeout);
									if(Is_Printf)
										System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
									return -2;
								}
								else
								{
									if(Is_Printf)
										System.out.println("Rtsplog-> RTSP_Socket Send Resquest Error");
									return -2;
								}
							}
							return -3;      //401但缺realm或nonce，无法认证
						}
					}while(!timeout);
					if(Is_Printf)
						System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
					return -2;
				}
			}while(!timeout);
			if(Is_Printf)
				System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");              //OPTIONS 接受超时
			return -2;
		}
		else return -1;
	}
	
	/**
	 * Holds unconsumed bytes of the interleaved TCP stream; the first r_len bytes are valid, and
	 * each consumed frame is removed by shifting the rest to index 0.
	 */
	byte [] savebuffer=new byte[2048000];
	int r_len=0;
	int length_high = 0;
	int length_low=0;
	/**
	 * 100000 bytes is more than the largest length a 16-bit interleaved length field can express
	 * (65535), so any complete frame fits.
	 */
	byte[] video_buf = new byte[100000];
	byte[] audio_buf = new byte[100000];
	byte[] PCM_Data = null;
	byte[] H264_Data = null;
	int packet_len;
	public boolean audio_ok = false;
	public boolean video_ok = false;
	/**
	 * Receive buffer for UDP video; a datagram longer than 15000 bytes is truncated by
	 * DatagramPacket.
	 */
	byte[] SockBuf = new byte[15000];
	/**
	 * Result of TCP_Recv_Decode: flag is true when data is an H.264 frame from channel 0 and false
	 * when it is PCM from channel 2.
	 */
	public  class MediaData{
		public byte[] data;
		public boolean flag;
		
	}
 //TCP方式接收并解包音视频数据
	public MediaData TCP_Recv_Decode(){
		// Each call appends at most one read to savebuffer and then handles at most one
		// interleaved frame, returning null when nothing complete was produced, so the caller must
		// keep calling it to drain buffered frames.
		MediaData recvData=new MediaData();
		if(RTSP_Read()>0)
		{
				// Bytes that would not fit in savebuffer are dropped rather than appended, and
				// that read's data is lost.
				if(r_len+num<savebuffer.length&&r_len>=0){
				System.arraycopy(Recv_Data, 0, savebuffer, r_len, num);							
				r_len = r_len+num;
				}
		}

		int start = 0;
		int end = 0;
		int channel=-1;
		packet_len=0;
		// The scan needs at least five bytes from i: '$', a channel byte, a 2-byte big-endian
		// length and one payload byte; it stops at the first header found.
		for(int i=0;i<r_len &&r_len>i+4;)  
		{
			start = i+4;           //跳过4字节的交织头
			// Java bytes are signed, so adding 256 maps a negative byte to 0..255; 0xDC is read as
			// -36 and becomes 220.
			length_high = savebuffer[i+2];
			if(length_high<0)
				length_high=256+length_high;
			length_low = savebuffer[i+3];
			if(length_low<0)
				length_low=256+length_low;
			// For header bytes 24 00 05 DC the length is 5*256+220 = 1500, start is i+4 and end is
			// i+1504.
			packet_len = length_high*256+length_low;
			end = start + packet_len;
			if(savebuffer[i]=='$'&&savebuffer[i+1]==0)
			{	
				channel=0;
			}
			else if(savebuffer[i]=='$'&&savebuffer[i+1]==2)
			{
				channel=2;
			}else if(savebuffer[i]=='$'&&savebuffer[i+1]==1)
			{
				channel=1;
			}
			else if(savebuffer[i]=='$'&&savebuffer[i+1]==3)
			{
				System.out.println("flag3");
				channel=3;
			}
			else
			{
				// The loop then moves forward one byte, so bytes that cannot start a header,
				// including '$' with a channel above 3, are skipped until a header is found.
				System.out.println("flag4");
				i++;           //不是交织头，跳过一字节找下一个
				continue;
			}
			break;
			
		}
		// With channel -1 no header was found and nothing is consumed; for the other channels a
		// frame is taken only when all of it is buffered, otherwise savebuffer is left for the
		// next call.
		switch(channel){
		case -1:break;
		case 0:
			if(packet_len+start<=r_len)
			{
				System.arraycopy(savebuffer, start, video_buf, 0, packet_len);
				// Also drops any skipped bytes before the header: with r_len 3000 and end 1504,
				// 1496 bytes move to the front and r_len becomes 1496.
				System.arraycopy(savebuffer, end, savebuffer, 0, r_len-end);
				r_len=r_len-end;
					
				int ret = Unpackage(video_buf,packet_len);       //返回1则解码成功
				if(ret==1)
				{
					// Unpackage reuses decode_buf for every packet, so the finished frame is
					// copied into a new array of exactly decode_len bytes.
					recvData.data=new byte[decode_len];
					System.arraycopy(decode_buf, 0, recvData.data, 0, decode_len);
					recvData.flag=true;
					return recvData;
				}
				
			}
			break;
		// Channels 1 and 3 are the second channel of each interleaved pair; their frames are
		// discarded once complete.
		case 1:if(packet_len+start<=r_len)
		       {System.arraycopy(savebuffer, end, savebuffer, 0, r_len-end);
		       r_len=r_len-end;}break;
		case 2:
			if(packet_len+start<=r_len)
			{
				System.arraycopy(savebuffer, start, audio_buf, 0, packet_len);
				System.arraycopy(savebuffer, end, savebuffer, 0, r_len-end);
				r_len=r_len-end;
				// The RTP payload starts after a 12-byte header, so only frames longer than that
				// reach Audio_unpackage.
				if(packet_len>12)
				{
					audio_decode_len = 0;
					int ret = Audio_unpackage(audio_buf,packet_len);
					if(ret==1)
					{
						// Each input byte gives one 16-bit sample stored low byte first; a sample
						// 0x1234 becomes data[j*2]=0x34 and data[j*2+1]=0x12, and the clamp keeps
						// values inside the 16-bit range.
						recvData.data=new byte[audio_decode_len*2];
						for(int j=0; j<audio_decode_len; j++)
						{
							sample  = PCMA2PCM.alaw2linear(audio_decode_buf[j]);
							clamped_sample = ( sample<-32768 )?-32768:( (sample>32767)?32767:sample );
							recvData.data[j*2 + 1] = (byte)( (clamped_sample & 0xff00) >> 8);
							recvData.data[j*2] = (byte)(clamped_sample & 0xff);
						}
						recvData.flag=false;
						return recvData;
					}
				}
			}
			break;
		case 3:if(packet_len+start<=r_len)
	           {System.arraycopy(savebuffer, end, savebuffer, 0, r_len-end);
	           r_len=r_len-end;}break;
	default:
		break;
		
		}	
		return null;		
	}
    /**
     * Waits up to one second for a single RTP datagram and returns decode_buf itself once it holds
     * a complete frame; only the first decode_len bytes are valid, and the array is overwritten by
     * the next packet.
     */
    public byte[] UDP_Recv_Video_Decode() {
    		// The packet object is created once and reused on every call, always receiving into
    		// SockBuf.
    		if(RecvVideoPacket == null){
    			RecvVideoPacket = new DatagramPacket(SockBuf, SockBuf.length);
	    	}
	    	// Creates the RTP socket on demand when the handshake did not leave one; a failure
	    	// leaves it null and the call returns null.
	    	if(socketudp_video_rtp == null)
	    	{
	    		try {
	    			SocketAddress socketadd=new InetSocketAddress(get_ip,Rtsp_Port1);
					socketudp_video_rtp=new DatagramSocket(local_port1);
					socketudp_video_rtp.connect(socketadd);
				} catch (Exception e) {
					
				}
	    	}
	    	if(socketudp_video_rtp!=null)
	    	{
	    		try {
					socketudp_video_rtp.setSoTimeout(1000);     //无数据时也按时返回，stop()才能结束接收循环
					// A timeout arrives as SocketTimeoutException, a subclass of IOException, so a
					// quiet second prints a stack trace and returns null.
					socketudp_video_rtp.receive(RecvVideoPacket);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
	    		bytesVideo=RecvVideoPacket.getLength();
	    		if(bytesVideo>0){
    				// After each non-empty datagram senddata goes to the server's video RTCP port;
    				// when that socket is null the send fails inside udpSocketSend and is ignored.
    				udpSocketSend(socketudp_video_rtcp,get_ip,senddata,Rtsp_Port2);
    				
	        			int ret = Unpackage(SockBuf,bytesVideo);       //返回1则解码成功
	        			if(ret==1)
	        			{
	        				// The returned array is the shared decode_buf, so a caller that needs
	        				// the frame must copy its first decode_len bytes before calling again.
	        				return decode_buf;
	        			}else{
	        				return null;
	        			}
	    		}
    			
	    	}
	    	return null;
    }
	
	/**
	 * Reused receive packet and last datagram length for video; the audio pair below plays the
	 * same role for UDP_Recv_Audio_Decode.
	 */
	DatagramPacket RecvVideoPacket;
	int bytesVideo=0;
    
	DatagramPacket RecvAudioPacket;
	int bytesAudio=0;
    /**
     * Sends senddata to the server's audio RTCP port, then waits up to one second for one audio
     * RTP datagram; it returns a new PCM array only when Audio_unpackage completes a block of at
     * least 2048 payload bytes, otherwise null.
     */
    public byte[] UDP_Recv_Audio_Decode() {
    		
    		if(RecvAudioPacket == null){
    			RecvAudioPacket = new DatagramPacket(AudioBuf, AudioBuf.length);
	    	}
    		if(socketudp_audio_rtp == null)
	    	{
	    		try {
	    			SocketAddress socketadd=new InetSocketAddress(get_ip,Rtsp_Port3);
	    			socketudp_audio_rtp=new DatagramSocket(local_port3);
					socketudp_audio_rtp.connect(socketadd);
				} catch (Exception e) {
					
				}
	    	}
    		// Sent before every receive, even when the wait that follows ends in a timeout.
    		udpSocketSend(socketudp_audio_rtcp,get_ip,senddata,Rtsp_Port4);
    		try {
    			if(socketudp_audio_rtp!=null){
    				socketudp_audio_rtp.setSoTimeout(1000);     //无数据时也按时返回，stop()才能结束接收循环
    				socketudp_audio_rtp.receive(RecvAudioPacket);
    				bytesAudio=RecvAudioPacket.getLength();
    				// The 12-byte RTP header must be followed by payload before the packet is
    				// unpacked.
    				if(bytesAudio>12){
    					int ret = Audio_unpackage(AudioBuf,bytesAudio);              
    					if(ret==1)
    					{
    						int j;
    						// A new array is made on each call, so unlike the video method the
    						// returned data is not overwritten later.
    						byte[] PCM_Data = new byte[audio_decode_len * 2]; //PCM数据字节
		
    						for(j = 0; j < audio_decode_len; j++) 
    						{
    							sample  = PCMA2PCM.alaw2linear(audio_decode_buf[j]);
    							clamped_sample = ( sample<-32768 )?-32768:( (sample>32767)?32767:sample );
    							
    							PCM_Data[j * 2 + 1] = (byte)( (clamped_sample & 0xff00) >> 8);
    							PCM_Data[j * 2] = (byte)(clamped_sample & 0xff);
    						}
    						return PCM_Data;
    					}
    				}
			    }
			} catch (IOException e) {
				e.printStackTrace();

				return null;
			}
    			
    		return null;
    }
	

    /**
     * Connects only when no socket exists yet, using a 5-second connect timeout; the 5-second read
     * timeout affects only blocking reads such as readByte in RTSP_Read_first, since RTSP_Read
     * never blocks; any IOException closes every socket through CloseRtsp and returns false.
     */
    private boolean RTSPSocketStart(String Ip,int Rtsp_Port)
    {
    	   try
    	   {
            if (RTSP_Socket == null) //判断套接字是否存在
            {
            	RTSP_Socket = new Socket();  //创建客户端套接字
        		remoteAddr = new InetSocketAddress(Ip,Rtsp_Port);  //实例化远程地址
                RTSP_Socket.connect(remoteAddr, 5*1000);
                RTSP_Socket.setSoTimeout(5*1000);  //设置超时时间
                RTSP_din = new DataInputStream(RTSP_Socket.getInputStream());          //创建数据输入流
            	RTSP_dou = new DataOutputStream(RTSP_Socket.getOutputStream());        //创建数据输出流  
            }
            // is_ok is also true when a socket from an earlier call is reused without
            // reconnecting.
            is_ok = true;                    //初始化成功  
    	   }catch (IOException e)  
        {
            is_ok = false;    //初始化失败  
            CloseRtsp();
        }
		return is_ok;
    	
    }    
    /**
     * Writes and flushes one request and, when no timer is running, arms one that sets timeout
     * after 10 seconds and then again every second; any exception, including streams not yet
     * created, returns false.
     */
    public boolean RTSP_Send(byte[] Data,int offset,int count) 
	{		
		boolean sent=false;
		try 
		{
			RTSP_dou.write(Data, offset, count);
			RTSP_dou.flush();
			sent=true;
			if(sendTimer==null)
			{
				sendTimer=new Timer();
			    sendTimer_taskTimer=new TimerTask()
				{
					@Override
					public void run()
					{						
						timeout=true;
						if(Is_Printf)
						System.out.println("Rtsplog-> RTSP_Socket Recieve Response Timeout");
					}
				};
				// Because the timer repeats every second, timeout stays true until the caller runs
				// sendtimer_stop and clears the flag.
				sendTimer.schedule(sendTimer_taskTimer, 10*1000,1*1000);
			}			
			if(Is_Printf)
				System.out.println("Rtsplog-> RTSP Send Request:"+"\r\n"+new String(Data));			
		} 
		catch (Exception e) 
		{
			if(Is_Printf)
			System.out.println("Rtsplog-> RTSP Send Request:"+"\r\n"+e.toString());			
			sent=false;	
		}
		
		return sent;
	}
    
	/**
	 * Non-blocking read: returns 0 right away when no bytes are buffered, and an exception also
	 * returns 0.
	 */
	public int RTSP_Read()
	{ 	
		try 
		{
			num=RTSP_din.available();        //返回当前可提供读取的字节数
			if(num>0)
			{
				Recv_Data = new byte[num];
				RTSP_din.read(Recv_Data);   //读取接收到的数据
			}
		} 
		catch (Exception e) 
		{			
			num = 0;
		}	
		return num;		
	}
	
	/**
	 * After seeing available bytes it reads one byte at a time until the buffer ends with CRLF
	 * CRLF, blocking up to the socket's 5-second read timeout; it returns the count reported by
	 * available() before reading, not the number of bytes kept.
	 */
	public int RTSP_Read_first()
	{ 	
		try 
		{
			num=RTSP_din.available();        //返回当前可提供读取的字节数
			if(num>0)
			{
				ByteArrayOutputStream reply = new ByteArrayOutputStream();   //读到应答的空行为止，其后是媒体数据
				// Every byte is checked against the whole buffer decoded as a string, so the loop
				// ends exactly after the first blank line.
				while(!reply.toString().endsWith("\r\n\r\n"))
					reply.write(RTSP_din.readByte());
				Recv_Data = reply.toByteArray();
			}
		} 
		catch (Exception e) 
		{			
			num = 0;
		}	
		return num;
		
	}
	/**
	 * Cancels and clears both timer objects so the next RTSP_Send creates new ones; it leaves
	 * timeout unchanged, which is why the Init methods reset that flag themselves.
	 */
	public void sendtimer_stop()
	{
		if(sendTimer!=null)
		{	
			sendTimer.cancel();
			sendTimer = null;	
		}
		 if(sendTimer_taskTimer!=null)
		{	 sendTimer_taskTimer.cancel();
			 sendTimer_taskTimer = null;
		}
	}
	
	/**
	 * Socket发送消息
	 * 
	 * @param socket 用于发送的UDP套接字
	 * @param Ip 为地址
	 * @param msg 表示将要发送的字节数组
	 * @param destport 为端口
	 * @return 发送成功与否
	 */
	boolean udpSocketSend(DatagramSocket socket,String Ip,byte[] msg,int destport) {
		// This local shadows the is_ok field, so a failed send here never changes the field's
		// value.
		boolean is_ok=true;
	
		try {	
			// The destination is set on every packet and matches the address the socket was
			// connected to during setup; any exception, including a null socket, makes the method
			// return false.
			DatagramPacket dataPacket = new DatagramPacket(msg, msg.length);
			dataPacket.setAddress(InetAddress.getByName(Ip));
			dataPacket.setPort(destport);
			socket.send(dataPacket);
			}catch(Exception ex){
				is_ok=false;
			}
			return is_ok;
	}

	/** 
     * MD5 摘要 
     * @param plainText 要计算摘要的字符串 
     * @return 十六进制小写的摘要字符串 
     */  
    private String Md5(String plainText) {
    	// Returns 32 lowercase hex characters, or an empty string if the MD5 algorithm is missing;
    	// the input is encoded with the platform default charset.
    	String digest="";  
       try {   
          MessageDigest md = MessageDigest.getInstance("MD5");             //声明一个MD5摘要算法
           md.update(plainText.getBytes());                          //更新摘要信息     
           byte b[] = md.digest();                                     //得到摘要     
           int i;
           StringBuffer buf = new StringBuffer("");
           int offset;			
           for (offset = 0; offset < b.length; offset++) {            //遍历了一遍，装进了buf     
               i = b[offset];
               if (i < 0)
                   i += 256;
               // Pads single hex digits, so byte 10 becomes "0a" and byte -1 becomes 255, written
               // "ff", keeping each byte at two characters.
               if (i < 16)
                   buf.append("0");
               buf.append(Integer.toHexString(i));
           }
           digest=buf.toString();
       } catch (NoSuchAlgorithmException e) {     
           e.printStackTrace();     
       }
       return digest;
   }
	
	/**
	 * Closes the TCP streams, the TCP socket and the four UDP sockets and sets each to null, so
	 * the next Init call reconnects; it does not stop the timer or clear the reassembly buffers.
	 */
	public void CloseRtsp()
	{
		if(Is_Printf)
			System.out.println("Rtsplog-> CloseRtsp");
		// Streams are closed only when both exist.
		if(RTSP_din!=null && RTSP_dou!=null)
		{
			try
			{
				RTSP_dou.close();
				RTSP_din.close();
				RTSP_dou=null;
				RTSP_din=null;
			}catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if(RTSP_Socket!=null)              //停止接收数据
		{
			try 
			{
				RTSP_Socket.close();
				if(Is_Printf)
					System.out.println("Rtsplog-> Close RTSP_Socket");
			} 
			catch (IOException e) 
			{	
				e.printStackTrace();
			}
			RTSP_Socket=null;		
		}

		if(socketudp_video_rtp!=null)
		{
			socketudp_video_rtp.close();
			socketudp_video_rtp=null;
			if(Is_Printf)
				System.out.println("Rtsplog-> Close socketudp_video_rtp");
		}
		if(socketudp_video_rtcp!=null)
		{
			socketudp_video_rtcp.close();
			socketudp_video_rtcp=null;
			if(Is_Printf)
				System.out.println("Rtsplog-> Close socketudp_video_rtcp");
		}
		if(socketudp_audio_rtp!=null)
		{
			socketudp_audio_rtp.close();
			socketudp_audio_rtp=null;
			if(Is_Printf)
				System.out.println("Rtsplog-> Close socketudp_audio_rtp");
		}
		if(socketudp_audio_rtcp!=null)
		{
			socketudp_audio_rtcp.close();
			socketudp_audio_rtcp=null;
			if(Is_Printf)
				System.out.println("Rtsplog-> Close socketudp_audio_rtcp");
		}	
	}
	
	/**
	 * Set by RTSPSocketStart and cleared when a UDP socket fails in the handshake; only the
	 * connection result decides whether the Init methods continue.
	 */
	boolean is_ok = false;                       //RTSP初始化变量
    //RTSP报文包解码相关变量
    int last_seq_num;                      //用于判断seq是否连续
    /**
     * Set when a packet's sequence number does not follow the previous one; the packet completing
     * a frame then discards that frame instead of reporting it.
     */
    boolean seq_error_flg = false;                 //用于判断seq是否连续。
    int decode_num = 0;                    //用于帧的计数
    boolean video_decode_first = true;
    long last_timestamp = 0;
	/**
	 * Frames per second from the RTP timestamp gap between the last two completed frames;
	 * Unpackage updates it.
	 */
	public int fps = 0;
	/**
	 * Holds one Annex-B frame under construction; decode_len counts its valid bytes and is reset
	 * to 0 at every frame start.
	 */
	public byte[] decode_buf = new byte[1000000];  //用于解码内容
	public int decode_len = 0;
	/**
	 * Fixed-size stores for the latest SPS and PPS NAL units, copied from byte 12 including the
	 * NAL header byte; each output frame begins with them.
	 */
	byte[] sps_buffer = new byte [9];
	byte[] pps_buffer = new byte [4];
	/**
	 * The 4-byte start code placed before the SPS, the PPS and the frame's NAL unit.
	 */
	byte[] h264_buffer = new byte[]{0x00,0x00,0x00,0x01};
	/**
	 * Depacketizes one RTP video packet and returns 1 when decode_buf holds a complete frame:
	 * start code, 9-byte SPS, start code, 4-byte PPS, start code, then the NAL unit, so the NAL
	 * data always begins at offset 25; SPS and PPS packets and non-final fragments return 0.
	 */
	int Unpackage(byte[] data,int len)
	{
		int flg = 0;	
		
		long timestamp = 0;
		// Payload length after the fixed 12-byte RTP header; a 1400-byte packet carries 1388
		// payload bytes.
		int payload_len = len-12;
		RTP_Decode.WRTP_HEADER_Decode(data);
		int seq_num = (WRTP_HEADER.seq[0]<<8)+WRTP_HEADER.seq[1];
		timestamp = (WRTP_HEADER.timestamp[0]<<24)+(WRTP_HEADER.timestamp[1]<<16)+
					(WRTP_HEADER.timestamp[2]<<8)+WRTP_HEADER.timestamp[3];
		// Byte 12 is the NAL header, or the FU indicator for type 28, and byte 13 is the FU
		// header; the decoded fields are read back from WNAL_HEADER_P and WFU_HEADER below.
		RTP_Decode.WNAL_HEADER_P_Decode(data[12]);
		RTP_Decode.WFU_HEADER_Decode(data[13]);	
	if(seq_num - last_seq_num!=1&&video_decode_first==false)
		{
			seq_error_flg = true;
		}
		// The current number is stored on every packet, so only the gap to the directly preceding
		// packet is checked.
		last_seq_num = seq_num;

		// SPS and PPS packets only refresh the stored copies and produce no output.
		if(WNAL_HEADER_P.TYPE==7)    //sps
		{
			System.arraycopy(data,12,sps_buffer,0,9);
		}
		else if(WNAL_HEADER_P.TYPE==8)  //pps
		{
			System.arraycopy(data,12,pps_buffer,0,4);
		}
		else if(WNAL_HEADER_P.TYPE>0&&WNAL_HEADER_P.TYPE<24)    //单一包
		{
			
			// NAL types 1 to 23 form a whole frame in one packet: the 25-byte prefix is followed
			// by the payload from byte 12, which already contains the NAL header.
			decode_len = 0;
			System.arraycopy(h264_buffer,0,decode_buf,decode_len,4);
			decode_len+=4;
			System.arraycopy(sps_buffer,0,decode_buf,decode_len,9);
			decode_len+=9;
			System.arraycopy(h264_buffer,0,decode_buf,decode_len,4);
			decode_len+=4;
			System.arraycopy(pps_buffer,0,decode_buf,decode_len,4);
			decode_len+=4;
			System.arraycopy(h264_buffer,0,decode_buf,decode_len,4);
			decode_len+=4;			
			if(!appendToDecodeBuf(data,12,payload_len))
			{
				decode_len = 0;
				return 0;
			}
			if(!seq_error_flg)
			{
				flg = 1;
			}
			else
			{
				seq_error_flg = false;
			}
		}
		else if(WNAL_HEADER_P.TYPE==28)       //FU-A
		{
			// Start fragment: the prefix is written, then one rebuilt NAL header byte made by
			// OR-ing the F and NRI fields from byte 12 with the TYPE field from byte 13, so
			// decode_len is 26 before the first fragment's data.
			if(WFU_HEADER.S==(byte)0x80)
			{
				decode_len = 0;
				System.arraycopy(h264_buffer,0,decode_buf,decode_len,4);
				decode_len+=4;
				System.arraycopy(sps_buffer,0,decode_buf,decode_len,9);
				decode_len+=9;			
				System.arraycopy(h264_buffer,0,decode_buf,decode_len,4);
				decode_len+=4;
				System.arraycopy(pps_buffer,0,decode_buf,decode_len,4);
				decode_len+=4;
				System.arraycopy(h264_buffer,0,decode_buf,decode_len,4);
				decode_len+=4;
				decode_buf[decode_len] = (byte)(WNAL_HEADER_P.F|WNAL_HEADER_P.NRI|WFU_HEADER.TYPE);
				decode_len += 1;
				// Fragment data starts at byte 14, after the FU indicator and FU header, hence
				// payload_len-2 bytes.
				if(appendToDecodeBuf(data,14,payload_len-2))
				{
					seq_error_flg = false;
				}
				else
				{
					decode_len = 0;
					seq_error_flg = true;
				}
			}
			else if(WFU_HEADER.E==(byte)0x40)
			{
				// End fragment: the last data is appended and the frame is reported only if no
				// sequence gap or overflow occurred since the start fragment.
				if(!appendToDecodeBuf(data,14,payload_len-2))
				{
					decode_len = 0;
					seq_error_flg = false;
					return 0;
				}
				if(!seq_error_flg)
				{
					flg = 1;
				}
				else
				{
					decode_len = 0;
					seq_error_flg = false;
				}					
			}
			else
			{
				// Middle fragments are appended to the current frame; an overflow empties it and
				// marks the frame as broken so its end fragment is not reported.
				if(!appendToDecodeBuf(data,14,payload_len-2))
				{
					decode_len = 0;
					seq_error_flg = true;
				}
			}
		}
		// The fps estimate uses RTP timestamps on a 90 kHz clock: a gap of 3600 ticks is 0.04 s,
		// giving 25 fps.
		if(flg==1)
		{
			float timestamp_delta = timestamp - last_timestamp;
			// A zero or negative gap, such as two frames with the same timestamp, keeps the
			// previous fps.
			if(timestamp_delta<1)
			{
			}
			else
			{
				float frame_seconds = timestamp_delta/90000.0f;
				float fps_2 = (float) (1.0/frame_seconds);
				fps = (int) fps_2;
				// A result of 1, which any gap from 45000 up to 90000 ticks produces, is stored as
				// 10.
				if(fps==1)
					fps = 10;
			}
			// Updated only for reported frames, so the next gap is measured from the last frame
			// actually returned.
			last_timestamp = timestamp;
		}
		return flg;
	}
	
	/**
	 * Appends count bytes from data[offset] to decode_buf and returns false instead of throwing
	 * when count is negative, the source is too short or decode_buf lacks room; with decode_len
	 * 999990 and count 20 only 10 bytes are free, so it returns false.
	 */
	private boolean appendToDecodeBuf(byte[] data,int offset,int count)
	{
		if(count<0 || offset+count>data.length || count>decode_buf.length-decode_len)
			return false;
		System.arraycopy(data,offset,decode_buf,decode_len,count);
		decode_len += count;
		return true;
	}
	
	/**
	 * Scratch values shared by both PCM conversion loops.
	 */
	int sample=0;
	int clamped_sample=0;

	int audio_flg = 0;             //音频包类型

	/**
	 * Receive buffer for UDP audio; datagrams longer than 2048 bytes are truncated.
	 */
	byte[] AudioBuf=new byte[2048];
	int audio_last_seq_num;
	/**
	 * Accumulates audio payloads; audio_len is the fill level of the block being built and
	 * audio_decode_len the length of the last completed block.
	 */
	byte[] audio_decode_buf = new byte[500000];
	int audio_decode_len = 0;
	int audio_len = 0;
	boolean audio_seq_error_flg = false;
	int audio_decode_num = 0;
	/**
	 * Appends one packet's payload after its 12-byte header to audio_decode_buf and returns 1 when
	 * the block reaches at least 2048 bytes with no sequence gap; for 160-byte payloads the 13th
	 * packet brings audio_len to 2080, which becomes audio_decode_len.
	 */
	int Audio_unpackage(byte[] data,int len)
	{
		int flg = 0;	
		long timestamp=0;
		int payload_len = len-12;
		RTP_Decode.WRTP_HEADER_Decode(data);
		// Masking with 0xff treats both sequence bytes as unsigned, so bytes 0x01 0x2C give 300.
		int seq_num = ((WRTP_HEADER.seq[0]&0xff)<<8)+ (WRTP_HEADER.seq[1]&0xff);
		timestamp = (WRTP_HEADER.timestamp[0]<<24)+(WRTP_HEADER.timestamp[1]<<16)+
					(WRTP_HEADER.timestamp[2]<<8)+WRTP_HEADER.timestamp[3];
		RTP_Decode.WNAL_HEADER_P_Decode(data[12]);
		RTP_Decode.WFU_HEADER_Decode(data[13]);
		// Any gap within a block, including between the starting value 0 and the first packet
		// received, marks that block to be discarded.
		if(seq_num - audio_last_seq_num!=1)
		{
			audio_seq_error_flg = true;
		}
		audio_last_seq_num = seq_num;
		// The payload is appended at audio_len, so a new block overwrites the previous one from
		// index 0.
		System.arraycopy(data,12,audio_decode_buf,audio_len,payload_len);
		audio_len += payload_len;
		// On completion audio_len goes back to 0 and the sequence flag is cleared, so a gap
		// affects only the block it occurred in.
		if(audio_len>=2048)
		{
			audio_decode_len = audio_len;
			audio_len = 0;
			if(!audio_seq_error_flg)
			{
				flg = 1;
			}
			else
			{
				audio_seq_error_flg = false;
			}
		}
		return flg;
	}

}

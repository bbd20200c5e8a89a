/*
 * Holds the camera address, login, transport and audio choice that VideoPlay takes through
 * setRtspInfo; nothing here checks the values.
 */
package com.example.lx520sdk;

/**
 * Where and how VideoPlay plays: type 0 is UDP and 1 is TCP; pipe is the path after host:port,
 * such as "/live"; audio also sets up the A-law track.
 */
public class RtspInfo {
	public int type;
	public String username;
	public String password;
	public String ip;
	public int port;
	public String pipe;
	public boolean audio;
}

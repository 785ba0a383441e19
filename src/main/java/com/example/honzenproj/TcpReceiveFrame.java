/*
 * Holds the state for parsing one incoming TCP frame: sync flag, byte counts, task and command
 * bytes, last byte, and a 2000-byte data buffer.
 */
package com.example.honzenproj;

public class TcpReceiveFrame 
{
	public boolean bsync;

	public short unshwilllen; //用于计数发来的字节
	public short unshlen;
	public byte  unchtask;
	public byte  unchCommand;
	public byte uclastbyte;
	public byte[] unchdata  ; 
	
	public TcpReceiveFrame()
	{
		unchdata = new byte[2000];
		bsync = false;
		uclastbyte = 0;
	}
}

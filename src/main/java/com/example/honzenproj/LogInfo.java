/*
 * Holds a login flag together with a Bluetooth address and a code. MyApp creates one with empty
 * strings and false; setters change the flag, both strings, or the code alone.
 */
package com.example.honzenproj;

public class LogInfo{
	private boolean isInLogState;
	private String BleAddr;
	private String LogCode;
	
	public LogInfo(String addr, String code, boolean state)
	{
		BleAddr = addr;
		LogCode = code;
		isInLogState = state;
	}

	public boolean isLogIn()
	{
		return isInLogState;
	}
	
	public String getAddr()
	{
		return BleAddr;
	}
	public String getCode()
	{
		return LogCode;
	}
	public void setLogState(boolean state)
	{
		 isInLogState = state;
	}
	public void setAddrAndCode(String addr, String code)
	{
		BleAddr = addr;
		LogCode = code;
	}
	public void setCode (String code)
	{
		LogCode = code;
	}
}

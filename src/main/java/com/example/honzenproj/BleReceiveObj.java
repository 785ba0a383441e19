/*
 * Receive-side record; its m_Data, sized by the constructor (256 in BleComApi), holds the reply
 * that command methods read, with the status at index 0.
 */
package com.example.honzenproj;

///////////////////////////////////////////////////////////////
// 蓝牙接收的数据对象
///////////////////////////////////////////////////////////////
public class BleReceiveObj
{
	 public byte preDataByte; // 上一次进入的字节
	// 起始帧标志
	public byte syncFlag; // 帧同步标志
	// 数据字节数
	public int dataByteLength;	// 放计数值
	// 已接收到的字节数
	public int  lengthHasRead;
	// 接收到的数据字节
	public byte[] m_Data;
	// 取到的异或字节
	public  byte  xorCode;

	// 帧类型
	public byte frameType;
	
	public BleReceiveObj( int databytes )
	{ // 根据分配的字节创建接收到的数据缓存
		m_Data = new byte[databytes];
		syncFlag = 0;
		preDataByte = 0;
	}
}

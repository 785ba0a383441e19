/*
 * Fixed-capacity frame buffer; command methods fill m_Data and set m_DataBytes to the length they
 * built.
 */
package com.example.honzenproj;

/////////////////////////////////////////////////////////
// 蓝牙发送对象
/////////////////////////////////////////////////////////

public class BleSendObj
{
	public int  m_DataBytes; // 字节数
	public byte[] m_Data;
	// 创建构造函数的目的就是为数组分配空间
	public BleSendObj( int databytes ) // 数据要发的数据字节数
	{
		m_DataBytes = databytes;
		m_Data = new byte[databytes];
	}
}

/*
 * Holds a Bluetooth device name, address and display flag in package-visible fields.
 */
package com.example.honzenproj;

public class MyBleInfo {
	String  m_str_name;
	String   m_str_addr;
	boolean  m_bl_display;

	public MyBleInfo(String str_name, String str_addr, boolean bl_display) {
		m_str_name = str_name;
		m_str_addr = str_addr;
		m_bl_display = bl_display;
	}
}

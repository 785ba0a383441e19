/*
 * Checks the connection side against the EcuDevice the tests power on. It covers scanning and
 * connecting from the Bluetooth manager, and saving default devices across a restart. It checks
 * login and logout, including the exact frames the device receives, and auto-connect from saved
 * preferences. It also covers the watchdog on a silent device and the exit paths.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import org.junit.Test;

/** Bluetooth manager, device details, login, auto-connect, watchdog and exit (the controller stand-in answers). */
public class BleLinkTest extends AppTest {
	/**
	 * Keeps the low 8 bits of each int, so 0xF8 becomes byte -8 and a char such as '1' becomes its
	 * code.
	 */
	static byte[] bytes(int... b) {
		byte[] out = new byte[b.length];
		for (int i = 0; i < b.length; i++) out[i] = (byte) b[i];
		return out;
	}

	@Test
	public void bluetoothManagerConnectsDisconnectsAndSwitchesOff() {
		connect();
		assertTrue(shows(R.string.state_name1_content2));
		phone.tap(text(R.string.fragment_tool_func0));
		assertTrue(shows(R.string.ble_connected));
		phone.tap("ECU-BLE");
		// Tapping the connected device disconnects it and clears m_cur_connect_ble_device; the
		// title switch then turns the adapter off and empties the list.
		assertTrue(phone.until(2000, () -> !device.linked() && shows(R.string.ble_not_connected)));
		assertNull(app.m_cur_connect_ble_device);
		phone.tap("Switch_Ble_Title");
		assertFalse(phone.adapter().isEnabled());
		assertNull(phone.find("ECU-BLE"));
	}

	@Test
	public void deviceDetailsSaveTheDefaultAndTheShareDevice() {
		phone.tap(text(R.string.fragment_tool_func0));
		assertTrue(phone.until(3000, () -> phone.find("ECU-BLE") != null));
		phone.tap("Ble_Image");
		phone.tap("Item_Check");
		phone.tap("Item_Check#2");
		// Both checkboxes save the address at once; after the restart the app reloads both into
		// its fields.
		SharedPreferences saved = app.mPreferences;
		assertEquals(ADDRESS, saved.getString("default_device_addr", ""));
		assertEquals(ADDRESS, saved.getString("default_share_ble_addr", ""));
		phone.restart();
		assertEquals(ADDRESS, app.m_default_ble_device.m_str_addr);
		assertEquals(ADDRESS, app.m_default_share_ble_addr);
	}

	@Test
	public void loginChecksTheLengthThenTheDeviceAndLogoutClears() {
		device.autoLock = true;
		device.wordB = 2;
		connect();
		// A five-digit code is refused locally (tip12) and nothing reaches the device; a wrong
		// six-digit code is sent as received.get(0) and answered with tip7.
		login("12345");
		assertEquals(text(R.string.fragment_tool_tip12), lastToast());
		assertTrue(device.received.isEmpty());
		phone.type("-", "654321");
		phone.tap(text(R.string.ok));
		assertTrue(phone.until(3000, () -> phone.toasts.contains(text(R.string.fragment_tool_tip7))));
		assertFalse(app.m_loginfo.isLogIn());
		login(CODE);
		assertTrue(phone.until(3000, () -> app.m_loginfo.isLogIn()));
		// header F8, code 10, the six code bytes, then the xor of all before it
		assertArrayEquals(bytes(0xF8, 0x10, '1', '2', '3', '4', '5', '6', 0xF8 ^ 0x10 ^ '1' ^ '2' ^ '3' ^ '4' ^ '5' ^ '6'),
				device.received.get(1));
		// Every frame ends with the xor of its earlier bytes: F2 ^ F2 = 00 here, and F2 ^ 20 = D2
		// in the logout frame.
		assertArrayEquals(bytes(0xF2, 0xF2, 0x00), device.received.get(2));
		// The state set on the device before connecting shows in the status rows after login.
		assertTrue(phone.texts().contains("A100 B200"));
		assertTrue(shows(R.string.state_name2_content1));
		assertTrue(shows(R.string.state_name3_content2));
		assertTrue(shows(R.string.state_name4_content1));
		assertTrue(shows(R.string.state_name5_content3));
		phone.tap(text(R.string.fragment_tool_func8_0));
		assertTrue(phone.until(3000, () -> !app.m_loginfo.isLogIn()));
		assertArrayEquals(bytes(0xF2, 0x20, 0xD2), device.received.get(3));
		assertTrue(shows(R.string.state_name2_content2));
		// Logout also clears the saved login code.
		assertEquals("", app.mPreferences.getString("default_log_code", ""));
	}

	@Test
	public void savedDefaultDeviceConnectsAndLogsInByItself() {
		app.mPreferences.edit().putString("default_device_addr", ADDRESS).putString("default_device_name", "ECU-BLE")
				.putString("default_log_addr", ADDRESS).putString("default_log_code", CODE).commit();
		phone.restart();
		// The long deadline leaves time for the auto-connect and the automatic login.
		assertTrue(phone.until(15000, () -> app.m_loginfo.isLogIn()));
		assertTrue(shows(R.string.state_name2_content1));
		assertTrue(device.linked());
	}

	@Test
	public void watchdogDropsALinkWhoseDeviceFallsSilent() {
		connectAndLogin();
		// Once the device stops answering, the link is dropped on both ends within 15 s.
		device.silent = true;
		assertTrue(phone.until(15000, () -> app.m_cur_connect_ble_device == null));
		assertFalse(device.linked());
		assertTrue(shows(R.string.state_name1_content1));
		assertTrue(shows(R.string.state_name2_content2));
	}

	@Test
	public void exitEntryClearsTheSavedLoginAndDefaultDeviceAndCloses() {
		app.mPreferences.edit().putString("default_device_addr", ADDRESS).putString("default_log_code", CODE).commit();
		phone.menu(text(R.string.main_menu0));
		assertTrue(main.isFinishing());
		// The "-" default shows the keys were set to empty, not removed.
		assertEquals("", app.mPreferences.getString("default_device_addr", "-"));
		assertEquals("", app.mPreferences.getString("default_log_code", "-"));
	}

	@Test
	public void menuKeyAsksBeforeClosing() {
		phone.key(KeyEvent.KEYCODE_MENU);
		phone.tap(text(R.string.cancel));
		// Cancel leaves the activity running; OK finishes it.
		assertFalse(main.isFinishing());
		phone.key(KeyEvent.KEYCODE_MENU);
		phone.tap(text(R.string.ok));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aCommandWithNoDeviceConnectedIsReportedAsNotSent() {
		// With nothing connected, the send returns 2 and the device receives no bytes.
		assertEquals(2, app.m_ble_com_api.sendPassWordCode(0, CODE));
		assertFalse(app.m_ble_com_api.checkConnect());
		assertTrue(device.received.isEmpty());
	}
}

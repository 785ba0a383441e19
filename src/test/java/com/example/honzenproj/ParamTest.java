/*
 * The tests connect, open the parameter screen from the tool grid, and act on it through Phone's
 * taps, spinner picks and the yes/no dialog. Then they check three things: the toast that reports
 * the result, the last frame the device received, and the device fields that frame changed. The
 * last test moves on from this screen to the self-learning screen and follows the node colours it
 * shows as the device learns.
 */
package com.example.honzenproj;

import static com.example.honzenproj.BleLinkTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

/** Parameters (tile 5) and the self-learning screen it opens, against the controller stand-in. */
public class ParamTest extends AppTest {
	/**
	 * No wait is needed, since tap already runs the looper for 100 ms after the click.
	 */
	void open() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func3));
		assertTrue(phone.top() instanceof ActivityParamModify);
	}

	/**
	 * Taps the spinner by its id name, then the entry's text in the open dropdown. A row inside an
	 * AdapterView is clicked with performItemClick.
	 */
	void pick(String spinner, String value) {
		phone.tap(spinner);
		phone.tap(value);
	}

	/**
	 * Looks for the text anywhere in the toasts seen so far, not only the last one, for up to 6 s.
	 */
	boolean toast(int id) {
		return phone.until(6000, () -> phone.toasts.contains(text(id)));
	}

	byte[] lastFrame() {
		return device.received.get(device.received.size() - 1);
	}

	@Test
	public void readShowsTheDeviceSettingsAndFallsBackOnAnUnknownRpm() {
		// 2500 is not an entry the rpm spinner offers, so reading it leaves the shown rpm at 1200.
		device.goalRpm = 2500;
		open();
		phone.tap(text(R.string.layout_param_read));
		assertTrue(toast(R.string.modify_tip17));
		assertTrue(phone.texts().contains("1200"));
		device.goalRpm = 1800;
		device.wordB = 0x32; // run mode 2, stop time 3
		phone.tap(text(R.string.layout_param_read));
		assertTrue(phone.until(3000, () -> phone.texts().contains("1800")));
		// Content3 is run mode 2 and content4 is stop time 3: the value-plus-one pairing that the
		// write test also uses.
		assertTrue(shows(R.string.modify_spinner0_content3));
		assertTrue(shows(R.string.modify_spinner1_content4));
	}

	@Test
	public void writeToRamSendsTheChosenValuesPackedAndTheRunModeCellFollows() {
		open();
		pick("spinner0_param", "1800");
		pick("spinner1_param", text(R.string.modify_spinner0_content3));
		pick("spinner3_param", text(R.string.modify_spinner1_content3));
		phone.tap(text(R.string.layout_param_write));
		assertTrue(toast(R.string.modify_tip2));
		// F7 F7, rpm 1800 low byte first, word B = run mode 2 | control mode 0 << 2 | stop time 2 << 4, RAM, xor
		assertArrayEquals(bytes(0xF7, 0xF7, 0x08, 0x07, 0x22, 0x00, 0x00, 0x2D), lastFrame());
		assertEquals(1800, device.goalRpm);
		// The run-mode state cell changes only after the write, to the text for mode 2.
		assertTrue(shows(R.string.state_name5_content3));
	}

	@Test
	public void writeToFlashWaitsForYes() {
		open();
		pick("spinner1_param", text(R.string.modify_spinner0_content1));
		int sent = device.received.size();
		phone.tap(text(R.string.modify_write));
		phone.tap(text(R.string.no));
		phone.run(300);
		// Answering no sends nothing: the received count is unchanged after 300 ms.
		assertEquals(sent, device.received.size());
		phone.tap(text(R.string.modify_write));
		phone.tap(text(R.string.yes));
		assertTrue(toast(R.string.modify_tip4));
		// Byte 6 is the RAM/flash choice, which the RAM write above sent as 0 and is 1 here.
		assertEquals(1, lastFrame()[6]);
		assertEquals(0, device.wordB);
		assertTrue(shows(R.string.state_name5_content1));
	}

	@Test
	public void zeroCalibrationAndTogglesChangeOnlyWhatTheDeviceAccepted() {
		// A non-zero throttle lets the zero calibration show as value 1 dropping to 0.
		device.throttle = 5;
		open();
		phone.tap(text(R.string.modify_stop_inject));
		// The button label flips only once the device has answered.
		assertTrue(phone.until(3000, () -> shows(R.string.modify_start_inject)));
		phone.tap(text(R.string.modify_stop_ignit));
		assertTrue(phone.until(3000, () -> shows(R.string.modify_start_ignit)));
		assertTrue(device.injectorOff && device.ignitionOff);
		phone.tap(text(R.string.layout_param_zero));
		assertTrue(toast(R.string.modify_tip12));
		assertEquals(0x31, device.controlA); // zero keeps the injector and ignition bits
		assertTrue(phone.until(1000, () -> app.m_arrayList_meas.get(1).fValue == 0));
		phone.tap(text(R.string.modify_start_inject));
		assertTrue(phone.until(3000, () -> shows(R.string.modify_stop_inject)));
		assertEquals(0x20, device.controlA);
		assertFalse(device.injectorOff);
		device.drop();
		// After the link drops, the app's current device becomes null. Tapping then gives the
		// tip11 toast and leaves the label unchanged.
		assertTrue(phone.until(3000, () -> app.m_cur_connect_ble_device == null));
		phone.tap(text(R.string.modify_start_ignit));
		assertTrue(toast(R.string.modify_tip11));
		assertTrue(shows(R.string.modify_start_ignit));
	}

	/**
	 * Returns the resource id the view's background drawable was created from, which tells which
	 * circle colour a node shows.
	 */
	int node(int id) {
		return shadowOf(phone.top().findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void debugModeShowsTheStateAndColoursTheNodeTheDeviceLearns() {
		device.throttle = 30; // between two nodes
		device.rpm = 1700;
		device.waterTemp = 85;
		open();
		phone.tap(text(R.string.title_sele_learn));
		assertTrue(phone.until(2000, () -> phone.top() instanceof ActivityDebugMode));
		// Opening the self-learning screen has already written 0x08 to the device's control byte.
		assertEquals(0x08, device.controlA);
		TextView tip = phone.top().findViewById(R.id.text8_debug);
		assertTrue(phone.until(2000, () -> tip.getText().toString().equals(text(R.string.sele_learn_tip4))));
		assertEquals("30", ((TextView) phone.top().findViewById(R.id.text_youmen_value_debug)).getText().toString());
		assertEquals("1700", ((TextView) phone.top().findViewById(R.id.text_rpm_value_debug)).getText().toString());
		assertEquals("85", ((TextView) phone.top().findViewById(R.id.text_tem_value_debug)).getText().toString());
		device.throttle = 1; // idle: node 1, with the idle rpm checked
		// The idle node turns red with tip2 while the device learns, then green with tip5 when it
		// is done.
		assertTrue(phone.until(2500, () -> node(R.id.button0_debug) == R.drawable.circle_red));
		assertTrue(tip.getText().toString().startsWith(text(R.string.sele_learn_tip2)));
		assertTrue(phone.until(3000, () -> node(R.id.button0_debug) == R.drawable.circle_green));
		assertTrue(tip.getText().toString().endsWith(text(R.string.sele_learn_tip5)));
	}
}

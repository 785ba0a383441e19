/*
 * Drives the account screens against the EcuDevice the tests power on. Each test connects and logs
 * in, or opens a screen by intent, then taps and types through the UI. It asserts on toasts, the
 * screen on top, the device's stored codes and flags, and saved preferences. Waits use phone.until
 * with a deadline so replies from the device can arrive.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Checkable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Lock/unlock, settings and passwords, phone binding, admin, and the screens only an intent opens. */
public class AccountTest extends AppTest {
	void open(Class<?> screen) {
		phone.start(new Intent(app, screen));
		phone.run(200);
	}

	/** The three fields and the button of a password screen. */
	void changeCode(String old, String fresh, String confirm) {
		// Types old, new and confirm in that order before OK, so each call is one full submission.
		phone.type("edit1_password", old);
		phone.type("edit2_password", fresh);
		phone.type("edit3_password", confirm);
		phone.tap(text(R.string.ok));
	}

	@Test
	public void lockTileLocksAndUnlocksTheDevice() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func4_1));
		// The tile's label toggles between the two strings as the device's lock state changes.
		assertTrue(phone.until(3000, () -> device.locked && shows(R.string.fragment_tool_func4_0)));
		phone.tap(text(R.string.fragment_tool_func4_0));
		assertTrue(phone.until(3000, () -> !device.locked && shows(R.string.fragment_tool_func4_1)));

		device.powerOff(); // no answer: the send fails after the app has closed
		phone.tap(text(R.string.fragment_tool_func4_1));
		// Closes through the menu dialog while the lock command is still waiting for a reply.
		phone.key(KeyEvent.KEYCODE_MENU);
		phone.tap(text(R.string.ok));
		assertTrue(phone.stack.isEmpty());
		phone.run(4500); // the send's 4 s wait for an answer ends
	}

	@Test
	public void loginPasswordChangeChecksItsFormThenTheOldCodeAndIsSaved() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func1));
		phone.tap(text(R.string.setting_item1));
		assertTrue(phone.until(3000, () -> phone.top() instanceof ActivityPasswordLog));
		// Order of checks: a five-digit old code gives tip5 and a mismatched confirm gives tip7. A
		// wrong six-digit old code is refused by the device (tip1) and leaves its code. Only the
		// right old code gives tip3 and updates both the device and the preferences.
		changeCode("12345", "654321", "654321");
		assertEquals(text(R.string.password_modify_tip5), lastToast());
		changeCode(CODE, "654321", "654322");
		assertEquals(text(R.string.password_modify_tip7), lastToast());
		changeCode("111111", "654321", "654321");
		assertTrue(phone.until(3000, () -> lastToast().equals(text(R.string.password_modify_tip1))));
		assertEquals(CODE, device.loginCode);
		changeCode(CODE, "654321", "654321");
		assertTrue(phone.until(3000, () -> lastToast().equals(text(R.string.password_modify_tip3))));
		assertEquals("654321", device.loginCode);
		assertEquals("654321", app.mPreferences.getString("default_log_code", ""));
	}

	@Test
	public void phoneCodeChangeIsCheckedByTheDevice() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func1));
		phone.tap(text(R.string.setting_item2));
		assertTrue(phone.until(3000, () -> phone.top() instanceof ActivityPasswordPhone));
		// The old code 000000 matches the device's phone code, so the device accepts 111111.
		changeCode("000000", "111111", "111111");
		assertTrue(phone.until(3000, () -> lastToast().equals(text(R.string.password_modify_tip4))));
		assertEquals("111111", device.phoneCode);
	}

	@Test
	public void autoLockSwitchSetsTheDeviceAndAFailedSendPutsItBack() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func1));
		phone.tap("Item_Switch");
		assertTrue(phone.until(3000, () -> device.autoLock && app.m_isAutoLockOpened == 1));
		// With the device off, the second tap's send fails within 6 s: tip2 is shown, the switch
		// text returns to [on] and the status row keeps state_name4_content1.
		device.powerOff();
		phone.tap("Item_Switch");
		assertTrue(phone.until(6000, () -> lastToast().equals(text(R.string.setting_tip2))));
		assertTrue(phone.texts().contains("[on]"));
		phone.tap("image_back_title");
		assertTrue(shows(R.string.state_name4_content1));
	}

	@Test
	public void bindingNeedsThePhoneCodeAndThenOnlyThisPhonePassesTheImeiCheck() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func1));
		phone.tap("Item_Switch#2");
		// 123123 is refused with phone_check_tip1; 000000 binds, and the device stores this
		// phone's IMEI.
		phone.type("edit_phone_checking", "123123");
		phone.tap(text(R.string.ok));
		assertTrue(phone.until(3000, () -> lastToast().equals(text(R.string.phone_check_tip1))));
		phone.type("edit_phone_checking", "000000");
		phone.tap(text(R.string.ok));
		assertTrue(phone.until(5000, () -> device.bound && app.m_isPhoneBind == 1));
		assertEquals(IMEI, device.imei);
		phone.tap("image_back_title");
		phone.tap(text(R.string.fragment_tool_func2));
		assertTrue(phone.until(3000, () -> phone.top() instanceof ActivityMeasure));
		phone.tap("image_back_title");
		// Once the device holds another IMEI, the measure tile shows fragment_tool_tip5 and stays
		// on MainActivity.
		device.imei = "350000000000009";
		phone.tap(text(R.string.fragment_tool_func2));
		assertTrue(phone.until(3000, () -> lastToast().equals(text(R.string.fragment_tool_tip5))));
		assertTrue(phone.top() instanceof MainActivity);
		phone.tap(text(R.string.fragment_tool_func1));
		phone.tap("Item_Switch"); // auto-lock: the check fails, nothing is sent and the switch goes back
		assertTrue(phone.until(3000, () -> lastToast().equals(text(R.string.setting_tip0))));
		assertFalse(((Checkable) phone.find("Item_Switch")).isChecked());
	}

	@Test
	public void unbindingClearsTheDevicesBinding() {
		// Starts already bound to this phone, so the same switch unbinds, which sets m_isPhoneBind
		// to 2.
		device.bound = true;
		device.imei = IMEI;
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func1));
		phone.tap("Item_Switch#2");
		phone.type("edit_phone_checking", "000000");
		phone.tap(text(R.string.ok));
		assertTrue(phone.until(5000, () -> !device.bound && app.m_isPhoneBind == 2));
	}

	@Test
	public void adminTileChecksTheAdminCodeAndTheManagerLocksAndLogsOut() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func6));
		// 111111 fails the admin check; 888888 opens ActivityManager, whose lock button both locks
		// the device and logs out.
		phone.type("edit_emerg", "111111");
		phone.tap(text(R.string.ok));
		assertTrue(phone.until(3000, () -> lastToast().equals("用户权限验证失败")));
		phone.type("edit_emerg", "888888");
		phone.tap(text(R.string.ok));
		assertTrue(phone.until(3000, () -> phone.top() instanceof ActivityManager));
		phone.tap("临时上锁");
		assertTrue(phone.until(5000, () -> device.locked && !app.m_loginfo.isLogIn()));
	}

	@Test
	public void userSettingSwitchesAutoLockAndExits() {
		connectAndLogin();
		open(ActivityUserSetting.class);
		phone.tap("Item_Switch");
		assertTrue(phone.until(3000, () -> device.autoLock));
		phone.tap("Button_UserSetting");
		// Confirming exits; the default "-" shows the saved login code was set to empty rather
		// than left absent.
		phone.tap(text(R.string.ok));
		assertTrue(main.isFinishing());
		assertEquals("", app.mPreferences.getString("default_log_code", "-"));
	}

	@Test
	public void phoneManageBindsThisPhone() {
		connectAndLogin();
		open(ActivityPhoneManage.class);
		// On this screen the switch binds at once, with no phone-code dialog typed.
		phone.tap("Item_Switch");
		assertTrue(phone.until(5000, () -> device.bound && IMEI.equals(device.imei)));
	}

	@Test
	public void adminCodeChangeIsCheckedByTheDevice() {
		connectAndLogin();
		open(ActivityPasswordEmerg.class);
		// 888888 is the device's current admin code, as in the admin tile test.
		changeCode("888888", "777777", "777777");
		assertTrue(phone.until(3000, () -> "777777".equals(device.adminCode)));
	}

	@Test
	public void bluetoothPasswordScreenShowsItsForm() {
		// Opens without a connection; only the form and the back arrow are checked.
		open(ActivityPasswordBle.class);
		assertTrue(phone.texts().contains("修改蓝牙配对密码"));
		assertTrue(phone.find("edit3_password") != null && phone.find("button_password") != null);
		phone.tap("image_back_title");
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void shareBuildsTheCodeFromItsInputsAndTheShareDevice() {
		app.m_default_share_ble_addr = ADDRESS;
		open(ActivityShare.class);
		phone.type("edit0_share", "12345");
		phone.tap("button2_share");
		// A five-digit ask code is rejected first.
		assertEquals("索要码长度必须为6", lastToast());
		phone.type("edit0_share", "123456");
		phone.type("edit1_share", CODE);
		Calendar now = Calendar.getInstance();
		phone.tap("button0_share");
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE));
		phone.tap("OK");
		phone.tap("button1_share");
		// Sets the end time up to five minutes ahead, capped at 23:59 so it stays today: at 23:57
		// the sum 1442 is cut to 1439, leaving two minutes.
		int mins = Math.min(23 * 60 + 59, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + 5);
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(mins / 60, mins % 60);
		phone.tap("OK");
		phone.type("edit4_share", "101");
		phone.tap("button2_share");
		// 101 uses is over the limit; 18 passes and appears in the code as hex 12.
		assertEquals("授权次数不能超过100次", lastToast());
		phone.type("edit4_share", "18");
		phone.tap("button2_share");
		String code = ((android.widget.TextView) phone.find("edit5_share")).getText().toString();
		// ask code, the share device's address without colons, login code, uses and minutes left, in hex
		assertTrue(code, code.startsWith("123456" + "209148000001" + CODE + "12"));
		// The prefix is 6 + 12 + 6 + 2 = 26 characters; the rest is minutes left in hex, 0 to 5,
		// since the end was at most five minutes away.
		int left = Integer.parseInt(code.substring(26), 16);
		assertTrue(code, left >= 0 && left <= 5);
	}
}

package com.example.honzenproj;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EcuDevice;

/** The app started on a phone with the controller stand-in nearby, and the user's common steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String IMEI = "861234567890123", ADDRESS = "20:91:48:00:00:01", CODE = "123456";
	Phone phone;
	EcuDevice device;
	MainActivity main;
	MyApp app;

	@Before
	public void startApp() {
		phone = new Phone(IMEI);
		device = new EcuDevice("ECU-BLE", ADDRESS, CODE).powerOn(phone.adapter());
		main = phone.launch();
		app = phone.app;
		phone.run(300);
	}

	@After
	public void closeApp() {
		phone.close();
		device.powerOff();
	}

	String text(int id) {
		return app.getString(id);
	}

	String lastToast() {
		return phone.toasts.isEmpty() ? "" : phone.toasts.get(phone.toasts.size() - 1);
	}

	boolean shows(int id) {
		return phone.texts().contains(text(id));
	}

	/** Bluetooth manager: the scan lists the controller, a tap connects, the back arrow returns. */
	void connect() {
		phone.tap(text(R.string.fragment_tool_func0));
		assertTrue(phone.until(3000, () -> phone.find("ECU-BLE") != null));
		phone.tap("ECU-BLE");
		assertTrue(phone.until(3000, () -> app.m_cur_connect_ble_device != null));
		phone.tap("ImageView_Ble_Title");
	}

	/** Login tile with the code dialog. */
	void login(String code) {
		phone.tap(text(R.string.fragment_tool_func8_1));
		phone.type("-", code);
		phone.tap(text(R.string.ok));
	}

	void connectAndLogin() {
		connect();
		login(CODE);
		assertTrue(phone.until(3000, () -> app.m_loginfo.isLogIn()));
	}
}

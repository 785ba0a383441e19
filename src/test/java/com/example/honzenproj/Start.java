/*
 * Runs the app under Robolectric beside a simulated controller and drives it with text commands
 * until the script says quit, the time limit passes or the app closes. The controller is powered
 * on with the phone's adapter before launch. Commands come from a system property and from lines
 * appended to target/start.in while the loop runs. The loop passes each command to perform, which
 * dispatches it to the phone or the controller. At the end the screen is saved and its texts
 * printed, and the controller is powered off.
 */
package com.example.honzenproj;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.EcuDevice;

/**
 * Starts the app on Robolectric as on a phone with a controller nearby, and runs what the user does:
 * commands from -Dstart.script (separated by ';') and lines appended to target/start.in while it
 * runs. Not part of the test run; the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	Phone phone;
	EcuDevice device;
	double lat = 31.2304, lon = 121.4737;

	@Test
	public void start() throws Exception {
		phone = new Phone(System.getProperty("phone.imei", "861234567890123"));
		device = new EcuDevice(System.getProperty("device.name", "ECU-BLE"),
				System.getProperty("device.address", "20:91:48:00:00:01"),
				System.getProperty("device.code", "123456")).powerOn(phone.adapter());
		phone.launch();
		phone.run(1000);
		// An unset property gives "", whose split yields one empty entry; the loop then skips it
		// as a blank line.
		List<String> script = new ArrayList<>(Arrays.asList(System.getProperty("start.script", "").split(";")));
		File in = new File("target/start.in");
		// Truncates the file so lines from an earlier run are not replayed; read counts the lines
		// already queued.
		Files.write(in.toPath(), new byte[0]);
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 20);
		int read = 0;
		while (System.currentTimeMillis() < end && phone.top() != null) {
			List<String> lines = Files.readAllLines(in.toPath());
			script.addAll(lines.subList(read, lines.size()));
			read = lines.size();
			if (script.isEmpty()) {
				// With nothing queued, the clock still advances so the app keeps running while it
				// waits for input.
				phone.run(200);
				continue;
			}
			String line = script.remove(0).trim();
			if (line.isEmpty()) continue;
			System.out.println("> " + line);
			if (line.equals("quit")) break;
			try {
				// A limit of three parts keeps the spaces in the last argument, such as the text
				// for type in c[2].
				perform(line.split(" ", 3));
			} catch (Throwable e) {
				// A failing command is printed, and the loop goes on to the next one.
				System.out.println("[error] " + e);
			}
		}
		phone.run(500);
		if (phone.top() != null) {
			System.out.println("[saved] " + phone.shot("start"));
			show();
		} else {
			System.out.println("[app closed]");
		}
		device.powerOff();
	}

	void perform(String[] c) throws Exception {
		String arg = c.length > 1 ? c[1] : "";
		switch (c[0]) {
		// Takes seconds, so "wait 1.5" runs 1500 ms.
		case "wait": phone.run((long) (Double.parseDouble(arg) * 1000)); break;
		case "tap": phone.tap(line(c)); break;
		case "type": phone.type(arg, c[2]); break;
		case "menu": phone.menu(line(c)); break;
		case "key": phone.key(arg.equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK); break;
		case "open": phone.start(new android.content.Intent(phone.app, Class.forName("com.example.honzenproj." + arg))); phone.run(300); break;
		case "touch": // touch <x> <y> [<x2> <y2>]: at a point of the screen's PNG, slid to the second
			String[] p = line(c).split(" ");
			// With only two numbers, the end point equals the start, which gives a touch without a
			// slide.
			int to = p.length > 2 ? 2 : 0;
			phone.touch(Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[to]), Float.parseFloat(p[to + 1]));
			break;
		case "shot": System.out.println("[saved] " + phone.shot(arg)); break;
		case "show": show(); break;
		case "device":
			if (arg.equals("drop")) device.drop();
			else if (arg.equals("off")) device.powerOff();
			else device.set(arg, c[2]);
			break;
		case "drive": // drive <km/h> <seconds>: one GPS fix a second, heading north
			// For example, 36 km/h gives 10 m/s, and each second adds 10/111320 degrees of
			// latitude, using 111320 metres per degree.
			float ms = Float.parseFloat(arg) / 3.6f;
			for (int s = 0; s < Integer.parseInt(c[2]); s++) {
				lat += ms / 111320.0;
				phone.gps(lat, lon, ms);
				phone.run(1000);
			}
			break;
		default: System.out.println("[unknown] " + c[0]);
		}
	}

	static String line(String[] c) {
		// Joins the words after the command; with only the command, the result is "".
		return String.join(" ", Arrays.copyOfRange(c, 1, c.length));
	}

	void show() {
		System.out.println("[" + phone.top().getClass().getSimpleName() + "] " + String.join(" | ", phone.texts()));
	}
}

/*
 * Each test connects and logs in, then changes fields on device. It polls with phone.until, which
 * keeps the main looper running until the screen or the app's lists show the new values.
 * openMeasure is the shared entry for the screen tests. The frame test reads app.m_arrayList_meas,
 * m_arrayList_diag and m_arrayList_diag_history directly, with no screen open.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Test;

/** Measure (tile 3): live values and status drawer, history faults with clear, current warnings, pause / resume. */
public class MeasureTest extends AppTest {
	/**
	 * The tap only queues the activity start, and Phone picks it up while running the looper, so
	 * the new screen is waited for rather than asserted at once.
	 */
	void openMeasure() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func2));
		assertTrue(phone.until(2000, () -> phone.top() instanceof ActivityMeasure));
	}

	/** The bar under the value row showing that name. */
	ProgressBar bar(String name) {
		View v = phone.find(name);
		while (v.findViewById(R.id.Item_Progress_Disp) == null) v = (View) v.getParent();
		return v.findViewById(R.id.Item_Progress_Disp);
	}

	@Test
	public void liveValuesFollowTheDeviceWithTheirBarsAndTheStatusDrawerPullsUp() {
		openMeasure();
		device.rpm = 3000;
		// Values show two decimals, so an rpm of 3000 appears as "3000.00".
		assertTrue(phone.until(2000, () -> phone.texts().contains("3000.00")));
		// The list has ten rows, one for each value that
		// aStateFrameDecodesIntoTheTenValuesAndBothFaultLists checks.
		assertEquals(10, ((ListView) phone.top().findViewById(R.id.ListView_fragment1)).getCount());
		assertEquals(20, bar(text(R.string.main_meas_name1)).getProgress());
		// advance 10 degrees on its -15..50 scale
		assertEquals(38, bar(text(R.string.main_meas_name4)).getProgress());

		View grid = phone.top().findViewById(R.id.table_gridview);
		// A false visible rect means the drawer's grid is still off screen before any pull.
		assertFalse(grid.getGlobalVisibleRect(new Rect()));
		// The handle is the first child three parents above the grid, so this depends on the
		// layout's nesting.
		View handle = ((ViewGroup) grid.getParent().getParent().getParent()).getChildAt(0);
		int[] at = new int[2];
		handle.getLocationInWindow(at);
		phone.touch(at[0] + 10, at[1] + 10, at[0] + 10, at[1] - 30); // a short pull falls back
		phone.run(500);
		assertFalse(grid.getGlobalVisibleRect(new Rect()));
		// A 160 px pull, against 40 px for the first, opens the drawer; until allows its animation
		// up to 1 s.
		phone.touch(at[0] + 10, at[1] + 10, at[0] + 10, at[1] - 150);
		assertTrue(phone.until(1000, () -> grid.getGlobalVisibleRect(new Rect())));
		assertTrue(shows(R.string.state_name2_content1));
	}

	@Test
	public void historyFaultsAreListedAndClearEmptiesTheListOnTheNextFrame() {
		// 0x5 sets bits 0 and 2. It is set before the screen opens, so diag names 0 and 2 show and
		// name 1 does not.
		device.historyFaults = 0x5;
		openMeasure();
		phone.tap(text(R.string.measure_fragment2));
		assertTrue(phone.until(1000, () -> shows(R.string.main_diag_name0) && shows(R.string.main_diag_name2)));
		assertFalse(shows(R.string.main_diag_name1));
		phone.tap("Button_Clear_Code");
		// Per the test's name, the list empties on the next frame after clear, and tip3 then
		// replaces it.
		assertTrue(phone.until(2000, () -> shows(R.string.fragment2_tip3)));
		assertTrue(phone.toasts.contains(text(R.string.fragment2_tip1)));
		// The clear command is F2 F6 followed by the xor of those two bytes.
		assertArrayEquals(BleLinkTest.bytes(0xF2, 0xF6, 0xF2 ^ 0xF6), device.received.get(device.received.size() - 1));

		device.powerOff(); // no answer: the send fails after the screen has closed
		phone.tap("Button_Clear_Code");
		phone.tap("image_back_title");
		phone.run(4500); // the send's 4 s wait for an answer ends
		// Back finishes the measure screen, and housekeep destroys it and resumes MainActivity.
		// The late failed send must leave that main screen on top.
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void currentWarningsFollowTheDevice() {
		openMeasure();
		phone.tap(text(R.string.measure_fragment3));
		assertTrue(shows(R.string.fragment3_tip1));
		// 0x3 sets bits 0 and 1, so warnings 0 and 1 show; setting faults to 0 brings tip1 back.
		device.faults = 0x3;
		assertTrue(phone.until(1000, () -> shows(R.string.main_diag_name0) && shows(R.string.main_diag_name1)));
		device.faults = 0;
		assertTrue(phone.until(1000, () -> shows(R.string.fragment3_tip1)));
	}

	@Test
	public void theMenuPausesAndResumesTheLiveRefresh() {
		openMeasure();
		// Picks the "┇" entry first, then the stop entry; Phone.menu also searches submenus.
		phone.menu("┇");
		phone.menu(text(R.string.measure_stop));
		device.rpm = 2500;
		phone.run(800);
		// After 800 ms paused, the old value is still shown and 2500 has not appeared.
		assertFalse(phone.texts().contains("2500.00"));
		phone.menu("┇");
		phone.menu(text(R.string.measure_start));
		assertTrue(phone.until(1000, () -> phone.texts().contains("2500.00")));
	}

	@Test
	public void aStateFrameDecodesIntoTheTenValuesAndBothFaultLists() {
		connectAndLogin();
		device.rpm = 3210;
		device.throttle = 45.5f;
		device.inject = 23.5f;
		device.advance = 12.25f;
		device.correction = 105.5f;
		device.load = 55;
		device.o2 = 455;
		device.voltage = 13.4f;
		device.airTemp = 31;
		device.waterTemp = 88;
		device.faults = 0x80402001;  // one bit in each of the four bytes: entries 0, 13, 22, 31
		device.historyFaults = 0x01020480;  // entries 7, 10, 17, 24, and the current ones above
		// The rpm reaching 3210 marks that a frame with these fields has been decoded.
		assertTrue(phone.until(1000, () -> app.m_arrayList_meas.get(0).fValue == 3210));
		float[] want = {3210, 45.5f, 23.5f, 12.25f, 105.5f, 55, 455, 13.4f, 31, 88};
		// The 0.001 tolerance covers floats such as 13.4 that the frame may not hold exactly.
		for (int i = 0; i < want.length; i++) assertEquals("value " + i, want[i], app.m_arrayList_meas.get(i).fValue, 0.001);
		String yes = text(R.string.yes);
		for (int i = 0; i < 32; i++) {
			// Bit i selects entry i, for example i = 13: 0x80402001 >>> 13 & 1 is 1, so warning 13
			// reads yes. Shift binds tighter than &.
			assertEquals("warning " + i, (0x80402001 >>> i & 1) == 1, app.m_arrayList_diag.get(i).strState.equals(yes));
			// The history list must show the union of the history bits and the current fault bits.
			assertEquals("history " + i, ((0x80402001 | 0x01020480) >>> i & 1) == 1, app.m_arrayList_diag_history.get(i).strState.equals(yes));
		}
	}
}

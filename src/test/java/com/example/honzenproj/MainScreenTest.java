/*
 * Checks the launcher screen right after start: the status grid has six cells, the tool grid has
 * nine tiles, and every expected label is on screen. It also checks that when the telephony
 * service gives a null device id, a restart leaves the app with an all-zero id.
 */
package com.example.honzenproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.GridView;

import org.junit.Test;

public class MainScreenTest extends AppTest {
	@Test
	public void startShowsSixStatusCellsAndNineToolTiles() {
		assertEquals(6, ((GridView) main.findViewById(R.id.fragment_state_gridview)).getChildCount());
		assertEquals(9, ((GridView) main.findViewById(R.id.fragment_tool_gridview)).getChildCount());
		int[] labels = {R.string.app_name, R.string.state_name0, R.string.state_name1, R.string.state_name2,
				R.string.state_name3, R.string.state_name4, R.string.state_name5, R.string.fragment_tool_func0,
				R.string.fragment_tool_func8_1, R.string.fragment_tool_func1, R.string.fragment_tool_func2,
				R.string.fragment_tool_func5, R.string.fragment_tool_func3, R.string.fragment_tool_func4_2,
				R.string.fragment_tool_func7, R.string.fragment_tool_func6};
		// The message carries phone.texts(), so a missing label fails with a list of what the
		// screen did show.
		for (int id : labels) assertTrue(text(id) + " in " + phone.texts(), shows(id));
	}

	@Test
	public void aPhoneThatGivesNoDeviceIdStartsWithAZeroId() {
		// The null id must be set before the restart, because the id is checked from a fresh
		// launch.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(null);
		// restart closes every screen and launches MainActivity again, and the app object stays
		// the same.
		phone.restart();
		// The fallback is fifteen zeros.
		assertEquals("000000000000000", app.phoneIMEI);
	}
}

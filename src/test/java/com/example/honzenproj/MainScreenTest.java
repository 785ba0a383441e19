package com.example.honzenproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void startShowsSixStatusCellsAndNineToolTiles() {
		Phone phone = new Phone("861234567890123");
		MainActivity main = phone.launch();
		phone.run(300);
		GridView state = (GridView) main.findViewById(R.id.fragment_state_gridview);
		GridView tools = (GridView) main.findViewById(R.id.fragment_tool_gridview);
		assertEquals(6, state.getChildCount());
		assertEquals(9, tools.getChildCount());
		List<String> texts = phone.texts();
		int[] labels = {R.string.app_name, R.string.state_name0, R.string.state_name1, R.string.state_name2, R.string.state_name3,
				R.string.state_name4, R.string.state_name5, R.string.fragment_tool_func0, R.string.fragment_tool_func8_1,
				R.string.fragment_tool_func1, R.string.fragment_tool_func2, R.string.fragment_tool_func5,
				R.string.fragment_tool_func3, R.string.fragment_tool_func4_2, R.string.fragment_tool_func7,
				R.string.fragment_tool_func6};
		for (int id : labels) assertTrue(main.getString(id) + " in " + texts, texts.contains(main.getString(id)));
	}
}

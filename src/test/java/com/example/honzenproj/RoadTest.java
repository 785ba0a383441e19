package com.example.honzenproj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Road tests (tile 4): fuel consumption, 200 m run, acceleration curve; the phone's GPS drives north. */
public class RoadTest extends AppTest {
	double lat = 31.2304, lon = 121.4737;

	void openRoadTests() {
		connectAndLogin();
		phone.tap(text(R.string.fragment_tool_func5));
		assertTrue(phone.until(2000, () -> phone.top() instanceof ActivityTest));
	}

	/** GPS fixes a second apart, each that many metres further north. */
	void drive(double metres, int fixes) {
		for (int i = 0; i < fixes; i++) {
			lat += metres / 111320;
			phone.gps(lat, lon, (float) metres);
			phone.run(1000);
		}
	}

	String shown(int id) {
		return ((TextView) phone.top().findViewById(id)).getText().toString();
	}

	double litres(int id) {
		return Double.parseDouble(shown(id).replace("L/100Km", ""));
	}

	Object fragment(String tag) {
		return ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(tag);
	}

	float dial(DashboardView d) {
		return ReflectionHelpers.getField(d, "mRealTimeValue");
	}

	/** Start; the first fix opens the countdown, which five fixes standing still end early. */
	void countdown() {
		phone.tap(text(R.string.fragment56_btn_name0));
		drive(0, 1);
		assertTrue(phone.top() instanceof ActivityDaoJingShi);
		assertTrue(shows(R.string.please_wait));
		drive(0, 5);
		assertTrue(phone.until(1000, () -> shows(R.string.fragment56_tip2)));
	}

	@Test
	public void fuelTestShowsDistanceAndConsumptionKeepsTheTotalsAndResetsThemAfterConfirming() {
		device.rpm = 3000;
		device.inject = 20; // 1500 injections a minute of 20 uL: 0.5 mL a second
		openRoadTests();
		phone.tap(text(R.string.fragment4_btn_name0));
		drive(20, 5); // the first fix starts counting, then four legs of 20 m at 0.5 mL: 2.5 L/100km
		assertEquals("0.080Km", shown(R.id.text3_measure4));
		assertEquals(2.5, litres(R.id.text5_measure4), 0.4);
		assertEquals(2.5, litres(R.id.text7_measure4), 0.4);
		phone.tap(text(R.string.fragment4_tip2));
		assertEquals(text(R.string.fragment4_tip1), lastToast());
		drive(0, 1); // fuel used standing still
		assertEquals("+\u221E L/100Km", shown(R.id.text5_measure4));
		phone.tap(text(R.string.fragment4_btn_name1));

		phone.tap("image_back_title");
		phone.tap(text(R.string.fragment_tool_func5));
		assertTrue(phone.until(2000, () -> phone.texts().contains("0.080Km")));
		phone.tap(text(R.string.fragment4_tip2));
		phone.tap(text(R.string.ok));
		assertEquals("0.0Km", shown(R.id.text3_measure4));
		assertEquals("--L/100Km", shown(R.id.text7_measure4));
		assertEquals(0, app.mPreferences.getFloat("ACCU_MILEAGE", -1), 0);
		assertEquals(0, app.mPreferences.getFloat("ACCU_FUEL", -1), 0);

		device.silent = true; // no state frame between two fixes: no fuel, and the totals stay numbers
		phone.tap(text(R.string.fragment4_btn_name0));
		drive(20, 3);
		assertEquals(0, app.mPreferences.getFloat("ACCU_FUEL", -1), 0);
	}

	@Test
	public void twoHundredMetreRunIsTimedFromTheThrottleToTheInterpolated200mMark() {
		openRoadTests();
		phone.tap(text(R.string.test_fragment2));
		countdown();
		device.throttle = 40;
		phone.run(600); // the next state frame starts the timing
		drive(48, 5); // 192 m at the fourth fix, 240 m at the fifth
		assertTrue(shows(R.string.fragment56_tip4));
		FragmentMeasure5 f = (FragmentMeasure5) fragment("Fragment5");
		XYSeries distance = f.cf.distanceSeries;
		int n = distance.getItemCount();
		assertEquals(0, distance.getX(0), 0);
		assertEquals(192, distance.getY(n - 2), 0.01);
		assertEquals(200, distance.getY(n - 1), 0);
		// the mark lies 8 m into the last 48 m leg: a sixth of its second
		assertEquals(1 / 6.0, distance.getX(n - 1) - distance.getX(n - 2), 0.1);
		assertEquals(1.5, dial(f.dashboardView0), 0);
		assertEquals(175.8, dial(f.dashboardView1), 0.001);
		assertEquals(200, dial(f.dashboardView2), 0);
		assertEquals(distance.getX(n - 1), dial(f.dashboardView3), 0);
		XYSeries[] drawn = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(f.cf, "mDataset")).getSeries();
		assertEquals(3, drawn[5].getItemCount()); // the max marker, once, after the zoom rebuild
	}

	@Test
	public void accelerationCurveIsChartedUntilStopThenZoomsAndShowsTouchedValues() {
		device.rpm = 8000;
		openRoadTests();
		phone.tap(text(R.string.test_fragment3));
		countdown();
		device.throttle = 40;
		phone.run(600);
		drive(10, 2); // 36 km/h, shown with 3 added
		CustomFragment1 cf = ((FragmentMeasure6) fragment("Fragment6")).cf;
		assertFalse(cf.mRenderer.isZoomButtonsVisible());
		phone.tap(text(R.string.fragment56_btn_name1));
		assertTrue(shows(R.string.fragment56_tip1));
		cf = ((FragmentMeasure6) fragment("Fragment6")).cf;
		assertEquals(3, cf.speedSeries.getItemCount());
		assertEquals(39, cf.speedSeries.getY(2), 0);
		assertEquals(80, cf.rpmSeries.getY(2), 0);
		assertTrue(cf.mRenderer.isZoomButtonsVisible());
		XYSeries[] drawn = ((XYMultipleSeriesDataset) ReflectionHelpers.getField(cf, "mDataset")).getSeries();
		assertEquals(3, drawn[4].getItemCount()); // the max marker, once, after the zoom rebuild

		assertTrue(touch(cf, cf.speedSeries.getX(2), 39).endsWith(" , 39.0)"));
		assertNull(touch(cf, 0, 50)); // a baseline's end
		assertEquals("(0.0 , 39.0)", touch(cf, 0, 39)); // the max marker's corner
	}

	/** Touches the chart where (x, y) is drawn: the value popup's text, or null if none shows. */
	String touch(CustomFragment1 cf, double x, double y) {
		GraphicalView v = cf.mChartView;
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		RectF plot = ReflectionHelpers.getField(v, "plot");
		double[] r = ReflectionHelpers.getField(v, "shownRange");
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float px = at[0] + plot.left + (float) ((x - r[0]) / (r[1] - r[0])) * plot.width();
		float py = at[1] + plot.bottom - (float) ((y - r[2]) / (r[3] - r[2])) * plot.height();
		phone.touch(px, py, px, py);
		return cf.layoutCursor.getChildCount() == 0 ? null : ReflectionHelpers.getField(cf.layoutCursor.getChildAt(0), "mValue");
	}
}

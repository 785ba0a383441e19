package com.example.honzenproj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's part under Robolectric, and no more: BLE present, a device id, GPS, the app's
 * services created and bound or started as Android would, an activity stack for the intents the
 * app starts, and the main looper kept running in real time. The user's hand is tap/type/menu/key.
 */
public class Phone {
	public final MyApp app;
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public final List<String> toasts = new ArrayList<>();
	final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
	final LocationManager location;
	long clock = SystemClock.uptimeMillis();

	public Phone(String imei) {
		app = (MyApp) RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
				"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
				"android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE");
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(imei);
		location = app.getSystemService(LocationManager.class);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// BluetoothLeService is bound by MainActivity: Android creates it and hands its binder in.
		Intent bind = new Intent(app, BluetoothLeService.class);
		BluetoothLeService ble = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, BluetoothLeService.class), ble.onBind(bind));
	}

	public android.bluetooth.BluetoothAdapter adapter() {
		return app.getSystemService(BluetoothManager.class).getAdapter();
	}

	/** Starts the launcher screen, as a tap on the app's icon does. */
	public MainActivity launch() {
		return (MainActivity) start(new Intent(app, MainActivity.class));
	}

	/** The user closes every screen and opens the app again; what it saved stays. */
	public MainActivity restart() {
		close();
		return launch();
	}

	/** Closes every screen, as Android does when the app's task ends. */
	public void close() {
		while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
		housekeep();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Lets ms of real time pass, running the main looper on a clock that follows real time. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			long real = System.nanoTime() / 1000000;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, real - clock)));
			clock = real;
			housekeep();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Waits up to ms for a condition, running the phone meanwhile. */
	public boolean until(long ms, java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			run(50);
		}
		return true;
	}

	void housekeep() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			Class<?> cls = classOf(i);
			ServiceController<?> c = services.get(cls);
			if (c == null) {
				c = Robolectric.buildService(cls.asSubclass(android.app.Service.class), i).create();
				services.put(cls, c);
			}
			c.startCommand(0, 1);
		}
		while ((i = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<?> c = services.remove(classOf(i));
			if (c != null) c.destroy();
		}
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			start(i);
		}
		for (int k = stack.size() - 1; k >= 0; k--) {
			ActivityController<? extends Activity> c = stack.get(k);
			if (c.get().isFinishing()) {
				boolean wasTop = k == stack.size() - 1;
				stack.remove(k);
				c.pause().stop().destroy();
				if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
			}
		}
		List<Toast> shown = shadowOf(app).getShownToasts();
		while (toasts.size() < shown.size()) {
			String s = ReflectionHelpers.getField(Shadow.extract(shown.get(toasts.size())), "text");
			toasts.add(s);
			System.out.println("[toast] " + s);
		}
	}

	Activity start(Intent i) {
		Class<?> cls = classOf(i);
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			System.out.println("[system screen] " + i.getAction());
			return null;
		}
		for (int k = 0; k < stack.size(); k++) {
			if (stack.get(k).get().getClass() == cls && cls == MainActivity.class) {
				// singleTask: the screens above it close, and it gets the intent.
				while (stack.size() > k + 1) stack.remove(stack.size() - 1).pause().stop().destroy();
				return stack.get(k).newIntent(i).resume().get();
			}
		}
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls.asSubclass(Activity.class), i).setup();
		stack.add(c);
		System.out.println("[screen] " + cls.getSimpleName());
		return c.get();
	}

	static Class<?> classOf(Intent i) {
		try {
			return i.getComponent() == null ? null : Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** The views a user sees: the showing dialog over the top screen and its action bar. */
	public List<View> roots() {
		List<View> roots = new ArrayList<>();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
		Activity a = top();
		if (a != null) roots.add(a.getWindow().getDecorView());
		return roots;
	}

	static void collect(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		out.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int k = 0; k < g.getChildCount(); k++) collect(g.getChildAt(k), out);
		}
	}

	public List<View> views() {
		List<View> out = new ArrayList<>();
		for (View r : roots()) {
			collect(r, out);
			if (!out.isEmpty()) break;
		}
		return out;
	}

	/** The texts on screen, in order. */
	public List<String> texts() {
		List<String> out = new ArrayList<>();
		for (View v : views()) {
			String s = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : "";
			if (v instanceof Checkable) s += ((Checkable) v).isChecked() ? "[on]" : "[off]";
			if (!s.isEmpty()) out.add(s);
		}
		return out;
	}

	/** Taps the view showing text (or with that id name): a list row, a button, a tile. */
	public void tap(String what) {
		View v = find(what);
		if (v == null) throw new AssertionError("nothing to tap: " + what + " on " + texts());
		for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
			if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				run(100);
				return;
			}
			if (c.isClickable() || c.hasOnClickListeners()) {
				v = c;
				break;
			}
		}
		v.performClick();
		run(100);
	}

	/** The view with that id name or text; "Item_Check#2" is the second with that id. */
	public View find(String what) {
		List<View> all = views();
		int n = 1;
		if (what.matches(".*#\\d+")) {
			n = Integer.parseInt(what.substring(what.lastIndexOf('#') + 1));
			what = what.substring(0, what.lastIndexOf('#'));
		}
		for (View v : all) {
			if (v.getId() > 0 && what.equals(idName(v)) && --n == 0) return v;
		}
		for (View v : all) {
			if (v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
		}
		for (View v : all) {
			if (v instanceof TextView && ((TextView) v).getText().toString().contains(what)) return v;
		}
		return null;
	}

	static String idName(View v) {
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** Types into the edit field with that id name, or into the first empty one for "-". */
	public void type(String what, String text) {
		View v = null;
		for (View c : views()) {
			if (c instanceof EditText && (what.equals(idName(c)) || (what.equals("-") && v == null))) v = c;
		}
		if (v == null) throw new AssertionError("no edit field " + what);
		((EditText) v).setText(text);
		run(50);
	}

	/** Picks an options-menu entry by its title, submenus included. */
	public void menu(String title) {
		Activity a = top();
		Menu m = shadowOf(a).getOptionsMenu();
		MenuItem item = findItem(m, title);
		if (item == null) throw new AssertionError("no menu entry " + title);
		a.onOptionsItemSelected(item);
		run(100);
	}

	static MenuItem findItem(Menu m, String title) {
		for (int k = 0; m != null && k < m.size(); k++) {
			MenuItem i = m.getItem(k);
			if (title.equals(String.valueOf(i.getTitle()))) return i;
			MenuItem sub = i.hasSubMenu() ? findItem(i.getSubMenu(), title) : null;
			if (sub != null) return sub;
		}
		return null;
	}

	public void key(int code) {
		Activity a = top();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run(100);
	}

	/** A finger on the top screen at (x, y), as in its PNG, slid to (x2, y2) and lifted. */
	public void touch(float x, float y, float x2, float y2) {
		View root = top().getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= 10; k++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, x + (x2 - x) * k / 10, y + (y2 - y) * k / 10, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x2, y2, 0));
		run(100);
	}

	/** A GPS fix from the phone's receiver. */
	public void gps(double lat, double lon, float speedMs) {
		run(0); // the fix bears the phone's clock as it is now (Android drops fixes sooner than the asked interval)
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speedMs);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(location).simulateLocation(l);
	}

	/** Saves what the screen shows as a PNG. */
	public File shot(String name) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			Canvas c = new Canvas(b);
			c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
			dv.draw(c);
		}
		File f = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}
}

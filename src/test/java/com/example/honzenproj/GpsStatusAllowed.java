package com.example.honzenproj;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Lets the app add and remove its GpsStatus listener, as Android 15 does for an app targeting
 * SDK 28 (the block applies to apps targeting S and later); Robolectric's location shadow refuses
 * it on every API above 30 (robolectric.properties names this). No satellite events are simulated.
 */
@Implements(LocationManager.class)
public class GpsStatusAllowed extends ShadowLocationManager {
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}

package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The map screen: the rider's current position over a plain placeholder where the map would be.
 */
public class MapsActivity extends Activity {

	/**
	 * Shown when neither provider has a last known fix; any fix replaces both values.
	 */
	private double mLat = 25.0402555, mLng = 121.512377;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);

		// last known position, GPS first and then network, as the dashboard reads it
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// getLastKnownLocation returns null when the provider has no cached fix, so the network
		// provider is tried next.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		// If both providers return null, the default coordinates above stay on screen.
		if (location != null) {
			mLat = location.getLatitude();
			mLng = location.getLongitude();
		}
		((TextView) findViewById(R.id.mapPositionTv)).setText("Lat. = " + mLat + "\nLng. = " + mLng);
	}
}

package com.beldario.cityguides204.map_module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidSupportUtil;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.model.MapViewPosition;

public class MyLocationOverlay extends Layer implements LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final GraphicFactory GRAPHIC_FACTORY = AndroidGraphicFactory.INSTANCE;

	private final Activity activity;
	private final Circle circle;
	private boolean centerAtNextFix;
	private final Marker marker;
	private final MapViewPosition mapViewPosition;
	private boolean myLocationEnabled;
	private final LocationManager locationManager;
	private boolean snapToLocationEnabled;
	private Location lastLocation;
	private final byte PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 10;
	private float minDistance = 0;
	private long minTime = 0;

	/**
	 * Constructs a new {@code MyLocationOverlay} object with a default circle style.
	 * 
	 * @param activity
	 *            the activity on which this overlay will be displayed.
	 * @param mapViewPosition
	 *            the {@code MapViewPosition} to get the current map position from.
	 * @param bitmap
	 *            a drawable to draw at the current location ({@code null} for no drawing).
	 */
	public MyLocationOverlay(Activity activity, MapViewPosition mapViewPosition, Bitmap bitmap) {
		this(activity, mapViewPosition, bitmap, getDefaultCircleFill(), getDefaultCircleStroke());
	}

	/**
	 * Constructs a new {@code MyLocationOverlay} object with the given circle style.
	 * 
	 * @param activity
	 *            the activty on which this overlay will be displayed.
	 * @param mapViewPosition
	 *            the {@code MapViewPosition} to get the current map position from.
	 * @param bitmap
	 *            a drawable to draw at the current location ({@code null} for no drawing).
	 * @param circleFill
	 *            the fill paint of the circle.
	 * @param circleStroke
	 *            the stroke paint of the circle.
	 */
	public MyLocationOverlay(Activity activity, MapViewPosition mapViewPosition, Bitmap bitmap, Paint circleFill, Paint circleStroke) {
		super();

		this.activity = activity;
		this.mapViewPosition = mapViewPosition;

		this.locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		this.marker = new Marker(null, bitmap, 0, 0);
		this.circle = new Circle(null, 0, circleFill, circleStroke);
	}

	private synchronized void enableBestAvailableProvider() {
		if (!AndroidSupportUtil.runtimePermissionRequiredForAccessFineLocation(this.activity)) {
			this.enableBestAvailableProviderPermissionGranted();
		} else {
			ActivityCompat.requestPermissions(this.activity,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					this.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
		}
	}

	private void enableBestAvailableProviderPermissionGranted() {
		disableMyLocation();
		circle.setDisplayModel(this.displayModel);
		marker.setDisplayModel(this.displayModel);
		boolean enabled = false;

		for (String provider : this.locationManager.getProviders(true)) {
			if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
				enabled = true;
				// requestLocationUpdates() requires ACCESS_FINE_LOCATION for GPS or ACCESS_COARSE_LOCATION for network
				if (ActivityCompat.checkSelfPermission(this.activity,
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
						ActivityCompat.checkSelfPermission(this.activity,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				this.locationManager.requestLocationUpdates(provider, this.minTime, this.minDistance, this);
			}
		}
		this.myLocationEnabled = enabled;
	}

	private static Paint getDefaultCircleFill() {
		return getPaint(GRAPHIC_FACTORY.createColor(48, 0, 0, 255), 0, Style.FILL);
	}

	private static Paint getDefaultCircleStroke() {
		return getPaint(GRAPHIC_FACTORY.createColor(160, 0, 0, 255), 2, Style.STROKE);
	}

	private static Paint getPaint(int color, int strokeWidth, Style style) {
		Paint paint = GRAPHIC_FACTORY.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	/**
	 * Converts a {@link Location} to a {@link LatLong}.
	 * 
	 * @param location
	 *            the Location to convert.
	 * @return a new LatLong with the same latitude and longitude coordinates.
	 */
	public static LatLong locationToLatLong(Location location) {
		return new LatLong(location.getLatitude(), location.getLongitude(), true);
	}

	/**
	 * Stops the receiving of location updates. Has no effect if location updates are already disabled.
	 */
	public synchronized void disableMyLocation() {
		if (this.myLocationEnabled) {
			this.myLocationEnabled = false;
			try {
				if (ActivityCompat.checkSelfPermission(this.activity,
						Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
						ActivityCompat.checkSelfPermission(this.activity,
								Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					this.locationManager.removeUpdates(this);
				}
			} catch (RuntimeException e) {
			}
		}
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		if (this.myLocationEnabled) {
			this.circle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
			this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
	}

	/**
	 * Enables the receiving of location updates from the GPS and network providers.
	 * 
	 * @param centerAtFirstFix
	 *            whether to center the map at the first location fix.
	 */
	public synchronized void enableMyLocation(boolean centerAtFirstFix) {
		enableBestAvailableProvider();
		this.centerAtNextFix = centerAtFirstFix;
	}

	/**
	 * @return the most recent known location
	 */
	public synchronized Location getLastLocation() {
		return this.lastLocation;
	}

	@Override
	public void onDestroy() {
		this.marker.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		synchronized(this) {
			this.lastLocation = location;
			LatLong latLong = locationToLatLong(location);
			this.marker.setLatLong(latLong);
			this.circle.setLatLong(latLong);
			if (location.getAccuracy() != 0) {
				this.circle.setRadius(location.getAccuracy());
			} else {
				this.circle.setRadius(40);
			}
			if (this.centerAtNextFix || this.snapToLocationEnabled) {
				this.centerAtNextFix = false;
				this.mapViewPosition.setCenter(latLong);
			}
			requestRedraw();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		enableBestAvailableProvider();
	}

	@Override
	public void onProviderEnabled(String provider) {
		enableBestAvailableProvider();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		if (this.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION == requestCode) {
			if (AndroidSupportUtil.verifyPermissions(grantResults)) {
				enableBestAvailableProviderPermissionGranted();
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Sets the current map center to the current location automatically.
	 * <p>
	 * The setting has no effect until location updates are enabled with {@link #enableMyLocation(boolean)}.
	 * 
	 * @param snapToLocationEnabled
	 *            whether to snap to the current location.
	 */
	public synchronized void setSnapToLocationEnabled(boolean snapToLocationEnabled) {
		this.snapToLocationEnabled = snapToLocationEnabled;
	}
}

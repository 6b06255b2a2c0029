/*
 * A geographic fix holding latitude, longitude, altitude, accuracy, provider and two timestamps.
 * It is built from coordinates, from an Android Location or from another SyGoLocation. fixTime is
 * aligned with server time through Utils, while sensorFixTime keeps the device's own fix time.
 * distanceTo gives a great-circle distance in meters, and getGeoPoint converts the fix for
 * osmdroid.
 */
package edu.soldedor.cs.amoga.mrx.android.model.setupobjects;

import android.location.Location;

import edu.soldedor.cs.amoga.mrx.android.Utils;

import java.io.Serializable;

import org.osmdroid.util.GeoPoint;

public class SyGoLocation implements Cloneable, Serializable {

	private static final long serialVersionUID = -3781439563199146852L;

	/**
	 * -1 means unset; each constructor assigns it.
	 */
	private long fixTime = -1; 

	/**
	 * the timestamp that the fix is calculated based on the sensor data
	 */
	private long sensorFixTime = -1; 

	public long getFixTime() {
		return fixTime;
	}

	public void setFixTime(long fixTime) {
		this.fixTime = fixTime;
	}

	private double latitude;

	private double longitude;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	private int accuracy = 0;

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	private double altitude;

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	private String provider;

	/**
	 * constructor of SyGoLocation
	 * 
	 * @param latitude
	 *            Latitude of a certain point
	 * @param longitude
	 *            Longitude of a certain point
	 */
	public SyGoLocation(double latitude, double longitude) {
		setLatitude(latitude);
		setLongitude(longitude);
		setFixTime(Utils.getServerTime());
	}

	/**
	 * fixTime shifts the device fix time by Utils.getServerTimeDelta, while sensorFixTime keeps it
	 * raw. Accuracy is truncated to an int, so 12.7 becomes 12.
	 */
	public SyGoLocation(Location location){
		setLatitude(location.getLatitude());
		setLongitude(location.getLongitude());
		this.altitude = location.getAltitude();
		setFixTime(location.getTime() + Utils.getServerTimeDelta());
		setSensorFixTime(location.getTime());
		this.provider = location.getProvider();
		setAccuracy((int) location.getAccuracy());
	}

	/**
	 * sensorFixTime is not copied and stays -1.
	 */
	public SyGoLocation(SyGoLocation other) {
		setLongitude(other.getLongitude());
		setLatitude(other.getLatitude());
		setFixTime(other.getFixTime());
		this.altitude = other.altitude;
		this.provider = other.provider;
		setAccuracy(other.getAccuracy());
	}

	@Override
	public SyGoLocation clone() {
		// The coordinate constructor stamps the current server time, which setFixTime then
		// replaces. Provider and sensorFixTime are not carried over.
		SyGoLocation newLocation = new SyGoLocation(getLatitude(), getLongitude());
		newLocation.setAccuracy(getAccuracy());
		newLocation.setAltitude(altitude);
		newLocation.setFixTime(getFixTime());
		return newLocation;
	}

	/**
	 * distance between this location and a given SyGoLocation to another location in meter
	 */
	public double distanceTo(SyGoLocation otherLocation) {
		// A null target yields Double.MAX_VALUE, so it compares as farther than any real distance.
		if (otherLocation == null)
			return Double.MAX_VALUE;

		// Uses the spherical law of cosines to get the central angle between the two points.
		double theta = getLongitude() - otherLocation.getLongitude();
		double dist = Math.sin(deg2rad(getLatitude())) * Math.sin(deg2rad(otherLocation.getLatitude()))
				+ Math.cos(deg2rad(getLatitude())) * Math.cos(deg2rad(otherLocation.getLatitude()))
				* Math.cos(deg2rad(theta));
		// Rounding may push the cosine slightly outside [-1, 1]
		dist = Math.acos(Math.max(-1.0, Math.min(1.0, dist)));
		// The angle in degrees times 60 times 1.1515, then times 1.609344 and 1000, gives meters.
		// Points one degree of latitude apart come out near 111,190 m, and identical points give
		// 0.
		dist = rad2deg(dist);
		dist = dist * 60 * 1.1515;
		dist = dist * 1.609344 * 1000;
		return dist;
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}

	public GeoPoint getGeoPoint() {
		return Utils.getGeoPoint(this);
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * @return the sensorFixTime
	 */
	public long getSensorFixTime() {
		return sensorFixTime;
	}

	/**
	 * @param sensorFixTime
	 *            the sensorFixTime to set
	 */
	public void setSensorFixTime(long sensorFixTime) {
		this.sensorFixTime = sensorFixTime;
	}
}

/*
 * Tracks the device position from the network and GPS providers and from raw NMEA sentences,
 * keeping results in static fields that all instances share. The constructor checks location
 * permissions, registers status and NMEA listeners, then requests provider updates. Provider
 * callbacks land in onLocationChanged, while NMEA text goes through parseNmeaSentence, which can
 * build a Location from RMC data and feed it to onLocationChanged. fixState is written from
 * permission checks, provider checks, status callbacks and accepted locations. stopUpdates undoes
 * the registrations and clears the shared LocationManager, so registerListeners must run again
 * before updates can restart.
 */
package com.fensavel.gael_clientes;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;

public class LocationTracker implements LocationListener, GpsStatus.Listener
{
	/**
	 * Shared by all instances; set from last-known provider locations, RMC-built fixes and
	 * accepted callbacks, and may be null.
	 */
	public static Location lastLocation;

	/**
	 * Static, so the most recently initialized instance decides whether the network provider is
	 * used.
	 */
	private static boolean useNetwork;

	/**
	 * Start at -1 and are reset to -1 by initialize until a location arrives.
	 */
	static double latitude = -1;
	static double longitude = -1;
	/**
	 * Values written in this class: 255 initially, 253 when both location permissions are missing,
	 * 254 when a provider is off or disabled, 0 on status start or stop, 1 for network-only, 3 for
	 * a GPS fix; isGpsEnabled also treats 4 as GPS enabled.
	 */
	private static int fixState = 255;

	// accuracy in meters
	private static float accuracy = -1;

	// speed in knots
	private static double speedKnots = -1;

	/**
	 * Course in degrees, from RMC field 8 or Location.getBearing.
	 */
	private static double bearing = 0;

	// in milliseconds, wall clock; compared with now when providerMode is 2
	static long lastCheckMillis = 0;
	/**
	 * Wall-clock time of the last valid fix or received location; volatile so writes from callback
	 * threads are visible to other threads.
	 */
	static volatile long lastUpdateMillis = -1;

	// time of the last NMEA sentence
	volatile static long lastNmeaMillis = -1;

	// in milliseconds. Last fix time, based on SystemClock.elapsedRealtime(), our "delta time"
	//  so this is virtually unaffected by user changing system clock !!
	private static long lastFixTime;

	/**
	 * Set by first-fix events and cleared on start, stop, provider disable or security errors.
	 */
	static boolean hasFix = false;

	// Contadores de satelites:
	static int satellitesInView = 0; // satellites in view
	/**
	 * Incremented once per GSV satellite block with a non-empty signal field; satellitesInView
	 * sums the totals reported by GSV headers.
	 */
	static int satellitesCounted = 0; // satellites counted in all GSVs

	// quieren NMEA
	public static boolean nmeaEnabled = true;

	/**
	 * Mirrors the last isProviderEnabled(GPS) result seen by isGpsEnabled.
	 */
	static boolean gpsEnabled;

	/**
	 * Set when a position is accepted; only resetLocation clears it.
	 */
	private static boolean locationAvailable;

	/**
	 * Wall-clock time of the last accepted position; the RMC throttle measures from it.
	 */
	private static long lastLocationMillis;
	/**
	 * Static and shared: assigned in registerListeners and set to null by stopUpdates, so one
	 * instance stopping affects the others.
	 */
	protected static LocationManager locationManager;

	/**
	 * Used for permission checks and to fetch the LocationManager.
	 */
	public Context context = null;

	// flag for GPS status
	boolean gpsAvailable = false;
	// flag for network status
	boolean networkAvailable = false;

	// reflective NMEA listener methods and legacy listener for API < 24
	Method addNmeaListenerMethod = null;
	/**
	 * Looked up by reflection once and cached, for API levels below 24.
	 */
	Method removeNmeaListenerMethod = null;
	GpsStatus.NmeaListener legacyNmeaListener;
	// NMEA listener for API 24+
	OnNmeaMessageListener nmeaListener;
	// GNSS status callback for API 24+
	GnssStatus.Callback gnssCallback = null;

	// sentence types received
	boolean nmeaReceived = false;
	boolean gsaReceived = false;
	boolean rmcReceived = false;
	boolean gsvReceived = false;
	boolean glonassReceived = false;
	boolean galileoReceived = false;
	boolean beidouReceived =false;

	// Flag to parse satellites or not
	boolean parseSatellites = false;

	// RMC positions are parsed only when set, at most once per minIntervalSec
	boolean throttleEnabled = true;

	// in seconds
	int minIntervalSec = 3;

	// which status listener is registered
	boolean usingGpsStatusListener = false;
	/**
	 * True once the GNSS status callback is registered on API 24+; reset on security errors.
	 */
	boolean gnssRegistered = false;

	// set when a fix was rejected for low accuracy
	public boolean lowAccuracy = false;

	// provider mode: 2 uses the wall clock for staleness, > 0 ignores location callbacks
	public int providerMode=0;

	/**
	 * Absolute seconds, truncated: -2500 ms gives 2, 2999 ms gives 2.
	 */
	static long toSeconds(long millis){
		if(millis<0) millis=-millis;
		return (millis/1000);
	}

	/**
	 * Constructor
	 */
	public LocationTracker(Context context, boolean useNetwork)
	{
		super();
		// All setup happens in initialize; a missing permission leaves fixState at 253 with no
		// listeners registered.
		initialize(context, useNetwork);
	}

	/**
	 * Now in millis (in local time)
	 */
	static long nowMillis()
	{
		// Wall-clock time, so it moves if the user changes the clock; lastFixTime uses
		// elapsedRealtime instead.
		return System.currentTimeMillis( );
	}

	/**
	 * Initializes some variables
	 *
	 * @param context Application context
	 * @param useNetwork
	 */
	@TargetApi(23)
	private void initialize(Context context, boolean useNetwork) {
		this.context = context;
		providerMode = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				ContextCompat.checkSelfPermission(context,
						android.Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context,
						android.Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			// Stops here only when both fine and coarse are denied; either one granted is enough
			// to continue.
			fixState = 253;
			return;
		}
		// flag for use or not network
		LocationTracker.useNetwork = useNetwork;
		resetSentenceFlags();
		fixState = 255;
		latitude = -1;
		longitude = -1;
		lastLocation = null;
		// Must run before startLocationUpdates because it assigns locationManager; without it both
		// provider checks see null and report the providers off.
		registerListeners();
		startLocationUpdates();
	}

	/**
	 * Verficar si el GPS esta encendido.
	 *
	 * @return true or false indicando si el GPS esta habilitado.
	 */
	private boolean isGpsEnabled()
	{
		// With no LocationManager the result is false unless fixState is 4; a disabled GPS also
		// rewrites fixState to 254, overriding any earlier state.
		boolean isGPSEnabled = false;
		if (locationManager != null)
		{
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			gpsEnabled = isGPSEnabled;
		}

		if(fixState == 4){
			isGPSEnabled = true;
		}else{
			if (!isGPSEnabled)
				fixState = 254;
		}

		return isGPSEnabled;
	}

	/**
	 * Verficar si el ultimo fix es viejo
	 *
	 * @return true si el ultimo fix es viejo.
	 */
	private boolean isFixStale()
	{
		// Mode 2 is stale once the wall clock passes lastCheckMillis. Otherwise stale after 20 s
		// of elapsedRealtime since lastFixTime, e.g. fix at 100000 ms and now 125000 ms: 25000 >
		// 20000, stale.
		boolean staleFix = false;
		//dos modos para usar un solo reloj
		if (providerMode==2) {
			if (nowMillis() > lastCheckMillis)
				staleFix = true;
		}else
			if (SystemClock.elapsedRealtime() - lastFixTime > (20*1000))
				staleFix = true;
		return staleFix;
	}

	/**
	 * Verficar si la red celular esta habilitado.
	 *
	 * @return true or false indicando si la red celular esta habilitado.
	 */
	private boolean isNetworkEnabled() {
		// The network provider is considered only when useNetwork was requested.
		if (useNetwork && locationManager != null)
			return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return false;
	}

	/**
	 * Marca la hora a la que se recibio el ultimo fix valido
	 */
	static void recordFix() {
		// Records both clocks: wall time for lastUpdateMillis and elapsedRealtime for staleness
		// checks.
		lastUpdateMillis = nowMillis();
		lastFixTime = SystemClock.elapsedRealtime();
	}

	/**
	 * Para actualizar nuevamente la localizacion
	 */
	public void resetLocation()
	{
		// Only clears the flag; stored coordinates stay until the next accepted position.
		locationAvailable = false;
	}

	/**
	 * Obtener la Latitud basado en el GPS
	 *
	 * @return Latitud
	 */
	public double getLatitude() {
		return latitude;
	}

	/***
	 * Funcion que inicia GPS y/o red para actualizaciones de localizacion.
	 *
	 * @return La ultima ubicacion conocida, o null.
	 */
	@TargetApi(23)
	public Location startLocationUpdates()
	{
		// Same permission gate as initialize; returns null with fixState 253.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			fixState = 253;
			return null;
		}
		try{
			// getting GPS status
			gpsAvailable = isGpsEnabled();

			// getting network status
			networkAvailable = isNetworkEnabled();

			// Neither provider usable: fixState 254 and no updates requested.
			if (gpsAvailable == false && networkAvailable == false){
				fixState = 254;
				return null;
			}

			// Network-only sets fixState 1 before any location arrives.
			if (!gpsAvailable && networkAvailable) {
				fixState = 1;
			}

			// Network is handled first so that, when GPS is also on, the GPS last-known result
			// replaces it; lastLocation takes that result even when null, while latitude and
			// longitude change only for a non-null location.
			Location loc = null;

			// First check for network location and use that if available
			if (networkAvailable) {
				// Every second with no distance filter; each update calls onLocationChanged on
				// this object.
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						1000,
						0, this);
				Log.d("Red activada","Ubicacion por red");
				if (locationManager != null) {
					loc = locationManager.getLastKnownLocation(
							LocationManager.NETWORK_PROVIDER);
					lastLocation = loc;
					if (loc != null) {
						latitude = loc.getLatitude();
						longitude = loc.getLongitude();
					}
				}
			}
			// Now check GPS and if available use that
			if (gpsAvailable) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						1000,
						0, this);
				Log.d("GPS activado","Ubicacion por GPS");
				if (locationManager != null) {
					loc = locationManager.getLastKnownLocation(
							LocationManager.GPS_PROVIDER );
					lastLocation = loc;
					if (loc != null) {
						latitude = loc.getLatitude();
						longitude = loc.getLongitude();
					}
				}
			}
		} catch (Exception ex) {
			// Any exception, including a SecurityException from the requests, is only printed; the
			// stored lastLocation is still returned.
			ex.printStackTrace();
		}
		return lastLocation;
	}

	/**
	 * Obtener la Longitud basado en el GPS
	 *
	 * @return the longitude
	 */
	public double getLongitude() {
		return longitude;
	}

	public Location getLocation() {
		return lastLocation;
	}

	/**
	 * Obtener latitud y longitud por medio de la ultima ubicacion disponible
	 *
	 * @return ubicacion disponible o no
	 */
	public boolean isLocationAvailable()
	{
		return locationAvailable;
	}

	/**
	 * Resets all the sentences flags and other counters to get all the message types
	 * again for the next Nmeaparsing
	 */
	void resetSentenceFlags( ) {
		// reset sentences flags
		nmeaReceived = false;
		gsaReceived = false;
		rmcReceived = false;
		gsvReceived = false;
		glonassReceived = false;
		galileoReceived = false;
		beidouReceived = false;
		// flags for SatellitesView
		satellitesInView = 0; // satellites in view
		satellitesCounted = 0; // satellites counted in all GSVs
	}

	public void parseNmeaSentence(String sentence ) {
		// Marked before the null check, so even a null sentence updates lastNmeaMillis.
		nmeaReceived = true;
		LocationTracker.lastNmeaMillis = nowMillis();

		if (sentence == null) {
			return;
		}
		// A sentence shorter than three characters after removing CRLF makes the checksum test
		// throw, which the outer catch logs.
		try {
			// Remove \r\n at end
			sentence = sentence.replace("\r\n", "");
			// Remove hex checksum *XX
			if (sentence.charAt(sentence.length() - 3) == '*') {
				sentence = sentence.substring(0, sentence.length() - 3);
			}

			// Empty fields inside the sentence stay as empty tokens, but split drops trailing
			// empty ones, so a short sentence can make a later index throw into the outer catch.
			String[] tokens = sentence.split(",");
			if (tokens.length < 2) {
				return;
			}

			if (sentence.startsWith("$GPRMC") || sentence.startsWith("$GNRMC") ) {
				// $GPRMC or $GNRMC sentences.  All we need for heading info.
				try{
					rmcReceived = true;
					// Field 2 "A" refreshes the fix timers even when the throttle skips the
					// position below.
					if (tokens[2].equals("A") ) {
						// Consider a valid fix only if the 'A' (Active) is received
						recordFix();
					}
					// Parse the position only when throttling is enabled and the minimum interval has passed
					if(throttleEnabled && (LocationTracker.toSeconds(LocationTracker.nowMillis() - lastLocationMillis)) >= minIntervalSec) {

						// Reached only past the throttle; with minIntervalSec 3, a last position
						// at 10000 ms and now 12500 ms gives 2 s and is skipped, while 13000 ms
						// gives 3 s and is parsed.
						double lat = -1;
						double lon = -1;
						String latField = tokens[3];	// 3 - Latitude
						// ddmm.mmmm: two degree digits, then minutes. "4807.038" gives 48 +
						// 7.038/60 ≈ 48.1173; a field of two characters or fewer leaves -1.
						if (latField.length( ) > 2) {
							lat = Double.parseDouble(latField.substring(0, 2)) +
									(Double.parseDouble(latField.substring(2)) / 60.0);
							String nshemi = tokens[4];	    // 4 - N or S (north or south hemisphere)
							if (nshemi.equalsIgnoreCase("S")) {
								lat = -lat;
							}
						}
						String lonField = tokens[5];   // 5 - Longitude
						// dddmm.mmmm with three degree digits: "01131.000" gives 11 + 31/60 ≈
						// 11.5167.
						if (lonField.length( ) > 2) {
							lon = Double.parseDouble(lonField.substring(0, 3)) +
									(Double.parseDouble(lonField.substring(3)) / 60.0);
							String ewhemi = tokens[6];	    // 6 - E or W (east or west hemisphere)
							if (ewhemi.equalsIgnoreCase("W")) {
								lon = -lon;
							}
						}

						// Speed
						String speedField = tokens[7];  // 7 - speed
						double spd = 0.0;
						// Knots; an empty field gives 0.
						if (speedField.length( ) != 0) {
							spd = Double.parseDouble(speedField);
						}

						// Bearing
						String bearingField = tokens[8];		// 8 - true course made good in degrees
						double brng = 0.0;
						if (bearingField.length( ) != 0) {
							brng = Double.parseDouble(bearingField);
						}

						// Ignore void (V) fixes
						if (!tokens[2].equals("V")) {
							// Any status other than "V" is accepted here, including one that is
							// not "A".
							fixState = 3;
							lastFixTime =  SystemClock.elapsedRealtime();

							Location loc = new Location("gps");
							loc.setLatitude(lat);
							loc.setLongitude(lon);
							// Knots to m/s: 10 knots becomes 5.14444 m/s. Accuracy is fixed at 3 m
							// because RMC carries none.
							loc.setSpeed((float) (spd * 0.514444));
							loc.setBearing((float) (1.000 * brng));
							loc.setAccuracy(3.0f);
							accuracy = 3.0f;
							lastLocation = loc;

							LocationTracker.latitude = lat;
							LocationTracker.longitude = lon;
							LocationTracker.locationAvailable = true;
							lastLocationMillis = nowMillis();
							LocationTracker.speedKnots = spd;
							LocationTracker.bearing = brng;
							// Provider "gps" matches GPS_PROVIDER, so onLocationChanged accepts it
							// (3 < 100), sets fixState 3 and stores the same values again, unless
							// providerMode > 0 makes it return early.
							onLocationChanged(loc);
						}
					}
				}catch (NumberFormatException e) {
					Log.e("GPS", "No se pudo procesar sentencia $GxRMC: " +e.toString());
				}
			}
			// Only the GPS talker form is checked; field 2 is the fix mode.
			if (sentence.startsWith("$GPGSA" )) {
				// GSA sentence, with fix and satellite info
				gsaReceived = true;
				if (tokens[2].length() > 0) {
					try{
						int fix = Integer.parseInt(tokens[2]);
						// fix: 1=none, 2=2D, 3=3D
						if (fix > 1) {
							// Consider a valid fix if 2D or 3D
							recordFix();
						}
					}catch (Exception e) {
						Log.e("GPS", "No se pudo procesar sentencia $GxGSA: " +e.toString());
					}
				}
			}

			// parseSatellites starts false, so satellite counts stay 0 unless it is enabled.
			if (parseSatellites == true){

				// Satellite view parsing: Galileo, Glonass or GPS
				if ( sentence.startsWith("$GL") ) {
					glonassReceived = true;
				}
				if ( sentence.startsWith("$GA") ) {
					galileoReceived = true;
				}
				if ( sentence.startsWith("$BD") ) {
					beidouReceived = true;
				}
				// Skips the three-character prefix ("$GP", "$GL", ...) so GSV from any
				// constellation matches.
				if ( sentence.substring(3).startsWith("GSV") ) {
					gsvReceived = true;
					// GSV sentence, with satellite info and SNR
					if (tokens[3] != null && tokens[2] != null ) {
						try{
							// If first GSV in a series, reset counters
							if ( Integer.parseInt(tokens[2]) == 1 && sentence.startsWith("$GPGSV" ) ) {
								// Counters reset only on the first message of a $GPGSV series, so
								// GSV counts from other talkers add to the GPS totals until the
								// next such reset.
								satellitesCounted = 0;
								satellitesInView = 0;
							}
							// Field 3 is the total in view, added once per series from its first
							// message.
							if ( Integer.parseInt(tokens[2]) == 1 ) {
								satellitesInView += Integer.parseInt(tokens[3]);
							}
							// Up to four satellite blocks of four fields start at 4, 8, 12 and 16;
							// field i+3 is the signal strength, and only non-empty ones count.
							// Example: 20 tokens with all four strengths present add 4.
							for (int i = 4; i < 20; i += 4) {
								if (tokens.length > i+3) {
									if (tokens[i+3].length() > 0) {
										satellitesCounted++;
									}
								}
							}
						}catch (Exception e) {
							Log.e("GPS", "No se pudo procesar sentencia $GxGSV: " +e.toString()+" NMEA:"+sentence);
						}
					}
				}
			}
		}
		catch (Exception e) {
			Log.e("GPS", "No se pudo procesar NMEA: " +e.toString());
		}
	}

	/**
	 * Legacy status path for API below 24, with the same transitions as the GNSS callback in
	 * registerListeners.
	 */
	@Override
	public void onGpsStatusChanged(  int event ) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			return;
		}
		switch( event ) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				hasFix = true;
				fixState = 3;
				lastFixTime = SystemClock.elapsedRealtime();
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Only the first status event after initialization moves 255 to 0; later ones
				// leave fixState alone.
				if (fixState == 255){
					fixState = 0;
					hasFix = false;
				}
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				Log.i ("GPS", "Started!");
				hasFix = false;
				fixState = 0;
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Log.i ("GPS", "Stopped");
				hasFix = false;
				fixState = 0;
				break;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Handles both provider callbacks and RMC-built locations.
		if (location == null)
			return;

		// Any providerMode above 0 ignores every location, including those from NMEA.
		if (providerMode>0)
			return;
		// Set before the filters, so rejected locations refresh it too. Network fixes are then
		// dropped while the last GPS fix is under 20 s old (see isFixStale).
		lastUpdateMillis = nowMillis();
		// debouncing of network provider fixes
		if (networkAvailable && location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
			if (!isFixStale())
				return;
		// Fixes worse than 100 m are dropped, and lowAccuracy is flagged only when fixState is
		// above 1: 150 m with fixState 3 sets it, with fixState 1 it is dropped silently. A
		// location without accuracy stores -1 and is accepted.
		if (location.hasAccuracy()){
			accuracy = location.getAccuracy();
			if (location.getAccuracy()>100){
				if (fixState>1) {
					lowAccuracy = true;
				}
				return;
			}
		}else
			accuracy = -1;
		lowAccuracy = false;

		if (networkAvailable && location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
			fixState = 1;
		}
		if(location.getProvider().equals(LocationManager.GPS_PROVIDER) ) {
			lastFixTime = SystemClock.elapsedRealtime();
			fixState = 3;
		}
		// location update variables
		lastLocation = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();

		locationAvailable = true;
		lastLocationMillis = nowMillis();
		// m/s to knots: 5 m/s gives about 9.72 knots.
		speedKnots = location.getSpeed() * 1.943844492;
		bearing = location.getBearing();
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Any provider, network included, sets 254.
		fixState = 254;
		hasFix = false;
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status,
								Bundle extras) {

	}

	/**
	 * Las versiones de Android han tenido cambios en la llamada a listeners
	 * segun el tipo de API loquea de acuerdo a la version de Android
	 */
	void registerListeners() {

		// Same permission gate; returning here leaves locationManager unassigned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			fixState = 253;
			return;
		}
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {

			// setup GNSS StatusCallback listeners for android N+, and GPS legacy listeners also
			gnssRegistered = false;
			// API 24+ uses GnssStatus.Callback; older levels register this object as a
			// GpsStatus.Listener, recorded in usingGpsStatusListener so stopUpdates removes the
			// right one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					// handles fix info
					gnssRegistered = true;
					usingGpsStatusListener = false;
					// Mirrors onGpsStatusChanged: first fix sets 3, the first satellite status
					// moves 255 to 0, and start and stop reset to 0.
					gnssCallback = new GnssStatus.Callback() {
						@Override
						public void onFirstFix(int ttffMillis) {
							super.onFirstFix(ttffMillis);
							hasFix = true;
							fixState=3;
							lastFixTime = SystemClock.elapsedRealtime();
						}

						@Override
						public void onSatelliteStatusChanged(GnssStatus status) {
							super.onSatelliteStatusChanged(status);
							// handle here the satellite count message:
							if (fixState == 255){
								fixState = 0;
								hasFix = false;
							}
						}
						@Override
						public void onStarted() {
							super.onStarted();
							Log.i ("GPS", "GNSS: Started!");
							hasFix = false;
							fixState=0;
						}

						@Override
						public void onStopped() {
							super.onStopped();
							Log.i ("GPS", "GNSS. Stopped");
							hasFix = false;
							fixState=0;
						}
					};
					locationManager.registerGnssStatusCallback(gnssCallback);
				}catch (SecurityException se ) {
					Log.e("GPS", "Excepcion de seguridad, deshabilitando GNSS");
					fixState = 254;					// deshabilitar gps
					hasFix = false;
					gnssRegistered = false;
					usingGpsStatusListener = false;
				}
			}else{				// Legacy GPS status listener for API < 24
				locationManager.addGpsStatusListener(this);
				usingGpsStatusListener = true;
			}

			// NMEA sentences from either listener go to parseNmeaSentence.
			if (nmeaEnabled){
				// NMEA listener depends on the API level
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					// will handle the NMEA here:
					nmeaListener = new OnNmeaMessageListener() {

						@Override
						public void onNmeaMessage(String nmea, long timestamp) {
							parseNmeaSentence(nmea);
						}
					};
					try{
						locationManager.addNmeaListener(nmeaListener);
					}catch (SecurityException se ) {
						Log.e("GPS", "Excepcion de seguridad preparando NMEA, deshabilitando GNSS");
						fixState = 254;					// deshabilitar gps
						hasFix = false;
						gnssRegistered = false;
					}
				}else{
					legacyNmeaListener = new GpsStatus.NmeaListener() {
						@Override
						public void onNmeaReceived(long timestamp, String nmea) {
							// Esto se ejecuta para API < 24
							parseNmeaSentence(nmea);
						}
					};
					// Below API 24 the legacy addNmeaListener is called by reflection with the
					// Method cached; any failure is swallowed, leaving NMEA unregistered.
					try {
						if(addNmeaListenerMethod == null) {
							addNmeaListenerMethod = LocationManager.class.getMethod("addNmeaListener", new Class[]{
									GpsStatus.NmeaListener.class});
						}
						addNmeaListenerMethod.invoke(locationManager, new Object[]{legacyNmeaListener});
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/***
	 *	Detiene las actualizaciones de ubicacion por wifi/GPS/red celular
	 */
	@TargetApi(23)
	public void stopUpdates() {
		// Same permission gate; when both permissions are missing it returns before unregistering
		// anything.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(context,
						Manifest.permission.ACCESS_COARSE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
			fixState = 253;
			return;
		}
		// Clears sentence flags and satellite counters so the next start begins fresh.
		resetSentenceFlags();

		if (locationManager != null) {
			// Removes both network and GPS updates, since both were requested with this listener.
			locationManager.removeUpdates(this);

			// removeUpdates for the correct listener (unregister from the classes the events we used)
			if (gnssCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
				locationManager.unregisterGnssStatusCallback(gnssCallback);
				gnssCallback = null;
			}
			// Removed only when the legacy listener was the one registered.
			if (usingGpsStatusListener)
				locationManager.removeGpsStatusListener(this);

			if (nmeaEnabled){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					locationManager.removeNmeaListener(nmeaListener);
				}else{
					try {
						if(removeNmeaListenerMethod == null) {
							removeNmeaListenerMethod = LocationManager.class.getMethod("removeNmeaListener", new Class[]{
									GpsStatus.NmeaListener.class});
						}
						removeNmeaListenerMethod.invoke(locationManager, new Object[]{legacyNmeaListener});
					} catch (Exception ex) {
					}
				}
			}
			// Clears the shared manager: a later startLocationUpdates without registerListeners
			// finds none and sets fixState 254 unless fixState is 4.
			locationManager = null;
		}
	}

}

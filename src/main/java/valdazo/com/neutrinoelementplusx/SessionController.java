/*
 * Decodes framed byte packets from an attached controller into the shared static state in
 * DISTIData. It also retries every two seconds until it can register for location updates, then
 * turns each fix into elevation and speed text and, from time to time, sunrise and sunset times.
 * processInputData accepts a packet only if bytes 0 and 1 are the sync pair; it maps byte 3 to a
 * CommandState and reads the payload from byte 4. The location listener calls calculateSunrise,
 * packs the results into hour and minute words, and sunSet2String formats them. Everything goes
 * through static fields, so context() works only after onCreate has stored the instance.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

public class SessionController extends Application {

	/**
	 * Bound to the main looper, so sessionTimer and every repost of it run on the UI thread.
	 */
	public final Handler sessionHandler = new Handler(Looper.getMainLooper());
	/**
	 * Assigned in onCreate; context() dereferences it, so it must not be called earlier.
	 */
	private static SessionController sessionController;
	private static final String TAG = "Neutrino Session";
	/**
	 * Bytes 0 and 1 of an accepted packet must equal SYNC_BYTE_1 and SYNC_BYTE_2, in that order.
	 */
	public static final byte SYNC_BYTE_1 = (byte) 0xBD;
	public static final byte SYNC_BYTE_2 = (byte) 0xDB;
	public static final byte EOM = (byte) 0xFE;
	/**
	 * Static, so the count carries across listener instances; once it passes 2500 callbacks, a
	 * sunrise/sunset recalculation is forced.
	 */
	private static int locationCount = 0;
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    sessionController = this;
	    // Ensures the first location fix computes sunrise and sunset.
	    DISTIData.setCalculateSunSet(true);        // Start off with True..
	    
	    // First GPS attempt comes after 2000 ms; sessionTimer keeps reposting itself until
	    // setupGPS finds a provider.
	    sessionHandler.postDelayed(sessionTimer,2000);       // GPS Setup
	}
	
	public static Context context(){
		return sessionController.getApplicationContext();
	}

	/**
	 * Each byte becomes one character, so padding in a fixed 16-byte name buffer stays in the
	 * stored string.
	 */
	public static void grabCircuitName(byte[] b,int cktNumber){
		DISTIData.setCircuitNameSettingString(cktNumber, (new String(b, StandardCharsets.US_ASCII)));
	}

	/**
	 * Under US-ASCII, characters outside that set are encoded as '?' bytes by String.getBytes.
	 */
	public static byte[] circuitNameToByteArray(int cktNumber){
		return DISTIData.getCircuitNameSettingString(cktNumber).getBytes(StandardCharsets.US_ASCII);
	}
	
	/**
	 * Byte 2 is never examined. Each command checks its own minimum length and returns early when
	 * it is short, which skips the update flag at the end.
	 */
	public static void processInputData(byte[] theData){
		
		// Check Synch Bytes 
		if ((theData != null) && (theData.length >= 4) && (theData[0] == SYNC_BYTE_1) && (theData[1] == SYNC_BYTE_2)){
		
			int dataPointer = 4;
			// Find command state
			CommandState myState;
			// getCommandState throws for any code it does not map, so unknown packets are logged
			// and dropped before any state changes.
			try {
				myState = CommandState.getCommandState(theData[3]);
			} catch (RuntimeException e) {
				Log.i(TAG, "Command not recognized");
				return;
			}

			switch (myState){
			
	            case CIRCUITVSTATCMD:	// Slider values
	            	// Six slider bytes sit at indexes 4 to 9, so 10 bytes are the minimum.
	            	if (theData.length < 10) return;
	            	for (int k=0;k<6;k++){
	            		DISTIData.setSliderValue(k,theData[k + 4]);
	            	}
		            break;
		            
	            case STATUSREQCMD:		// Status
	            	// 21 bytes cover the voltage (4 to 9) and temperature (11 to 20) fields; byte
	            	// 10 is skipped. The current fields are bounds-checked byte by byte.
	            	if (theData.length < 21) return;
	            	byte[] tempByteArray = new byte[6];
	            	
	            	// Voltage
	            	for (int k=0;k<tempByteArray.length;k++){
	            		tempByteArray[k] = theData[dataPointer++];
	            	}
	            	DISTIData.setVoltageValueString(new String(tempByteArray,StandardCharsets.US_ASCII));
	            	
	            	// Temperature
	            	int idx = 11;
	            	short tempBCD = 0;
	            	boolean dash = false;
	            	tempByteArray = new byte[10];
	            	for (int k=0;k<tempByteArray.length;k++){
	            		if (theData[idx] == '-'){
	            			dash = true;
	            			tempBCD = 0;
	            		}
	            		else if ((theData[idx] >= '0') && (theData[idx] <= '9')){
	            			if (!dash){
	            				tempBCD = (short)(tempBCD << 4);
	            				tempBCD |= (theData[idx] - '0');
	            			}
	            		}
	            		tempByteArray[k] = theData[idx++];
	            	}
	            	DISTIData.temperatureBCD = tempBCD;
	            	DISTIData.setTemperatureValueString(new String(tempByteArray));
	            	
	            	// Currents
	            	idx = 21;
	            	tempByteArray = new byte[7];
	            	for (int k=0;k<6;k++){
	            		for (int j=0;j<7;j++){
	            			// Needs idx + 1 because the 'A' lookahead reads theData[idx] after the
	            			// increment.
	            			if (idx + 1 >= theData.length) return;
	            			tempByteArray[j] = theData[idx++];
	            			if ((theData[idx] == 'A') && (j < tempByteArray.length - 1)){
	            				j++;
	            				tempByteArray[j] = ' ';
	            			}
	            		}	 
		            	idx++;      // Get rid of the A
	            		// A short packet returns partway through, leaving earlier circuits updated
	            		// and the faults and status flag untouched.
	            		DISTIData.setCircuitCurrentValuesString(k,new String(tempByteArray,StandardCharsets.US_ASCII));
	            	}
	            	// Grab Fault data
	            	if (idx + 1 >= theData.length) return;
	            	// Fault word is big-endian; masking each byte stops sign extension from
	            	// corrupting the high byte.
	            	short faults = (short)(((theData[idx] & 0xFF) << 8) | (theData[idx + 1] & 0xFF));

	            	// Check Battery fault flag
	            	if ((faults & 0x2000) == 0x2000){
	            		DISTIData.setBatteryFaultFlag(true);
	            	}
	            	else if ((faults & 0x3000) == 0x0){
	            		DISTIData.setBatteryFaultFlag(false);
	            	}

	            	// Check Vstat flag
	            	if ((faults & 0x8000) == 0x8000){
	            		if (!DISTIData.isVstatFlag()){
	            			DISTIData.setVstatFlag(true);
	            			faults &= 0x7FFF;
	            		}
	            	}

	            	DISTIData.setFaultStatus(faults);
	            	
	            	// Set Flag
	            	DISTIData.setStatusReceivedFlag(true);
	            	
		            break;
		            
	            case CKTNAMESREQCMD:	// Grab circuit names
	            	// 128 bytes exactly fit six 20-byte records (4 to 123), two flag bytes (124,
	            	// 125) and the alarm word (126, 127).
	            	if (theData.length < 128) return;
	            	byte[] circuitName = new byte[16];
	            	byte[] setValues = new byte[4];
	            	for (int cktNumber=0;cktNumber<6;cktNumber++){
						for (int j = 0; j < 16; j++) {
							circuitName[j] = theData[dataPointer++];
						}
						for (int j=0;j<4;j++){
							setValues[j] = theData[dataPointer++];
						}
						grabCircuitName(circuitName,cktNumber);

						DISTIData.setSliderValue(cktNumber, setValues[0]);
						// Bytes 1 and 2 of each record form the big-endian current limit.
						DISTIData.setCurrentLimitBCD(cktNumber, (short) (((setValues[1] & 0xFF) << 8) | (setValues[2] & 0xFF)));
						DISTIData.setDelayValueIndex(cktNumber, setValues[3]);
					}
					byte memoryFlags = theData[dataPointer++];	// Relay Memory Flag
					byte pwmFlags = theData[dataPointer++];	// PWM Memory Flag
					// Bits 0 to 5 of each flag byte map to circuits 1 to 6; after six shifts the
					// mask reaches 0x40, which the lines below read separately.
					byte bit = 0x1;
					for (int j=0;j<6;j++){
						DISTIData.setCircuitMemoryFlag(j,((memoryFlags & bit) == bit));
						DISTIData.setCircuitPWMFlag(j,((pwmFlags & bit) == bit));
						bit = (byte)(bit << 1);
					}
					DISTIData.setClock24mode((memoryFlags & (byte)0x40) == (byte)0x40);
					// Bit 7 of the memory byte set means Fahrenheit is off. Both sides widen with
					// sign extension, so the comparison still tests bit 7 alone.
					DISTIData.settempFahrenheit(!((memoryFlags & (byte)0x80) == (byte)0x80));		
					
					// dist_mode
					DISTIData.setElevationMode((pwmFlags & (byte)0x40) == (byte)0x40);
					DISTIData.setMilesPerHour((pwmFlags & (byte)0x80) == (byte)0x80);
					
					// Alarm info
					short alarmInfo = (short)((theData[dataPointer++] & 0xFF) << 8);
					alarmInfo |= (theData[dataPointer++] & 0xFF);
					
					setAlarm(DISTIData.getAlarmValBCDindex(alarmInfo));
					DISTIData.setSendNameReceivedFlag(true);
		            break;
		            
	            case VERSIONREQCMD:		// Version Request Command
	            	if (theData.length < 8) return;
	            	// Payload bytes 4 to 7 overwrite template positions 6 to 9; for example, bytes
	            	// '1','.','2','3' give "DISTI 1.23".
	            	byte[] b = {'D','I','S','T','I',' ','0','.','0','0'};
	            	int cnt = 4;
	            	for (int j=0;j<4;j++){
	            		b[j+6] = theData[cnt++];
            		}
	            	DISTIData.setDISTIVersion(new String(b,StandardCharsets.US_ASCII));
	            	DISTIData.setVersionReceivedFlag(true);
	            	
	            	// Compares the first version byte with 0x34, ASCII '4'.
	            	if (theData[4] == 0x34)			// Element Package Identifier 
	            		DISTIData.setVersionElementFlag(true);
	            	else
	            		DISTIData.setVersionElementFlag(false);
	            	
		            break;
		            
	            case TEMPCTLSENDREQCMD:		// Temperature Controller Setpoints
	            	if (theData.length < 16) return;
	            	for (int j=0;j<6;j++){
	            		// Six big-endian setpoint words come from bytes 4 to 15. The PWM index is
	            		// taken from the bits under PWMMASK, shifted right by 7; an index beyond
	            		// pwmValuesArray leaves that circuit's PWM setpoint unchanged.
	            		DISTIData.setTemperatureIndexSetPoint(j,(short)(((theData[dataPointer] & 0xFF ) << 8) | ((theData[dataPointer + 1]) & 0xFF)));
	            		int pwmIndex = (DISTIData.getTemperatureIndexSetPoint(j) & DISTIData.PWMMASK) >> 7;
	            		if (pwmIndex < DISTIData.pwmValuesArray.length)
	            			DISTIData.setTemperaturePwmSetPoint(j,DISTIData.pwmValuesArray[pwmIndex]);
	            		dataPointer += 2;
	            	}
	            	DISTIData.setTemperatureReceivedFlag(true);
		            break;
		            
	            case PROGRELAYSENDCMD:		// Progammable Relay Receieve
	            	if (theData.length < 10) return;
	            	for (int j=0;j<6;j++){
	            		DISTIData.setProgRelay(j,theData[j + 4]);
	            	}
	            	DISTIData.setProgRelayReceivedFlag(true);
	            	
	            	// Runs once, after temperature setpoints have arrived and a check was
	            	// requested; clearing dbCheck stops it from repeating on the next relay
	            	// packet.
	            	if ((DISTIData.isTemperatureReceivedFlag()) && (DISTIData.isDbCheckFlag())){
	            		DISTIData.setDbCheckFlag(false);
	            		
	            		boolean rerror = false;
	            		for (int j=0;j<6;j++){
							// The top nibble of the setpoint selects the control type. A
							// relay-type circuit needs nonzero low two bits and a bits 2 to 6
							// index inside pwmValuesArray; any other circuit needs a zero relay
							// byte.
							byte ptr = (byte)((DISTIData.getTemperatureIndexSetPoint(j) & 0xF000) >> 12);
							byte pr = DISTIData.getProgRelay(j);
							if (ptr == DISTIData.CktRELAY){
								byte dc = (byte)(pr & 0x03);
								byte indx = (byte)((pr & (byte)0x7C) >> 2);
								if ((dc == 0) || (indx > (DISTIData.pwmValuesArray.length - 1)))
									rerror = true;
							}
							else{
								if (pr != 0x00)
									rerror = true;
							}
							if (rerror){
								// On a mismatch, both the setpoint and the relay byte are zeroed,
								// and their save flags are raised.
								DISTIData.setTemperatureIndexSetPoint(j,(short) 0);
								DISTIData.setTemperatureSetPointFlag(true);
								DISTIData.setProgRelay(j, (byte)0x00);
								DISTIData.setProgRelaySaveFlag(true);
								// Logs the circuit number counted from 1.
								Log.i(TAG, "Relay Database Error: Circuit "  + Integer.toString(j + 1));
								rerror = false;
							}
						}
	            	}
	            	
		            break;	
		            
	            case GENSENDREQCMD1:		// GENERIC STORE 1
	            	if (theData.length < 16) return;
	            	for (int j=0;j<6;j++){
	            		// The high byte is not masked here, but the cast to short keeps only 16
	            		// bits, so sign extension has no effect: 0xFF,0xFF still gives -1.
	            		DISTIData.generalStore1[j] = (short)(((theData[dataPointer]) << 8) | ((theData[dataPointer + 1]) & 0xFF));
	            		dataPointer += 2;
	            	}
		            break;	

	            case GENSENDREQCMD2:		// GENERIC STORE 2
	            	if (theData.length < 16) return;
	            	for (int j=0;j<6;j++){
	            		DISTIData.generalStore2[j] = (short)(((theData[dataPointer]) << 8) | ((theData[dataPointer + 1]) & 0xFF));
	            		dataPointer += 2;
	            	}
		            break;	
		            
	            case GENSENDREQCMD3:		// GENERIC STORE 3
	            	if (theData.length < 16) return;
	            	for (int j=0;j<6;j++){
	            		DISTIData.generalStore3[j] = (short)(((theData[dataPointer]) << 8) | ((theData[dataPointer + 1]) & 0xFF));
	            		dataPointer += 2;
	            	}
		            break;
		            
				default:
					Log.i(TAG, "Command not recognized");
					break;
			}

			// Reached only when a handled command decoded without an early return.
			DISTIData.allReadySentCnt = 0;
			DISTIData.setUpdateReceivedFlag(true);
		}
	}
	
	/**
	 * indx must be a valid index into both voltage string arrays; otherwise the array access
	 * throws inside processInputData.
	 */
	public static void setAlarm(int indx){

		DISTIData.setAlarmVoltageString(DISTIData.alarmVoltString[indx]);
		DISTIData.setShutdownVoltageString(DISTIData.shutDownVoltString[indx]);
		DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(indx));
		DISTIData.setalarmVoltageIndex(indx);
		
	}
	
	final Runnable sessionTimer = new Runnable(){
	    public void run(){

	    	// Reposting before setupGPS lets setupGPS cancel this pending run with removeCallbacks
	    	// once a provider is found.
	    	sessionHandler.postDelayed(sessionTimer,2000);
	    	setupGPS();
	    }
	};
	
	public void setupGPS(){
	
		// With no permission flag, or no enabled provider, nothing is removed, so the next tick
		// tries again.
		if (DISTIData.isPermissionFlag()){
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			MyLocationListener mylistener = new MyLocationListener();
			Criteria criteria = new Criteria();
	
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(true);
			String bestProvider = locationManager.getBestProvider(criteria, true);
	
			if (bestProvider != null && bestProvider.length() != 0) {
	
				if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					// Asks for updates at most every 1000 ms and after 3 m of movement. Called
					// from the main handler, so the callbacks arrive on the main looper.
					locationManager.requestLocationUpdates(bestProvider, 1000, 3, mylistener);
				}			
				
				// Turn off auto update
				sessionHandler.removeCallbacks(sessionTimer);
			
				Log.i(TAG, "GPS Setup");
			}			
		}
		else
			Log.i(TAG, "GPS NOT Setup");
	}

	/**
	 * Public entry that reformats the stored times, for example after the clock mode has changed.
	 */
	public static void setSunString(){
		sunSet2String();
	}
	
	/*
     * Formats the sunrise and sunset times and the date for display.
     */
    private static void sunSet2String(){

		// Sunrise time
		int hour = (DISTIData.getSunTime(0) >> 8) & 0xFF;
		// Sun times are packed with the hour in the high byte and the minutes in the low byte.
		int minute = DISTIData.getSunTime(0) & 0xFF;

		String ss = String.format(Locale.US,"%02d%02d",hour,minute);

		byte[] ssBytes = ss.getBytes(StandardCharsets.US_ASCII);
		// Each decimal digit of "HHMM" becomes a nibble: 06:45 gives "0645", which gives 0x0645.
		DISTIData.SunRiseBCD = (short)(((ssBytes[0] - 0x30) << 12 ) |
				((ssBytes[1] - 0x30) << 8) | ((ssBytes[2] - 0x30) << 4) |
				(ssBytes[3] - 0x30));

		if (DISTIData.isClock24mode()){
			ss = String.format(Locale.US,"Sunrise %02d:%02d",hour,minute);
		}
		else{
			boolean isPM = false;
			// In 12-hour form, hour 0 shows as "0:xx AM", 12 stays "12:xx PM", and 13 becomes
			// "1:xx PM".
			if (hour >= 12){
				isPM = true;
				if (hour >= 13){
					hour -= 12;
				}
			}
			String sPM;
			if (isPM) sPM = "PM"; else sPM = "AM";
			ss = String.format(Locale.US,"Sunrise %d:%02d %s",hour,minute,sPM);

		}

		// Slot 0 holds sunrise text, slot 1 the date and slot 2 sunset text.
		DISTIData.setSunRiseStrings(0,ss);

		// Sunset time
		hour = (DISTIData.getSunTime(1) >> 8) & 0xFF;
		minute = DISTIData.getSunTime(1) & 0xFF;

		ss = String.format(Locale.US,"%02d%02d",hour,minute);

		ssBytes = ss.getBytes(StandardCharsets.US_ASCII);
		DISTIData.SunSetBCD = (short)(((ssBytes[0] - 0x30) << 12 ) |
				((ssBytes[1] - 0x30) << 8) | ((ssBytes[2] - 0x30) << 4) |
				(ssBytes[3] - 0x30));

		if (DISTIData.isClock24mode()){
			ss = String.format(Locale.US,"Sunset %02d:%02d",hour,minute);
		}
		else{
			boolean isPM = false;
			if (hour >= 12){
				isPM = true;
				if (hour >= 13)
					hour -= 12;
			}
			String sPM;
			if (isPM) sPM = "PM"; else sPM = "AM";
			ss = String.format(Locale.US,"Sunset %d:%02d %s",hour,minute,sPM);
		}

		DISTIData.setSunRiseStrings(2,ss);

		// Date
		if (DISTIData.isClock24mode()){
			// 24-hour mode shows day/month/year; otherwise month/day/year.
			ss = String.format("%s/%s/%s", Integer.toString(DISTIData.getSunDate(0)),
					Integer.toString(DISTIData.getSunDate(1)),
					Integer.toString(DISTIData.getSunDate(2)));
		}
		else{
			ss = String.format("%s/%s/%s", Integer.toString(DISTIData.getSunDate(1)),
					Integer.toString(DISTIData.getSunDate(0)),
					Integer.toString(DISTIData.getSunDate(2)));
		}
		DISTIData.setSunRiseStrings(1,ss);

	}
    
	/*
	 * Sunrise/ Sunset calculation algorithm
	 */
    double calculateSunrise(int year, int month, int day, double lat, double lng, double tZoneOffset, double dstOffset,boolean bSunSet){
		// Properties
	    double M,L,RA,HourAngle,T,UT;

	/*
	1. first calculate the day of the year
	N1 = floor(275 * month / 9)
	N2 = floor((month + 9) / 12)
	N3 = (1 + floor((year - 4 * floor(year / 4) + 2) / 3))
	N = N1 - (N2 * N3) + day - 30
	*/

	    double N1 = Math.floor(275 * month / 9);
	    // Integer division already floors N1 and N2 for positive months. For a leap-year March 1:
	    // N1 = 825/9 = 91, N2 = 1, N3 = 1, so N = 91 - 1 + 1 - 30 = 61.
	    double N2 = Math.floor((month + 9) / 12);
	    double N3 = 1 + Math.floor(((year - 4 * Math.floor(year/4)) + 2) / 3.0);
	    double N = N1 - (N2 * N3) + day - 30;

	/*
	2. convert the longitude to hour value and calculate an approximate time
	lngHour = longitude / 15
	*/
	    double lngHour=lng/15.0;
	    // Starts from a guess of 06:00 local solar time for rise and 18:00 for set.
	    if (bSunSet)
	         T = N + ((18.0 - lngHour) / 24.0);
	    else
	         T = N + ((6.0 - lngHour) / 24.0);

	/*
	3. calculate the Sun's mean anomaly
	M = (0.9856 * T) - 3.289
	*/
	    M = (0.9856 * T ) - 3.289;

	/*
	4. calculate the Sun's true longitude
	L = M + (1.916 * sin(M)) + (0.020 * sin(2 * M)) + 282.634
	NOTE: L potentially needs to be adjusted into the range [0,360) by adding/subtracting 360
	*/
	    L = M + (1.916 * Math.sin(Math.PI / 180 * M)) + (0.020 * Math.sin(2 * Math.PI / 180 * M)) + 282.634;
	    // fmod truncates toward zero, so a positive L falls into [0,360) but a negative one stays
	    // negative.
	    L = fmod(L,360);
	/*
	5a. calculate the Sun's right ascension
	RA = atan(0.91764 * tan(L))
	NOTE: RA potentially needs to be adjusted into the range [0,360) by adding/subtracting 360
	*/
	    RA = 180 / Math.PI * Math.atan((0.91764 * Math.tan(Math.PI / 180 * L)));
	    RA = fmod(RA,360);

	/*
	5b. right ascension value needs to be in the same quadrant as L
	Lquadrant  = (floor( L/(90)) ) * 90
	RAquadrant = (floor(RA/ 90)) * 90
	RA = RA + (Lquadrant - RAquadrant)
	*/
	    double Lquadrant  = (Math.floor( L/(90))) * 90.0;
	    // Example: L = 200 puts Lquadrant at 180, while atan gives RA ≈ 18.47 with RAquadrant 0,
	    // so RA becomes 198.47, in the same quadrant as L.
	    double RAquadrant = (Math.floor(RA/90)) * 90.0;
	    RA = RA + (Lquadrant - RAquadrant);

	/*
	5c. right ascension value needs to be converted into hours
	RA = RA / 15
	*/
	    RA = RA / 15.0;

	/*
	6. calculate the Sun's declination
	sinDec = 0.39782 * sin(L)
	cosDec = cos(asin(sinDec))
	*/
	    double sinDec = 0.39782 * Math.sin(Math.PI / 180 * L);
	    // Uses the standard -0.83° zenith for the apparent sunrise and sunset.
	    double cosDec = Math.cos(Math.asin(sinDec));

	/*
	7a. calculate the Sun's local hour angle
	cosH = (sin(zenith - sinDec * sin(latitude)) / (cosDec * cos(latitude))
	*/
	    // Zenith of -0.83 degrees, in radians
	    double cosH = (Math.sin(-0.83 * (Math.PI / 180)) - (sinDec * Math.sin(Math.PI / 180 * lat))) / (cosDec * Math.cos(Math.PI / 180 * lat));


	/*
	   if (cosH >  1)
	     the sun never rises on this location (on the specified date)
	   if (cosH < -1)
	     the sun never sets on this location (on the specified date)
	*/
	/*
	7b. finish calculating H and convert into hours

	if (if rise time is desired:)
	    H = 360 - acos(cosH)
	if (if set time is desired:)
	    H = acos(cosH)

	H = H / 15
	*/
	    if (bSunSet)    // Sunset time
	        HourAngle = Math.acos(cosH)*(180 / Math.PI);
	    else           // Sunrise time
	        HourAngle = (360.0 - Math.acos(cosH)*(180 / Math.PI));

	    // When |cosH| > 1 (sun never rises or never sets that day), Math.acos returns NaN and the
	    // result is NaN; the caller's int casts then store 0:00.
	    HourAngle = HourAngle / 15.0;
	/*
	8. calculate local mean time of rising/setting
	T = h + RA - (0.06571 * T) - 6.622
	*/
	    T = HourAngle + RA - (0.06571 * T) - 6.622;

	/*
	9. adjust back to UTC
	UT = T - lngHour
	NOTE: UT potentially needs to be adjusted into the range [0,24) by adding/subtracting 24
	*/
	    UT = T - lngHour;
	    // A negative UT stays negative here; the caller adds 24 and reduces again.
	    UT = fmod(UT,24);
	/*
	10. convert UT value to local time zone of latitude/longitude
	localT = UT + localOffset
	*/
	    double localT = UT + tZoneOffset + dstOffset;

	    // Hours in local time; this value can fall outside 0 to 24.
	    return localT;
	}
    /**
     * Remainder with the sign of a and the quotient truncated: fmod(370,360) = 10, fmod(-30,24) =
     * -6.
     */
    private static double fmod (double a, double b)
    {
       double rem = (int) (a / b);
       return a - rem * b;
    }
    
	/**
	 * Codes for the controller protocol; only the nine receive codes are mapped back by
	 * getCommandState, and every other byte throws.
	 */
	public enum CommandState{
		CIRCUITVSTATCMD((byte)0xA0),
		STATUSREQCMD((byte)0xA1),
		CKTNAMESREQCMD((byte)0xA2),
		CKTMEMFLAGSCMD((byte)0xA3),
		TEMPCFLAGCMD((byte)0xA4),
	    CKTPWMFLAGSCMD((byte)0xA5),
		ALARMUPDATECMD((byte)0xA6),
	    VERSIONREQCMD((byte)0xA7),
	    TEMPCTLSAVEREQCMD((byte)0xA8),
	    TEMPCTLSENDREQCMD((byte)0xA9),
	    GENSAVEREQCMD1((byte)0xAA),					// General store 1 - 3
	    GENSENDREQCMD1((byte)0xAB),
	    GENSAVEREQCMD2((byte)0xAC),
	    GENSENDREQCMD2((byte)0xAD),
	    GENSAVEREQCMD3((byte)0xAE),
	    GENSENDREQCMD3((byte)0xAF),
	    CKT1NAMEUPDATECMD((byte)0xB0),					// Circuit Name Update Commands
	    CKT2NAMEUPDATECMD((byte)0xB1),
	    CKT3NAMEUPDATECMD((byte)0xB2),
	    CKT4NAMEUPDATECMD((byte)0xB3),
	    CKT5NAMEUPDATECMD((byte)0xB4),
	    CKT6NAMEUPDATECMD((byte)0xB5),
	    PROGRELAYSAVECMD((byte)0xB6),				    // Programmable Relay Save
	    PROGRELAYSENDCMD((byte)0xB7),				    // Programmable Relay Receieve

	    P1TSETCMD((byte)0xB8),					    	// Circuit Temperature Control Commands
	    P2TSETCMD((byte)0xB9),
	    P3TSETCMD((byte)0xBA),
	    P4TSETCMD((byte)0xBB),
	    P5TSETCMD((byte)0xBC),
	    P6TSETCMD((byte)0xBD),
	    P1VSETCMD((byte)0xC0),					   		// Circuit Voltage Control Commands
	    P2VSETCMD((byte)0xC1),
	    P3VSETCMD((byte)0xC2),
	    P4VSETCMD((byte)0xC3),
	    P5VSETCMD((byte)0xC4),
	    P6VSETCMD((byte)0xC5),
	    P1CSETCMD((byte)0xC8),						   // Circuit Shutdown Current Command
	    P2CSETCMD((byte)0xC9),
	    P3CSETCMD((byte)0xCA),
	    P4CSETCMD((byte)0xCB),
	    P5CSETCMD((byte)0xCC),
	    P6CSETCMD((byte)0xCD);
	    
	    private final byte value;
	    CommandState(byte value){
	        this.value = value;
	    }

	    public byte getVal(){
	        return value;
	    }
	    
		public static CommandState getCommandState(byte val) {
		    switch(val){    
			    case (byte)0xA0:
			    	return CIRCUITVSTATCMD;
			    case (byte)0xA1:
			    	return STATUSREQCMD;
			    case (byte)0xA2:
			    	return CKTNAMESREQCMD;
			    case (byte)0xA7:
			    	return VERSIONREQCMD;
			    case (byte)0xA9:
			    	return TEMPCTLSENDREQCMD;
			    case (byte)0xAB:
			    	return GENSENDREQCMD1;
			    case (byte)0xAD:
			    	return GENSENDREQCMD2;
			    case (byte)0xAF:
			    	return GENSENDREQCMD3;
			    case (byte)0xB7:
			    	return PROGRELAYSENDCMD;
		        default:                        
		        	throw new RuntimeException("Unknown value:" + val);
		    }
		}

	}


	/**
	 * Non-static inner class, so it can call calculateSunrise and getApplicationContext on the
	 * running Application.
	 */
	public class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
      	
        	if (DISTIData.isElevationMode()){
        		// Math.round returns a long, which Double.toString widens, so the text reads like
        		// "123.0 M".
        		DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude())) + " M");
        	}
        	else{
        		DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude() * DISTIData.meterToFoot)) + " FT");
        	}
        	
        	// In speed-test mode, GPS does not change the speed values.
        	if (!DISTIData.isSpeedTest()){
	          if (DISTIData.isMilesPerHour()){
				DISTIData.SpeedString = DISTIData.speedFormat.format(location.getSpeed() * DISTIData.metersPerSecondToMilesPerHour);
				// Keeps the low 8 bits of the rounded speed, so 260 wraps to 4.
				DISTIData.speedHex = (short) (255 & Math.round(location.getSpeed() * DISTIData.metersPerSecondToMilesPerHour));
	          }
	          else{
				DISTIData.SpeedString = DISTIData.speedFormat.format(location.getSpeed() * DISTIData.metersPerSecondToKilometersPerHour);
				DISTIData.speedHex = (short) (255 & Math.round(location.getSpeed() * DISTIData.metersPerSecondToKilometersPerHour));
	          }
	          DISTIData.oldSpeed = DISTIData.newSpeed;
	          DISTIData.newSpeed = location.getSpeed();
	          DISTIData.SpeedCounter = 0;
        	}
        	
            DISTIData.Latitude = location.getLatitude();
            DISTIData.Longitude = location.getLongitude();

			// The post-increment makes the 2501st callback trigger a recalculation, after which
			// counting starts again from 0.
			if (locationCount++ >= 2500){
				locationCount = 0;
				DISTIData.setCalculateSunSet(true);
			}
        	
            if (DISTIData.isCalculateSunSet()){
    	    	
    	    	// Get Date Values
    	    	Calendar cal = Calendar.getInstance();
    	    	
    	    	DISTIData.setCalculateSunSet(false);
    	    	
    	    	// Get Year, Month, and Day
    	    	// Get Time Zone offset and Local Daylight Savings Offset in hours
    	    	int yr = cal.get(Calendar.YEAR);
    	    	// Calendar uses 0-based months; calculateSunrise needs 1 to 12.
    	    	int mn = cal.get(Calendar.MONTH) + 1;      // Add one, January is a zero
    	    	int dy = cal.get(Calendar.DAY_OF_MONTH);
    	    	// Offsets come in milliseconds and are turned into hours with their fraction, so
    	    	// half-hour zones keep their 30 minutes.
    	    	double tz = cal.get(Calendar.ZONE_OFFSET)/3600000.0;
    	    	double tzd = cal.get(Calendar.DST_OFFSET)/3600000.0;

    	    	double rise = calculateSunrise(yr,mn,dy,DISTIData.Latitude,DISTIData.Longitude,tz,tzd,false);
    	    	rise += 24.0;				// @ some latitudes rise is <= 0.0 which results in incorrect AM/PM time
    	    	rise = fmod(rise,24);		// Save hours and minutes
        	    	
    	    	int h = (int) rise;
    	    	// Example: rise = 6.75 gives h = 6 and 45 minutes, packed as (6 << 8) | 45 =
    	    	// 0x062D.
    	    	DISTIData.setSunTime(0, (short)(((int)((rise - h) * 60) & 0xFF) | ((h << 8) & 0xFF00)));
    	    	
    	    	double set = calculateSunrise(yr,mn,dy,DISTIData.Latitude,DISTIData.Longitude,tz,tzd,true);
    	    	set += 24.0;
    	    	set = fmod(set,24);	    	    			// Save hours and minutes  	    		
    	    	int setHour = (int) set;
    	    	DISTIData.setSunTime(1, (short)(((int)((set - setHour) * 60) & 0xFF) | ((setHour << 8) & 0xFF00)));
    	    	
    	    	// Save date day, month, and year
    	    	DISTIData.setSunDate(0, dy);
    	    	DISTIData.setSunDate(1, mn);
    	    	DISTIData.setSunDate(2, yr);
	
    	    	// Raises the flag for consumers of the new times; tickCount is reset alongside it.
    	    	DISTIData.setSunSetFlag(true);
    	    	DISTIData.tickCount = 0;
    	    	// Formats immediately so the displayed strings match the packed values just
    	    	// stored.
    	    	sunSet2String();          
    	    }     	
        	
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        	// Toast must run on a looper thread; these callbacks arrive on the main looper
        	// registered in setupGPS.
        	Toast.makeText(getApplicationContext(), "GPS Enabled", Toast.LENGTH_SHORT).show();      
        }

        public void onProviderDisabled(String provider) {
        	Toast.makeText(getApplicationContext(), "GPS Disabled", Toast.LENGTH_SHORT).show();      
        }
    }
}

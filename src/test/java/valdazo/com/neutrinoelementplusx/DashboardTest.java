/*
 * Checks Home's dashboard: the settings screen's unit and clock switches, the location readouts
 * and sun times from a GPS fix, the clock and the compass heading. Each test starts Home through
 * Phone with the permissions or sensors it needs. It feeds in fixes or sensor events through
 * Robolectric's shadows and reads the shown text after a short run of app time. The default time
 * zone is JVM-wide and is not part of the static state that AppTest restores, so it is kept in
 * ZONE and put back after each test.
 */
package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Settings, location readouts, clock and compass. */
public class DashboardTest extends AppTest {

    private static final TimeZone ZONE = TimeZone.getDefault();
    private Phone phone;

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(ZONE);
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /** The unit and clock switches reach the controller as flag frames; versions are shown. */
    @Test
    public void settingsSwitchesAreSentAsFlagFrames() {
        ControllerStandIn controller = new ControllerStandIn();
        phone = connectedHome(controller);
        ((HomeActivity) phone.top()).goToAppPreferences(null);
        phone.run(0.5);
        assertEquals(DISTIData.getAPPVersion(), text(R.id.Version_APP));
        assertEquals("DISTI 4.09", text(R.id.Version_DISTI));
        // There is no location fix in this test, so the sun times stay hidden.
        assertEquals(View.INVISIBLE, phone.top().findViewById(R.id.sunViewLayout).getVisibility());
        for (int id : new int[] {R.id.heightUnitSettingSwitch, R.id.speedUnitSettingSwitch,
                R.id.tempUnitSettingSwitch, R.id.clockTypeSettingSwitch}) {
            ((Switch) phone.top().findViewById(id)).setChecked(true);
        }
        // Leaving the settings screen is when the switches reach the controller.
        phone.back();
        phone.run(2);
        assertEquals(0x40, controller.pwmFlags);
        assertEquals((byte) 0xC0, controller.memoryFlags);
        // With the speed switch on, the unit shows as KPH.
        assertEquals("KPH", text(R.id.speedUnitTextView));
    }

    /** Home with the location permission granted. */
    private void startHomeWithLocation() {
        // Sets both the app's own permission flag and the granted platform permission.
        DISTIData.setPermissionFlag(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An empty list means no disclaimer answer and no saved controller.
        DISTIData.nbbArray = new java.util.ArrayList<>();
        phone = Phone.start(HomeActivity.class);
        phone.run(2.5);
    }

    /** A GPS fix at 100 m, moving at 10 m/s. */
    private void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(100);
        fix.setSpeed(10);
        // Time and elapsed realtime are set to now, so the fix is current.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        phone.run(0.4);
    }

    /** A GPS fix gives elevation, speed (back to 0.0 without fixes), sunrise and sunset. */
    @Test
    public void locationFixGivesElevationSpeedAndSunTimes() {
        // A fixed zone keeps the sun times within the hour ranges checked below.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
        startHomeWithLocation();
        gpsFix(51.48, 0.0);
        // 100 m shows as 328.0 FT, and 10 m/s as 22.4, since 10 × 3600 / 1609.344 ≈ 22.37 miles
        // per hour.
        assertEquals("328.0 FT", text(R.id.altitudeTextView));
        assertEquals("22.4", text(R.id.onScreenSpeedTextView));
        // The hour ranges cover sunrise and sunset on any day of the year at this latitude.
        assertTrue(DISTIData.getSunRiseStrings(0), DISTIData.getSunRiseStrings(0).matches("Sunrise [3-8]:[0-5]\\d AM"));
        assertTrue(DISTIData.getSunRiseStrings(2), DISTIData.getSunRiseStrings(2).matches("Sunset (3|4|5|6|7|8|9):[0-5]\\d PM"));
        Calendar today = Calendar.getInstance();
        // Index 1 holds today's date as month/day/year, without zero padding.
        assertEquals((today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + today.get(Calendar.YEAR),
                DISTIData.getSunRiseStrings(1));
        // Three seconds with no fix bring the speed back to 0.0.
        phone.run(3);
        assertEquals("0.0", text(R.id.onScreenSpeedTextView));

        ((HomeActivity) phone.top()).goToAppPreferences(null);
        phone.run(0.5);
        // Once there is a fix, the sun times are shown on the settings screen.
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.sunViewLayout).getVisibility());
        assertEquals(DISTIData.getSunRiseStrings(0), text(R.id.sunriseTV));
        assertEquals(DISTIData.getSunRiseStrings(2), text(R.id.sunsetTV));
    }

    /** Sun times keep the zone's half hour: New Delhi's come 30 min later in Kolkata's zone than in Karachi's. */
    @Test
    public void sunTimesKeepTheHalfHourOfTheZone() {
        startHomeWithLocation();
        // minutes[i] is New Delhi's sunrise in minutes past midnight in zone i.
        int[] minutes = new int[2];
        String[] zones = {"Asia/Karachi", "Asia/Kolkata"};
        for (int i = 0; i < 2; i++) {
            TimeZone.setDefault(TimeZone.getTimeZone(zones[i]));
            DISTIData.setCalculateSunSet(true);
            phone.run(1);
            // The second fix is 0.01° further north, so it differs from the first.
            gpsFix(28.61 + i / 100.0, 77.21);
            // getSunTime holds the hour in the high byte and the minute in the low one: 0x0612
            // gives 6 × 60 + 18 = 378.
            minutes[i] = (DISTIData.getSunTime(0) >> 8) * 60 + (DISTIData.getSunTime(0) & 0xFF);
        }
        // Kolkata is UTC+5:30 and Karachi UTC+5, 30 minutes apart, with one minute allowed for the
        // small shift north.
        assertEquals(30, minutes[1] - minutes[0], 1);
    }

    /** 12 and 24 h clock with AM/PM and seconds; the heading from the two sensors. */
    @Test
    public void clockAndCompassFollowTheSettingsAndSensors() {
        startHomeWithCompass();
        // Lying flat, magnetic north along the phone's left edge: held in landscape (the app's
        // orientation), the top of the screen faces south.
        sense(new float[] {0, 0, 9.81f}, new float[] {-20, 0, -40});
        assertEquals(string(R.string.South), text(R.id.headingTextView));

        // Taken before the tick; if the minute turns during the 0.34 s, the shown time is the
        // later one, so either is accepted.
        String before = new SimpleDateFormat("h:mm", Locale.US).format(new Date());
        phone.run(0.34);
        assertTrue(text(R.id.onScreenClockTextView).equals(before)
                || text(R.id.onScreenClockTextView).equals(new SimpleDateFormat("h:mm", Locale.US).format(new Date())));
        assertEquals(new SimpleDateFormat("a", Locale.US).format(new Date()), text(R.id.onScreenAMview));
        // Seconds always show as two digits, 00 to 59.
        assertTrue(text(R.id.onScreenSECview).matches("[0-5]\\d"));

        // In 24 h mode the hours run 00 to 23 and the AM/PM view is hidden.
        DISTIData.setClock24mode(true);
        phone.run(0.34);
        assertTrue(text(R.id.onScreenClockTextView).matches("([01]\\d|2[0-3]):[0-5]\\d"));
        assertEquals(View.INVISIBLE, phone.top().findViewById(R.id.onScreenAMview).getVisibility());
    }

    /** Without new readings (no rotation matrix from a zero gravity) the heading stays. */
    @Test
    public void compassKeepsItsHeadingWithoutNewReadings() {
        startHomeWithCompass();
        // Lying flat in this field, the phone reads NorthWest.
        sense(new float[] {0, 0, 9.81f}, new float[] {20, -20, -40});
        assertEquals(string(R.string.NorthWest), text(R.id.headingTextView));
        // Zero gravity gives no rotation matrix, so the heading from the previous reading stays.
        sense(new float[] {0, 0, 0}, new float[] {20, -20, -40});
        assertEquals(string(R.string.NorthWest), text(R.id.headingTextView));
    }

    /**
     * Made per test instance; startHomeWithCompass registers both sensors before Home starts, so
     * Home finds them.
     */
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    private final Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor field = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /** Home on a phone with an accelerometer and a magnetometer. */
    private void startHomeWithCompass() {
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(field);
        DISTIData.nbbArray = new java.util.ArrayList<>();
        phone = Phone.start(HomeActivity.class);
        phone.run(0.2);
    }

    /** One reading of each sensor, then one clock tick. */
    private void sense(float[] gravityValues, float[] fieldValues) {
        // Gravity is sent first, then the field; the 0.34 s tick lets the heading text update.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, gravityValues).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(field, fieldValues).build());
        phone.run(0.34);
    }
}

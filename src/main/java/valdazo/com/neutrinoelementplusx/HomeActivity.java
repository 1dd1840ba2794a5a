/*
 * Runs the main dashboard for a Bluetooth LE controller with six circuits. It scans for a device
 * whose advertised name starts with a stored pattern, connects to it, and enables indications on
 * one control characteristic. It then exchanges framed byte commands with that device. A 333 ms
 * main-thread timer drives all periodic work: the clock, a compass heading from accelerometer and
 * magnetometer readings, a speed timeout, and checkConnection. checkConnection picks which request
 * to send from flags held in DISTIData, then refreshes labels, fault highlights, screen-on state
 * and a wake lock. Incoming pieces are reassembled into frames and passed to
 * SessionController.processInputData. The timer, GATT callbacks and scan callback coordinate only
 * through static fields here and in DISTIData. The link is usable once the device is connected,
 * its services are discovered and its descriptor write succeeds.
 */
package valdazo.com.neutrinoelementplusx;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements three dialog listener interfaces, so positive and negative clicks from any of those
 * dialogs arrive at the same two methods below.
 */
public class HomeActivity extends FragmentActivity implements NbbDialogFragment.NoticeDialogListener, VersionDialogFragment.NoticeDialogListener, PermissionDialogFragment.NoticeDialogListener {
    // Controls the Main View Screen Status

    private static int bufLength, bufPointer; // Length of data, The pointer into the data buffer

    private static final String TAG = "Neutrino Home"; // Debug Tag for logMessage
    /**
     * checkConnection creates the wake lock on the first connected tick, and releases and nulls it
     * when the connection is lost.
     */
    public static PowerManager powerManager; // Used to control screen sleep
    public static PowerManager.WakeLock wakeLock;

    private Context context;

    /**
     * Delivers accelerometer and magnetometer events to sensorEventListener from onResume until
     * onPause.
     */
    private SensorManager sensorManager; // Accelerometer and magnetometer based rotation matrix

    /**
     * Latest raw readings kept between events, so each new reading of one sensor is combined with
     * the last reading of the other.
     */
    private final float[] mGravs = new float[3]; // Accelerometer values
    private final float[] mGeoMags = new float[3]; // Magnetometer values

    /**
     * nameMatch holds the result of the last parseName call and is read right after it by the scan
     * callback; connected makes the Connected text get written once per connection.
     */
    private static boolean locationAccepted, nameMatch, connected;
    /**
     * localNBBindex is the position of a device address in DISTIData.nbbArray; sendNameLoop counts
     * ticks between repeated name requests.
     */
    private static int localNBBindex, sendNameLoop;
    /**
     * Heading in whole degrees from 0 to 360, written by the sensor listener and shifted for
     * screen rotation in updateHeading.
     */
    private static double heading;
    private final float[] mRotationM = new float[16];
    private final float[] mInclinationM = new float[16];
    private final float[] mOrientation = new float[4]; // Azimuth, pitch, roll

    private TextView statusBarVoltageTextView; // Bottom bar text views
    private TextView statusBarHeadingTextView;
    private TextView statusBarElevationTextView;
    private TextView statusBarTemperatureTextView;

    private TextView onScreenAMPMView, onScreenSECView, onScreenSpeedView, onScreenTimeView, onScreenMKPHView; // Clock and Speedo
    private TextView connectionStatus;

    private TextView circuit1NameTextView; // Circuit labels and progress bars
    private ProgressBar circuit1ProgressBar;

    private TextView circuit2NameTextView;
    private ProgressBar circuit2ProgressBar;

    private TextView circuit3NameTextView;
    private ProgressBar circuit3ProgressBar;

    private TextView circuit4NameTextView;
    private ProgressBar circuit4ProgressBar;

    private TextView circuit5NameTextView;
    private ProgressBar circuit5ProgressBar;

    private TextView circuit6NameTextView;
    private ProgressBar circuit6ProgressBar;

    private TimerTask updateTask; // Timer task for exterior updates
    private Timer updateTimer;

    private static Handler timeHandler; // Clock Handler

    // sensors & Bluetooth
    private static BluetoothAdapter BleAdapter; // BLE stuff
    /**
     * One GATT connection at a time: connect creates it, a disconnect closes and nulls it, and the
     * static writeCharacteristic sends through it.
     */
    private static BluetoothGatt BleGatt;
    private static BluetoothManager BleManager;
    /**
     * The frame being reassembled; it is null until the first header arrives and again after an
     * oversized frame is dropped.
     */
    private static byte[] dataBuffer;

    /**
     * REQUEST_ENABLE_BT ties the enable-Bluetooth prompt from setUpBLE to the result handled in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1, REQUEST_CODE_GPS = 123, REQUEST_CODE_BACKGROUND_LOCATION = 124; // Intent request codes

    /**
     * The characteristic every outgoing command is written to; it is set during service discovery,
     * and it is public and static so it can be reached without an instance.
     */
    public static BluetoothGattCharacteristic BleGattCharacteristic;

    /**
     * Address last passed to connect; a later call with the same address reuses the existing GATT
     * object instead of creating a new one.
     */
    private String BleDeviceAddress; // BLE device address index

    /**
     * Parsed once from DISTIData.CHARACTERISTIC_UUID; service discovery and
     * setCharacteristicNotification both compare against it.
     */
    private static final UUID UUID_NEUTRINO_DISTI_CONTROL = UUID.fromString(DISTIData.CHARACTERISTIC_UUID);

    private List<BluetoothGattService> BleGattServices = new ArrayList<>(); // BLE service list
    private List<BluetoothGattCharacteristic> BleCharacteristics = new ArrayList<>(); // BLE characteristic list

    private final FragmentManager fragMan = getSupportFragmentManager(); // For display messages

    /**
     * Bound to the main looper, so homeTimer runs on the UI thread and can touch views directly.
     */
    public final Handler homeHandler = new Handler(Looper.getMainLooper()); // The main timer handler

    /**
     * The tick counts used below (5, 7, 10, 1800, 10800 and the send countdown) are all measured
     * in runs of this 333 ms task.
     */
    final Runnable homeTimer = new Runnable() { // The main status timer for updating Bluetooth connections and cron tasks
        @Override
        public void run() {
            // Reposting before doing the work keeps the period near 333 ms whatever the work below
            // costs, until onPause removes the callback.
            homeHandler.postDelayed(homeTimer, 333);
            updateClock();
            updateHeading();
            updateTickCount();
            checkConnection();
        }
    };

    /**
     * Copies each accelerometer or magnetometer reading, then recomputes the heading from the
     * pair; events from any other sensor type return before the matrix step.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravs, 0, 3);
                    break;
                default:
                    return;
            }
            // When getRotationMatrix returns false the previous heading is kept. The azimuth from
            // getOrientation lies between -pi and pi, so adding 180 degrees maps it onto 0 to 360;
            // for example, -90 degrees becomes 90.
            if (SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags)) {
                SensorManager.getOrientation(mRotationM, mOrientation);
                heading = (Math.round((Math.toDegrees(mOrientation[0]) + 180)));
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Intentionally blank
        }
    };

    /**
     * Each scan result is handled on the main thread, so the nbbArray updates and the call to
     * connect happen there.
     */
    private final BluetoothAdapter.LeScanCallback BleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice BleDevice, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // parseName runs inside this log call and is what sets nameMatch, so this line
                    // must stay before the check below; without it, nameMatch would keep its value
                    // from an earlier record.
                    Log.i(TAG, "Scan Callback " + BleDevice + " RSSI " + rssi + " Name: " + parseName(scanRecord) + " Match " + nameMatch);
                    if(nameMatch) { // Only store devices with matching name
                        // nbbArray holds three entries per device: a display name, the address,
                        // and a connection setting. A new device gets the nameMe string and the
                        // connNO setting.
                        if (DISTIData.nbbArray.contains(BleDevice.getAddress())) {
                            Log.i(TAG, "nbbArray already contains device " + BleDevice);
                        } else {
                            DISTIData.nbbArray.add(getResources().getString(R.string.nameMe));
                            DISTIData.nbbArray.add(BleDevice.getAddress());
                            DISTIData.nbbArray.add(getResources().getString(R.string.connNO));
                            // The Nbb alert is raised only when the low four bits of AlertFlag are
                            // clear. checkConnection shows the dialog when those bits equal 1 and
                            // then sets bit 2, so one dialog appears until initFlags zeroes
                            // AlertFlag.
                            if ((DISTIData.AlertFlag & 15) == 0) {
                                DISTIData.AlertFlag |= 1; // Set Nbb alert
                            }
                        }
                        // indexOf finds the address entry; one past it is the connection setting
                        // and one before it is the name, which becomes nbbIndex for the status
                        // text. For the first stored device the entries sit at 0, 1 and 2, so
                        // localNBBindex is 1, the setting is at 2 and nbbIndex becomes 0.
                        localNBBindex = DISTIData.nbbArray.indexOf(BleDevice.getAddress());
                        // Only a device whose setting equals connYES is connected; a newly added
                        // device has connNO, so it is listed but not connected.
                        if (DISTIData.nbbArray.get(localNBBindex + 1).equals(getResources().getString(R.string.connYES))) { // There is a device set to connect.
                            // Scanning stops only when connect reports that an attempt started;
                            // otherwise the device is tried again on its next advertisement.
                            if(connect(BleDevice.getAddress())) {
                                scanBleDevice(false);
                                DISTIData.nbbIndex = localNBBindex - 1;
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Android delivers these callbacks on a Binder thread rather than the main thread; they reach
     * the timer only through static fields and DISTIData flags.
     */
    private final BluetoothGattCallback BleGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting alone does not make the link usable: discovery leads to
            // onServicesDiscovered, which enables indications, and only a successful descriptor
            // write sets the ready flag.
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discovery: " + BleGatt.discoverServices()); // Attempts to discover services after successful connection.
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                // On disconnect the handshake flags are cleared and the GATT object is closed.
                // BleScanning is then forced false, so scanBleDevice(true) starts a fresh scan
                // session instead of toggling the old one.
                DISTIData.setBleReadyFlag(false);
                initFlags();
                if(BleGattServices != null) {
                    BleGattServices.clear();
                    BleCharacteristics = null;
                    // After close, nulling BleGatt makes writeCharacteristic log and skip until
                    // connect creates a new connection.
                    BleGatt.close();
                    BleGatt = null;
                }
                DISTIData.BleScanning = false;
                scanBleDevice(true);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onServicesDiscovered received: " + status + " " + gatt.getService(UUID.fromString(DISTIData.SERVICE_UUID)));
                // BleGattCharacteristic is left on the control characteristic, or on the last one
                // walked when none matches. Only the control UUID gets notifications, and the break
                // leaves both loops.
                BleGattServices = getSupportedGattServices();
                services:
                for(BluetoothGattService g : BleGattServices) {
                    BleCharacteristics = g.getCharacteristics();
                    for(BluetoothGattCharacteristic c : BleCharacteristics) {
                        BleGattCharacteristic = c;
                        if (UUID_NEUTRINO_DISTI_CONTROL.equals(BleGattCharacteristic.getUuid())) {
                            setCharacteristicNotification(BleGattCharacteristic, true);
                            break services;
                        }
                    }
                }
            }
            else {
                Log.i(TAG, "onServicesDiscovered Failed: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // One frame may be split over several notifications; each piece is appended to
            // dataBuffer until the announced length is reached.
            final byte[] b = characteristic.getValue();
            if ((b != null) && (b.length > 0)) {
                // A frame starts when a notification begins with the two sync bytes 0xBD 0xDB;
                // the third byte is the total frame length, header included.
                if((b.length >= 3) && (b[0] == SessionController.SYNC_BYTE_1) && (b[1] == SessionController.SYNC_BYTE_2))  {
                    // The length byte is read as unsigned: 0x11 gives 17, and 0x90 gives 144
                    // rather than -112. A new header always restarts reassembly and drops any
                    // partial frame.
                    bufLength = b[2];
                    bufLength &= 255;
                    bufPointer=0;
                    // A fresh array is made for each frame, so a frame already passed to
                    // processInputData is not overwritten by later pieces.
                    dataBuffer = new byte[bufLength];
                }
                // Pieces that arrive before any header, or after an oversized frame was dropped,
                // are ignored because dataBuffer is null.
                if(dataBuffer != null) {
                    if (b.length > (dataBuffer.length - bufPointer)) { // Frame exceeds announced length: discard it
                        Log.i(TAG, "Notification data exceeds frame length " + bufLength);
                        dataBuffer = null;
                        bufPointer = 0;
                        return;
                    }
                    // The length check above guarantees room, so this copy stays inside
                    // dataBuffer.
                    for (int i = 0; i < b.length; i++) {
                        dataBuffer[bufPointer++] = b[i];
                    }
                    // Example: a 25-byte frame arriving in pieces of 20 and 5 bytes moves
                    // bufPointer to 20, then 25, and only the second piece triggers processing.
                    // The buffer then stays full, so a later piece without a header fails the
                    // length check and is dropped.
                    if(bufPointer == bufLength) {
                        SessionController.processInputData(dataBuffer);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A successful write is the last handshake step; once the ready flag is set,
            // checkConnection starts sending the requests queued by setFlags. A failed write
            // clears the handshake flags instead.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                DISTIData.setBleReadyFlag(true);
            }
            else {
                DISTIData.setBleReadyFlag(false);
                initFlags();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        statusBarVoltageTextView = findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = findViewById(R.id.headingTextView);
        statusBarElevationTextView = findViewById(R.id.altitudeTextView);
        statusBarTemperatureTextView = findViewById(R.id.temperatureTextView);

        onScreenAMPMView = findViewById(R.id.onScreenAMview);
        onScreenSECView = findViewById(R.id.onScreenSECview);
        onScreenSpeedView = findViewById(R.id.onScreenSpeedTextView);
        onScreenTimeView = findViewById(R.id.onScreenClockTextView);
        onScreenMKPHView = findViewById(R.id.speedUnitTextView);
        connectionStatus = findViewById(R.id.connectionStatus);

        // The status bar shows the stored DISTIData values at once instead of waiting for the
        // first tick.
        statusBarHeadingTextView.setText(DISTIData.getHeadingString());
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        onScreenSpeedView.setText("0.0");

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        context = SessionController.context();
        setUpBLE();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running scan so the scan callback does not stay registered with the adapter.
        scanBleDevice(false);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor updates and the main timer. connected is cleared so the Connected text is
        // written again on the first ready tick after resuming.
        sensorManager.unregisterListener(sensorEventListener);
        homeHandler.removeCallbacks(homeTimer);
        connected = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep-screen-on is cleared on every resume; checkConnection adds it back only while the
        // link is ready.
        if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        homeHandler.postDelayed(homeTimer, 333);
        // The circuit views are bound here before checkFaults reads them; the timer posted above
        // first runs 333 ms later, after this method returns.
        setCircuitNamesAndProgress();
        checkFaults();

        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI); // update and maintain accelerometer readings
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI); // update and maintain magnetometer readings
        // Resetting the counter gives a fresh seven-tick window before upDateLocations clears the
        // displayed speed.
        DISTIData.SpeedCounter = 0;
    }

    /**
     * In 24-hour mode the time is formatted as HH:mm and the AM/PM label is hidden; otherwise it
     * uses h:mm and shows the marker. Seconds always come from a separate ss format, and Locale.US
     * keeps the digits and the AM/PM text independent of the device locale.
     */
    private void updateClock() {
        if(DISTIData.isClock24mode()) { // 24 Hour mode
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.US);
            onScreenTimeView.setText(dateFormat.format(new Date()));
            onScreenAMPMView.setVisibility(View.INVISIBLE);
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm", Locale.US);
            onScreenTimeView.setText(dateFormat.format(System.currentTimeMillis()));
            dateFormat = new SimpleDateFormat("a", Locale.US);
            onScreenAMPMView.setText(dateFormat.format(System.currentTimeMillis()));
            onScreenAMPMView.setVisibility(View.VISIBLE);
        }
        SimpleDateFormat sec = new SimpleDateFormat("ss", Locale.US);
        onScreenSECView.setText(sec.format(System.currentTimeMillis()));
    }

    /**
     * Turns the sensor heading into one of eight compass names, each covering 45 degrees centred
     * on its direction.
     */
    private void updateHeading() {
        // Rotation is read on every tick, so turning the device changes the offset on the next
        // update.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display == null) {
            return;
        }

        // The raw heading is shifted for display rotation: 90 degrees for reverse landscape and
        // 270 otherwise. One subtraction brings the result back below 360. The shift goes into a
        // local copy, so the sensor heading is not turned again on the next tick.
        double heading = HomeActivity.heading;
        // Example: a sensor heading of 100 becomes 190 (South) in reverse landscape; in any other
        // rotation it becomes 370, then 10 (North).
        if(display.getRotation() == Surface.ROTATION_270) {
            heading += 90;
        } else {
            heading += 270;
        }
        if (heading >= 360) { // Normalize to 0 - 360
            heading = heading - 360;
        }

        // North wraps around zero: above 337.5, or from 0 up to 22.5. Each later band is open
        // below and closed above, so 22.5 is North and 67.5 is NorthEast.
        if((heading > 337.5 ) || ((heading >= 0) && (heading <= 22.5 ))) {
            statusBarHeadingTextView.setText(getResources().getString(R.string.North));
        } else if(( heading > 22.5 ) && ( heading <= 67.5 )) {
            statusBarHeadingTextView.setText(getResources().getString(R.string.NorthEast));
        } else if(( heading > 67.5 ) && ( heading <= 112.5 )) {
            statusBarHeadingTextView.setText(getResources().getString(R.string.East));
        } else if(( heading > 112.5 ) && ( heading <= 157.5 )) {
            statusBarHeadingTextView.setText(getResources().getString(R.string.SouthEast));
        } else if(( heading > 157.5 ) && ( heading <= 202.5 )) {
            statusBarHeadingTextView.setText(getString(R.string.South));
        } else if(( heading > 202.5 ) && ( heading <= 247.5 )) {
            statusBarHeadingTextView.setText(getResources().getString(R.string.SouthWest));
        } else if(( heading > 247.5 ) && ( heading <= 292.5 )) {
            statusBarHeadingTextView.setText(getResources().getString(R.string.West));
        } else {
            statusBarHeadingTextView.setText(getResources().getString(R.string.NorthWest));
        }
    }

    /**
     * Runs on every tick. While the ready flag is set, it updates the status text, writes at most
     * two commands (one from each chain below), refreshes labels and faults, and holds the screen
     * on and a wake lock. Otherwise it shows the no-connection state once. Both paths end with the
     * scan restart counter.
     */
    private void checkConnection() { // Determines responsiveness when reading updates
        upDateLocations();
        // A value of 1 means the alert was raised but not yet shown; adding bit 2 makes it 3, so
        // the dialog is not shown again on later ticks.
        if((DISTIData.AlertFlag & 15) == 1) { // Nbb alert
            showNbbAlert();
            DISTIData.AlertFlag |= 2; // Set bit for Nbb alert on screen
        }
        // The ready flag comes from onDescriptorWrite, which runs after BleGattCharacteristic was
        // set during discovery.
        if(DISTIData.isBleReadyFlag()) {
            if(!DISTIData.isSendNameReceivedFlag()) { // Distichain name not received.
                // nbbIndex points at the device's name entry in nbbArray; the scan callback sets
                // it when a connection attempt starts.
                connectionStatus.setText(String.format(getResources().getString(R.string.connecting) + " %s", DISTIData.nbbArray.get(DISTIData.nbbIndex)));
                connectionStatus.setTextColor(getResources().getColor(R.color.Yellow));
                // The test uses a post-increment: starting from 0, it first passes on the eleventh
                // tick, so the name request repeats about every 3.7 s until the name reply flag is
                // set.
                if(sendNameLoop++ >= 10) {
                    DISTIData.setSendNameFlag(true);
                    sendNameLoop = 0;
                }
            }
            else {
                // connected is cleared on pause and when the link is lost, so the green Connected
                // text is set once for each connection.
                if(!connected) { // One time...
                    connectionStatus.setText(String.format(getResources().getString(R.string.connected) + " %s", DISTIData.nbbArray.get(DISTIData.nbbIndex)));
                    connectionStatus.setTextColor(getResources().getColor(R.color.Green));
                    connected = true;
                }
            }
            // allReadySentCnt is a countdown in ticks, reloaded with DISTIData.sentCount after
            // each request; new commands wait until it reaches zero. The save commands below do
            // not reload it, so the next tick may send again.
            if(DISTIData.allReadySentCnt != 0) { // Used to give system breathing room
                DISTIData.allReadySentCnt--;
            }
            if(DISTIData.allReadySentCnt == 0) {
                if(DISTIData.isSendNameFlag()) {
                    // Every command frame is laid out as sync, sync, total length, command code,
                    // payload, EOM. The length counts every byte, so a frame with no payload is 5
                    // bytes long.
                    byte[] namesReqMsg = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.CKTNAMESREQCMD.getVal(), SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, namesReqMsg);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    // After the name request, follow-up requests are queued only if they have not
                    // already been sent or answered: the version, the temperature only once the
                    // version is known, and the relay settings together with general store 1.
                    if(!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag()) {
                        DISTIData.setSendVersionReqFlag(true);
                    }
                    if(!DISTIData.isSendTemperatureReqFlag() && !DISTIData.isTemperatureReceivedFlag() && DISTIData.isVersionReceivedFlag()) {
                        DISTIData.setSendTemperatureReqFlag(true);
                    }
                    if(!DISTIData.isProgRelaySentFlag() && !DISTIData.isProgRelayReceivedFlag()) {
                        DISTIData.setSendprogRelayReqFlag(true);
                        DISTIData.setFetchGeneralStore1Flag(true);
                    }
                    DISTIData.setSendNameFlag(false);
                }
                else if(DISTIData.isSendVersionReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    byte[] versionReqMsg ={ SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.VERSIONREQCMD.getVal(), SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, versionReqMsg);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendVersionReqFlag(false);
                    DISTIData.setVersionReqSentFlag(true);
                }
                // This chain runs only while the element-version flag is set, and at most one
                // branch fires per tick, in the order below. When nothing is pending a status
                // request goes out instead, so an idle link polls status whenever the countdown
                // reaches zero.
                if(DISTIData.isVersionElementFlag()) {
                    if (DISTIData.isTemperatureSetPointFlag()) {
                        // Length 17 is the 5 framing bytes plus 12 payload bytes: six set points,
                        // each written high byte then low byte. A set point of 0x01F4 (500)
                        // becomes 0x01, 0xF4.
                        byte[] temperatureControlSaveMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 17, SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, SessionController.EOM };
                        int tempSetPointIndex = 4;
                        for (int i = 0; i < 6; i++) {
                            temperatureControlSaveMsg[tempSetPointIndex++] = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) >> 8) & 0xFF);
                            temperatureControlSaveMsg[tempSetPointIndex++] = (byte) (DISTIData.getTemperatureIndexSetPoint(i) & 0xFF);
                        }
                        writeCharacteristic(BleGattCharacteristic, temperatureControlSaveMsg);
                        DISTIData.setTemperatureSetPointFlag(false);
                    } else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                        byte[] temperatureControlSendReqMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.TEMPCTLSENDREQCMD.getVal(), SessionController.EOM };
                        writeCharacteristic(BleGattCharacteristic, temperatureControlSendReqMsg);
                        DISTIData.allReadySentCnt = DISTIData.sentCount;
                        DISTIData.setSendTemperatureReqFlag(false);
                        DISTIData.setTemperatureSetPointSentFlag(true);
                    } else if (DISTIData.isProgRelaySaveFlag()) {
                        // Length 11 is the 5 framing bytes plus one byte for each of the six
                        // relays, stored at offsets 4 to 9.
                        byte[] progRelayMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 11, SessionController.CommandState.PROGRELAYSAVECMD.getVal(), 0, 0, 0, 0, 0, 0, SessionController.EOM };
                        for(int i=0; i<6; i++) {
                            progRelayMsg[i+4] = DISTIData.getProgRelay(i);
                        }
                        writeCharacteristic(BleGattCharacteristic, progRelayMsg);
                        DISTIData.setProgRelaySaveFlag(false);
                    } else if (DISTIData.isSendprogRelayReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                        byte[] progRelayRequestMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.PROGRELAYSENDCMD.getVal(), SessionController.EOM };
                        writeCharacteristic(BleGattCharacteristic, progRelayRequestMsg);
                        DISTIData.allReadySentCnt = DISTIData.sentCount;
                        DISTIData.setSendprogRelayReqFlag(false);
                        DISTIData.setProgRelaySentFlag(true);
                    } else if (DISTIData.isFetchGeneralStore1Flag()) {
                        byte[] generalStore1RequestMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.GENSENDREQCMD1.getVal(), SessionController.EOM };
                        writeCharacteristic(BleGattCharacteristic, generalStore1RequestMsg);
                        DISTIData.allReadySentCnt = DISTIData.sentCount;
                        DISTIData.setFetchGeneralStore1Flag(false);
                    } else if (DISTIData.isVstatFlag()) {
                        byte[] circuitVstatMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.CIRCUITVSTATCMD.getVal(), SessionController.EOM };
                        writeCharacteristic(BleGattCharacteristic, circuitVstatMsg);
                        DISTIData.setVstatFlag(false);
                        DISTIData.allReadySentCnt = DISTIData.sentCount;
                    } else if (DISTIData.isCktMemoryUpdateFlag()) {
                        // Bits 0 to 5 carry the memory flags of circuits 0 to 5, bit 6 the 24-hour
                        // clock, and bit 7 is set when temperature is not Fahrenheit. With
                        // circuits 0 and 2 on, 24-hour mode and Fahrenheit, the byte is 0x01 |
                        // 0x04 | 0x40 = 0x45.
                        byte cktMemFlags = 0;
                        byte bitFlag = 1;
                        int i=0;
                        do {
                            if (DISTIData.isCircuitMemoryFlag(i)) {
                                cktMemFlags |= bitFlag;
                            }
                            bitFlag <<= 1;
                            i++;
                        } while (i<6);
                        if (DISTIData.isClock24mode()) {
                            cktMemFlags |= (byte)0x40;
                        }
                        if (!DISTIData.istempFahrenheit()) {
                            cktMemFlags |= (byte) 0x80;
                        }
                        byte[] cktMemMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.CKTMEMFLAGSCMD.getVal(), 0, SessionController.EOM };
                        cktMemMsg[4] = cktMemFlags;
                        writeCharacteristic(BleGattCharacteristic, cktMemMsg);
                        DISTIData.setCktMemoryUpdateFlag(false);
                    } else if (DISTIData.isCktPWMUpdateFlag()) {
                        // Same layout for the PWM flags: bits 0 to 5 per circuit, bit 6 set in
                        // elevation mode, bit 7 set for miles per hour.
                        byte cktPwmFlags = 0;
                        byte bitFlag = 1;
                        int i=0;
                        do {
                            if (DISTIData.isCircuitPWMFlag(i)) {
                                cktPwmFlags |= bitFlag;
                            }
                            bitFlag <<= 1;
                            i++;
                        } while (i<6);
                        if (DISTIData.isElevationMode()) {
                            cktPwmFlags |= (byte) 0x40;
                        }
                        if (DISTIData.isMilesPerHour()) {
                            cktPwmFlags |= (byte) 0x80;
                        }
                        byte[] cktPwmMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.CKTPWMFLAGSCMD.getVal(), 0, SessionController.EOM };
                        cktPwmMsg[4] = cktPwmFlags;
                        writeCharacteristic(BleGattCharacteristic, cktPwmMsg);
                        DISTIData.setCktPWMUpdateFlag(false);
                    } else if (DISTIData.isGeneralStore1Flag()) {
                        int storeIndex = 4;
                        byte[] generalStore1SaveMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 17, SessionController.CommandState.GENSAVEREQCMD1.getVal(),
                                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, SessionController.EOM };
                        for (int i=0; i<6; i++) {
                            // Each store value is sent high byte first; masking with 0xFF00 before
                            // the shift keeps only bits 8 to 15, so 0x1234 gives 0x12 then 0x34.
                            generalStore1SaveMsg[storeIndex++] = (byte)((DISTIData.generalStore1[i] & 0xFF00) >> 8);
                            generalStore1SaveMsg[storeIndex++] = (byte)(DISTIData.generalStore1[i] & 0xFF);
                        }
                        writeCharacteristic(BleGattCharacteristic, generalStore1SaveMsg);
                        DISTIData.setGeneralStore1Flag(false);
                    } else {
                        requestStatusUpdate();
                    }
                    // dbCheckLoop counts only ticks that reach this chain, so 1800 of them equal
                    // ten minutes only if the countdown is at zero on each tick. Once both
                    // temperature and relay data have been received, their flags are reset so both
                    // are requested again, and DbCheckFlag is raised.
                    DISTIData.dbCheckLoop++;
                    if(DISTIData.dbCheckLoop >= 1800) { // Approx 10 mins.
                        DISTIData.dbCheckLoop = 0;
                        if(DISTIData.isProgRelayReceivedFlag() && DISTIData.isTemperatureReceivedFlag()) {
                            DISTIData.setTemperatureSetPointSentFlag(false);
                            DISTIData.setTemperatureReceivedFlag(false);
                            DISTIData.setSendTemperatureReqFlag(true);
                            DISTIData.setProgRelaySentFlag(false);
                            DISTIData.setProgRelayReceivedFlag(false);
                            DISTIData.setSendprogRelayReqFlag(true);
                            DISTIData.setDbCheckFlag(true);
                        }
                    }
                }
            }
            // Labels are redrawn only after a reply marks new data, not on every tick.
            if(DISTIData.isUpdateReceivedFlag()) {
                upDateLabels();
                DISTIData.setUpdateReceivedFlag(false);
            }
            // checkFaults runs on every ready tick; its visibility toggles make faulted labels
            // blink, each phase lasting one tick.
            checkFaults();
            if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Prevent device from sleeping while remaining active
            }
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // One ten-minute partial wake lock, not reference counted, is taken again on every
            // connected tick, which restarts its ten minutes.
            if(wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NeutrinoPlus:NeutrinoProWakelockTag");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

            // The version alert is shown once when a version arrives without the element flag;
            // value 16 in the high nibble of AlertFlag blocks repeats until initFlags clears it.
            if(DISTIData.isVersionReceivedFlag() && ( !DISTIData.isVersionElementFlag() && ((DISTIData.AlertFlag & 240) == 0) )) {
                showVersionAlert();
                DISTIData.AlertFlag |= 16;
            }
        } else {
            // The branch only has to run again when the shown text differs.
            if(!getResources().getString(R.string.noConnection).contentEquals(connectionStatus.getText())) {
                connectionStatus.setText(getResources().getString(R.string.noConnection));
                connectionStatus.setTextColor(getResources().getColor(R.color.Red));
                connected = false;
                if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                // Because the lock is not reference counted, one release frees it however many
                // times it was acquired.
                if(wakeLock != null) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }
        // While a scan session is active, every fifth tick (about 1.7 s) calls
        // scanBleDevice(true). With BleScanning already set, that call stops the radio scan if it
        // is running and starts it if not, so scanning alternates roughly 1.7 s on and 1.7 s off.
        if(DISTIData.BleScanning) {
            if(++DISTIData.scanLoopCount == 5) {
                scanBleDevice(true);
            }
        }
    }

    /**
     * The views are looked up on every resume before upDateLabels fills them; checkFaults and the
     * timer rely on these fields being set first.
     */
    private void setCircuitNamesAndProgress() { // Match textViews to elements in layout
        circuit1NameTextView = findViewById(R.id.circuit1NameTextView);
        circuit1ProgressBar = findViewById(R.id.circuit1ProgressBar);

        circuit2NameTextView = findViewById(R.id.circuit2NameTextView);
        circuit2ProgressBar = findViewById(R.id.circuit2ProgressBar);

        circuit3NameTextView = findViewById(R.id.circuit3NameTextView);
        circuit3ProgressBar = findViewById(R.id.circuit3ProgressBar);

        circuit4NameTextView = findViewById(R.id.circuit4NameTextView);
        circuit4ProgressBar = findViewById(R.id.circuit4ProgressBar);

        circuit5NameTextView = findViewById(R.id.circuit5NameTextView);
        circuit5ProgressBar = findViewById(R.id.circuit5ProgressBar);

        circuit6NameTextView = findViewById(R.id.circuit6NameTextView);
        circuit6ProgressBar = findViewById(R.id.circuit6ProgressBar);

        upDateLabels();
    }

    /**
     * Reloading the countdown limits polling to one request every sentCount ticks; with sentCount
     * at 3, that is about once a second.
     */
    private void requestStatusUpdate() { // Request a status update: replies will be handled asynchronously
        byte[] statusRequestMsg = { SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.STATUSREQCMD.getVal(), SessionController.EOM };
        writeCharacteristic(BleGattCharacteristic, statusRequestMsg);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }

    /**
     * Called on every tick. SpeedCounter counts ticks since it was last zeroed; at 7, about 2.3 s,
     * the shown speed is cleared to 0.0 and speedHex to 0.
     */
    private void upDateLocations() {
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        DISTIData.SpeedCounter++;
        if(DISTIData.SpeedCounter >= 7) { // Timed out
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }
        onScreenSpeedView.setText(DISTIData.SpeedString);
        onScreenMKPHView.setText(DISTIData.isMilesPerHour() ? "MPH" : "KPH");
    }

    /**
     * Indexes 0 to 5 map to circuits 1 to 6.
     */
    private void upDateLabels() { // Updates labels and progress bars based on DISTIData
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
    }

    /**
     * 10800 ticks of 333 ms is about 3596 s, roughly one hour; then the counter restarts and
     * CalculateSunSet is set.
     */
    private void updateTickCount() { // Called every 333mS
        DISTIData.tickCount++;
        if(DISTIData.tickCount >= 10800) { // Approx. 1 hour
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }

    /**
     * Clears the handshake flags so a new connection repeats the name, version, temperature and
     * relay exchanges; it is called on disconnect and after a failed descriptor write. Zeroing
     * AlertFlag re-arms both alert dialogs.
     */
    private void initFlags() {
        DISTIData.setSendNameReceivedFlag(false);
        DISTIData.setVersionReceivedFlag(false);
        DISTIData.setVersionReqSentFlag(false);
        DISTIData.setSendVersionReqFlag(false);
        DISTIData.setTemperatureSetPointSentFlag(false);
        DISTIData.setTemperatureReceivedFlag(false);
        DISTIData.setSendTemperatureReqFlag(false);
        DISTIData.setProgRelayReceivedFlag(false);
        DISTIData.setProgRelaySentFlag(false);
        DISTIData.setSendprogRelayReqFlag(false);
        DISTIData.setVersionElementFlag(false);
        DISTIData.setStatusReceivedFlag(false);
        DISTIData.AlertFlag = 0;
    }

    /**
     * Queues the first requests for a new connection. It is called before the descriptor write
     * completes, so the requests are waiting when the ready flag turns on; resetting sendNameLoop
     * restarts the name retry interval.
     */
    private void setFlags() {
        DISTIData.setSendNameFlag(true);
        DISTIData.setSendVersionReqFlag(true);
        DISTIData.setSendTemperatureReqFlag(true);
        DISTIData.setSendprogRelayReqFlag(true);
        sendNameLoop = 0;
    }

    /**
     * The six circuit handlers pass 1 to 6 to setSwitchState before opening the circuit screen.
     */
    public void goToCircuit1Preferences(View view) {
        DISTIData.setSwitchState(1);
        startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
    }

    public void goToCircuit2Preferences(View view) {
        DISTIData.setSwitchState(2);
        startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
    }

    public void goToCircuit3Preferences(View view) {
        DISTIData.setSwitchState(3);
        startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
    }

    public void goToCircuit4Preferences(View view) {
        DISTIData.setSwitchState(4);
        startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
    }

    public void goToCircuit5Preferences(View view) {
        DISTIData.setSwitchState(5);
        startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
    }

    public void goToCircuit6Preferences(View view) {
        DISTIData.setSwitchState(6);
        startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
    }

    public void goToAppPreferences(View view) {
        startActivity(new Intent(HomeActivity.this, EnvironmentalSettingsActivity.class));
    }

    public void goToCompositeView(View view) {
        startActivity(new Intent(HomeActivity.this, CircuitStatusActivity.class));
    }

    /**
     * faultStatus holds two bits per circuit. For circuit n, bit 2(n-1) marks a steady fault and
     * bit 2(n-1)+1 a blinking one; either turns the name red. Bits 12 and 13 do the same for the
     * voltage text. Example: 0x0008 sets circuit 2's blink bit, so that label turns red and
     * toggles visibility on each call.
     */
    private void checkFaults() { // Highlights label
        short faultStatus = DISTIData.getFaultStatus();
        if((faultStatus & 3) != 0) { // Circuit 1
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faultStatus & 2) != 0) { // Blink
                if(circuit1NameTextView.getVisibility() == View.VISIBLE) {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else if(circuit1NameTextView.getVisibility() == View.INVISIBLE) {
                circuit1NameTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit1NameTextView.setVisibility(View.VISIBLE);
        }

        if((faultStatus & 12) != 0) { // Circuit 2
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faultStatus & 8) != 0) { // Blink
                if(circuit2NameTextView.getVisibility() == View.VISIBLE) {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else if(circuit2NameTextView.getVisibility() == View.INVISIBLE) {
                circuit2NameTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit2NameTextView.setVisibility(View.VISIBLE);
        }

        if((faultStatus & 48) != 0) { // Circuit 3
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faultStatus & 32) != 0) { // Blink
                if(circuit3NameTextView.getVisibility() == View.VISIBLE) {
                    circuit3NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else if(circuit3NameTextView.getVisibility() == View.INVISIBLE) {
                circuit3NameTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit3NameTextView.setVisibility(View.VISIBLE);
        }

        if((faultStatus & 192) != 0) { // Circuit 4
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faultStatus & 128) != 0) { // Blink
                if(circuit4NameTextView.getVisibility() == View.VISIBLE) {
                    circuit4NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else if(circuit4NameTextView.getVisibility() == View.INVISIBLE) {
                circuit4NameTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit4NameTextView.setVisibility(View.VISIBLE);
        }

        if((faultStatus & 768) != 0) { // Circuit 5
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faultStatus & 512) != 0) { // Blink
                if(circuit5NameTextView.getVisibility() == View.VISIBLE) {
                    circuit5NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else if(circuit5NameTextView.getVisibility() == View.INVISIBLE) {
                circuit5NameTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit5NameTextView.setVisibility(View.VISIBLE);
        }

        if((faultStatus & 3072) != 0) { // Circuit 6
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faultStatus & 2048) != 0) { // Blink
                if(circuit6NameTextView.getVisibility() == View.VISIBLE) {
                    circuit6NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            }
            else if(circuit6NameTextView.getVisibility() == View.INVISIBLE) {
                circuit6NameTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit6NameTextView.setVisibility(View.VISIBLE);
        }

        if((faultStatus & 12288) != 0) { // Voltage alert
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faultStatus & 8192) != 0) { // Blink
                if(statusBarVoltageTextView.getVisibility() == View.VISIBLE) {
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
                }
            }
            else {
                statusBarVoltageTextView.setVisibility(View.VISIBLE);
            }
        }
        else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
    }

    private void showNbbAlert() {
        final DialogFragment msgDialog = new NbbDialogFragment();
        msgDialog.show(fragMan, "Alert Dialog Fragment");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Positive and negative clicks from all three dialog types end in these two methods, which
        // only record locationAccepted.
        Log.i(TAG, "Okay Detected.");
        locationAccepted = true;
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        locationAccepted = false;
    }

    private void showVersionAlert() {
        final DialogFragment msgDialog = new VersionDialogFragment();
        msgDialog.show(fragMan, "Alert Dialog Fragment");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Bluetooth switched on at the request in setUpBLE: set up again, so scanning starts.
        if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            setUpBLE();
        }
    }

    // BLE section start
    private void setUpBLE() {
        BleManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BleAdapter = BleManager.getAdapter();
        // A missing or disabled adapter asks the user to enable Bluetooth; scanning starts from
        // onActivityResult once it is on.
        if((BleAdapter == null) || (!BleAdapter.isEnabled())) {
            Intent enableBT_Intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBT_Intent, REQUEST_ENABLE_BT);
        } else if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No BLE Support.", Toast.LENGTH_LONG).show();
        } else if(DISTIData.isBleReadyFlag()) { // Bluetooth is set up.
            scanBleDevice(false);
        } else {
            scanBleDevice(true);
        }
    }

    /**
     * BleScanning marks a scan session and BleScanOn whether the radio scan is running right now.
     * Enabling starts a session only when none is active and the link is not ready; otherwise it
     * flips the radio scan on or off, which the tick counter in checkConnection uses to cycle
     * scanning. Disabling ends a session only if one is active.
     */
    private void scanBleDevice(boolean enable) {
        if(enable) {
            if((!DISTIData.BleScanning) && (!DISTIData.isBleReadyFlag()))  {
                BleAdapter.startLeScan(BleScanCallback);
                DISTIData.BleScanning = true;
                DISTIData.BleScanOn = true;
                DISTIData.scanLoopCount = 0;
            }
            else {
                if(DISTIData.BleScanOn) {
                    BleAdapter.stopLeScan(BleScanCallback);
                    DISTIData.BleScanOn = false;
                }
                else {
                    BleAdapter.startLeScan(BleScanCallback);
                    DISTIData.BleScanOn = true;
                }
                DISTIData.scanLoopCount = 0;
            }
        }
        else if(DISTIData.BleScanning) {
            BleAdapter.stopLeScan(BleScanCallback);
            DISTIData.BleScanning = false;
            DISTIData.BleScanOn = false;
            DISTIData.scanLoopCount = 0;
        }
    }

    /**
     * Returns true once a connection attempt has started, not once the device is connected; the
     * outcome arrives in onConnectionStateChange. For the same address with a live GATT object,
     * the existing object is reused through BleGatt.connect.
     */
    private boolean connect(String address) {
        if((BleAdapter == null) || (address == null))
            return false;
        if((BleDeviceAddress != null) && (address.equals(BleDeviceAddress)) && (BleGatt != null)) {
            return BleGatt.connect();
        }
        BluetoothDevice device = BleAdapter.getRemoteDevice(address);
        if(device == null) {
            return false;
        }
        // With autoConnect false, the connection is attempted directly now rather than waiting in
        // the background for the device.
        BleGatt = device.connectGatt(this, false, BleGattCallback); // autoConnect false.
        BleDeviceAddress = address;
        return true;
    }

    /**
     * Static, so it needs no instance; writes go through the shared BleGatt and are skipped with a
     * log line while there is no adapter or connection.
     */
    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] values) {
        if((BleAdapter == null) || (BleGatt == null)) {
            Log.i(TAG, "BluetoothAdapter not initialized");
        } else {
            characteristic.setValue(values);
            BleGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Enables local notification delivery, then, for the control characteristic only, writes the
     * client configuration descriptor. The descriptor gets the indication value, and the write
     * completes in onDescriptorWrite, which sets the ready flag. If the descriptor is missing, the
     * handshake stops here and the ready flag stays false.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if((BleAdapter == null) || (BleGatt == null)) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.i(TAG, "Characteristic Notification " + characteristic.getUuid());
        if(!BleGatt.setCharacteristicNotification(characteristic, enabled)) {
            Log.i(TAG, "Enable Notification Failed");
            return;
        }
        if(UUID_NEUTRINO_DISTI_CONTROL.equals(characteristic.getUuid())) {
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT); // * Automatic response
            Log.i(TAG, "Characteristic " + enabled + " Properties " + characteristic.getProperties() + " Permissions " + characteristic.getPermissions());
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(DISTIData.CLIENT_CHARACTERISTIC_CONFIG));
            // setFlags runs before the descriptor write completes, so the first name request is
            // already pending when the ready flag turns on.
            setFlags();
            if(descriptor != null) {
                // Disabling writes two zero bytes, the descriptor's off value.
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : new byte[] {0x00, 0x00});
                BleGatt.writeDescriptor(descriptor);
                Log.i(TAG, "Characteristic Descriptor " + descriptor.getUuid());
            } else {
                Log.i(TAG, "Characteristic Descriptor = null");
            }
        }
    }

    /**
     * Returns null without a GATT connection; otherwise returns the services found by the last
     * discovery.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        if(BleGatt == null) {
            return null;
        }
        return BleGatt.getServices();
    }

    /**
     * Produces two lowercase hex digits per byte, with a leading zero below 0x10: {0x0A, 0xFF}
     * gives 0aff.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer sBuffer = new StringBuffer();
        for(byte b : bytes) {
            int v = b & 0xFF;
            if(v < 0x10) {
                sBuffer.append("0");
            }
            sBuffer.append(Integer.toHexString(v));
        }
        return sBuffer.toString();
    }

    /**
     * Walks the advertising record as length-type-data fields, where the length byte counts the
     * type byte plus the data. Only the first shortened (0x08) or complete (0x09) local name field
     * is read. As a side effect it sets nameMatch to whether that name starts with
     * DISTIData.nameMatchArray, and it returns the name as a String, or null when no name field is
     * found.
     */
    private String parseName(byte[] scanRecord){
        byte[] name = null;
        String bName = null;
        int offset = 0;
        nameMatch = false;

        // Stopping two bytes short of the end leaves room for the length and type bytes; a zero
        // length ends the walk.
        while(offset<(scanRecord.length-2)){
            // Length and type are read as unsigned, so bytes above 0x7F do not become negative.
            int len = scanRecord[offset++] & 0xFF;
            if(len==0)
                break;
            int type = scanRecord[offset++] & 0xFF;
            if ((len - 1) > (scanRecord.length - offset)) { // Field runs past end of record
                break;
            }
            // Other field types are skipped by their data length, len - 1 bytes; for example, a
            // flags field 02 01 06 moves offset from 0 to 3.
            if((type != 0x08) && (type != 0x09)) {
                offset += (len-1);
                continue;
            }
            name = new byte[len - 1];
            int n = 0;
            // Copies len - 1 data bytes as len counts down to 1.
            while (len-- >1)
                name[n++] = scanRecord[offset++];
            // Compares byte by byte as a prefix: the loop stops at the first mismatch or once
            // every pattern byte has matched, so extra trailing bytes in the name still match.
            for(int i=0; i<name.length; i++) {
                if (name[i] != DISTIData.nameMatchArray[i]) {
                    nameMatch = false;
                    break;
                } else {
                    nameMatch = true;
                    if ((i + 1) >= DISTIData.nameMatchArray.length) {
                        break;
                    }
                }
            }
            if (name.length < DISTIData.nameMatchArray.length) { // A name shorter than the pattern cannot match
                nameMatch = false;
            }
            // new String decodes the bytes with the platform default charset.
            bName = new String(name);
            break;
        }
        return bName;
    }

}

/*
 * Runs a screen for one output circuit. Slider, mode spinner, memory switch and forward/reverse
 * button input become values and flags in the shared DISTIData store, and those become framed byte
 * commands sent through HomeActivity.writeCharacteristic. While the activity is resumed, a
 * main-looper Runnable fires every 333 ms. Each tick refreshes the clock, compass heading, circuit
 * current and speed, then calls checkConnection, which sends at most one pending command, chosen
 * by a fixed flag priority. Input handlers only store values and raise flags, so an edit reaches
 * the device on a later tick. The 1-based circuit number ckt is read in onResume, and every
 * per-circuit DISTIData lookup uses ckt - 1.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class CircuitControlActivity extends Activity {
    private static final String TAG = "Neutrino Slider";
    private static Handler timeHandler;
    private TextView circuitTextView;
    private TextView statusBarVoltageTextView;
    private TextView statusBarHeadingTextView;
    private TextView statusBarTemperatureTextView;
    private TextView statusBarElevationTextView;
    private TextView onScreenTimeView;
    private TextView onScreenSpeedView;
    private TextView onScreenCktDisabled;
    private TextView circuitCurrentTextView;
    private Spinner circuitModeSpinner;
    private Switch circuitMemorySwitch;
    private SeekBar circuitSeekBar;
    private ArrayAdapter<CharSequence> circuitModeAdapter;
    private TimerTask updateTask;
    private Timer updateTimer;
    private SensorManager sensorManager;
    private LinearLayout servoView;
    private LinearLayout sliderView;
    private Button forwardButton;
    private Button reverseButton;
    /**
     * Scratch copy of the seek bar position, read before snapping or stepping it; range 0..100 as
     * the code uses it.
     */
    private int progress;
    /**
     * 1-based circuit shown on screen, loaded from DISTIData.getSwitchState() in onResume; the
     * forward and reverse buttons overwrite it with 4 or 3, and cktSave keeps the loaded value so
     * updateMODE can put it back.
     */
    private int ckt;
    private int cktSave;
    /**
     * Copy of this circuit's generalStore1 word; its low 4 bits hold one of the mode codes
     * declared below, and the upper bits are carried through unchanged when the mode changes.
     */
    private short cktMode;
    /**
     * generalStore1 words for circuits 3 and 4, captured in setNameAndProgress; if one was already
     * in servo mode (low nibble 6), only its high byte is kept. updateMODE writes them back when
     * circuit 4 or 3 leaves servo mode.
     */
    private short cm3Restore;
    private short cm4Restore;
    /**
     * PWM flags of all six circuits captured at resume, indexed 0..5; when a servo pair is broken
     * up, they decide whether the partner circuit keeps its PWM flag. Static, so every instance
     * shares one copy.
     */
    private static final boolean [] pwmRestore = {false, false, false, false, false, false};
    /**
     * Latest accelerometer and magnetometer vectors; each sensor event refreshes one of them, and
     * the orientation is recomputed from both.
     */
    private final float[] mGravs = new float[3];
    private final float[] mGeoMags = new float[3];
    /**
     * 16-element arrays are the 4x4 matrix form that SensorManager.getRotationMatrix accepts;
     * getOrientation fills the first three entries of mOrientation, and index 0 is the azimuth in
     * radians.
     */
    private final float[] mRotationM = new float[16];
    private final float[] mInclinationM = new float[16];
    private final float[] mOrientation = new float[4];
    /**
     * Compass heading in degrees, written by the sensor callback and turned into a label by
     * updateHeading on each tick; static, so it is shared across instances.
     */
    private static double heading = 0;
    /**
     * Upper four bits of this circuit's temperature set point, extracted in setNameAndProgress;
     * CheckAutoMode compares it with Link.
     */
    private byte  autoMode = 0;
    /**
     * True when the shown circuit's current limit is zero (either of circuits 3 and 4 in servo
     * mode); while set, slider steps and button presses are ignored and a release of the seek bar
     * forces it to 0.
     */
    private boolean breakerOFF = false;
    /**
     * True for every mode other than Variable; in that state the seek bar is only ever driven to 0
     * or 100.
     */
    private boolean switched = false;
    private boolean servo = false;
    /**
     * Mode codes stored in the low nibble of generalStore1 words and cktMode. Servo is 6, but the
     * spinner lists servo at position ServoShort (3), so the spinner listener maps position 3 to 6
     * and setNameAndProgress maps 6 back to 3. Link is compared against autoMode, not against the
     * mode nibble.
     */
    public final static short Variable = 0;
    public final static short Switched = 1;
    public final static short Momentary= 2;
    public final static short Flash = 3;
    public final static short FlashInv = 4;
    public final static short Brake = 5;
    public final static short Servo = 6;
    public final static short ServoShort = 3;
    public final static short Link = 7;
    /**
     * Bound to the main looper, so the tick runs on the UI thread and may update views directly.
     */
    public final Handler circuitHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself before doing any work, so the ticks keep coming every 333 ms until onPause
     * removes the callback. checkConnection runs last and relies on the views and speed counter
     * being current.
     */
    final Runnable circuitTimer = new Runnable() {
        @Override
        public void run() {
            circuitHandler.postDelayed(circuitTimer, 333);
            updateClock();
            updateHeading();
            updateCurrent();
            updateTickCount();
            checkConnection();
        }
    };

    /**
     * Receives the two sensors registered in onResume and recomputes the heading whenever either
     * of them reports.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only accelerometer and magnetometer events are copied; any other type returns before
            // the rotation matrix is rebuilt.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravs, 0, 3);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                    break;

                default:
                    return;
            }


            // check rotation matrix found
            if (SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags)) {
                SensorManager.getOrientation(mRotationM, mOrientation);
                // getOrientation gives the azimuth in radians within -pi..pi, so adding 180 after
                // conversion yields 0..360; for example -1.571 rad becomes -90 degrees, stored as
                // 90.
                heading = Math.round(Math.toDegrees(mOrientation [0]) + 180);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    };




    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only binds views and listeners here; nothing is sent and the tick is not started until
        // onResume.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_circuit_control);

        circuitTextView = findViewById(R.id.circuitLabelTextView);
        circuitSeekBar = findViewById(R.id.circuitSeekBar);
        circuitModeSpinner = findViewById(R.id.cktModeSpinner);
        circuitMemorySwitch = findViewById(R.id.circuitMemorySwitch);
        statusBarVoltageTextView = findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = findViewById(R.id.headingTextView);
        statusBarElevationTextView = findViewById(R.id.altitudeTextView);
        statusBarTemperatureTextView = findViewById(R.id.temperatureTextView);
        circuitCurrentTextView = findViewById(R.id.currentText);
        onScreenTimeView = findViewById(R.id.onScreenClockView);
        onScreenSpeedView = findViewById(R.id.onScreenSpeedView);
        onScreenCktDisabled = findViewById(R.id.onScreenCiruitDisabed);
        sliderView = findViewById(R.id.sliderView);
        servoView = findViewById(R.id.servoView);
        forwardButton = findViewById(R.id.forwardButton);
        reverseButton = findViewById(R.id.reverseButton);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only the release of the thumb matters: checkSwitched then snaps the value if needed and
        // stores it for sending.
        circuitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                checkSwitched();
            }
        });
        circuitModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // Spinner positions 0..2 are used directly as mode codes, and position 3 is the
                // servo entry, mapped to Servo (6); picking position 3 therefore calls
                // updateMODE(6).
                int mode = position;
                if(mode == ServoShort)mode = Servo;
                updateMODE(mode);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Writes the memory flag for ckt - 1 and raises the update flag; a later tick sends all
        // six memory flags together in one byte. ckt may have been changed to 3 or 4 by the
        // forward or reverse button.
        circuitMemorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(circuitMemorySwitch.isChecked()){
                    DISTIData.setCircuitMemoryFlag(ckt -1, true);
                } else {
                    DISTIData.setCircuitMemoryFlag(ckt -1, false);
                }
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });
        // Hold-to-run control for circuit 4: press writes 100 to slider index 3, release writes 0,
        // and ckt is set to 4 so the next tick's voltage frame is built for circuit 4. With the
        // breaker off, or for any other action such as a move, it returns false and leaves the
        // event unconsumed.
        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (breakerOFF) {
                    return false;
                }
                ckt = 4;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    DISTIData.setSliderValue(3, (byte) 100);
                    DISTIData.setVoltageValueUpdateFlag(true);
                    forwardButton.setTextColor(getResources().getColor(R.color.White));
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    DISTIData.setSliderValue(3, (byte) 0);
                    DISTIData.setVoltageValueUpdateFlag(true);
                    forwardButton.setTextColor(getResources().getColor(R.color.Gold));
                    return true;
                }
                return false;
            }
        });
        // Mirror of the forward button for circuit 3: slider index 2 goes to 100 on press and 0 on
        // release, and ckt becomes 3.
        reverseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (breakerOFF) {
                    return false;
                }
                ckt = 3;
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    DISTIData.setSliderValue(2, (byte) 100);
                    DISTIData.setVoltageValueUpdateFlag(true);
                    reverseButton.setTextColor(getResources().getColor(R.color.White));
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP){
                    DISTIData.setSliderValue(2, (byte) 0);
                    DISTIData.setVoltageValueUpdateFlag(true);
                    reverseButton.setTextColor(getResources().getColor(R.color.Gold));
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Stops the sensor updates and removes the pending tick. Without the removal, each later
     * onResume would start another self-reposting chain alongside the old one.
     */
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorEventListener);
        circuitHandler.removeCallbacks(circuitTimer);
    }

    /**
     * Order matters: setNameAndProgress sets ckt and servo, which breakerCheck and checkFaults
     * read, before the sensors and the tick start.
     */
    protected void onResume() {
        super.onResume();
        // Keep-screen-on is dropped on every resume; checkConnection adds it back on the first
        // tick that finds the link ready.
        if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0){
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        setNameAndProgress();
        breakerCheck();
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        // First tick fires 333 ms from now, then the Runnable keeps reposting itself.
        circuitHandler.postDelayed(circuitTimer, 333);
        checkFaults();
        // Restarts the speed timeout that upDateLocations counts, so a fresh resume gets the full
        // seven-tick window.
        DISTIData.SpeedCounter = 0;
    }

    /**
     * Turns heading into an eight-point compass label. It adds 90 degrees when the display is
     * rotated 270 and 270 degrees otherwise, then subtracts 360 once. For example, 100 at rotation
     * 0 becomes 370, then 10, which is labelled North. The sum is at most 630, so a single
     * subtraction always brings it below 360.
     */
    private void updateHeading() {
// get display from context
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            // A local copy takes the shift, so the sensor heading is not turned again next tick.
            double heading = CircuitControlActivity.heading;
            if (rotation == Surface.ROTATION_270) {
                heading += 90;
            } else {
                heading += 270;
            }

            if (heading >= 360) {
                heading = heading - 360;
            }

            // Sectors are 45 degrees wide and centred on each point, with the upper bound
            // inclusive: 22.5 is North, 22.6 is NorthEast, and 337.5 falls to the final branch as
            // NorthWest.
            if ((heading > 337.5) || ((heading >= 0) && (heading <= 22.5))) {
                statusBarHeadingTextView.setText(getResources().getString(R.string.North));
            } else if ((heading > 22.5) && (heading <= 67.5)) {
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthEast));
            } else if ((heading > 67.5) && (heading <= 112.5)) {
                statusBarHeadingTextView.setText(getResources().getString(R.string.East));
            } else if ((heading > 112.5) && (heading <= 157.5)) {
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthEast));
            } else if ((heading > 157.5) && (heading <= 202.5)) {
                statusBarHeadingTextView.setText(getResources().getString(R.string.South));
            } else if ((heading > 202.5) && (heading <= 247.5)) {
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthWest));
            } else if ((heading > 247.5) && (heading <= 292.5)) {
                statusBarHeadingTextView.setText(getResources().getString(R.string.West));
            } else {
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthWest));
            }
        }
    }

    /**
     * At 333 ms per tick, 60 * 60 * 3 = 10800 ticks is about 3596 s, roughly an hour, after which
     * a sunset recalculation is requested. The count only advances while this screen's tick is
     * running.
     */
    private void updateTickCount(){
        ++DISTIData.tickCount;
        if(DISTIData.tickCount >= (60 * 60 * 3)){
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }
    /**
     * Normally shows the current for ckt - 1. In servo mode, ckt is whichever direction button was
     * touched last; if the other direction's slider is still non-zero, its current is shown
     * instead, so the readout follows the side that is actually driven.
     */
    private void updateCurrent(){
        // special case for Servo mode
        if(servo && (ckt == 4) && (DISTIData.getSliderValue(2) != 0)) {
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(2));
        } else if(servo && (ckt == 3) && (DISTIData.getSliderValue(3) != 0)) {
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(3));
        } else {
        circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(ckt -1));
        }
    }

    /**
     * Runs on every tick. It always refreshes elevation and speed, but does serial work only while
     * the BLE link is ready and the version flag is set. Then it waits out the reply pause, sends
     * the single highest-priority pending command, refreshes labels after a status update and
     * updates the fault display. While the link is down, it only drops keep-screen-on.
     */
    private void checkConnection() {

        upDateLocations();

        if (DISTIData.isBleReadyFlag() && (DISTIData.isVersionElementFlag())) {

            // Reply pause: request commands set the count to 10, and each tick takes one off, so
            // nothing else is sent for about ten ticks (about 3.3 s). For example, after a status
            // request the count goes 10, 9, ... 1, and the tick that brings it to 0 sends again.
            if(DISTIData.allReadySentCnt != 0){
                --DISTIData.allReadySentCnt;
            }

            if(DISTIData.allReadySentCnt == 0) {

                // Each frame has two fixed lead bytes, a byte equal to the total frame length (6
                // here for a six-byte frame), a command byte from SessionController, the payload
                // and a closing 0xFE. Only the first raised flag in this chain is served per tick;
                // clearing it lets the next flag go on a later tick.
                if (DISTIData.isVoltageValueUpdateFlag()) {

                    byte tempBytes [];
                    // Payload is the stored slider value of the circuit in ckt, sent with that
                    // circuit's voltage-set command.
                    switch (ckt) {
                        case 1:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2,
                                    6, SessionController.CommandState.P1VSETCMD.getVal(),
                                    DISTIData.getSliderValue(0),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 2:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P2VSETCMD.getVal(),
                                    DISTIData.getSliderValue(1),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 3:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P3VSETCMD.getVal(),
                                    DISTIData.getSliderValue(2),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 4:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P4VSETCMD.getVal(),
                                    DISTIData.getSliderValue(3),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 5:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P5VSETCMD.getVal(),
                                    DISTIData.getSliderValue(4),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 6:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P6VSETCMD.getVal(),
                                    DISTIData.getSliderValue(5),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                    }
                    DISTIData.setVoltageValueUpdateFlag(false);

                } else if (DISTIData.isGeneralStore1Flag()) {
                    // Packs the six 16-bit mode words high byte first into payload bytes 4..15.
                    // For example, 0x1206 goes out as 0x12 then 0x06.
                    byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 17,
                            SessionController.CommandState.GENSAVEREQCMD1.getVal(),
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, SessionController.EOM};

                    int cnt = 4;
                    for(int i = 0; i < 6; i++){
                        tempBytes[cnt++] = (byte) ((DISTIData.generalStore1[i] & 0xFF00) >> 8);
                        tempBytes[cnt++] = (byte) (DISTIData.generalStore1[i] & 0x00FF);
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.setGeneralStore1Flag(false);

                } else if (DISTIData.isVstatFlag()) {
                    // A bare request with no payload; the reply is awaited through the 10-tick
                    // pause.
                    final byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5,
                            SessionController.CommandState.CIRCUITVSTATCMD.getVal(),
                            SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.setVstatFlag(false);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                } else if (DISTIData.isCurrentLimitFlag()) {
                    // If a circuit's limit is zero while its slider is non-zero, that slider, the
                    // seek bar and its temperature set point are zeroed and a voltage-0 frame is
                    // sent. The flag stays raised, so on a later tick the slider reads 0 and the
                    // else branch sends the limit and clears the flag. Two ticks therefore serve
                    // one flag.
                    byte tempBytes[];

                    switch (ckt) {
                        case 1:
                            if ((DISTIData.getCurrentLimitBCD(0) == 0) && (DISTIData.getSliderValue(0) != 0)) {
                                DISTIData.setSliderValue(0, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                        SessionController.CommandState.P1VSETCMD.getVal(),
                                        0, SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                                break;
                            } else {
                                // Limit payload is the 16-bit BCD value, high byte first; for
                                // example 0x0150 goes out as 0x01, 0x50.
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7,
                                        SessionController.CommandState.P1CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xFF),
                                        (byte) (DISTIData.getCurrentLimitBCD(0) & 0xFF),
                                        SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                                DISTIData.setCurrentLimitFlag(false);
                                break;
                            }
                        case 2:
                            if ((DISTIData.getCurrentLimitBCD(1) == 0) && (DISTIData.getSliderValue(1) != 0)) {
                                DISTIData.setSliderValue(1, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                        SessionController.CommandState.P2VSETCMD.getVal(),
                                        0, SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            } else {
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7,
                                        SessionController.CommandState.P2CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xFF),
                                        (byte) (DISTIData.getCurrentLimitBCD(1) & 0xFF),
                                        SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 3:
                            if ((DISTIData.getCurrentLimitBCD(2) == 0) && (DISTIData.getSliderValue(2) != 0)) {
                                DISTIData.setSliderValue(2, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                        SessionController.CommandState.P3VSETCMD.getVal(),
                                        0, SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            } else {
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7,
                                        SessionController.CommandState.P3CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xFF),
                                        (byte) (DISTIData.getCurrentLimitBCD(2) & 0xFF),
                                        SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 4:
                            if ((DISTIData.getCurrentLimitBCD(3) == 0) && (DISTIData.getSliderValue(3) != 0)) {
                                DISTIData.setSliderValue(3, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                        SessionController.CommandState.P4VSETCMD.getVal(),
                                        0, SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            } else {
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7,
                                        SessionController.CommandState.P4CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xFF),
                                        (byte) (DISTIData.getCurrentLimitBCD(3) & 0xFF),
                                        SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 5:
                            if ((DISTIData.getCurrentLimitBCD(4) == 0) && (DISTIData.getSliderValue(4) != 0)) {
                                DISTIData.setSliderValue(4, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                        SessionController.CommandState.P5VSETCMD.getVal(),
                                        0, SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            } else {
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7,
                                        SessionController.CommandState.P5CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xFF),
                                        (byte) (DISTIData.getCurrentLimitBCD(4) & 0xFF),
                                        SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        case 6:
                            if ((DISTIData.getCurrentLimitBCD(5) == 0) && (DISTIData.getSliderValue(5) != 0)) {
                                DISTIData.setSliderValue(5, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                        SessionController.CommandState.P6VSETCMD.getVal(),
                                        0, SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            } else {
                                tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7,
                                        SessionController.CommandState.P6CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xFF),
                                        (byte) (DISTIData.getCurrentLimitBCD(5) & 0xFF),
                                        SessionController.EOM};

                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                    }
                } else if (DISTIData.isCircuitNameFlag()) {

                    // 22-byte name frame: command byte at index 3 (set by the switch below), name
                    // bytes from index 4 on, and 0xFE at index 21. A 16-byte name fills indices
                    // 4..19 and leaves index 20 zero.
                    byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 22,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, SessionController.EOM};

                    byte[] tempCircuitNameB = new byte[16];
                    switch (ckt) {
                        case 1:
                            tempCircuitNameB = SessionController.circuitNameToByteArray(0);
                            tempBytes[3] = SessionController.CommandState.CKT1NAMEUPDATECMD.getVal();

                            break;
                        case 2:
                            tempCircuitNameB = SessionController.circuitNameToByteArray(1);
                            tempBytes[3] = SessionController.CommandState.CKT2NAMEUPDATECMD.getVal();

                            break;
                        case 3:
                            tempCircuitNameB = SessionController.circuitNameToByteArray(2);
                            tempBytes[3] = SessionController.CommandState.CKT3NAMEUPDATECMD.getVal();

                            break;
                        case 4:
                            tempCircuitNameB = SessionController.circuitNameToByteArray(3);
                            tempBytes[3] = SessionController.CommandState.CKT4NAMEUPDATECMD.getVal();

                            break;
                        case 5:
                            tempCircuitNameB = SessionController.circuitNameToByteArray(4);
                            tempBytes[3] = SessionController.CommandState.CKT5NAMEUPDATECMD.getVal();

                            break;
                        case 6:
                            tempCircuitNameB = SessionController.circuitNameToByteArray(5);
                            tempBytes[3] = SessionController.CommandState.CKT6NAMEUPDATECMD.getVal();

                            break;
                    }

                    // Copies the circuit name from SessionController into the frame starting at
                    // payload index 4.
                    for (int i = 0; i < tempCircuitNameB.length; i++) {
                        tempBytes[i + 4] = tempCircuitNameB[i];
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.setCircuitNameFlag(false);
                } else if (DISTIData.isCktMemoryUpdateFlag()) {
                    // Builds one flag byte: bits 0..5 are the memory flags of circuits 1..6, 0x40
                    // marks 24-hour clock and 0x80 marks temperature not in Fahrenheit. For
                    // example, memory on for circuits 1 and 3 with a 24-hour clock gives 0x01 |
                    // 0x04 | 0x40 = 0x45.
                    int idx = 0;
                    byte mask = 1;
                    byte cktMemFlags = 0;
                    do {

                        if (DISTIData.isCircuitMemoryFlag(idx)) {
                            cktMemFlags |= mask;
                        }

                        ++idx;
                        mask <<= 1;

                    } while (idx < 6);

                    if (DISTIData.isClock24mode()) {
                        cktMemFlags |= 0x40;
                    }

                    if (!DISTIData.istempFahrenheit()) {
                        cktMemFlags |= 0x80;
                    }

                    byte[] bytesToSend = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                            SessionController.CommandState.CKTMEMFLAGSCMD.getVal(),
                            cktMemFlags, SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, bytesToSend);
                    DISTIData.setCktMemoryUpdateFlag(false);

                } else if (DISTIData.isCktPWMUpdateFlag()) {
                    // Same layout for PWM: bits 0..5 are the PWM flags of circuits 1..6, 0x40 is
                    // elevation mode and 0x80 is miles per hour. For example, PWM on circuits 3
                    // and 4 in miles per hour gives 0x04 | 0x08 | 0x80 = 0x8C.
                    int idx = 0;
                    byte mask = 1;
                    byte cktPwmFlags = 0;
                    do {

                        if (DISTIData.isCircuitPWMFlag(idx)) {
                            cktPwmFlags |= mask;
                        }

                        ++idx;
                        mask <<= 1;

                    } while (idx < 6);

                    if(DISTIData.isElevationMode()){
                        cktPwmFlags |= 0x40;
                    }

                    if(DISTIData.isMilesPerHour()){
                        cktPwmFlags |= 0x80;
                    }

                    byte[] bytesToSend = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                            SessionController.CommandState.CKTPWMFLAGSCMD.getVal(),
                            cktPwmFlags, SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, bytesToSend);
                    DISTIData.setCktPWMUpdateFlag(false);

                } else if (DISTIData.isTemperatureSetPointFlag()) {
                    // Six 16-bit temperature set points, high byte first, in payload bytes 4..15;
                    // the upper nibble of each word is the value setNameAndProgress reads as
                    // autoMode.
                    byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 17,
                            SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal(),
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, SessionController.EOM};
                    int cnt = 4;
                    for(int i = 0; i < 6; i++){
                        tempBytes[cnt++] = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) >> 8) & 0xFF);
                        tempBytes[cnt++] = (byte) (DISTIData.getTemperatureIndexSetPoint(i) & 0xFF);
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.setTemperatureSetPointFlag(false);

                } else if (DISTIData.isSendTemperatureReqFlag() && (DISTIData.isSendNameReceivedFlag())) {
                    byte [] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5,
                            SessionController.CommandState.TEMPCTLSENDREQCMD.getVal(),
                            SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendTemperatureReqFlag(false);
                    DISTIData.setTemperatureSetPointSentFlag(true);

                } else if (DISTIData.isProgRelaySaveFlag()){
                    // One byte per circuit, taken from getProgRelay, in payload bytes 4..9 of the
                    // 11-byte frame.
                    byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 11,
                            SessionController.CommandState.PROGRELAYSAVECMD.getVal(),
                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, SessionController.EOM};
                    for(int i = 0; i < 6; i++){
                        tempBytes[i + 4] = DISTIData.getProgRelay(i);
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.setProgRelaySaveFlag(false);
                } else if (DISTIData.isSendprogRelayReqFlag() && (DISTIData.isSendNameReceivedFlag()) ) {
                    byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5,
                            SessionController.CommandState.PROGRELAYSENDCMD.getVal(),
                            SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendprogRelayReqFlag(false);
                    DISTIData.setProgRelaySentFlag(true);
                } else if (DISTIData.isDelayTimeFlag()) {
                    // Payload is the delay index stored for the circuit in ckt.
                    byte[] tempBytes;
                    switch (ckt) {
                        case 1:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P1TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(0),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 2:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P2TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(1),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 3:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P3TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(2),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 4:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P4TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(3),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 5:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P5TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(4),
                                    SessionController.EOM};

                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                        case 6:
                            tempBytes = new byte[]{SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6,
                                    SessionController.CommandState.P6TSETCMD.getVal(),
                                    DISTIData.getDelayValueIndex(5),
                                    SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                            break;
                    }
                    DISTIData.setDelayTimeFlag(false);
                } else if (DISTIData.isSendNameFlag()) {
                    byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5,
                            SessionController.CommandState.CKTNAMESREQCMD.getVal(),
                            SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    if(!(DISTIData.isVersionReqSentFlag()) && !(DISTIData.isVersionReceivedFlag()) ){
                        DISTIData.setSendVersionReqFlag(true);
                    }
                    DISTIData.setSendNameFlag(false);
                } else {
                    // With nothing pending, a status poll goes out, and its 10-tick pause means an
                    // idle connected screen polls roughly every 3.3 s.
                    requestStatusUpdate();
                }

                // dbCheckLoop advances only on passes that reach the send block, not on every
                // tick. At 1800 passes, if both the relay and temperature data have arrived, their
                // sent and received flags are reset and both requests are raised again, so the
                // chain above re-reads them.
                if(++DISTIData.dbCheckLoop >= 1800){
                    DISTIData.dbCheckLoop = 0;
                    if(DISTIData.isProgRelayReceivedFlag() && (DISTIData.isTemperatureReceivedFlag())){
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

            // Labels and seek bar are refreshed only when a status reply has been flagged, then
            // the flag is cleared so the refresh happens once per reply.
            if (DISTIData.isUpdateReceivedFlag()) {
                upDateLabels();
                DISTIData.setUpdateReceivedFlag(false);
            }
            // Called on every connected tick, so the fault flashing in checkFaults toggles at the
            // tick rate.
            checkFaults();
            // The screen is kept on only while the link is ready and the version flag is set; the
            // else branch drops the flag as soon as either fails.
            if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0){
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Polls the device for status and starts the 10-tick reply pause used by checkConnection.
     */
    private void requestStatusUpdate() {
        byte[] tempBytes = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5,
                SessionController.CommandState.STATUSREQCMD.getVal(),
                SessionController.EOM};
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempBytes);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }

    /**
     * Formats the current time on every tick, as HH:mm:ss in 24-hour mode or h:mm:ss with AM/PM
     * otherwise; Locale.US fixes the AM/PM text and digits.
     */
    private void updateClock() {
        if(DISTIData.isClock24mode()) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            onScreenTimeView.setText(sdf.format(new Date()));
        }else {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a", Locale.US);
            onScreenTimeView.setText(sdf.format(new Date(System.currentTimeMillis())));
        }
    }

    /**
     * Pulls the latest slider value for ckt - 1 and the voltage and temperature strings from
     * DISTIData after a status reply.
     */
    private void upDateLabels() {

        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt-1));
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());


    }

    /**
     * Loads everything the screen needs for the current circuit from DISTIData: ckt and cktSave,
     * seek bar value, switched state, memory switch, names, autoMode, mode word, PWM snapshot,
     * spinner list and status strings. It also captures the circuit 3 or 4 restore word.
     * breakerCheck depends on the ckt and servo values set here.
     */
    private void setNameAndProgress(){

        ckt = DISTIData.getSwitchState();
        cktSave = ckt;
        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
        switched = DISTIData.isCircuitPWMFlag(ckt-1);
        circuitMemorySwitch.setChecked(DISTIData.isCircuitMemoryFlag(ckt -1));
        circuitTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        forwardButton.setText(DISTIData.getCircuitNameSettingString(3));
        reverseButton.setText(DISTIData.getCircuitNameSettingString(2));
        // Clears the low 12 bits and shifts the rest down; for example a set point of 0x7123 gives
        // 0x7000 >> 12 = 7, which equals Link.
        autoMode = (byte) ((DISTIData.getTemperatureIndexSetPoint(ckt -1)& DISTIData.AUTOMODEMASK) >> 12);
        cktMode = DISTIData.generalStore1[ckt - 1];
        for(int i = 0; i < 6; i++){
            pwmRestore[i] = DISTIData.isCircuitPWMFlag(i);
        }
        // Mode nibble 6 marks servo; only then is servo set here.
        if((cktMode & 0x000F) == Servo){
            servo = true;
        }

        // Circuits 3 and 4 get the longer list, which includes the servo entry; the other circuits
        // get the short list.
        if((ckt == 4) || (ckt == 3)) {
            circuitModeAdapter = ArrayAdapter.createFromResource(
                    this, R.array.cktModeArray, R.layout.spinner_item);
        } else {
            circuitModeAdapter = ArrayAdapter.createFromResource(
                    this, R.array.cktModeArrayShort, R.layout.spinner_item);
        }
        circuitModeSpinner.setAdapter(circuitModeAdapter);
        // Servo is shown at spinner position 3, and the listener maps that back to 6; other modes
        // use their nibble as the position directly.
        if(servo) {
            circuitModeSpinner.setSelection(ServoShort, true);
        } else {
            circuitModeSpinner.setSelection(cktMode & 0x000F, true);
        }
        statusBarHeadingTextView.setText(DISTIData.getHeadingString());
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ?  "0.0 MPH" : "0.0 KPH");

        //fix restore mode for switches so they aren't stuck in the servo mode
        if(ckt == 4){
            cm3Restore = DISTIData.generalStore1[2];
            if((DISTIData.generalStore1[2] & 0x000F) == Servo){
                cm3Restore = (short) (cm3Restore & 0xFF00);
            }
        }else if(ckt == 3){
            cm4Restore = DISTIData.generalStore1[3];
            if((DISTIData.generalStore1[3] & 0x000F) == Servo){
                cm4Restore = (short) (cm4Restore & 0xFF00);
            }
        }
    }

    /**
     * Recomputes breakerOFF from the current-limit BCD values and updates the display. In servo
     * mode a zero limit on either circuit 3 or 4 trips it; otherwise only circuit ckt is checked.
     * When tripped, both control panels are dimmed to half alpha and a red warning is shown;
     * otherwise CheckAutoMode decides what the warning text shows.
     */
    private void breakerCheck(){
        breakerOFF = false;
        if(servo){
            servoDisplay(true);
            if((DISTIData.getCurrentLimitBCD(3) == 0) || (DISTIData.getCurrentLimitBCD(2) == 0)) {
                breakerOFF = true;
            }
        }
        else {
            servoDisplay(false);
            if((DISTIData.getCurrentLimitBCD(ckt -1) == 0)) {
                breakerOFF = true;
            }
        }
        if(breakerOFF){
            sliderView.setAlpha(0.5f);
            servoView.setAlpha(0.5f);
        }else {
            sliderView.setAlpha(1.0f);
            servoView.setAlpha(1.0f);
        }
        if(breakerOFF) {
            onScreenCktDisabled.setText(getResources().getString(R.string.breaker_off_warning));
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Red));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
        }else {
            CheckAutoMode();
        }
    }

    /**
     * Applies a mode code to the circuit loaded in onResume: swaps the slider and servo panels,
     * sets switched and the PWM flag, and pairs or unpairs circuits 3 and 4 for servo. It then
     * writes the new low nibble into generalStore1 and raises the store and PWM flags. On later
     * ticks the store frame goes first, because its flag sits earlier in checkConnection's chain,
     * and the PWM byte follows.
     */
    private void updateMODE(int mode){
        // The direction buttons may have left ckt at 3 or 4, so the circuit loaded on resume is
        // restored before any flag is written.
        ckt = cktSave;
        if(mode == Servo){
            servo = true;
            servoDisplay(true);
        }else {
            servo = false;
            servoDisplay(false);
        }
        // Any mode other than Variable snaps the seek bar: 60 becomes 100, while 50 and below
        // become 0, and the snapped value is queued for sending.
        switched = mode != Variable;
        if(switched) {
            progress = circuitSeekBar.getProgress();
            circuitSeekBar.setProgress(progress > 50 ? 100 : 0);
            saveProgress();
            DISTIData.setCircuitPWMFlag(ckt -1, true);
        }else {
            DISTIData.setCircuitPWMFlag(ckt -1, false);
        }
        // Servo on circuit 4 also sets circuit 3's mode nibble to 6 and its PWM flag, so both
        // circuits carry the servo mode. Leaving servo restores circuit 3's saved word; its PWM
        // flag is cleared if the restored mode is Variable or if circuit 3 had no PWM at resume.
        if(ckt == 4){

            if(mode == Servo){
                DISTIData.generalStore1[2] &=  0xFFF0;
                DISTIData.generalStore1[2] |= (mode & 0x000F);
                DISTIData.setCircuitPWMFlag(2, true);

            } else if((DISTIData.generalStore1[2] & 0x000F) == Servo){
                DISTIData.generalStore1[2] = cm3Restore;
                if((DISTIData.generalStore1[2] & 0x000F) == Variable){
                    DISTIData.setCircuitPWMFlag(2, false);
                } else {
                    if(!pwmRestore[2]){
                        DISTIData.setCircuitPWMFlag(2, false);
                    }
                }
            }
        } else if(ckt == 3){
            if(mode == Servo){
                DISTIData.generalStore1[3] &=  0xFFF0;
                DISTIData.generalStore1[3] |= (mode & 0x000F);
                DISTIData.setCircuitPWMFlag(3, true);

            } else if((DISTIData.generalStore1[3] & 0x000F) == Servo){
                DISTIData.generalStore1[3] = cm4Restore;
                if((DISTIData.generalStore1[3] & 0x000F) == Variable){
                    DISTIData.setCircuitPWMFlag(3, false);
                } else {
                    if(!pwmRestore[3]){
                        DISTIData.setCircuitPWMFlag(3, false);
                    }
                }
            }
        }

        // Replaces only the low nibble; for example cktMode 0x0102 with mode 6 becomes 0x0106.
        cktMode &= 0xFFF0;
        cktMode |= (short) (mode & 0x000F);
        DISTIData.generalStore1[ckt-1] = cktMode;
        DISTIData.setCktPWMUpdateFlag(true);
        DISTIData.setGeneralStore1Flag(true);
        breakerCheck();
    }

    /**
     * Shows exactly one of the two control panels: the servo panel when onOFF is true, the slider
     * panel otherwise.
     */
    private void servoDisplay(boolean onOFF){
        if(onOFF){
            sliderView.setVisibility(View.GONE);
            servoView.setVisibility(View.VISIBLE);
        }else {
            servoView.setVisibility(View.GONE);
            sliderView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Steps the seek bar up by 10, capped at 100, then queues the value; for example 85 becomes 95
     * and 92 becomes 100. In switched mode it jumps straight to 100.
     */
    public void incrementSlider(View view) {

        if(breakerOFF) {
            return;
        }

        progress = circuitSeekBar.getProgress();
        if (switched) {
            circuitSeekBar.setProgress(100);
        } else {
            if (progress < 90) {
                circuitSeekBar.setProgress(progress + 10);
            } else {
                circuitSeekBar.setProgress(100);
            }
        }

        saveProgress();
    }

    /**
     * Steps down by 10, floored at 0; for example 15 becomes 5 and 8 becomes 0. In switched mode
     * it goes straight to 0.
     */
    public void decrementSlider(View view) {

        if(breakerOFF) {
            return;
        }

        progress = circuitSeekBar.getProgress();
        if (switched) {
            circuitSeekBar.setProgress(0);
        } else {
            if (progress > 10) {
                circuitSeekBar.setProgress(progress - 10);
            } else {
                circuitSeekBar.setProgress(0);
            }
        }

        saveProgress();
    }

    /**
     * Opens the circuit editor; this activity's onPause then stops the tick until it resumes.
     */
    public void goToSettings(View view) {
        startActivity(new Intent(this, CircuitEditActivity.class));
    }

    /**
     * Opens the environmental settings screen; the tick likewise stops until this activity
     * resumes.
     */
    public void goToAppPreferences(View view) {
        startActivity(new Intent(this, EnvironmentalSettingsActivity.class));
    }


    /**
     * Runs when the user releases the seek bar thumb. In switched mode the release snaps to the
     * nearer end: 50 or above goes to 100 and below 50 goes to 0. With the breaker off the bar is
     * forced to 0. In every case the result is stored and flagged for
     * sending.
     */
    private void checkSwitched() {

        if(!breakerOFF) {
            progress = circuitSeekBar.getProgress();
            if (switched) {
                if (progress >= 50) {
                    circuitSeekBar.setProgress(100);
                } else {
                    circuitSeekBar.setProgress(0);
                }
            }
        }else {
            circuitSeekBar.setProgress(0);
        }
        saveProgress();

    }

    /**
     * Stores the seek bar value for ckt - 1 as a byte (0..100 fits without wrapping) and raises
     * the voltage flag so the next free tick sends it.
     */
    private void saveProgress(){
        DISTIData.setSliderValue(ckt - 1, (byte) circuitSeekBar.getProgress());
        DISTIData.setVoltageValueUpdateFlag(true);
    }

    /**
     * Speed timeout: each tick raises SpeedCounter, and on reaching 7 (about 2.3 s) the shown
     * speed is reset to 0.0 and the counter restarts. The unit suffix follows the miles-per-hour
     * setting.
     */
    private void upDateLocations() {

        statusBarElevationTextView.setText(DISTIData.getElevationString());
        if( ++DISTIData.SpeedCounter >= 7){
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }
        onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? DISTIData.SpeedString + " MPH" : DISTIData.SpeedString + " KPH");
    }

    /**
     * Shows the green relay-controlled notice when autoMode equals Link; otherwise it hides the
     * notice while keeping its layout space.
     */
    private void CheckAutoMode(){
        if(autoMode == Link){
            onScreenCktDisabled.setText(getResources().getString(R.string.relayControlled));
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Green));
            onScreenCktDisabled.setVisibility(View.VISIBLE);
        }else {
            onScreenCktDisabled.setVisibility(View.INVISIBLE);
        }
    }


    /***
     *
     *      0 P1 OC
     *      1 P1 OT
     *      2 P2 OC
     *      3 P2 OT
     *      4 P3 OC
     *      5 P3 OT
     *      6 P4 OC
     *      7 P4 OT
     *      8P5 OC
     *      9 P5 OT
     *      10 P6 OC
     *      11 P6 OT
     *      12 SOLR OV
     *      13 SOLR UV
     *      14 UNCAL
     *      15 RESET
     */

    private void checkFaults(){
        // Reads the 16-bit fault word laid out in the table above: two bits per circuit, then
        // supply over- and under-voltage in bits 12 and 13.
        boolean OT = false;
        boolean OC = false;
        short faults = DISTIData.getFaultStatus();

        // Picks the two fault bits of circuit ckt, bits 2(ckt-1) and 2(ckt-1)+1. Either bit sets
        // OC, and the higher bit also sets OT. For example, with ckt 3 and faults 0x0010, OC is true
        // and OT false, so the label turns red but stays steady.
        switch (ckt){
            case 1:
                if((faults & 0x0003) != 0){ // OT or OC
                    if((faults & 0x0002) !=0){ // OT
                        OT = true;
                    } else { //OC
                        OT = false;
                    }
                    OC = true;
                } else{ // NO OT or OC
                    OT = false;
                    OC = false;
                }
                break;
            case 2:
                if((faults & 0x000C) != 0){
                    if((faults & 0x0008) !=0){
                        OT = true;
                    } else {
                        OT = false;
                    }
                    OC = true;
                } else{
                    OT = false;
                    OC = false;
                }
                break;
            case 3:
                if((faults & 0x0030) != 0){
                    if((faults & 0x0020) !=0){
                        OT = true;
                    } else {
                        OT = false;
                    }
                    OC = true;
                } else{
                    OT = false;
                    OC = false;
                }
                break;
            case 4:
                if((faults & 0x00C0) != 0){
                    if((faults & 0x0080) !=0){
                        OT = true;
                    } else {
                        OT = false;
                    }
                    OC = true;
                } else{
                    OT = false;
                    OC = false;
                }
                break;
            case 5:
                if((faults & 0x0300) != 0){
                    if((faults & 0x0200) !=0){
                        OT = true;
                    } else {
                        OT = false;
                    }
                    OC = true;
                } else{
                    OT = false;
                    OC = false;
                }
            break;
            case 6:
                if((faults & 0x0C00) != 0){
                    if((faults & 0x0800) !=0){
                        OT = true;
                    } else {
                        OT = false;
                    }
                    OC = true;
                } else{
                    OT = false;
                    OC = false;
                }
            break;
        }

        // An over-temperature fault flashes the circuit label by toggling its visibility on each
        // call, which is every 333 ms while connected. Overcurrent alone keeps it visible and red,
        // and no fault restores gold.
        if(OC){
            circuitTextView.setTextColor(getResources().getColor(R.color.Red));
            if(OT){
                if(circuitTextView.getVisibility() == View.VISIBLE){
                    circuitTextView.setVisibility(View.INVISIBLE);
                }else {
                    circuitTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(circuitTextView.getVisibility() == View.INVISIBLE){
                    circuitTextView.setVisibility(View.VISIBLE);
                }
            }
        }else {
            circuitTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuitTextView.setVisibility(View.VISIBLE);
        }

        // Bits 12 and 13 are the supply voltage faults: either one turns the voltage readout red,
        // and bit 13 also makes it flash on each call.
        if((faults & 0x3000) != 0){
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
            if((faults & 0x2000) != 0){
                if(statusBarVoltageTextView.getVisibility() == View.VISIBLE){
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                }else {
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);

                }
            }else {
                if(statusBarVoltageTextView.getVisibility() == View.INVISIBLE){
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
                }
            }
        }else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Opens the composite status screen.
     */
    public void goToCompositeView(View view) {
        startActivity(new Intent(this, CircuitStatusActivity.class));
    }
}

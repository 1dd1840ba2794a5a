/*
 * Shows live status for six circuits of a unit reached over Bluetooth LE, and runs the polling
 * loop that talks to it. All values come from the shared static store DISTIData. onResume fills in
 * names, breaker labels and fault colours once, then a main-thread Handler ticks every 333 ms: it
 * refreshes the currents, counts ticks and, in checkConnection, sends at most one command frame
 * per tick through HomeActivity.writeCharacteristic. Flags in DISTIData choose which frame goes
 * out, and allReadySentCnt spaces request frames apart. Tapping a breaker button stores the
 * circuit number before opening the breaker screen, and onResume reads it back into ckt.
 */
package valdazo.com.neutrinoelementplusx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigInteger;

public class CircuitStatusActivity extends Activity {
    private static final String TAG = "Neutrino";
    /**
     * Name labels for circuits 1 to 6; checkFaults recolours them and makes them blink.
     */
    private TextView circuit1NameTextView;
    private TextView circuit2NameTextView;
    private TextView circuit3NameTextView;
    private TextView circuit4NameTextView;
    private TextView circuit5NameTextView;
    private TextView circuit6NameTextView;
    /**
     * Per-circuit current readouts, rewritten on every tick by updateCurrent with the raw string
     * from DISTIData.
     */
    private TextView circuit1CurrentTV;
    private TextView circuit2CurrentTV;
    private TextView circuit3CurrentTV;
    private TextView circuit4CurrentTV;
    private TextView circuit5CurrentTV;
    private TextView circuit6CurrentTV;
    private TextView shutDownVoltageTextView;
    private TextView totalBreakerTextView;
    private TextView totalCurrentTextView;
    /**
     * Progress bars show each circuit's slider value; checkConnection can force one to zero when
     * that circuit's breaker limit is zero.
     */
    private ProgressBar circuit1ProgressBar;
    private ProgressBar circuit2ProgressBar;
    private ProgressBar circuit3ProgressBar;
    private ProgressBar circuit4ProgressBar;
    private ProgressBar circuit5ProgressBar;
    private ProgressBar circuit6ProgressBar;
    /**
     * Button labels come from each circuit's current-limit BCD; their view tag carries the circuit
     * number read by goToBreakerSet.
     */
    private Button circuit1BreakerButton;
    private Button circuit2BreakerButton;
    private Button circuit3BreakerButton;
    private Button circuit4BreakerButton;
    private Button circuit5BreakerButton;
    private Button circuit6BreakerButton;
    private Button alarmVoltageButton;
    /**
     * Holds a circuit number from 1 to 6, matching the cases in checkConnection; any other value
     * matches no case.
     */
    private int ckt;	//used to hold switch state in handler timed session

    //-------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById lookups below, and every view must
        // be bound here because onResume uses them right after.
        setContentView(R.layout.activity_circuit_status);
        circuit1NameTextView = findViewById(R.id.circuit1NameTextView);
        circuit2NameTextView = findViewById(R.id.circuit2NameTextView);
        circuit3NameTextView = findViewById(R.id.circuit3NameTextView);
        circuit4NameTextView = findViewById(R.id.circuit4NameTextView);
        circuit5NameTextView = findViewById(R.id.circuit5NameTextView);
        circuit6NameTextView = findViewById(R.id.circuit6NameTextView);
        circuit1CurrentTV = findViewById(R.id.circuit1AmperageTextView);
        circuit2CurrentTV = findViewById(R.id.circuit2AmperageTextView);
        circuit3CurrentTV = findViewById(R.id.circuit3AmperageTextView);
        circuit4CurrentTV = findViewById(R.id.circuit4AmperageTextView);
        circuit5CurrentTV = findViewById(R.id.circuit5AmperageTextView);
        circuit6CurrentTV = findViewById(R.id.circuit6AmperageTextView);
        circuit1ProgressBar = findViewById(R.id.circuit1ProgressBar);
        circuit2ProgressBar = findViewById(R.id.circuit2ProgressBar);
        circuit3ProgressBar = findViewById(R.id.circuit3ProgressBar);
        circuit4ProgressBar = findViewById(R.id.circuit4ProgressBar);
        circuit5ProgressBar = findViewById(R.id.circuit5ProgressBar);
        circuit6ProgressBar = findViewById(R.id.circuit6ProgressBar);
        circuit1BreakerButton = findViewById(R.id.circuit1BreakerButton);
        circuit2BreakerButton = findViewById(R.id.circuit2BreakerButton);
        circuit3BreakerButton = findViewById(R.id.circuit3BreakerButton);
        circuit4BreakerButton = findViewById(R.id.circuit4BreakerButton);
        circuit5BreakerButton = findViewById(R.id.circuit5BreakerButton);
        circuit6BreakerButton = findViewById(R.id.circuit6BreakerButton);
        shutDownVoltageTextView = findViewById(R.id.shutDownVoltage);
        totalBreakerTextView = findViewById(R.id.totalBreakerTextView);
        totalCurrentTextView = findViewById(R.id.totalCurrentTextView);
        alarmVoltageButton = findViewById(R.id.alarmVoltageButton);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Drops the pending tick so the polling chain stops while the activity is in the
        // background; onResume starts a fresh chain.
        statusHandler.removeCallbacks(statusTimer);
    }

    //-------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Reads the circuit chosen in goToBreakerSet when the user returns from the breaker
        // screen, so a pending current-limit frame goes to that circuit.
        ckt = DISTIData.getSwitchState();
        // Keep-screen-on starts cleared on each resume; the timer sets it again on the first tick
        // where the link is ready.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Starts the 333 ms tick chain; statusTimer posts itself again on each run until onPause
        // removes it.
        statusHandler.postDelayed(statusTimer, 333);
        // Breaker labels and the total are only computed here, so they pick up changes made on the
        // breaker screen when this activity resumes.
        populateBreakerButtons();

        setNamesAndProgress();

        // Applies fault colours at once instead of waiting for the first tick.
        checkFaults();
    }
    //-------------------------------------------------------------------------
    private void setNamesAndProgress() {
        // DISTIData indices 0 to 5 map to circuits 1 to 6 here and in every per-circuit block
        // below.
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));

        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));

        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));

        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));

        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));

        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));

        // Called from onResume and again from checkConnection whenever DISTIData reports that new
        // circuit-name data has arrived.
        shutDownVoltageTextView.setText(DISTIData.getShutdownVoltageString());
    }
    //-------------------------------------------------------------------------
    private void populateBreakerButtons() {

        // Each circuit's limit is stored as BCD; it is turned into a table index by
        // CircuitBreakerSetActivity.getBreakerValBCDindex, then into an amp value by
        // getBreakerVal, and the six amp values are summed.
        double totalBreaker = (DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(
                DISTIData.getCurrentLimitBCD(0))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(
                DISTIData.getCurrentLimitBCD(1))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(
                DISTIData.getCurrentLimitBCD(2))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(
                DISTIData.getCurrentLimitBCD(3))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(
                DISTIData.getCurrentLimitBCD(4))) +
                DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(
                DISTIData.getCurrentLimitBCD(5))));

        // The loop and switch simply pair each index with its button; case i writes circuit i+1's
        // label.
        for (byte i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    circuit1BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(
                            DISTIData.getCurrentLimitBCD(0)));
                    break;
                case 1:
                    circuit2BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(
                            DISTIData.getCurrentLimitBCD(1)));
                    break;
                case 2:
                    circuit3BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(
                            DISTIData.getCurrentLimitBCD(2)));
                    break;
                case 3:
                    circuit4BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(
                            DISTIData.getCurrentLimitBCD(3)));
                    break;
                case 4:
                    circuit5BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(
                            DISTIData.getCurrentLimitBCD(4)));
                    break;
                case 5:
                    circuit6BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(
                            DISTIData.getCurrentLimitBCD(5)));
                    break;
            }
        }
        alarmVoltageButton.setText(DISTIData.getAlarmVoltageString());
        // Shows two decimals, with the number at least four characters wide; for example, a sum of
        // 45.5 is shown as "45.50 A".
        totalBreakerTextView.setText(String.format("%4.2f A", totalBreaker));
        // The colour is set on both branches, so a total that falls back to 60 A or less turns
        // Gold again.
        if (totalBreaker > 60.0){
            //total above 60 A shown in Red
            totalBreakerTextView.setTextColor(getResources().getColor(R.color.Red));
        }
        else {
            //otherwise shown in Gold
            totalBreakerTextView.setTextColor(getResources().getColor(R.color.Gold));
        }
    }
    //-------------------------------------------------------------------------
    private void updateCurrent() {
        String tempString;
        // Running total of all six readings in hundredths of an amp, built from their decimal
        // digits.
        int sumOfBCDconverted = 0;
        for ( byte i = 0; i < 6; i++) {
            // Each reading string must have at least five characters, with digits at positions 0,
            // 1, 3 and 4; position 2 is skipped, and a shorter string throws
            // StringIndexOutOfBoundsException.
            tempString = DISTIData.getCircuitCurrentValuesString(i);
            // Masking an ASCII digit with 0x0F gives its value, so each digit lands in one nibble;
            // for example, "12.34" becomes 0x1234.
            int tempInt = ((tempString.charAt(0) & 0x000F) << 12 | (tempString.charAt(1) & 0x000F) << 8 | (tempString.charAt(3) & 0x000F) << 4 | (tempString.charAt(4) & 0x000F));
            // Reads the nibbles back as decimal digits; 0x1234 gives 4 + 3*10 + 2*100 + 1*1000 =
            // 1234, so the sum stays in hundredths.
            sumOfBCDconverted += (tempInt & 0x000F)+((tempInt & 0x00F0) >>> 4) * 10 + ((tempInt & 0x0F00) >>> 8) * 100 + ((tempInt & 0xF000) >>> 12) * 1000;
            // Stores the packed BCD form of the reading back into DISTIData for this circuit.
            DISTIData.setCurrentBCD(i, (short) tempInt);
            switch (i) {
                case 0:
                    circuit1CurrentTV.setText(tempString);
                    break;
                case 1:
                    circuit2CurrentTV.setText(tempString);
                    break;
                case 2:
                    circuit3CurrentTV.setText(tempString);
                    break;
                case 3:
                    circuit4CurrentTV.setText(tempString);
                    break;
                case 4:
                    circuit5CurrentTV.setText(tempString);
                    break;
                case 5:
                    circuit6CurrentTV.setText(tempString);
                    break;
            }
        }
        //do total conversion
        String sumString = BigInteger.valueOf(sumOfBCDconverted).toString();
        // Left-pads with zeros so the string has at least four characters; for 523, length 3 gives
        // "0000".substring(3) = "0", so the string becomes "0523".
        if ( (sumString.length() % 4) != 0) {
            String leadingZeros = "0000";
            sumString = leadingZeros.substring(sumString.length() % 4) + sumString;
        }
        // The first four characters become "DD.DD A"; tracing 523 gives "05.23 A", and a total of
        // 0 pads to "0000", which gives "00.00 A".
        char char1 = sumString.charAt(0);
        char char2 = sumString.charAt(1);
        char char3 = sumString.charAt(2);
        char char4 = sumString.charAt(3);
        sumString = Character.toString(char1) + Character.toString(char2) + "." +
                Character.toString(char3) + Character.toString(char4) + " A";
        totalCurrentTextView.setText(sumString);

    }
    //-------------------------------------------------------------------------
    // Watchdog for connected session, run on every timer tick.
    private void checkConnection() {
        // SpeedCounter goes up once per 333 ms tick, so the speed values reset about every 2.3
        // seconds.
        if(++DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";				//Zero the speed every 7 ticks.

            DISTIData.speedHex = 0;
        }
        // Polling runs only while both flags hold; otherwise the else branch only lets the screen
        // sleep again.
        if (DISTIData.isBleReadyFlag() && DISTIData.isVersionElementFlag()) {		//All systems are go. Start polling the unit.
            // allReadySentCnt counts ticks down after a request frame; a frame is sent only when
            // it reaches zero, so requests go out at most once every sentCount ticks.
            if (DISTIData.allReadySentCnt != 0) {
                DISTIData.allReadySentCnt--;
            }
            if (DISTIData.allReadySentCnt == 0) {
                // Only one frame goes out per eligible tick, in priority order: alarm value, then
                // current limit, then voltage status, then circuit names, and otherwise a plain
                // status request.
                if (DISTIData.isAlarmValueFlag()) {
                    // Each frame is the two sync bytes, a length byte equal to the frame's total
                    // size, the command, any payload, then EOM; the 16-bit BCD value is sent high
                    // byte first.
                    byte[] alarmCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, SessionController.CommandState.ALARMUPDATECMD.getVal(),
                            (byte) ((DISTIData.getAlarmValueBCD() >> 8) & 0xff), (byte) ((DISTIData.getAlarmValueBCD() & 0xff)), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, alarmCmd);
                    // The alarm and current-limit branches do not reload allReadySentCnt, so the
                    // next tick can send another frame at once.
                    DISTIData.setAlarmValueFlag(false);
                }
                else if (DISTIData.isCurrentLimitFlag()) {
                    // ckt was read in onResume; if it is not 1 to 6, no case runs and the
                    // current-limit flag stays set, so the lower-priority requests below are not
                    // reached.
                    switch (ckt) {
                        case 1:  {
                            // A zero limit with a nonzero slider takes two ticks: this tick zeroes
                            // the slider, bar and temperature set point and sends a zero P1V
                            // frame, leaving the flag set; on the next tick the slider is zero, so
                            // the else branch sends the limit.
                            if ((DISTIData.getCurrentLimitBCD(0) == 0) && (DISTIData.getSliderValue(0) != 0)) {

                                DISTIData.setSliderValue(0, (byte) 0);
                                circuit1ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);
                                byte[] p1VCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.P1VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p1VCmd);
                            } else {
                                // Sends circuit 1's current limit as BCD, high byte first, and
                                // clears the flag so the next tick moves on to the lower-priority
                                // requests.
                                byte[] p1CCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, SessionController.CommandState.P1CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(0) & 0xff)), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p1CCmd);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        }
                        case 2: {
                            // Same two-tick sequence as circuit 1, using index 1 and the P2
                            // commands.
                            if ((DISTIData.getCurrentLimitBCD(1) == 0) && (DISTIData.getSliderValue(1) != 0)) {

                                DISTIData.setSliderValue(1, (byte) 0);
                                circuit2ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);
                                byte[] p2VCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.P2VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p2VCmd);
                            } else {
                                byte[] p2CCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, SessionController.CommandState.P2CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(1) & 0xff)), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p2CCmd);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        }
                        case 3: {
                            // Same two-tick sequence as circuit 1, using index 2 and the P3
                            // commands.
                            if ((DISTIData.getCurrentLimitBCD(2) == 0) && (DISTIData.getSliderValue(2) != 0)) {

                                DISTIData.setSliderValue(2, (byte) 0);
                                circuit3ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);
                                byte[] p3VCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.P3VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p3VCmd);
                            } else {
                                byte[] p3CCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, SessionController.CommandState.P3CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(2) & 0xff)), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p3CCmd);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        }
                        case 4: {
                            // Same two-tick sequence as circuit 1, using index 3 and the P4
                            // commands.
                            if ((DISTIData.getCurrentLimitBCD(3) == 0) && (DISTIData.getSliderValue(3) != 0)) {

                                DISTIData.setSliderValue(3, (byte) 0);
                                circuit4ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);
                                byte[] p4VCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.P4VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p4VCmd);
                            } else {
                                byte[] p4CCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, SessionController.CommandState.P4CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(3) & 0xff)), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p4CCmd);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        }
                        case 5:  {
                            // Same two-tick sequence as circuit 1, using index 4 and the P5
                            // commands.
                            if ((DISTIData.getCurrentLimitBCD(4) == 0) && (DISTIData.getSliderValue(4) != 0)) {

                                DISTIData.setSliderValue(4, (byte) 0);
                                circuit5ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);
                                byte[] p5VCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.P5VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p5VCmd);
                            } else {
                                byte[] p5CCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, SessionController.CommandState.P5CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(4) & 0xff)), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p5CCmd);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        }
                        case 6:  {
                            // Same two-tick sequence as circuit 1, using index 5 and the P6
                            // commands.
                            if ((DISTIData.getCurrentLimitBCD(5) == 0) && (DISTIData.getSliderValue(5) != 0)) {

                                DISTIData.setSliderValue(5, (byte) 0);
                                circuit6ProgressBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);
                                byte[] p6VCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 6, SessionController.CommandState.P6VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p6VCmd);
                            } else {
                                byte[] p6CCmd = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 7, SessionController.CommandState.P6CSETCMD.getVal(),
                                        (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xff), (byte) ((DISTIData.getCurrentLimitBCD(5) & 0xff)), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p6CCmd);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                            break;
                        }
                    }
                }
                else if (DISTIData.isVstatFlag()) {							//    Circuit voltage status requested
                    byte[] StatusCmdBuff = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.CIRCUITVSTATCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, StatusCmdBuff);
                    DISTIData.setVstatFlag(false);
                    // Reloading the counter holds back the next request for sentCount ticks,
                    // giving the unit time to reply.
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                }
                else if (DISTIData.isSendNameFlag()) {					//    Circuit names requested
                    byte[] StatusCmdBuff = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.CKTNAMESREQCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, StatusCmdBuff);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    // A version request is queued only if one has been neither sent nor answered
                    // yet; the frame itself is sent by code that reads that flag.
                    if (!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag()) {
                        DISTIData.setSendVersionReqFlag(true);
                    }
                    DISTIData.setSendNameFlag(false);
                }
                else {
                    requestStatusUpdate();
                }
            }
            // Runs every tick while connected, even when allReadySentCnt is still counting down.
            if (DISTIData.isUpdateReceivedFlag()) {		//circuit names data has changed
                DISTIData.setUpdateReceivedFlag(false);
                setNamesAndProgress();
            }
            // Called on every connected tick, so a circuit whose upper fault bit is set blinks,
            // switching visibility every 333 ms.
            checkFaults();
            // Keeps the display awake while the link is ready; the flag is checked first so the
            // window attributes are only touched when it actually changes.
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else {
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }
    //-------------------------------------------------------------------------
    private void requestStatusUpdate() {
        // Five-byte frame with no payload; like the voltage-status and name requests, it reloads
        // allReadySentCnt so the next request waits.
        byte[] StatusCmdBuff = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, 5, SessionController.CommandState.STATUSREQCMD.getVal(), SessionController.EOM};
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, StatusCmdBuff);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }
    //-------------------------------------------------------------------------
    private void updateTickCount() {			//Flag a sunset time recalculation every 10800 ticks.
        // At one tick per 333 ms, 10800 ticks is about 3596 seconds, close to one hour; the
        // counter lives in DISTIData, so it carries on across visits to this screen.
        DISTIData.tickCount++;
        if (DISTIData.tickCount >= 10800) {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }
    //-------------------------------------------------------------------------
    private void checkFaults() {
        // Two bits per circuit, starting from bit 0 for circuit 1; if either bit is set the name
        // turns Red, and the upper bit also blinks it. For example, 0x0206 makes circuit 1 blink,
        // circuit 2 steady Red and circuit 5 blink.
        short controllerFaultValue = DISTIData.getFaultStatus();
        if ((controllerFaultValue & 0x3) != 0) {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((controllerFaultValue & 0x2) != 0) {			//upper fault bit flashes the name
                if (circuit1NameTextView.getVisibility() == View.VISIBLE) {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit1NameTextView.getVisibility() == View.INVISIBLE) {
                circuit1NameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            // No fault forces the label visible, so a blink that ended while hidden does not leave
            // the name missing.
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit1NameTextView.setVisibility(View.VISIBLE);
        }
        // Circuit 2 uses bits 2 and 3; bit 3 (0x8) is the blink bit.
        if ((controllerFaultValue & 0xc) != 0) {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((controllerFaultValue & 0x8) != 0) {
                if (circuit2NameTextView.getVisibility() == View.VISIBLE) {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit2NameTextView.getVisibility() == View.INVISIBLE) {
                circuit2NameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit2NameTextView.setVisibility(View.VISIBLE);
        }
        // Circuit 3 uses bits 4 and 5; bit 5 (0x20) is the blink bit.
        if ((controllerFaultValue & 0x30) != 0) {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((controllerFaultValue & 0x20) != 0) {
                if (circuit3NameTextView.getVisibility() == View.VISIBLE) {
                    circuit3NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit3NameTextView.getVisibility() == View.INVISIBLE) {
                circuit3NameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit3NameTextView.setVisibility(View.VISIBLE);
        }
        // Circuit 4 uses bits 6 and 7; bit 7 (0x80) is the blink bit.
        if ((controllerFaultValue & 0xc0) != 0) {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((controllerFaultValue & 0x80) != 0) {
                if (circuit4NameTextView.getVisibility() == View.VISIBLE) {
                    circuit4NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit4NameTextView.getVisibility() == View.INVISIBLE) {
                circuit4NameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit4NameTextView.setVisibility(View.VISIBLE);
        }
        // Circuit 5 uses bits 8 and 9; bit 9 (0x200) is the blink bit.
        if ((controllerFaultValue & 0x300) != 0) {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((controllerFaultValue & 0x200) != 0) {
                if (circuit5NameTextView.getVisibility() == View.VISIBLE) {
                    circuit5NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit5NameTextView.getVisibility() == View.INVISIBLE) {
                circuit5NameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit5NameTextView.setVisibility(View.VISIBLE);
        }
        // Circuit 6 uses bits 10 and 11; bit 11 (0x800) is the blink bit.
        if ((controllerFaultValue & 0xc00) != 0) {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((controllerFaultValue & 0x800) != 0) {
                if (circuit6NameTextView.getVisibility() == View.VISIBLE) {
                    circuit6NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            } else if (circuit6NameTextView.getVisibility() == View.INVISIBLE) {
                circuit6NameTextView.setVisibility(View.VISIBLE);
            }
        } else {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit6NameTextView.setVisibility(View.VISIBLE);
        }
    }

    //-------------------------------------------------------------------------
    public void goToBreakerSet(View v) {
        // The tapped button's tag must be a String holding an integer, or this throws; the value
        // should be 1 to 6 so that checkConnection's switch on ckt finds a case.
        DISTIData.setSwitchState(Integer.parseInt((String) v.getTag()));
        Intent intent = new Intent(this, CircuitBreakerSetActivity.class);
        startActivity(intent);
    }

    //-------------------------------------------------------------------------
    public void goToAlarmSet(View v) {
        // Alarm changes made on that screen reach the unit through the alarm-value flag that
        // checkConnection checks first.
        Intent intent = new Intent(this, VoltageAlarmSetActivity.class);
        startActivity(intent);
    }
    //-------------------------------------------------------------------------
    public final Handler statusHandler = new Handler(Looper.getMainLooper());
    final Runnable statusTimer = new Runnable() {
        @Override
        public void run() {
            // Posting again before doing the work keeps the 333 ms chain going; the chain stops
            // only when onPause removes the pending callback.
            statusHandler.postDelayed(statusTimer, 333);
            // Order per tick: refresh the current readouts, advance the tick counter, then run the
            // connection and polling logic, which may send one frame.
            updateCurrent();
            updateTickCount();
            checkConnection();
        }
    };
    //-------------------------------------------------------------------------

}

package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the circuit screen and its settings, against the controller stand-in. */
public class CircuitScreenTest extends AppTest {

    private final ControllerStandIn controller = new ControllerStandIn();
    private Phone phone;

    @Before
    public void connect() {
        phone = connectedHome(controller);
    }

    /** Calls the screen's click handler, as its button does, and lets the app run. */
    private Activity tap(String handler) throws Exception {
        phone.top().getClass().getMethod(handler, View.class).invoke(phone.top(), (Object) null);
        phone.run(0.5);
        return phone.top();
    }

    private <T extends View> T view(int id) {
        return phone.top().findViewById(id);
    }

    /** From Home: the circuit's screen, its settings, then the settings screen that the handler opens. */
    private void openCircuitSetting(String circuitHandler, String settingHandler) throws Exception {
        tap(circuitHandler);
        tap("goToSettings");
        tap(settingHandler);
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        phone.run(0.5);
    }

    private void touch(int id, int action) {
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        phone.run(1);
    }

    /** +/- steps of 10, Switched snaps to 100, memory switch; each reaches the controller. */
    @Test
    public void levelModeAndMemoryOfACircuitReachTheController() throws Exception {
        tap("goToCircuit2Preferences");
        SeekBar bar = view(R.id.circuitSeekBar);
        assertEquals(50, bar.getProgress());
        assertEquals("01.50 A", ((TextView) view(R.id.currentText)).getText().toString());
        tap("incrementSlider");
        phone.run(1);
        assertEquals(60, controller.levels[1]);

        assertEquals(3, ((Spinner) view(R.id.cktModeSpinner)).getCount());
        select(R.id.cktModeSpinner, 1);
        phone.run(2);
        assertEquals(100, bar.getProgress());
        assertEquals(100, controller.levels[1]);
        assertEquals(0xF801, controller.generalStore1[1]);
        assertEquals(0x82, controller.pwmFlags & 0xFF);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth() * 0.2f, bar.getHeight() / 2f, 0));
        }
        phone.run(1);
        assertEquals(0, bar.getProgress());
        assertEquals(0, controller.levels[1]);

        ((Switch) view(R.id.circuitMemorySwitch)).setChecked(true);
        phone.run(1);
        assertEquals(0x02, controller.memoryFlags);
    }

    /** In Servo mode on circuit 3 the buttons drive circuits 4 and 3 only while held. */
    @Test
    public void servoButtonsDriveTheirCircuitWhileHeld() throws Exception {
        tap("goToCircuit3Preferences");
        assertEquals(4, ((Spinner) view(R.id.cktModeSpinner)).getCount());
        select(R.id.cktModeSpinner, 3);
        phone.run(2);
        assertEquals(View.VISIBLE, view(R.id.servoView).getVisibility());
        assertEquals(View.GONE, view(R.id.sliderView).getVisibility());
        assertEquals(6, controller.generalStore1[2] & 0xF);
        assertEquals(6, controller.generalStore1[3] & 0xF);

        touch(R.id.forwardButton, MotionEvent.ACTION_DOWN);
        assertEquals(100, controller.levels[3]);
        touch(R.id.forwardButton, MotionEvent.ACTION_UP);
        assertEquals(0, controller.levels[3]);
        touch(R.id.reverseButton, MotionEvent.ACTION_DOWN);
        assertEquals(100, controller.levels[2]);
        touch(R.id.reverseButton, MotionEvent.ACTION_UP);
        assertEquals(0, controller.levels[2]);
    }

    /** A name of 16 chars at most is kept and sent; a longer one turns red and is dropped. */
    @Test
    public void renamedCircuitIsSentFromTheCircuitScreen() throws Exception {
        tap("goToCircuit1Preferences");
        tap("goToSettings");
        EditText name = view(R.id.circuitNameEditText);
        name.setText("Roof light bar 12");
        assertEquals(phone.top().getResources().getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Output 1", DISTIData.getCircuitNameSettingString(0).trim());
        name.setText("Roof light bar 1");
        phone.top().recreate();
        phone.run(0.5);
        assertEquals("Roof light bar 1", ((EditText) view(R.id.circuitNameEditText)).getText().toString());
        phone.back();
        phone.run(2);
        assertEquals("Roof light bar 1", ((TextView) view(R.id.circuitLabelTextView)).getText().toString());
        assertEquals("Roof light bar 1", new String(controller.names[0], "US-ASCII"));
    }

    /** A limit is kept and sent; over 60 A in total it is refused; OFF zeroes the level first. */
    @Test
    public void breakerLimitIsKeptAndSentWithinSixtyAmps() throws Exception {
        openCircuitSetting("goToCircuit1Preferences", "goToCircuitBreakerSettingView");
        select(R.id.amperageSpinner, 20);
        assertEquals(View.VISIBLE, view(R.id.OverCurrentWarningTV).getVisibility());
        assertEquals(0x1000, DISTIData.getCurrentLimitBCD(0));
        select(R.id.amperageSpinner, 34);
        assertEquals(View.INVISIBLE, view(R.id.OverCurrentWarningTV).getVisibility());
        phone.back();
        phone.back();
        phone.run(2);
        assertEquals(0x0800, controller.limits[0]);

        tap("goToSettings");
        tap("goToCircuitBreakerSettingView");
        select(R.id.amperageSpinner, 47);
        phone.back();
        phone.back();
        phone.run(2);
        int zeroLevel = controller.received.indexOf(controller.lastFrame(0xC0));
        assertEquals(0, controller.lastFrame(0xC0)[4]);
        assertTrue(zeroLevel < controller.received.indexOf(controller.lastFrame(0xC8)));
        assertEquals(0, controller.limits[0]);
        assertEquals(0.5f, view(R.id.sliderView).getAlpha(), 0);
        assertEquals(string(R.string.breaker_off_warning), ((TextView) view(R.id.onScreenCiruitDisabed)).getText().toString());
        tap("incrementSlider");
        assertEquals(0, ((SeekBar) view(R.id.circuitSeekBar)).getProgress());
    }

    /** A pick refused over 60 A leaves the limit accepted before it to be sent. */
    @Test
    public void refusedBreakerPickKeepsTheAcceptedOneToSend() throws Exception {
        openCircuitSetting("goToCircuit2Preferences", "goToCircuitBreakerSettingView");
        select(R.id.amperageSpinner, 38);
        select(R.id.amperageSpinner, 0);
        assertEquals(View.VISIBLE, view(R.id.OverCurrentWarningTV).getVisibility());
        phone.back();
        assertEquals("06.00 A", ((TextView) view(R.id.circuitBreakerSettingButton)).getText().toString());
        phone.back();
        phone.run(2);
        assertEquals(0x0600, controller.limits[1]);
    }

    /** The chosen off-timer reaches the controller in circuit 1's delay frame. */
    @Test
    public void offTimerIsSentForItsCircuit() throws Exception {
        openCircuitSetting("goToCircuit1Preferences", "goToCircuitTimerSettingView");
        TextView shown = view(R.id.circuitDelayTextView);
        select(R.id.delaySpinner, 7);
        assertEquals(phone.top().getResources().getStringArray(R.array.delay_array)[7], shown.getText().toString());
        select(R.id.delaySpinner, 26);
        assertEquals(DISTIData.getShutdownVoltageString(), shown.getText().toString());

        phone.back();
        phone.back();
        phone.run(4);
        assertArrayEquals(new byte[] {(byte) 0xBD, (byte) 0xDB, 6, (byte) 0xB8, 26, (byte) 0xFE}, controller.lastFrame(0xB8));
        assertEquals(26, controller.delays[0]);
    }

    /** From Home: the circuit in the given mode, then its auto screen with the relay switched on. */
    private void openRelayOfCircuit(String circuitHandler, int mode) throws Exception {
        tap(circuitHandler);
        select(R.id.cktModeSpinner, mode);
        tap("goToSettings");
        tap("goToAutoSettingView");
        ((Switch) view(R.id.relayEnable)).setChecked(true);
    }

    /** Back from the auto screen through circuit settings to the circuit screen, which sends. */
    private void leaveAutoScreen() {
        phone.back();
        phone.back();
        phone.run(3);
    }

    private String shownPwm() {
        return ((TextView) view(R.id.PWMsettingTextView)).getText().toString();
    }

    /** Relay control and PWM are kept and sent on leaving; the momentary time via store 1. */
    @Test
    public void relayControlIsKeptAndSentOnLeaving() throws Exception {
        openRelayOfCircuit("goToCircuit5Preferences", 2);
        select(R.id.autoSpinner, 2);
        select(R.id.pwmSpinner, 5);
        select(R.id.momSpinner, 4);
        leaveAutoScreen();
        assertEquals(0x7000, controller.setPoints[4]);
        assertEquals(2 | 19 << 2, controller.relays[4]);
        assertEquals(0xF402, controller.generalStore1[4]);
        assertEquals(string(R.string.relayControlled), ((TextView) view(R.id.onScreenCiruitDisabed)).getText().toString());
    }

    /** On a momentary circuit a picked control sends the full PWM that the screen shows. */
    @Test
    public void relayControlOfASwitchedCircuitSendsFullPwm() throws Exception {
        openRelayOfCircuit("goToCircuit2Preferences", 2);
        select(R.id.autoSpinner, 1);
        select(R.id.momSpinner, 4);
        assertEquals("100 %", shownPwm());
        leaveAutoScreen();
        assertEquals(1 | 19 << 2, controller.relays[1]);
    }

    /** On a variable circuit a picked PWM holds through the relay switch, control changes and a pause. */
    @Test
    public void pickedPwmIsKeptThroughRelaySwitchControlChangeAndPause() throws Exception {
        openRelayOfCircuit("goToCircuit1Preferences", 0);
        ((Switch) view(R.id.relayEnable)).setChecked(false);
        ((Switch) view(R.id.relayEnable)).setChecked(true);
        select(R.id.autoSpinner, 1);
        assertEquals("10 %", shownPwm());
        select(R.id.pwmSpinner, 5);
        select(R.id.autoSpinner, 2);
        assertEquals("30 %", shownPwm());

        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(phone.top());
        instrumentation.callActivityOnResume(phone.top());
        phone.run(0.5);
        select(R.id.pwmSpinner, 8);
        leaveAutoScreen();
        assertEquals(2 | 8 << 2, controller.relays[0]);
    }

    /** Control set back to none after a momentary pick clears the relay's PWM. */
    @Test
    public void controlSetToNoneAfterAMomentaryPickClearsThePwm() throws Exception {
        openRelayOfCircuit("goToCircuit2Preferences", 2);
        select(R.id.autoSpinner, 1);
        select(R.id.momSpinner, 4);
        select(R.id.autoSpinner, 0);
        assertEquals("0 %", shownPwm());
        leaveAutoScreen();
        assertEquals(0, controller.relays[1]);
    }

    /** AutoSetActivity: a stored PWM index past the table gives its toast and is not kept. */
    @Test
    public void storedRelayPwmOutOfRangeIsReset() throws Exception {
        DISTIData.setTemperatureIndexSetPoint(5, (short) 0x7000);
        DISTIData.setProgRelay(5, (byte) (1 | 25 << 2));
        openCircuitSetting("goToCircuit6Preferences", "goToAutoSettingView");
        assertEquals("PWM selection range error.", ShadowToast.getTextOfLatestToast());
        leaveAutoScreen();
        assertNotNull(controller.lastFrame(0xB6));
        assertTrue((controller.relays[5] & 0x7C) >> 2 < DISTIData.pwmValuesArray.length);
    }
}

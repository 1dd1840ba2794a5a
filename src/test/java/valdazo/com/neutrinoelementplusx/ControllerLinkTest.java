/*
 * Checks how Home finds, connects to and polls a ControllerStandIn over Bluetooth, from a cold
 * scan to a lost and recovered link. openHome fills DISTIData.nbbArray with the accepted
 * disclaimer and, when given a connect flag, a saved controller entry. It then powers the
 * controller and starts Home through Robolectric. The tests advance app time with run and read
 * Home's views, DISTIData and the frames the controller received; byte 3 of each received frame is
 * its command.
 */
package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Home's scan, connection and status polling against the controller stand-in. */
public class ControllerLinkTest extends AppTest {

    private final ControllerStandIn controller = new ControllerStandIn();
    private HomeActivity home;

    /**
     * A null connectFlag leaves no saved controller, so Home can only learn of one by scanning.
     */
    private void openHome(String connectFlag) {
        DISTIData.nbbArray = new ArrayList<>(Collections.singletonList(string(R.string.disclaimerYES)));
        if (connectFlag != null) {
            DISTIData.nbbArray.addAll(Arrays.asList("Van", ControllerStandIn.ADDRESS, connectFlag));
        }
        controller.powerOn();
        // setup takes Home through create, start and resume.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private TextView text(int id) {
        return home.findViewById(id);
    }

    private int color(int id) {
        return home.getResources().getColor(id);
    }

    /** An advertising controller is listed once as not connectable; the alert shows once. */
    @Test
    public void discoveredControllerIsListedOnceAndAnnouncedOnce() {
        openHome(null);
        run(8);
        // After 8 s of scanning there is one entry of three items (the default name, the address
        // and connNO), so repeated advertisements were not added again.
        assertEquals(Arrays.asList(string(R.string.disclaimerYES), string(R.string.nameMe),
                ControllerStandIn.ADDRESS, string(R.string.connNO)), DISTIData.nbbArray);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(string(R.string.nbbAlert), shadowOf(latestDialog()).getMessage().toString());
        // Nothing was sent, as a controller listed with connNO is not connected to.
        assertTrue(controller.received.isEmpty());
    }

    /** With Bluetooth off Home asks to switch it on, and once it is on, scans and lists the controller. */
    @Test
    public void bluetoothSwitchedOnAtHomesRequestStartsTheScan() {
        DISTIData.nbbArray = new ArrayList<>(Collections.singletonList(string(R.string.disclaimerYES)));
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Nothing is powered yet, so Home's first act is the ACTION_REQUEST_ENABLE request.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        controller.powerOn();
        // Feeding RESULT_OK back to that request is what starts the scan.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, null);
        run(8);
        assertTrue(DISTIData.nbbArray.contains(ControllerStandIn.ADDRESS));
    }

    /** Connecting shows yellow, the names reply turns it green, settings come from the device. */
    @Test
    public void connectableControllerIsConnectedAndItsSettingsFetched() {
        // These values differ from the defaults, so each assertion below shows that they were
        // fetched from the controller.
        controller.levels[2] = 30;
        controller.limits[2] = 0x0550;
        controller.delays[2] = 4;
        controller.alarm = 0x1150;
        controller.memoryFlags = 0x41;
        controller.setPoints[1] = 0x7004;
        controller.relays[1] = 5;
        openHome(string(R.string.connYES));
        // At 0.4 s the names request (command 0xA2) is out but not yet answered, so the label is
        // yellow.
        run(0.4);
        assertEquals(string(R.string.connecting) + " Van", text(R.id.connectionStatus).getText().toString());
        assertEquals(color(R.color.Yellow), text(R.id.connectionStatus).getCurrentTextColor());
        assertNotNull(controller.lastFrame(0xA2));

        // By 0.8 s the names reply has arrived, and the label is green with the names, levels,
        // limits, delays, alarm and flags filled in.
        run(0.4);
        assertEquals(string(R.string.connected) + " Van", text(R.id.connectionStatus).getText().toString());
        assertEquals(color(R.color.Green), text(R.id.connectionStatus).getCurrentTextColor());
        assertEquals("Output 3", text(R.id.circuit3NameTextView).getText().toString().trim());
        assertEquals(30, ((ProgressBar) home.findViewById(R.id.circuit3ProgressBar)).getProgress());
        assertEquals(0x0550, DISTIData.getCurrentLimitBCD(2));
        assertEquals(4, DISTIData.getDelayValueIndex(2));
        assertEquals("11.50 V", DISTIData.getAlarmVoltageString().trim());
        // memoryFlags 0x41 reads back as circuit 1 memory on, 24-hour clock and Fahrenheit.
        assertTrue(DISTIData.isCircuitMemoryFlag(0) && DISTIData.isClock24mode() && DISTIData.istempFahrenheit());

        // The version and relay settings arrive later, within 15 s more.
        run(15);
        assertEquals("DISTI 4.09", DISTIData.getDISTIVersion());
        assertEquals(0x7004, DISTIData.getTemperatureIndexSetPoint(1));
        assertEquals(5, DISTIData.getProgRelay(1));
        assertNotNull(controller.lastFrame(0xAB));
    }

    /** Status polls fill the status bar; a trip turns the label red and fetches the levels. */
    @Test
    public void statusShowsVoltageTemperatureCurrentsAndFaults() {
        openHome(string(R.string.connYES));
        // 25 s of polling fill in 12.60 V, 71.6 F and currents of 4.00 and 1.50 A for the first
        // two circuits.
        run(25);
        assertEquals("12.60V", text(R.id.voltageTextView).getText().toString());
        assertEquals("71.6 F", text(R.id.temperatureTextView).getText().toString().trim());
        assertEquals("04.00 A", DISTIData.getCircuitCurrentValuesString(0));
        assertEquals("01.50 A", DISTIData.getCircuitCurrentValuesString(1));
        assertEquals(color(R.color.Gold), text(R.id.circuit1NameTextView).getCurrentTextColor());

        // A load of 12 on circuit 1 and 10.2 V make the next polls report a trip and a low
        // voltage.
        controller.load[0] = 12;
        controller.voltage = 10.2;
        run(8);
        assertEquals(color(R.color.Red), text(R.id.circuit1NameTextView).getCurrentTextColor());
        assertEquals(View.VISIBLE, text(R.id.circuit1NameTextView).getVisibility());
        assertEquals(color(R.color.Red), text(R.id.voltageTextView).getCurrentTextColor());
        // The trip makes Home fetch the levels (command 0xA0), which now give circuit 1 a level of
        // 0.
        assertNotNull(controller.lastFrame(0xA0));
        assertEquals(0, ((ProgressBar) home.findViewById(R.id.circuit1ProgressBar)).getProgress());
        boolean blinked = false;
        // Three steps of 0.34 s each; at least one must catch the voltage text hidden.
        for (int i = 0; i < 3; i++) {
            run(0.34);
            blinked |= text(R.id.voltageTextView).getVisibility() == View.INVISIBLE;
        }
        assertTrue(blinked);
    }

    /** An older controller version raises the version alert once and gets no control frames. */
    @Test
    public void otherVersionIsAnnouncedOnceAndGetsNoControlFrames() {
        // An older version than the 4.09 the controller gives by default.
        controller.version = "3.20";
        openHome(string(R.string.connYES));
        run(20);
        assertEquals("DISTI 3.20", DISTIData.getDISTIVersion());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(string(R.string.verAlert), shadowOf(latestDialog()).getMessage().toString());
        // Only the names request 0xA2 and 0xA7 may appear among the received frames.
        for (byte[] frame : controller.received) {
            int command = frame[3] & 0xFF;
            assertTrue(Integer.toHexString(command), command == 0xA2 || command == 0xA7);
        }
    }

    /** A lost link shows red "No connection", resets the handshake, scans and reconnects. */
    @Test
    public void lostLinkIsShownAndTheControllerReconnects() {
        openHome(string(R.string.connYES));
        run(5);
        // The handshake is done before the link is cut.
        assertTrue(DISTIData.isSendNameReceivedFlag());
        controller.powerOff();
        run(1);
        assertEquals(string(R.string.noConnection), text(R.id.connectionStatus).getText().toString());
        assertEquals(color(R.color.Red), text(R.id.connectionStatus).getCurrentTextColor());
        // All three handshake flags are cleared, so the reconnect starts the handshake over.
        assertFalse(DISTIData.isBleReadyFlag() || DISTIData.isSendNameReceivedFlag() || DISTIData.isVersionReceivedFlag());
        assertTrue(DISTIData.BleScanning);

        // Cleared so that the 0xA2 found below proves a fresh names request.
        controller.received.clear();
        controller.powerOn();
        run(8);
        assertEquals(string(R.string.connected) + " Van", text(R.id.connectionStatus).getText().toString());
        assertNotNull(controller.lastFrame(0xA2));
    }
}

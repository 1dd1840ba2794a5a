package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the circuit screen and its settings, against the controller stand-in. */
public class CircuitScreenTest extends AppTest {

    private final ControllerStandIn controller = new ControllerStandIn();
    private Phone phone;

    @Before
    public void connect() {
        phone = connectedHome(controller);
    }

    /** Opens circuit n's screen from Home. */
    private CircuitControlActivity openCircuit(int n) throws Exception {
        HomeActivity.class.getMethod("goToCircuit" + n + "Preferences", android.view.View.class).invoke(phone.top(), (Object) null);
        phone.run(1);
        return (CircuitControlActivity) phone.top();
    }

    /** J13: the chosen off-timer reaches the controller in circuit 1's delay frame. */
    @Test
    public void offTimerIsSentForItsCircuit() throws Exception {
        openCircuit(1).goToSettings(null);
        phone.run(0.5);
        ((CircuitEditActivity) phone.top()).goToCircuitTimerSettingView(null);
        phone.run(0.5);
        Spinner delays = phone.top().findViewById(R.id.delaySpinner);
        TextView shown = phone.top().findViewById(R.id.circuitDelayTextView);
        delays.setSelection(7);
        phone.run(0.5);
        assertEquals(phone.top().getResources().getStringArray(R.array.delay_array)[7], shown.getText().toString());
        delays.setSelection(26);
        phone.run(0.5);
        assertEquals(DISTIData.getShutdownVoltageString(), shown.getText().toString());

        phone.back();
        phone.back();
        phone.run(4);
        assertArrayEquals(new byte[] {(byte) 0xBD, (byte) 0xDB, 6, (byte) 0xB8, 26, (byte) 0xFE}, controller.lastFrame(0xB8));
        assertEquals(26, controller.delays[0]);
    }
}

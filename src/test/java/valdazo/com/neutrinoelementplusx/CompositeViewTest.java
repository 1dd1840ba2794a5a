/*
 * Checks the screen opened by Home's goToCompositeView, with each circuit's name, level, current
 * and breaker limit, the totals and the alarm voltages, and also its alarm voltage picker.
 * openComposite connects Home to a ControllerStandIn whose circuit 1 limit is preset. It then
 * opens the composite screen and keeps it in composite for the tests.
 */
package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

/** The composite view and the alarm voltage, against the controller stand-in. */
public class CompositeViewTest extends AppTest {

    private final ControllerStandIn controller = new ControllerStandIn();
    private Phone phone;
    private CircuitStatusActivity composite;

    @Before
    public void openComposite() {
        // Set before connecting, so it is the value fetched; 0x2500 shows as "25.00 A".
        controller.limits[0] = 0x2500;
        phone = connectedHome(controller);
        ((HomeActivity) phone.top()).goToCompositeView(null);
        phone.run(2);
        composite = (CircuitStatusActivity) phone.top();
    }

    private String text(int id) {
        return ((TextView) phone.top().findViewById(id)).getText().toString();
    }

    /** Names, bars, currents and their total, breaker total (red past 60 A), alarm voltages. */
    @Test
    public void compositeShowsEveryCircuitAndTheTotals() {
        assertEquals("Output 2", text(R.id.circuit2NameTextView).trim());
        assertEquals(50, ((ProgressBar) composite.findViewById(R.id.circuit2ProgressBar)).getProgress());
        assertEquals("04.00 A", text(R.id.circuit1AmperageTextView));
        assertEquals("01.50 A", text(R.id.circuit2AmperageTextView));
        // The total is the sum of the two circuit currents: 4.00 + 1.50 = 5.50 A.
        assertEquals("05.50 A", text(R.id.totalCurrentTextView));
        assertEquals("25.00 A", text(R.id.circuit1BreakerButton));
        assertEquals("75.00 A", text(R.id.totalBreakerTextView));
        // 75.00 A is past the 60 A total, so the total shows red.
        assertEquals(composite.getResources().getColor(R.color.Red),
                ((TextView) composite.findViewById(R.id.totalBreakerTextView)).getCurrentTextColor());
        assertEquals("10.50 V", text(R.id.alarmVoltageButton).trim());
        assertEquals("09.50 V", text(R.id.shutDownVoltage).trim());
    }

    /** The chosen alarm voltage shows with its shutdown voltage and reaches the controller. */
    @Test
    public void alarmVoltageIsShownAndSent() {
        composite.goToAlarmSet(null);
        phone.run(0.5);
        ((Spinner) phone.top().findViewById(R.id.voltageAlarmSpinner)).setSelection(5);
        phone.run(0.5);
        String[] alarms = composite.getResources().getStringArray(R.array.alarm_array);
        String[] shutdowns = composite.getResources().getStringArray(R.array.shutdown_array);
        assertEquals(alarms[5], text(R.id.alarmVoltageTextView));
        assertEquals(shutdowns[5], text(R.id.shutdownVoltageTextView));
        // Back on the composite screen, two seconds later the chosen alarm is on the controller
        // and on the composite screen's buttons.
        phone.back();
        phone.run(2);
        assertEquals(0x1250, controller.alarm);
        assertEquals(alarms[5], text(R.id.alarmVoltageButton));
        assertEquals(shutdowns[5], text(R.id.shutDownVoltage));
    }
}

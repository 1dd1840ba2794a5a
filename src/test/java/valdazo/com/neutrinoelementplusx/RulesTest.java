/*
 * Checks conversions and the fault colouring of screens. breakerBCD2String and
 * getBreakerValBCDindex turn a four-digit BCD current with two decimals into text and a table
 * index, and getAlarmValBCDindex gives -1 for a voltage not in its table. calculateSunrise must
 * land within three minutes of known sunrise and sunset times. setSunString is checked in both
 * clock modes. HomeActivity and CircuitControlActivity are built after setFaultStatus so that the
 * colour and visibility of their labels can be read.
 */
package valdazo.com.neutrinoelementplusx;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Breaker and alarm lookups, the sun time calculation and the fault bits per circuit. */
public class RulesTest extends AppTest {

    @Test
    public void breakerAndAlarmValuesAreLookedUpByTheirBcd() {
        // The four digits read as two whole and two decimal places, so 0x2450 is 24.50 A and
        // 0x0200 is 02.00 A; 0 is shown as OFF.
        assertEquals("24.50 A", CircuitBreakerSetActivity.breakerBCD2String((short) 0x2450));
        assertEquals("02.00 A", CircuitBreakerSetActivity.breakerBCD2String((short) 0x0200));
        assertEquals("OFF", CircuitBreakerSetActivity.breakerBCD2String((short) 0));
        assertEquals(1, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x2450));
        assertEquals(47, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x1234));

        // The alarm indices rise as the voltage falls: 13.75 V is index 0, 10.50 V is 13 and 8.00
        // V is 23, which fits steps of 0.25 V. 0x1049 falls between steps and gives -1.
        assertEquals(0, DISTIData.getAlarmValBCDindex((short) 0x1375));
        assertEquals(13, DISTIData.getAlarmValBCDindex((short) 0x1050));
        assertEquals(23, DISTIData.getAlarmValBCDindex((short) 0x0800));
        assertEquals(-1, DISTIData.getAlarmValBCDindex((short) 0x1049));
    }

    /** Hours from SessionController.calculateSunrise, brought into 0..24 as the app does. */
    private static double sun(int y, int m, int d, double lat, double lng, int zone, int dst, boolean set) {
        // calculateSunrise is an instance method of the application, hence the cast. Adding 24
        // before % 24 turns a negative hour into its place on the clock, so -1.5 becomes 22.5.
        SessionController app = (SessionController) RuntimeEnvironment.getApplication();
        return (app.calculateSunrise(y, m, d, lat, lng, zone, dst, set) + 24) % 24;
    }

    @Test
    public void sunTimesMatchPublishedTimesAndAreShownIn12And24Hours() {
        // Greenwich, 21 June 2024: 04:43 and 21:21 BST. Sydney, 21 December 2024: 05:41 and
        // 20:05 AEDT.
        assertEquals(4 + 43 / 60.0, sun(2024, 6, 21, 51.48, 0.0, 0, 1, false), 3 / 60.0);
        // The third argument allows three minutes either way, and the last argument of sun chooses
        // sunset instead of sunrise.
        assertEquals(21 + 21 / 60.0, sun(2024, 6, 21, 51.48, 0.0, 0, 1, true), 3 / 60.0);
        assertEquals(5 + 41 / 60.0, sun(2024, 12, 21, -33.87, 151.21, 10, 1, false), 3 / 60.0);
        assertEquals(20 + 5 / 60.0, sun(2024, 12, 21, -33.87, 151.21, 10, 1, true), 3 / 60.0);

        // A sun time holds the hour in the high byte and the minute in the low byte, so 0x062D is
        // 6:45 (0x2D = 45) and 0x0C05 is 12:05. setSunString turns them into text and into BCD,
        // giving 0x0645.
        DISTIData.setSunTime(0, (short) 0x062D);
        DISTIData.setSunTime(1, (short) 0x0C05);
        SessionController.setSunString();
        assertEquals("Sunrise 6:45 AM", DISTIData.getSunRiseStrings(0));
        // The sunset text is at index 2. In 12-hour mode 12:05 counts as PM.
        assertEquals("Sunset 12:05 PM", DISTIData.getSunRiseStrings(2));
        assertEquals(0x0645, DISTIData.SunRiseBCD);
        DISTIData.setSunTime(1, (short) 0x1505);
        // In 24-hour mode the hour is padded to two digits and AM/PM is dropped, and 0x1505
        // (21:05) becomes BCD 0x2105.
        DISTIData.setClock24mode(true);
        SessionController.setSunString();
        assertEquals("Sunrise 06:45", DISTIData.getSunRiseStrings(0));
        assertEquals("Sunset 21:05", DISTIData.getSunRiseStrings(2));
        assertEquals(0x2105, DISTIData.SunSetBCD);
    }

    private static final int[] LABELS = {R.id.circuit1NameTextView, R.id.circuit2NameTextView, R.id.circuit3NameTextView,
            R.id.circuit4NameTextView, R.id.circuit5NameTextView, R.id.circuit6NameTextView};

    /** "R" red, "r" red and blinking (hidden on this tick), "g" gold; the voltage label last. */
    private static String homeLabels(int faults) {
        // The fault status is set before the activity is built, so the labels show it as soon as
        // setup returns.
        DISTIData.setFaultStatus((short) faults);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StringBuilder s = new StringBuilder();
        for (int id : new int[] {LABELS[0], LABELS[1], LABELS[2], LABELS[3], LABELS[4], LABELS[5], R.id.voltageTextView}) {
            TextView label = home.findViewById(id);
            boolean red = label.getCurrentTextColor() == home.getResources().getColor(R.color.Red);
            s.append(!red ? "g" : label.getVisibility() == View.VISIBLE ? "R" : "r");
        }
        return s.toString();
    }

    @Test
    public void faultBitsMarkTheirOwnCircuitAndTheVoltage() {
        DISTIData.nbbArray = new ArrayList<>();
        // Per circuit, the lower bit is over-current (red), the upper over-temperature (blinks).
        assertEquals("RrgrRgR", homeLabels(0x1000 | 1 | 1 << 3 | 3 << 6 | 1 << 8));
        // Each circuit has two bits from bit 0 upward. In the call above, bits 0, 3, 6-7 and 8
        // give R, r, r and R on circuits 1, 2, 4 and 5, with blinking winning when both bits are
        // set, and 0x1000 turns the voltage steady red. Here bit 5 blinks circuit 3, bit 10 turns
        // circuit 6 red and 0x2000 blinks the voltage.
        assertEquals("ggrggRr", homeLabels(0x2000 | 1 << 5 | 1 << 10));

        // With switch state 2 the label follows bit 3, the upper bit of the second circuit, so it
        // is red and hidden on this tick. With state 3 no bit of its circuit is set, so it stays
        // gold.
        DISTIData.setSwitchState(2);
        DISTIData.setFaultStatus((short) (1 << 3));
        CircuitControlActivity circuit = Robolectric.buildActivity(CircuitControlActivity.class).setup().get();
        TextView label = circuit.findViewById(R.id.circuitLabelTextView);
        assertEquals(circuit.getResources().getColor(R.color.Red), label.getCurrentTextColor());
        assertEquals(View.INVISIBLE, label.getVisibility());
        DISTIData.setSwitchState(3);
        circuit = Robolectric.buildActivity(CircuitControlActivity.class).setup().get();
        assertEquals(circuit.getResources().getColor(R.color.Gold),
                ((TextView) circuit.findViewById(R.id.circuitLabelTextView)).getCurrentTextColor());
    }
}

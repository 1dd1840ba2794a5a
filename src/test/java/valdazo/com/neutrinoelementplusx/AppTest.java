/*
 * Resets the app's static state before every test and gives the tests shared helpers for app time,
 * resources and dialogs. When the class loads, the static block snapshots the chosen static fields
 * of the STATEFUL classes into FIRST_VALUES. JUnit runs restoreStaticState before each test of
 * every subclass, and it writes those snapshots back. The other helpers drive Robolectric's main
 * looper, so a test advances app time only through run and sees posted work only after it.
 */
package valdazo.com.neutrinoelementplusx;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's tests. The tests share one Robolectric sandbox, so the app's static state
 * (DISTIData, the activities' static fields) is put back to its first values before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final Class<?>[] STATEFUL = {DISTIData.class, HomeActivity.class,
            CircuitControlActivity.class, CircuitBreakerSetActivity.class, NbbListActivity.class};
    private static final Map<Field, Object> FIRST_VALUES = new HashMap<>();

    static {
        try {
            for (Class<?> c : STATEFUL) {
                for (Field f : c.getDeclaredFields()) {
                    // Only static, non-synthetic fields that can change are chosen: non-final
                    // ones, plus final arrays, whose reference is fixed but whose elements can
                    // still be written.
                    if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()
                            && (!Modifier.isFinal(f.getModifiers()) || f.getType().isArray())) {
                        f.setAccessible(true);
                        // A copy is stored, so later writes to the live array or list do not alter
                        // the snapshot.
                        FIRST_VALUES.put(f, copy(f.get(null)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Arrays get a new array of the same component type with the elements copied one level deep,
     * and an ArrayList gets a new ArrayList. Anything else, null included, is returned as is, so
     * other mutable objects are shared with the snapshot.
     */
    private static Object copy(Object value) {
        if (value != null && value.getClass().isArray()) {
            int n = Array.getLength(value);
            Object copy = Array.newInstance(value.getClass().getComponentType(), n);
            System.arraycopy(value, 0, copy, 0, n);
            return copy;
        }
        return value instanceof ArrayList ? new ArrayList<>((ArrayList<?>) value) : value;
    }

    @Before
    public void restoreStaticState() throws IllegalAccessException {
        for (Map.Entry<Field, Object> e : FIRST_VALUES.entrySet()) {
            Field f = e.getKey();
            // A final field's array cannot be replaced, so the snapshot's elements are written
            // back into the existing array.
            if (Modifier.isFinal(f.getModifiers())) {
                System.arraycopy(e.getValue(), 0, f.get(null), 0, Array.getLength(e.getValue()));
            } else {
                // A fresh copy is set each time, so the test's changes never reach the stored
                // snapshot.
                f.set(null, copy(e.getValue()));
            }
        }
    }

    /** Runs the app's main looper for the given seconds of app time. */
    static void run(double seconds) {
        // Seconds become whole milliseconds, truncated: 0.34 gives 340 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /** Home linked to the powered controller stand-in, its names, version and settings fetched. */
    static Phone connectedHome(ControllerStandIn controller) {
        // A saved entry of disclaimer answer, controller name, address and connect flag, so Home
        // links to this controller.
        DISTIData.nbbArray = new ArrayList<>(Arrays.asList(string(R.string.disclaimerYES),
                "Van", ControllerStandIn.ADDRESS, string(R.string.connYES)));
        // Powered before Home starts, so it is there when Home begins its scan.
        controller.powerOn();
        Phone phone = Phone.start(HomeActivity.class);
        phone.run(20);
        return phone;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the newest dialog is not an AlertDialog or has been dismissed.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE) of the showing dialog. */
    static void press(int button) {
        // Needs a showing AlertDialog; the tenth of a second afterwards lets work posted by the
        // click run.
        latestDialog().getButton(button).performClick();
        run(0.1);
    }
}

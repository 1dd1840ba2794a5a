/*
 * Stand-in for the phone's activity manager under Robolectric, where an activity that the app
 * starts is only recorded. Phone launches the manifest's launcher activity, starts each activity
 * the app asks for, keeps the back stack (finishing an activity resumes the one below it), and
 * describes what the screen shows. Used by the start (Start.java) and the tests.
 */
package valdazo.com.neutrinoelementplusx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    /** Starts the activity that the manifest names as MAIN/LAUNCHER. */
    public static Phone launch() {
        Phone phone = new Phone();
        Application app = phone.app;
        phone.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return phone;
    }

    /** Starts the given activity of the app, as its launcher entry or a shortcut would. */
    public static Phone start(Class<? extends Activity> type) {
        Phone phone = new Phone();
        phone.open(new Intent(phone.app, type));
        return phone;
    }

    /** The activity on top. */
    public Activity top() {
        return stack.peek().get();
    }

    /** Runs the app's clock for the given seconds, following the activities it starts. */
    public void run(double seconds) {
        for (long ms = 0; ms < seconds * 1000; ms += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** The back key: finishes the activity on top. */
    public void back() {
        top().finish();
        follow();
    }

    /** Opens what the app started and drops what it finished. */
    public void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (!top().isFinishing()) {
                    stack.peek().pause().stop();
                }
                open(next);
            }
        }
        ActivityController<? extends Activity> top = stack.peek();
        boolean dropped = false;
        for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
            if (c.get().isFinishing()) {
                if (c == top) {
                    c.pause().stop();
                }
                c.destroy();
                stack.remove(c);
                dropped |= c == top;
            }
        }
        if (dropped && !stack.isEmpty()) {
            stack.peek().restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity, each shown text (by view id) and any dialog. */
    public String screen() {
        StringBuilder s = new StringBuilder(top().getClass().getSimpleName()).append('\n');
        describe(top().getWindow().getDecorView(), s);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            s.append("  dialog: ").append(shadowOf(alert).getTitle()).append(" - ").append(shadowOf(alert).getMessage());
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(b);
                if (button != null && button.getVisibility() == View.VISIBLE) {
                    s.append(" [").append(button.getText()).append(']');
                }
            }
            s.append('\n');
        }
        return s.toString();
    }

    private void describe(View view, StringBuilder s) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String value = null;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            value = ((TextView) view).getText().toString();
            if (view instanceof CompoundButton) {
                value += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
            }
        } else if (view instanceof ProgressBar) {
            value = ((ProgressBar) view).getProgress() + " of " + ((ProgressBar) view).getMax();
        }
        if (value != null) {
            s.append("  ").append(name(view)).append(": ").append(value).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), s);
            }
        }
    }

    private String name(View view) {
        try {
            return view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return view.getClass().getSimpleName();
        }
    }
}

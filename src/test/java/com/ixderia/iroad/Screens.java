package com.ixderia.iroad;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * The app's screens as a phone stacks them: a screen that the one in front starts comes in front,
 * and one that finishes hands its result back to the one below, which resumes.
 */
public final class Screens {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requests = new ArrayDeque<>();

    public Screens(ActivityController<? extends Activity> first) {
        stack.push(first);
        requests.push(-1);
    }

    public Activity top() {
        return stack.peek().get();
    }

    public ActivityController<? extends Activity> topController() {
        return stack.peek();
    }

    /** Opens a screen that the one in front started, or closes the one in front where it finished. */
    public void follow() {
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            stack.peek().pause().stop();
            try {
                Class<? extends Activity> screen = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(screen, started.intent).setup());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            requests.push(started.requestCode);
        } else if (top().isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> done = stack.pop();
            // one that finished as it paused (the phone's Home key) is not paused again
            if (ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(done.get()) == Stage.RESUMED)
                done.pause();
            if (requests.pop() >= 0) {
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            stack.peek().restart().resume();
            done.stop().destroy();
        }
    }

    /** Runs the app in real time, following its screens, until the condition holds (30 s at most). */
    public void waitUntil(BooleanSupplier condition) {
        assertTrue(StandIns.waitFor(() -> {
            follow();
            return condition.getAsBoolean();
        }, 30000));
    }

    /** A view of the dialog in front, else of the screen in front. */
    public View view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return v != null ? v : top().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A tap on a row of a list. */
    public void row(int listId, int position) {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
    }

    /** The message of the app's dialog in front; "" where none shows. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        TextView msg = d.findViewById(R.id.okcancel_msg);
        if (msg == null) msg = d.findViewById(R.id.ok_msg);
        return msg == null ? "" : msg.getText().toString();
    }

    /** Closes every screen, the one in front first. */
    public void close() {
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }
}

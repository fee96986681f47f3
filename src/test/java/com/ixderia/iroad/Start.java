package com.ixderia.iroad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import dashcam.Dashcam;

/**
 * The README's start: the dashcam stand-in on loopback, then the launcher under Robolectric, the
 * app's host here. -Dsteps="click:id;text:id=value;row:id=n;wait:ms;back;shot:name" acts as a user
 * does, one step after another; each shot (and the end) prints the texts on the screen and saves
 * target/<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Integer> requests = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        Dashcam cam = StandIns.startDashcam();
        cam.addRecording(0, "2024-01-15 10:20:30", 300, 300);
        cam.addRecording(2, "2024-01-15 10:25:00", 300, 300);
        cam.addRecording(1, "2024-01-16 08:00:00", 450, 450);
        System.out.println("dashcam stand-in on 127.0.0.1:" + cam.getPort() + ", Wi-Fi " + StandIns.SSID
                + ", password " + cam.password);
        screens.push(Robolectric.buildActivity(HomeActivity.class).setup());
        settle(1000);
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) run(step.trim());
        }
        shot("start");
        cam.stop();
    }

    private void run(String step) throws Exception {
        System.out.println("> " + step);
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1] : "";
        String[] target = arg.split("=", 2);
        switch (kv[0]) {
            case "click": find(target[0]).performClick(); break;
            case "text": ((EditText) find(target[0])).setText(target[1]); break;
            case "row": {
                AdapterView<?> list = (AdapterView<?>) find(target[0]);
                int n = Integer.parseInt(target[1]);
                list.performItemClick(list.getChildAt(n - list.getFirstVisiblePosition()), n, list.getItemIdAtPosition(n));
                break;
            }
            case "wait": settle(Long.parseLong(arg)); break;
            case "back": top().onBackPressed(); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException(step);
        }
        settle(300);
    }

    private Activity top() {
        return screens.peek().get();
    }

    /** A view by its id name, in the dialog in front first, then on the screen. */
    private View find(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (v == null) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + top().getLocalClassName());
        return v;
    }

    /** Lets time pass as the app's threads see it, opening and closing screens as Android would. */
    private void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            StandIns.waitFor(() -> true, 0);
            ShadowActivity shadow = shadowOf(top());
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                screens.peek().pause().stop();
                screens.push(Robolectric.buildActivity(classOf(started.intent), started.intent).setup());
                requests.push(started.requestCode);
            } else if (top().isFinishing() && screens.size() > 1) {
                ActivityController<? extends Activity> done = screens.pop();
                ShadowActivity finished = shadowOf(done.get());
                done.pause();
                if (requests.pop() >= 0) {
                    shadowOf(top()).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
                }
                screens.peek().restart().resume();
                done.stop().destroy();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) throws RuntimeException {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private void shot(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        System.out.println("== " + top().getLocalClassName() + " ==");
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

package com.ixderia.iroad;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import dashcam.Dashcam;
import ftp.FtpStandIn;

/**
 * The README's start: the dashcam and FTP stand-ins on loopback, then the launcher under Robolectric, the
 * app's host here. -Dsteps="click:id;text:id=value;done:id;row:id=n;wait:ms;back;shot:name" acts as a user
 * does, one step after another; each shot (and the end) prints the texts on the screen and saves
 * target/<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private Screens screens;

    @Test
    public void start() throws Exception {
        Dashcam cam = StandIns.startDashcam();
        cam.addRecording(0, "2024-01-15 10:20:30", 300, 300);
        cam.addRecording(2, "2024-01-15 10:25:00", 300, 300);
        cam.addRecording(1, "2024-01-16 08:00:00", 450, 450);
        FtpStandIn ftp = StandIns.startFtp(Files.createTempDirectory("ftp").toFile());
        ftp.version(cam.fwprefix, "firmware.bin", "1.4.0.0");
        ftp.firmware(cam.fwprefix, "firmware.bin", "firmware 1.4.0.0".getBytes(), "md5=0");
        System.out.println("dashcam stand-in on 127.0.0.1:" + cam.getPort() + ", Wi-Fi " + StandIns.SSID
                + ", password " + cam.password + ", firmware " + cam.firmwareVersion
                + "; FTP stand-in on 127.0.0.1:" + ftp.port + " with firmware 1.4.0.0");
        // Built plainly, not through connectedHome, so connecting is left to the steps.
        screens = new Screens(Robolectric.buildActivity(HomeActivity.class).setup());
        settle(1000);
        // Blank steps, as after a trailing semicolon, are skipped.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) run(step.trim());
        }
        shot("start");
        cam.stop();
        ftp.stop();
    }

    private void run(String step) throws Exception {
        System.out.println("> " + step);
        // Only the first colon and the first equals sign split, so text:name=a:b=c types a:b=c
        // into name.
        String[] kv = step.split(":", 2);
        String arg = kv.length > 1 ? kv[1] : "";
        String[] target = arg.split("=", 2);
        switch (kv[0]) {
            case "click": screens.click(id(target[0])); break;
            case "text": ((EditText) screens.view(id(target[0]))).setText(target[1]); break;
            case "done": ((EditText) screens.view(id(arg))).onEditorAction(EditorInfo.IME_ACTION_DONE); break;
            case "row": screens.row(id(target[0]), Integer.parseInt(target[1])); break;
            case "wait": settle(Long.parseLong(arg)); break;
            // Acts as the phone's Back key rather than a back button in the layout.
            case "back": screens.top().onBackPressed(); break;
            case "shot": shot(arg); break;
            default: throw new IllegalArgumentException(step);
        }
        // Each step is followed by 300 ms of settling, so screens it started or finished are in
        // place for the next one.
        settle(300);
    }

    private int id(String name) {
        int id = screens.top().getResources().getIdentifier(name, "id", screens.top().getPackageName());
        // getIdentifier gives 0 for a name with no id.
        if (id == 0) throw new IllegalArgumentException("no view id " + name);
        return id;
    }

    /** Lets time pass as the app's threads see it, opening and closing screens as Android would. */
    private void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Every pass follows the screens. The timeout allows a second beyond ms, so the wait ends
        // by the clock rather than by timing out.
        StandIns.waitFor(() -> {
            screens.follow();
            return System.currentTimeMillis() >= end;
        }, ms + 1000);
    }

    private void shot(String name) throws Exception {
        View root = screens.top().getWindow().getDecorView();
        System.out.println("== " + screens.top().getLocalClassName() + " ==");
        print(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog ==");
            print(dialog.getWindow().getDecorView());
        }
        // At least 1 by 1, since a bitmap of zero width or height cannot be created before layout
        // has sized the window.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // Saved under target, relative to the working directory, as one file per shot name; a
        // later shot of the same name overwrites it.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }

    private static void print(View v) {
        // Hidden subtrees are skipped whole, and the rest prints depth-first in layout order.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

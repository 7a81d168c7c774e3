package com.pririria.app.SpeedDetectorEvo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServerRule;

/**
 * Starts the app as a phone does, with Robolectric as the phone and the stand-in server as the
 * internet: the manifest's Application, then its MAIN/LAUNCHER activity, then each activity that a
 * screen starts. For each screen and dialog it prints the name and the visible texts and saves a
 * screenshot to target/screens/. A dialog is answered as a user would: OK, or the first item of a list.
 * Not in the default test run (no Test in its name); README.md gives the command.
 * -Dscreen=Name opens that activity once Main is reached, -Dextras=key=value,... gives its extras (a
 * value with a dot is a double, a whole number an int, else a string).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule
    public StubServerRule server = new StubServerRule();

    private final List<Dialog> seen = new ArrayList<>();
    private int shots;

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        // Android creates a service that an activity binds; Robolectric is handed it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(app, MainService.class),
                Robolectric.buildService(MainService.class).create().get().onBind(null));
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent then = null;
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            then = new Intent().setClassName(app, app.getPackageName() + "." + screen);
            for (String pair : System.getProperty("extras", "").split(",")) {
                String[] kv = pair.split("=", 2);
                if (kv.length < 2) continue;
                if (kv[1].matches("-?\\d+")) then.putExtra(kv[0], Integer.parseInt(kv[1]));
                else if (kv[1].matches("-?\\d*\\.\\d+")) then.putExtra(kv[0], Double.parseDouble(kv[1]));
                else then.putExtra(kv[0], kv[1]);
            }
        }
        while (intent != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            intent = null;
            // Up to 10 s of the app's time, until the screen starts another of the app's activities.
            for (int t = 0; t < 100 && intent == null; t++) {
                Thread.sleep(30);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                answerDialogs();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
                    intent = next;
                else if (next != null)
                    System.out.println("  starts outside the app: " + next);
            }
            show(type.getSimpleName(), activity.getWindow().getDecorView());
            if (intent == null) {
                intent = then;
                then = null;
            }
        }
    }

    private void answerDialogs() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || seen.contains(dialog)) return;
        seen.add(dialog);
        View root = dialog.getWindow().getDecorView();
        show("dialog", root);
        Button ok = okButton(root);
        ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : null;
        if (ok != null) {
            System.out.println("  pressing " + ok.getText());
            ok.performClick();
        } else if (list != null) {
            System.out.println("  choosing " + list.getAdapter().getItem(0));
            list.performItemClick(list.getChildAt(0), 0, 0);
        }
    }

    private Button okButton(View v) {
        if (v instanceof Button && v.isShown() && "OK".contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = okButton(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    private void show(String name, View root) throws Exception {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("== " + name + ": " + texts);
        File dir = new File("target/screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
    }

    private void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}

// The start: plays the host's part for EcoUnityActivity under Robolectric. It launches the
// activity with the extras given on the command line, plays a script of game events and taps,
// then prints what the screen shows and what was saved. See the README.
package com.zalsalor.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a JUnit test under Robolectric, so the activity, its main looper, dialogs and toasts are
 * all simulated in the JVM. Native graphics mode makes screenshot draw real pixels instead of
 * blank bitmaps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test public void run() throws Exception {
        // Sends all android.util.Log output to standard out, so the activity's and the player's
        // log lines appear between the echoed script steps.
        ShadowLog.stream = System.out;
        // Extras come from system properties. A missing "config" property gives a null string
        // extra, and Boolean.getBoolean is true only when the property exists and equals "true",
        // ignoring case.
        Intent intent = new Intent().putExtra("config", System.getProperty("config"))
                .putExtra("fa", Boolean.getBoolean("fa")).putExtra("preview", Boolean.getBoolean("preview"));
        // setup() drives create, start, postCreate, resume and making the window visible, so the
        // views exist before the first script step.
        ActivityController<EcoUnityActivity> controller = Robolectric.buildActivity(EcoUnityActivity.class, intent).setup();
        EcoUnityActivity activity = controller.get();
        // Each script line is trimmed and then matched by its prefix. A line that matches nothing,
        // such as a blank one, is only echoed and followed by an idle. Lines starting with "{" are
        // passed on as raw JSON game events.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String step = line.trim();
            System.out.println("> " + step);
            if (step.startsWith("{")) activity.onEcoEvent(step);
            else if (step.startsWith("tap ")) {
                // substring(4) drops "tap ", so the rest, inner spaces included, must equal a
                // view's text or content description exactly.
                if (!tap(activity, step.substring(4))) System.out.println("nothing to tap: " + step.substring(4));
            } else if (step.equals("back")) {
                // Sends the full down and up pair that a real press of the back key produces.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (step.equals("background")) controller.pause().stop().restart().resume();
            else if (step.startsWith("wait ")) shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(step.substring(5))));
            else if (step.equals("quit")) activity.onUnityPlayerQuitted();
            // Runs whatever the step posted to the main looper, so the next step and the final
            // report see its effects. A "wait 1300" step first moves the simulated clock 1.3 s,
            // letting delayed posts due by then run.
            shadowOf(activity.getMainLooper()).idle();
        }
        System.out.println("window:" + texts(activity.getWindow().getDecorView()));
        System.out.println("dialog:" + texts(dialogView()));
        // Prints null when no toast was shown during the run.
        System.out.println("notice: " + ShadowToast.getTextOfLatestToast());
        System.out.println("finishing: " + activity.isFinishing() + ", result code: " + shadowOf(activity).getResultCode());
        File saved = new File(activity.getFilesDir(), "eco-unity-progress.json");
        // Prints "nothing" when the activity never wrote the file.
        System.out.println("saved: " + (saved.exists() ? new String(Files.readAllBytes(saved.toPath()), "UTF-8") : "nothing"));
        // The target directory must already exist, or FileOutputStream throws and the run fails.
        screenshot(activity.getWindow().getDecorView(), "target/start-window.png");
        screenshot(dialogView(), "target/start-dialog.png");
    }

    static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it shows. A dismissed one yields null,
        // which find, texts and screenshot all treat as nothing.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /** Clicks what a touch on the view showing TEXT reaches: the view or its nearest clickable parent. */
    static boolean tap(Activity activity, String text) {
        // The dialog is searched first because it sits above the window, so a label present in
        // both resolves to the dialog's view.
        View v = find(dialogView(), text);
        if (v == null) v = find(activity.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // If no ancestor is clickable, the climb stops at the root and still calls performClick on
        // it. The result is true only when a click listener ran.
        return v != null && v.performClick();
    }

    static View find(View v, String text) {
        // Invisible or gone views are skipped along with their whole subtree, so hidden labels
        // cannot be tapped.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        // Matches the content description or, for a TextView, the shown text. contentEquals
        // compares styled CharSequences character by character.
        if (text.contentEquals(String.valueOf(v.getContentDescription())) || v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // The instanceof check sits in the loop condition, so a leaf view simply falls through to
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String texts(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        // Each part begins with a space. For example, a TextView described "Pause" that shows "2"
        // gives ` [Pause] "2"`, and an empty description still adds " []".
        String s = v.getContentDescription() != null ? " [" + v.getContentDescription() + "]" : "";
        if (v instanceof TextView && ((TextView) v).length() > 0) s += " \"" + ((TextView) v).getText() + "\"";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    static void screenshot(View v, String path) throws Exception {
        // Zero width means the view was never laid out, so no image is written and nothing is
        // printed.
        if (v == null || v.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        // PNG is lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(path)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("screenshot: " + path);
    }
}

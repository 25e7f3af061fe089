/*
 * Launches the activity that the launcher intent names under Robolectric and saves a record of its
 * first screen. start() resolves the launcher class through the package manager and sets the
 * activity up, then settle() alternates simulated main-looper time with real sleeps so that work
 * from other threads can land. collectTexts() walks the decor view depth-first and gathers each
 * visible, non-blank TextView text into one buffer. That buffer is printed and written to
 * target/screen.txt, together with the activity the screen started next, if there is one. The
 * decor view is then drawn into an ARGB bitmap and written out as a PNG.
 */
package com.talmedex.lekcher.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: opens the activity that the manifest's launcher intent names,
 * lets its main looper run, prints the texts on screen and saves the screen as
 * target/screen.png (the texts also go to target/screen.txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and the next line would then fail with a NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity, which gives
        // buildActivity a typed class.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the views are attached
        // and laid out before any text is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();

        File target = new File("target");
        // mkdirs returns false when the directory already exists, and its result is ignored, so
        // repeated runs reuse the same folder.
        target.mkdirs();
        StringBuilder texts = new StringBuilder("Screen of " + launcher.getSimpleName() + ":\n");
        collectTexts(activity.getWindow().getDecorView(), texts);
        // peekNextStartedActivity looks at the queue without removing anything, so this reports
        // the first activity started during launch.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            texts.append("It started next: ").append(next.getComponent().getShortClassName()).append('\n');
        }
        System.out.print(texts);
        try (PrintWriter out = new PrintWriter(new File(target, "screen.txt"), "UTF-8")) {
            out.print(texts);
        }

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the width or height is zero, so this depends on the decor view
        // having been laid out by setup().
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(target, "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }

    /** Runs the main looper, and waits for work that other threads post to it. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            // idleFor advances the simulated clock by 100 ms and runs whatever came due, and the
            // sleep then gives background threads real time to post more work. Five rounds give
            // about half a second of each.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // A final idle runs anything that was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // The return comes before the ViewGroup branch, so an invisible or gone view is skipped
        // together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts made only of whitespace are dropped, and the texts that are kept are trimmed
            // and indented by two spaces.
            if (text != null && text.toString().trim().length() > 0) {
                texts.append("  ").append(text.toString().trim()).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

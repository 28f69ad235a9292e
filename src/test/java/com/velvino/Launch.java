package com.velvino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.android.providers.media.MediaProvider;
import com.velvino.testing.LocalServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Not a test: starts the app under Robolectric the way a tap on its icon does (or a share of a
 * text, the optional argument), follows the screens it opens, prints the visible text of the last
 * one and saves a PNG of it. Run: mvn -q test-compile exec:java [-Dexec.args=URL]
 * The tests start the app through start and follow as well.
 */
public final class Launch {

    private static final AtomicInteger tasks = new AtomicInteger();
    /** The screens of the last start, in the order they opened. */
    public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The app's site (remote script, web-app list) is the stand-in in stubs/site, served here
        if (System.getProperty("velvino.site") == null) {
            System.setProperty("velvino.site", new LocalServer(new File("stubs/site")).url(""));
        }
        // The test runs in Robolectric's own class loader: the argument goes over as a property
        System.setProperty("launch.text", args.length > 0 ? args[0] : "");
        // Robolectric's native graphics (for the PNG) come for x86-64 and Arm macOS, not Arm Linux
        boolean png = !(System.getProperty("os.name").startsWith("Linux") && System.getProperty("os.arch").matches("aarch64|arm.*"));
        Result result = new JUnitCore().run(png ? Screen.class : TextScreen.class);
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTrace());
        }
        // Robolectric leaves a non-daemon main thread: without exit, exec:java waits forever.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts the manifest's MAIN/LAUNCHER activity, with sharedText as a share's EXTRA_TEXT when
     * it is not null, and follows it to the home screen (and on, when the start opens more).
     */
    public static ActivityController<? extends Activity> start(String sharedText) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        if (sharedText != null) {
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sharedText).setPackage(app.getPackageName());
        }
        // The app's AsyncTasks still run on threads of their own, counted so that follow knows
        // when one is still to post back
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            tasks.incrementAndGet();
            new Thread(() -> {
                try {
                    r.run();
                } finally {
                    tasks.decrementAndGet();
                }
            }).start();
        });
        ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, launcher.activityInfo.name);
        screens.clear();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
        screens.add(screen);
        // The launcher opens the home screen after a delay in the background
        ActivityController<? extends Activity> next;
        while ((next = follow()) != null) {
            screen = next;
        }
        return screen;
    }

    /**
     * The activity that the app asked to start last, built with its intent and brought to the
     * front, as the system does; waits up to 5 s for background work; null when none was asked.
     */
    public static ActivityController<? extends Activity> follow() {
        Intent intent = null;
        for (long end = System.currentTimeMillis() + 5000; intent == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null && !busy()) {
                break;
            }
            sleep();
        }
        if (intent == null) {
            return null;
        }
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Background work of the app's tasks (TaskUtil) that will post back to the main thread. */
    private static boolean busy() {
        return tasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The first view of type under v, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the visible TextViews under v, in layout order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Nested, so surefire's default excludes (**&#47;*$*) never pick it up as a test. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public static class Screen {
        @Test
        public void launch() throws Exception {
            String text = System.getProperty("launch.text", "");
            // The device's media provider, which downloads are entered in, is a stand-in here
            Robolectric.setupContentProvider(MediaProvider.class, "media");
            Activity activity = start(text.isEmpty() ? null : text).get();
            View root = activity.getWindow().getDecorView();
            WebView web = find(root, WebView.class);
            if (web != null) {
                // Robolectric's WebView fetches and draws nothing: it only reports the page as
                // loaded, as a real one does once it has it
                shadowOf(web).performSuccessfulPageLoadClientCallbacks();
                web.loadUrl(web.getUrl());
                shadowOf(Looper.getMainLooper()).idle();
            }
            String proxy = activity.getIntent().getStringExtra("proxyClass");
            System.out.println("Launched " + (proxy != null ? proxy + " in " : "") + activity.getClass().getName() + " (" + activity.getTitle() + ")");
            for (String t : texts(root)) {
                System.out.println("  text: " + t);
            }
            if (getClass() == TextScreen.class) {
                System.out.println("No screenshot: Robolectric has no native graphics for this platform");
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(System.getProperty("screen.png", "target/screen.png"));
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Screenshot " + root.getWidth() + "x" + root.getHeight() + " -> " + out.getAbsolutePath());
        }
    }

    /** The same start without native graphics: text only. */
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public static class TextScreen extends Screen {
    }
}

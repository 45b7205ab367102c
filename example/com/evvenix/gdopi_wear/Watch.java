/*
 * Drives MainActivity from text steps and prints the front screen after each. run installs the
 * exit trap, stores the server setting and launches the app. step then acts on the front screen,
 * and pass lets time run. The screens list is the shared state: open pushes onto it, pass pops
 * finished screens and pushes the ones the app starts, restart empties and refills it, and an
 * empty list means the app has closed.
 */
package com.evvenix.gdopi_wear;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start's example, not part of the test run: it plays the host's part only, that is the
 * watch's OS, its location service and the wearer's finger, for the app under Robolectric. It
 * points the "server" setting at -Dserver, launches MainActivity, takes the steps of -Dsteps (split
 * at ';'), lets the app's own timers run as time passes, brings up any activity the app starts, and
 * after each step prints what the front screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Watch {

    /**
     * The last entry is the front screen, which every step and every print works on.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Set by each launch; fix steps always go to this activity, even when another screen is in
     * front.
     */
    private MainActivity main;

    @Test
    public void run() throws Exception {
        trapExit();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server", System.getProperty("server")).commit();
        try {
            launch();
            pass(1);
            show("start");
            // With no -Dsteps the split gives one empty string, which the blank check skips.
            for (String step : System.getProperty("steps", "").split(";")) {
                if (screens.isEmpty()) break;
                if (!step.isBlank()) step(step.trim());
            }
        } catch (SecurityException e) {
            System.out.println("the app closed (" + e.getMessage() + ")");
        } finally {
            System.setSecurityManager(null);
        }
    }

    /**
     * The app ends its process with System.exit when a gate opens: until System.setSecurityManager
     * (null), that throws a SecurityException "exit N" instead, so that the JVM runs on.
     */
    static void trapExit() {
        // With checkPermission emptied, nothing but exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
    }

    private void launch() {
        main = open(MainActivity.class, null).get();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
        // The covered screen is paused and stopped, as the OS does; pass restarts and resumes it
        // when the new one finishes.
        if (!screens.isEmpty()) front().pause().stop();
        ActivityController<T> screen = Robolectric.buildActivity(activity, intent).setup();
        screens.add(screen);
        return screen;
    }

    private ActivityController<? extends Activity> front() {
        return screens.get(screens.size() - 1);
    }

    private void step(String step) throws Exception {
        // At most two parts: fix 51.0 0.0 gives fix and 51.0 0.0, and a bare tap gives one part.
        String[] w = step.split(" ", 2);
        View button = front().get().findViewById(R.id.button);
        switch (w[0]) {
            case "fix":
                String[] latlon = w[1].split(" ");
                Location fix = new Location("gps");
                fix.setLatitude(Double.parseDouble(latlon[0]));
                fix.setLongitude(Double.parseDouble(latlon[1]));
                main.onLocationChanged(fix);
                break;
            case "swipe":
                // Up moves the finger 120 pixels toward smaller y and anything else moves it 120
                // down, both past OnSwipeTouchListener's 50 pixel threshold.
                touch(button, w[1].equals("up") ? -120 : 120);
                break;
            case "tap":
                // tap TEXT touches a shown view whose whole text equals TEXT exactly.
                if (w.length == 1) touch(button, 0);
                else tap(find(front().get().getWindow().getDecorView(), w[1]), w[1]);
                break;
            case "back":
                front().get().onBackPressed();
                break;
            case "restart":
                while (!screens.isEmpty()) screens.remove(screens.size() - 1).pause().stop().destroy();
                launch();
                break;
            case "wait":
                // One second less, because the pass after the switch adds it back: wait 5 passes 5
                // seconds in all, and any wait under 1 still passes 1.
                pass(Double.parseDouble(w[1]) - 1);
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        pass(1);
        show(step);
    }

    /** A finger down on the view, moved by dy pixels, and up: a swipe, or a tap when dy is 0. */
    static void touch(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Taps the view showing a text, or the list row it stands in. */
    private static void tap(View v, String text) {
        if (v == null) throw new IllegalArgumentException("nothing on the screen shows " + text);
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                // In a list the row is clicked through its AdapterView, so the item click listener
                // runs.
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        touch(v, 0);
    }

    private static View find(View v, String text) {
        // isShown is false when the view or any ancestor is hidden, so hidden subtrees are
        // skipped.
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Lets seconds pass, in real time for the app's network calls and on the app's clock for its
     * timers, as the OS would: an activity the front one starts comes up, one that finishes goes.
     */
    private void pass(double seconds) throws Exception {
        // Ten 100 ms ticks per second, rounded up: 1 gives 10 ticks, and 0.25 gives 3, since i
        // runs 0, 1, 2 while it is below 2.5.
        for (int i = 0; i < seconds * 10; i++) {
            // The real sleep gives the network threads wall-clock time; idleFor then moves the
            // looper clock and runs whatever became due.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The returned intent is removed, so each start opens only once.
            Intent started = shadowOf(front().get()).getNextStartedActivity();
            // The system's own screens, such as the permission request, have no component here.
            if (started != null && started.getComponent() != null) {
                open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
            }
            if (front().get().isFinishing()) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                if (screens.isEmpty()) return;
                front().restart().resume();
            }
        }
    }

    /** Prints each text the front screen shows: the button's, and a switch's state beside it. */
    private void show(String step) {
        System.out.println("> " + step);
        if (screens.isEmpty()) {
            System.out.println("  the app closed");
            return;
        }
        print(front().get().getWindow().getDecorView());
    }

    private static void print(View v) {
        if (!v.isShown()) return;
        // CompoundButton is a TextView too, so it is tested first and a switch prints its state.
        if (v instanceof CompoundButton) {
            System.out.println("  [switch] " + (((CompoundButton) v).isChecked() ? "on" : "off"));
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  [" + (v instanceof Button ? "button" : "text") + "] " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

package com.mirator.timer;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the app's tests. Robolectric runs them with the app classes instrumented
 * (robolectric.properties), so the app's wall clock follows the host's clock as the main looper is
 * idled; the window is shown (NATIVE graphics) so Chronometers tick.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static final long[] ALERT_PATTERN = {0, 500, 200, 500, 200, 500};

    Application app;
    SharedPreferences prefs;
    ActivityController<MainActivity> controller;

    /** A new process: the overlay statics of MainActivity start empty, as on a real launch. */
    @Before
    public void newProcess() {
        setStatic("sDesktopLayout", null);
        setStatic("sDeskAdded", false);
        setStatic("sDeskX", 0);
        setStatic("sDeskY", 0);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void setStatic(String name, Object value) {
        try {
            field(MainActivity.class, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The overlay that this process holds, shown or not. */
    static DesktopLayout overlay() throws Exception {
        return (DesktopLayout) field(MainActivity.class, "sDesktopLayout").get(null);
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    static void click(MainActivity a, int id) {
        a.findViewById(id).performClick();
        idle(0);
    }

    static String shown(View root) {
        return ((TextView) root.findViewById(R.id.timerPast)).getText().toString();
    }

    static String shown(MainActivity a) {
        return shown(a.getWindow().getDecorView());
    }

    /**
     * The shown time in seconds. A Chronometer ticks about once a second and a little later each
     * time, so callers allow it one second behind.
     */
    static long seconds(View root) {
        String[] hms = shown(root).split(":");
        return Long.parseLong(hms[0]) * 3600 + Long.parseLong(hms[1]) * 60 + Long.parseLong(hms[2]);
    }

    static long seconds(MainActivity a) {
        return seconds(a.getWindow().getDecorView());
    }

    static boolean checked(MainActivity a, int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    /** A touch on the spinner, then a pick of an item from its list. */
    static void pick(Spinner spinner, int position) {
        long t = SystemClock.uptimeMillis();
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        spinner.setSelection(position);
        idle(0);
    }

    /** The SoundPool that an activity or the overlay holds. */
    static SoundPool soundPool(Object owner) throws Exception {
        return (SoundPool) field(owner.getClass(), "soundPool").get(owner);
    }

    /** The SoundPool of an activity or the overlay, with its tone loaded by the system. */
    static SoundPool loadedSoundPool(Object owner) throws Exception {
        SoundPool pool = soundPool(owner);
        shadowOf(pool).notifyResourceLoaded(R.raw.timeover1, true);
        return pool;
    }

    static int played(SoundPool pool) {
        return shadowOf(pool).getResourcePlaybacks(R.raw.timeover1).size();
    }

    long[] lastVibration() {
        return shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getPattern();
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }
}

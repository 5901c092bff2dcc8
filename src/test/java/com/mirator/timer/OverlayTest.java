/*
 * Checks the floating overlay: how the main screen hands a running timer to it, the tap, double
 * tap, drag and long press gestures on it, a duration pick in it, and how a later launch shares
 * state with an overlay that is still alive. Overlay windows are found among the views that the
 * shadow window manager reports. Touches are sent straight to the overlay view, each followed by
 * idle(0) so posted work runs. Time moves through idle, and ShadowSystemClock.advanceBy jumps the
 * clock between a press and its release for the long press.
 */
package com.mirator.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class OverlayTest extends AppTestBase {
    /**
     * This toast is expected the first time an overlay appears; a later float in the same test
     * must not show it again.
     */
    static final String GESTURE_TIP = "悬浮窗：单击 开始/暂停 · 双击 重置 · 长按 关闭";

    /** The overlay windows among the windows that the app has added. */
    private List<View> overlayWindows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        // Only DesktopLayout views count, so the app's other windows are skipped.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v instanceof DesktopLayout) overlays.add(v);
        }
        return overlays;
    }

    /** Shows the overlay from the main screen, with the permission granted. */
    private DesktopLayout float_(MainActivity a) {
        ShadowSettings.setCanDrawOverlays(true);
        click(a, R.id.btnFloatMode);
        // Takes the first overlay window, expecting the float click to have added one.
        return (DesktopLayout) overlayWindows().get(0);
    }

    private static void touch(View desk, int action, float rawX, float rawY) {
        long t = SystemClock.uptimeMillis();
        desk.dispatchTouchEvent(MotionEvent.obtain(t, t, action, rawX, rawY, 0));
        idle(0);
    }

    private static void doubleTap(View desk) {
        // Two press and release pairs with no idle between them fall inside the double-tap window.
        for (int i = 0; i < 2; i++) {
            touch(desk, MotionEvent.ACTION_DOWN, 5, 5);
            touch(desk, MotionEvent.ACTION_UP, 5, 5);
        }
    }

    private static void tapOn(View desk, View target) {
        int[] at = new int[2];
        target.getLocationOnScreen(at);
        // Presses at the centre of the target, worked out from its on-screen position and its
        // size.
        touch(desk, MotionEvent.ACTION_DOWN, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        touch(desk, MotionEvent.ACTION_UP, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        // A second of idle after each tap keeps the next tap out of the double-tap window.
        idle(1);
    }

    @Test
    public void job8_floatModeHandsTheRunningTimerToTheOverlay() {
        MainActivity a = launch();
        click(a, R.id.btnStart);
        idle(10);
        // Without the overlay permission, the float click asks for it through the settings intent
        // and adds no window.
        ShadowSettings.setCanDrawOverlays(false);
        click(a, R.id.btnFloatMode);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertTrue(overlayWindows().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        // Granting it and returning the result must add the overlay, show the tip and finish the
        // activity, with the timer running on inside the overlay.
        shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        idle(0);
        assertEquals(1, overlayWindows().size());
        DesktopLayout desk = (DesktopLayout) overlayWindows().get(0);
        assertEquals(GESTURE_TIP, ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertTrue(desk.bRunning);
        controller.pause().stop().destroy();
        idle(5);
        // The overlay outlives the activity: 10 s before floating plus 5 s after reads 15.
        assertEquals(15, seconds(desk), 1);

        // Toasts are cleared so the next check sees only the toasts of the second float.
        ShadowToast.reset();
        MainActivity b = launch();
        float_(b);
        assertFalse(ShadowToast.showedToast(GESTURE_TIP));
    }

    @Test
    public void job9_overlayGestures() throws Exception {
        DesktopLayout desk = float_(launch());
        SoundPool pool = loadedSoundPool(desk);
        // The host's clock starts near zero, unlike a phone's: a first press within 300 ms of it
        // would count as the second of a double tap.
        idle(1);
        tapOn(desk, desk.timerPast);
        assertTrue(desk.bRunning);
        idle(5);
        tapOn(desk, desk.timerPast);
        assertFalse(desk.bRunning);
        // The run covered the 1 s idle inside the first tapOn plus the 5 s idle, about 6000 ms.
        assertEquals(6000, desk.recordingTime, 100);

        // Tapping the icon plays the tone and leaves the run stopped.
        tapOn(desk, desk.ivIcon);
        assertEquals(1, played(pool));
        assertFalse(desk.bRunning);

        doubleTap(desk);
        assertEquals(0, desk.recordingTime);
        assertEquals("00:00:00", shown(desk));

        // This gap keeps the drag's press apart from the double tap just before it.
        idle(1);
        touch(desk, MotionEvent.ACTION_DOWN, 5, 5);
        // Dragging by (2000, 60) pushes x past the screen, so x is held at the screen width minus
        // the overlay width while y lands on 60; the drag does not start the timer.
        touch(desk, MotionEvent.ACTION_MOVE, 2005, 65);
        touch(desk, MotionEvent.ACTION_UP, 2005, 65);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) desk.getLayoutParams();
        int rightEdge = app.getResources().getDisplayMetrics().widthPixels - desk.getWidth();
        assertEquals(rightEdge, lp.x);
        assertEquals(60, lp.y);
        assertFalse(desk.bRunning);

        idle(1);
        tapOn(desk, desk.timerPast);
        assertTrue(desk.bRunning);
        touch(desk, MotionEvent.ACTION_DOWN, 5, 5);
        // A press held for 2100 ms is a long press: the overlay window is removed and the run
        // stops.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2100));
        touch(desk, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(overlayWindows().isEmpty());
        assertFalse(desk.bRunning);

        // A new overlay opens at the spot where the last one was dragged to.
        DesktopLayout again = float_(launch());
        lp = (WindowManager.LayoutParams) again.getLayoutParams();
        assertEquals(rightEdge, lp.x);
        assertEquals(60, lp.y);
    }

    @Test
    public void job10_overlayDurationPick() {
        DesktopLayout desk = float_(launch());
        tapOn(desk, desk.timerPast);
        idle(5);
        pick(desk.spTimerList, 5);
        // Item 5 maps to 10 minutes; the pick stops and clears the running overlay timer and saves
        // the position that the main screen also reads.
        assertEquals(10, desk.targetMinutes);
        assertFalse(desk.bRunning);
        assertEquals("00:00:00", shown(desk));
        assertEquals(5, prefs.getInt("spinner_pos", -1));
    }

    // Rules the overlay jobs rest on.

    @Test
    public void launchWhileOverlayLivesTakesItsState() {
        MainActivity a = launch();
        click(a, R.id.btnCountdown);
        click(a, R.id.btnStart);
        DesktopLayout desk = float_(a);
        // With a countdown floated, 20 s pass while only the overlay is alive.
        controller.pause().stop().destroy();
        idle(20);
        MainActivity b = launch();
        assertTrue(checked(b, R.id.btnCountdown));
        // The new activity takes on the overlay's countdown: 300 - 20 = 280, then 275 after 5 s,
        // while the overlay keeps running.
        assertEquals(280, seconds(b), 1);
        idle(5);
        assertEquals(275, seconds(b), 1);
        assertTrue(desk.bRunning);
    }

    @Test
    public void overlayResetAlsoClearsTheLiveMainScreensLoopCount() throws Exception {
        MainActivity a = launch();
        click(a, R.id.btnAutoAlarm);
        click(a, R.id.btnLoopAlarm);
        SoundPool pool = loadedSoundPool(overlay());
        click(a, R.id.btnStart);
        // At 301 s into a loop run, the first loop alert has rung.
        idle(301);
        DesktopLayout desk = float_(a);
        controller.pause().stop().destroy();
        MainActivity b = launch();
        idle(1);
        // The reset happens on the overlay while b is the live main screen; starting b afterwards
        // must give one new alert at 5 minutes.
        doubleTap(desk);
        assertEquals(0, desk.recordingTime);
        int before = played(pool);
        click(b, R.id.btnStart);
        idle(301);
        assertEquals(before + 1, played(pool));
    }
}

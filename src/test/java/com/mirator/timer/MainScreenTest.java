/*
 * Drives the main screen through launch, start, pause, reset, duration picks, countdown, alerts
 * and rotation, checking the shown time, the saved preferences, the scheduled system alarm, the
 * tone and the vibration. Each test launches through the base class, acts with click and pick, and
 * moves time with idle, which advances the main looper and with it the Chronometer and the alert
 * timing. Alerts are counted on the SoundPool of the overlay that the process holds, after its
 * tone is reported loaded. The last tests call the static time formatting and minutes parsing
 * helpers directly.
 */
package com.mirator.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.SoundPool;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {

    @Test
    public void job1_launcherOpensMainScreen() {
        // Launching through the package's launcher intent also checks that the manifest's launcher
        // is MainActivity, asserted just below.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("00:00:00", shown(a));
        Spinner sp = a.findViewById(R.id.spTimerList);
        assertEquals(a.getResources().getStringArray(R.array.timerlist).length, sp.getCount());
        // The default selection is item 4, whose text parses to 5 minutes, the target that the
        // later alert tests reach at 300 seconds.
        assertEquals(4, sp.getSelectedItemPosition());
        assertEquals(5, DesktopLayout.parseMinutesText((String) sp.getSelectedItem()));
        // All eight control buttons must be visible on the first screen.
        for (int id : new int[]{R.id.btnStart, R.id.btnStop, R.id.btnReset, R.id.btnAlarm,
                R.id.btnFloatMode, R.id.btnCountdown, R.id.btnLoopAlarm, R.id.btnAutoAlarm}) {
            assertTrue(a.findViewById(id).isShown());
        }
    }

    @Test
    public void job2_startPauseResumeReset() {
        MainActivity a = launch();
        click(a, R.id.btnStart);
        idle(65);
        assertEquals(65, seconds(a), 1);
        assertTrue(prefs.getBoolean("state_running", false));
        // A running timer keeps a system alarm scheduled, and pausing must cancel it, as checked
        // after the stop click.
        assertNotNull(alarms().peekNextScheduledAlarm());

        click(a, R.id.btnStop);
        String paused = shown(a);
        idle(10);
        assertEquals(paused, shown(a));
        assertFalse(prefs.getBoolean("state_running", true));
        // The paused elapsed time is saved in milliseconds: 65 s gives about 65000, with 999 ms of
        // slack.
        assertEquals(65000, prefs.getLong("state_recording", 0), 999);
        assertNull(alarms().peekNextScheduledAlarm());

        click(a, R.id.btnStart);
        idle(5);
        // Resuming goes on from the saved 65 s, so 5 more seconds read 70.
        assertEquals(70, seconds(a), 1);

        click(a, R.id.btnReset);
        idle(3);
        assertEquals("00:00:00", shown(a));
        assertEquals(0, prefs.getLong("state_recording", -1));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void job3_durationPickResetsAndComesBack() {
        MainActivity a = launch();
        click(a, R.id.btnStart);
        idle(5);
        // Picking item 0 during a run stops and clears the timer; item 0 maps to a 1 minute
        // target, which is saved along with the position.
        pick(a.findViewById(R.id.spTimerList), 0);
        idle(2);
        assertEquals("00:00:00", shown(a));
        assertEquals(0, prefs.getInt("spinner_pos", -1));
        assertEquals(1, prefs.getInt("state_target_minutes", -1));
        assertFalse(prefs.getBoolean("state_running", true));

        // Destroying the activity and clearing the statics stands for a new process, and the new
        // launch must restore the spinner position from preferences.
        controller.pause().stop().destroy();
        newProcess();
        Spinner sp = launch().findViewById(R.id.spTimerList);
        assertEquals(0, sp.getSelectedItemPosition());
    }

    @Test
    public void job4_countdownShowsTargetCountsDownAndAlertsOnce() throws Exception {
        MainActivity a = launch();
        // Loop and auto alert go on before countdown so the test can see countdown turn loop off
        // again, with a toast saying so.
        click(a, R.id.btnLoopAlarm);
        click(a, R.id.btnAutoAlarm);
        click(a, R.id.btnCountdown);
        assertFalse(checked(a, R.id.btnLoopAlarm));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("循环提醒已自动关闭"));
        // In countdown mode the display starts at the full 5 minute target instead of zero.
        assertEquals("00:05:00", shown(a));

        SoundPool pool = loadedSoundPool(overlay());
        click(a, R.id.btnStart);
        idle(2);
        // At 2 s into the 5 minute countdown the display reads 300 - 2 = 298.
        assertEquals(298, seconds(a), 1);
        // At 302 s in total the display holds at zero, with exactly one tone and the alert
        // vibration pattern.
        idle(300);
        assertEquals("00:00:00", shown(a));
        assertEquals(1, played(pool));
        assertArrayEquals(ALERT_PATTERN, lastVibration());
        assertTrue(prefs.getBoolean("state_ended", false));
        assertFalse(prefs.getBoolean("state_running", true));
        // A further minute must neither move the display nor repeat the alert.
        idle(60);
        assertEquals("00:00:00", shown(a));
        assertEquals(1, played(pool));
    }

    @Test
    public void job5_countUpAlertsOnceAtTargetAndGoesOn() throws Exception {
        MainActivity a = launch();
        click(a, R.id.btnAutoAlarm);
        assertTrue(prefs.getBoolean("auto_alarm", false));
        SoundPool pool = loadedSoundPool(overlay());
        click(a, R.id.btnStart);
        idle(301);
        assertEquals(1, played(pool));
        assertArrayEquals(ALERT_PATTERN, lastVibration());
        // Count-up goes on past the target: 301 + 60 = 361, still with one alert.
        idle(60);
        assertEquals(361, seconds(a), 1);
        assertEquals(1, played(pool));
        assertTrue(prefs.getBoolean("state_ended", false));
    }

    @Test
    public void job6_loopAlertsAtEveryMultipleAndSchedulesTheNext() throws Exception {
        MainActivity a = launch();
        click(a, R.id.btnAutoAlarm);
        click(a, R.id.btnLoopAlarm);
        assertTrue(prefs.getBoolean("loop_alarm", false));
        SoundPool pool = loadedSoundPool(overlay());
        click(a, R.id.btnStart);
        // The start time is read on the elapsed-realtime clock that the alarm manager uses, so
        // later triggers can be compared with multiples of the 5 minute target.
        long startedAt = android.os.SystemClock.elapsedRealtime();
        idle(301);
        assertEquals(1, played(pool));
        // After the first alert at 5 minutes, the next alarm is set for the second multiple,
        // 600000 ms after the start, within 1.5 s.
        assertEquals(startedAt + 600000, alarms().peekNextScheduledAlarm().triggerAtTime, 1500);
        idle(300);
        assertEquals(2, played(pool));
        // At 601 s the second alert has rung and the alarm moves to the third multiple, 900000 ms.
        assertEquals(startedAt + 900000, alarms().peekNextScheduledAlarm().triggerAtTime, 1500);
        assertEquals(601, seconds(a), 1);

        // After a reset the loop counts from zero again.
        click(a, R.id.btnReset);
        click(a, R.id.btnStart);
        // Counting from zero again, 301 s reaches the first multiple and gives the third tone
        // overall.
        idle(301);
        assertEquals(3, played(pool));
    }

    @Test
    public void job7_alarmButtonPlaysToneOnceLoaded() throws Exception {
        MainActivity a = launch();
        SoundPool pool = soundPool(a);
        click(a, R.id.btnAlarm);
        // Before its tone is reported loaded, the activity's own pool plays nothing on a click;
        // after loadedSoundPool the same click plays once.
        assertEquals(0, played(pool));
        loadedSoundPool(a);
        click(a, R.id.btnAlarm);
        assertEquals(1, played(pool));
    }

    @Test
    public void job13_rotationKeepsRunningTimeAndSettings() {
        MainActivity a = launch();
        click(a, R.id.btnAutoAlarm);
        click(a, R.id.btnStart);
        idle(10);
        // recreate() stands for a rotation and must give a new activity that still shows the
        // running time and the auto alert toggle.
        MainActivity b = controller.recreate().get();
        assertTrue(a != b);
        assertEquals(10, seconds(b), 1);
        assertTrue(checked(b, R.id.btnAutoAlarm));
        idle(5);
        assertEquals(15, seconds(b), 1);
    }

    // Rules the jobs rest on.

    @Test
    public void autoAlarmOffGivesNeitherSoundNorVibration() throws Exception {
        MainActivity a = launch();
        SoundPool pool = loadedSoundPool(overlay());
        click(a, R.id.btnStart);
        // With auto alert left off, the 5 minute target is still marked ended, but no tone plays.
        idle(301);
        assertTrue(prefs.getBoolean("state_ended", false));
        assertEquals(0, played(pool));
        // The last vibration, which may be none, must not be the alert pattern.
        assertFalse(java.util.Arrays.equals(ALERT_PATTERN, lastVibration()));
    }

    @Test
    public void loopIsRefusedInCountdownMode() {
        MainActivity a = launch();
        click(a, R.id.btnCountdown);
        // Loop is refused once countdown is on: the toggle stays off, the preference stays false
        // and a toast gives the exact text.
        click(a, R.id.btnLoopAlarm);
        assertFalse(checked(a, R.id.btnLoopAlarm));
        assertFalse(prefs.getBoolean("loop_alarm", true));
        assertEquals("循环提醒仅在正计时模式下生效", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void relaunchAfterProcessEndKeepsCountingFromWallClockStart() {
        MainActivity a = launch();
        click(a, R.id.btnCountdown);
        click(a, R.id.btnStart);
        // After a 10 s run the activity dies and the statics are cleared while 20 more seconds
        // pass, so the relaunch must read 300 - 30 = 270 from the saved start.
        idle(10);
        controller.pause().stop().destroy();
        newProcess();
        idle(20);
        MainActivity b = launch();
        assertTrue(checked(b, R.id.btnCountdown));
        assertEquals(270, seconds(b), 1);
        idle(5);
        assertEquals(265, seconds(b), 1);
    }

    @Test
    public void timeTextRoundsAsEachModeNeeds() {
        // Count-up text drops partial seconds: 1999 ms shows 1 s, 3725000 ms is 1 h 2 min 5 s, and
        // negative input shows zero.
        assertEquals("00:00:01", DesktopLayout.formatTime(1999));
        assertEquals("01:02:05", DesktopLayout.formatTime(3725000));
        assertEquals("00:00:00", DesktopLayout.formatTime(-5000));
        // Countdown text rounds partial seconds up: 1500 ms shows 2 s, 59001 ms shows one minute,
        // and -1 shows zero.
        assertEquals("00:00:02", DesktopLayout.formatCountdown(1500));
        assertEquals("00:01:00", DesktopLayout.formatCountdown(59001));
        assertEquals("00:00:00", DesktopLayout.formatCountdown(-1));
    }

    @Test
    public void minutesTextWithoutUsableDigitsIsRefused() {
        // -1 marks a refused text: one with no digits, null, or a number too large for an int, as
        // eleven nines are.
        assertEquals(-1, DesktopLayout.parseMinutesText("分钟"));
        assertEquals(-1, DesktopLayout.parseMinutesText(null));
        assertEquals(-1, DesktopLayout.parseMinutesText("99999999999分钟"));
    }
}

/*
 * Checks the background side: the alarm that a running timer leaves with the system once the main
 * screen is gone, what delivering it does, and how a boot broadcast sets it again. Each test
 * starts a run through startAndLeave, moves the clock with ShadowSystemClock.advanceBy and fires
 * the alarm's PendingIntent by hand. Results are read from preferences, the scheduled alarms, the
 * vibrator and any MediaPlayer created. dropAlarms clears the alarm list before a boot broadcast
 * is sent.
 */
package com.mirator.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ReceiversTest extends AppTestBase {

    /** Starts a run on the main screen, then leaves the app, so only the system alarm is left. */
    private ShadowAlarmManager.ScheduledAlarm startAndLeave(int... toggles) {
        MainActivity a = launch();
        for (int id : toggles) click(a, id);
        click(a, R.id.btnStart);
        controller.pause().stop().destroy();
        // Returns the alarm left after the activity is destroyed, or null if none was set.
        return alarms().peekNextScheduledAlarm();
    }

    /** A restart drops every alarm that the app had set. */
    private void dropAlarms() {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) am.cancel(alarm.operation);
    }

    private void deliver(PendingIntent operation) throws Exception {
        operation.send();
        // Idling runs whatever the delivery queued on the main looper before the checks.
        idle(0);
    }

    @Test
    public void job11_dueAlarmAlertsAndEndsCountdown() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each MediaPlayer reports a 600 ms sound and is recorded when created, so the test can
        // see what the receiver plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowAlarmManager.ScheduledAlarm alarm = startAndLeave(R.id.btnAutoAlarm, R.id.btnCountdown);
        // A 5 minute countdown sets its alarm 300000 ms ahead.
        assertEquals(SystemClock.elapsedRealtime() + 300000, alarm.triggerAtTime, 100);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Delivered on time, the alarm vibrates the alert pattern, starts one player on the tone,
        // ends the run and stores -1 as the pending marker.
        deliver(alarm.operation);
        assertArrayEquals(ALERT_PATTERN, lastVibration());
        assertEquals(1, players.size());
        assertEquals(R.raw.timeover1, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(prefs.getBoolean("state_ended", false));
        assertFalse(prefs.getBoolean("state_running", true));
        assertEquals(-1, prefs.getLong("alarm_pend_at", 0));
    }

    @Test
    public void job12_bootSetsRunningTimersAlarmAgain() throws Exception {
        startAndLeave();
        // At one minute into a 5 minute count-up run, each boot action must set the alarm for the
        // remaining 4 minutes, 240000 ms ahead.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED,
                "android.intent.action.QUICKBOOT_POWERON", "com.android.quickboot.poweron"}) {
            // Each action starts from an empty alarm list, so a leftover alarm cannot pass the
            // check.
            dropAlarms();
            app.sendBroadcast(new Intent(action));
            idle(0);
            ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            assertNotNull(action, alarm);
            assertEquals(action, SystemClock.elapsedRealtime() + 240000, alarm.triggerAtTime, 100);
        }

        // The one alert of a count-up run that has rung is not rung again by a later boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        // At 5 minutes the alarm rings and ends the run, and a later boot then sets nothing.
        deliver(alarms().peekNextScheduledAlarm().operation);
        assertTrue(prefs.getBoolean("state_ended", false));
        dropAlarms();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    // Rules the background alarm and the boot rest on.

    @Test
    public void loopRunGetsItsNextAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = startAndLeave(R.id.btnLoopAlarm);
        long startedAt = SystemClock.elapsedRealtime();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // On a loop run the 5 minute delivery sets the 10 minute multiple from the start, counts
        // one loop and leaves the run going.
        deliver(alarm.operation);
        assertEquals(startedAt + 600000, alarms().peekNextScheduledAlarm().triggerAtTime, 100);
        assertEquals(1, prefs.getInt("state_loop_count", 0));
        assertTrue(prefs.getBoolean("state_running", false));
        assertFalse(prefs.getBoolean("state_ended", true));
    }

    @Test
    public void earlyAndStrayDeliveriesDoNothing() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = startAndLeave(R.id.btnAutoAlarm, R.id.btnCountdown);
        // The pending marker is read before delivery to show that an early delivery leaves it
        // alone.
        long pending = prefs.getLong("alarm_pend_at", -1);
        ShadowVibrator.reset();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        // One minute early, nothing changes and nothing vibrates.
        deliver(alarm.operation);
        assertEquals(pending, prefs.getLong("alarm_pend_at", -1));
        assertTrue(prefs.getBoolean("state_running", false));
        assertNull(lastVibration());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // On time the delivery ends the run; sending the same intent once more afterwards vibrates
        // nothing.
        deliver(alarm.operation);
        assertTrue(prefs.getBoolean("state_ended", false));
        ShadowVibrator.reset();
        deliver(alarm.operation);
        assertNull(lastVibration());
    }

    @Test
    public void bootIgnoresOtherActionsAndClearsMarkersWithoutRun() {
        startAndLeave();
        dropAlarms();
        // Called directly with an action outside the boot set, the receiver schedules nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_REBOOT));
        assertNull(alarms().peekNextScheduledAlarm());

        // With no run saved, a boot sets no alarm and sets both markers to -1.
        prefs.edit().putBoolean("state_running", false).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(-1, prefs.getLong("alarm_pend_at", 0));
        assertEquals(-1, prefs.getLong("state_alert_at_wall", 0));
    }
}

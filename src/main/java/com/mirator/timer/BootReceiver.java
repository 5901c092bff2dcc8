/*
 * Re-arms the timer alarm after a device restart, because alarms registered with AlarmManager are
 * dropped on reboot and elapsed-realtime restarts from zero. It accepts the standard boot action
 * and two quick-boot actions. It recomputes the alert from the stored wall-clock start time and
 * hands it to AlarmReceiver.scheduleAlarm.
 */
package com.mirator.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)
                && !"com.android.quickboot.poweron".equals(action)) {
            return;
        }
        restoreAfterReboot(context);
    }

    static void restoreAfterReboot(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE);
        // With no run active, stale pending and alert markers are cleared so a later broadcast is
        // ignored by AlarmReceiver.
        if (!prefs.getBoolean("state_running", false)) {
            prefs.edit()
                    .putLong("alarm_pend_at", -1L)
                    .putLong("state_alert_at_wall", -1L)
                    .apply();
            return;
        }

        long startWall = prefs.getLong("state_running_since_wall", -1L);
        if (startWall <= 0L) {
            return;
        }
        long now = System.currentTimeMillis();
        int targetMinutes = prefs.getInt("state_target_minutes", 5);
        long targetMs = Math.max(1, targetMinutes) * 60000L;
        long elapsedWall = Math.max(0L, now - startWall);

        // Countdown and non-looping runs have one alert at the stored wall time, or start plus
        // target if none was stored and the run has not ended; an alert already past fires after
        // one second, and an ended run's alert has already rung.
        if (prefs.getBoolean("countdown_mode", false) || !prefs.getBoolean("loop_alarm", false)) {
            long alertWall = prefs.getLong("state_alert_at_wall", -1L);
            if (alertWall <= 0L) {
                if (prefs.getBoolean("state_ended", false)) {
                    return;
                }
                alertWall = startWall + targetMs;
                prefs.edit().putLong("state_alert_at_wall", alertWall).apply();
            }

            long delay = alertWall - now;
            AlarmReceiver.scheduleAlarm(context, delay > 0L ? delay : 1000L, alertWall);
            return;
        }

        // Looping runs use the same cycle arithmetic as AlarmReceiver.continueLoopIfNeeded, so the
        // next alert falls on the next whole multiple of the target after start.
        long loopCount = elapsedWall / targetMs;
        prefs.edit().putInt("state_loop_count", (int) Math.min(Integer.MAX_VALUE, loopCount)).apply();
        long nextAlertWall = startWall + ((loopCount + 1L) * targetMs);
        long delay = nextAlertWall - now;
        AlarmReceiver.scheduleAlarm(context, delay, nextAlertWall);
    }
}

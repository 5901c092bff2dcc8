/*
 * Rings the timer alert when a scheduled alarm fires, and schedules the next alert for looping
 * stopwatch runs. All state lives in the "MineTimerSettings" preferences. scheduleAlarm stores the
 * elapsed-realtime trigger in alarm_pend_at and the wall-clock alert time in state_alert_at_wall.
 * onReceive checks the trigger, vibrates and plays the tone when auto_alarm is set, then calls
 * continueLoopIfNeeded before markEndedState. That order lets a looping run get its next alarm
 * while countdown or single-shot runs are marked ended.
 */
package com.mirator.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE);
        long pendingAt = prefs.getLong("alarm_pend_at", -1L);
        // A value of -1 means no alarm is pending, for example after a delivery was handled or
        // cleared at boot, so stray broadcasts do nothing.
        if (pendingAt <= 0L) {
            return;
        }

        // A delivery that arrives before the stored trigger time is ignored and keeps its marker,
        // so the later delivery still rings.
        if (SystemClock.elapsedRealtime() < pendingAt) {
            return;
        }
        // The marker is cleared before alerting so a repeated delivery cannot ring twice;
        // scheduleAlarm may set it again for the next loop.
        prefs.edit().putLong("alarm_pend_at", -1L).apply();

        if (prefs.getBoolean("auto_alarm", false)) {
            vibrateAlert(context);
            playTone(context);
        }

        continueLoopIfNeeded(context, prefs);
        markEndedState(prefs);
    }

    private static void continueLoopIfNeeded(Context context, SharedPreferences prefs) {
        if (!prefs.getBoolean("state_running", false)) {
            return;
        }
        if (prefs.getBoolean("countdown_mode", false)) {
            return;
        }
        if (!prefs.getBoolean("loop_alarm", false)) {
            return;
        }

        int targetMinutes = prefs.getInt("state_target_minutes", 5);
        // The target is clamped to at least one minute, so targetMs is never zero for the division
        // below; 0 minutes becomes 60000 ms.
        long targetMs = Math.max(1, targetMinutes) * 60000L;
        long startWall = prefs.getLong("state_running_since_wall", -1L);
        if (startWall <= 0L) {
            return;
        }

        long now = System.currentTimeMillis();
        long elapsedWall = Math.max(0L, now - startWall);
        // Cycles are counted from the wall-clock start, so a late alarm skips missed cycles
        // instead of firing once for each: with a 5 minute target handled 10m3s after start,
        // loopCount is 2, the next alert is start+15m and delay is about 4m57s.
        long loopCount = elapsedWall / targetMs;
        // The count is capped at Integer.MAX_VALUE before the int cast so it cannot wrap negative.
        prefs.edit().putInt("state_loop_count", (int) Math.min(Integer.MAX_VALUE, loopCount)).apply();

        long nextAlertWall = startWall + ((loopCount + 1L) * targetMs);
        long delay = nextAlertWall - System.currentTimeMillis();
        scheduleAlarm(context, delay, nextAlertWall);
    }

    /**
     * Countdown runs stop and reset their recording. Stopwatch runs without loop_alarm are flagged
     * ended but state_running is left as is. Looping runs are untouched here because
     * continueLoopIfNeeded already scheduled their next alert.
     */
    private static void markEndedState(SharedPreferences prefs) {
        if (prefs.getBoolean("countdown_mode", false)) {
            prefs.edit()
                    .putBoolean("state_running", false)
                    .putBoolean("state_ended", true)
                    .putLong("state_recording", 0L)
                    .putLong("state_alert_at_wall", -1L)
                    .apply();
            return;
        }
        if (!prefs.getBoolean("loop_alarm", false)) {
            prefs.edit()
                    .putBoolean("state_ended", true)
                    .putLong("state_alert_at_wall", -1L)
                    .apply();
        }
    }

    /**
     * Every call builds an equal intent with request code 1001, so FLAG_UPDATE_CURRENT reuses one
     * PendingIntent and each new schedule replaces the earlier alarm instead of adding another.
     */
    static PendingIntent buildPendingIntent(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 1001, intent, flags);
    }

    static void scheduleAlarm(Context context, long delayMs, long alertAtWall) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // Zero, negative or sub-second delays, as from an overdue alert, are raised to one second.
        long safeDelay = Math.max(1000L, delayMs);
        long whenElapsed = SystemClock.elapsedRealtime() + safeDelay;
        SharedPreferences prefs = context.getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE);
        prefs.edit()
                .putLong("alarm_pend_at", whenElapsed)
                .putLong("state_alert_at_wall", alertAtWall > 0L ? alertAtWall : (System.currentTimeMillis() + safeDelay))
                .apply();
        PendingIntent pi = buildPendingIntent(context);
        // If the exact or idle-allowed call throws SecurityException, the code tries setExact and
        // then falls back to inexact set.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        whenElapsed, pi);
            } else {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        whenElapsed, pi);
            }
        } catch (SecurityException e) {
            try {
                am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        whenElapsed, pi);
            } catch (SecurityException ignored) {
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        whenElapsed, pi);
            }
        }
    }

    private void vibrateAlert(Context context) {
        // The pattern starts at once and gives three 500 ms pulses separated by 200 ms pauses; -1
        // means it plays once without repeating.
        long[] pattern = new long[]{0, 500, 200, 500, 200, 500};
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The player releases itself on completion or error, and every exception is swallowed so a
     * failed tone never stops onReceive from rescheduling.
     */
    private void playTone(Context context) {
        try {
            final MediaPlayer alert = MediaPlayer.create(context, R.raw.timeover1);
            if (alert == null) {
                return;
            }
            try {
                alert.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            } catch (Exception ignored) {
            }
            alert.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            alert.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    mp.release();
                    return true;
                }
            });
            alert.start();
        } catch (Exception ignored) {
        }
    }
}

/*
 * Runs a stopwatch and countdown timer whose state is shared with one floating overlay view, a
 * static DesktopLayout that outlives individual activity instances. The activity restores its
 * state from that overlay if one exists in this process, otherwise from SharedPreferences, or from
 * the saved-instance Bundle after recreation. Every user action updates the local flags and
 * Chronometer first, then pushes them to the overlay through syncToDesktopLayout. The overlay
 * reports its own start, pause, reset and end back through the OnTimerOpListener callbacks. Both
 * Chronometer bases are derived from the elapsed time, so the two displays always show the same
 * elapsed value.
 */
package com.mirator.timer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

/**
 * 主界面（暂停/恢复模型）：
 * - 开始/暂停：暂停时冻结计时；再开始在上次基础上继续计时
 * - 重置：停止并清零回显
 */
public class MainActivity extends Activity implements View.OnClickListener, Chronometer.OnChronometerTickListener, AdapterView.OnItemSelectedListener, DesktopLayout.OnTimerOpListener {

    /**
     * Preference file holding both user settings and the persisted timer state; saveSettings,
     * loadSettings, restoreTimerStateFromPrefs and showDesk all read or write it.
     */
    static final String SP_NAME = "MineTimerSettings";
    static final String KEY_GESTURE_TIP = "gesture_tip_shown";

    /**
     * Setting keys, written by saveSettings and read by loadSettings and
     * restoreTimerStateFromPrefs.
     */
    static final String KEY_AUTO_ALARM = "auto_alarm";
    static final String KEY_COUNTDOWN_MODE = "countdown_mode";
    static final String KEY_LOOP_ALARM = "loop_alarm";
    static final String KEY_SPINNER_POS = "spinner_pos";

    /**
     * Bundle keys, used only by onSaveInstanceState and onRestoreInstanceState.
     */
    private static final String KEY_RECORDING_TIME = "recordingTime";
    private static final String KEY_TIMER_RUNNING = "timerRunning";
    private static final String KEY_LOOP_ALARM_COUNT = "loop_alarm_count";
    private static final String KEY_TIMER_ENDED = "timerEnded";
    /**
     * Package-visible keys for the persisted timer state, read back by restoreTimerStateFromPrefs
     * when no overlay instance exists.
     */
    static final String KEY_STATE_ENDED = "state_ended";
    static final String KEY_STATE_RUNNING = "state_running";
    static final String KEY_STATE_RECORDING = "state_recording";
    static final String KEY_STATE_LOOP_COUNT = "state_loop_count";
    static final String KEY_STATE_TARGET_MINUTES = "state_target_minutes";
    static final String KEY_STATE_RUNNING_SINCE_WALL = "state_running_since_wall";
    static final String KEY_ALERT_AT_WALL = "state_alert_at_wall";
    static final String KEY_ALARM_PEND_AT = "alarm_pend_at";

    private Button btnStart, btnStop, btnReset, btnAlarm, btnFloatMode;
    private ToggleButton btnCountdown, btnLoopAlarm, btnAutoAlarm;

    private Spinner spTimerList;
    private Chronometer timerPast;
    private SoundPool soundPool;
    private int soundId = 0;

    /**
     * Elapsed milliseconds while paused or stopped; while running, the live value is computed as
     * elapsedRealtime minus the Chronometer base instead.
     */
    private long recordingTime = 0;

    private boolean bAutoAlarmFlag = false;
    private boolean bCountdownMode = false;
    private boolean bLoopAlarmFlag = false;
    /**
     * In count-up mode the ended flag can stay true while the timer keeps running, because the
     * target has passed but counting continues.
     */
    private boolean bTimerRunningFlag = false;
    private boolean bTimerEndedFlag = false;
    private boolean soundReady = false;

    /**
     * Number of loop alarms already fired; the overlay's own loopAlarmCount is treated as the
     * authoritative copy whenever the overlay exists.
     */
    private int loopAlarmCount = 0;
    /**
     * Index into the timerlist array; 4 is the default when nothing is stored.
     */
    private int spPos = 4;

    /**
     * Last position the main spinner settled on, used to tell a real change from a re-selection of
     * the same item.
     */
    private int lastSpinnerPos = 4;
    /**
     * Set around programmatic setSelection calls so onItemSelected does not treat them as user
     * picks and reset the timer.
     */
    private boolean bSpinnerSyncing = false;
    /**
     * Set by the touch listener, so only selections that follow a touch on the spinner count as
     * user choices.
     */
    private boolean bUserTouchedSpinner = false;

    // suppress Chronometer tick when we programmatically rebase time (prevents clobbering countdown/count-up)
    private boolean bTickSuppressed = false;

    /**
     * Static so that the overlay's position and instance survive from one activity instance to the
     * next; sDeskAdded tracks whether the view is currently attached to the WindowManager.
     */
    private static int sDeskX, sDeskY;
    private static DesktopLayout sDesktopLayout;
    private static boolean sDeskAdded = false;
    private DesktopLayout mDesktopLayout;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayout;
    private static final int REQUEST_OVERLAY = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for the initial layout; the flag is cleared at the end of onCreate
        // when the timer is not running.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        // Settings load first, so the restore steps below can overwrite them with the overlay's
        // live state or with the persisted timer state.
        loadSettings();
        // A fresh launch with the overlay still alive in this process copies its state directly;
        // when recreated from a Bundle, onRestoreInstanceState applies the state instead.
        if (savedInstanceState == null && sDesktopLayout != null) {
            recordingTime = sDesktopLayout.recordingTime;
            bCountdownMode = sDesktopLayout.bCountdownMode;
            bLoopAlarmFlag = sDesktopLayout.bLoopAlarmFlag;
            bAutoAlarmFlag = sDesktopLayout.bAutoAlarmFlag;
            bTimerEndedFlag = sDesktopLayout.bEnded;
            bTimerRunningFlag = sDesktopLayout.bRunning;
            loopAlarmCount = sDesktopLayout.loopAlarmCount;
            spPos = sDesktopLayout.spTimerList.getSelectedItemPosition();
        } else if (savedInstanceState == null) {
            // No overlay exists, so the last persisted timer state is loaded from preferences.
            restoreTimerStateFromPrefs();
        }

        spTimerList = findViewById(R.id.spTimerList);
        String[] items = getResources().getStringArray(R.array.timerlist);
        ArrayAdapter<String> ad = new ArrayAdapter<>(this, R.layout.item_spinner_selected_main, items);
        ad.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spTimerList.setAdapter(ad);
        // Passing false to setSelection applies the position without animating, and lastSpinnerPos
        // is set to match so the first onItemSelected is seen as no change.
        spTimerList.setSelection(spPos, false);
        lastSpinnerPos = spPos;
        spTimerList.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { bUserTouchedSpinner = true; return false; }
        });
        spTimerList.setOnItemSelectedListener(this);

        timerPast = findViewById(R.id.timerPast);
        timerPast.setOnChronometerTickListener(this);
        // Shows the restored value: countdown shows the remaining time, or zero once it has ended;
        // count-up shows the elapsed time.
        if (savedInstanceState == null) {
            resetTimerUI();
            if (bTimerRunningFlag || recordingTime > 0 || bTimerEndedFlag) {
                rebaseMainChronometer(recordingTime);
                // For example, with a 5-minute target and recordingTime 120000, countdown shows
                // formatCountdown(180000).
                if (bTimerEndedFlag && bCountdownMode) {
                    timerPast.setText(formatTime(0));
                } else if (bCountdownMode) {
                    timerPast.setText(formatCountdown(getTargetMillis() - recordingTime));
                } else {
                    timerPast.setText(formatTime(recordingTime));
                }
            }
        }

        btnStart = findViewById(R.id.btnStart);
        btnStop = findViewById(R.id.btnStop);
        btnReset = findViewById(R.id.btnReset);
        btnAlarm = findViewById(R.id.btnAlarm);
        btnStart.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        btnAlarm.setOnClickListener(this);

        btnAutoAlarm = findViewById(R.id.btnAutoAlarm);
        btnAutoAlarm.setChecked(bAutoAlarmFlag);
        // Toggling auto alarm only changes the flag on both sides and persists it; the timer keeps
        // its state.
        btnAutoAlarm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bAutoAlarmFlag = btnAutoAlarm.isChecked();
                if (sDesktopLayout != null) sDesktopLayout.bAutoAlarmFlag = bAutoAlarmFlag;
                saveSettings();
                Toast.makeText(MainActivity.this,
                        bAutoAlarmFlag ? "已打开自动声音提醒" : "已关闭自动声音提醒",
                        Toast.LENGTH_SHORT).show();
            }
        });

        btnFloatMode = findViewById(R.id.btnFloatMode);
        btnFloatMode.setOnClickListener(this);

        btnCountdown = findViewById(R.id.btnCountdown);
        btnCountdown.setChecked(bCountdownMode);
        // Switching mode always resets the whole timer, because elapsed time does not carry over
        // between count-up and countdown.
        btnCountdown.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                bCountdownMode = btnCountdown.isChecked();

                // Loop alarms apply only in count-up mode, so entering countdown turns the loop
                // off and says so in the toast.
                boolean loopAutoOff = false;
                if (bCountdownMode && bLoopAlarmFlag) {
                    bLoopAlarmFlag = false;
                    btnLoopAlarm.setChecked(false);
                    loopAutoOff = true;
                }

                resetTimerAll();
                saveSettings();

                String msg = bCountdownMode ? "已切换到倒计时模式" : "已切换到正计时模式";
                if (loopAutoOff) msg += "，循环提醒已自动关闭（仅在正计时模式生效）";
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });

        btnLoopAlarm = findViewById(R.id.btnLoopAlarm);
        btnLoopAlarm.setChecked(bLoopAlarmFlag);
        btnLoopAlarm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Turning the loop on in countdown mode is rejected: the toggle is unchecked again
                // and the flag stays false.
                if (btnLoopAlarm.isChecked() && bCountdownMode) {
                    btnLoopAlarm.setChecked(false);
                    saveSettings();
                    Toast.makeText(MainActivity.this, "循环提醒仅在正计时模式下生效", Toast.LENGTH_SHORT).show();
                    return;
                }

                bLoopAlarmFlag = btnLoopAlarm.isChecked();
                if (sDesktopLayout != null) sDesktopLayout.bLoopAlarmFlag = bLoopAlarmFlag;
                // Turning loop off after the target has already passed marks the timer as ended
                if (!bLoopAlarmFlag && !bCountdownMode && bTimerRunningFlag && !bTimerEndedFlag) {
                    // Live elapsed time taken from the running Chronometer rather than the stale
                    // recordingTime.
                    long current = SystemClock.elapsedRealtime() - timerPast.getBase();
                    if (current >= getTargetMillis()) {
                        bTimerEndedFlag = true;
                        if (sDesktopLayout != null) sDesktopLayout.bEnded = true;
                    }
                }
                saveSettings();
                Toast.makeText(MainActivity.this,
                        bLoopAlarmFlag ? "已打开循环提醒" : "已关闭循环提醒",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // On Lollipop and later SoundPool is built with audio attributes; older APIs use the
        // deprecated constructor on the music stream, and both allow one stream at a time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attrs).build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        }
        // Status 0 means the sample loaded; playAlarmSound stays silent until soundReady is true,
        // and the failure toast says only vibration will remain.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                if (status == 0) { soundReady = true; }
                else Toast.makeText(MainActivity.this, "提醒音加载失败，到点将仅以震动提醒", Toast.LENGTH_LONG).show();
            }
        });
        // The returned sample id is kept; playAlarmSound also refuses to play while it is 0.
        soundId = soundPool.load(this, R.raw.timeover1, 1);

        // The window parameters must exist before createDesktopLayout, because the touch handler
        // receives mLayout and mWindowManager.
        createWindowManager();
        createDesktopLayout();
        if (savedInstanceState == null && sDesktopLayout != null) {
            // The overlay counts as active when it is running, has elapsed time, or has ended; in
            // that case its target minutes decide the main spinner position.
            boolean active = sDesktopLayout.bRunning || sDesktopLayout.recordingTime > 0 || sDesktopLayout.bEnded;
            String[] timerList = getResources().getStringArray(R.array.timerlist);
            if (active) {
                for (int i = 0; i < timerList.length; i++) {
                    if (DesktopLayout.parseMinutesText(timerList[i]) == sDesktopLayout.targetMinutes) {
                        spTimerList.setSelection(i, false);
                        spPos = i;
                        break;
                    }
                }
            } else {
                // When the overlay is idle, the main activity's settings win and are pushed onto
                // it, including its spinner selection.
                int targetMin = getSelectedMinutes();
                sDesktopLayout.setTargetMinutes(targetMin);
                sDesktopLayout.bCountdownMode = bCountdownMode;
                sDesktopLayout.bLoopAlarmFlag = bLoopAlarmFlag;
                sDesktopLayout.bAutoAlarmFlag = bAutoAlarmFlag;
                for (int i = 0; i < timerList.length; i++) {
                    if (DesktopLayout.parseMinutesText(timerList[i]) == targetMin) {
                        sDesktopLayout.spTimerList.setSelection(i, false);
                        break;
                    }
                }
                sDesktopLayout.refreshDisplay();
            }
            // While running, both chronometers are rebased to the overlay's current elapsed time,
            // so the two displays agree from this point on.
            if (bTimerRunningFlag) {
                // Elapsed time is read from the overlay's Chronometer base before it is stopped
                // and rebased to the same value.
                long adopted = SystemClock.elapsedRealtime() - sDesktopLayout.timerPast.getBase();
                sDesktopLayout.stopChronometer();
                sDesktopLayout.rebaseChronometer(adopted);
                sDesktopLayout.startChronometer();
                sDesktopLayout.updateRunningDisplay();
                rebaseMainChronometer(adopted);
                startMainChronometer();
                timerPast.setText(bCountdownMode ? formatCountdown(getTargetMillis() - adopted) : formatTime(adopted));
                keepScreenOn(!bTimerEndedFlag);
            } else if (recordingTime > 0 || bTimerEndedFlag) {
                // When paused or ended, the stored recordingTime is shown without starting the
                // Chronometer.
                rebaseMainChronometer(recordingTime);
                if (bTimerEndedFlag && bCountdownMode) timerPast.setText(formatTime(0));
                else if (bCountdownMode) timerPast.setText(formatCountdown(getTargetMillis() - recordingTime));
                else timerPast.setText(formatTime(recordingTime));
            }
        }
        // The screen stays on only while the timer runs.
        if (!bTimerRunningFlag) keepScreenOn(false);
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this activity's window; it is called on every
     * transition between running and stopped.
     */
    private void keepScreenOn(boolean keep) {
        if (keep) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reads the user settings with their defaults; a stored loop flag is dropped whenever
     * countdown mode is on, keeping the rule that loops exist only in count-up mode.
     */
    private void loadSettings() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        bAutoAlarmFlag = sp.getBoolean(KEY_AUTO_ALARM, false);
        bCountdownMode = sp.getBoolean(KEY_COUNTDOWN_MODE, false);
        bLoopAlarmFlag = sp.getBoolean(KEY_LOOP_ALARM, false);
        spPos = sp.getInt(KEY_SPINNER_POS, 4);
        if (bCountdownMode) bLoopAlarmFlag = false;
    }

    /**
     * Writes the settings together with the running, ended, target-minute and loop-count state;
     * the spinner must already be bound, since its selection is read here.
     */
    private void saveSettings() {
        SharedPreferences.Editor e = getSharedPreferences(SP_NAME, MODE_PRIVATE).edit();
        e.putBoolean(KEY_AUTO_ALARM, bAutoAlarmFlag);
        e.putBoolean(KEY_COUNTDOWN_MODE, bCountdownMode);
        e.putBoolean(KEY_LOOP_ALARM, bLoopAlarmFlag);
        // The live spinner position is stored, not spPos, so a restored or changed selection is
        // what persists.
        e.putInt(KEY_SPINNER_POS, spTimerList.getSelectedItemPosition());
        e.putBoolean(KEY_STATE_RUNNING, bTimerRunningFlag);
        e.putBoolean(KEY_STATE_ENDED, bTimerEndedFlag);
        e.putInt(KEY_STATE_TARGET_MINUTES, getSelectedMinutes());
        // The loop count is taken from the overlay when it exists, because the tick handler and
        // the overlay advance that copy.
        int loopCount = sDesktopLayout != null ? sDesktopLayout.loopAlarmCount : loopAlarmCount;
        e.putInt(KEY_STATE_LOOP_COUNT, loopCount);
        e.apply();
    }

    /**
     * Restores the timer from preferences when no overlay exists in the process.
     */
    private void restoreTimerStateFromPrefs() {
        SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // If the running key was never written, nothing is restored and the defaults from
        // loadSettings remain.
        if (!sp.contains(KEY_STATE_RUNNING)) return;
        boolean running = sp.getBoolean(KEY_STATE_RUNNING, false);
        bCountdownMode = sp.getBoolean(KEY_COUNTDOWN_MODE, bCountdownMode);
        bLoopAlarmFlag = sp.getBoolean(KEY_LOOP_ALARM, bLoopAlarmFlag);
        bAutoAlarmFlag = sp.getBoolean(KEY_AUTO_ALARM, bAutoAlarmFlag);
        bTimerEndedFlag = sp.getBoolean(KEY_STATE_ENDED, false);
        loopAlarmCount = sp.getInt(KEY_STATE_LOOP_COUNT, 0);
        // The stored target minutes are mapped back to a spinner index by parsing each timerlist
        // entry; spPos is unchanged when there is no match or the value is 0.
        int min = sp.getInt(KEY_STATE_TARGET_MINUTES, 0);
        if (min > 0) {
            String[] items = getResources().getStringArray(R.array.timerlist);
            for (int i = 0; i < items.length; i++) if (DesktopLayout.parseMinutesText(items[i]) == min) { spPos = i; break; }
        }
        // A running timer recomputes elapsed time from the wall-clock start, so time spent while
        // the process was gone still counts.
        long since = sp.getLong(KEY_STATE_RUNNING_SINCE_WALL, -1);
        // Clamped at 0 in case the wall clock moved backwards; for example, a start at 1000000
        // read at 1600000 gives 600000 ms.
        recordingTime = running && since > 0
                ? Math.max(0, System.currentTimeMillis() - since)
                : sp.getLong(KEY_STATE_RECORDING, 0);
        bTimerRunningFlag = running;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        keepScreenOn(false);
        // On a real destroy, with no configuration change, this activity is detached from the
        // static overlay so the overlay no longer calls back into it.
        if (sDesktopLayout != null && !isChangingConfigurations()) {
            sDesktopLayout.setOnTimerOpListener(null);
            sDesktopLayout.setExternalSpinnerListener(null);
            // The touch handler is removed only when the overlay is not on screen; a visible
            // overlay keeps it for dragging and taps.
            if (!sDeskAdded) sDesktopLayout.setOnTouchListener(null);
        }
        // The Chronometer is stopped so it no longer schedules ticks for a destroyed activity, and
        // the SoundPool is released.
        if (timerPast != null) stopMainChronometer();
        if (soundPool != null) { soundPool.release(); soundPool = null; }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        long save = recordingTime;
        // A running timer saves its live elapsed time, not the value from the last pause.
        if (bTimerRunningFlag) save = SystemClock.elapsedRealtime() - timerPast.getBase();
        outState.putLong(KEY_RECORDING_TIME, save);
        outState.putBoolean(KEY_TIMER_RUNNING, bTimerRunningFlag);
        outState.putBoolean(KEY_COUNTDOWN_MODE, bCountdownMode);
        outState.putBoolean(KEY_AUTO_ALARM, bAutoAlarmFlag);
        outState.putBoolean(KEY_LOOP_ALARM, bLoopAlarmFlag);
        outState.putInt(KEY_LOOP_ALARM_COUNT, sDesktopLayout != null ? sDesktopLayout.loopAlarmCount : loopAlarmCount);
        outState.putBoolean(KEY_TIMER_ENDED, bTimerEndedFlag);
        outState.putInt(KEY_SPINNER_POS, spTimerList.getSelectedItemPosition());
    }

    /**
     * Runs after onCreate on recreation, so every view already exists and the buttons and spinner
     * can be set to the restored state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        recordingTime = savedInstanceState.getLong(KEY_RECORDING_TIME, 0);
        bTimerRunningFlag = savedInstanceState.getBoolean(KEY_TIMER_RUNNING, false);
        bCountdownMode = savedInstanceState.getBoolean(KEY_COUNTDOWN_MODE, false);
        bAutoAlarmFlag = savedInstanceState.getBoolean(KEY_AUTO_ALARM, false);
        bTimerEndedFlag = savedInstanceState.getBoolean(KEY_TIMER_ENDED, false);
        bLoopAlarmFlag = savedInstanceState.getBoolean(KEY_LOOP_ALARM, bLoopAlarmFlag);
        loopAlarmCount = savedInstanceState.getInt(KEY_LOOP_ALARM_COUNT, 0);
        int pos = savedInstanceState.getInt(KEY_SPINNER_POS, 4);
        // The sync guard stops this setSelection from being handled as a user change that would
        // reset the timer.
        bSpinnerSyncing = true;
        spTimerList.setSelection(pos, false);
        bSpinnerSyncing = false;
        btnCountdown.setChecked(bCountdownMode);
        btnAutoAlarm.setChecked(bAutoAlarmFlag);
        btnLoopAlarm.setChecked(bLoopAlarmFlag);
        // The restored state is persisted at once, so preferences match what is now shown.
        saveSettings();
        // Rebased first from the Bundle value; if the overlay kept running during recreation, its
        // elapsed time replaces that value below.
        rebaseMainChronometer(recordingTime);
        if (bTimerRunningFlag) {
            // The overlay's Chronometer has kept counting during recreation, so its base is
            // adopted, and both chronometers are rebased to that value.
            if (sDesktopLayout != null && sDesktopLayout.bRunning) {
                long adopted = SystemClock.elapsedRealtime() - sDesktopLayout.timerPast.getBase();
                sDesktopLayout.stopChronometer();
                sDesktopLayout.rebaseChronometer(adopted);
                sDesktopLayout.startChronometer();
                sDesktopLayout.updateRunningDisplay();
                rebaseMainChronometer(adopted);
            }
            startMainChronometer();
            keepScreenOn(!bTimerEndedFlag);
            // Elapsed time is read back from the new base, so the first display matches whichever
            // value was adopted.
            long elapsed = SystemClock.elapsedRealtime() - timerPast.getBase();
            timerPast.setText(bCountdownMode ? formatCountdown(getTargetMillis() - elapsed) : formatTime(elapsed));
        }
        if (!bTimerRunningFlag) {
            if (bTimerEndedFlag && bCountdownMode) timerPast.setText(formatTime(0));
            else if (bCountdownMode) timerPast.setText(formatCountdown(getTargetMillis() - recordingTime));
            else timerPast.setText(formatTime(recordingTime));
        }
    }

    /**
     * Plays the loaded sample once, at full volume on both channels, at normal rate with no loop,
     * and only after a successful load.
     */
    private void playAlarmSound() {
        if (soundReady && soundPool != null && soundId != 0)
            soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Vibrates for the given milliseconds, using VibrationEffect on API 26 and later; any
     * exception is swallowed, so a missing vibrator cannot crash a button press.
     */
    private void vibrate(long ms) {
        try {
            Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                v.vibrate(ms);
        } catch (Exception ignored) {}
    }

    /**
     * These three wrappers raise bTickSuppressed around start, stop and setBase, so any tick
     * dispatched while they run is ignored by onChronometerTick; finally clears the flag even if
     * the call throws.
     */
    private void stopMainChronometer() {
        bTickSuppressed = true;
        try { timerPast.stop(); } finally { bTickSuppressed = false; }
    }

    private void startMainChronometer() {
        bTickSuppressed = true;
        try { timerPast.start(); } finally { bTickSuppressed = false; }
    }

    /**
     * Sets the base so that elapsedRealtime minus base equals elapsedMs; for example, elapsedMs
     * 90000 puts the base 90 seconds in the past.
     */
    private void rebaseMainChronometer(long elapsedMs) {
        bTickSuppressed = true;
        try { timerPast.setBase(SystemClock.elapsedRealtime() - elapsedMs); } finally { bTickSuppressed = false; }
    }

    /**
     * Start, pause and reset change the local state, then call syncToDesktopLayout so the overlay
     * matches.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStart:
                // Pressing start while already running captures the live elapsed time, so the
                // rebase below does not lose progress.
                if (bTimerRunningFlag) recordingTime = SystemClock.elapsedRealtime() - timerPast.getBase();
                rebaseMainChronometer(recordingTime);
                startMainChronometer();
                timerPast.setText(bCountdownMode ? formatCountdown(getTargetMillis() - recordingTime) : formatTime(recordingTime));
                bTimerRunningFlag = true;
                // In count-up mode a resume past the target keeps the ended flag, so the end
                // handling does not fire again; countdown mode always clears it.
                if (bCountdownMode || recordingTime < getTargetMillis()) bTimerEndedFlag = false;
                // The highest of the local count, the overlay count and the number of targets
                // already passed is kept, so loops that already passed do not sound again; for
                // example, 650000 ms with a 5-minute target gives at least 2.
                if (bLoopAlarmFlag && !bCountdownMode)
                    loopAlarmCount = Math.max(Math.max(loopAlarmCount, sDesktopLayout != null ? sDesktopLayout.loopAlarmCount : 0), (int) (recordingTime / getTargetMillis()));
                else
                    loopAlarmCount = 0;
                if (sDesktopLayout != null) sDesktopLayout.loopAlarmCount = loopAlarmCount;
                keepScreenOn(true);
                syncToDesktopLayout();
                vibrate(30);
                break;
            case R.id.btnStop:
                stopMainChronometer();
                // Elapsed time is captured only if the timer was running; a second pause keeps the
                // stored value.
                if (bTimerRunningFlag) recordingTime = SystemClock.elapsedRealtime() - timerPast.getBase();
                bTimerRunningFlag = false;
                keepScreenOn(false);
                syncToDesktopLayout();
                vibrate(30);
                break;
            case R.id.btnReset:
                resetTimerAll(); vibrate(50); break;
            case R.id.btnAlarm: playAlarmSound(); break;
            case R.id.btnFloatMode: showDesk(); break;
        }
    }

    /**
     * Drives the display and the alarm triggers each second; all alarm and end actions are
     * delegated to the overlay, so nothing is done while it is null.
     */
    @Override public void onChronometerTick(Chronometer chronometer) {
        if (timerPast != chronometer) return;
        if (bTickSuppressed) return;
        // Ticks from setBase, start or stop calls in the wrappers are dropped, so a rebase cannot
        // trigger an end or a loop alarm early.
        if (sDesktopLayout == null) return;

        long elapsed = SystemClock.elapsedRealtime() - timerPast.getBase();
        long target = getTargetMillis();
        // The loop applies only in count-up mode while running; otherwise countdown or plain
        // count-up rules apply.
        boolean loopNow = bLoopAlarmFlag && bTimerRunningFlag && !bCountdownMode;

        if (loopNow) {
            timerPast.setText(formatTime(elapsed));
            // The number of whole targets passed; for example, with a 300000 ms target and 650000
            // ms elapsed this is 2.
            int now = (int) (elapsed / target);
            // The alarm sounds only when the count rises above the overlay's stored count, so one
            // crossing gives one alarm even if several ticks fall inside it.
            if (now > sDesktopLayout.loopAlarmCount) {
                sDesktopLayout.loopAlarmCount = now;
                sDesktopLayout.playAlarmSoundIfEnabled();
                sDesktopLayout.scheduleNextAlarm();
            }
        } else if (bCountdownMode) {
            long remaining = target - elapsed;
            // At or past zero the end is reported to the overlay once; after the overlay's bEnded
            // is set, later ticks only show zero.
            if (remaining <= 0) {
                if (!sDesktopLayout.bEnded) sDesktopLayout.handleTimerEndFromMain();
                else timerPast.setText(formatTime(0));
            } else {
                timerPast.setText(formatCountdown(remaining));
            }
        } else {
            timerPast.setText(formatTime(elapsed));
            // Count-up without a loop keeps counting past the target, and the end is reported
            // once, guarded by the overlay's bEnded flag.
            if (elapsed >= target && !sDesktopLayout.bEnded) {
                sDesktopLayout.handleTimerEndFromMain();
            }
        }
    }

    // Callbacks from DesktopLayout state changes

    @Override public void onTimerStarted() {
        // Called when the overlay starts itself; the loop count and the elapsed time are copied
        // from the overlay before the main Chronometer is rebased.
        bTimerRunningFlag = true;
        loopAlarmCount = sDesktopLayout.loopAlarmCount;
        recordingTime = sDesktopLayout.recordingTime;
        if (bCountdownMode || recordingTime < getTargetMillis()) bTimerEndedFlag = false;
        // The base is taken from the overlay's live Chronometer rather than recordingTime, so both
        // displays stay in step.
        rebaseMainChronometer(SystemClock.elapsedRealtime() - sDesktopLayout.timerPast.getBase());
        startMainChronometer();
        timerPast.setText(bCountdownMode ? formatCountdown(getTargetMillis() - recordingTime) : formatTime(recordingTime));
        keepScreenOn(true);
    }

    /**
     * Overlay paused: the main Chronometer stops, and the overlay's recordingTime becomes the
     * paused value.
     */
    @Override public void onTimerPaused() {
        stopMainChronometer();
        recordingTime = sDesktopLayout.recordingTime;
        bTimerRunningFlag = false;
        keepScreenOn(false);
    }

    /**
     * Overlay reset: the local state is zeroed the same way as the reset button, without syncing
     * back.
     */
    @Override public void onTimerReset() {
        stopMainChronometer();
        recordingTime = 0;
        bTimerEndedFlag = false;
        bTimerRunningFlag = false;
        loopAlarmCount = 0;
        resetTimerUI();
        keepScreenOn(false);
    }

    /**
     * With showZero the timer stops and shows zero; otherwise it keeps running past the end, and
     * only the current elapsed time is recorded.
     */
    @Override public void onTimerEnded(boolean showZero) {
        bTimerEndedFlag = true;
        if (showZero) {
            bTimerRunningFlag = false;
            stopMainChronometer();
            timerPast.setText(formatTime(0));
            recordingTime = 0;
        } else {
            recordingTime = SystemClock.elapsedRealtime() - timerPast.getBase();
        }
        keepScreenOn(false);
    }

    /**
     * Parses the minutes of the selected timerlist entry; an invalid position, a non-positive
     * parse or any exception falls back to 5 minutes.
     */
    private int getSelectedMinutes() {
        try {
            String[] items = getResources().getStringArray(R.array.timerlist);
            int pos = spTimerList.getSelectedItemPosition();
            if (pos >= 0 && pos < items.length) {
                int m = DesktopLayout.parseMinutesText(items[pos]);
                if (m > 0) return m;
            }
        } catch (Exception ignored) {}
        return 5;
    }
    /**
     * For example, a selection of 5 minutes gives 300000 ms; the long literals keep the
     * multiplication from overflowing int.
     */
    private long getTargetMillis() { return getSelectedMinutes() * 60L * 1000L; }
    private String formatTime(long ms) { return DesktopLayout.formatTime(ms); }
    private String formatCountdown(long ms) { return DesktopLayout.formatCountdown(ms); }
    /**
     * A reset in countdown mode shows the full target, for example 05:00 for 5 minutes, while
     * count-up shows zero.
     */
    private void resetTimerUI() { rebaseMainChronometer(0); if (bCountdownMode) timerPast.setText(formatTime(getTargetMillis())); else timerPast.setText(formatTime(0)); }

    /**
     * Creates the shared overlay only once per process, on the application context so that it does
     * not hold this activity; every activity instance then re-registers itself as its listener.
     */
    private void createDesktopLayout() {
        if (sDesktopLayout == null) {
            sDesktopLayout = new DesktopLayout(getApplicationContext());
            syncToDesktopLayout();
        }
        mDesktopLayout = sDesktopLayout;
        // Re-registration replaces listeners left by an earlier activity instance, so callbacks
        // reach the live one.
        sDesktopLayout.setExternalSpinnerListener(this);
        sDesktopLayout.setOnTimerOpListener(this);
        // The touch handler holds the activity only through a weak reference.
        sDesktopLayout.setOnTouchListener(new DeskTouchHandler(
                getApplicationContext(), mWindowManager, mLayout, sDesktopLayout, this));
    }

    /**
     * Pushes the full local state to the overlay, then starts or stops its Chronometer and alarm
     * scheduling to match.
     */
    private void syncToDesktopLayout() {
        if (sDesktopLayout == null) return;
        int minutes = getSelectedMinutes();
        // The live elapsed time while running, the stored value otherwise.
        long adoptElapsed = bTimerRunningFlag ? (SystemClock.elapsedRealtime() - timerPast.getBase()) : recordingTime;
        sDesktopLayout.syncFromMainActivity(adoptElapsed, bTimerRunningFlag, bCountdownMode, minutes, bLoopAlarmFlag, bAutoAlarmFlag, sDesktopLayout.loopAlarmCount);
        // The ended flag is set after syncFromMainActivity, so that call cannot leave a different
        // value.
        sDesktopLayout.bEnded = bTimerEndedFlag;
        // While running, the overlay is rebased from the main Chronometer's base, and its next
        // alarm is scheduled.
        if (bTimerRunningFlag) {
            sDesktopLayout.rebaseChronometer(SystemClock.elapsedRealtime() - timerPast.getBase());
            sDesktopLayout.startChronometer();
            sDesktopLayout.updateRunningDisplay();
            sDesktopLayout.scheduleNextAlarm();
        } else {
            // When not running, the overlay's scheduled alarm is cancelled, and its text follows
            // the same three display rules as the main view.
            sDesktopLayout.stopChronometer();
            sDesktopLayout.cancelAlarm();
            sDesktopLayout.rebaseChronometer(adoptElapsed);
            if (bTimerEndedFlag && bCountdownMode) sDesktopLayout.timerPast.setText(formatTime(0));
            else if (bCountdownMode) sDesktopLayout.timerPast.setText(formatCountdown(getTargetMillis() - adoptElapsed));
            else sDesktopLayout.timerPast.setText(formatTime(adoptElapsed));
        }
    }

    /**
     * A main-spinner change resets the timer only when the user touched the spinner and picked a
     * different item; overlay-spinner selections are handled in the second branch.
     */
    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spTimerList) {
            // lastSpinnerPos is updated before any guard returns, so every selection, programmatic
            // ones included, becomes the new comparison point.
            int oldPos = lastSpinnerPos; lastSpinnerPos = position;
            // The touch flag is consumed on each selection, so one touch permits at most one
            // reset.
            boolean userPicked = bUserTouchedSpinner; bUserTouchedSpinner = false;
            if (bSpinnerSyncing) return;
            // Skipped when nothing changed or the selection came from code, such as setSelection
            // in onCreate.
            if (!userPicked || position == oldPos) return;
            // The overlay spinner is moved to match under the sync guard, so its own selection
            // callback returns early.
            if (mDesktopLayout != null && mDesktopLayout.spTimerList.getCount() > 0) {
                bSpinnerSyncing = true; mDesktopLayout.spTimerList.setSelection(position, false); bSpinnerSyncing = false;
            }
            resetTimerAll(); saveSettings();
        } else if (mDesktopLayout != null && parent == mDesktopLayout.spTimerList) {
            // When the overlay spinner changes on its own, the main spinner re-applies
            // lastSpinnerPos under the guard, leaving main's selection unchanged.
            if (bSpinnerSyncing) return;
            bSpinnerSyncing = true; spTimerList.setSelection(lastSpinnerPos, false); bSpinnerSyncing = false;
        }
    }
    @Override public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Zeroes the elapsed time, both flags and the loop count on both sides; used by the reset
     * button and after a mode or target change.
     */
    private void resetTimerAll() {
        stopMainChronometer(); recordingTime = 0; bTimerEndedFlag = false; bTimerRunningFlag = false;
        loopAlarmCount = 0; if (sDesktopLayout != null) sDesktopLayout.loopAlarmCount = 0;
        keepScreenOn(false);
        resetTimerUI(); syncToDesktopLayout();
    }

    /**
     * Shows the floating overlay and closes this activity; the timer goes on in the overlay
     * through the static instance.
     */
    private void showDesk() {
        // From API 23 the overlay permission is needed; without it the settings screen for this
        // package opens and onActivityResult retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(i, REQUEST_OVERLAY);
                Toast.makeText(this, "请授予悬浮窗权限后重新点击", Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (sDeskAdded) {
            // If the view is thought to be attached but the update fails, the flag is cleared so
            // addView below attaches it again.
            try { mWindowManager.updateViewLayout(sDesktopLayout, mLayout); } catch (RuntimeException e) { sDeskAdded = false; }
        }
        if (!sDeskAdded) {
            try {
                mWindowManager.addView(sDesktopLayout, mLayout);
                sDeskAdded = true;
                SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
                // The gesture hint appears only the first time the overlay is shown; the flag is
                // then stored.
                if (!sp.getBoolean(KEY_GESTURE_TIP, false)) {
                    Toast.makeText(this, "悬浮窗：单击 开始/暂停 · 双击 重置 · 长按 关闭", Toast.LENGTH_LONG).show();
                    sp.edit().putBoolean(KEY_GESTURE_TIP, true).apply();
                }
            } catch (RuntimeException e) {
                sDeskAdded = false;
                Toast.makeText(this, "悬浮窗显示失败，请重新授予悬浮窗权限后再试", Toast.LENGTH_LONG).show();
                return;
            }
        }
        // The overlay takes the current state before the main Chronometer stops and the activity
        // finishes.
        syncToDesktopLayout();
        stopMainChronometer();
        finish();
    }

    /**
     * Retries showDesk after the permission screen only if the permission is now granted.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQUEST_OVERLAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this)) showDesk();
            else Toast.makeText(this, "未授予悬浮窗权限，无法开启浮动模式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pauses a running overlay, or cancels its alarm when idle, then detaches it and finishes;
     * IllegalArgumentException from a view that is not attached is ignored.
     */
    private void closeDesk() {
        if (sDesktopLayout != null) { if (sDesktopLayout.bRunning) sDesktopLayout.pauseTimer(); else sDesktopLayout.cancelAlarm(); }
        try { mWindowManager.removeView(sDesktopLayout); } catch (IllegalArgumentException e) {}
        sDeskAdded = false; finish();
    }

    /**
     * Builds the overlay window parameters: a non-focusable, wrap-content window anchored at the
     * top-left.
     */
    private void createWindowManager() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        mLayout = new WindowManager.LayoutParams();
        // API 26 and later require TYPE_APPLICATION_OVERLAY; older releases use TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mLayout.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else mLayout.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mLayout.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mLayout.format = PixelFormat.RGBA_8888;
        mLayout.gravity = Gravity.START | Gravity.TOP;
        mLayout.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mLayout.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Starts at the last position stored by dragging, so the overlay comes back where it was
        // left.
        mLayout.x = sDeskX; mLayout.y = sDeskY;
    }

    /**
     * Handles dragging, tap, double-tap and long press on the overlay; it is static and holds the
     * activity only weakly, so it can outlive the activity.
     */
    private static final class DeskTouchHandler implements View.OnTouchListener {
        private final Context appContext;
        private final WindowManager windowManager;
        private final WindowManager.LayoutParams layoutParams;
        private final DesktopLayout desk;
        private final WeakReference<MainActivity> activityRef;
        /**
         * The movement needed before a drag starts, 10 dp in pixels; for example, density 3 gives
         * 30 px.
         */
        private final float touchSlop;

        /**
         * Screen size is refreshed on each ACTION_DOWN, so rotation between touches is handled.
         */
        private int screenW, screenH;
        private float downRawX, downRawY;
        private int downLayoutX, downLayoutY;
        private boolean isDragging;
        /**
         * Time of the last ACTION_DOWN, used both to detect a double tap and to measure press
         * length on ACTION_UP.
         */
        private long lastDownTime;

        DeskTouchHandler(Context appContext, WindowManager windowManager,
                         WindowManager.LayoutParams layoutParams, DesktopLayout desk,
                         MainActivity activity) {
            this.appContext = appContext;
            this.windowManager = windowManager;
            this.layoutParams = layoutParams;
            this.desk = desk;
            this.activityRef = new WeakReference<>(activity);
            this.touchSlop = appContext.getResources().getDisplayMetrics().density * 10;
        }

        /**
         * Reads the real display size and clamps the window inside it; for example, screen width
         * 1080 and view width 300 keep x within 0 to 780.
         */
        private void syncScreenAndClamp() {
            Point p = new Point();
            windowManager.getDefaultDisplay().getRealSize(p);
            screenW = p.x; screenH = p.y;
            int oldX = layoutParams.x, oldY = layoutParams.y;
            // Math.max with 0 keeps the upper bound valid when the view is wider or taller than
            // the screen.
            layoutParams.x = clampInt(layoutParams.x, 0, Math.max(0, screenW - desk.getWidth()));
            layoutParams.y = clampInt(layoutParams.y, 0, Math.max(0, screenH - desk.getHeight()));
            // The window is moved, and its position stored, only if clamping changed it.
            if (layoutParams.x != oldX || layoutParams.y != oldY) {
                try { windowManager.updateViewLayout(desk, layoutParams); } catch (IllegalArgumentException ignored) {}
                sDeskX = layoutParams.x; sDeskY = layoutParams.y;
            }
        }

        private int clampInt(int v, int lo, int hi) { return Math.min(Math.max(v, lo), hi); }

        /**
         * Consumes every event, so the overlay's child views never get touches directly; taps are
         * routed by position instead.
         */
        @Override public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    syncScreenAndClamp();
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    downLayoutX = layoutParams.x;
                    downLayoutY = layoutParams.y;
                    isDragging = false;
                    long now = System.currentTimeMillis();
                    // A second press within 300 ms resets the overlay; isDragging is set so that
                    // the following ACTION_UP does not also toggle start or stop.
                    if (now - lastDownTime < 300) { desk.resetTimer(); isDragging = true; }
                    // Stored on every press, so a third quick press counts as another double tap.
                    lastDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX, dy = event.getRawY() - downRawY;
                    // Motion below the slop is ignored until a drag has begun; after that, every
                    // move repositions the window.
                    if (!isDragging && Math.hypot(dx, dy) < touchSlop) break;
                    isDragging = true;
                    // The position is computed from the press-time origin plus the total offset,
                    // clamped to the screen, so rounding errors do not build up.
                    layoutParams.x = clampInt(downLayoutX + Math.round(dx), 0, Math.max(0, screenW - v.getWidth()));
                    layoutParams.y = clampInt(downLayoutY + Math.round(dy), 0, Math.max(0, screenH - v.getHeight()));
                    windowManager.updateViewLayout(v, layoutParams);
                    sDeskX = layoutParams.x; sDeskY = layoutParams.y;
                    break;
                case MotionEvent.ACTION_UP:
                    // Press length measured from ACTION_DOWN.
                    long duration = System.currentTimeMillis() - lastDownTime;
                    if (!isDragging) {
                        // A press under 2 s is a tap; a longer press without movement closes the
                        // overlay.
                        if (duration < 2000) {
                            int[] loc = new int[2];
                            desk.ivIcon.getLocationOnScreen(loc);
                            int iw = desk.ivIcon.getWidth(), ih = desk.ivIcon.getHeight();
                            int pad = (int) (appContext.getResources().getDisplayMetrics().density * 8);
                            // The icon's screen rectangle is grown by 8 dp on each side, then
                            // tested with the press-down coordinates rather than the release
                            // point.
                            Rect r = new Rect(loc[0] - pad, loc[1] - pad, loc[0] + iw + pad, loc[1] + ih + pad);
                            int rx = (int) downRawX, ry = (int) downRawY;
                            if (r.contains(rx, ry)) { desk.playAlarmSound(); }
                            else { desk.toggleStartStop(); }
                        } else {
                            closeDesk();
                        }
                    } else if (duration >= 3000) {
                        // A drag, or a double tap, held for 3 s or longer also closes the overlay.
                        closeDesk();
                    }
                    break;
            }
            return true;
        }

        /**
         * Delegates to the activity's closeDesk when the activity is still alive and not
         * finishing; otherwise it does the same steps directly on the overlay.
         */
        private void closeDesk() {
            MainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) { activity.closeDesk(); return; }
            // Without a live activity, pause or cancel directly on the floating view before removing it.
            try { if (desk.bRunning) desk.pauseTimer(); else desk.cancelAlarm(); } catch (Exception ignored) {}
            // IllegalArgumentException is ignored in case the view is no longer attached; the
            // static flag is cleared either way.
            try { windowManager.removeView(desk); } catch (IllegalArgumentException ignored) {}
            sDeskAdded = false;
        }
    }
}

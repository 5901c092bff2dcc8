/*
 * Builds a compact timer view from an icon, a play/pause image, a Chronometer and a duration
 * Spinner, and runs count-up and countdown timing on it. Start, pause and reset move the elapsed
 * time between the Chronometer base and recordingTime. onChronometerTick, or
 * handleTimerEndFromMain from outside, detects when targetMinutes is reached and fires the alert
 * once, using the shared bEnded flag. Each start schedules a one-shot system alarm through
 * AlarmReceiver, and every cancel rewrites the timer state into the MineTimerSettings preferences,
 * which keeps the alarm decision and the saved state in step. Listeners set from outside receive
 * every timer operation and every spinner selection.
 */
package com.mirator.timer;

import android.app.AlarmManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Locale;

public class DesktopLayout extends LinearLayout implements Chronometer.OnChronometerTickListener {

    public ImageView ivIcon;
    public ImageView ivPlayPause;
    public Chronometer timerPast;
    public Spinner spTimerList;

    // 标志用户是否主动操作了 Spinner
    public boolean bSpinnerTouched = false;

    // 已记录的计时时长，以及计时器是否正在运行
    public long recordingTime = 0;
    public boolean bRunning = false;

    // 倒计时模式，倒计时到0即结束并播放提示音
    public boolean bCountdownMode = false;
    /**
     * Set while this class calls stop, start or setBase on the Chronometer, because those calls
     * can dispatch a tick synchronously; onChronometerTick returns early while it is true.
     */
    private boolean bTickSuppressed = false;

    // 目标时长（分钟）
    public int targetMinutes = 5;

    // 闹钟提示标志
    public boolean bLoopAlarmFlag = false;
    /**
     * When false, playAlert skips the sound and vibration, but the ended state and the listener
     * callbacks still happen.
     */
    public boolean bAutoAlarmFlag = true;
    /**
     * Number of whole target intervals already alerted in loop mode; the next alarm is due at
     * (loopAlarmCount + 1) times the target.
     */
    public int loopAlarmCount = 0;

    private SoundPool soundPool;
    /**
     * Id returned by SoundPool.load; playAlarmSound refuses to play while it is 0.
     */
    private int soundId = 0;
    /**
     * Becomes true only when the load callback reports status 0, so a failed load leaves the alert
     * with vibration only.
     */
    private boolean soundReady = false;
    private static final int MAX_STREAMS = 1;

    // 当前生效的 Spinner position
    private int lastSpinnerPos = 4;

    // 计时操作回调
    public interface OnTimerOpListener {
        void onTimerStarted();
        void onTimerPaused();
        void onTimerReset();
        /**
         * isCountdown is true when a countdown reached zero and stopped, and false when count-up
         * passed the target and keeps running.
         */
        void onTimerEnded(boolean isCountdown);
    }

    private OnTimerOpListener mOpListener;
    /**
     * Receives every selection after this class has handled it, whether the user caused it or not.
     */
    private AdapterView.OnItemSelectedListener mExternalSpinnerListener;

    public void setOnTimerOpListener(OnTimerOpListener listener) { mOpListener = listener; }
    public void setExternalSpinnerListener(AdapterView.OnItemSelectedListener l) { mExternalSpinnerListener = l; }

    private void keepScreenOn(boolean on) {
        setKeepScreenOn(on);
    }

    public void stopChronometer() {
        bTickSuppressed = true;
        // The finally block clears the flag even if the call throws, so ticks are never left
        // suppressed.
        try {
            timerPast.stop();
        } finally {
            bTickSuppressed = false;
        }
    }

    public void startChronometer() {
        bTickSuppressed = true;
        try {
            timerPast.start();
        } finally {
            bTickSuppressed = false;
        }
    }

    public void rebaseChronometer(long elapsed) {
        bTickSuppressed = true;
        try {
            // Setting the base to now minus elapsed makes the Chronometer read elapsed at once;
            // for example, elapsed 90000 shows 00:01:30 in count-up.
            timerPast.setBase(SystemClock.elapsedRealtime() - elapsed);
        } finally {
            bTickSuppressed = false;
        }
    }

    // 启动计时器：以 recordingTime 为起点继续运行
    public void startTimer() {
        // Rebasing first makes the Chronometer resume from recordingTime rather than from zero.
        rebaseChronometer(recordingTime);
        startChronometer();
        updateRunningDisplay();
        // bRunning must be true before scheduleNextAlarm runs, because that method computes no
        // delay and cancels when the timer is not running.
        bRunning = true;
        // A count-up run already past the target keeps bEnded set, so resuming does not repeat the
        // end alert; a countdown always starts fresh.
        if (bCountdownMode || recordingTime < targetMinutes * 60L * 1000L) bEnded = false;
        // 恢复时重算loopAlarmCount，防止漏报
        if (bLoopAlarmFlag && !bCountdownMode) {
            long interval = targetMinutes * 60L * 1000L;
            // Example: with a 5-minute target and recordingTime 650000 ms, n = 650000 / 300000 =
            // 2, so the alerts for the first two intervals are not replayed.
            int n = (int) (recordingTime / interval);
            if (n > loopAlarmCount) loopAlarmCount = n;
        } else {
            loopAlarmCount = 0;
        }
        keepScreenOn(true);
        vibrate(30);
        updatePlayPauseIcon();
        scheduleNextAlarm();
        if (mOpListener != null) mOpListener.onTimerStarted();
    }

    // 暂停计时器：停止并保留计时，不播声音
    public void pauseTimer() {
        stopChronometer();
        // While the timer runs, the Chronometer base is the only record of elapsed time, so the
        // elapsed time is recovered from it here.
        recordingTime = SystemClock.elapsedRealtime() - timerPast.getBase();
        bRunning = false;
        keepScreenOn(false);
        vibrate(30);
        updatePlayPauseIcon();
        // cancelAlarm also persists state, now with bRunning false and the new recordingTime.
        cancelAlarm();
        if (mOpListener != null) mOpListener.onTimerPaused();
    }

    // 重置计时器
    public void resetTimer() {
        recordingTime = 0;
        bEnded = false;
        bRunning = false;
        loopAlarmCount = 0;
        stopChronometer();
        // Rebasing to now makes a later start or pause count elapsed time from zero.
        rebaseChronometer(0);
        // The display is redrawn here because a stopped Chronometer will not tick.
        refreshDisplay();
        keepScreenOn(false);
        vibrate(50);
        updatePlayPauseIcon();
        cancelAlarm();
        if (mOpListener != null) mOpListener.onTimerReset();
    }

    public void toggleStartStop() {
        if (bRunning) {
            pauseTimer();
        } else {
            startTimer();
        }
    }

    // 由主界面调用，若计时器已到点则触发结束效果
    public boolean bEnded = false;

    public void handleTimerEndFromMain() {
        // bEnded makes this method and the tick handler fire the end at most once per run,
        // whichever sees it first.
        if (bEnded) return;
        bEnded = true;
        if (bCountdownMode) {
            stopChronometer();
            bRunning = false;
            keepScreenOn(false);
            updatePlayPauseIcon();
            // A countdown shows 00:00:00 and clears recordingTime, so the next start runs the full
            // target again.
            timerPast.setText(formatTime(0));
            recordingTime = 0;
        } else {
            // Count-up keeps running past the target; only the screen-on hold is dropped.
            keepScreenOn(false);
        }
        playAlert();
        if (mOpListener != null) mOpListener.onTimerEnded(bCountdownMode);
    }

    private void updatePlayPauseIcon() {
        if (ivPlayPause != null) {
            ivPlayPause.setImageResource(bRunning ? R.drawable.ic_pause : R.drawable.ic_play);
        }
    }

    // 按当前计时基准立即更新显示
    public void updateRunningDisplay() {
        // In countdown mode a negative remaining time is clamped to 00:00:00 by formatCountdown.
        long elapsed = SystemClock.elapsedRealtime() - timerPast.getBase();
        if (bCountdownMode) {
            long remaining = targetMinutes * 60L * 1000L - elapsed;
            timerPast.setText(formatCountdown(remaining));
        } else {
            timerPast.setText(formatTime(elapsed));
        }
    }

    // 设置目标时长（分钟），未运行时刷新显示
    public void setTargetMinutes(int minutes) {
        // Clamping to at least 1 keeps the target interval nonzero, which the loop-mode division
        // in onChronometerTick relies on. A running timer keeps its current display, and the next
        // tick uses the new target.
        targetMinutes = Math.max(1, minutes);
        if (!bRunning) {
            refreshDisplay();
        }
    }

    // 从 Spinner 底层字符串解析分钟数，失败返回 -1
    private int parseMinutes(int pos) {
        try {
            // Reads the same array the constructor gave the adapter, so positions line up; any
            // exception or out-of-range position gives -1.
            String[] arr = getContext().getResources().getStringArray(R.array.timerlist);
            if (pos >= 0 && pos < arr.length) return parseMinutesText(arr[pos]);
        } catch (Exception ignored) {}
        return -1;
    }

    // 去掉文本中的非数字字符，把剩下的数字解析为分钟数
    static int parseMinutesText(String text) {
        if (text == null) return -1;
        // Example: "10 min" becomes "10" and parses to 10; a digit string too long for int throws
        // and returns -1.
        String digits = text.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return -1;
        try { return Integer.parseInt(digits); }
        catch (NumberFormatException ignored) { return -1; }
    }

    // 持久化 Spinner 选中项
    private void persistSpinnerPos(int pos) {
        // apply writes asynchronously.
        getContext().getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE)
            .edit().putInt("spinner_pos", pos).apply();
    }

    // 设置倒计时模式
    public void setCountdownMode(boolean countdown) {
        // Switching modes while running leaves the display as it is; the next tick draws it in the
        // new mode.
        bCountdownMode = countdown;
        if (!bRunning) {
            refreshDisplay();
        }
    }

    // 从主Activity恢复时同步状态
    public void syncFromMainActivity(long recording, boolean running, boolean countdown, int targetMin, 
                                      boolean loopFlag, boolean autoFlag, int loopCount) {
        // Only fields and the play/pause icon are updated here; the Chronometer base, its running
        // state and the display are left to the caller.
        recordingTime = recording;
        bRunning = running;
        bCountdownMode = countdown;
        targetMinutes = Math.max(1, targetMin);
        bEnded = false;  // 恢复时清除结束标志
        bLoopAlarmFlag = loopFlag;
        bAutoAlarmFlag = autoFlag;
        loopAlarmCount = loopCount;
        updatePlayPauseIcon();
    }

    // 刷新显示（根据计时模式）
    public void refreshDisplay() {
        // Idle display: a countdown shows the full target, so 5 minutes shows 00:05:00, and
        // count-up shows 00:00:00.
        if (bCountdownMode) {
            long targetMs = targetMinutes * 60L * 1000L;
            timerPast.setText(formatTime(targetMs));
        } else {
            timerPast.setText(formatTime(0));
        }
    }

    /**
     * Truncates to whole seconds and shows negative input as zero. Example: 3725000 ms is 3725 s,
     * giving 01:02:05. Hours are not wrapped.
     */
    static String formatTime(long ms) {
        long totalSec = Math.max(0, ms) / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    /**
     * Rounds up, unlike formatTime, so the display reaches 00:00:00 only when no time is left:
     * 1500 ms shows 00:00:02 and 59001 ms shows 00:01:00.
     */
    static String formatCountdown(long ms) {
        long safeMs = Math.max(0, ms);
        // 有剩余毫秒则向上取整秒
        long totalSec = safeMs / 1000 + (safeMs % 1000 == 0 ? 0 : 1);
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
    }

    public void playAlarmSound() {
        // Plays once at full volume with no loop, and stays silent while loading is unfinished or
        // has failed.
        if (soundReady && soundPool != null && soundId != 0) {
            soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
        }
    }

    private void playAlert() {
        // Due is read first because cancelAlarm resets alarm_pend_at to -1, after which isAlertDue
        // would always return false.
        boolean due = isAlertDue();
        cancelAlarm();  // 先判断是否到点，再取消预约闹钟
        if (due && bAutoAlarmFlag) {
            playAlarmSound();
            vibrateAlert();
        }
    }

    // 检查 SharedPreferences 记录的预约提醒时间是否已到（允许提前 2 秒）
    private boolean isAlertDue() {
        long at = getContext().getApplicationContext().getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE)
            .getLong("alarm_pend_at", -1);
        // Returns false while the stored value is absent or -1; the 2000 ms slack lets a tick just
        // before the scheduled time count as due.
        return at > 0 && SystemClock.elapsedRealtime() >= at - 2000;
    }

    // 单次定时闹钟调度：根据计时模式和循环标志计算下一次闹钟应在多少毫秒后触发,
    // 并通过 AlarmReceiver 注册闹钟，同时持久化状态。
    public void scheduleNextAlarm() {
        Context appCtx = getContext().getApplicationContext();
        long now = SystemClock.elapsedRealtime();
        long targetMs = targetMinutes * 60L * 1000L;
        // delayMs stays -1 when the timer is not running, and in count-up without loop once the
        // end has fired, so those cases cancel instead.
        long delayMs = -1;
        if (bRunning) {
            long base = timerPast.getBase();
            long elapsed = now - base;
            if (bLoopAlarmFlag && !bCountdownMode) {
                long nextThreshold = (loopAlarmCount + 1) * targetMs;
                // Example: with a target of 300000 ms, loopAlarmCount 2 and elapsed 650000, the
                // threshold is 900000 and the delay is 250000.
                delayMs = nextThreshold - elapsed;
            } else if (bCountdownMode || !bEnded) {
                delayMs = targetMs - elapsed;
            }
        }
        // A nonpositive delay means the moment has passed or nothing is pending, so any earlier
        // alarm is removed.
        if (delayMs <= 0) {
            cancelAlarm();
            return;
        }
        // State is saved first; the delay is then passed together with the wall-clock moment at
        // which it ends.
        persistState();
        long alertAtWall = System.currentTimeMillis() + delayMs;
        AlarmReceiver.scheduleAlarm(appCtx, delayMs, alertAtWall);
    }

    private void persistState() {
        Context ctx = getContext().getApplicationContext();
        long nowWall = System.currentTimeMillis();
        // While running, elapsed time comes from the live Chronometer; otherwise recordingTime
        // holds it.
        long elapsed = (bRunning && timerPast != null)
                ? Math.max(0, SystemClock.elapsedRealtime() - timerPast.getBase()) : recordingTime;
        // Stored as a wall-clock start, so elapsed time can later be recomputed as the current
        // time minus this value; -1 marks a stopped timer.
        long startedAtWall = bRunning ? nowWall - elapsed : -1;
        ctx.getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE).edit()
            .putBoolean("state_running", bRunning)
            .putBoolean("state_ended", bEnded)
            .putBoolean("countdown_mode", bCountdownMode)
            .putBoolean("loop_alarm", bLoopAlarmFlag)
            .putBoolean("auto_alarm", bAutoAlarmFlag)
            .putInt("state_target_minutes", targetMinutes)
            .putInt("state_loop_count", loopAlarmCount)
            .putLong("state_recording", Math.max(0, elapsed))
            .putLong("state_running_since_wall", startedAtWall)
            .apply();
    }

    // 取消闹钟并清除预约记录
    public void cancelAlarm() {
        Context appCtx = getContext().getApplicationContext();
        AlarmManager am = (AlarmManager) appCtx.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel removes alarms whose PendingIntent matches the one built here.
        am.cancel(AlarmReceiver.buildPendingIntent(appCtx));
        // 清除预约时间记录
        appCtx.getSharedPreferences("MineTimerSettings", Context.MODE_PRIVATE).edit()
            .putLong("alarm_pend_at", -1).putLong("state_alert_at_wall", -1).apply();
        // Every cancel ends by saving state, so pause, reset and end all persist through this
        // call.
        persistState();
    }

    // 闹铃震动（响铃0.5s、断0.2s、响0.5s、断0.2s、响0.5s）
    private void vibrateAlert() {
        // The pattern starts with a 0 ms delay, and repeat index -1 plays it once. Any exception
        // is swallowed, so a vibration failure does not stop the alert.
        long[] pattern = {0, 500, 200, 500, 200, 500};
        try {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                v.vibrate(pattern, -1);
            }
        } catch (Exception ignored) {}
    }

    // 到点时按自动提醒开关播放提示音与震动
    public void playAlarmSoundIfEnabled() {
        // Takes the same path as the internal end handling, including the due check that depends
        // on the stored alarm_pend_at time.
        playAlert();
    }

    /**
     * Gives short haptic feedback for start, pause and reset at the default amplitude. Older APIs
     * use the deprecated vibrate(long), which is why the warning is suppressed.
     */
    @SuppressWarnings("deprecation")
    private void vibrate(long ms) {
        try {
            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        } catch (Exception ignored) {}
    }

    // 每次走时：按循环、倒计时、正计时模式刷新显示并判断是否到点
    @Override
    public void onChronometerTick(Chronometer chronometer) {
        // Only this view's Chronometer and only real ticks are handled; ticks dispatched during
        // stop, start or setBase are skipped.
        if (timerPast != chronometer) return;
        if (bTickSuppressed) return;
        long elapsed = SystemClock.elapsedRealtime() - timerPast.getBase();
        long targetMs = targetMinutes * 60L * 1000L;

        // Loop mode applies only to a running count-up, so a countdown ignores the loop flag.
        boolean isLoopMode = bLoopAlarmFlag && bRunning && !bCountdownMode;
        if (isLoopMode) {
            timerPast.setText(formatTime(elapsed));
            // n counts whole intervals: a target of 300000 and elapsed 600500 give 2. An alert
            // fires each time n passes loopAlarmCount, and the next alarm is then scheduled from
            // the new count.
            int n = (int) (elapsed / targetMs);
            if (n > loopAlarmCount) {
                loopAlarmCount = n;
                playAlert();
                scheduleNextAlarm();
            }
        } else if (bCountdownMode) {
            long remaining = targetMs - elapsed;
            // A remaining time of zero or less ends the countdown once; bEnded blocks repeats from
            // later ticks or from handleTimerEndFromMain.
            if (remaining <= 0) {
                if (!bEnded) {
                    bEnded = true;
                    timerPast.setText(formatTime(0));  // 停止前显示 00:00:00
                    stopChronometer();
                    bRunning = false;
                    keepScreenOn(false);
                    updatePlayPauseIcon();
                    recordingTime = 0;
                    playAlert();
                    // 通知监听者计时结束
                    if (mOpListener != null) mOpListener.onTimerEnded(bCountdownMode);
                }
            } else {
                timerPast.setText(formatCountdown(remaining));
            }
        } else {
            timerPast.setText(formatTime(elapsed));
            // Count-up keeps ticking past the target and alerts once, guarded by bEnded, until a
            // start below the target or a reset clears the flag.
            if (elapsed >= targetMs && !bEnded) {
                bEnded = true;
                keepScreenOn(false);
                playAlert();
                // 通知监听者计时结束（计时模式不停止，继续计时）
                if (mOpListener != null) mOpListener.onTimerEnded(false);
            }
        }
    }

    public DesktopLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated without a parent and added as the only child, so the layout
        // params of the XML root are not applied.
        View layout = inflater.inflate(R.layout.desklayout, null);
        addView(layout);

        ivIcon = layout.findViewById(R.id.ivIcon);
        ivPlayPause = layout.findViewById(R.id.ivPlayPause);
        updatePlayPauseIcon();

        timerPast = layout.findViewById(R.id.timerPast);
        timerPast.setOnChronometerTickListener(this);

        // 初始化 Spinner
        spTimerList = layout.findViewById(R.id.spTimerList);
        String[] items = context.getResources().getStringArray(R.array.timerlist);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_spinner_selected, items);
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        spTimerList.setAdapter(adapter);
        // 按分钟值找 Spinner 位置，找不到时默认第 4 项（越界则取最后一项）
        int spIdx = 4;
        // Picks the first item whose digits parse to 5; if none does, index 4 is used, clamped to
        // the last item, or to 0 for an empty list.
        for (int i = 0; i < items.length; i++) {
            int m = parseMinutesText(items[i]);
            if (m == 5) { spIdx = i; break; }
        }
        if (spIdx >= items.length) spIdx = Math.max(0, items.length - 1);
        spTimerList.setSelection(spIdx);
        // Recording the initial position makes the callback from setSelection look like no change,
        // so it does not reset the timer.
        lastSpinnerPos = spIdx;
        targetMinutes = 5;

        spTimerList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the Spinner still opens normally; the flag only marks the next
                // selection as made by the user.
                bSpinnerTouched = true;
                return false;
            }
        });

        spTimerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int prev = lastSpinnerPos;
                lastSpinnerPos = position;

                // A touch that leaves the position unchanged, or a programmatic selection, does
                // not count as a change; the flag is cleared either way.
                boolean userChanged = bSpinnerTouched && (position != prev);
                bSpinnerTouched = false;

                if (userChanged) {
                    // An item that does not parse keeps the old target, but the timer is still
                    // reset and the position still saved.
                    int mins = parseMinutes(position);
                    if (mins > 0) setTargetMinutes(mins);
                    resetTimer();
                    persistSpinnerPos(position);
                }

                // The external listener always runs after this handling.
                if (mExternalSpinnerListener != null)
                    mExternalSpinnerListener.onItemSelected(parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (mExternalSpinnerListener != null)
                    mExternalSpinnerListener.onNothingSelected(parent);
            }
        });

        // 初始化显示
        refreshDisplay();

        // 提示音
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).setAudioAttributes(attrs).build();
        } else {
            soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 100);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int id, int status) {
                // Status 0 means success; loading is asynchronous, so playAlarmSound stays silent
                // until this callback runs.
                if (status == 0) {
                    soundReady = true;
                } else {
                    Toast.makeText(context, "提醒音加载失败，到点将仅以震动提醒", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Only one sample is loaded, so the callback does not check which id finished.
        soundId = soundPool.load(context, R.raw.timeover1, 1);
    }

}

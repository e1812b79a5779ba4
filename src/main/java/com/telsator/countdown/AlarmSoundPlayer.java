/*
 * Singleton that drives the alarm sound for the countdown. It resolves the alarm and pre-alarm
 * URIs from preferences or system defaults, and hands player work to Runnables posted on
 * SoundHandler. restoreSound posts a SoundPlayTask, which picks one of three playback routes by
 * Settings.soundImpl; PlayStartListener then starts the sound, and PlayCompletionListener reposts
 * the task to loop. mute and stopPlayback undo this by cancelling vibration, clearing pending
 * handler callbacks and posting PlayerReleaseTask. The static flags muted, soundFailed, loopDelay
 * and defaultsLoaded are shared with the task classes, and a lock on TAG guards lazy creation of
 * playTask.
 */
package com.telsator.countdown;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.Toast;

import com.crash.reporting.ErrorReporter;
import com.telsator.sound.PlayerState;
import com.telsator.sound.PreparedCallback;
import com.telsator.sound.SetDataResult;
import com.telsator.sound.SoundHandler;
import com.telsator.sound.SoundPlayer;
import com.telsator.sound.StringResources;

public class AlarmSoundPlayer {

    /**
     * Created lazily by getInstance. Static helpers such as getAlarmUri and playRingtone read it
     * directly, so getInstance must have run before they are called.
     */
    static AlarmSoundPlayer instance;
    static final String TAG = AlarmSoundPlayer.class.getSimpleName();
    /**
     * One shared prepared callback. SoundPlayTask sets it on the player for async prepares and
     * also calls it directly after a synchronous prepare.
     */
    static PreparedCallback playListener = new PlayStartListener();

    /**
     * Set only by a timed mute. It is cleared by restoreSound and MuteExpiryTask, and
     * VibrationRepeatTask checks it to stop repeating.
     */
    protected static boolean muted = false;
    static Vibrator vibrator = (Vibrator) CountdownApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);
    /**
     * Set at the end of loadDefaultSounds; ensurePlayerReady loads defaults only while this is
     * false.
     */
    static boolean defaultsLoaded = false;
    /**
     * Pause in milliseconds before a looped replay. PlayStartListener computes it once from the
     * sound length, and loadDefaultSounds resets it to 0 so it is computed again.
     */
    static long loopDelay = 0;
    /**
     * Shared task that playRingtone posts ten seconds after each start to play the ringtone again.
     */
    private static Runnable ringtoneReplayTask = new RingtoneReplayTask();
    Uri alarmUri = null;
    private Uri preAlarmUri = null;
    private Runnable releaseTask = new PlayerReleaseTask(this);
    private Runnable initTask = new RingtoneInitTask(this);
    private Runnable errorToneTask = new ErrorToneTask(this);
    boolean initScheduled = false;
    private AudioManager audioManager;
    ToneGenerator toneGenerator = null;
    /**
     * When true, ErrorToneTask releases and rebuilds the tone generator before the next tone; the
     * flag is cleared after a tone starts.
     */
    boolean toneNeedsReset = false;
    Ringtone ringtone = null;
    /**
     * Created lazily under the TAG lock by restoreSound, RingtoneInitTask or
     * PlayCompletionListener, and set back to null by release.
     */
    SoundPlayTask playTask = null;
    /**
     * Player in use, taken from SoundPlayer.getInstance by the play paths. PlayerReleaseTask and
     * SoundPlayTask set it to null after releasing it.
     */
    SoundPlayer mediaPlayer = null;

    /**
     * Marks that a sound route failed in the current attempt. PlayStartListener uses it to save
     * the options that finally worked, and debug reporting clears it.
     */
    public static boolean soundFailed = false;
    public static String debugStatus = null;

    private AlarmSoundPlayer() {
    }

    /**
     * Resolves the URIs on demand when none is set yet. The result can still be null when no
     * system default exists.
     */
    public static Uri getAlarmUri() {
        if (AlarmSoundPlayer.instance.alarmUri == null) {
            AlarmSoundPlayer.getInstance().loadDefaultSounds();
        }

        return AlarmSoundPlayer.instance.alarmUri;
    }

    public final Uri getPreAlarmUri() {
        if (preAlarmUri == null) {
            loadDefaultSounds();
        }
        return preAlarmUri;
    }

    /**
     * Warns when the volume is below a third of the maximum. With a maximum of 15, a volume of 4
     * gives 12 < 15 and warns, while 5 gives 15 and does not.
     */
    final void checkLowVolume() {
        // Fetched once, then cached.
        if (audioManager == null) {
            audioManager = (AudioManager) CountdownApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
        }

        int currentVolume = audioManager.getStreamVolume(Settings.volumeStream);
        int maxVolume = audioManager.getStreamMaxVolume(Settings.volumeStream);

        if (3 * currentVolume < maxVolume) {
        final String msg = StringResources.getCachedString(R.string.low_volume) + " (" + currentVolume + "/" + maxVolume + ")";
            CountdownManager.getInstance().showToast(msg, Toast.LENGTH_SHORT);
            CountdownManager.postMessage(7, SoundStatus.SOUND_LOW_VOL);
        }
    }

    /**
     * Logs the storage state and the message, then logs a NullPointerException built from the same
     * message; nothing is thrown.
     */
    protected static void reportSdError(final String errorMsg) {
        String sdState = CountdownManager.isExternalStorageAvailable() ? "sd mounted" : "sd unmounted";
        ErrorReporter.log(sdState);
        ErrorReporter.log(errorMsg);
        ErrorReporter.logException(new NullPointerException(errorMsg));
    }

    public static AlarmSoundPlayer getInstance() {
        if (AlarmSoundPlayer.instance == null) {
            AlarmSoundPlayer.instance = new AlarmSoundPlayer();
        }

        return AlarmSoundPlayer.instance;
    }

    /**
     * Brings the shared player to a state from which start can be called. True means the caller
     * may treat it as prepared now; false means it is not ready yet or setting its data source
     * failed. Default sounds are loaded on the first call.
     */
    static boolean ensurePlayerReady(AlarmSoundPlayer player) {
        if (!defaultsLoaded) {
            player.loadDefaultSounds();
            if (Settings.silentAlarm) { //loadDefaultSounds sets it when no alarm sound is available
                return true;
            }
        }
        player.mediaPlayer = SoundPlayer.getInstance();

        PlayerState state = player.mediaPlayer.getState();
        // ENDED and ERROR recreate the player and fall into IDLE. IDLE sets the stream and data
        // source and falls into INITIALIZED, where a synchronous prepare makes the player ready.
        switch (state) {
            case ENDED:
            case ERROR:
                player.mediaPlayer.recreatePlayer();
                // falls through
            case IDLE:
                player.mediaPlayer.setStreamType(Settings.volumeStream);

                // Two attempts in order of preference. Index 0 is the file path when the stored
                // type is 1, else the URI; index 1 is the other source.
                boolean[] sets = {Settings.soundFileType == 1, Settings.soundFileType != 1};
                int setDataResult = player.trySetDataSource(sets, 0);
                if (setDataResult < 0) {
                    return false;
                }

                // Stores which source worked. For example, with type 0 the URI is tried first; if
                // it fails and the file path at index 1 succeeds, sets[1] is true and the type
                // becomes 1.
                Settings.soundFileType = sets[setDataResult] ? 1 : 0;
                CountdownManager.getInstance().putIntPref(SoundOption.sound_file_type, Settings.soundFileType);
                // falls through
            case INITIALIZED:
                player.mediaPlayer.prepare();
                return true;

            // STOPPED and STARTED are prepared again and rewound but report false, so the caller
            // does not start playback in this call.
            case STOPPED:
                player.mediaPlayer.prepare();
                player.mediaPlayer.seekToStart();
                return false;

            case PREPARED:
            case PLAYBACK_COMPLETE:
                return true;

            case PAUSED:
                return true;

            // A prepare already in flight reports through its callback.
            case PREPARING:
                return false;

            case STARTED:
                player.mediaPlayer.stop();
                player.mediaPlayer.prepare();
                player.mediaPlayer.seekToStart();
                return false;

            default:
                break;
        }

        return false;
    }

    /**
     * Tries each source in sets from index prev and returns the index whose setDataSource
     * succeeded, or -1 once all fail. True entries use the alarm path saved in preferences; false
     * entries use alarmUri.
     */
    final int trySetDataSource(final boolean[] sets, int prev) {
        for (; sets != null && sets.length > prev; prev++) {
            try {
                String newAlarmPath;
                SetDataResult result;
                if (sets[prev]) {
                    //load new alarm path
                    newAlarmPath = CountdownManager.getInstance().getStringPref(PrefKey.alarm, null);
                    result = mediaPlayer.setDataSource(newAlarmPath);
                } else {
                    result = mediaPlayer.setDataSource(CountdownApplication.appContext, AlarmSoundPlayer.instance.alarmUri);
                    newAlarmPath = null;
                }

                switch (result) {
                    case SUCCESS:
                        if (Settings.debug) {
                            if (sets[prev]) {
                                ErrorReporter.log("snd set file");
                            } else {
                                ErrorReporter.log("snd set url");
                            }
                        }
                        return prev;
                    // I/O and other failures move on by recursion to the next index. When that was
                    // the last index, the recursive call shows the failure toast and returns -1,
                    // and this call passes it back unchanged.
                    case IOEX:
                    case WTF:
                        return trySetDataSource(sets, prev + 1);

                    // An illegal player state gets one reset and one retry of the same source. If
                    // that also fails, break continues the loop at the next index.
                    case ILLEGAL_STATE:
                        mediaPlayer.reset();
                        if (sets[prev]) {
                            result = mediaPlayer.setDataSource(newAlarmPath);
                        } else {
                            result = mediaPlayer.setDataSource(CountdownApplication.appContext, AlarmSoundPlayer.instance.alarmUri);
                        }

                        if (result == SetDataResult.SUCCESS) {
                            if (Settings.debug) {
                                ErrorReporter.log("setDataSourceLogic success in try #2 f=" + sets[prev]);
                            }
                            return prev;
                        }
                        break;

                    default:
                        break;
                }

            } catch (Throwable thr) {
                if (Settings.debug) {
                    ErrorReporter.log("! setDataSourceLogic exception " + " f=" + sets[prev]);
                    ErrorReporter.log(thr.getMessage());
                    soundFailed = true;
                }
            }
        }

        //all attempts failed
        if (Settings.debug) {
            ErrorReporter.log("setDataSourceLogic fail. exit(-1)");
        }
        // Reached only when no source succeeded: the user gets a toast and a SOUND_FAILED_LOAD
        // status is posted.
        CountdownManager.getInstance().showToast(StringResources.getCachedString(R.string.error_sound_dbg1), 1);
        CountdownManager.postMessage(7, SoundStatus.SOUND_FAILED_LOAD);
        return -1;
    }

    /**
     * Takes alarmUri from the saved preference, or else from the first system default found among
     * alarm, notification and ringtone. Takes preAlarmUri from its preference or the default
     * notification sound, then posts whether the alarm is silent.
     */
    public final void loadDefaultSounds() {
        // Reset so PlayStartListener computes the loop delay again for the newly chosen sound.
        loopDelay = 0;
        if (vibrator == null) {
            vibrator = (Vibrator) CountdownApplication.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        }

        String savedUri = CountdownManager.getInstance().getStringPref(PrefKey.alarm, null);

        if (savedUri != null) {
            alarmUri = Uri.parse(savedUri);
        } else {
            if (Settings.debug) {
                ErrorReporter.log("! null ringtone");
            }
            alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmUri != null) {
                if (Settings.debug) {
                    ErrorReporter.log("snd set default alarm 1");
                }
            } else {
                alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (alarmUri != null) {
                    if (Settings.debug) {
                        ErrorReporter.log("snd set default notification 2");
                    }
                } else {
                    alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    if (Settings.debug) {
                        ErrorReporter.log("snd set default ringtone 3");
                        if (alarmUri == null) {
                            ErrorReporter.logException(new RuntimeException("no default ringtones available!"));
                        }
                    }
                }
            }

        }

        String preAlarmUr = CountdownManager.getInstance().getStringPref(PrefKey.pre_alarm_sound, null);
        if (preAlarmUr == null) {
            preAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            preAlarmUri = Uri.parse(preAlarmUr);
        }

        // With no usable alarm URI, silentAlarm turns on, so restoreSound only vibrates and
        // ensurePlayerReady returns at once.
        if (alarmUri == null || "".equals(alarmUri.toString())) {
            Settings.silentAlarm = true;
            CountdownManager.postMessage(7, SoundStatus.SOUND_SILENT_RT);
        } else {
            Settings.silentAlarm = false;
            CountdownManager.postMessage(7, SoundStatus.SOUND_NOT_SILENT_RT);
        }

        AlarmSoundPlayer.defaultsLoaded = true;
    }

    /**
     * Gives a 10 ms haptic tick when vibration is on; any failure from the vibrator is ignored.
     */
    public static void vibrateBriefly() {
        if (TimerState.vibrationEnabled && vibrator != null) {
            try {

                vibrator.vibrate(10);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Posts the init task to the sound handler; initScheduled records that it was posted.
     */
    final void scheduleInit() {
        SoundHandler.post(initTask);
        initScheduled = true;
    }

    /**
     * Frees the player and drops every pending sound task. playTask is cleared so the next
     * restoreSound creates a fresh one, and the tone generator is released. A player failure on
     * release is logged, not rethrown.
     */
    public final void release() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                ErrorReporter.log("sound_err: destroy");
                ErrorReporter.logException(e);
            }
        }
        SoundHandler.removeAllCallbacks();
        playTask = null;
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Plays alarmUri through a Ringtone on the configured stream and returns true when one could
     * be created. A ringtone already playing is left alone and true is returned; a stopped one is
     * replaced by a new one.
     */
    public static boolean playRingtone() {
        boolean status = false;
        if (AlarmSoundPlayer.instance.ringtone != null) {
            if (AlarmSoundPlayer.instance.ringtone.isPlaying()) {
                return true;
            } else {
                AlarmSoundPlayer.instance.ringtone.stop();
            }
        }

        AlarmSoundPlayer.instance.ringtone = RingtoneManager.getRingtone(CountdownApplication.appContext, AlarmSoundPlayer.getAlarmUri());
        if (AlarmSoundPlayer.instance.ringtone != null) {
            status = true;
            AlarmSoundPlayer.instance.ringtone.setStreamType(Settings.volumeStream);

            AlarmSoundPlayer.instance.ringtone.play();
            // A repeat index of 0 loops the vibration pattern from its start, and -1 plays it
            // once.
            if (TimerState.vibrationEnabled && vibrator != null) {
                vibrator.vibrate(TimerState.vibrationPatterns[TimerState.vibrationType], TimerState.loopAlarm ? 0 : -1);
            }
            // While the timer runs, a replay is posted ten seconds later.
            if (!TimerState.stopped) {
                SoundHandler.postDelayed(AlarmSoundPlayer.ringtoneReplayTask, 10000L);
            }
        }


        return status;
    }

    /**
     * In debug the status is recorded; the tone itself is played by ErrorToneTask on the sound
     * handler.
     */
    public final void playErrorTone() {
        if (Settings.debug) {
            debugStatus = "played err negative tone";
        }
        SoundHandler.post(errorToneTask);
    }

    /**
     * Silences a running alarm. A mute duration of 0 just stops it, while a positive duration
     * mutes it for that many milliseconds and then restores sound.
     */
    public final void mute() {
        if (!muted) {
            stopPlayback();
            // stopPlayback set stopped to true. It is set back here because MuteExpiryTask needs
            // stopped to be false before it can restore sound.
            TimerState.stopped = false;
            if (TimerState.muteDuration == 0) {
                CountdownManager.postMessage(81, StringResources.getCachedString(R.string.muted));
            } else {
                // Captured now so the expiry task acts only if the same alarm is still current.
                final long token = TimerState.alarmToken;
                String forMinutes = StringResources
                        .getCachedString(R.string.toast_for_x_minutes);
                // Whole minutes for the message: 300000 ms gives 5, and 90000 ms gives 1.
                long m = TimerState.muteDuration / 60000L;
                forMinutes = String.format(forMinutes, m);
                CountdownManager.postMessage(80, StringResources.getCachedString(R.string.muted) + " " + forMinutes);
                // Posted after stopPlayback has removed all callbacks, so this task survives.
                SoundHandler.postDelayed(new MuteExpiryTask(this, token), TimerState.muteDuration);
                muted = true;
            }
        }
    }

    /**
     * Starts or resumes alarm output. It clears failure and mute state, then posts the shared play
     * task; in silent mode it only vibrates.
     */
    public final void restoreSound() {
        soundFailed = false;
        debugStatus = null;

        muted = false;
        if (mediaPlayer != null && mediaPlayer.isPlaying()) { //already playing
            return;
        }

        // TAG is the lock shared with RingtoneInitTask and PlayCompletionListener, so only one
        // play task is created.
        synchronized (AlarmSoundPlayer.TAG) {
            if (playTask == null) {
                playTask = new SoundPlayTask(this);
            }
        }
        TimerState.stopped = false;
        if (!Settings.silentAlarm) {
            SoundHandler.post(playTask);
        } else {
            if (TimerState.vibrationEnabled) {
                if (vibrator != null) {
                    vibrator.vibrate(TimerState.vibrationPatterns[TimerState.vibrationType], TimerState.loopAlarm ? 0 : -1);
                }
                // A looping vibration is renewed every ten seconds by VibrationRepeatTask.
                if (TimerState.loopAlarm) {
                    SoundHandler.postDelayed(new VibrationRepeatTask(this), 10000L);
                }
            }
        }
    }

    /**
     * Marks the alarm stopped and cancels vibration and every pending sound task. It then posts
     * PlayerReleaseTask so the player is released on the sound handler, and stops and drops any
     * ringtone.
     */
    public final void stopPlayback() {
        TimerState.stopped = true;
        if (vibrator != null) {
            vibrator.cancel();
        }
        // Callbacks are removed before the release is posted. This drops queued play, replay and
        // mute-expiry tasks but keeps the release task itself.
        SoundHandler.removeAllCallbacks();
        SoundHandler.post(releaseTask);
        if (AlarmSoundPlayer.instance.ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }

    /**
     * Points the player at the system default alarm; returns false if it cannot be set (the player
     * reports that by its result, not by throwing) or if any step throws.
     */
    public final boolean setDefaultAlarm() {
        boolean status = false;
        try {
            Uri defaultAlarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            mediaPlayer.reset();
            status = mediaPlayer.setDataSource(CountdownApplication.appContext, defaultAlarmUri) == SetDataResult.SUCCESS;
            if (Settings.debug) {
                ErrorReporter.log("set detault alarm: ok! 4");
                ErrorReporter.log(defaultAlarmUri.toString());
            }
        } catch (Exception exc) {
            if (Settings.debug) {
                ErrorReporter.log("snd: failed to set detault ringtone (wtf?)");
            }
        }

        return status;
    }
}

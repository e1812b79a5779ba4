/*
 * Wraps one process-wide MediaPlayer in a lazily created singleton that records the MediaPlayer
 * lifecycle in a static PlayerState and checks it before most player calls. Calls made in an
 * unsuitable state return false, a default value or WTF instead of reaching the player, and are
 * logged in debug mode. A typical order is getInstance, setDataSource, setPreparedCallback, then
 * prepareAsync or prepare, then start, and finally stop, reset or release. The listener classes
 * update the same state from MediaPlayer callbacks under the SoundPlayer.class lock, while
 * instance methods lock the instance. ERROR or ENDED makes getInstance build a new MediaPlayer.
 */
package com.telsator.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;

import com.crash.reporting.ErrorReporter;
import com.telsator.countdown.CountdownApplication;
import com.telsator.countdown.Settings;
import com.telsator.countdown.AlarmSoundPlayer;

import java.io.IOException;
import java.util.EnumSet;

public class SoundPlayer{

    /**
     * Current MediaPlayer; replaced by recreatePlayer, and also assigned by the prepared and
     * completion listeners with the player they were called for.
     */
    MediaPlayer player;
    static String TAG = SoundPlayer.class.getSimpleName();
    /**
     * Singleton created by getInstance; PlayerErrorListener calls reset on it directly.
     */
    static SoundPlayer instance = null;

    /**
     * One listener of each kind is built per SoundPlayer and reused on every MediaPlayer that
     * recreatePlayer makes.
     */
    private MediaPlayer.OnErrorListener errorListener     = new PlayerErrorListener(this);
    private MediaPlayer.OnInfoListener infoListener       = new PlayerInfoListener(this);
    private MediaPlayer.OnPreparedListener preparedListener   = new PlayerPreparedListener(this);
    /**
     * Read by PlayerPreparedListener; while null, prepareAsync refuses to run. Every
     * recreatePlayer clears it.
     */
    PreparedCallback preparedCallback = null;
    private MediaPlayer.OnCompletionListener completionListener = new PlayerCompletionListener(this);
    /**
     * Read by PlayerCompletionListener; unlike preparedCallback it survives recreatePlayer, but
     * the new player has no completion listener until setCompletionCallback is called again.
     */
    CompletionCallback completionCallback = null;

    /**
     * Static, so the listeners and all callers share one lifecycle state; null until the first
     * SoundPlayer is constructed.
     */
    static PlayerState state = null;

    /**
     * Only getInstance constructs; the constructor leaves a fresh player in IDLE.
     */
    private SoundPlayer() {
        recreatePlayer();
    }

    /**
     * Releases any existing player and builds a new one in IDLE with only the error and info
     * listeners attached. The constructor, getInstance and reset use it as the last-resort
     * recovery.
     */
    public synchronized void recreatePlayer() {
        try {
            // Any exception from releasing the old player is caught and only logged, so a new
            // player is still created.
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (Exception e) {
            if (Settings.debug){
                ErrorReporter.log("createNewPlayer: failed to release old player");
                ErrorReporter.log(e.getMessage());
            }
        }
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running during playback even with the screen off.
        player.setWakeMode(CountdownApplication.appContext, PowerManager.PARTIAL_WAKE_LOCK);
        // Setting IDLE here means every rebuild path (constructor, getInstance, reset, and
        // setStreamType through reset) ends in IDLE.
        state = PlayerState.IDLE;
        player.setOnErrorListener(errorListener);
        player.setOnInfoListener(infoListener);
        // The new player has no prepared listener, so prepareAsync waits for setPreparedCallback.
        preparedCallback = null;
    }

    /**
     * Creates the singleton on the first call, and rebuilds its MediaPlayer whenever the shared
     * state is ERROR or ENDED. Example: release() sets ENDED, so the next getInstance runs
     * recreatePlayer and the state becomes IDLE.
     */
    public static SoundPlayer getInstance() {
        synchronized (SoundPlayer.class) {
            if (instance == null) {
                instance = new SoundPlayer();
            }
            if ((state  == PlayerState.ERROR) || (state  == PlayerState.ENDED)) {
                instance.recreatePlayer();
            }
            return instance;
        }
    }

    /**
     * Frees the player and marks it ENDED; a second call does nothing because of the ENDED check.
     * Even when release throws IllegalStateException, the state still becomes ENDED, so
     * getInstance rebuilds the player next time.
     */
    public synchronized void release() {
        if (state != PlayerState.ENDED) {
            try {
                player.release();
                state = PlayerState.ENDED;
            } catch (IllegalStateException e) {
                if (Settings.debug) {
                    ErrorReporter.log("Avoided MediaWrapper IllegalStateException - cought exception");
                    ErrorReporter.log(state.name());
                }
                state = PlayerState.ENDED;
            }
        }
    }

    /**
     * Returns the player to IDLE, first trying MediaPlayer.reset and falling back to
     * recreatePlayer. The accepted set is every state except PREPARING and ENDED. Example: in
     * STARTED the player is reset in place and the method returns; in PREPARING it goes straight
     * to recreatePlayer.
     */
    public synchronized void reset() {
        if (EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.ERROR, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            try {
                player.reset();
                state = PlayerState.IDLE;
                return;
            } catch (Exception e) {
                if (Settings.debug) {
                    ErrorReporter.log("snd failed resetNew. err:");
                    ErrorReporter.log(e.getMessage());
                }
                // Set even outside debug mode, unlike most soundFailed writes here; execution then
                // falls through to recreatePlayer.
                AlarmSoundPlayer.soundFailed = true;
            }
        } else {
            if (Settings.debug) {
                ErrorReporter.log("snd resetNew skipped. state:");
                ErrorReporter.log(state.name());
            }
        }
        // Reached when reset was skipped or threw, so both paths still end with an IDLE player.
        recreatePlayer();
    }

    /**
     * Sets the source only from IDLE with a non-null uri; success moves the state to INITIALIZED.
     * IllegalStateException and IOException map to their own results; any other Throwable, a wrong
     * state or a null uri gives WTF. Example: a second call without reset returns WTF because the
     * state is already INITIALIZED.
     */
    public synchronized SetDataResult setDataSource(Context context, Uri uri) {
        if (state == PlayerState.IDLE && uri != null) {
            try {
                player.setDataSource(context, uri);
                state = PlayerState.INITIALIZED;
                return SetDataResult.SUCCESS;
            } catch (IllegalStateException ex) {
                if (Settings.debug) {
                    ErrorReporter.log("! snd setUriDataSource_fail_ISX:");
                    ErrorReporter.log(uri.toString());
                    ErrorReporter.log(state.name());
                    ErrorReporter.log("sound_impl " + Settings.soundImpl);
                    AlarmSoundPlayer.soundFailed = true;
                }
                return SetDataResult.ILLEGAL_STATE;
            } catch (IOException ex) {
                if (Settings.debug) {
                    ErrorReporter.log("snd setUriDataSource_fail_IOX:");
                    ErrorReporter.log(uri.toString());
                    ErrorReporter.log(ex.getMessage());
                    ErrorReporter.log("sound_impl " + Settings.soundImpl);
                    ErrorReporter.log(ex.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
                return SetDataResult.IOEX;
            } catch (Throwable throwable) {
                if (Settings.debug) {
                    ErrorReporter.log("snd setDataSource_uri_fail_other:");
                    ErrorReporter.log(uri.toString());
                    ErrorReporter.log("sound_impl " + Settings.soundImpl);
                    ErrorReporter.log(throwable.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
            }
        } else if (Settings.debug) {
            ErrorReporter.log("snd can't setDataSource from url. state:");
            ErrorReporter.log(state.name());
        }
        // Covers the WTF paths, including the wrong-state and null-uri case, which sets no flag
        // above.
        if (Settings.debug) {
            AlarmSoundPlayer.soundFailed = true;
        }
        return SetDataResult.WTF;
    }

    /**
     * File-path variant with the same IDLE rule and result mapping; the path is not checked for
     * null before it reaches MediaPlayer.
     */
    public synchronized SetDataResult setDataSource(String path) {
        if (state == PlayerState.IDLE) {
            try {
                player.setDataSource(path);
                state = PlayerState.INITIALIZED;
                return SetDataResult.SUCCESS;
            } catch (IllegalStateException ex) {
                if (Settings.debug) {
                    ErrorReporter.log("! snd setFileDataSource_fail_ISX:");
                    ErrorReporter.log(path);
                    ErrorReporter.log(state.name());
                    ErrorReporter.log("sound_impl " + Settings.soundImpl);
                    ErrorReporter.log(ex.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
                return SetDataResult.ILLEGAL_STATE;
            } catch (IOException ex) {
                if (Settings.debug) {
                    ErrorReporter.log("snd setFileDataSource_file_fail_IOX:");
                    ErrorReporter.log(path);
                    ErrorReporter.log("sound_impl " + Settings.soundImpl);
                    ErrorReporter.log(ex.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
                return SetDataResult.IOEX;
            } catch (Throwable throwable) {
                if (Settings.debug) {
                    ErrorReporter.log("snd setDataSource_file_fail_OTHER:");
                    ErrorReporter.log(path);
                    ErrorReporter.log("sound_impl " + Settings.soundImpl);
                    ErrorReporter.log(throwable.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
            }
        } else if (Settings.debug){
            ErrorReporter.log("snd can't setDataSource from file. state:");
            ErrorReporter.log(state.name());
         }
        if (Settings.debug) {
            AlarmSoundPlayer.soundFailed = true;
        }
        return SetDataResult.WTF;

    }

    /**
     * Queries the player only in states other than ERROR, PREPARING and ENDED; those states, and
     * any exception, give false.
     */
    public synchronized boolean isPlaying() {
        if (EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.PREPARED,
                PlayerState.STARTED, PlayerState.PAUSED, PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            try {
                return player.isPlaying();
            } catch (Exception e) {
                if (Settings.debug) {
                    ErrorReporter.log("! snd isPlaying exception:");
                    ErrorReporter.log(e.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
            }
        }
        return false;
    }

    /**
     * Rewinds to 0 ms without changing the state; it catches nothing, so exceptions from the
     * player reach the caller.
     */
    public synchronized void seekToStart() {
        if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            player.seekTo(0);
        } else if (Settings.debug) {
            ErrorReporter.log("snd seekTo illegal state");
            ErrorReporter.log(state.name());
            AlarmSoundPlayer.soundFailed = true;
        }
    }

    /**
     * Turns looping off first, so the source plays once, then starts from PREPARED, STARTED,
     * PAUSED or PLAYBACK_COMPLETE. STOPPED is not accepted, so after stop() the player needs
     * prepare or prepareAsync before start can return true.
     */
    public synchronized boolean start() {
        // In states it rejects, clearLooping only logs, and start's own check below still decides
        // the outcome.
        clearLooping();
        if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED,
                PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            try {
                player.start();
                state = PlayerState.STARTED;
                AlarmSoundPlayer.debugStatus = "played";
                return true;
            } catch (Throwable throwable) {
                if (Settings.debug) {
                    ErrorReporter.log("! snd start WTF ex:");
                    ErrorReporter.log(throwable.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
            }
        } else if (Settings.debug) {
            ErrorReporter.log("snd start illegal state");
            ErrorReporter.log(state.name());
            AlarmSoundPlayer.soundFailed = true;
        }
        return false;
    }

    /**
     * Stops from any prepared or playing state, including STOPPED again, and returns true;
     * afterwards start accepts the player only once it is prepared again.
     */
    public synchronized boolean stop() {
        clearLooping();
        if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.STOPPED,
                PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            try {
                player.stop();
                state = PlayerState.STOPPED;
                return true;
            } catch (Throwable throwable) {
                if (Settings.debug) {
                    ErrorReporter.log("! snd stop ex");
                    ErrorReporter.log(throwable.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
            }
        } else if (Settings.debug){
            ErrorReporter.log("snd stop illegal state");
            ErrorReporter.log(state.name());
            AlarmSoundPlayer.soundFailed = true;
        }
        return false;
    }

    /**
     * Disables looping in every state where setLooping is accepted and reports whether that
     * worked; start and stop both call it first.
     */
    private synchronized boolean clearLooping() {
        if (EnumSet.of(PlayerState.INITIALIZED, PlayerState.PREPARED, PlayerState.STARTED, PlayerState.STOPPED,
                PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            try {
                player.setLooping(false);
                return true;
            } catch (Throwable throwable) {
                if (Settings.debug) {
                    ErrorReporter.log("! snd setLooping err");
                    ErrorReporter.log(throwable.getMessage());
                    AlarmSoundPlayer.soundFailed = true;
                }
            }
        } else if (Settings.debug){
            ErrorReporter.log("! snd setLooping illegal state");
            ErrorReporter.log(state.name());
            AlarmSoundPlayer.soundFailed = true;
        }
        return false;
    }

    /**
     * Returns the shared static state, which the listeners also write.
     */
    public synchronized PlayerState getState() {
        return state;
    }

    /**
     * Applies the audio stream type in the usual states. Otherwise, or if the call throws, it
     * resets to IDLE and tries once more, which discards any data source already set. Example: in
     * PREPARING the state check fails, reset() builds a new player, the type is set on it and the
     * method returns true.
     */
    public synchronized boolean setStreamType(int streamType) {
        if (EnumSet.of(PlayerState.IDLE, PlayerState.INITIALIZED, PlayerState.STOPPED, PlayerState.PREPARED,
                PlayerState.STARTED, PlayerState.PAUSED, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            try {
                player.setAudioStreamType(streamType);
                return true;
            } catch (Exception e) {
                if (Settings.debug){
                    ErrorReporter.log("snd setAudioStreamType illegal state ex");
                    ErrorReporter.log(state.name());
                    AlarmSoundPlayer.soundFailed = true;
                }
            }
        } else if (Settings.debug){
            ErrorReporter.log("snd setAudioStreamType illegal state logic");
            ErrorReporter.log(state.name());
        }
        try {
            reset();
            player.setAudioStreamType(streamType);
        } catch (Exception e) {
            if (Settings.debug) {
                ErrorReporter.log("snd setAudioStreamType failed reset 2nd try");
                ErrorReporter.log(state.name());
                AlarmSoundPlayer.soundFailed = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Prepares synchronously from INITIALIZED or STOPPED, blocking the calling thread until the
     * source is ready, then moves to PREPARED. On IllegalStateException or IOException the state
     * is left unchanged and false is returned.
     */
    public synchronized boolean prepare() {
        if (EnumSet.of(PlayerState.INITIALIZED, PlayerState.STOPPED).contains(state)) {
            try {
                player.prepare();
                state = PlayerState.PREPARED;
                return true;
            } catch (IllegalStateException ex) {
                if (Settings.debug) {
                    ErrorReporter.log("snd prepareSync illegal state ex");
                }
            } catch (IOException ex) {
                if (Settings.debug) {
                    ErrorReporter.log("snd prepareSync io ex");
                }
            }
        } else if (Settings.debug) {
            ErrorReporter.log("snd prepareSync illegal state logic");
        }
        // Shared failure tail: in debug mode it logs the unchanged state name.
        if (Settings.debug) {
            ErrorReporter.log(state.name());
            AlarmSoundPlayer.soundFailed = true;
        }
        return false;
    }

    /**
     * Starts background preparation from INITIALIZED or STOPPED; the state stays PREPARING until
     * PlayerPreparedListener sets PREPARED and calls the callback. It requires setPreparedCallback
     * since the last recreatePlayer, because that call both sets the callback and attaches the
     * prepared listener to the current player.
     */
    public synchronized boolean prepareAsync() {
        if (EnumSet.of(PlayerState.INITIALIZED, PlayerState.STOPPED).contains(state)) {
            if (preparedCallback != null) {
                player.prepareAsync();
                state = PlayerState.PREPARING;
            } else {
                if (Settings.debug) {
                    ErrorReporter.log("prepareAsync called without mOnPreparedListenerExternal");
                    AlarmSoundPlayer.soundFailed = true;
                }
                return false;
            }
        } else {
            if (Settings.debug) {
                ErrorReporter.log("snd prepareAsync illegal state");
                AlarmSoundPlayer.soundFailed = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Constant false that does not look at the player or its state.
     */
    public static boolean isEnabled() {
        return false;
    }

    /**
     * Returns the player's duration in milliseconds, or 5000 when the state has no known duration
     * (IDLE, INITIALIZED, PREPARING, ERROR, ENDED) or the call throws. A throw also sets ERROR, so
     * the next getInstance rebuilds the player.
     */
    public synchronized int getDuration() {
        int defaultDuration = 5000;
        if (EnumSet.of(PlayerState.PREPARED, PlayerState.STARTED, PlayerState.PAUSED,
                PlayerState.STOPPED, PlayerState.PLAYBACK_COMPLETE).contains(state)) {
            try {
                // MediaPlayer may return -1 when no duration is available, and that value is
                // passed through unchanged.
                return player.getDuration();
            } catch (Exception e) {
                if (Settings.debug) {
                    ErrorReporter.log("! getDuration err");
                    ErrorReporter.log(e.getMessage());
                }
                state = PlayerState.ERROR;
            }
        }
        return defaultDuration;
    }

    /**
     * Stores the callback and attaches the shared prepared listener to the current player, so it
     * must be called again after any recreatePlayer. A null callback still attaches the listener,
     * which then notifies nobody, and it makes prepareAsync refuse to run.
     */
    public synchronized void setPreparedCallback(PreparedCallback callback) {
        preparedCallback = callback;
        player.setOnPreparedListener(preparedListener);
    }

    /**
     * Stores the callback and attaches the completion listener to the current player; a player
     * built later by recreatePlayer lacks the listener until this is called again.
     */
    public synchronized void setCompletionCallback(CompletionCallback callback) {
        completionCallback = callback;
        player.setOnCompletionListener(completionListener);
    };

}

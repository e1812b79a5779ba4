/*
 * Runs one attempt to play the alarm on the sound handler. Settings.soundImpl picks the route: 1
 * prepares synchronously through ensurePlayerReady and starts at once, 2 plays a Ringtone, and any
 * other value prepares asynchronously with PlayStartListener as the callback. When route 1 or 2
 * cannot play, control falls into the async path. That path rebuilds the player and tries both
 * data sources, then the ringtone, then the system default alarm, and finally an error tone. A
 * fallback that works may be saved as the new route in preferences.
 */
package com.telsator.countdown;

import android.content.Context;
import android.media.AudioManager;
import android.widget.Toast;

import com.crash.reporting.ErrorReporter;
import com.telsator.sound.SoundPlayer;
import com.telsator.sound.StringResources;

final class SoundPlayTask implements Runnable {
     final AlarmSoundPlayer owner;

     SoundPlayTask(AlarmSoundPlayer soundPlayer) {
          owner = soundPlayer;
     }
     @Override
     public final void run() {

          // Route 1: when the player reports ready, PlayStartListener is called directly to start
          // it; otherwise control falls through to the full rebuild below.
          if (Settings.soundImpl == 1) {
               if (TimerState.stopped) {
                    return;
               }
               if (AlarmSoundPlayer.ensurePlayerReady(owner)) {
                    AlarmSoundPlayer.playListener.notifyPrepared(owner.mediaPlayer);
                    return;
               }

          } else if (Settings.soundImpl == 2) {
               // Route 2: a ringtone that plays ends the attempt; if none could be created, the
               // full path below runs.
               if (AlarmSoundPlayer.playRingtone()) {
                    if (Settings.debug && AlarmSoundPlayer.soundFailed) {
                         AlarmSoundPlayer.debugStatus = "playRingtone2 - ok";
                         AlarmSoundPlayer.reportSdError(AlarmSoundPlayer.debugStatus);
                         AlarmSoundPlayer.soundFailed = false;
                    }
                    return;
               }
          }


          // Any player still held is released first, so the rebuild starts from a fresh
          // SoundPlayer instance.
          if (owner.mediaPlayer != null) {
               try {
                    owner.mediaPlayer.release();
               } catch (Exception e) {
                    ErrorReporter.log("sound_err not_null_1");
                    ErrorReporter.setKey("sound_impl", Settings.soundImpl);
                    ErrorReporter.setKey("sound_type", Settings.soundFileType);
                    ErrorReporter.logException(e);
               }
               owner.mediaPlayer = null;
          }
          // Checked after the release, so a stopped alarm leaves no player behind.
          if (TimerState.stopped) {
               return;
          }
          owner.mediaPlayer = SoundPlayer.getInstance();

          if (TimerState.vibrationEnabled && AlarmSoundPlayer.vibrator != null) {
               AlarmSoundPlayer.vibrator.vibrate(TimerState.vibrationPatterns[TimerState.vibrationType], TimerState.loopAlarm ? 0 : -1);
          }

          try {
               // Called for its effect: it loads the default sounds when alarmUri is still null,
               // before trySetDataSource reads it.
               AlarmSoundPlayer.getAlarmUri();
               owner.mediaPlayer.reset();
               owner.mediaPlayer.setStreamType(Settings.volumeStream);

               // Same order of preference as in ensurePlayerReady: the stored file type is tried
               // first.
               boolean[] sets = new boolean[]{Settings.soundFileType == 1, Settings.soundFileType != 1};
               int setDataResult = owner.trySetDataSource(sets, 0);
               // Every data source failed, so fall back to the ringtone and then to the system
               // default alarm.
               if (setDataResult < 0) {
                    AlarmSoundPlayer.soundFailed = true;
                    ErrorReporter.log("failed all sound options!!");
                    if (AlarmSoundPlayer.playRingtone()) {
                         if (Settings.debug && AlarmSoundPlayer.soundFailed) {
                              ErrorReporter.log("snd. playRingtone2 seem to work");
                              AlarmSoundPlayer.debugStatus = "playRingtone2 - ok";
                              AlarmSoundPlayer.reportSdError(AlarmSoundPlayer.debugStatus);
                              AlarmSoundPlayer.soundFailed = false;
                              //switch to the ringtone player
                              CountdownManager.getInstance().putIntPref(SoundOption.sound_impl, 2);
                              ErrorReporter.setKey(SoundOption.sound_impl.name(), 2);
                              Settings.soundImpl = 2;
                         }
                         // The ringtone plays by itself: nothing is left to report or prepare.
                         return;
                    } else {
                         ErrorReporter.log("snd. playRingtone2 doesn't work");
                         //set default alarm sound
                         if (!owner.setDefaultAlarm()) {
                              owner.playErrorTone();
                              if (Settings.debug && AlarmSoundPlayer.soundFailed) {
                                   ErrorReporter.log("snd. failed set default ringtone(!). played err tone 2");
                                   AlarmSoundPlayer.reportSdError(AlarmSoundPlayer.debugStatus);
                                   AlarmSoundPlayer.soundFailed = false;
                              }
                              return;
                         }
                    }

                    // Reached when the default alarm was set in place of the chosen sound. The
                    // user is told of the failure, and the code below still prepares and plays the
                    // default.
                    final String extMessage;
                    if (CountdownManager.isExternalStorageAvailable()) {
                         extMessage = StringResources.getCachedString(R.string.error_sound_dbg2);
                         CountdownManager.getInstance().showToast(extMessage, Toast.LENGTH_SHORT);
                    } else {
                         extMessage = StringResources.getCachedString(R.string.error_sound);
                         CountdownManager.getInstance().showToast(extMessage, Toast.LENGTH_SHORT);
                    }

                    CountdownManager.postMessage(7, SoundStatus.SOUND_FAILED_LOAD);
               } else {
                    // Stores the source type that worked so the next attempt tries it first.
                    Settings.soundFileType = sets[setDataResult] ? 1 : 0;
                    CountdownManager.getInstance().putIntPref(SoundOption.sound_file_type, Settings.soundFileType);
               }
          } catch (Exception setEx) {
               AlarmSoundPlayer.soundFailed = true;
               ErrorReporter.log("sound_err not supposed to reach here");
               ErrorReporter.logException(setEx);
               owner.setDefaultAlarm();
          }

          AudioManager am = (AudioManager)CountdownApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
          // With the stream volume at zero nothing is prepared, so no start and no looping follow.
          if (am.getStreamVolume(Settings.volumeStream) == 0) {
               return;
          }

          // A failed stream change plays an error tone, but preparing still goes ahead.
          if (!owner.mediaPlayer.setStreamType(Settings.volumeStream)) {
               AlarmSoundPlayer.instance.playErrorTone();
               ErrorReporter.log("setAudioStreamType err: played err tone 3");
          }

          // PlayStartListener starts playback when the async prepare completes.
          owner.mediaPlayer.setPreparedCallback(AlarmSoundPlayer.playListener);
          try {
               boolean prepared = owner.mediaPlayer.prepareAsync();
               // If the async prepare cannot start, retry with the synchronous route; when that
               // works, keep route 1 for later attempts.
               if (!prepared) {
                    if (Settings.debug) {
                         ErrorReporter.log("snd: prepareAsync failed");
                    }
                    AlarmSoundPlayer.soundFailed = true;
                    if (AlarmSoundPlayer.ensurePlayerReady(owner)) {
                         AlarmSoundPlayer.playListener.notifyPrepared(owner.mediaPlayer);
                         CountdownManager.getInstance().putIntPref(SoundOption.sound_impl, 1);
                         ErrorReporter.setKey(SoundOption.sound_impl.name(), 1);
                         Settings.soundImpl = 1;
                    }
               }
          } catch (Exception playEx) {
               if (Settings.debug) {
                    ErrorReporter.log("playing err tone 4");
                    AlarmSoundPlayer.debugStatus = "err tone 4";
               }
               AlarmSoundPlayer.soundFailed = true;
               owner.playErrorTone();
          }
     }

}

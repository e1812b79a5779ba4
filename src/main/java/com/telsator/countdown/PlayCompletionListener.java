/*
 * Handles the end of one playback. It cancels vibration, stops the player if it is still in
 * PREPARED, and releases it. For a looping alarm that has not been stopped, it reposts the shared
 * play task, after loopDelay milliseconds when that is positive or at once otherwise. A missing
 * play task is created here under the TAG lock shared with AlarmSoundPlayer and RingtoneInitTask.
 */
package com.telsator.countdown;

import com.telsator.sound.CompletionCallback;
import com.telsator.sound.PlayerState;
import com.telsator.sound.SoundHandler;
import com.telsator.sound.SoundPlayer;

import java.util.Objects;

final class PlayCompletionListener implements CompletionCallback {

     final PlayStartListener listener;

     PlayCompletionListener(PlayStartListener startListener) {
          listener = startListener;
     }
     @Override
     public final void notifyCompletion(final SoundPlayer mp) {
          if (AlarmSoundPlayer.vibrator != null) {
               AlarmSoundPlayer.vibrator.cancel();
          }
          if (mp != null) {
               if (mp.getState() == PlayerState.PREPARED) {
                    try {
                         // A stop failure is ignored so the release below still runs.
                         mp.stop();
                    } catch (Exception e) {
                         // ignored
                    }
               }
               mp.release();
          }

          if (TimerState.loopAlarm && !TimerState.stopped) {
               synchronized(AlarmSoundPlayer.TAG) {
                    if (AlarmSoundPlayer.instance != null && AlarmSoundPlayer.instance.playTask == null) {
                         AlarmSoundPlayer.instance.playTask = new SoundPlayTask(Objects.requireNonNull(AlarmSoundPlayer.instance));
                    }
               }

               if (AlarmSoundPlayer.instance.playTask != null) {
                    if (AlarmSoundPlayer.loopDelay > 0) {
                         SoundHandler.postDelayed(AlarmSoundPlayer.instance.playTask, AlarmSoundPlayer.loopDelay);
                    } else {
                         SoundHandler.post(AlarmSoundPlayer.instance.playTask);
                    }
               }
          }
     }
}

/*
 * Replays the alarm ringtone through playRingtone unless the timer has stopped.
 */
package com.telsator.countdown;

final class RingtoneReplayTask implements Runnable {
     @Override
     public final void run() {
          if (!TimerState.stopped) {
               AlarmSoundPlayer.playRingtone();
          }
     }
}

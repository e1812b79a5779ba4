/*
 * Ends a timed mute by restoring sound, but only if the alarm is still running and its token
 * matches the one captured when muting, so a later alarm is left alone.
 */
package com.telsator.countdown;

final class MuteExpiryTask implements Runnable {

     final AlarmSoundPlayer owner;
     private final long startToken;

     MuteExpiryTask(AlarmSoundPlayer soundPlayer, long someToken) {
          owner = soundPlayer;
          startToken = someToken;
     }

     @Override
     public final void run() {
          if (!TimerState.stopped && startToken == TimerState.alarmToken) {
               AlarmSoundPlayer.muted = false;
               owner.restoreSound();
          }
     }
}

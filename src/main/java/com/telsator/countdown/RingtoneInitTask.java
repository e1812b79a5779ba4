/*
 * Prepares sound state on the sound handler after scheduleInit. It loads default sounds when no
 * alarm URI is set, then creates the shared play task under the TAG lock.
 */
package com.telsator.countdown;

final class RingtoneInitTask implements Runnable {
     final AlarmSoundPlayer owner;

     RingtoneInitTask(AlarmSoundPlayer soundPlayer) {
          owner = soundPlayer;
     }
     @Override
     public final void run() {
          if (owner.alarmUri == null) {
               owner.loadDefaultSounds();
          }
          synchronized(AlarmSoundPlayer.TAG) {
               if (owner.playTask == null) {
                    owner.playTask = new SoundPlayTask(owner);
               }
          }
     }
}

/*
 * Receives a broadcast and hands it to AlarmController.handleWithWakeLock with itself as the
 * handler; handle then prepares the notification views before showing the pre-alert.
 */
package com.telsator.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telsator.countdown.util.AlarmController;

public class PreAlarmReceiver extends BroadcastReceiver implements IntentHandler
{
    boolean enabled = true;

    @Override
    public void onReceive(Context context,Intent intent)
    {
    	AlarmController.handleWithWakeLock(this,this,context,intent,WakeLockReason.PRE_ALARM_RECEIVED);
    }

	@Override
	public final void handle(Context context,Intent intent)
	{
		CountdownNotification.getInstance().setupViews();
		CountdownNotification.getInstance().showPreAlert();
	}
}

/*
 * Records the boot moment in Settings.bootTime and marks the crash reporter's service lifecycle as
 * started from boot.
 */
package com.telsator.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.crash.reporting.ErrorReporter;

public class BootListener extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Settings.bootTime = System.currentTimeMillis();
        ErrorReporter.setKey("service_lifecycle", "start from boot");
    }

}

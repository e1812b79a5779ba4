/*
 * Keys under which WakeLockManager's map holds at most one partial wake lock each.
 */
package com.telsator.countdown;

public enum WakeLockReason
{
	ALARM_RECEIVED, IN_ALARM, KEYGUARD, SCREEN_ON_OFF_CHANGING, PRE_ALARM_RECEIVED;

}

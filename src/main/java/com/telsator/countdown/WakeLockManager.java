package com.telsator.countdown;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.crash.reporting.ErrorReporter;

import java.util.HashMap;
import java.util.Iterator;

public class WakeLockManager {

	// Release all the wake locks
	public static void releaseAllLocks()
	{
		// Iterates over a copy, because releaseLock removes entries from wakeLocks during the
		// loop.
		@SuppressWarnings("unchecked")
		HashMap<WakeLockReason, PowerManager.WakeLock> clone = (HashMap<WakeLockReason, PowerManager.WakeLock>) wakeLocks.clone();
		Iterator<WakeLockReason> it = clone.keySet().iterator();
		while(it.hasNext())
		{
			WakeLockReason r = it.next();
			releaseLock(r);
		}
	}

	// Acquire a partial wake lock for @Param reason, unless one is already held for it
	public static void acquireLock(WakeLockReason reason)
	{
		// Only one lock per reason. A second acquire with the same reason does nothing.
		if(!wakeLocks.containsKey(reason))
		{
			PowerManager pm = (PowerManager) CountdownApplication.appContext.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Not reference counted, so a single release frees it however many times it was
			// acquired.
			wl.setReferenceCounted(false);
			wl.acquire();
			wakeLocks.put(reason, wl);
		}
	}

	// Release the wake lock at @Params reason
	public static void releaseLock(WakeLockReason reason)
	{
		PowerManager.WakeLock wl = wakeLocks.get(reason);
		//Handle the case where there is no lock at this reason
		if(wl != null)
		{
			//Only release the wakeLock if it is still being held
			if(wl.isHeld())
			{
				wl.release();
			}
		}
		// The entry is removed even when no lock or no held lock was found.
		wakeLocks.remove(reason);
	}

	public static void onScreenChanged()
	{
	}

	public static void onAlarmStopped()
	{
	}

	/**
	 * Any failure here turns proximity off for the rest of the session and reports the error.
	 */
	@SuppressWarnings("deprecation")
	public static void acquireProximityLock()
	{
		 try {
			 if(proximityLock == null) {
				 PowerManager pm = (PowerManager) CountdownApplication.appContext.getSystemService(Context.POWER_SERVICE);
				 proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "");
				 proximityLock.setReferenceCounted(false);
			 }
			 synchronized(TAG) {
		    	 if(proximityLock != null && !proximityLock.isHeld()) {
					 if(proximityLock != null)
				     {
						 proximityLock.acquire();
				     }
		    	 }
		     }
		 } catch (Throwable e2) {
			 Settings.proximityEnabled = false;
			 ErrorReporter.setKey("proximity", false);
			 ErrorReporter.logException(e2);
		 }
		
	}
	
	@SuppressWarnings({ "deprecation", "static-access" })
	public static void releaseProximityLock()
	{
		 synchronized(TAG) {
			 try {
			     if(proximityLock != null && proximityLock.isHeld())
				      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				    	  //release with flags is available from API 21
				    	  proximityLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
				      } else {
				    	  proximityLock.release();
				      }
		     } catch (Throwable e2) {
		    	 Settings.proximityEnabled = false;
		    	 ErrorReporter.setKey("proximity", false);
		    	 ErrorReporter.logException(e2);
		     }
		     // Always cleared, so the next acquire creates a new lock.
		     proximityLock = null;
		 }
	}
	
	// Wake lock tag, also used as the lock object for the proximity lock
	private static final String TAG = WakeLockManager.class.getSimpleName();

	// A hash map of every known wake lock
	static HashMap<WakeLockReason, PowerManager.WakeLock> wakeLocks = new HashMap<WakeLockReason, PowerManager.WakeLock>();
	private static PowerManager.WakeLock proximityLock = null;
}

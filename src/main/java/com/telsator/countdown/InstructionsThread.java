/*
 * Runs a background thread that prepares a Looper and registers an InstructionsHandler with
 * CountdownManager, which posts instruction events to it. The thread only loops while instructions
 * are pending.
 */
package com.telsator.countdown;

import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Instructions thread; manages showing instruction messages
 */
final class InstructionsThread extends Thread
{
	/**
	 * This is a weak reference, so the overlay can be collected. The handler quits its looper once
	 * the reference is cleared.
	 */
	WeakReference<InstructionsOverlay> ownerRef = null;

	public InstructionsThread(InstructionsOverlay parent)
	{
		super("Instructions_Thread");
		this.ownerRef = new WeakReference<InstructionsOverlay>(parent);
	}

	@Override
	public final void run()
	{
		Looper.prepare();
		CountdownManager.setHandler(new InstructionsHandler(this));
		if (Settings.instructionsPending)
			Looper.loop();
	}
}

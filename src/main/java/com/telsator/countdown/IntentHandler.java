/*
 * Single-method callback contract for acting on a received Intent together with its Context.
 */
package com.telsator.countdown;

import android.content.Context;
import android.content.Intent;

public interface IntentHandler {

	public abstract void handle(Context context, Intent intent);
}

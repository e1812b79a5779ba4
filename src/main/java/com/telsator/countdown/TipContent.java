/*
 * Declares what a tip dialog needs from its content: a title, a message, an action run on
 * acceptance, and a label for analytics and the advertised-feature record.
 */
package com.telsator.countdown;

interface TipContent
{
	CharSequence getTitle();

	CharSequence getMessage();

	void onAccepted();

	String getTrackingLabel();
}

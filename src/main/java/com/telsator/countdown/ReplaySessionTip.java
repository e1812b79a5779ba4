package com.telsator.countdown;

import com.telsator.sound.StringResources;

/**
 * The "_rs" tip: offers the repeat button on the alert screen (the replay_session setting) to
 * someone who starts the same countdown again from the history.
 */
final class ReplaySessionTip implements TipContent
{
	@Override
	public final CharSequence getTitle()
	{
		return StringResources.getCachedString(R.string.tip_rs_title);
	}

	@Override
	public final CharSequence getMessage()
	{
		return StringResources.getCachedString(R.string.tip_rs_message);
	}

	@Override
	public final void onAccepted()
	{
		// The field is set along with the stored preference, so the running app sees the choice
		// without reloading it.
		TimerState.replaySession = true;
		CountdownManager.getInstance().putBooleanPref(SettingKey.replay_session, true);
	}

	@Override
	public final String getTrackingLabel()
	{
		return "_rs";
	}
}

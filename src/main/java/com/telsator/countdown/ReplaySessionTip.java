package com.telsator.countdown;

/**
 * The "_rs" tip: offers the repeat button on the alert screen (the replay_session setting) to
 * someone who starts the same countdown again from the history.
 */
final class ReplaySessionTip implements TipContent
{
	@Override
	public final CharSequence getTitle()
	{
		return "Repeat a countdown";
	}

	@Override
	public final CharSequence getMessage()
	{
		return "Show a Repeat button on the alarm screen, to run the same countdown again with one tap?";
	}

	@Override
	public final void onAccepted()
	{
		TimerState.replaySession = true;
		CountdownManager.getInstance().putBooleanPref(SettingKey.replay_session, true);
	}

	@Override
	public final String getTrackingLabel()
	{
		return "_rs";
	}
}

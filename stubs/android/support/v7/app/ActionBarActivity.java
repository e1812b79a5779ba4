// Stand-in for the support library's android.support.v7.app.ActionBarActivity (appcompat v7, not
// served here). It is r7's FragmentActivity whose support action bar hands on to the platform's
// action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		// Never null here, unlike appcompat, which gives null when the window has no action bar.
		return new ActionBar(getActionBar());
	}
}

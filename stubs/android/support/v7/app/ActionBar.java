// Stand-in for the support library's android.support.v7.app.ActionBar (appcompat v7, not served
// here). Each member hands on to the platform's android.app.ActionBar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Unlike appcompat's abstract ActionBar, this is a concrete wrapper, made only through
 * ActionBarActivity, that does nothing of its own.
 */
public class ActionBar {
	public static final int DISPLAY_USE_LOGO = android.app.ActionBar.DISPLAY_USE_LOGO;
	public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
	public static final int DISPLAY_SHOW_TITLE = android.app.ActionBar.DISPLAY_SHOW_TITLE;
	public static final int DISPLAY_SHOW_CUSTOM = android.app.ActionBar.DISPLAY_SHOW_CUSTOM;

	private final android.app.ActionBar actionBar;

	ActionBar(android.app.ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void setCustomView(View view, LayoutParams layoutParams) {
		actionBar.setCustomView(view, layoutParams);
	}

	public void setDisplayOptions(int options, int mask) {
		actionBar.setDisplayOptions(options, mask);
	}

	public void setBackgroundDrawable(Drawable drawable) {
		actionBar.setBackgroundDrawable(drawable);
	}

	public void show() {
		actionBar.show();
	}

	public static class LayoutParams extends android.app.ActionBar.LayoutParams {

		public LayoutParams(int gravity) {
			super(gravity);
		}
	}
}

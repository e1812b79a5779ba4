/*
 * Shows online help in a WebView when Wi-Fi is connected; otherwise it first shows a dialog whose
 * OK and cancel buttons go to HelpDialogClickListener and HelpDismissListener.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

public class HelpActivity extends Activity
{
	WebView helpView; 

    @Override
    public void onCreate(Bundle bundle)
    {
    	super.onCreate(bundle);
        if (CountdownManager.isWifiConnected())
        	loadHelpPage();
        else
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.help_alert_not_connected);
            builder.setMessage(R.string.help_alert_not_connected_txt);

            builder.setPositiveButton(R.string.ok, new HelpDialogClickListener(this));
            builder.setNegativeButton(R.string.cancel, new HelpDismissListener(this));
            builder.show();
        }
        
    }

	final void loadHelpPage()
	{
		setContentView(R.layout.help_view);

		helpView = (WebView)findViewById(R.id.help_view_place);
		helpView.getSettings().setJavaScriptEnabled(true);
		helpView.setBackgroundColor(Color.TRANSPARENT);
        // The page is chosen by the default locale's three-letter language code: Hebrew and Korean
        // get their own pages and every other language gets the default one. JavaScript is
        // enabled, and the transparent background lets the layout show through.
        final String iso3Language = Locale.getDefault().getISO3Language();
        if ("heb".equals(iso3Language))
        	helpView.loadUrl("http://help-pages.example/guide/help-heb.html");
        else if ("kor".equals(iso3Language))
        	helpView.loadUrl("http://help-pages.example/guide/help-kor.html");
        else
        	helpView.loadUrl("http://help-pages.example/guide/help.html");
	}
}

/*
 * Shows the saved history in a popup layout with a fade transition, with the list backed by
 * HistoryAdapter. In popup mode, when the launching intent carries source bounds, the popup
 * content is anchored by which third of the screen, horizontally and vertically, holds the centre
 * of those bounds. Taps on the popup_list_w_ok view go to HistoryBackListener, and taps on the
 * header go to HistoryOpenCountdownListener.
 */
package com.telsator.countdown;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telsator.countdown.util.AlarmController;

public class HistoryActivity extends Activity
{
	HistoryAdapter historyAdapter = null;
	int selectedIndex = 0;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    	overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    	setContentView(R.layout.popup_list_w_ok);

    	if (Settings.popupMode)
    	{
	    	Rect bounds = getIntent().getSourceBounds();
	    	
        	ImageView icon = (ImageView)findViewById(R.id.icon);
        	icon.setImageResource(R.drawable.w3);
        	
	    	if (bounds!=null)
	    	{
		    	// Example: on a 1080 x 1920 screen a centre at (200, 1700) lies in the left and
		    	// bottom thirds, so the LEFT and BOTTOM gravity bits are added.
		    	int x = bounds.centerX();
                int y = bounds.centerY();
                AlarmController.initScreenMetrics();
    			int hd = Gravity.CENTER_HORIZONTAL;
    			int vd = Gravity.CENTER_VERTICAL;
    			if (x<Settings.screenWidth/3.0f)
    				hd |= Gravity.LEFT;
    			else if (x>Settings.screenWidth*2/3.0f)
    				hd |= Gravity.RIGHT;
    			else
    				hd |= Gravity.CENTER_HORIZONTAL;
    			// The vertical gravity is combined with the horizontal bits in hd.
    			if (y<Settings.screenHeight/3.0f)
    				vd = Gravity.TOP | hd;
    			else if (y>Settings.screenHeight*2/3.0f)
    				vd = Gravity.BOTTOM | hd;
    			else
    				vd = Gravity.CENTER_VERTICAL | hd;
    			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, vd);
    			LinearLayout popupContent = (LinearLayout)findViewById(R.id.popup_content);
    			popupContent.setLayoutParams(params);
	    	}
    	}

    	ListView historyView = (ListView)findViewById(R.id.history_list);
    	
        View popupList = findViewById(R.id.popup_list_w_ok);
        // Views missing from the layout are skipped, so those click listeners are optional.
        if (popupList!=null)
        	popupList.setOnClickListener(new HistoryBackListener(this));
        
    	View header = findViewById(R.id.popup_header);
    	if (header!=null)
    		header.setOnClickListener(new HistoryOpenCountdownListener(this));
    	
    	View tip = findViewById(R.id.tip_label);
    	String historyPref = CountdownManager.getStringPref(PrefKey.hist_tip, "false");
		// The tip shows until HistorySaveTask marks hist_tip done, once a label is saved.
		if (!"false".equals(historyPref))
        	tip.setVisibility(View.GONE);
		else
        	tip.setVisibility(View.VISIBLE);
        
    	historyAdapter = new HistoryAdapter(this);
    	historyView.setAdapter(historyAdapter);
    }
}

/*
 * Draws the countdown as up to six digit wheels with a shade banner over them and an optional
 * frame border. layoutDigits runs from the constructor, refresh and reload. It derives the column
 * width from the screen width, loads and scales the digit, separator and shade images from assets
 * into static WheelColumn fields, and positions the columns held in Settings.timeUnits. onMeasure
 * and onDraw depend on those results, so layoutDigits must run before the first measure.
 * Settings.textSizeLevel 0, 1 or 2 shows four, five or six columns. A WheelAnimator thread drives
 * the redraws; the view creates it the first time its window becomes visible and sets it as the
 * parent's touch listener, and the public methods pause, resume or join it.
 */
package com.telsator.countdown;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.crash.reporting.ErrorReporter;
import com.telsator.countdown.util.Defaults;
import com.telsator.countdown.util.AlarmController;

import java.io.IOException;
import java.io.InputStream;

public class CountdownWheelView extends View
{
	/**
	 * Width of the wheel block set by layoutDigits and read by onMeasure; it is static like the
	 * bitmaps, so all instances share it.
	 */
	private static float totalWidth;
	/**
	 * Last scale factor used by scaleBitmap; a call with width 0 reuses it.
	 */
	static float bitmapScale = 0;
	static long lastFrameMs = 0;
	static Bitmap debugBitmap = null;
	static Paint debugPaint = null;
	Drawable borderDrawable = null;
	float offset = 0.0f;
	private WheelAnimator drawThread = null;

	public CountdownWheelView(Context context, AttributeSet attrs)
	{
		super(context,attrs);

		init();
	}
	
	private void init()
	{
		// A wheelAlpha of 0 keeps the default opacity; View.setAlpha exists only from Honeycomb
		// on.
		if (Settings.wheelAlpha!=0)
		{
			final float wheelAlpha = Settings.wheelAlpha;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				setAlpha(wheelAlpha);
		}


		// The six columns are created once and then shared through Settings by every view.
		if (Settings.timeUnits==null)
		{
			Settings.timeUnits = new WheelColumn[6];
			for (int j=0; j<6; j++)
				Settings.timeUnits[j] = new WheelColumn();
		}
		layoutDigits();
		updateBorder();
	}


	private static Bitmap scaleBitmap(Bitmap src, int displayWidth)
	{
		// Scales uniformly so the width becomes displayWidth, e.g. a 120 px source at width 112
		// gives a factor of about 0.933 on both axes. Width 0 reuses the previous factor, so the
		// separator is scaled like the last digit.
		int w = src.getWidth();
		int h = src.getHeight();

		if (displayWidth!=0)
			bitmapScale = 1.0f*displayWidth/w;
		Matrix m = new Matrix();
		m.setScale(bitmapScale,bitmapScale);

		return Bitmap.createBitmap(src, 0, 0, w, h, m, true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
    	// Needs bannerBitmap, which layoutDigits loads; the height trims wheelMargin from both top
    	// and bottom.
    	int measuredHeight = (int)(WheelColumn.bannerBitmap.getHeight()-Settings.wheelMargin*2);
    	float measuredWidth = totalWidth;
    	if (Defaults.showFrame)
    		measuredWidth += 6*Settings.wheelMargin;
        this.setMeasuredDimension((int)measuredWidth,measuredHeight);
	}

	public final void refresh()
	{
		layoutDigits();

		if (drawThread!=null)
		{
			// A redraw is requested only once an animator exists, while the remaining time is
			// posted as message 2 either way.
			WheelAnimator.requestRedraw();
		}
		CountdownManager.postMessage(2,TimerState.dueTime - System.currentTimeMillis());
	}

	public final void reload()
	{
		updateBorder();
		layoutDigits();
	}

	private void updateBorder()
	{
		// Loaded once; the bounds set here can be zero before layout, so onDraw sets them again on
		// each frame.
		if (Defaults.showFrame && borderDrawable==null)
		{
			borderDrawable = getResources().getDrawable(R.drawable.border_w);
			borderDrawable.setBounds(0,0,getWidth(),getHeight());
		}
	}

	private static void layoutDigits()
	{
        Settings.widgetLayoutChanged = true;
        AlarmController.initScreenMetrics();
        ErrorReporter.setKey("screen_width", Settings.screenWidth);
        ErrorReporter.setKey("frame", Defaults.showFrame);
        int digitWidth = Settings.textSizeLevel + 4;
        
        // Divides the space left after gaps and frame among the visible columns and rounds down to
        // a multiple of 8: level 2 without frame on a 720 px screen gives (720 - 11) / 48 = 14.77,
        // rounded to 14, times 8 = 112.
        WheelColumn.itemWidth = Math.round(((Settings.screenWidth-(Defaults.showFrame? 3*6 : 0)-getDigitsWidth()) )/(digitWidth*8.0f)-0.5f)*8;
        ErrorReporter.setKey("digit_width", WheelColumn.itemWidth);
        int displayWidth = WheelColumn.itemWidth;

		try
		{
		
			// Picks the first asset size whose 110% exceeds the column width, e.g. any size above
			// about 101.8 for width 112; the largest size is the fallback.
			int underbuffer = 0;
			for (int j=0; j<Settings.digitSizes.length; j++)
				if (Settings.digitSizes[j]*1.1 > displayWidth)
				{
					underbuffer = Settings.digitSizes[j];
					break;
				}
			if (underbuffer==0) underbuffer = Settings.digitSizes[Settings.digitSizes.length-1];
			ErrorReporter.setKey("digit_dir_source", underbuffer);
			AssetManager assets = CountdownApplication.appContext.getAssets();
	        // Decoding uses no density scaling, full resolution and 32-bit ARGB.
	        final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inDither = false;
			options.inSampleSize = 1;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = null;
			InputStream asset;

			// a missing digit image skips all remaining image loading
			loadImages:
			{
				// Digits and separator are reloaded only when none are loaded or the column width
				// changed.
				if (WheelColumn.digitBitmaps == null || Settings.loadedDigitWidth != displayWidth)
				{
					Bitmap[] oldDigits = WheelColumn.digitBitmaps;
					WheelColumn.digitBitmaps = new Bitmap[10];
					for (int j=0; j<10; j++)
					{
						asset = assets.open("art/theme/classic/dig/" + underbuffer + "/dig_" + j + ".png");
						bitmap = BitmapFactory.decodeStream(asset, null, options);
						asset.close();
						// Old bitmaps are recycled only before Honeycomb.
						if (oldDigits!=null && oldDigits[j]!=null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
							oldDigits[j].recycle();
						if (bitmap==null)
							break loadImages;
						WheelColumn.digitBitmaps[j] = scaleBitmap(bitmap,displayWidth);
						// createBitmap can return the source itself when no scaling is needed; the
						// reference is then cleared so releaseBitmap is not handed the bitmap now
						// in use.
						if (bitmap.equals(WheelColumn.digitBitmaps[j]))
							bitmap = null;
						AlarmController.releaseBitmap(options,bitmap,true);
					}
					AlarmController.releaseBitmap(options,null,false);
			
					asset = assets.open("art/theme/classic/col/" + underbuffer + ".png");
					bitmap = BitmapFactory.decodeStream(asset);
					asset.close();
					if (bitmap!=null)
					{
						if (WheelColumn.separatorBitmap!=null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
							WheelColumn.separatorBitmap.recycle();
		        		WheelColumn.separatorBitmap = scaleBitmap(bitmap,0);
		        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		        			bitmap.recycle();
					}
				}
	        	// Skipped after a missing digit image, so the next layout pass sees a width
	        	// mismatch and retries the load.
	        	Settings.loadedDigitWidth = displayWidth;

				
				int bannerBitmapUnderbuffer = 0;
				// The banner size is the first small size whose double exceeds the column width.
				for (int j=0; j<Settings.smallDigitSizes.length; j++)
					if (Settings.smallDigitSizes[j]*2 > displayWidth)
					{
						bannerBitmapUnderbuffer = Settings.smallDigitSizes[j];
						break;
					}
				if (bannerBitmapUnderbuffer==0) bannerBitmapUnderbuffer = Settings.smallDigitSizes[Settings.digitSizes.length-1];
				
				Configuration c = CountdownApplication.appContext.getResources().getConfiguration();
				// The chosen variant is stored in Settings and selects the art/shade folder; in
				// portrait it also depends on whether a countdown is running.
				if (c.orientation == Configuration.ORIENTATION_PORTRAIT)
				{
					if (Settings.running)
						Settings.shadeVariant = 2;
					else
						Settings.shadeVariant = 3;
				}
				else
					Settings.shadeVariant = 1;
				asset = assets.open("art/shade/" + Settings.shadeVariant + "/" + bannerBitmapUnderbuffer + "/shade.png");
				bitmap = BitmapFactory.decodeStream(asset);
				asset.close();
				if (bitmap!=null)
				{
					if (WheelColumn.bannerBitmap!=null && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						WheelColumn.bannerBitmap.recycle();
					// Scaled to one eighth of the column width, e.g. 14 px for 112; onDraw then
					// stretches it across all visible columns.
					WheelColumn.bannerBitmap = scaleBitmap(bitmap,displayWidth/8);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
						bitmap.recycle();
				}
			}
		}
		catch (IOException e)
		{
        	// A failing asset is logged, and the positioning below still runs with whatever
        	// bitmaps are loaded.
        	ErrorReporter.logException(e);
		}
		WheelColumn.updateMetrics();

		Settings.timeUnits[0].setItemCount(1+8);
		Settings.timeUnits[1].setItemCount(1+8);
		Settings.timeUnits[2].setItemCount(1+4);
		Settings.timeUnits[3].setItemCount(1+8);
		Settings.timeUnits[4].setItemCount(1+4);
		Settings.timeUnits[5].setItemCount(1+8);
		
        int displayDigits = Settings.textSizeLevel+4;

        int digitsWidth = getDigitsWidth();

        int digitsOffset = (Defaults.showFrame ? 6 : 0);

        // Columns are placed left to right, 1 px apart within a pair and 4 px between pairs: with
        // no frame, width 112 and level 2, x is 0, 113, 229, 342, 458, 571. Hidden leading columns
        // are skipped and keep their previous positions.
        int currentPosition = digitsOffset;
        
        currentPosition += (Defaults.showFrame? (int)(Settings.wheelMargin*3.0f) : 0);

		if (Settings.textSizeLevel>1)
		{
			Settings.timeUnits[0].setPosition(currentPosition,-Settings.wheelMargin);
			currentPosition += WheelColumn.itemWidth + 1;
		}
		if (Settings.textSizeLevel>0)
		{
			Settings.timeUnits[1].setPosition(currentPosition,-Settings.wheelMargin);
			currentPosition += WheelColumn.itemWidth + 4;
		}
		Settings.timeUnits[2].setPosition(currentPosition,-Settings.wheelMargin);
		currentPosition += WheelColumn.itemWidth + 1;
		Settings.timeUnits[3].setPosition(currentPosition,-Settings.wheelMargin);
		currentPosition += WheelColumn.itemWidth + 4;
		Settings.timeUnits[4].setPosition(currentPosition,-Settings.wheelMargin);
		currentPosition += WheelColumn.itemWidth + 1;
		Settings.timeUnits[5].setPosition(currentPosition,-Settings.wheelMargin);

		WheelColumn.initPaint();
        
        // Same example: 11 + 6 * 112 = 683 px, so on a 720 px screen wheelsLeft becomes (720 -
        // 683) / 2 = 18.5.
        totalWidth = (digitsWidth+displayDigits*WheelColumn.itemWidth);
        if (totalWidth>Settings.screenWidth)
        	totalWidth=Settings.screenWidth-(Defaults.showFrame ? Defaults.defaultSize*2+2: 0);
		// The wheels are centred on the screen.
		Settings.wheelsLeft = (Settings.screenWidth-totalWidth)/2.0f;
        Settings.wheelsWidth = totalWidth;
	}
	
	@Override
	public boolean isOpaque()
	{
		// Declaring the view opaque tells the framework it need not draw what lies behind it.
		return true;
	}
	
	private static int getDigitsWidth()
	{
        // Fixed pixel gaps: with level 2 and no frame, (2 + 4 - 1 + 3) + 3 = 11; a frame adds 12.
        return (Settings.textSizeLevel+4-1+3)+(Settings.textSizeLevel>0 ? 3 : 0)+(Defaults.showFrame ? 6*2 : 0);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
    	super.onWindowVisibilityChanged(visibility);
    	// When hidden, the animator pauses and the click listener is dropped. When shown, an
    	// animator is created and started only if none exists; startThread is what resumes a
    	// paused one.
    	if (visibility!=View.VISIBLE)
    	{
			if (drawThread!=null)
				drawThread.pause();
			setOnClickListener(null);
    	}
    	else
    	{
			if (drawThread==null)
    		{
				drawThread = new WheelAnimator(this);
				((View)getParent()).setOnTouchListener(drawThread);
				drawThread.start();
    		}
			CountdownManager.postMessage(50,null);

    	}
	}

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Columns are drawn right to left, then the separators, then the shade banner on top.
        WheelAnimator.isActive = false;
        Settings.timeUnits[5].draw(canvas);
        Settings.timeUnits[4].draw(canvas);
        Settings.timeUnits[3].draw(canvas);
        Settings.timeUnits[2].draw(canvas);
        

		if (Settings.textSizeLevel!=0)
		{
			Settings.timeUnits[1].draw(canvas);
			Settings.timeUnits[1].drawSeparator(canvas,Settings.timeUnits[2]);
			if (Settings.textSizeLevel!=1)
			{
				Settings.timeUnits[0].draw(canvas);
			}
		}

        Settings.timeUnits[3].drawSeparator(canvas,Settings.timeUnits[4]);
        

		WheelColumn lastColumn = Settings.timeUnits[5];
  		// The banner spans from the leftmost visible column to the right edge of column 5, using
  		// column 5's bounds rect as scratch space.
  		int left = Settings.textSizeLevel==2 ? Settings.timeUnits[0].originX : Settings.textSizeLevel==1 ? Settings.timeUnits[1].originX : Settings.timeUnits[2].originX;
		int right = Settings.timeUnits[5].originX+WheelColumn.itemWidth;
		lastColumn.bounds.right = right;
		lastColumn.bounds.left = left;
		lastColumn.bounds.top = 0;
		lastColumn.bounds.bottom = WheelColumn.viewHeight;
		canvas.drawBitmap(WheelColumn.bannerBitmap,null,lastColumn.bounds,null);


        if (Settings.debugMode)
        {
	        final long tick = System.currentTimeMillis();
			// Frames per second come from the time since the previous debug frame, and the line
			// drawn at x = 10 + fps shows the same value graphically.
			int fps = (int)(1000f / (1f * (tick - lastFrameMs)));
			StringBuilder debug = new StringBuilder(24);
	        debug.append(WheelColumn.itemWidth).append(' ').append(Settings.running ? "A" : "N").
	        	append(" fps=").append(fps);
            if (debugBitmap==null)
            	debugBitmap = BitmapFactory.decodeResource(CountdownApplication.appContext.getResources(),R.drawable.dbg);
            if (debugPaint==null)
            {
            	debugPaint = new Paint();
            	debugPaint.setTextSize(18);
            }
            debugPaint.setColor(0x88000000);
            if (debugBitmap!=null)
            {
	        	canvas.drawRect(0,0,180,80,debugPaint);
	        	canvas.drawBitmap(debugBitmap, 10, 50, debugPaint);
            }
			
				debugPaint.setColor(0x66ffffff);
	        	canvas.drawRect(0,42,70,42,debugPaint);
	        	debugPaint.setColor(0xffffffff);
	        	canvas.drawText(debug.toString(), 10, 40, debugPaint);
	        	canvas.drawLine(10+fps,0,10+fps,42,debugPaint);
        	lastFrameMs = tick;
        }

		if (Defaults.showFrame && borderDrawable!=null)
		{
			borderDrawable.setBounds(0, 0, getWidth(), getHeight());
			borderDrawable.draw(canvas);
		}
    }

    @Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

    public final void suspend()
    {
    	if (drawThread!=null)
    	{
	    	final long lastRemaining = Long.MAX_VALUE; 
    		// The animator's last remaining time is set to Long.MAX_VALUE before the digit cells
    		// are updated from its elapsed time.
    		drawThread.lastRemaining = lastRemaining;
	    	CountdownManager.updateDigitCells(drawThread.elapsedMs);
    	}
    }

	public final void pauseThread()
	{
		if (drawThread!=null)
			drawThread.updateFrameInterval();
	}
	
	public final void reset()
	{
		// Every column returns to index 0, and the flags force a full redraw and layout on the
		// next frame.
		for (WheelColumn w : Settings.timeUnits)
		{
			w.selectIndex(0);
		}
		Settings.redrawWheels = true;
		Settings.widgetLayoutChanged = true;
		Settings.duration = 0;
		if (drawThread!=null)
			drawThread.updateFrameInterval();
	}

	public final void startThread()
	{
    	if (drawThread!=null)
		{
			drawThread.resumeAnimation();
		}
	}

	public final void stopAnimation()
	{
    	if (drawThread!=null)
		{
			drawThread.pause();
		}
	}

	public final void joinThread()
	{
		if (drawThread!=null)
		{
			// Interrupts are swallowed and the pause and join are retried until the thread ends;
			// the reference is then dropped, so the next visibility change creates a new animator.
			boolean retry = true;
			while (retry)
			{
				try
				{
					drawThread.pause();
					drawThread.join();
					retry = false;
				}
				catch (InterruptedException e)
				{
				}
			}
			drawThread = null;
		}
	}

}

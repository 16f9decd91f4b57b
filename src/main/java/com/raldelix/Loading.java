/*
 * A custom view that draws a spinning progress ring with a "checking" label. A background thread
 * started in the constructor posts an invalidate to the main-thread Handler about every 30 ms.
 * Each onDraw advances the arc by 2 degrees, so the sweep speed follows the redraw rate. Detaching
 * from the window clears the task field, which ends the thread's loop.
 */
package com.raldelix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class Loading extends View {
	/**
	 * Declared volatile so the worker thread sees the null written in onDetachedFromWindow. The
	 * loop compares this field with itself by identity.
	 */
	volatile Task task;
	private Handler handler;
	private int angle;
	private int loadingSize;
	Context ctx;
	
	 public Loading(Context context, AttributeSet attributeSet){
		 super(context, attributeSet);
		 ctx=context;	
		 // loadingSize is the diameter of the ring in pixels.
		 angle=0; loadingSize=300;
		 handler = new Handler();
		 spin();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int centerWidt=canvas.getWidth()/2;
		int centerHeigtht=canvas.getHeight()/2; 
		int barWidth=4;
		
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		Paint p1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(30);
		textPaint.setColor(getResources().getColor(R.color.locations_faq));

		p1.setColor(Color.WHITE);
		p.setColor(Color.BLUE);					

		// Centers a loadingSize square: a 300-pixel ring on a 1080 by 1920 canvas gives left = 390
		// and top = 810.
		int left=centerWidt-loadingSize/2;
		int top=centerHeigtht-loadingSize/2;
		int right=left + loadingSize;
		int bottom=top+loadingSize;
		
		RectF rectF=new RectF(left,top,right,bottom);
		RectF rectV=new RectF(left+barWidth,top+barWidth,right-barWidth,bottom-barWidth);
		
		p.setColor(getResources().getColor(R.color.bar_color));
		// Draws a 90-degree wedge starting at angle, then a white disc inset by barWidth on top of
		// it. Only a 4-pixel band of the wedge stays visible as the arc.
		canvas.drawArc(rectF, angle, 90, true, p);
		canvas.drawArc(rectV, 0, 360, true, p1);		
		
		Typeface typeFace = Typeface.createFromAsset(ctx.getAssets(), "fonts/SegoeWP-Light.ttf");
		
		String textToDraw= getResources().getString(R.string.checking);
		Rect bounds=new Rect();
		textPaint.getTextBounds(textToDraw, 0 , textToDraw.length(), bounds);
		textPaint.setTypeface(typeFace);
	
		// The text is centered horizontally by its measured width, with its baseline on the
		// vertical center.
		canvas.drawText(textToDraw,  centerWidt-bounds.width()/2, centerHeigtht , textPaint);	
		
		angle+=2;
		// Wraps the angle so it stays within 1 to 360 instead of growing without bound.
		if (angle>360) {
			angle-=360;
		}
	}

	private void spin() {
		task = new Task();
		new Thread(task).start();
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try {handler.removeCallbacks(task);} catch (Exception e) {}
		// The spinning thread runs while it is the view's task.
		task = null;
	}	 

  /**
   * Runs until task refers to another Task or is null, so a replaced task stops on its own.
   */
  class Task implements Runnable {
    public void run() {          
      while(task == this) {
        try{Thread.sleep(30);}catch(Exception e) {}
        
        //We can't affect the UI from this thread so send the redraw to the handler
        handler.post(new Runnable(){public void run() {invalidate(); }});
      }
    }
  }	



}

/*
 * Draws a needle gauge on the button. onMeasure keeps the sizes taken from the measure specs, and
 * onDraw uses them for every drawing step. onDraw paints the background drawable over that area,
 * then draws a needle from the centre whose angle follows value clamped to ±15, with an arrowhead
 * at its tip and the value printed below it as a signed whole number. setValue stores a new value
 * and asks for a redraw with postInvalidate.
 */
package com.telbeza.chess;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.talvafen.android.R;

/**
 * ImageButton rewritten to display a gauge
 */
public class GaugeButton extends ImageButton {
	public float value=0;
	public Paint needlePaint;
	public Drawable background;
	public Paint textPaint;
	public Rect bounds, textBounds;
	public int measuredWidth, measuredHeight;
	
	public GaugeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		needlePaint=new Paint();
		needlePaint.setFlags(Paint.FILTER_BITMAP_FLAG);
		needlePaint.setColor(Color.WHITE);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		
		textPaint=new Paint();
		textPaint.setColor(Color.WHITE);
		
		bounds=new Rect();
		textBounds=new Rect();
		background=getResources().getDrawable(R.drawable.gauge_background);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		//Set bounds and draw background
		bounds.set(0, 0, measuredWidth, measuredHeight);
		background.setBounds(bounds);
		background.draw(canvas);
		
		//Cap the needle
		float capValue=value;
		if(capValue<-15.0f) {
			capValue=-15.0f;
		} else if(capValue>15.0f) {
			capValue=15.0f;
		}
		
		//Angle in radians
		double Angle=(float)(capValue/15.0f*Math.PI/2.0);
		
		//Vector length
		float length=measuredWidth*0.4f;
		
		//Line width
		needlePaint.setStrokeWidth((int)Math.ceil(measuredWidth/30));
		
		//Center coordinates
		float cx=measuredWidth/2,cy=measuredHeight/2;
		
		//Draw needle
		float x=(float)Math.sin(Angle)*length;
		// With sin for x and cos for y, angle 0 points straight up once y is subtracted from the
		// centre, because canvas y grows downward.
		float y=(float)Math.cos(Angle)*length;
		canvas.drawLine(cx, cy, cx+x,cy-y , needlePaint);
		
		//Arrow head
		double ax1=Angle;
		double ax2=Angle;
		ax1+=2.4;
		ax2-=2.4;
		// The two head strokes run from the tip, each a quarter of the needle length long, at the
		// needle angle plus and minus 2.4 radians.
		canvas.drawLine(cx+x,cy-y, (float)(Math.cos(ax1)*(length*0.25)+(cx+x)), (float)(Math.sin(ax1)*(length*0.25)+(cy-y)), needlePaint);
		canvas.drawLine(cx+x,cy-y, (float)((cx+x)-Math.cos(ax2)*(length*0.25)), (float)((cy-y)-Math.sin(ax2)*(length*0.25)), needlePaint);
	
	
		// A plus sign is added only for positive values, and the cast truncates toward zero, so
		// 3.7 shows "+3" and -0.5 shows "0".
		String text=(value>0)?"+":"";
		text+=String.valueOf((int)value);
		
		//Draw text
		textPaint.setTextSize(measuredHeight/3);
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		// The text is centred on cx, and its baseline sits at 90% of the width, not the height.
		canvas.drawText(text, cx-(textBounds.right-textBounds.left)/2, measuredWidth*0.90f, textPaint);
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measuredWidth=View.MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight=View.MeasureSpec.getSize(heightMeasureSpec);
	}
	
	public void setValue(float newValue) {
		value=newValue;
		postInvalidate();
	}
}

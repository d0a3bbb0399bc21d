/*
 * A scroll view holding a single TextView that keeps the newest text in view. onScrollChanged
 * switches following off once the user scrolls more than ten lines above the bottom, and back on
 * when they return. setContent and size changes then scroll down only while following is on.
 */
package com.telbeza.chess;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

public class AutoScrollView extends ScrollView {
	public boolean autoScroll = true;
	
	public AutoScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	public void onScrollChanged (int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Keep following new content only while the view is near the bottom
		TextView child = (TextView)getChildAt(0);
		// With a line height of 20 px the threshold is 200 px. A child bottom of 2000, a height of
		// 800 and a scrollY of 1100 leave 100 px below, so following stays on. At a scrollY of 900
		// there are 300 px below, and following stops.
		autoScroll = child.getBottom() - (getHeight() + getScrollY()) < child.getLineHeight() * 10;
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (autoScroll)
			scrollToBottom();
	}

    public void setContent(String text, boolean interpretAsHtml)
    {
    	TextView console = (TextView)getChildAt(0);
    	if (text == null)
    		text = "";
    	
    	// String.equals is true only when getText returns a String with the same characters. In
    	// every other case the text is set again.
    	if (!text.equals(console.getText())) {
    		if (interpretAsHtml) {
	    		Spanned spanned = Html.fromHtml(text);
	    		console.setText(spanned, TextView.BufferType.SPANNABLE);
    		} else {
    			console.setText(text);
    		}
    		console.invalidate();
    	}
    	if (autoScroll) {
    		scrollToBottom();
    	}
    }

	/**
	 * The scroll is posted so that it runs after the layout caused by new text or a resize, when
	 * fullScroll can see the child's new height.
	 */
	public void scrollToBottom() {
		post(new Runnable() {
		    public void run() { 
		        fullScroll(ScrollView.FOCUS_DOWN); 
		    }
		}); 
	}
}

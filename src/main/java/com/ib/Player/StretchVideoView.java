/*
 * Extends VideoView so its measured size comes straight from the parent's width and height specs
 * rather than from the video.
 */
package com.ib.Player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StretchVideoView extends VideoView 
{

	public StretchVideoView(Context context) 
	{
		super(context);
	}
	public StretchVideoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	public StretchVideoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	// Fill the space offered by the parent, ignoring the video's aspect ratio
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The VideoView measurement runs first, but its result is replaced by the next line.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}

}

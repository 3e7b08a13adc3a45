/*
 * Draws a horizontal playback bar: the played fraction mPos in opaque yellow and the remainder in
 * translucent yellow. Any negative position hides the bar.
 */
package com.selvodex.atrl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PlayPosView extends View
{
	private Paint mPaint;
	private float mPos = -1.0f;

	public PlayPosView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		InitDatas();
	}

	public PlayPosView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		InitDatas();
	}

	public PlayPosView(Context context)
	{
		super(context);
		InitDatas();
	}

	private void InitDatas()
	{
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	/**
	 * Only values above 1 are clamped; a negative value keeps the bar hidden.
	 */
	public void setPos(float pos)
	{
		if (pos > 1.0f)
		{
			mPos = 1.0f;
		}
		else
		{
			mPos = pos;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth();
		int height = getHeight();
		if (0.0f <= mPos)
		{
			mPaint.setColor(0x40ffff00);
			// For example, width 200 and mPos 0.25 fill 50..200 with the translucent colour and
			// 0..50 with the opaque one.
			canvas.drawRect(width * mPos, 0, width, height, mPaint);
			mPaint.setColor(0xffffff00);
			canvas.drawRect(0, 0, width * mPos, height, mPaint);
		}
		super.onDraw(canvas);
	}

}

/*
 * Draws a 16dp strip at the bottom of the view, dark grey with a green part covering Progress of
 * the width, and redraws itself every 100 ms.
 */
package com.calnotro.ddsw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/** A plain bar along the bottom of the screen that follows Progress (0..1) by itself; the rest stays transparent, so the messages under it stay readable. */
public final class CustomProgressBar extends View
{
	/**
	 * Read at each draw: 0.5 on a 1080-pixel-wide view gives a 540-pixel green bar.
	 */
	public float Progress;

	private final Paint BarPaint = new Paint();

	public CustomProgressBar(final Context InContext)
	{
		super(InContext);
	}

	@Override
	protected final void onDraw(final Canvas InCanvas)
	{
		final float Top = getHeight() - 16 * getResources().getDisplayMetrics().density;
		BarPaint.setColor(Color.DKGRAY);
		InCanvas.drawRect(0, Top, getWidth(), getHeight(), BarPaint);
		BarPaint.setColor(Color.GREEN);
		InCanvas.drawRect(0, Top, getWidth() * Progress, getHeight(), BarPaint);
		// Schedules the next draw, so changes to Progress show without an invalidate call.
		postInvalidateDelayed(100);
	}
}

/*
 * Clips the drawn image to a rounded rectangle over the whole view, redrawn when a radius changes.
 */
package com.allafen.pullitt.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An image view that draws its image clipped to a rectangle with rounded corners. The radii are in
 * pixels; 0 draws square corners.
 */
public class RoundedImageView extends ImageView
{
	protected int mBorderRadiusX = 0;
	protected int mBorderRadiusY = 0;
	protected Path mClipPath = new Path();
	
	public RoundedImageView(Context context)
	{
		super(context);
	}
	
	public void setBorderRadiusX(int borderRadiusX)
	{
		mBorderRadiusX = borderRadiusX;
		this.invalidate();
	}
	
	public void setBorderRadiusY(int borderRadiusY)
	{
		mBorderRadiusY = borderRadiusY;
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Rebuilt on every draw from the current size, so a resized view is clipped to its new
		// bounds.
		mClipPath.reset();
		mClipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mBorderRadiusX, mBorderRadiusY, Path.Direction.CW);
		
		// The save and restore keep the clip to this image's drawing only.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}

/*
 * A Gallery that moves one slide per fling and reports the first selection once laid out, so a
 * slide shows and loads its content without a touch.
 */
package com.allafen.pullitt.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * A sideways list of full-width slides. A swipe moves exactly one slide; the slide that comes to
 * rest is selected, and a tap reports the slide through the item click listener.
 */
public class HorizontalListView extends Gallery
{
	/**
	 * True from setAdapter until a layout happens with a selected view and a selection listener;
	 * until then each layout checks again.
	 */
	protected boolean mSelectionPending = false;
	
	public HorizontalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * The selection listener hears of the selected slide after the next layout, so that the
	 * first slide starts loading even if the list moves to another parent meanwhile.
	 */
	@Override
	public void setAdapter(SpinnerAdapter adapter)
	{
		super.setAdapter(adapter);
		mSelectionPending = true;
	}
	
	/**
	 * Opens the list at the given position.
	 */
	public void setAdapter(SpinnerAdapter adapter, int position)
	{
		this.setAdapter(adapter);
		this.setSelection(position);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		if (mSelectionPending && getSelectedView() != null && getOnItemSelectedListener() != null)
		{
			mSelectionPending = false;
			// Posted so the listener runs after the layout pass, not inside it.
			post(new Runnable()
			{
				public void run()
				{
					getOnItemSelectedListener().onItemSelected(HorizontalListView.this, getSelectedView(), getSelectedItemPosition(), getSelectedItemId());
				}
			});
		}
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// One slide per swipe, whatever the speed: a fling left shows the next slide.
		int position = getSelectedItemPosition() + (velocityX < 0 ? 1 : -1);
		if (position >= 0 && position < getCount())
			setSelection(position);
		return true;
	}
}

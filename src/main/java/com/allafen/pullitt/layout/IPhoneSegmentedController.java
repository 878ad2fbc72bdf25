/*
 * Draws a row of equal-width text tabs on a dark gradient and turns touches into a tab selection.
 * Tabs are appended with addTabMember and drawn in insertion order by onDraw, which splits the
 * view width evenly and hands each slot to drawTab. onTouchEvent maps the touch x to a slot,
 * stores it in mActiveTab, reports that tab's id to the listener and requests a redraw, so the
 * highlight follows the touch. mActiveTab is the only selection state and is shared by touch
 * handling and drawing.
 */
package com.allafen.pullitt.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Hashtable;

public class IPhoneSegmentedController extends ImageView
{
	/**
	 * Receives the id given to the touched TabMember, not its position in the row.
	 */
	public interface OnTabClickListener
	{
		void onTabClick(int id);
	}
	
	/**
	 * Pairs the id passed to the listener with the label drawn in the tab.
	 */
	public static class TabMember
	{
		protected int mId;
		protected String mText;
		
		public TabMember(int Id, String Text)
		{
			mId = Id;
			mText = Text;
		}
		
		public int getId()
		{
			return mId;
		}
		
		public String getText()
		{
			return mText;
		}
		
		public void setText(String Text)
		{
			this.mText = Text;
		}
	}

	protected static Hashtable<IPhoneSegmentedController, Boolean> mLoadedInstances = new Hashtable<IPhoneSegmentedController, Boolean>();
	
	public OnTabClickListener mOnTabClickListener = null;
	
	private ArrayList<TabMember> mTabMembers = new ArrayList<TabMember>();
	protected Paint mPaint = new Paint();
	protected TextPaint mActiveTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint mInactiveTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Index into mTabMembers of the highlighted tab; it starts at 0, so the first tab is
	 * highlighted before any touch.
	 */
	protected int mActiveTab;
	
	public IPhoneSegmentedController(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
        mPaint.setStyle(Paint.Style.FILL);
        mActiveTextPaint.setTextAlign(Paint.Align.CENTER);
        // 14 density-independent pixels converted to screen pixels, e.g. 28 px at density 2.
        mActiveTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        mActiveTextPaint.setColor(0xFFFFFFFF);
        mActiveTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mInactiveTextPaint.setTextAlign(Paint.Align.CENTER);
        mInactiveTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().density);
        mInactiveTextPaint.setColor(0xFF999999);
        mInactiveTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        mActiveTab = 0;
        
        this.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff000000, 0xff333333 }));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		Rect imageBounds = new Rect();
		this.getDrawingRect(imageBounds);
		
		// Integer division gives every tab the same width and drops the remainder, e.g. 320 px
		// over 3 tabs gives 106 px each with 2 px unused at the right; an empty list divides by 1
		// and draws nothing.
		int tabWidth = (imageBounds.right / (mTabMembers.size() != 0 ? mTabMembers.size() : 1));
		
		for(int i=0;i<mTabMembers.size();i++)
		{
			drawTab(mTabMembers.get(i), i, tabWidth, canvas, imageBounds);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Rect imageBounds = new Rect();
		this.getDrawingRect(imageBounds);
		
		// Same width as onDraw, so touches match what is drawn: at 106 px, a touch at x = 250
		// gives 250 / 106 ≈ 2.36, which selects tab 2.
		float tabWidth = (imageBounds.right / (mTabMembers.size() != 0 ? mTabMembers.size() : 1));
		float touchP = event.getX();
		// index of the touched tab (integer part of touchP / tabWidth)
		int tabI = (int) ((touchP / tabWidth) - ((touchP / tabWidth) % 1));
		// A touch past either end, e.g. dragged beyond the edge or in the pixels that the division
		// leaves over, counts for the nearest tab.
		tabI = Math.max(0, Math.min(tabI, mTabMembers.size() - 1));
		
		mActiveTab = tabI;
		
		// With no tabs the clamp still leaves index 0, so the emptiness check keeps get(0) from
		// failing.
		if(mOnTabClickListener != null && !mTabMembers.isEmpty())
			mOnTabClickListener.onTabClick(mTabMembers.get(tabI).getId());
		
		this.invalidate();
		
		return super.onTouchEvent(event);
	}
	
	public void addTabMember(TabMember tabMember)
	{
		mTabMembers.add(tabMember);
	}
	
	protected void drawTab(TabMember tabMember, int number, int tabWidth, Canvas canvas, Rect imageBounds)
	{
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
		
		// Horizontal center of the slot, e.g. slot 1 at 106 px wide is 106 + 53 = 159; the text
		// paints align to center, so labels are anchored here.
		int tabCenterX = (tabWidth * number) + (tabWidth / 2);
		// A height of 40 gives a baseline at 20 × 1.25 = 25, which pushes the glyphs down so they
		// appear vertically centered.
		float textBaselineY = (float)(imageBounds.exactCenterY() * 1.25);
		// 5 dp kept clear on each side, so the label is ellipsized to tabWidth minus 10 dp.
		int tabPadding = (int) (5 * displayMetrics.density);
		
		if(mActiveTab == number)
		{
			mPaint.setColor(0x22ffffff);
			// The active tab gets a translucent white rounded rectangle spanning its slot, with 5
			// dp corners, ending 1 dp above the bottom edge.
			canvas.drawRoundRect(new RectF(imageBounds.left + (tabWidth * number), imageBounds.top, imageBounds.left + (tabWidth * (number + 1)), imageBounds.bottom - (int)(1 * displayMetrics.density)), 5 * displayMetrics.density, 5 * displayMetrics.density, mPaint);
			CharSequence text = TextUtils.ellipsize(tabMember.getText(), mActiveTextPaint, tabWidth - tabPadding * 2, TextUtils.TruncateAt.END);
			
			canvas.drawText(text, 0, text.length(), tabCenterX, textBaselineY, mActiveTextPaint);
		}
		else
		{
			CharSequence text = TextUtils.ellipsize(tabMember.getText(), mInactiveTextPaint, tabWidth - tabPadding * 2, TextUtils.TruncateAt.END);
			canvas.drawText(text, 0, text.length(), tabCenterX, textBaselineY, mInactiveTextPaint);
		}
	}
	
	/**
	 * Only stores the index; the highlight moves when the view is next drawn.
	 */
	public void setActiveTab(int activeTab)
	{
		mActiveTab = activeTab;
	}
	
	public void setOnTabClickListener(OnTabClickListener onTabClickListener)
	{
		mOnTabClickListener = onTabClickListener;
	}
}

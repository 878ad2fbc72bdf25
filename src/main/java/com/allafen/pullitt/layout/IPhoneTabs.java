/*
 * Draws a bar of equal-width tabs, each with an icon above a small label, and selects a tab on
 * touch. Tabs are appended with addTabMember; onDraw divides the width evenly and calls drawTab
 * for each slot in order. onTouchEvent turns the touch x into a slot index, stores it in
 * mActiveTab, reports that tab's id to the listener and asks for a redraw. Icons are decoded from
 * their resource ids on every draw, so a changed icon id or text shows on the next draw.
 */
package com.allafen.pullitt.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.allafen.pullitt.app.Toolbox;

import java.util.ArrayList;

public class IPhoneTabs extends ImageView
{
	public interface OnTabClickListener
	{
		void onTabClick(int id);
	}
	
	public static class TabMember
	{
		protected int mId;
		/**
		 * Drawable resource id that drawTab decodes each time the tab is drawn.
		 */
		protected int mIconResourceId;
		protected String mText;
		
		public TabMember(int Id, String Text, int iconResourceId)
		{
			mId = Id;
			mIconResourceId = iconResourceId;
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
		
		public int getIconResourceId()
		{
			return mIconResourceId;
		}
		
		public void setText(String Text)
		{
			this.mText = Text;
		}
		
		public void setIconResourceId(int iconResourceId)
		{
			this.mIconResourceId = iconResourceId;
		}
	}
	
	public OnTabClickListener mOnTabClickListener = null;
	
	/**
	 * Drawing order and hit-testing both follow this list's insertion order.
	 */
	protected ArrayList<TabMember> mTabMembers = new ArrayList<TabMember>();
	protected Paint mPaint = new Paint();
	protected TextPaint mActiveTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected TextPaint mInactiveTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	protected int mActiveTab;
	
	public IPhoneTabs(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
        mPaint.setStyle(Paint.Style.FILL);
        mActiveTextPaint.setTextAlign(Paint.Align.CENTER);
        // 12 dp converted to pixels, e.g. 24 px at density 2.
        mActiveTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        mActiveTextPaint.setColor(0xFFFFFFFF);
        mInactiveTextPaint.setTextAlign(Paint.Align.CENTER);
        mInactiveTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
        mInactiveTextPaint.setColor(0xFF999999);
        
        mActiveTab = 0;
        
        this.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xff000000, 0xff222222 }));
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		Rect imageBounds = new Rect();
		this.getDrawingRect(imageBounds);
		
		// Integer width per tab, e.g. 482 px over 5 tabs is 96 px each with 2 px left over at the
		// right; with no tabs it divides by 1 and the loop draws nothing.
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
		
		float tabWidth = (imageBounds.right / (mTabMembers.size() != 0 ? mTabMembers.size() : 1));
		float touchP = event.getX();
		// index of the touched tab (integer part of touchP / tabWidth)
		int tabI = (int) ((touchP / tabWidth) - ((touchP / tabWidth) % 1));
		// A touch past either end, e.g. dragged beyond the edge or in the pixels that the division
		// leaves over, counts for the nearest tab.
		tabI = Math.max(0, Math.min(tabI, mTabMembers.size() - 1));
		
		mActiveTab = tabI;
		
		// The clamp yields 0 even when the list is empty, hence the emptiness check before get.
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
		
		// Each call decodes the icon again and passes it through Toolbox.resizeImage with a 34 dp
		// width and height; centering uses whatever width comes back.
		Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), tabMember.getIconResourceId());
		iconBitmap = Toolbox.resizeImage(iconBitmap, (int)(34 * displayMetrics.density), (int)(34 * displayMetrics.density));
		Canvas iconCanvas = new Canvas();
		iconCanvas.setBitmap(iconBitmap);
		
		// left edge of the icon, centered horizontally in the tab
		int iconLeftX = (tabWidth * number) + (tabWidth / 2) - (iconBitmap.getWidth() / 2);
		float tabBottomY = imageBounds.bottom;
		// 5 dp serves as the icon's gap below the top edge and as the label baseline's gap above
		// the bottom edge.
		int tabPadding = (int) (5 * displayMetrics.density);
		
		if(mActiveTab == number)
		{
			mPaint.setColor(0x22ffffff);
			// The highlight covers the whole slot with 5 dp corners, starting 1 dp below the top
			// edge.
			canvas.drawRoundRect(new RectF(imageBounds.left + (tabWidth * number), imageBounds.top + (int)(1 * displayMetrics.density), imageBounds.left + (tabWidth * (number + 1)), imageBounds.bottom), 5 * displayMetrics.density, 5 * displayMetrics.density, mPaint);
			canvas.drawBitmap(iconBitmap, iconLeftX, imageBounds.top + tabPadding, null);
			// The label limit is tabWidth minus half of one padding, e.g. 96 − 5 = 91 px at
			// density 2.
			CharSequence text = TextUtils.ellipsize(tabMember.getText(), mActiveTextPaint, tabWidth - tabPadding / 2, TextUtils.TruncateAt.END);
			
			// The label is centered under the icon, which is the tab center, with its baseline one
			// padding above the bottom edge.
			canvas.drawText(text, 0, text.length(), iconLeftX + (iconBitmap.getWidth() / 2), tabBottomY - tabPadding, mActiveTextPaint);
		}
		else
		{
			canvas.drawBitmap(iconBitmap, iconLeftX, imageBounds.top + tabPadding, null);
			CharSequence text = TextUtils.ellipsize(tabMember.getText(), mInactiveTextPaint, tabWidth - tabPadding / 2, TextUtils.TruncateAt.END);
			canvas.drawText(text, 0, text.length(), iconLeftX + (iconBitmap.getWidth() / 2), tabBottomY - tabPadding, mInactiveTextPaint);
		}
	}
	
	/**
	 * Only stores the index; the highlight follows on the next draw.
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

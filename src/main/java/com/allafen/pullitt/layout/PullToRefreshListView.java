/*
 * Tracks a pull with mStartY and mState: a touch down at the top of the list records its y, moves
 * open the header by the distance dragged and switch between pull and release, and lifting either
 * starts a refresh or closes the header. While refreshing, touches pass straight to the list and
 * only onRefreshComplete leaves that state.
 */
package com.allafen.pullitt.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allafen.pullitt.R;

/**
 * A list whose header opens when the list is dragged down at its top. Let go past the header's
 * height, it refreshes: the spinner shows and the OnRefreshListener is called until
 * onRefreshComplete closes the header again.
 */
public class PullToRefreshListView extends ListView
{
	public interface OnRefreshListener
	{
		void onRefresh();
	}
	
	/**
	 * States in the order of a pull: closed, pulled less than the header's height, pulled past it,
	 * refreshing.
	 */
	protected static final int STATE_CLOSED = 0;
	protected static final int STATE_PULL_TO_REFRESH = 1;
	protected static final int STATE_RELEASE_TO_REFRESH = 2;
	protected static final int STATE_REFRESHING = 3;
	
	public LinearLayout headerContainer;
	
	protected View mHeader;
	protected ImageView mImage;
	protected ProgressBar mSpinner;
	protected TextView mText;
	protected OnRefreshListener mOnRefreshListener = null;
	protected boolean mAllowRefresh = true;
	protected int mState = STATE_CLOSED;
	/**
	 * -1 marks that no pull is possible, either because the touch began below the first row or
	 * refresh is off.
	 */
	protected float mStartY = -1;
	
	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Inflated against this list for its layout params but not attached; addHeaderView then
		// makes it the first row.
		headerContainer = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mHeader = headerContainer.findViewById(R.id.header);
		mImage = (ImageView)headerContainer.findViewById(R.id.image);
		mSpinner = (ProgressBar)headerContainer.findViewById(R.id.spinner);
		mText = (TextView)headerContainer.findViewById(R.id.text);
		addHeaderView(headerContainer);
		
		// Starts with the header hidden and the pull text shown.
		onRefreshComplete();
	}
	
	public void setOnRefreshListener(OnRefreshListener onRefreshListener)
	{
		mOnRefreshListener = onRefreshListener;
	}
	
	public void setAllowRefresh(boolean allowRefresh)
	{
		mAllowRefresh = allowRefresh;
	}
	
	/**
	 * Closes the header and resets its arrow and text.
	 */
	public void onRefreshComplete()
	{
		mState = STATE_CLOSED;
		mStartY = -1;
		mSpinner.setVisibility(View.GONE);
		mImage.setVisibility(View.VISIBLE);
		mImage.setRotation(0);
		mText.setText(R.string.ptr_pull_to_refresh);
		setHeaderOpening(0);
	}
	
	protected int getHeaderHeight()
	{
		return mHeader.getLayoutParams().height;
	}
	
	/**
	 * Shows the given number of pixels of the header: 0 hides it, its height shows it whole.
	 */
	protected void setHeaderOpening(int opening)
	{
		// The negative top padding hides the rest: with a height of 60, an opening of 20 gives -40
		// and an opening of 100 is capped to 0.
		headerContainer.setPadding(0, Math.min(opening, getHeaderHeight()) - getHeaderHeight(), 0, 0);
	}
	
	/**
	 * A drag that starts on a row reaches onTouchEvent only once the list takes it over, so its
	 * start is noted here.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			onTouchDown(event);
		return super.onInterceptTouchEvent(event);
	}
	
	protected void onTouchDown(MotionEvent event)
	{
		if (mState != STATE_REFRESHING)
			mStartY = (mAllowRefresh && getFirstVisiblePosition() == 0) ? event.getY() : -1;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (mState != STATE_REFRESHING)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					onTouchDown(event);
					break;
				case MotionEvent.ACTION_MOVE:
					if (mStartY != -1 && mAllowRefresh)
					{
						int pulled = (int)(event.getY() - mStartY);
						if (pulled > 0)
						{
							setHeaderOpening(pulled);
							// With a header height of 60, pulled 50 stays in the pull state and
							// pulled 70 switches to release, turning the arrow by 180 degrees.
							mState = (pulled > getHeaderHeight()) ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
							mImage.setRotation(mState == STATE_RELEASE_TO_REFRESH ? 180 : 0);
							mText.setText(mState == STATE_RELEASE_TO_REFRESH ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
							// Consumed so the list itself does not scroll while the header opens.
							return true;
						}
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					if (mState == STATE_RELEASE_TO_REFRESH)
					{
						// The header stays fully open with the spinner until onRefreshComplete is
						// called; touches are passed on without pull handling until then.
						mState = STATE_REFRESHING;
						setHeaderOpening(getHeaderHeight());
						mImage.setVisibility(View.GONE);
						mSpinner.setVisibility(View.VISIBLE);
						mText.setText(R.string.ptr_refreshing);
						if (mOnRefreshListener != null)
							mOnRefreshListener.onRefresh();
						return true;
					}
					else if (mState == STATE_PULL_TO_REFRESH)
					{
						// Let go short of the header's height, the pull is dropped and the header
						// closes.
						onRefreshComplete();
					}
					break;
			}
		}
		
		return super.onTouchEvent(event);
	}
}

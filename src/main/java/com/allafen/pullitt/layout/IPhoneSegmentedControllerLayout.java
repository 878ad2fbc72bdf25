/*
 * Relative layout that adds nothing of its own, inflatable from XML through the attribute
 * constructor.
 */
package com.allafen.pullitt.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class IPhoneSegmentedControllerLayout extends RelativeLayout
{
	public IPhoneSegmentedControllerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}
}

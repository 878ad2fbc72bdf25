/*
 * Builds one slide of a slider and loads its picture. getLayout creates a RelativeLayout, once,
 * holding a centred spinner, an image and a text label. The label text and the image URL come from
 * children of the RSS element, and the option values read from sliderView choose those children.
 * The pre hook shows only the spinner, doInBackground fetches the bitmap into a field, and the
 * post hook tells sliderView the task ended, then shows the image or a broken icon. getLayout must
 * run before these hooks, because they use the views it creates.
 */
package com.allafen.pullitt.views.list;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.BaseListItemView;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Item of the SliderView.
 */
public class SliderViewSlide extends BaseListItemView
{
	protected BaseActivity context;
	protected Bitmap bitmap;
	protected SliderView sliderView;
	protected Element rssItem;
	protected RelativeLayout layout;
	protected TextView labelView;
	protected LinearLayout progressBar;
	protected ImageView imageView;
	
	public SliderViewSlide(BaseActivity context_, SliderView sliderView_,
			Element rssItem_)
	{
		this.context = context_;
		this.sliderView = sliderView_;
		this.rssItem = rssItem_;
	}
	
	/**
	 * Builds the views only on the first call; later calls return the cached layout unchanged.
	 */
	public RelativeLayout getLayout()
	{
		if (this.layout != null)
			return this.layout;
		
		this.layout = getViewLayout();
		// imageView must be assigned before getProgressBar runs, because that method copies
		// this.imageView's layout params.
		this.imageView = getImageView();
		this.labelView = getLabelView();
		this.progressBar = getProgressBar();

		// layout
		layout.addView(progressBar);

		// The label goes before the image for "top" and after it for "bottom", so with "bottom" it
		// draws over the image. Any other value leaves the label out of the layout entirely.
		if (this.sliderView.getOption("tableHeadlineLabelAlign").equals("top"))
		{
			layout.addView(labelView);
		}
		layout.addView(imageView);
		if (this.sliderView.getOption("tableHeadlineLabelAlign")
				.equals("bottom"))
		{
			layout.addView(labelView);
		}
		
		return layout;
	}
	
	protected RelativeLayout getViewLayout()
	{
		RelativeLayout layout = new RelativeLayout(this.context);
		layout.setLayoutParams(new Gallery.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(Toolbox.hexStringToInt(this.sliderView
				.getOption("tableHeadlineBackgroundColor")));
		
		return layout;
	}
	
	protected ImageView getImageView()
	{
		// When the label covers the image, the image grows by the label height; e.g. image height
		// 150 and label 30 give 180, so the bottom-aligned label overlaps its lower 30.
		int labelHeight = 0;
		if (this.sliderView.getLabelCoversImageOption())
			labelHeight = this.sliderView.getLabelHeightOption();
		
		ImageView imageView = new ImageView(this.context);
		imageView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, this.sliderView
						.getImageHeightOption() + labelHeight));
		imageView.setScaleType(ScaleType.CENTER_CROP);
		imageView.setDrawingCacheEnabled(true);
		// Stays hidden until onPostExecute makes it visible.
		imageView.setVisibility(View.INVISIBLE);
		
		return imageView;
	}
	
	protected TextView getLabelView()
	{
		TextView textView = new TextView(this.context);
		RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, this.sliderView
						.getLabelHeightOption());
		// Pins the label to the bottom edge of the slide layout.
		lpView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textView.setLayoutParams(lpView);
		textView.setText(this.rssItem.getChildTextTrim(
				this.sliderView.getLabelTargetOption()));
		textView.setBackgroundColor(Toolbox.hexStringToInt(this.sliderView
				.getOption("tableHeadlineLabelColor")));
		textView.setVisibility(View.INVISIBLE);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		this.sliderView.applyFontSettings(textView,
				"tableHeadlineLabelSettings--label");
		
		// padding
		int paddingLeft = (int) (this.sliderView.getLabelPaddingOption() * this.context.displayMetrics.density);
		int paddingRight = (int) (this.sliderView.getLabelPaddingOption() * this.context.displayMetrics.density);
		textView.setPadding(paddingLeft, 0, paddingRight, 0);

		return textView;
	}
	
	protected LinearLayout getProgressBar()
	{
		LinearLayout linearLayout = new LinearLayout(this.context);
		// Reuses the image's layout params, so the spinner fills the same box the image will
		// occupy.
		linearLayout.setLayoutParams(this.imageView.getLayoutParams());
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setVisibility(View.INVISIBLE);
		ProgressBar progressBar = new ProgressBar(this.context);
		linearLayout.addView(progressBar);
		
		return linearLayout;
	}
	
	@Override
	public void onPreExecute()
	{
		super.onPreExecute();
		
		this.progressBar.setVisibility(View.VISIBLE);
		this.labelView.setVisibility(View.INVISIBLE);
		this.imageView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	protected ArrayList<Element> doInBackground(String... args)
	{
		// Stores the bitmap in a field for onPostExecute; the null return means this task produces
		// no list items.
		this.bitmap = Toolbox.getBitmapFromUrl(this.context,
				this.rssItem.getChildTextTrim(this.sliderView.getImageTargetOption()));
		return null;
	}
	
	@Override
	public void onPostExecute(final ArrayList<Element> rssItems)
	{
		super.onPostExecute(rssItems);
		
		// sliderView is told the task ended before the views are updated.
		this.sliderView.onEndTask(this);
		
		this.progressBar.setVisibility(View.GONE);
		this.labelView.setVisibility(View.VISIBLE);
		this.imageView.setVisibility(View.VISIBLE);
		// Invalidating and relayouting the gallery makes it redraw with the new bitmap.
		if (this.bitmap != null)
		{
			this.imageView.setImageBitmap(this.bitmap);
			this.imageView.invalidate();
			// request layout for updating view
			this.sliderView.gallery.invalidate();
			this.sliderView.gallery.requestLayout();
		}
		else
		{
			// broken icon
			this.imageView.setImageResource(R.drawable.sliderview_broken);
		}
	}
}

/*
 * Builds one gallery cell and loads its image in the background. getLayout creates a spinner and a
 * hidden image view and hands the item to the gallery's onBeforeStartTask. doInBackground
 * downloads the image named by the entry's normal child and resizes it to the spinner container's
 * size. onPostExecute calls onEndTask on the gallery and shows the image, or a broken-image
 * drawable when no bitmap was loaded.
 */
package com.allafen.pullitt.views.list;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.BaseListItemView;

import java.util.ArrayList;

import org.jdom.Element;

public class GalleryViewItem extends BaseListItemView {
	
	/** View components */
	protected LinearLayout convertView = null;
	protected LinearLayout layout;
	protected BaseActivity context;
	protected String imageUrl;
	protected GalleryView galleryView;
	protected Bitmap bitmap;
	protected LinearLayout progressBar;
	protected ImageView imageView;
	
	public GalleryViewItem(BaseActivity _context, GalleryView _galleryView, Element _rssItem) {
		super();
		context = _context;
		// A missing normal child makes getChild return null and this line throw
		// NullPointerException.
		imageUrl = _rssItem.getChild("normal").getTextTrim();
		galleryView = _galleryView;
	}
	
	/**
	 * The image view must be created before the spinner, because getProgressBar copies the image
	 * view's layout params. Each call builds new views and replaces the fields that the task later
	 * uses.
	 */
	public LinearLayout getLayout() {
		layout = getViewLayout();
		imageView = getImageView();
    	progressBar = getProgressBar();
    	layout.addView(progressBar);
    	layout.addView(imageView);
    	progressBar.setVisibility(LinearLayout.VISIBLE);
    	imageView.setVisibility(LinearLayout.GONE);
    	galleryView.onBeforeStartTask(this);
    	return layout;
	}

	protected LinearLayout getViewLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
	    layout.setOrientation(LinearLayout.HORIZONTAL);  
		layout.setBackgroundColor(Toolbox.hexStringToInt(galleryView.getOption("galleryBackgroundColor")));
		return layout;
	}

	protected ImageView getImageView() {
		ImageView imageView = new ImageView(context);  
		imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);  
		imageView.setDrawingCacheEnabled(true);
		return imageView;
	}

	protected LinearLayout getProgressBar() {
		LinearLayout progressBarContainer = new LinearLayout(context);
		// Sharing the image view's params lets the spinner container fill the cell the same way
		// the image will.
		progressBarContainer.setLayoutParams(imageView.getLayoutParams());
		progressBarContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(context);
		progressBarContainer.addView(progressBar);
		return progressBarContainer;
	}
	
	
	
	/*******************************
	 * AsyncTask
	 * ****************************/
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	
	@Override
	protected ArrayList<Element> doInBackground(String... params) {
		bitmap = Toolbox.getBitmapFromUrl(context, imageUrl);
        // The bitmap is sized to the spinner container as measured at this moment, since the image
        // later takes its place with the same layout params.
        bitmap = Toolbox.resizeImage(bitmap, progressBar.getWidth(), progressBar.getHeight());
        return null;
	}
	
	@Override
	public void onPostExecute(ArrayList<Element> rssItems) {		
		super.onPostExecute(rssItems);
		
    	galleryView.onEndTask(this);
		// Swapping visibility lets the image take the spinner's place in the horizontal layout.
		progressBar.setVisibility(LinearLayout.GONE);
    	imageView.setVisibility(LinearLayout.VISIBLE);
    	if(bitmap != null) {
	        imageView.setImageBitmap(bitmap);
    	}
    	else {
    		imageView.setImageResource(R.drawable.sliderview_broken);
    	}
	}

}

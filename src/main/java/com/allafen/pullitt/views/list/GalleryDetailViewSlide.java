/*
 * One slide of the detail viewer, built from a single feed item element. The constructor reads the
 * title and description from child elements named by the viewer's options, and the image URL from
 * "big". getLayout builds a black frame with a hidden spinner and image view, and these must exist
 * before the slide's task runs, since the task's callbacks toggle them. The task downloads the
 * bitmap and then shows it, or a broken-image drawable. It hands the overlays to the viewer only
 * when this slide is the selected one. The download listener saves the fetched bitmap as a JPEG on
 * external storage.
 */
package com.allafen.pullitt.views.list;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.BaseListItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.jdom.Element;

public class GalleryDetailViewSlide extends BaseListItemView {

	protected BaseActivity context;
	protected GalleryDetailView galleryDetailView;
	protected Element rssItem;
	protected RelativeLayout layout;
	protected LinearLayout progressBar;
	protected ImageView imageView;
	protected Bitmap bitmap;
	protected String title, description, bitmapUrl;

	public GalleryDetailViewSlide(BaseActivity context, GalleryDetailView gdv, Element rssItem) {
		this.context = context;
		this.galleryDetailView = gdv;
		this.rssItem = rssItem;
		
		// JDOM's getChildTextTrim returns null when the child is missing, so a slide can have a
		// null title, description or URL.
		this.title = rssItem.getChildTextTrim(gdv.getImageTitleTargetOption());
		this.description = rssItem.getChildTextTrim(gdv.getImageTextTargetOption());
		this.bitmapUrl = rssItem.getChildTextTrim("big");
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getDescription() {
		return this.description;
	}
	
	public String getCommentsButtonLabel() {
		return rssItem.getChildTextTrim("aantal");
	}
	
	public String getCommentsButtonLink() {
		return rssItem.getChildTextTrim("link");
	}
	
	public View.OnClickListener getDownloadButtonClickListener() {
		// Java binds && before ||. The test therefore reads as "no bitmap and no URL" or "empty
		// URL", and either case gives no listener, which hides the download button.
		if (bitmap == null && bitmapUrl == null || bitmapUrl.contentEquals("")) {
			return null;
		} else {
			return new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// The bitmap is checked at click time, so the same listener works before
						// and after the download finishes.
						if (bitmap == null) {
							Toast.makeText(context, "Image is being downloaded...", Toast.LENGTH_LONG).show();
						} else {
							// The folder sits under the external storage root and is named after
							// the application. mkdir creates only that last level.
							File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Toolbox.getApplicationName(context) + "/");
							if (!appDir.exists()) {
								appDir.mkdir();
							}
							// The name is the decoded URL with slashes turned into dashes, colons
							// removed and ".jpg" appended. For example, "a/b:c" becomes
							// "a-bc.jpg".
							String fileName = URLDecoder.decode(bitmapUrl).replace('/', '-').replace(":", "") + ".jpg";
							String filePath = appDir + "/" + fileName;
				            FileOutputStream fOut = new FileOutputStream(filePath);
							Environment.getExternalStorageDirectory().mkdir();
				            // The image is saved as JPEG at quality 90, whatever format it was
				            // downloaded in.
				            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
				            fOut.close();
				            // The media scanner broadcast makes the saved file show up in gallery
				            // apps.
				            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
							Toast.makeText(context, "Image has been added to your Gallery.", Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						// Any failure, such as missing storage or a failed write, ends with a
						// "Could not save image" toast.
						e.printStackTrace();
						Toast.makeText(context, "Could not save image.", Toast.LENGTH_LONG).show();
					}
				}
			};
		}
	}

	public RelativeLayout getLayout() {
		// The layout is built once and cached. The adapter hands back this same object for the
		// slide's position.
		if (layout != null) {
			return layout;
		}
		layout = getViewLayout();
		// imageView must be assigned before getProgressBar runs, because that method copies
		// imageView's layout params. The progress bar is added first, so the image draws above it.
		imageView = getImageView();
		progressBar = getProgressBar();
		layout.addView(progressBar);
		layout.addView(imageView);
		return layout;
	}
	
	protected RelativeLayout getViewLayout() {
		RelativeLayout layout = new RelativeLayout(context);
		// Gallery.LayoutParams is used because this layout is returned as an item view of the
		// horizontal list.
		Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		layout.setLayoutParams(layoutParams);
		layout.setBackgroundColor(0xFF000000);
		return layout;
	}
	
	protected ImageView getImageView() {
		ImageView iv = new ImageView(context);
		iv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setDrawingCacheEnabled(true);
		iv.setVisibility(View.INVISIBLE); // Hidden until the image has been loaded
		return iv;
	}
	
	protected LinearLayout getProgressBar() {
		LinearLayout layout = new LinearLayout(context);
		// The spinner reuses the image view's fill-parent params object, so both cover the same
		// area.
		layout.setLayoutParams(imageView.getLayoutParams());
		layout.setGravity(Gravity.CENTER);
		layout.setVisibility(View.INVISIBLE);
	    ProgressBar progressBar = new ProgressBar(context);
	    layout.addView(progressBar);
	    return layout;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		// During loading the spinner shows and the image is removed from layout.
		this.progressBar.setVisibility(View.VISIBLE);
		this.imageView.setVisibility(View.GONE);
	}
	
	@SuppressWarnings("unchecked") // For ArrayList<Element>
	@Override
	protected ArrayList<Element> doInBackground(String... arg0) {
        // The bitmap is stored in the field so onPostExecute and the download listener can use it.
        // Null is returned because the slide produces no feed items.
        bitmap = Toolbox.getBitmapFromUrl(context, rssItem.getChildTextTrim("big"));
		return null;
	}
	
	@Override
	public void onPostExecute(ArrayList<Element> result) {
		super.onPostExecute(result);
		galleryDetailView.onEndTask(this);
		this.progressBar.setVisibility(View.GONE);
		this.imageView.setVisibility(View.VISIBLE);
		// A preloaded neighbour leaves the overlays to the slide that is shown.
		if (galleryDetailView.gallery.getSelectedView() == layout) {
			galleryDetailView.onSlideLoaded(this);
		}
		// A null bitmap means the download failed, so the broken-image drawable is shown instead.
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			// Invalidate cached view
			this.imageView.invalidate();
			galleryDetailView.gallery.invalidate();
			galleryDetailView.gallery.requestLayout();
		} else {
			imageView.setImageResource(R.drawable.sliderview_broken);
		}
	}
}

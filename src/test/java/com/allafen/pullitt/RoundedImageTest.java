/*
 * Draws the first visible news thumbnail into a bitmap with native graphics and checks that
 * RoundedImageView clips its corners. The top-left pixel is fully transparent, while the centre
 * and the middle of the top edge show the image colour; with both radii set to zero, the corner
 * shows that colour too.
 */
package com.allafen.pullitt;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.allafen.pullitt.layout.RoundedImageView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedImageTest extends AppTestCase {

	protected static Bitmap draw(View view) {
		// A new ARGB_8888 bitmap starts with every pixel 0, so a corner the view leaves undrawn
		// reads 0, which the corner assertion relies on.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void aThumbnailsCornersAreClippedUnlessItsRadiusIsZero() {
		MainActivity activity = startApp();
		settle(activity);
		View row = row((ListView)activity.findViewById(R.id.TableView_0), "News item 1");
		RoundedImageView thumbnail = find(row, RoundedImageView.class).stream().filter(View::isShown).findFirst().get();
		Bitmap drawn = draw(thumbnail);
		assertEquals(0, drawn.getPixel(0, 0));
		assertEquals(0xFFE74C3C, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
		assertEquals(0xFFE74C3C, drawn.getPixel(drawn.getWidth() / 2, 0));

		thumbnail.setBorderRadiusX(0);
		thumbnail.setBorderRadiusY(0);
		assertEquals(0xFFE74C3C, draw(thumbnail).getPixel(0, 0));
	}
}

package com.ralnevan.android.cn.datauploader;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crop and scale rules a picked picture goes through before upload (Robolectric's MediaStore
 * reads every picture as 100x100, so the upload job never reaches them).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageCropHelperTest {

	/**
	 * The crop keeps the centred square of the shorter side. 600x400 keeps x 100..499, so every
	 * corner of the result is blue and no red band is left.
	 */
	@Test
	public void cropKeepsTheCentredSquareScaledToTheSide() {
		// 600x400: red 100 px bands left and right, blue between
		Bitmap wide = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		wide.eraseColor(Color.RED);
		for (int x = 100; x < 500; x++) {
			for (int y = 0; y < 400; y++) {
				wide.setPixel(x, y, Color.BLUE);
			}
		}
		// at scale 1 (Robolectric's legacy bitmaps keep pixels only through an unscaled copy)
		Bitmap centre = ImageCropHelper.imageCrop(wide, 400);
		assertEquals(400, centre.getWidth());
		assertEquals(Color.BLUE, centre.getPixel(0, 0));
		assertEquals(Color.BLUE, centre.getPixel(399, 399));
		// Asking for 768 scales the 400 square up, so both sides end at 768.
		Bitmap square = ImageCropHelper.imageCrop(wide, 768);
		assertEquals(768, square.getWidth());
		assertEquals(768, square.getHeight());
	}

	@Test
	public void scaleKeepsTheAspectWithinTheLimits() {
		// The factor is the smaller of limit/width and limit/height. 1536x1024 takes 0.5 and gives
		// 768x512; 500x1000 takes 0.768 from the height and gives 384x768.
		Bitmap wide = ImageCropHelper.scaleBitmap(Bitmap.createBitmap(1536, 1024, Bitmap.Config.ARGB_8888), 768, 768);
		assertEquals(768, wide.getWidth());
		assertEquals(512, wide.getHeight());
		Bitmap tall = ImageCropHelper.scaleBitmap(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888), 768, 768);
		assertEquals(384, tall.getWidth());
		assertEquals(768, tall.getHeight());
		Bitmap small = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// A picture already within both limits comes back as it is and is not scaled up.
		assertEquals(small, ImageCropHelper.scaleBitmap(small, 768, 768));
	}
}

// Stand-in for the vendor image-analysis library's raster class com.lib.image.Image (not obtainable).
package com.lib.image;

import java.awt.Rectangle;

/** Mutable ARGB raster, row-major, stride = width. */
public class Image {
	public int[] mpRGB;
	public int mWidth, mHeight;

	public Image(int width, int height, boolean flag) {
		mWidth = width;
		mHeight = height;
		mpRGB = new int[width * height];
	}

	public Image(Image src) {
		this(src.mWidth, src.mHeight, false);
		System.arraycopy(src.mpRGB, 0, mpRGB, 0, mpRGB.length);
	}

	public Image GetCropImage(Rectangle r) {
		Image out = new Image(r.width, r.height, false);
		for (int y = 0; y < r.height; y++)
			System.arraycopy(mpRGB, (r.y + y) * mWidth + r.x, out.mpRGB, y * r.width, r.width);
		return out;
	}
}

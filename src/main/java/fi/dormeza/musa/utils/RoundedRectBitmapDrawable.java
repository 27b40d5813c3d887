/*
 * Draws a bitmap stretched into a rectangle that is inset by a margin and has rounded corners. The
 * paint carries a shader over the bitmap, onBoundsChange sets the rectangle and the shader's
 * matrix, and draw fills the rounded rectangle with that paint. Until bounds are set the rectangle
 * is empty and nothing shows.
 */
package fi.dormeza.musa.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Drawable showing a bitmap with rounded corners inside a margin.
 */
public class RoundedRectBitmapDrawable extends Drawable {

	private final Bitmap mBitmap;

	private final float mCornerRadius;

	private final int mMargin;

	private final RectF mRect = new RectF();

	private final BitmapShader mShader;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Constructor
	 * 
	 * @param bitmap Bitmap
	 * @param cornerRadius Corner radius in pixels
	 * @param margin Margin in pixels
	 */
	public RoundedRectBitmapDrawable(Bitmap bitmap, float cornerRadius, int margin) {
		mBitmap = bitmap;
		mCornerRadius = cornerRadius;
		mMargin = margin;
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// Bounds 0,0,220,120 with a margin of 10 give the rectangle 10,10,210,110.
		mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin, bounds.bottom - mMargin);
		// The bitmap is scaled to fill the rounded rectangle
		Matrix matrix = new Matrix();
		// Scaling comes first, then the translation. A 100x50 bitmap in that 200x100 rectangle
		// scales by 2 and moves to 10,10. The two factors differ when the aspect ratios do, which
		// stretches the image.
		matrix.setScale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
		matrix.postTranslate(mRect.left, mRect.top);
		mShader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size is the bitmap's own size, without the margin.
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public int getOpacity() {
		// Translucent, because the corners outside the rounding are left transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}
}

/*
 * Draws an ImageView's drawable clipped to a circle, with an optional stroked ring, and skips
 * ImageView's own drawing entirely, so scale type and image matrix have no effect. The drawable
 * becomes a Bitmap once for each distinct drawable instance, cached in mBitmap. Each draw then
 * builds a BitmapShader whose matrix scales and centres that bitmap over the circle.
 */
package cn.ralvolix.kyl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.ralvolix.kyl.R;

/**
 * ImageView drawn as a circle: the picture fills the largest circle that fits inside the padding
 * (scaled to cover it and centred), with a ring of border_width px in border_color around it
 * (attributes of R.styleable.CircleImageView; no ring by default).
 */
public class CircleImageView extends ImageView {

	private final int mBorderWidth;
	private final int mBorderColor;

	private final Paint mBitmapPaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final Matrix mShaderMatrix = new Matrix();

	/**
	 * The drawable the shader was made from, so a new picture (setImageResource, the image
	 * loader's setImageBitmap/Drawable) makes a new shader on the next draw.
	 */
	private Drawable mShaderDrawable;
	/**
	 * Either the BitmapDrawable's own bitmap or one rendered from the drawable; null when there
	 * was no size to render at.
	 */
	private Bitmap mBitmap;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderColor = a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK);
		a.recycle();
		mBitmapPaint.setAntiAlias(true);
		mBorderPaint.setAntiAlias(true);
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (drawable == null || width <= 0 || height <= 0) {
			return;
		}
		// An identity check: a drawable whose content changes while the instance stays the same is
		// not rendered again.
		if (drawable != mShaderDrawable) {
			mShaderDrawable = drawable;
			mBitmap = getBitmapFromDrawable(drawable);
		}
		if (mBitmap == null) {
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		// For a 200x120 content area the radius is 60. With a 4 px border, imageRadius is 56.
		float radius = Math.min(width, height) / 2f;
		float imageRadius = radius - mBorderWidth;

		if (imageRadius > 0) {
			// Scales the picture to cover the circle's square and centres it there.
			float side = imageRadius * 2;
			// With side 112 and a 400x200 bitmap, scale = max(0.28, 0.56) = 0.56, giving 224x112.
			// The excess width lies outside the circle and is not drawn.
			float scale = Math.max(side / mBitmap.getWidth(),
					side / mBitmap.getHeight());
			mShaderMatrix.reset();
			mShaderMatrix.setScale(scale, scale);
			mShaderMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2f, cy
					- mBitmap.getHeight() * scale / 2f);
			BitmapShader shader = new BitmapShader(mBitmap,
					Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(mShaderMatrix);
			mBitmapPaint.setShader(shader);
			canvas.drawCircle(cx, cy, imageRadius, mBitmapPaint);
		}
		if (mBorderWidth > 0) {
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStrokeWidth(mBorderWidth);
			// A stroke is centred on its path, so moving in by half the width puts the ring
			// between radius - width and radius. With radius 60 and width 4 the path is at 58,
			// covering 56 to 60, and it meets the picture's edge at 56.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}

	/**
	 * 把drawable转成bitmap
	 * 
	 * @param drawable
	 * @return null when the drawable has no size to draw at
	 */
	private Bitmap getBitmapFromDrawable(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// A colour or shape has no size of its own: it is drawn at the view's size.
		if (w <= 0 || h <= 0) {
			// This fallback takes the whole view size, padding included.
			w = getWidth();
			h = getHeight();
		}
		if (w <= 0 || h <= 0) {
			return null;
		}
		// The bitmap is rendered once at this size; a later resize of the view does not render the
		// same drawable again.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}

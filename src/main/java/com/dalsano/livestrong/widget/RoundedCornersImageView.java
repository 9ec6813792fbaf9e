/*
 * Image view that clips its drawing to a rectangle with rounded corners. The radius comes from a
 * layout attribute or, in code-built views, 10dp converted to pixels.
 */
package com.dalsano.livestrong.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.dalsano.R;

public class RoundedCornersImageView extends ImageView {
	float radiusdp = 10.0f;
	float radius;

	public RoundedCornersImageView(Context context, AttributeSet attrs) {
		super(context, attrs);


		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersImageView, 0, 0);
		radius = attributes.getDimension(R.styleable.RoundedCornersImageView_radius, radiusdp);
		attributes.recycle();
	}

	public RoundedCornersImageView(Context context) {
		super(context);
		Resources r = context.getResources();

		// On a display with density 2, 10dp becomes 20 pixels.
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radiusdp, r.getDisplayMetrics());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Stretches the image to fill the whole view, so the clip shape covers it edge to edge.
		setScaleType(ScaleType.FIT_XY);
		Path clipPath = new Path();
		int w = this.getWidth();
		int h = this.getHeight();
		clipPath.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
		// The clip must be set before super.onDraw, because it only affects drawing done after it.
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
	}
}

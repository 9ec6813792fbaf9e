package com.dalsano.livestrong.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dalsano.R;

/**
 * Draws the track, then the progress drawable cut to progress/max of the width.
 */
public class LivestrongProgressBar extends View {
	private int progress;
	private int max;
	private Drawable progressDrawable;
	private Drawable track;

	public LivestrongProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LivestrongProgressBar, 0, 0);
		progress = attributes.getInt(R.styleable.LivestrongProgressBar_progress, 0);
		max = attributes.getInt(R.styleable.LivestrongProgressBar_max, 100);
		progressDrawable = attributes.getDrawable(R.styleable.LivestrongProgressBar_progressDrawable);
		track = attributes.getDrawable(R.styleable.LivestrongProgressBar_track);
		attributes.recycle();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		if (track != null) {
			track.setBounds(0, 0, w, h);
			track.draw(canvas);
		}
		if (progressDrawable != null && max > 0) {
			canvas.save();
			canvas.clipRect(0, 0, w * progress / max, h);
			progressDrawable.setBounds(0, 0, w, h);
			progressDrawable.draw(canvas);
			canvas.restore();
		}
	}
}

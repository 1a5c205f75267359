/*
 * Draws a progress ring from one clamped integer. setProgress stores the value and invalidates.
 * onDraw then paints a full faint ring, an arc starting at the top with a sweep proportional to
 * the value, and the percentage centred inside. The three colour fields are protected so a
 * subclass can set them in its constructor, before the first draw.
 */
package com.zalbetia.view.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring showing an upload progress of 0..100 with the percentage in its middle, in the colours of
 * outgoing bubbles. DonutProgressTo is the same ring for incoming bubbles.
 */
public class DonutProgress extends View {
	/**
	 * Always within 0..100 once set through setProgress.
	 */
	private int progress = 0;
	protected int finishedColor = Color.WHITE;
	protected int unfinishedColor = Color.argb(0x60, 0xFF, 0xFF, 0xFF);
	protected int textColor = Color.WHITE;
	private Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public DonutProgress(Context context) {
		super(context);
		init();
	}

	public DonutProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(4 * density);
		textPaint.setTextSize(12 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setProgress(int progress) {
		// Values outside 0..100 are clamped.
		this.progress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (48 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
		// ring inside the view.
		float inset = ringPaint.getStrokeWidth() / 2;
		// The smaller side is used so the oval stays a circle in the top-left square even when the
		// view is not square.
		float size = Math.min(getWidth(), getHeight());
		rect.set(inset, inset, size - inset, size - inset);
		ringPaint.setColor(unfinishedColor);
		canvas.drawArc(rect, 0, 360, false, ringPaint);
		ringPaint.setColor(finishedColor);
		// Starts at -90 degrees (12 o'clock) and sweeps clockwise; e.g. progress 25 gives 25 * 360
		// / 100 = 90 degrees, a quarter ring.
		canvas.drawArc(rect, -90, progress * 360 / 100f, false, ringPaint);
		textPaint.setColor(textColor);
		// The ascent is negative, so subtracting half of descent plus ascent lowers the baseline
		// until the glyphs' vertical middle sits at the ring's centre.
		float y = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(progress + "%", size / 2, y, textPaint);
	}
}

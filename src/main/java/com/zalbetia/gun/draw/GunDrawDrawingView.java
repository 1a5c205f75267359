package com.zalbetia.gun.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * White canvas drawn on with the finger. Finished strokes are kept in a bitmap, so the view's
 * drawing cache gives back what was drawn. The eraser paints white.
 */
public class GunDrawDrawingView extends View {
	private Path drawPath = new Path();
	private Paint drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint canvasPaint = new Paint(Paint.DITHER_FLAG);
	private Bitmap canvasBitmap;
	private Canvas drawCanvas;
	private int paintColor = Color.BLACK;
	private float lastBrushSize;
	private boolean isErase = false;
	private boolean isDrawAble = true;

	public GunDrawDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		drawPaint.setColor(paintColor);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeJoin(Paint.Join.ROUND);
		drawPaint.setStrokeCap(Paint.Cap.ROUND);
		setBrushSize(10);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w <= 0 || h <= 0) {
			return;
		}
		// What was drawn so far is copied onto the new canvas.
		Bitmap oldBitmap = canvasBitmap;
		canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawCanvas = new Canvas(canvasBitmap);
		drawCanvas.drawColor(Color.WHITE);
		if (oldBitmap != null) {
			drawCanvas.drawBitmap(oldBitmap, 0, 0, canvasPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (canvasBitmap != null) {
			canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
		}
		canvas.drawPath(drawPath, drawPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isDrawAble || drawCanvas == null) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			drawPath.moveTo(x, y);
			// A tap without a move still leaves a dot.
			drawPath.lineTo(x + 0.1f, y);
			break;
		case MotionEvent.ACTION_MOVE:
			drawPath.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			drawPath.lineTo(x, y);
			drawCanvas.drawPath(drawPath, drawPaint);
			drawPath.reset();
			break;
		default:
			return false;
		}
		invalidate();
		return true;
	}

	public void setDrawAble(boolean isDrawAble) {
		this.isDrawAble = isDrawAble;
	}

	/** Takes a "#RRGGBB" colour; it applies to the pen, not the eraser. */
	public void setColor(String newColor) {
		paintColor = Color.parseColor(newColor);
		if (!isErase) {
			drawPaint.setColor(paintColor);
		}
	}

	/** Takes the size in dp. */
	public void setBrushSize(float newSize) {
		float pixelAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize,
				getResources().getDisplayMetrics());
		drawPaint.setStrokeWidth(pixelAmount);
	}

	public void setLastBrushSize(float lastSize) {
		lastBrushSize = lastSize;
	}

	public void setErase(boolean isErase) {
		this.isErase = isErase;
		drawPaint.setColor(isErase ? Color.WHITE : paintColor);
	}
}

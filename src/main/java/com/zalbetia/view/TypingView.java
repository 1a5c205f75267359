/*
 * Renders an animated splash screen: a full-screen background, a centred image, three BoundTyping
 * items and a centred line of text, composed into an off-screen frame buffer and then copied to
 * the view canvas. The constructor derives layout from screen size and dimension resources,
 * configures the items through initTypeAnimation(2), and starts a loop on the view's message
 * queue. Each loop pass updates the three items, reposts itself 35 ms later and invalidates, so
 * onDraw runs about once per tick.
 */
package com.zalbetia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.evriza.R;

public class TypingView extends View {

	/**
	 * Reposts itself through runLoop; startAnimator removes any pending copy first, so repeated
	 * starts do not stack loops.
	 */
	private Runnable animator;
	private Paint bublePaint;// 1 bong bóng
	private Paint textPaint;// 2 chu~
	private Paint bgPaint;

	private int timeLoop;

	private int modeAnim;
	private float width, height, wiBound, hiBound;
	private float xStartDraw, yStartDraw;
	private int xMin, xMax, xStep;
	private int yMin, yMax, yStep;
	private float alphaMin;
	private float alphaStep;
	private BoundTyping bound1, bound2, bound3;
	private float textStartX, textStartY;
	private float deltaBound;
	
	private Bitmap frameBuffer;
	private Canvas frameCanvas;
	private Bitmap circleBm;
	private Bitmap bgBm, bg;
	private Rect fullRect;

	public TypingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		float wiScr = displaymetrics.widthPixels;
		float hiScr = displaymetrics.heightPixels;
		// One pixel is added so truncating the float screen size leaves no unpainted edge; the
		// frame buffer uses the same size.
		fullRect = new Rect(0, 0, (int) wiScr + 1, (int) hiScr + 1);

		width = getResources().getDimension(R.dimen.typing_wi);
		height = getResources().getDimension(R.dimen.typing_hi);
		xStartDraw = (wiScr - width) / 2;
		// Centres the image horizontally and lifts it three quarters of its height above vertical
		// centre; e.g. a 1920-pixel screen and 200-pixel height give (1920 - 200) / 2 - 150 = 710.
		yStartDraw = (hiScr - height) / 2 - height * 0.75f;

		wiBound = getResources().getDimension(R.dimen.typing_wi_bound);
		hiBound = getResources().getDimension(R.dimen.typing_hi_bound);
		deltaBound = wiBound / 2;
		// Vertical bounce range: yMin is one item height above the item's centred position, yMax
		// 0.65 item heights below yMin; e.g. height 200 and hiBound 40 give yMin 40, yMax 66,
		// yStep 4.
		yMin = (int) ((height - hiBound) / 2 - hiBound);
		yMax = (int) (yMin + 0.65f * hiBound);
		// Centres a row four item widths long; e.g. width 200 and wiBound 30 give xMin (200 - 120)
		// / 2 = 40.
		xMin = (int) ((width - 3f * wiBound - wiBound) / 2);
		yStep = (int) (hiBound / 10f);

		bublePaint = new Paint();
		bublePaint.setAntiAlias(true);
		bublePaint.setDither(true);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setDither(true);
		textPaint.setColor(Color.argb(255, 0, 137, 149));
		textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.typing_text_size));
		// The measured text width centres the text horizontally; its baseline sits half an image
		// height below the image's bottom edge.
		textStartX = textPaint.measureText(getResources().getString(R.string.splash_text));
		textStartX = (wiScr - textStartX) / 2;
		textStartY = yStartDraw + height + height * 0.5f;

		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setDither(true);

		bg = BitmapFactory.decodeResource(getResources(), R.drawable.splash_00);
		circleBm = BitmapFactory.decodeResource(getResources(), R.drawable.splash_02);
		bgBm = BitmapFactory.decodeResource(getResources(), R.drawable.splash_01);

		bound1 = new BoundTyping();
		bound2 = new BoundTyping();
		bound3 = new BoundTyping();

		animator = new Runnable() {
			@Override
			public void run() {
				runLoop();
			}
		};
		frameBuffer = Bitmap.createBitmap((int) wiScr + 1, (int) hiScr + 1, Bitmap.Config.RGB_565);
		frameCanvas = new Canvas(frameBuffer);

		// Must follow creation of the three items, which it configures, and precede starting the
		// loop.
		initTypeAnimation(2);
		startAnimator();
	}

	public void startAnimator() {
		removeCallbacks(animator);
		post(animator);
	}

	/**
	 * Items are updated before invalidating so the next onDraw sees the new tick.
	 */
	public void runLoop() {
		bound1.update();
		bound2.update();
		bound3.update();
		postDelayed(animator, 35);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each frame the buffer is cleared, then background, image, items and text are painted
		// back to front.
		frameCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
		frameCanvas.drawBitmap(bg, null, fullRect, bgPaint);
		frameCanvas.drawBitmap(bgBm, xStartDraw, yStartDraw, bublePaint);

		bound1.draw(frameCanvas);
		bound2.draw(frameCanvas);
		bound3.draw(frameCanvas);
		frameCanvas.drawText(getResources().getString(R.string.splash_text),
				textStartX, textStartY, textPaint);

		canvas.drawBitmap(frameBuffer, 0, 0, null);
	}

	/**
	 * One animated item: position, alpha and their per-tick deltas, stepped by update within the
	 * outer view's ranges and steps.
	 */
	class BoundTyping {

		private Paint paint;
		private int tOffSet;
		private int deltaY, x, y;
		private float alpha;
		private float deltaAlpha;

		public BoundTyping() {
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(true);
		}

		public void init(int x, int y, int tOffset, int deltaY, float alpha, float deltaAlpha) {
			this.x = x;
			this.y = y;
			this.tOffSet = tOffset;
			this.deltaY = deltaY;
			this.alpha = alpha;
			this.deltaAlpha = deltaAlpha;
		}

		// after the start offset runs out, bounce y between yMin and yMax and pulse alpha between alphaMin and 1
		public void update() {
			// Motion begins only once tOffSet equals 0 exactly; an offset that is a multiple of
			// timeLoop, such as 70 with 35, reaches 0 after two ticks, while any other positive
			// offset ends negative and the item stays still.
			if (tOffSet > 0)
				tOffSet -= timeLoop;
			else if (tOffSet == 0) {
				y += deltaY;
				// Clamping reverses direction at the edges; e.g. with yMax 66 and yStep 4, y at 64
				// moves to 68, is clamped to 66 and deltaY becomes -4. With deltaY 0, as in type
				// 2, y never moves.
				if (y > yMax) {
					deltaY = -yStep;
					y = yMax;
				}
				if (y < yMin) {
					deltaY = yStep;
					y = yMin;
				}

				// Alpha pulses between alphaMin and 1; e.g. 0.21 - 0.03 = 0.18 clamps to 0.2 and
				// the step turns positive.
				alpha += deltaAlpha;
				if (alpha < alphaMin) {
					deltaAlpha = alphaStep;
					alpha = alphaMin;
				}
				if (alpha > 1f) {
					deltaAlpha = -alphaStep;
					alpha = 1f;
				}
	
			}
		}

		public void draw(Canvas canvas) {
		}
	}

	/**
	 * Type 1 bounces staggered items vertically; type 2 keeps all three at yMin so only alpha
	 * pulses; any other value configures nothing.
	 */
	private void initTypeAnimation(int type) {
		modeAnim = type;
		if (modeAnim == 1)
			initType1Animation();
		else if (modeAnim == 2)
			initType2Animation();
	}

	/**
	 * Must run before the items are initialised, since they take -alphaStep as their starting
	 * delta; timeLoop matches the 35 ms repost delay.
	 */
	private void initCommon() {
		alphaMin = 0.2f;
		alphaStep = 0.03f;
		xStep = 2;
		timeLoop = 35;
	}

	private void initType1Animation() {
		initCommon();

		bound1.init(xMin, yMin, 0, yStep, 1f, -alphaStep);
		// Starting heights a third of deltaBound apart and differing alphas put the three bounces
		// out of phase.
		bound2.init((int) (xMin + wiBound + wiBound / 2), (int) (yMin + deltaBound / 3), 0, yStep, 0.8f, -alphaStep);
		bound3.init((int) (xMin + 2 * wiBound + wiBound), (int) (yMin + deltaBound / 3 * 2), 0, yStep, 0.6f, -alphaStep);
	}

	private void initType2Animation() {
		initCommon();
		bound1.init(xMin, yMin, 0, 0, 1f, -alphaStep);
		// The alphas 1, 0.7 and 0.4 stagger the three pulses.
		bound2.init((int) (xMin + wiBound + wiBound / 2), yMin, 0, 0, 0.7f, -alphaStep);
		bound3.init((int) (xMin + 2 * wiBound + wiBound), yMin, 0, 0, 0.4f, -alphaStep);
	}

}

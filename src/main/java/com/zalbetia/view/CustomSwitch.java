package com.zalbetia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch of the settings screens. A tap on an enabled switch flips it and then calls
 * OnClickSwitch.onClick(), so the listener reads the new state with getIsCheck() and may put it
 * back with setCheck(). setCheck() and switchCheck() never call the listener.
 */
public class CustomSwitch extends View {

	public interface OnClickSwitch {
		void onClick();
	}

	private static final int COLOR_ON = Color.rgb(0x20, 0x93, 0xCD);
	private static final int COLOR_OFF = Color.rgb(0xBB, 0xBB, 0xBB);

	private boolean isCheck = false;
	private boolean isEnable = true;
	private OnClickSwitch onClickSwitch;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public CustomSwitch(Context context) {
		super(context);
		setClickable(true);
	}

	public CustomSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
		invalidate();
	}

	/** Flips the state like a tap but without calling the listener. */
	public void switchCheck() {
		setCheck(!isCheck);
	}

	public boolean getIsCheck() {
		return isCheck;
	}

	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
		invalidate();
	}

	public void setOnClickSwitch(OnClickSwitch onClickSwitch) {
		this.onClickSwitch = onClickSwitch;
	}

	@Override
	public boolean performClick() {
		if (isEnable) {
			isCheck = !isCheck;
			invalidate();
			if (onClickSwitch != null) {
				onClickSwitch.onClick();
			}
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float r = h / 2;
		paint.setColor(isCheck ? COLOR_ON : COLOR_OFF);
		paint.setAlpha(isEnable ? 255 : 110);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(Color.WHITE);
		paint.setAlpha(isEnable ? 255 : 180);
		canvas.drawCircle(isCheck ? w - r : r, r, r - 3, paint);
	}
}

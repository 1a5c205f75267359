/*
 * Generic titled dialog with a body text and up to two labelled buttons. Both constructors inflate
 * the layout and find the views, so setContent, setNegative and setPositive can be called any time
 * after construction. Tapping the outer form closes the dialog only while isCancelable is true,
 * and setCancelable keeps that flag in step with the platform setting.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.evriza.R;

public class MDialog extends Dialog {

	private TextView tvContent;
	private TextView btnNegative;
	private TextView btnPositive;
	/**
	 * Read by the outer-form tap handler; it is true by default, so a new dialog closes when the
	 * form is tapped.
	 */
	private boolean isCancelable = true;

	public MDialog(Context context, String title) {
		super(context, R.style.Theme_Dialog);
		setContentView(R.layout.dialog);
		View vForm = findViewById(R.id.v_form);
		vForm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCancelable) {
					dismiss();
				}

			}
		});
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
		// Setting even a null listener makes the view clickable, so taps on it are consumed by
		// this view instead of being passed up to its parents.
		findViewById(R.id.v_dialog).setOnClickListener(null);
		tvContent = (TextView) findViewById(R.id.tv_content);
		btnNegative = (TextView) findViewById(R.id.btn_negative);
		btnPositive = (TextView) findViewById(R.id.btn_positive);
	}

	public MDialog(Context context, String title, String content,
			boolean isHasOneButton) {
		this(context, title);
		setContent(content);
		// With one button, only the positive button remains; its label and handler still come from
		// setPositive.
		if (isHasOneButton) {
			btnNegative.setVisibility(View.GONE);
		}
	}

	public void setContent(String content) {
		tvContent.setText(content);
	}

	/**
	 * The listener, if any, runs before dismiss; passing null gives a button that only closes the
	 * dialog.
	 */
	public void setNegative(String label, final BtnDialogListener listener) {
		btnNegative.setText(label);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick();
				}
				dismiss();

			}
		});
	}

	/**
	 * Same contract as setNegative: the optional listener runs first, then the dialog dismisses.
	 */
	public void setPositive(String label, final BtnDialogListener listener) {
		btnPositive.setText(label);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick();
				}
				dismiss();

			}
		});
	}

	/**
	 * Overridden so the outer-form tap follows the same rule as the back key; calling super alone
	 * would leave the tap handler still dismissing.
	 */
	@Override
	public void setCancelable(boolean isCancelable) {
		super.setCancelable(isCancelable);
		this.isCancelable = isCancelable;
	}

	/**
	 * Also used by EmailDialog and OkDialog for their button callbacks.
	 */
	public interface BtnDialogListener {
		public void onClick();
	}

}

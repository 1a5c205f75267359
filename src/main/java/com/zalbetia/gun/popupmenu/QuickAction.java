package com.zalbetia.gun.popupmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Small popup menu shown under an anchor view. Items are laid out in a column (or a row when
 * built with LinearLayout.HORIZONTAL, i.e. 0); a tap reports the item's position and id to the
 * listener and closes the menu.
 */
public class QuickAction extends PopupWindow {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private Context mContext;
	private LinearLayout mTrack;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener;

	public QuickAction(Context context) {
		this(context, LinearLayout.VERTICAL);
	}

	public QuickAction(Context context, int orientation) {
		super(context);
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation);
		setContentView(mTrack);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background is needed for a touch outside to close the popup.
		setBackgroundDrawable(new ColorDrawable(Color.rgb(0x33, 0x33, 0x33)));
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem action) {
		final int pos = actionItems.size();
		final int actionId = action.getActionId();
		actionItems.add(action);

		int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		TextView tvTitle = new TextView(mContext);
		tvTitle.setText(action.getTitle());
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setPadding(padding * 2, padding, padding * 2, padding);
		tvTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				dismiss();
			}
		});
		mTrack.addView(tvTitle);
	}

	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void show(View anchor) {
		showAsDropDown(anchor);
	}
}

package com.zalbetia.view.theme;

import android.graphics.drawable.StateListDrawable;

import com.zalbetia.common.Common;
import com.zalbetia.common.Constant;
import com.zalbetia.common.ThemeCommon;

/**
 * Background of an incoming message bubble: the chosen bubble style, or in group chats a style
 * picked from the sender's id so that members are told apart.
 */
public class CusBubbleChatToSelector extends StateListDrawable {

	public CusBubbleChatToSelector() {
		init(ThemeCommon.bubbleToId, ThemeCommon.bubbleTo2Id);
	}

	public CusBubbleChatToSelector(int groupFromId) {
		int index = Math.abs(groupFromId % Constant.BubbleId.to1Size);
		init(Constant.BubbleId.to1[index], Constant.BubbleId.to2[index]);
	}

	private void init(int normalId, int pressedId) {
		addState(new int[] { android.R.attr.state_pressed },
				Common.context.getResources().getDrawable(pressedId));
		addState(new int[] {}, Common.context.getResources().getDrawable(normalId));
	}
}

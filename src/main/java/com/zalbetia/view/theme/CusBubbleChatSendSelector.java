package com.zalbetia.view.theme;

import android.graphics.drawable.StateListDrawable;

import com.zalbetia.common.Common;
import com.zalbetia.common.ThemeCommon;

/**
 * Background of an outgoing message bubble in the chosen bubble style: the second drawable while
 * pressed, the first otherwise.
 */
public class CusBubbleChatSendSelector extends StateListDrawable {

	public CusBubbleChatSendSelector() {
		addState(new int[] { android.R.attr.state_pressed },
				Common.context.getResources().getDrawable(ThemeCommon.bubbleSend2Id));
		addState(new int[] {}, Common.context.getResources().getDrawable(ThemeCommon.bubbleSendId));
	}
}

/*
 * Shows a given string in a themed dialog with one text view.
 */
package com.zalbetia.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.evriza.R;

public class ViewDetailDialog extends Dialog{
	
	public ViewDetailDialog(Context context, String content) {
        super(context, R.style.Theme_Dialog);
        setContentView(R.layout.view_detail_dialog);
        TextView tvContent = (TextView) findViewById(R.id.tv_content);
        tvContent.setText(content);
	}
	
}

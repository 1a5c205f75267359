/*
 * Fills an intro page's title and summary from its "pos" argument, picking one of six string pairs
 * for positions 0 to 5. onCreateView binds both text views before it calls setSumary, so setSumary
 * depends on those views already existing.
 */
package com.zalbetia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evriza.R;

public class IntroduceSumaryFragment extends MFragment {

	private TextView tvSumary;
	private TextView tvTittle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.introduce_sumary_fragment, container, false);
		tvSumary = (TextView) v.findViewById(R.id.tv_sumary);
		tvTittle = (TextView) v.findViewById(R.id.tv_tittle);
		// Without arguments the text views keep what the layout gives them. With arguments but no
		// "pos" key, getInt returns 0 and the welcome pair is shown.
		Bundle bundle = getArguments();
		if(bundle != null){
			int pos = bundle.getInt("pos");
			setSumary(pos);
		}
		return v;
	}
	
	/**
	 * Public, but usable only after onCreateView has bound tvTittle and tvSumary and while the
	 * fragment is attached, since getResources needs a host. For example, pos 3 sets the
	 * power_full pair, while pos 6 or -1 falls to default and changes nothing.
	 */
	public void setSumary(int pos){
		switch (pos) {
		case 0:
			tvTittle.setText(getResources().getString(R.string.welcom_title));
			tvSumary.setText(getResources().getString(R.string.welcom_sum));
			break;
		case 1:
			tvTittle.setText(getResources().getString(R.string.free_title));
			tvSumary.setText(getResources().getString(R.string.free_sum));
			break;
		case 2:
			tvTittle.setText(getResources().getString(R.string.fast_title));
			tvSumary.setText(getResources().getString(R.string.fast_sum));
			break;
		case 3:
			tvTittle.setText(getResources().getString(R.string.power_full_title));
			tvSumary.setText(getResources().getString(R.string.power_full_sum));
			break;
		case 4:
			tvTittle.setText(getResources().getString(R.string.security_title));
			tvSumary.setText(getResources().getString(R.string.security_sum));
			break;
		case 5:
			tvTittle.setText(getResources().getString(R.string.connect_title));
			tvSumary.setText(getResources().getString(R.string.connect_sum));
			break;

		default:
			break;
		}
	}
}

/*
 * Renders file-browser rows showing a name, an optional summary, a checkbox and an icon chosen
 * from an integer type code. getView inflates a new row on every call and ignores the view it is
 * passed, so no state carries over from one row to another. For type 4 the icon is hidden and a
 * thumbnail is loaded from the file path through Utils instead. setFiles replaces the list and
 * redraws.
 */
package com.zalbetia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.CusFile;

import java.util.List;

@SuppressLint("InflateParams")
public class FileAdapter extends BaseAdapter {
	private List<CusFile> files;
	private LayoutInflater mInflater;
	private Context mContext;

	public FileAdapter(Context context, List<CusFile> files) {
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.files = files;
	}

	public int getCount() {
		return files.size();
	}

	public Object getItem(int position) {
		return files.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public void setFiles(List<CusFile> files) {
		this.files = files;
		notifyDataSetChanged();
	}

	@SuppressLint("ViewHolder")
	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		// A new row is inflated each time, so the visibility changes made for type 4 never need
		// undoing on other rows.
		view = mInflater.inflate(R.layout.row_cusfile, null);

		ViewHolder holder = new ViewHolder();
		holder.tvFileName = (TextView) view.findViewById(R.id.tv_file_name);
		holder.tvFileSum = (TextView) view.findViewById(R.id.tv_file_sum);
		holder.imFileType = (ImageView) view.findViewById(R.id.im_type_file);
		holder.cbSelect = (CheckBox) view.findViewById(R.id.cb_select);
		holder.imFile = (ImageView) view.findViewById(R.id.im_file);
		CusFile cusFile = files.get(position);
		holder.tvFileName.setText(cusFile.getName());
		// A size of zero or below hides the summary line entirely.
		if (cusFile.getSize() > 0) {
			holder.tvFileSum.setText(cusFile.getSum());
			holder.tvFileSum.setVisibility(View.VISIBLE);
		} else
			holder.tvFileSum.setVisibility(View.GONE);

		// The checkbox only mirrors the model; nothing in this adapter writes a click back to
		// CusFile.
		holder.cbSelect.setChecked(cusFile.isChecked());
		switch (cusFile.getType()) {
		case -1:
			holder.imFileType.setImageResource(R.drawable.type_back);
			break;
		case 1:
			holder.imFileType.setImageResource(R.drawable.type_folder);
			break;
		case 2:
			holder.imFileType.setImageResource(R.drawable.type_document);
			break;
		case 3:
			holder.imFileType.setImageResource(R.drawable.type_audio);
			break;
		case 4:
			holder.imFileType.setVisibility(View.GONE);
			holder.imFile.setVisibility(View.VISIBLE);
			Utils.displaySmallImageExplorer(mContext, "file:///" + cusFile.getPath(), holder.imFile);
			break;
		case 5:
			holder.imFileType.setImageResource(R.drawable.type_image);
			break;
		case 6:
			holder.imFileType.setImageResource(R.drawable.type_zip);
			break;
		default:
			holder.imFileType.setImageResource(R.drawable.type_other);
			break;
		}

		return view;
	}

	private class ViewHolder {
		ImageView imFileType, imFile;
		TextView tvFileName, tvFileSum;
		CheckBox cbSelect;
	}
}

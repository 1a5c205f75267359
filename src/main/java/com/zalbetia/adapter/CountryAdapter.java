/*
 * Binds a list of Country objects to list rows that show a flag, a name and a dial code. getView
 * reuses recycled rows through a ViewHolder kept in each row's tag, so every field is written on
 * each call to overwrite what the row showed before. The flag is loaded asynchronously by
 * Universal Image Loader from an assets path built from the country code. getCount, getItem,
 * getCountry and getView all index straight into the caller's list.
 */
package com.zalbetia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriza.R;
import com.zalbetia.database.model.Country;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CountryAdapter extends BaseAdapter {
    /**
     * The caller's list is kept by reference; every count and lookup reads it at call time.
     */
    private List<Country> lstCountries;
    private LayoutInflater mInflater;


    public CountryAdapter(Context context, List<Country> countries) {
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lstCountries = countries;
    }

    public int getCount() {
        return lstCountries.size();
    }

    public Object getItem(int position) {
        return lstCountries.get(position);
    }

    /**
     * The id is just the row position, so ids shift whenever the list order changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public Country getCountry(int position) {
        return lstCountries.get(position);
    }

    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Country country = lstCountries.get(position);
        View resultView;
        ViewHolder holder;
        // A null convertView means there is no recycled row, so one is inflated and its child
        // lookups are cached in a holder; otherwise the holder stored in the tag is reused.
        if (convertView == null) {
            resultView = mInflater.inflate(R.layout.row_country, null);
            holder = new ViewHolder();
            holder.imFlag = (ImageView) resultView.findViewById(R.id.im_flag);
            holder.tvName = (TextView) resultView.findViewById(R.id.et_name);
            holder.tvDialCode = (TextView) resultView.findViewById(R.id.tv_dial_code);

            resultView.setTag(holder);
        } else {
            resultView = convertView;
            holder = (ViewHolder) resultView.getTag();
        }
        //**set flag
        String code = country.getCode();
        if (code != null) {
            ImageLoader.getInstance().displayImage(
                    "assets://flags/" + code.toLowerCase() + ".png",
                    holder.imFlag);
        } else {
            // Cancelling first keeps a still-pending load for this recycled ImageView from
            // painting an old flag after it has been cleared.
            ImageLoader.getInstance().cancelDisplayTask(holder.imFlag);
            holder.imFlag.setImageDrawable(null);
        }

        //*** set name
        String name = country.getName();
        // A null name or dial code clears whatever text the recycled row last showed.
        if (name != null) {
            holder.tvName.setText(name);
        } else {
            holder.tvName.setText("");
        }

        //** set phonenum
        String phonecode = country.getDialCode();
        if(phonecode != null) {
            holder.tvDialCode.setText(phonecode);
        } else {
            holder.tvDialCode.setText("");
        }
        return resultView;
    }


    /**
     * Caches the three child views of one row so a recycled row needs no findViewById calls.
     */
    private class ViewHolder {
        ImageView imFlag;
        TextView tvName;
        TextView tvDialCode;
    }

}

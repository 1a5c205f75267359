/*
 * Lists the countries from Utils.getListCountry and returns the tapped one to the caller,
 * narrowing the list as the user types. Each text change builds a filtered list from the full list
 * and swaps in a new adapter. The click listener reads from whichever adapter is current, so the
 * returned country matches the tapped row.
 */
package com.zalbetia.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.adapter.CountryAdapter;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Country;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Country picker. Returns the tapped Country as the Parcelable extra "country"; the search box
 * filters by name or dial code.
 */
public class ChooseCountryCodeActivity extends CusActionbarActivity {

	/**
	 * Full list, left unchanged by search; every filter pass starts from it.
	 */
	private List<Country> countries;
	private CountryAdapter adapter;
	private ListView lvCountry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_country_code);
		initActionbar();

		countries = Utils.getListCountry(this);
		lvCountry = (ListView) findViewById(R.id.lv_country);
		adapter = new CountryAdapter(this, countries);
		lvCountry.setAdapter(adapter);
		lvCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				// Reads the adapter field at click time, so after a search the position refers to
				// the filtered list.
				data.putExtra("country", adapter.getCountry(position));
				setResult(RESULT_OK, data);
				finish();
			}
		});

		EditText etSearch = (EditText) findViewById(R.id.et_search);
		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Lowercased in the default locale, the same way search lowercases each name.
				search(s.toString().trim().toLowerCase(Locale.getDefault()));
			}
		});
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.choose_country);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * A fresh adapter over the matches, so positions keep pointing at the shown countries.
	 */
	private void search(String text) {
		List<Country> result = new ArrayList<Country>();
		for (Country country : countries) {
			// The dial code is matched as typed, so "44" matches any dial code containing 44; an
			// empty query matches every country.
			if (country.getName().toLowerCase(Locale.getDefault()).contains(text)
					|| country.getDialCode().contains(text)) {
				result.add(country);
			}
		}
		adapter = new CountryAdapter(this, result);
		lvCountry.setAdapter(adapter);
	}
}

/*
 * Lets the user pick a full-screen background image for the profile given by the userId extra, and
 * stores it in that user's Personal record. The starting theme is found in a set order. First the
 * edited user's stored theme, then the stored theme of Common.userId, and otherwise the bg_00
 * asset. This lookup runs in onCreate and again once the theme list is built. The list of asset
 * paths is built through DataHandler callbacks. Tapping a row only previews it, and the set button
 * writes the choice and finishes with RESULT_OK.
 */
package com.zalbetia.activity.personal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.adapter.ListThemeAdapter;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.Common;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.LocalImageLoader;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Personal;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class BackGroundActivity extends CusActionbarActivity implements CallBack, ListThemeAdapter.ThemeClickListener{

	private ListView mListView;
	private ListThemeAdapter mAdapter;
	/**
	 * Asset URIs of all selectable backgrounds, in the same order as the adapter rows; null until
	 * doLoadTheme runs.
	 */
	private List<String> themeList;
	/**
	 * Profile being edited, read from the userId extra; stays 0 without the extra, and then
	 * nothing is read from or written to the database.
	 */
	private int mUserId = 0;
	/**
	 * Currently chosen asset URI; changed by list taps, by the theme lookup and by the
	 * use-app-theme menu item, but stored only when the set button is pressed.
	 */
	private String themeSelected;
	
	private ImageView imvBackground;
	
	/**
	 * Action tag passed as params[0] to DataHandler so doWork and end can tell which job they are
	 * handling.
	 */
	private static String LOAD_THEME = "load_theme";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_background);
		
		imvBackground = (ImageView) findViewById(R.id.imv_background);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.pick_background));
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.app_color));
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			mUserId = bundle.getInt("userId");
		}
		// Default kept when neither the edited user nor the current user has a stored theme.
		themeSelected = "assets://theme_fullscreens/bg_00.jpg";
		if(mUserId > 0){
			UserHandler profileHandler = UserHandler.getInstance(getBaseContext());
			Personal personal = profileHandler.getPersonalByUserId(mUserId);
			// A missing record and a record with a null theme are both treated as no theme, which
			// falls through to the current user's theme.
			if(personal == null || personal.getTheme() == null){
				Personal mPersonal = profileHandler.getPersonalByUserId(Common.userId);
				if(mPersonal == null || mPersonal.getTheme() == null){
					
				}else{
					themeSelected = mPersonal.getTheme();
					setBackground(themeSelected);
					setSelection();
				}
			}else{
				themeSelected = personal.getTheme();
				//load theme
				setBackground(themeSelected);
				setSelection();
			}
			
		}
		// doneLoadTheme repeats the lookup above so the matching row can be marked once the list
		// and adapter exist.
		loadTheme();
		
		View btnSetTheme = findViewById(R.id.btn_set_theme);
		btnSetTheme.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(themeSelected != null){
					// Stores only for a positive user id: updates the existing Personal row, or
					// inserts a new one carrying the user id and the theme.
					if(mUserId > 0){
						UserHandler profileHandler = UserHandler.getInstance(getBaseContext());
						Personal personal = profileHandler.getPersonalByUserId(mUserId);
						if(personal != null){
							personal.setTheme(themeSelected);
							profileHandler.updatePersonal(personal);
						}else{
							personal = new Personal();
							personal.setTheme(themeSelected);
							personal.setUserId(mUserId);
							profileHandler.insertPersonal(personal);
						}
						
						Toast.makeText(BackGroundActivity.this, getString(R.string.set_theme_successfully), Toast.LENGTH_LONG).show();
					}
					
					// When the edited profile is the current user's own, the cached
					// Common.mPersonal is updated too, so the in-memory copy matches the database.
					if(mUserId == Common.userId){
						//change theme for myself
						if(Common.mPersonal != null ){
							Common.mPersonal.setTheme(themeSelected);
						}
					}
					
				}
				
				// RESULT_OK is returned in every case, including when mUserId is 0 and nothing was
				// stored.
				Intent returnIntent = new Intent();
				setResult(Activity.RESULT_OK,returnIntent);
				finish();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_theme_app, menu);
		
		// The menu_more item is hidden when the edited profile is the current user's own.
		if(mUserId == Common.userId){
			menu.findItem(R.id.menu_more).setVisible(false);
		}
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		// Clears this user's stored theme by setting it to null, then previews the current user's
		// theme; if that user has none, the preview and selection stay as they were.
		case R.id.menu_use_app_theme: {
			UserHandler profileHandler = UserHandler.getInstance(getBaseContext());
			Personal personal = profileHandler.getPersonalByUserId(mUserId);
			if(personal != null){
				personal.setTheme(null);
				profileHandler.updatePersonal(personal);
			}
			
			Personal mPersonal = profileHandler.getPersonalByUserId(Common.userId);
			if(mPersonal == null || mPersonal.getTheme() == null){
				
			}else{
				themeSelected = mPersonal.getTheme();
				setBackground(themeSelected);
				setSelection();
			}
			
			Toast.makeText(this, getString(R.string.use_app_theme), Toast.LENGTH_LONG).show();
			break;
		}
		}
		return true;
	}
	
	private void loadTheme(){
		Object[] params = new Object[1];
		params[0] = LOAD_THEME;
		DataHandler dataHandler = new DataHandler(this, this);
		dataHandler.execute(params);
	}
	
	private void doLoadTheme(){
		themeList = new ArrayList<String>();
		String theme = "";
		themeList = new ArrayList<String>();
		// Builds 19 paths, bg_00 to bg_18; indexes below 10 get a leading zero, e.g. i = 7 gives
		// bg_07.jpg and i = 12 gives bg_12.jpg.
		for(int i = 0; i <= 18; i++){
			if(i < 10){
				theme = "assets://theme_fullscreens/bg_0" + i + ".jpg";
			}else {
				theme = "assets://theme_fullscreens/bg_" + i + ".jpg";
			}
			themeList.add(theme);
		}
	}
	
	private void doneLoadTheme(){
		mListView = (ListView) findViewById(R.id.list_theme);
		// The adapter is created only here, after themeList is filled; setSelection uses mAdapter,
		// mListView and themeList together.
		mAdapter = new ListThemeAdapter(getBaseContext(), themeList, this);
		mListView.setAdapter(mAdapter);
		
		if(mUserId > 0){
			
			UserHandler profileHandler = UserHandler.getInstance(getBaseContext());
			Personal personal = profileHandler.getPersonalByUserId(mUserId);
			if(personal == null || personal.getTheme() == null){
				Personal mPersonal = profileHandler.getPersonalByUserId(Common.userId);
				if(mPersonal == null || mPersonal.getTheme() == null){
					
				}else{
					themeSelected = mPersonal.getTheme();
					setBackground(themeSelected);
					setSelection();
				}
			}else{
				themeSelected = personal.getTheme();
				//load theme
				setBackground(themeSelected);
				if(themeList != null && themeList.size() > 0){
					setSelection();
				}
				
			}
		}
	}
	
	@Override
	public void start() {

	}

	@Override
	public void doWork(Object... params) {
		String strAction = (String) params[0];
		if(strAction.equals(LOAD_THEME)){
			doLoadTheme();
		}
	}

	@Override
	public void end(Object[] params) {
		String strAction = (String) params[0];
		if(strAction.equals(LOAD_THEME)){
			doneLoadTheme();
		}
	}
	
	@Override
	public void onThemeSelect(String theme) {
		themeSelected = theme;
		if(imvBackground != null){
			setBackground(theme);
		}
	}
	
	public void setBackground(String theme) {
		Log.i("TAG", "set theme: " + theme);
		// The background changes only in onLoadingComplete, so failed or cancelled loads leave the
		// current image in place.
		LocalImageLoader.getInstance_2().loadImage(theme, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String arg0, View arg1) {
			}

			@Override
			public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
			}

			@Override
			public void onLoadingComplete(String arg0, View arg1,
					Bitmap loadedImage) {
				if(loadedImage != null){
					Log.i("TAG", "set theme successfully");
					// Scales the bitmap to Common.screenSize, ignoring aspect ratio and without
					// filtering, then marks it to repeat in both directions.
					BitmapDrawable tileBitmap = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadedImage, Common.screenSize.x, Common.screenSize.y, false));
					tileBitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					imvBackground.setImageDrawable(tileBitmap);
				}
				
			}

			@Override
			public void onLoadingCancelled(String arg0, View arg1) {
			}
		});
	}
	
	/**
	 * Marks the first row whose path equals themeSelected and scrolls the list to it; with no
	 * match nothing changes, and any exception is only printed.
	 */
	private void setSelection(){
		try{
			for(String theme : themeList){
				if (themeSelected.equals(theme)){
					mAdapter.setItemSelected(themeList.indexOf(theme));
					mListView.setSelection(themeList.indexOf(theme));
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}

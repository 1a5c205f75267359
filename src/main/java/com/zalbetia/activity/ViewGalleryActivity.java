/*
 * Shows a swipeable full-screen gallery of photo URLs passed in as one semicolon-separated string,
 * with an "n/total" title that follows the selected page. The action bar hides itself after two
 * seconds unless hideBottom has toggled it first. The download menu item hands the current photo's
 * URL and a local path to a DataHandler. start shows a progress dialog, doWork calls
 * ViewPhotoActivity.doDownloadFile, and end dismisses the dialog and calls doneDownloadFile.
 */
package com.zalbetia.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.evriza.R;
import com.zalbetia.activity.more.ViewPhotoActivity;
import com.zalbetia.adapter.GalleryAdapter;
import com.zalbetia.common.CallBack;
import com.zalbetia.common.DataHandler;
import com.zalbetia.common.Utils;
import com.zalbetia.view.ImageViewTouchViewPager;

public class ViewGalleryActivity extends SherlockFragmentActivity implements
	CallBack {
    /**
     * position is the page to open on; currentPosition tracks the page shown and stays 0 until
     * onPageSelected updates it.
     */
    private int position;
    private int currentPosition;
    private ImageViewTouchViewPager pager;
    private GalleryAdapter adapter;
    private String strPhotos;
    private String[] photos;
    /**
     * Set by hideBottom so the timer's onFinish leaves the bar as the user left it.
     */
    private boolean isClicked = false;
    private ProgressDialog prLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.view_gallery);

	Bundle extras = getIntent().getExtras();
	if (extras != null) {
	    position = extras.getInt("position");
	    strPhotos = extras.getString("list_photo");
	} else if (savedInstanceState != null) {
	    position = savedInstanceState.getInt("position");
	    strPhotos = savedInstanceState.getString("list_photo");
	}

	final ActionBar actionBar = getSupportActionBar();
	actionBar.setBackgroundDrawable(getResources().getDrawable(
		R.drawable.ab_bg_black));
	actionBar.setDisplayHomeAsUpEnabled(true);
	actionBar.setDisplayShowHomeEnabled(false);

	// Splitting "a.jpg;b.jpg" gives two photos and a starting title of 1/2.
	photos = strPhotos.split(";");

	actionBar.setTitle((currentPosition + 1) + "/" + photos.length);

	pager = (ImageViewTouchViewPager) findViewById(R.id.pager);
	pager.setOnPageSelectedListener(new ImageViewTouchViewPager.OnPageSelectedListener() {
	    @Override
	    public void onPageSelected(int position) {
		currentPosition = position;
		actionBar.setTitle((currentPosition + 1) + "/" + photos.length);
	    }
	});
	adapter = new GalleryAdapter(getSupportFragmentManager(), photos);

	pager.setAdapter(adapter);
	pager.setCurrentItem(position);

	// hide the action bar after two seconds unless the user has toggled it
	CountDownTimer timer = new CountDownTimer(2000, 1000) {
	    @Override
	    public void onTick(long millisUntilFinished) {
	    }

	    @Override
	    public void onFinish() {
		if (!isClicked) {
		    getSupportActionBar().hide();
		}
	    }

	};

	timer.start();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putInt("position", position);
    }

    public void hideBottom() {
	isClicked = true;
	boolean isShowing = getSupportActionBar().isShowing();
	if (isShowing) {
	    getSupportActionBar().hide();
	} else {
	    getSupportActionBar().show();
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	getSupportMenuInflater().inflate(R.menu.menu_view_photo, menu);

	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case android.R.id.home:
	    onBackPressed();
	    break;

	// Home and download consume the event and return true; other items go to the superclass.
	case R.id.menu_download:
	    downloadFile();
	    break;

	default:
	    return super.onOptionsItemSelected(item);
	}

	return true;
    }

    private void downloadFile() {
	Object[] params = new Object[] { photos[currentPosition] };

	// Empty entries, such as the one between two adjacent semicolons, start no download.
	if (params[0] != null && ((String) params[0]).length() > 0) {
	    String filename = System.currentTimeMillis() + ".jpg";
	    String[] slice = ((String) params[0]).split("/");
	    if (slice.length > 0) {
		filename = slice[slice.length - 1];
	    }

	    if (!filename.endsWith(".jpg")) {
		filename += ".jpg";
	    }

	    // localPath is passed with the task params so each download keeps its own path.
	    String localPath = Utils.getAppSubDirectory(this, "picture") + "/"
		    + filename;
	    DataHandler handler = new DataHandler(this, this);
	    handler.execute(new Object[] { params[0], localPath });
	}
    }

    @Override
    public void start() {
	// ProgressDialog.show already displays the dialog; it can be cancelled by the user, and end
	// dismisses it.
	prLoading = ProgressDialog.show(this, "", getString(R.string.loading));
	prLoading.setCancelable(true);
	prLoading.show();
    }

    @Override
    public void doWork(Object... params) {
	ViewPhotoActivity.doDownloadFile(this, (String) params[0], (String) params[1]);
    }

    @Override
    public void end(Object[] params) {
	prLoading.dismiss();

	ViewPhotoActivity.doneDownloadFile(this, (String) params[0], (String) params[1]);
    }
}

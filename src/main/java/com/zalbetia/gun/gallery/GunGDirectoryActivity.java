/*
 * Shows the photos of the directory that the gallery screen stored in
 * GunGCommon.mDirectorySelected as a grid, and handles their checkbox and content taps through the
 * adapter listener. Checking a photo updates the directory's selected count and toggles it in the
 * adapter, refusing new picks once GunGCommon.numSelected reaches GunGConfig.NUM_IMAGE_SEND_MAX.
 * Tapping a photo opens a preview. Finishing after setting GunGCommon.isSendClicked hands control
 * back to the gallery screen, which then returns the selection.
 */
package com.zalbetia.gun.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.activity.more.ReviewPhotoActivity;
import com.zalbetia.common.Common;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

@SuppressWarnings("deprecation")
public class GunGDirectoryActivity extends CusActionbarActivity implements GunGPhotoAdapter.GunGPhotoAdapterListener {

  private GridView             gvGalery;

  private TextView             tvActionbarTitle;
  private TextView             tvNumSelected;

  private View                 btnOk;

  private GunGDirectory        mDirectory;
  private GunGPhotoAdapter     mAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gung_directory);

    // Set by the gallery screen's item click and reset to null in its onCreate; without a
    // directory there is nothing to show, so the screen closes.
    mDirectory = GunGCommon.mDirectorySelected;
    if (mDirectory == null) {
      finish();
      return;
    }

    // INIT COMPONENTS
    initActionbar();
    // Runs after initActionbar, which looks up the tvActionbarTitle that this call fills with the
    // directory name.
    setComponentView();
    setViewListener();

    mAdapter = new GunGPhotoAdapter(getBaseContext(), mDirectory.getListImage(),this);
    gvGalery.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Refreshes the count when coming back, for example from the photo preview.
    tvNumSelected.setText(GunGCommon.numSelected + " " + getString(R.string.selected));
  }

  private void initActionbar() {
    final ActionBar mActionBar = getSupportActionBar();
    mActionBar.setDisplayShowTitleEnabled(false);
    mActionBar.setDisplayHomeAsUpEnabled(false);
    mActionBar.setDisplayShowHomeEnabled(false);

    mActionBar.setDisplayShowCustomEnabled(true);
    mActionBar.setCustomView(R.layout.actionbar_left);

    tvActionbarTitle = (TextView) findViewById(R.id.tv_title);

    View btnHome = findViewById(R.id.btn_home);
    View btnOk = findViewById(R.id.btn_menu_right);
    btnOk.setVisibility(View.VISIBLE);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // the gallery screen sends the selection when it resumes
        GunGCommon.isSendClicked = true;
        finish();
      }
    });
    btnHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  private void setComponentView() {
    btnOk = findViewById(R.id.btn_ok);
    
    tvNumSelected = (TextView) findViewById(R.id.tv_numselected);
    if (mDirectory.getName() != null) tvActionbarTitle.setText(mDirectory.getName());
    gvGalery = (GridView) findViewById(R.id.gv_galery);
    if (GunGCommon.mode == GunGConfig.MODE_SELECT_ONE) {
      tvNumSelected.setVisibility(View.GONE);
      btnOk.setVisibility(View.INVISIBLE);
    }
  }

  private void setViewListener() {
    gvGalery.setOnScrollListener(new PauseOnScrollListener(Common.imageLoader, false, false, null));
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // the gallery screen sends the selection when it resumes
        GunGCommon.isSendClicked = true;
        finish();
      }
    });
  }

  @Override
  public void onContentClick(int position) {
    String filePath = mDirectory.getPathImage(position);

    Intent intent = new Intent(this, ReviewPhotoActivity.class);
    // The preview gets the same file both as a file URI and as a plain path.
    intent.putExtra("path_ext", "file:///" + filePath);
    intent.putExtra("path", filePath);
    startActivity(intent);
  }

  @Override
  public void onCheckboxClick(int position) {
    // check number image send
    if (GunGCommon.numSelected == GunGConfig.NUM_IMAGE_SEND_MAX && !mAdapter.isSelected(position)) {
      // Only new picks are blocked at the limit: with 10 of 10 selected, tapping an eleventh photo
      // shows this toast, while unchecking one of the ten still goes through.
      Toast.makeText(getBaseContext(), R.string.max_image_select, Toast.LENGTH_LONG).show();
    } else {
      // The count is adjusted from isSelected before selectImage is called, so it sees the photo's
      // state prior to this tap; selectImage must stay after this check.
      if (!mAdapter.isSelected(position)) {
        // increase number image selected
        mDirectory.setNumImageSelected(mDirectory.getNumImageSelected() + 1);

        if (GunGCommon.mode == GunGConfig.MODE_SELECT_ONE) {
          // In single mode the first pick ends the choice; finish does not return early, so
          // selectImage below still runs.
          GunGCommon.isSendClicked = true;
          finish();
        }
      } else
        mDirectory.setNumImageSelected(mDirectory.getNumImageSelected() - 1);

      mAdapter.selectImage(position);
    }

    tvNumSelected.setText(GunGCommon.numSelected + " " + getString(R.string.selected));
  }
}

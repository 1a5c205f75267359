/*
 * Lists device images from MediaStore grouped into directories by parent folder, shows the
 * directories in a grid and returns the photos the user selected to the caller. onCreate reads the
 * selection mode from the "mode" extra and resets the static GunGCommon state; tapping a directory
 * stores it in GunGCommon.mDirectorySelected and opens GunGDirectoryActivity. When that screen
 * finishes with isSendClicked set, onResume calls onButtonSendClick, which collects every selected
 * photo across all directories and finishes with RESULT_OK and a "listImageSelected" extra, or
 * RESULT_CANCELED when the count is zero.
 */
package com.zalbetia.gun.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.view.dialog.MDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressWarnings("deprecation")
public class GunGGalleryActivity extends CusActionbarActivity {

  private GridView               gvGalery;

  private TextView               tvNumSelected;

  private View                   btnOk;

  private GunGDirectoryAdapter   mAdapter;

  private ArrayList<GunGDirectory> mDirectories;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.gung_gallery);

    // Mode must be set before setComponentView, which hides the count and send button in single
    // mode; the resets clear the count, flag and chosen directory left from an earlier use of the
    // gallery.
    GunGCommon.mode = getIntent().getIntExtra("mode", GunGConfig.MODE_SELECT_MULTI);
    GunGCommon.mDirectorySelected = null;
    GunGCommon.numSelected = 0;
    GunGCommon.isSendClicked = false;

    // INIT COMPONENTS
    initActionbar();
    // Runs after initActionbar because it hides btnOk, which initActionbar looks up.
    setComponentView();
    setViewListener();

    // INIT DATA
    mDirectories = getListDirectory();
    mAdapter = new GunGDirectoryAdapter(getBaseContext(), mDirectories);
    gvGalery.setAdapter(mAdapter);
    mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onResume() {
    super.onResume();

    // the directory screen asked to send the selection
    if (GunGCommon.isSendClicked)
      onButtonSendClick();

    // Redraws the count text and the directory grid after returning from the directory screen.
    tvNumSelected.setText(GunGCommon.numSelected + " " + getString(R.string.selected));
    if (mAdapter != null)
      mAdapter.notifyDataSetChanged();
  }

  @Override
  public void onBackPressed() {
    // With a selection pending, the user must confirm; confirming zeroes the count and calls
    // onBackPressed again, which then takes the finishing branch.
    if (GunGCommon.numSelected > 0) {
      MDialog dialog = new MDialog(this, getString(R.string.warning));
      dialog.setContent(getString(R.string.discard_image_select, GunGCommon.numSelected));
      dialog.setNegative(getString(R.string.cancel), null);
      dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {
        @Override
        public void onClick() {
          GunGCommon.numSelected = 0;
          onBackPressed();
        }
      });
      dialog.show();
    } else {
      finish();
      super.onBackPressed();
    }
  }

  private void initActionbar() {
    final ActionBar mActionBar = getSupportActionBar();
    mActionBar.setDisplayShowTitleEnabled(false);
    mActionBar.setDisplayHomeAsUpEnabled(false);
    mActionBar.setDisplayShowHomeEnabled(false);

    mActionBar.setDisplayShowCustomEnabled(true);
    mActionBar.setCustomView(R.layout.actionbar_left);

    TextView tvActionbarTitle = (TextView) findViewById(R.id.tv_title);
    tvActionbarTitle.setText(R.string.app_gallery);

    btnOk = findViewById(R.id.btn_menu_right);
    btnOk.setVisibility(View.VISIBLE);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        onButtonSendClick();
      }
    });
    View btnHome = findViewById(R.id.btn_home);
    btnHome.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
  }

  private void setComponentView() {
    tvNumSelected = (TextView) findViewById(R.id.tv_numselected);
    gvGalery = (GridView) findViewById(R.id.gv_galery);
    if (GunGCommon.mode == GunGConfig.MODE_SELECT_ONE) {
      tvNumSelected.setVisibility(View.GONE);
      if (btnOk != null)
        btnOk.setVisibility(View.INVISIBLE);
    }
  }

  private void setViewListener() {
    gvGalery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        Intent intent = new Intent(getBaseContext(), GunGDirectoryActivity.class);
        // Handed over through static state rather than the intent; GunGDirectoryActivity reads it
        // in onCreate.
        GunGCommon.mDirectorySelected = (GunGDirectory) mAdapter.getItem(pos);
        startActivity(intent);
      }
    });
  }

  private ArrayList<GunGDirectory> getListDirectory() {
    final ArrayList<GunGDirectory> directoryList = new ArrayList<GunGDirectory>();
    final HashMap<String, GunGDirectory> hashMap = new HashMap<String, GunGDirectory>();
    Cursor cursor = null;
    try {
      String[] projection = { MediaStore.Images.ImageColumns.DISPLAY_NAME, MediaStore.Images.ImageColumns.DATA,
          BaseColumns._ID, MediaStore.Images.ImageColumns.DATE_ADDED };

      // Newest images first, so the first image seen for a directory sets that directory's date to
      // its newest image.
      cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,
          MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");

      // A missing cursor yields null rather than an empty list.
      if (cursor == null)
        return null;

      while (cursor.moveToNext()) {
        String imageName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
        String imagePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        String imageDate = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

        String parentPath = getParentPath(imagePath);
        String parentName = getParentName(imagePath);

        // parentPath is null when the file no longer exists on disk, so such images are skipped; a
        // null DATA column lands in the "Other" group.
        if(parentPath != null){
          GunGDirectory mDirectory = hashMap.get(parentPath);
          if (mDirectory == null) {
            mDirectory = new GunGDirectory();
            mDirectory.setPath(parentPath);
            mDirectory.setName(parentName);
            mDirectory.setDate(imageDate);
            hashMap.put(parentPath, mDirectory);
          }
          GunGPhoto mImage = new GunGPhoto();
          mImage.setPath(imagePath);
          mImage.setName(imageName);
          mImage.setSelected(false);
          mDirectory.addImage(mImage);
        }
      }
      // Copied only after the loop, so an exception mid-loop leaves the list empty rather than
      // partial; the HashMap order is arbitrary, hence the sort below.
      directoryList.addAll(hashMap.values());

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (cursor != null)
        cursor.close();
    }

    return softDirectory(directoryList);
  }

  public static ArrayList<GunGDirectory> softDirectory(ArrayList<GunGDirectory> mList) {
    Collections.sort(mList, new Comparator<GunGDirectory>() {
      @Override
      public int compare(GunGDirectory f1, GunGDirectory f2) {
        // Reverse string order of the stored dates, for example "200" before "100", putting the
        // directory with the later date string first.
        return f2.getDate().compareTo(f1.getDate());
      }
    });
    return mList;
  }

  private String getParentPath(String path) {
    // Null paths are grouped under "Other"; a path whose file is missing gives null, which makes
    // getListDirectory skip the image.
    String parentPath = null;
    if (path == null)
      parentPath = "Other";
    else {
      final File mFile = new File(path);
      if (mFile.exists()) {
        parentPath = mFile.getParent();
      }
    }
    return parentPath;
  }

  private String getParentName(String path) {
    String parentName = null;
    if (path == null)
      parentName = "Other";
    else {
      final File mFile = new File(path);
      if (mFile.exists()) {
        // Uses the folder's own name, for example Camera for /sdcard/DCIM/Camera/a.jpg.
        parentName = mFile.getParentFile().getName();
      } else {
        String tmp = path.substring(0, path.lastIndexOf("/"));
        if(tmp.indexOf("/") > 0){
          parentName = tmp.substring(path.lastIndexOf("/"));
        }else{
          parentName = "Other";
        }
      }
    }
    return parentName;
  }
  
  public void onButtonSendClick(){
    // Cleared first so a later onResume does not send again.
    GunGCommon.isSendClicked = false;
    final Intent intent = new Intent();
    // Relies on GunGCommon.numSelected rather than the photos' flags to decide between a result
    // and a cancel.
    if (GunGCommon.numSelected > 0) {
      ArrayList<GunGPhoto> listImageSelected = new ArrayList<GunGPhoto>();
      for (GunGDirectory mDirectory : mDirectories) {
        for (GunGPhoto mImage : mDirectory.getListImage()) {
          if (mImage.isSelected())
            listImageSelected.add(mImage);
        }
      }
      intent.putExtra("listImageSelected", listImageSelected);
      setResult(RESULT_OK, intent);
    } else {
      setResult(RESULT_CANCELED);
    }
    finish();
  }
}

/*
 * Lets the user set their avatar from the gallery or the camera and then crop it in
 * CropImageActivity. Tapping the avatar while online opens a small menu. Library starts a request
 * of type ACTION_CHOOSE_PICTURE, and Camera writes to picturePath under ACTION_CAPTURE_PICTURE.
 * Both requests then start ACTION_CROP_PICTURE. A background thread passes the crop to
 * ChangeAvatarUtil and stores the returned name on both the database contact and the UserManager
 * contact. The main thread then updates the image and sends a CHANGE_AVATAR local broadcast. The
 * back key does nothing, so the Next button is the only shown way out, and it opens HomeActivity.
 */
package com.zalbetia.activity.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.Toast;

import com.evriza.R;
import com.zalbetia.activity.CusActionbarActivity;
import com.zalbetia.activity.HomeActivity;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.model.Contact;
import com.zalbetia.util.ChangeAvatarUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.holoeverywhere.widget.ProgressBar;

public class ChooseAvatarActivity extends CusActionbarActivity {

	/**
	 * Request codes used in onActivityResult to tell the three returning activities apart.
	 */
	private static final int ACTION_CHOOSE_PICTURE = 1;
	private static final int ACTION_CROP_PICTURE = 2;
	private static final int ACTION_CAPTURE_PICTURE = 3;

	private ImageView imAvatar;
	private View stubView;
	private ViewStub vStub;
	private ProgressBar progressBar;
	/**
	 * Path of the photo file the camera writes to. It is kept in the saved state so the capture
	 * and crop results can still find it after the activity is recreated.
	 */
	private String picturePath;
	
	/**
	 * Placeholder for loading, empty and failed images. onCreate replaces it with a
	 * gender-specific drawable when the user's sex is 1 or 2.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_contact_picture).showImageForEmptyUri(R.drawable.ic_contact_picture)
			.showImageOnFail(R.drawable.ic_contact_picture).build();
	/**
	 * Created with the activity on the main thread, so the runnable posted from the worker thread
	 * updates the views on the UI thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_avatar);
		if (savedInstanceState != null) {
			picturePath = savedInstanceState.getString("file_path");
		}
		
		imAvatar = (ImageView) findViewById(R.id.im_avatar);
		Contact myContact = Common.messageDb.getContactByUserId(Common.userId);
		if (myContact != null) {
			// A sex value of 2 selects ic_male and 1 selects ic_female. Any other value keeps
			// ic_contact_picture.
			if (myContact.getSex() == 2) {
				if (imAvatar != null) {
					imAvatar.setImageResource(R.drawable.ic_male);
				}
				mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_male)
						.showImageForEmptyUri(R.drawable.ic_male).showImageOnFail(R.drawable.ic_male).build();
			} else if (myContact.getSex() == 1) {
				if (imAvatar != null) {
					imAvatar.setImageResource(R.drawable.ic_female);
				}
				mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_female)
						.showImageForEmptyUri(R.drawable.ic_female).showImageOnFail(R.drawable.ic_female).build();
			}
		}

		View vAvatar = findViewById(R.id.v_avatar);
		vAvatar.setOnClickListener(this);
		progressBar = (ProgressBar) findViewById(R.id.pr_loading);
		vStub = (ViewStub) findViewById(R.id.v_stub);

		View btnNext = findViewById(R.id.btn_next);
		btnNext.setOnClickListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("file_path", picturePath);
	}

	/**
	 * Left empty so the back key cannot leave this screen.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == ACTION_CHOOSE_PICTURE) {
				// If the path cannot be resolved, the result is dropped without any message.
				Uri selectedImageUri = data.getData();
				String filepath;
				try {
					filepath = Utils.getPath(this, selectedImageUri);
				} catch (Exception e) {
					return;
				}
				File imgFile = new File(filepath);
				// The decode only checks that the file is a readable image. If the file does not
				// exist, this check is skipped and the crop screen is still started with that
				// path.
				if (imgFile.exists()) {
					Bitmap myBitmap = null;
					try {
						myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					} catch (OutOfMemoryError e) {
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = false;
							// RGB_565 uses 2 bytes per pixel instead of 4, so the retry after an
							// OutOfMemoryError needs about half the memory.
							options.inPreferredConfig = Bitmap.Config.RGB_565;
							options.inDither = true;
							myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
						} catch (OutOfMemoryError e1) {
							e1.printStackTrace();
							Toast.makeText(this, getResources().getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();
						}
					}
					if (myBitmap == null) {
						Toast.makeText(this, getResources().getString(R.string.invalid_file_format), Toast.LENGTH_LONG)
								.show();
						return;
					}
				}
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("photo_path", filepath);
				startActivityForResult(intent, ACTION_CROP_PICTURE);
			} else if (requestCode == ACTION_CROP_PICTURE) {
				progressBar.setVisibility(View.VISIBLE);
				// Missing crop extras default to 0.
				final String filepath = data.getStringExtra("photo_path");
				final int x = data.getIntExtra("crop_x", 0);
				final int y = data.getIntExtra("crop_y", 0);
				final int width = data.getIntExtra("crop_width", 0);
				final int height = data.getIntExtra("crop_height", 0);
				
				Thread thread = new Thread() {
					@Override
					public void run() {
						// The avatar change and the database writes run off the main thread, and
						// the source photo is deleted afterwards.
						final String smallAvatar = ChangeAvatarUtil.simpleChange(Common.userId, filepath, width, height, x, y);
						Utils.deleteFile(ChooseAvatarActivity.this, filepath);
						
						Contact myContact = Common.messageDb.getContactByUserId(Common.userId);
						if (myContact != null && smallAvatar != null) {
							myContact.setAvatarSmall(smallAvatar);
							// The large avatar name is the small one with ".150.jpg" appended. For
							// example, "abc" becomes "abc.150.jpg".
							myContact.setAvatar(smallAvatar + ".150.jpg");
							Common.messageDb.updateContact(myContact);
						}
						// The cached UserManager contact is updated as well, so screens that read
						// from memory also see the new avatar.
						Contact contact = UserManager.getInstance().getContactByUserId(Common.userId, false);
						if(contact != null && smallAvatar != null){
							contact.setAvatarSmall(smallAvatar);
							contact.setAvatar(smallAvatar + ".150.jpg");
						}
						
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.GONE);
								// When smallAvatar is null the image loader gets an empty URI, so
								// mOptions shows the placeholder drawable.
								String avatarBig = "";
								if (smallAvatar != null) {
									avatarBig = smallAvatar + ".150.jpg";
								}
								if (imAvatar != null) {
									ImageLoader.getInstance().displayImage(avatarBig, imAvatar, mOptions);
								}
								if (smallAvatar != null) {
									Utils.reportMessage(ChooseAvatarActivity.this, getString(R.string.avatar_uploaded));
								}

								// The broadcast is sent even when the change failed, and in that
								// case its file_path extra is null.
								Intent intentNotify = new Intent(Notify.CHANGE_AVATAR.getValue());
								intentNotify.putExtra("file_path", smallAvatar);
								LocalBroadcastManager.getInstance(ChooseAvatarActivity.this).sendBroadcast(intentNotify);
							}
						});
					}
				};
				thread.start();
				
			} else if (requestCode == ACTION_CAPTURE_PICTURE) {
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("photo_path", picturePath);
				startActivityForResult(intent, ACTION_CROP_PICTURE);
			}
		}else{
			if(requestCode == ACTION_CROP_PICTURE){
				// A cancelled crop deletes picturePath, the file the camera wrote.
				Utils.deleteFile(this, picturePath);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v_avatar:
			if (Utils.checkNetwork(getBaseContext())) {
				// The menu stub is inflated only once. Later taps only show it again, because
				// setVisibility on a ViewStub that has already been inflated applies to the
				// inflated view.
				if (stubView == null) {
					stubView = vStub.inflate();
					stubView.setOnClickListener(this);
					View vLibrary = stubView.findViewById(R.id.v_library);
					vLibrary.setOnClickListener(this);
					View vCamera = stubView.findViewById(R.id.v_camera);
					vCamera.setOnClickListener(this);
					View vRemove = stubView.findViewById(R.id.v_remove);
					// The Remove option is hidden on this screen.
					vRemove.setVisibility(View.GONE);
					View vCancel = stubView.findViewById(R.id.v_cancel);
					vCancel.setOnClickListener(this);
				} else {
					vStub.setVisibility(View.VISIBLE);
				}
			} else {
				Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.v_library:
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, ACTION_CHOOSE_PICTURE);
			vStub.setVisibility(View.GONE);
			break;
		case R.id.v_camera:
			// The photo is named after the current time in milliseconds inside the app's picture
			// folder. Its path is stored before the camera starts, so it is still known when the
			// capture result arrives.
			File file = new File(Utils.getAppSubDirectory(this, "picture"), System.currentTimeMillis() + ".jpg");
			picturePath = file.getPath();
			Intent takePictureintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(takePictureintent, ACTION_CAPTURE_PICTURE);

			vStub.setVisibility(View.GONE);
			break;
		case R.id.v_cancel:
			vStub.setVisibility(View.GONE);
			break;
		case R.id.btn_next:
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			break;
		default:
			break;
		}
	}
}

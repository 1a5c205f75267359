/*
 * Lets the signed-in user view and edit their own profile: name, status message, gender, birthday
 * and avatar, plus a path into creating or changing a password. The profile starts from the cached
 * or stored Contact and is shown in the views. Edits are tracked in editType and sent to the
 * server as packets through PacketSenderThread. Server replies arrive as local broadcasts, and
 * updateInfoReceiver and updatePasswordReceiver apply them to the contact, the database and the
 * UI. Avatar changes chain several startActivityForResult calls (pick or capture, then crop) and
 * finish on a worker thread that posts back through handler.
 */
package com.zalbetia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.activity.more.CropImageActivity;
import com.zalbetia.business.UserManager;
import com.zalbetia.common.Common;
import com.zalbetia.common.LocalImageLoader;
import com.zalbetia.common.Notify;
import com.zalbetia.common.Utils;
import com.zalbetia.database.handler.UserHandler;
import com.zalbetia.database.model.Contact;
import com.zalbetia.database.model.Personal;
import com.zalbetia.database.model.User;
import com.zalbetia.network.connect.PacketSenderThread;
import com.zalbetia.network.packet.Packet;
import com.zalbetia.network.packet.ServiceType;
import com.zalbetia.util.ChangeAvatarUtil;
import com.zalbetia.view.dialog.AvatarDialog;
import com.zalbetia.view.dialog.MDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.DatePicker;
import org.holoeverywhere.widget.ProgressBar;

/**
 * Acts as its own click listener for the avatar area, birthday label and change-password button,
 * and as the text watcher for the status field only.
 */
public class InfoActivity extends CusActionbarActivity implements View.OnClickListener, TextWatcher {

    private ImageView imAvatar;
    private TextView tvPhone;
    private EditText etName, etStatus;
    private RadioGroup radioGroup;
    private RadioButton rbMale, rbFeMale;
    /**
     * Gender code: 1 is female and 2 is what the save button stores for male; every value other
     * than 1 is drawn as male.
     */
    private int sex;
    /**
     * Last values read from the name and status fields on save, or loaded in onCreate;
     * updateUserInfo sends these, and the success broadcast writes them into myContact.
     */
    private String fullname, mind;
    /**
     * Birthday in milliseconds; the contact stores seconds, so it is multiplied by 1000 on load
     * and divided by 1000 when written back.
     */
    private long lBirthday;
    /**
     * Both are registered with LocalBroadcastManager in onCreate and removed in onDestroy.
     */
    private BroadcastReceiver updateInfoReceiver, updatePasswordReceiver;
    private ActionBar mActionBar;
    private TextView tvBirthday;
    private View stubView;
    /**
     * The signed-in user's own contact; it is mutated in place and written back through
     * Common.messageDb.updateContact after server replies.
     */
    private Contact myContact;
    private ProgressBar progressBar;
    private ViewStub vStub;
    /**
     * Avatar display options picked by gender in onCreate; used after a crop to show the new
     * avatar with the matching placeholder.
     */
    private DisplayImageOptions mOptions;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * avatar worker thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set to 1 by status text, gender or birthday changes, set to 2 by removePicture, and set back
     * to 0 by reset() and after every UPDATE_USER_INFO reply; onBackPressed reverts the fields
     * while it is above 0.
     */
    private int editType = 0;
    // 0-khong co gi thay doi
    // 1-name, status, sex, birthday
    // 2- remove picture

    private static final int ACTION_CHOOSE_PICTURE = 1;
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int ACTION_CROP_PICTURE = 2;
    private static final int ACTION_CAPTURE_PICTURE = 3;

    /**
     * Request codes handled in onActivityResult by reloading the contact from the database;
     * nothing in this class starts an activity with them.
     */
    private static final int EDIT_NAME = 50;
    private static final int EDIT_STATUS = 51;

    /**
     * -1 means no birthday is known yet; the birthday click then falls back to today's date for
     * the picker.
     */
    private int mYear = -1, mMonth = -1, mDay = -1;
    /**
     * Target file for a camera capture; it is kept across recreation via onSaveInstanceState so
     * the capture result can still be handed to the crop screen.
     */
    private String picturePath = "";
    /**
     * Set by the image-loading listener in displayAvatar: true only when a small avatar bitmap
     * actually loaded.
     */
    boolean hasAvatar = false;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before initActionbar and setComponentView, because both look
        // up views by id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        initActionbar();
        setComponentView();
        // The gender listener is attached before the radio buttons are checked below, so that
        // checking them fires it and sets editType to 1.
        setListenerView();

        if (savedInstanceState != null) {
            // Restores the camera target path if the activity was recreated while another activity
            // was open.
            picturePath = savedInstanceState.getString("file_path");
        }

        // Tries the in-memory user cache first and falls back to the message database when the
        // cache has no entry.
        myContact = UserManager.getInstance().getContactByUserId(Common.userId, false);
        if (myContact == null) {
            myContact = Common.messageDb.getContactByUserId(Common.userId);
        }
        // The phone number comes from private preferences, not from the contact, and is shown with
        // a leading plus sign.
        SharedPreferences p = getSharedPreferences("com.evriza.preference", MODE_PRIVATE);
        String phoneNumber = p.getString("com.evriza.phone_number_extra", "");
        if(phoneNumber != null){
            tvPhone.setText("+"+phoneNumber);
        }
        fullname = myContact.getFullName();
        etName.setText(fullname);

        sex = myContact.getSex();
        // 1 selects the female placeholder and radio button; every other value, including 0,
        // selects male.
        if (sex == 1) {
            mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_female).showImageOnFail(R.drawable.ic_female)
                    .cacheInMemory(true).cacheOnDisk(true).build();

            rbFeMale.setChecked(true);
            rbMale.setChecked(false);

        } else {
            mOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_male).showImageOnFail(R.drawable.ic_male)
                    .cacheInMemory(true).cacheOnDisk(true).build();
            rbFeMale.setChecked(false);
            rbMale.setChecked(true);
        }

        mind = myContact.getStatusMessage();

        if (mind != null) {
            etStatus.setText(mind);
        }
        // Setting the status text fires afterTextChanged and checking a radio button fires the
        // gender listener, and both set editType to 1; resetting it here marks the freshly loaded
        // profile as unchanged.
        editType = 0;

        etStatus.requestFocus();
        // Moves the cursor after the last character of the status.
        etStatus.setSelection(etStatus.getText().length()); //set cursor to end of line

        displayAvatar();

        // Converts stored seconds to milliseconds; a stored value of 0 or less leaves the label
        // untouched and the picker fields at -1.
        lBirthday = myContact.getBirthday() * 1000L;

        if (lBirthday > 0) {
            Date date = new Date(lBirthday);
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            String strBirthday = format.format(date);
            tvBirthday.setTextColor(Color.BLACK);
            tvBirthday.setText(strBirthday);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            mYear = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which matches what the date picker expects.
            mMonth = calendar.get(Calendar.MONTH);
            mDay = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // Listens for server replies to the info update and the password check.
        registerReceiver();
        setBackground();
    }

    /**
     * Replaces the standard action bar with a custom layout whose left button goes back and whose
     * right button saves the profile.
     */
    private void initActionbar() {
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setCustomView(R.layout.actionbar_left);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.account_info);
        View btnHome = findViewById(R.id.btn_home);
        btnHome.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Goes through the activity's own onBackPressed, so unsaved edits are reverted
                // first instead of closing the screen.
                onBackPressed();
            }
        });

        ImageButton btnSave = (ImageButton) findViewById(R.id.btn_menu_right);
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Without a network connection only a toast is shown and no field is read or sent.
                if (Utils.checkNetwork(getBaseContext())) {
                    Utils.hideKeyboard(InfoActivity.this);
                    // Maps the checked radio button to a gender code before saving: male becomes 2
                    // and anything else becomes 1.
                    if (radioGroup.getCheckedRadioButtonId() == R.id.rdb_male) {
                            sex = 2;
                            myContact.setSex(2);
                    } else {
                            sex = 1;
                            myContact.setSex(1);
                    }
                    fullname = etName.getText().toString().trim();
                    mind = etStatus.getText().toString().trim();
                    // The name is trimmed before the length check, so " A " becomes "A" with
                    // length 1 and is rejected without sending anything.
                    if (fullname.length() < 2) {
                        Utils.reportMessage(getBaseContext(), getString(R.string.name_too_short));
                    } else {
                        updateUserInfo();
                        // Redraws the avatar because the placeholder depends on the gender that
                        // was just set on the contact.
                        displayAvatar();
                    }
                } else {
                    Toast.makeText(getBaseContext(), R.string.no_connection, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Looks up the views and attaches the click and text listeners; the name field gets no text
     * watcher, so only status edits mark the form changed.
     */
    private void setComponentView() {
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        etName = (EditText) findViewById(R.id.et_name);
        radioGroup = (RadioGroup) findViewById(R.id.rg_gender);
        rbMale = (RadioButton) findViewById(R.id.rdb_male);
        rbFeMale = (RadioButton) findViewById(R.id.rdb_female);
        etStatus = (EditText) findViewById(R.id.et_status);
        // Only status changes reach afterTextChanged and set editType.
        etStatus.addTextChangedListener(this);
        imAvatar = (ImageView) findViewById(R.id.im_avatar);
        View vAvatar = findViewById(R.id.v_avatar);
        vAvatar.setOnClickListener(this);
        tvBirthday = (TextView) findViewById(R.id.tv_birthday);
        tvBirthday.setOnClickListener(this);
        View vChangePass = findViewById(R.id.btn_change_pass);
        vChangePass.setOnClickListener(this);
        vStub = (ViewStub) findViewById(R.id.v_stub);
        progressBar = (ProgressBar) findViewById(R.id.pr_loading);
    }

    /**
     * Any gender change marks the form as edited and refreshes the options menu.
     */
    private void setListenerView() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                editType = 1;
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the two local broadcast registrations made in onCreate.
        unregisterReceiver();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the camera target path; onCreate reads it back under the same key.
        outState.putString("file_path", picturePath);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == ACTION_CHOOSE_PICTURE) {
                // Get the URI of the selected file
                final Uri uri = data.getData();

                String filepath;
                try {
                    // Resolves the content URI to a file path; if resolving throws, the result is
                    // dropped without any message.
                    filepath = Utils.getPath(InfoActivity.this, uri);
                } catch (Exception e) {
                    return;
                }

                File imgFile = new File(filepath);

                // When the resolved file exists, it is decoded once as a check that it is a
                // readable image. When the file does not exist, the check is skipped and the path
                // still goes to the crop screen.
                if (imgFile.exists()) {

                    Bitmap myBitmap = null;
                    try {
                        myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    } catch (OutOfMemoryError e) {
                        try {
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            // The retry after running out of memory decodes with RGB_565, which
                            // uses 2 bytes per pixel instead of 4 for ARGB_8888.
                            bounds.inJustDecodeBounds = false;
                            bounds.inPreferredConfig = Bitmap.Config.RGB_565;
                            bounds.inDither = true;
                            myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), bounds);
                        } catch (OutOfMemoryError e1) {

                            e1.printStackTrace();
                            Toast.makeText(InfoActivity.this, getResources().getString(R.string.out_of_memory), Toast.LENGTH_LONG).show();

                        }
                    }
                    // A null bitmap means the decode failed (bad format, or both attempts ran out
                    // of memory), so the flow stops before cropping.
                    if (myBitmap == null) {
                        Toast.makeText(InfoActivity.this, getResources().getString(R.string.invalid_file_format), Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent mIntent = new Intent(InfoActivity.this, CropImageActivity.class);
                mIntent.putExtra("photo_path", filepath);
                InfoActivity.this.startActivityForResult(mIntent, ACTION_CROP_PICTURE);

            } else if (requestCode == ACTION_CROP_PICTURE) {
                // The progress bar stays visible until the worker thread posts back to the UI
                // thread.
                progressBar.setVisibility(View.VISIBLE);
                final String filepath = data.getStringExtra("photo_path");
                // The crop rectangle comes back as extras and defaults to 0 when an extra is
                // missing.
                final int cropX = data.getIntExtra("crop_x", 0);
                final int cropY = data.getIntExtra("crop_y", 0);
                final int cropWidth = data.getIntExtra("crop_width", 0);
                final int cropHeight = data.getIntExtra("crop_height", 0);
                // simpleChange runs off the UI thread; its result is then handed back to the UI
                // through handler.
                Thread thread = new Thread() {
                    public void run() {
                        final String smallAvatar = ChangeAvatarUtil.simpleChange(Common.userId, filepath, cropWidth, cropHeight, cropX, cropY);
                        // Xoa file sau khi upload len server
                        Utils.deleteFile(InfoActivity.this, filepath);

                        // A null result means the change failed: the contact is left as it was,
                        // but the UI is still refreshed and a CHANGE_AVATAR broadcast is still
                        // sent, carrying null as the path.
                        if (smallAvatar != null) {
                            Packet packet = new Packet(ServiceType.USER_CHANGE_INFO_NOTIFY);
                            PacketSenderThread.getInstance().send(packet);
                            // The full avatar name is built from the small one; for example, a
                            // small avatar "a" gives "a.150.jpg".
                            String avatar = smallAvatar + ".150.jpg";
                            if (myContact != null) {
                                myContact.setAvatar(avatar);
                                myContact.setAvatarSmall(smallAvatar);
                                Common.messageDb.updateContact(myContact);                               
                            }
                        } 
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                // Both image caches are cleared so that a cached copy of the old
                                // picture is not shown when the avatar is redisplayed.
                                ImageLoader.getInstance().clearDiskCache();
                                ImageLoader.getInstance().clearMemoryCache();
                                ImageLoader.getInstance().displayImage(myContact.getAvatar(), imAvatar, mOptions);
                                Intent intent = new Intent(Notify.CHANGE_AVATAR.getValue());
                                intent.putExtra("file_path", smallAvatar);
                                // Tells other screens in the app that the avatar changed, passing
                                // the new small avatar name.
                                LocalBroadcastManager.getInstance(InfoActivity.this).sendBroadcast(intent);
                            }
                        });
                    }

                };
                thread.start();

            } else if (requestCode == ACTION_CAPTURE_PICTURE) {

                // The camera already wrote the photo to picturePath, which was chosen in
                // onTakePhotoClick, so that path goes straight to the crop screen.
                Intent mIntent = new Intent(InfoActivity.this, CropImageActivity.class);
                mIntent.putExtra("photo_path", picturePath);
                InfoActivity.this.startActivityForResult(mIntent, ACTION_CROP_PICTURE);
            } else if (requestCode == EDIT_NAME || requestCode == EDIT_STATUS) {
                // Reloads the contact from the database and refreshes the name and status fields
                // from it.
                myContact = Common.messageDb.getContactByUserId(Common.userId);
                if (myContact != null) {
                    etName.setText(myContact.getFullName());
                    String status = myContact.getStatusMessage();
                    if (status != null) {
                        etStatus.setText(status);
                    }
                }
            }

        } else if (requestCode == ACTION_CROP_PICTURE) {
            // remove file nếu chọn ảnh, cắt ảnh không thành công
            Utils.deleteFile(InfoActivity.this, picturePath);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret = super.dispatchTouchEvent(event);
        View view = getCurrentFocus();
        if (view != null) {
            int[] scrcoords = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen coordinate into the focused view's parent coordinates. For
            // example, with the view at screen x 100 and left 20, a raw x of 90 gives 90 + 20 -
            // 100 = 10, which is below 20 and therefore outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];
            if (event.getAction() == MotionEvent.ACTION_UP && (x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y > view.getBottom())) {
                Utils.hideKeyboard(this);
                // reset sets editType back to 0 without restoring any text, so a later back press
                // leaves the screen.
                reset();
                invalidateOptionsMenu();
            }
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // While edits are pending, back restores name and status from myContact and stays on the
        // screen; only a second back with nothing pending leaves.
        if (editType > 0) {
            etStatus.setText(myContact.getStatusMessage());
            etName.setText(myContact.getFullName());
            reset();
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
            // The receivers are also unregistered here, as the screen is being left.
            unregisterReceiver();

        }
    }

    @Override
    public void onClick(View v) {
        // Handles the avatar area (choose, take or remove a photo), the birthday label (date
        // picker) and the change-password button (server check).
        switch (v.getId()) {
            case R.id.v_avatar:
                AvatarDialog dialog = new AvatarDialog(InfoActivity.this, new AvatarDialog.onAvatarDialogListener() {
                    @Override
                    public void onChoosePhotoClick() {
                        Intent choosePicIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        InfoActivity.this.startActivityForResult(choosePicIntent, ACTION_CHOOSE_PICTURE);
                    }

                    @Override
                    public void onTakePhotoClick() {
                        // A timestamp file name gives each capture its own file; the path is
                        // stored before the camera starts so the result can find it.
                        File picsDir = Utils.getAppSubDirectory(InfoActivity.this, "picture");
                        File targetFile = new File(picsDir, System.currentTimeMillis() + ".jpg");
                        picturePath = targetFile.getPath();

                        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(targetFile));
                        InfoActivity.this.startActivityForResult(intent, ACTION_CAPTURE_PICTURE);
                    }

                    @Override
                    public void onRemovePhotoClick() {
                        MDialog dialog = new MDialog(InfoActivity.this, getString(R.string.warning));
                        dialog.setContent(getString(R.string.remove_avatar));
                        dialog.setNegative(getString(R.string.cancel), null);
                        dialog.setPositive(getString(R.string.ok), new MDialog.BtnDialogListener() {

                            @Override
                            public void onClick() {
                                // Removal only starts after the user confirms in the warning
                                // dialog.
                                InfoActivity.this.removePicture();
                            }
                        });
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                });
                dialog.show();
                break;

            case R.id.tv_birthday:
                // User clicked the Birthday button
                Calendar calendar = Calendar.getInstance();
                // Get defautlt day, month, year to show on bachground of Date Picker
                if (mYear < 0)
                    mYear = calendar.get(Calendar.YEAR);
                // Any unset picker field falls back to today's value, so the picker opens on the
                // current date when no birthday is known.
                if (mMonth < 0)
                    mMonth = calendar.get(Calendar.MONTH);
                if (mDay < 0)
                    mDay = calendar.get(Calendar.DAY_OF_MONTH);

                // Set up a DatePickerDialog to pick date
                DatePickerDialog birthdayDialog = new DatePickerDialog(InfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker fields and editType are updated before the future-date check
                        // below, so a rejected date still becomes the picker's next start, while
                        // lBirthday and the label keep their previous values.
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                        editType = 1;
                        invalidateOptionsMenu();
                        // Builds a day/month/year label with a zero-padded day and month. For
                        // example, day 5 and month index 2 give "05/03/" followed by the year.
                        String strDate = String.valueOf(dayOfMonth);
                        String strMonth = String.valueOf(monthOfYear + 1);
                        if (dayOfMonth < 10) {
                            strDate = "0" + strDate;
                        }
                        if ((monthOfYear + 1) < 10) {
                            strMonth = "0" + strMonth;
                        }
                        Calendar calendar = Calendar.getInstance();
                        // Calendar keeps the current time of day, so lBirthday2 is the chosen date
                        // at the moment the date is picked, in milliseconds.
                        calendar.set(year, monthOfYear, dayOfMonth);
                        long lBirthday2 = calendar.getTimeInMillis();
                        String birthday = strDate + "/" + strMonth + "/" + year;
                        long nowTime = System.currentTimeMillis();
                        // Only dates earlier than now are accepted; a date at or after now shows
                        // an "invalid" toast.
                        if (nowTime > lBirthday2) {
                            lBirthday = lBirthday2;

                            tvBirthday.setTextColor(Color.parseColor("#000000"));

                            tvBirthday.setText(birthday);
                        } else {
                            Toast.makeText(getBaseContext(), getString(R.string.invalid), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, mYear, mMonth, mDay);

                birthdayDialog.show();
                break;
            case R.id.btn_change_pass:
                // The flag marks this screen as the one that asked, so updatePasswordReceiver only
                // reacts to replies when it is 1.
                Common.checkPassType = 1;
                showProgressDialog(R.string.loading);
                // The server's answer arrives as a CHECK_PASSWORD broadcast and decides whether to
                // create or to change the password.
                Packet packet = new Packet(ServiceType.CHECK_CAN_CREATE_PASSWORD);
                PacketSenderThread.getInstance().send(packet);
                break;

            default:
                break;
        }
    }

    /**
     * editType 2 makes the next UPDATE_USER_INFO reply be handled as an avatar removal; the
     * request only carries the deleteAvatar field.
     */
    private void removePicture() {
        editType = 2;
        vStub.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        Packet packet = new Packet(ServiceType.UPDATE_USER_INFO);
        packet.setField("deleteAvatar", 1);
        PacketSenderThread.getInstance().send(packet);

    }

    /**
     * Both receivers rely on the fields being set by earlier calls: updateInfoReceiver uses
     * editType and the last saved values, and updatePasswordReceiver uses Common.checkPassType.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Notify.UPDATE_USER_INFO.getValue());
        updateInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // A result_code of 1 is success; a missing code reads as 0 and is handled as a
                // failure.
                int r = intent.getIntExtra("result_code", 0);
                dismissProgressDialog();
                if (r == 1) {
                    Utils.reportMessage(InfoActivity.this, getString(R.string.update_userinfo_success));
                    etStatus.clearFocus();
                    etName.clearFocus();

                    // Writes the values sent by the last save back into the contact, storing the
                    // birthday in seconds, and persists it.
                    myContact.setBirthday(lBirthday / 1000);
                    myContact.setSex(sex);
                    myContact.setFullName(fullname);
                    myContact.setStatusMessage(mind);

                    Common.messageDb.updateContact(myContact);
                    // For a removal, the gender placeholder replaces the image and the avatar
                    // names are emptied; an empty path is broadcast so other screens drop the old
                    // picture.
                    if (editType == 2) {
                        if (myContact.getSex() == 1)
                            imAvatar.setImageResource(R.drawable.ic_female);
                        else
                            imAvatar.setImageResource(R.drawable.ic_male);
                        progressBar.setVisibility(View.GONE);

                        if (myContact != null) {
                            myContact.setAvatar("");
                            myContact.setAvatarSmall("");
                            Common.messageDb.updateContact(myContact);                           
                            Intent intent2 = new Intent(Notify.CHANGE_AVATAR.getValue());
                            intent2.putExtra("file_path", "");
                            LocalBroadcastManager.getInstance(InfoActivity.this).sendBroadcast(intent2);
                        }                 
                    }
                    etStatus.requestFocus();
                    etStatus.setSelection(etStatus.getText().length());// set cursor to end of line

                    try {
                        // Refreshes the cached user with the new name, gender and avatar; any
                        // exception from building or adding the user is caught and ignored.
                        User user = new User(Common.userId,
                                fullname,
                                myContact.getFullnameAscii(),
                                myContact.getAvatarSmall(),
                                myContact.getStatus(),
                                myContact.getLastVisitDate(),
                                sex);
                        UserManager.getInstance().addUser(user);
                    } catch (Exception e) {
                    }
                } else {
                    Utils.reportMessage(InfoActivity.this, getString(R.string.update_userinfo_fail));
                    progressBar.setVisibility(View.GONE);
                }

                // Each reply, success or failure, leaves the form marked as unchanged.
                editType = 0;
                invalidateOptionsMenu();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updateInfoReceiver, filter);

        IntentFilter filter2 = new IntentFilter(Notify.CHECK_PASSWORD.getValue());
        updatePasswordReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // Ignores password replies unless this screen started the check; 1 opens the
                // create-password screen and -1 the change-password screen, and any other code
                // only closes the progress dialog.
                if (Common.checkPassType == 1) {
                    dismissProgressDialog();
                    int r = intent.getIntExtra("result_code", 0);
                    if (r == 1) {
                        startActivity(new Intent(InfoActivity.this, CreatePasswordActivity.class));
                    } else if (r == -1) {
                        startActivity(new Intent(InfoActivity.this, ChangePassWordActivity.class));
                    }
                }

            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(updatePasswordReceiver, filter2);
    }

    /**
     * Removes both local receivers; it is called from onDestroy and when back leaves the screen.
     */
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updatePasswordReceiver);
    }

    // send updated name and mind to server through the socket
    private void updateUserInfo() {
        // Sends every profile field in one packet; the birthday goes out in milliseconds, and the
        // reply comes back through updateInfoReceiver.
        showProgressDialog(getString(R.string.loading));
        Packet packet = new Packet(ServiceType.UPDATE_USER_INFO);
        packet.setField("fullname", fullname);
        packet.setField("statusMessage", mind);
        packet.setField("sex", sex);
        packet.setField("birthday", lBirthday);

        PacketSenderThread.getInstance().send(packet);
    }

    /**
     * Loads the small avatar with a gender-based placeholder used while loading, for an empty URI
     * and on failure, and records in hasAvatar whether a bitmap loaded.
     */
    private void displayAvatar() {
        if (myContact != null) {
            DisplayImageOptions options;
            if (myContact.getSex() == 1) {//female
                options = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisk(true).showImageOnLoading(R.drawable.ic_female).showImageForEmptyUri(R.drawable.ic_female)
                        .showImageOnFail(R.drawable.ic_female).resetViewBeforeLoading(true).build();
            } else {//male
                options = new DisplayImageOptions.Builder().cacheInMemory(true)
                        .cacheOnDisk(true).showImageOnLoading(R.drawable.ic_male).showImageForEmptyUri(R.drawable.ic_male)
                        .showImageOnFail(R.drawable.ic_male).resetViewBeforeLoading(true).build();
            }
            ImageLoader.getInstance().displayImage(myContact.getAvatarSmall(), imAvatar, options);

            // A null small-avatar name means there is no avatar, so hasAvatar is cleared without a
            // listener.
            if (myContact.getAvatarSmall() != null) {
                ImageLoader.getInstance().displayImage(myContact.getAvatarSmall(),
                        imAvatar, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        hasAvatar = false;
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null)
                            hasAvatar = true;
                        else
                            hasAvatar = false;
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
            } else
                hasAvatar = false;

        }
    }

    @Override
    public void afterTextChanged(Editable edit) {
        // Any change to the status text marks the form edited and refreshes the options menu.
        editType = 1;
        invalidateOptionsMenu();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Clears the edit flag and focus only; the field contents are left as they are.
     */
    private void reset() {
        editType = 0;
        etName.clearFocus();
        etStatus.clearFocus();
    }

    /**
     * Loads the user's theme image, if one is stored, and shows it as the background of the theme
     * view.
     */
    public void setBackground() {
        UserHandler profileHandler = UserHandler.getInstance(getBaseContext());
        Personal personal = profileHandler.getPersonalByUserId(Common.userId);
        // set background
        if (personal != null && personal.getTheme() != null) {
            LocalImageLoader.getInstance_2().loadImage(personal.getTheme(), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) {
                        // The bitmap is scaled to the full screen size before being tiled, so each
                        // tile covers the whole screen.
                        BitmapDrawable tileBitmap = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(loadedImage,
                                Common.screenSize.x, Common.screenSize.y, false));
                        tileBitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                        ((ImageView) findViewById(R.id.theme)).setImageDrawable(tileBitmap);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }
}

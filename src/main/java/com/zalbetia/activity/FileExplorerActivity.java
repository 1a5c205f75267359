/*
 * Lets the user walk the external storage tree and pick one file for the caller. Every visit to a
 * folder rebuilds the whole list from disk into the FileAdapter, and each row's type tells the
 * click handler whether to go into a folder or return a path. rootDir is fixed in onCreate, and
 * currentDir follows each openDirectory call. Both the ".." row and Back test against rootDir, so
 * navigation stops at the starting folder.
 */
package com.zalbetia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.evriza.R;
import com.zalbetia.adapter.FileAdapter;
import com.zalbetia.database.model.CusFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Browses the storage and returns the absolute path of the file tapped as the String extra
 * "path". Folders and the ".." row open in place; Back walks up to the starting folder.
 */
public class FileExplorerActivity extends CusActionbarActivity {

	private FileAdapter adapter;
	private TextView tvTitle;
	private TextView tvEmpty;
	/**
	 * Upper bound of navigation; it is set once and never changes.
	 */
	private File rootDir;
	private File currentDir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);
		initActionbar();

		tvEmpty = (TextView) findViewById(R.id.tv_no_result);
		ListView lvFiles = (ListView) findViewById(R.id.lv_files);
		adapter = new FileAdapter(this, new ArrayList<CusFile>());
		lvFiles.setAdapter(adapter);
		lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CusFile cusFile = (CusFile) adapter.getItem(position);
				// Type -1 marks the ".." row and 1 marks a folder. Every other type is a file, and
				// tapping it ends the screen with the file's path.
				if (cusFile.getType() == -1 || cusFile.getType() == 1) {
					openDirectory(new File(cusFile.getPath()));
				} else {
					Intent data = new Intent();
					data.putExtra("path", cusFile.getPath());
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		rootDir = Environment.getExternalStorageDirectory();
		openDirectory(rootDir);
	}

	private void initActionbar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_left);

		tvTitle = (TextView) findViewById(R.id.tv_title);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The home button cancels at once from any depth, unlike Back, which climbs one
				// level at a time.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back climbs one level while below the starting folder. At rootDir, or at a folder with
		// no parent, the screen closes as usual with no result set.
		if (currentDir != null && !currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
			openDirectory(currentDir.getParentFile());
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Lists a folder: ".." first (except at the starting folder), then folders, then files, each
	 * by name. Hidden entries are left out.
	 */
	private void openDirectory(File dir) {
		currentDir = dir;
		// The filesystem root has an empty name, so its path is shown as the title instead.
		tvTitle.setText(dir.getName().length() > 0 ? dir.getName() : dir.getPath());
		List<CusFile> files = new ArrayList<CusFile>();
		// Same condition as in onBackPressed, so the ".." row appears exactly when Back would
		// climb.
		if (!dir.equals(rootDir) && dir.getParentFile() != null) {
			CusFile parent = new CusFile();
			parent.setName("..");
			parent.setPath(dir.getParentFile().getAbsolutePath());
			parent.setType(-1);
			files.add(parent);
		}

		// listFiles returns null for a folder that can't be read, which leaves only the ".." row,
		// or nothing at all.
		File[] children = dir.listFiles();
		if (children != null) {
			Arrays.sort(children, new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					// Folders sort before files, and within each group names compare without case,
					// for example "b.txt" before "C.txt".
					if (lhs.isDirectory() != rhs.isDirectory()) {
						return lhs.isDirectory() ? -1 : 1;
					}
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
			for (File child : children) {
				// Entries are dropped when the system marks them hidden or when their name starts
				// with a dot.
				if (child.isHidden() || child.getName().startsWith(".")) {
					continue;
				}
				CusFile cusFile = new CusFile();
				cusFile.setName(child.getName());
				cusFile.setPath(child.getAbsolutePath());
				if (child.isDirectory()) {
					cusFile.setType(1);
				} else {
					cusFile.setType(getFileType(child.getName()));
					// Size and its readable form are set only for files; folders leave them unset.
					cusFile.setSize(child.length());
					cusFile.setSum(Formatter.formatFileSize(this, child.length()));
				}
				files.add(cusFile);
			}
		}
		adapter.setFiles(files);
		// Below rootDir the ".." row always exists, so the empty label can show only at the
		// starting folder or at a parentless one.
		tvEmpty.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Icon type from the extension: 2 document, 3 audio, 4 photo (thumbnail), 5 other image,
	 * 6 archive, 0 anything else.
	 */
	private int getFileType(String name) {
		// Takes the text after the last dot, lowercased. With no dot, lastIndexOf gives -1, so
		// substring starts at 0 and the whole name is used: "README" gives "readme" and type 0,
		// while "Photo.JPG" gives "jpg" and type 4.
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx").contains(ext)) {
			return 2;
		} else if (Arrays.asList("mp3", "wav", "amr", "aac", "m4a", "ogg").contains(ext)) {
			return 3;
		} else if (Arrays.asList("jpg", "jpeg", "png").contains(ext)) {
			return 4;
		} else if (Arrays.asList("gif", "bmp", "webp").contains(ext)) {
			return 5;
		} else if (Arrays.asList("zip", "rar", "7z").contains(ext)) {
			return 6;
		}
		return 0;
	}
}

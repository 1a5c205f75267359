/*
 * Drawing screen with a canvas and four tools: a brush panel with a size seekbar, a color grid, a
 * pen and an eraser. The fragment keeps the chosen color as hex text, the brush size, and which of
 * pen or eraser was last active. penClicked and eraserClicked push those values into the drawing
 * view. The grid adapter reports taps through colorSelect, and canvas touches reapply the last
 * drawing tool. saveImage renders the canvas to a bitmap and hands it to GunDrawBitmapUtils, which
 * writes it to the session file.
 */
package com.zalbetia.gun.draw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evriza.R;

public class GunDrawFragment extends Fragment implements GunDrawOnColorSelect {

	/**
	 * Starting brush size in dp. It sizes the preview and is passed unchanged to the drawing view.
	 */
	private static float BRUSH_SIZE_DEFAULT = 10;

	/**
	 * Kept as "#RRGGBB" text because the drawing view takes its color as a string. It starts from
	 * the palette's first entry.
	 */
	private String colorSelect = colorToString(0xFF000000);
	private float brushSize = BRUSH_SIZE_DEFAULT;

	/**
	 * 0 while the pen is the active drawing tool and 1 for the eraser, so the int default makes
	 * the pen the starting tool. The brush and color buttons leave it unchanged.
	 */
	private int actionSelect;

	private Context mContext;
	private ImageButton btnBrush;
	private ImageButton btnColor;
	private ImageButton btnPen;
	private ImageButton btnEraser;
	private SeekBar sbBrushSize;
	private GridView gvColor;

	private ImageView imvColorSelected;
	private ImageView imvBrushSizeSelected;
	private GunDrawDrawingView drawView;
	private View vBrushDetail;

	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);

		mContext = getActivity();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle saveBundle) {
		View rt = inflater.inflate(R.layout.gun_draw_fragment, null);
		setContentView(rt);
		setListener();

		return rt;
	}

	private void setContentView(View rt) {
		btnBrush = (ImageButton) rt.findViewById(R.id.v_brush);
		btnColor = (ImageButton) rt.findViewById(R.id.v_color);
		btnPen = (ImageButton) rt.findViewById(R.id.v_pen);
		btnEraser = (ImageButton) rt.findViewById(R.id.v_eraser);
		sbBrushSize = (SeekBar) rt.findViewById(R.id.sb_brush_size);
		gvColor = (GridView) rt.findViewById(R.id.gv_color);
		vBrushDetail = rt.findViewById(R.id.v_brush_detail);
		imvColorSelected = (ImageView) rt.findViewById(R.id.imv_color_selected);
		imvBrushSizeSelected = (ImageView) rt.findViewById(R.id.imv_brush_size_selected);
		drawView = (GunDrawDrawingView) rt.findViewById(R.id.drawing);

		// Sets the preview to the default size before any seekbar change.
		setBrushSize(BRUSH_SIZE_DEFAULT);

		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = getDisplaySize(display);
		int w = screenSize.x;
		int colum = 5;
		// The screen width is split into five columns, e.g. 1080 px gives 216 px per column. The
		// adapter sizes its cells from the same division.
		gvColor.setColumnWidth(w / colum);

		setGridColor();
	}

	private void setListener() {
		btnBrush.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolSelected(R.id.v_brush);
				vBrushDetail.setVisibility(View.VISIBLE);
				gvColor.setVisibility(View.GONE);
				// Drawing is off while the brush or color panel is open. The canvas touch listener
				// turns it back on.
				drawView.setDrawAble(false);
			}
		});

		btnColor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolSelected(R.id.v_color);
				vBrushDetail.setVisibility(View.GONE);
				gvColor.setVisibility(View.VISIBLE);
				drawView.setDrawAble(false);
			}
		});

		btnPen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolSelected(R.id.v_pen);
				vBrushDetail.setVisibility(View.GONE);
				gvColor.setVisibility(View.GONE);
				drawView.setDrawAble(true);
				penClicked();
			}
		});

		btnEraser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toolSelected(R.id.v_eraser);
				vBrushDetail.setVisibility(View.GONE);
				gvColor.setVisibility(View.GONE);
				drawView.setDrawAble(true);
				eraserClicked();
			}
		});

		sbBrushSize
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Maps progress onto 0 to 30, e.g. progress 50 of max 100 gives 15.
						setBrushSize((30.0F * seekBar.getProgress())
								/ seekBar.getMax());
					}
				});

		// Each touch reapplies the last pen or eraser tool, closing any open panel and pushing the
		// current color and size. A choice made in the panels therefore takes effect on the next
		// stroke.
		drawView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (actionSelect == 0) {
					toolSelected(R.id.v_pen);
					vBrushDetail.setVisibility(View.GONE);
					gvColor.setVisibility(View.GONE);
					drawView.setDrawAble(true);
					penClicked();
				} else if (actionSelect == 1) {
					toolSelected(R.id.v_eraser);
					vBrushDetail.setVisibility(View.GONE);
					gvColor.setVisibility(View.GONE);
					drawView.setDrawAble(true);
					eraserClicked();
				}
				// Returning false leaves the event unconsumed, so the drawing view still receives
				// it.
				return false;
			}

		});
	}

	/**
	 * colorSelect only stores the chosen color, so it first reaches the canvas here, together with
	 * the brush size.
	 */
	public void penClicked() {
		drawView.setErase(false);
		drawView.setColor(colorSelect);
		drawView.setBrushSize(brushSize);
		drawView.setLastBrushSize(brushSize);
	}

	/**
	 * Works like the pen but sends no color, since erase mode is turned on instead.
	 */
	public void eraserClicked() {
		drawView.setErase(true);
		drawView.setBrushSize(brushSize);
		drawView.setLastBrushSize(brushSize);
	}

	private void setGridColor() {
		GunDrawGirdViewColorAdapter mAdapter = new GunDrawGirdViewColorAdapter(
				mContext, this);
		gvColor.setAdapter(mAdapter);
	}

	/**
	 * Gives the chosen button its selected icon and the app color, greys the other three, and
	 * records pen or eraser in actionSelect.
	 */
	private void toolSelected(int rid) {
		if (rid == R.id.v_brush) {
			btnBrush.setImageResource(R.drawable.ng_dr_btn_brush_s);
			btnColor.setImageResource(R.drawable.ng_dr_btn_color_n);
			btnPen.setImageResource(R.drawable.ng_dr_btn_pen_n);
			btnEraser.setImageResource(R.drawable.ng_dr_btn_eraser_n);

			btnBrush.setBackgroundResource(R.color.app_color);
			btnColor.setBackgroundResource(R.color.gray);
			btnPen.setBackgroundResource(R.color.gray);
			btnEraser.setBackgroundResource(R.color.gray);
		} else if (rid == R.id.v_color) {
			btnBrush.setImageResource(R.drawable.ng_dr_btn_brush_n);
			btnColor.setImageResource(R.drawable.ng_dr_btn_color_s);
			btnPen.setImageResource(R.drawable.ng_dr_btn_pen_n);
			btnEraser.setImageResource(R.drawable.ng_dr_btn_eraser_n);

			btnBrush.setBackgroundResource(R.color.gray);
			btnColor.setBackgroundResource(R.color.app_color);
			btnPen.setBackgroundResource(R.color.gray);
			btnEraser.setBackgroundResource(R.color.gray);
		} else if (rid == R.id.v_pen) {
			btnBrush.setImageResource(R.drawable.ng_dr_btn_brush_n);
			btnColor.setImageResource(R.drawable.ng_dr_btn_color_n);
			btnPen.setImageResource(R.drawable.ng_dr_btn_pen_s);
			btnEraser.setImageResource(R.drawable.ng_dr_btn_eraser_n);

			btnBrush.setBackgroundResource(R.color.gray);
			btnColor.setBackgroundResource(R.color.gray);
			btnPen.setBackgroundResource(R.color.app_color);
			btnEraser.setBackgroundResource(R.color.gray);
			actionSelect = 0;
		} else if (rid == R.id.v_eraser) {
			btnBrush.setImageResource(R.drawable.ng_dr_btn_brush_n);
			btnColor.setImageResource(R.drawable.ng_dr_btn_color_n);
			btnPen.setImageResource(R.drawable.ng_dr_btn_pen_n);
			btnEraser.setImageResource(R.drawable.ng_dr_btn_eraser_s);

			btnBrush.setBackgroundResource(R.color.gray);
			btnColor.setBackgroundResource(R.color.gray);
			btnPen.setBackgroundResource(R.color.gray);
			btnEraser.setBackgroundResource(R.color.app_color);
			actionSelect = 1;
		}
	}

	@SuppressLint("NewApi")
	public static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(point);
		} else {
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point;
	}

	@Override
	public void colorSelect(int colorSelected) {
		colorSelect = colorToString(colorSelected);
		imvColorSelected.setBackgroundColor(colorSelected);
	}

	private void setBrushSize(float size) {
		brushSize = size;

		// Converts dp to pixels for the preview, e.g. size 10 on a screen with density 2 gives 20
		// px.
		float pixelAmount = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, size, getResources()
						.getDisplayMetrics());
		RelativeLayout.LayoutParams pr = (RelativeLayout.LayoutParams) imvBrushSizeSelected.getLayoutParams();
		pr.width = (int) pixelAmount;
		pr.height = (int) pixelAmount;
		imvBrushSizeSelected.setLayoutParams(pr);
	}

	private String colorToString(int _c) {
		// Masks off the alpha byte and prints six hex digits, so 0xFF2093CD becomes "#2093CD".
		return String.format("#%06X", 0x00FFFFFF & _c);
	}

	/**
	 * Returns the session file path, or null when the bitmap could not be saved.
	 */
	public String saveImage() {
		try {
			// The cache is on only while the bitmap is built from it. A null cache makes
			// createBitmap throw, which ends as a null return.
			drawView.setDrawingCacheEnabled(true);
			Bitmap map = Bitmap.createBitmap(drawView.getDrawingCache());
			drawView.setDrawingCacheEnabled(false);
			if (GunDrawBitmapUtils.saveBitmap(mContext, map)) {
				return GunDrawSessionCommon.file.getPath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}

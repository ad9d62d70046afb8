/*
 * Provides a full-screen editor where gamepad key icons can be dragged to new places and the last
 * released icon resized, with results stored per key code. init loads stored KeyMapping entries or
 * builds a default layout and draws them into cacheBitmap; keyItems and bitmaps are parallel lists
 * matched by index. Touch handling uses findItemAt to pick the item under the finger, which sets
 * position, itemX and itemY. It redraws the other items through renderItems on each move and
 * commits the new center on release. Once any touch has rendered, onDraw shows compositeBitmap
 * instead of cacheBitmap. showDialog hosts the view, and dismissal saves the items and recycles
 * the bitmaps.
 */
package cn.cmgame.gamepad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.gamepad.context.GamepadHelper;
import cn.cmgame.sdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class KeyValueSettingView extends View {

	/**
	 * Shared by every instance; they start at 80 and are reset by persistItems to half the width
	 * of the unscaled stick icons.
	 */
	private static int radiusRight = 80;
	private static int radiusLeft = 80;

	private Bitmap compositeBitmap;

	private int screenWidth, screenHeight;
	private Bitmap cacheBitmap = null;
	private Canvas cacheCanvas = null;
	private Paint paint;
	private Bitmap selectedBitmap = null;
	private Bitmap lastBitmap;
	private Context mContext;
	private List<KeyMapping> keyItems = new ArrayList<KeyMapping>();
	private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Index and center of the item hit by the last findItemAt call; the touch handler reads them
	 * and commits moves into them.
	 */
	private int itemX, itemY, position;
	private int downX, downY, deltaX, deltaY, touchX, touchY;
	private int upX, upY;
	private float density = 1;
	protected boolean landscape = false;
	private Bitmap zoomInBitmap, zoomOutBitmap;
	/**
	 * Centers of the two zoom icons, since drawBitmapAt and isInside treat coordinates as centers.
	 */
	private int zoomInX = 0, zoomOutX = 0, zoomY = 0;
	/**
	 * Size factor for the item last released, kept within 0.5 to 2.0 by the zoom handling.
	 */
	private float scale = 1.0f;
	/**
	 * Center of the item last released; 0,0 means none yet, which disables zooming.
	 */
	private int lastX = 0, lastY = 0;
	private boolean zoomInPressed = false, zoomOutPressed = false;

	public KeyValueSettingView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public static int getRadiusRight() {
		return radiusRight;
	}

	public static int getRadiusLeft() {
		return radiusLeft;
	}

	private void init() {
		loadSavedItems();
		zoomInBitmap = BitmapFactory.decodeResource(getResources(),
				ResourceUtil.getDrawableId("gc_gamepad_zoom_in"));
		zoomOutBitmap = BitmapFactory.decodeResource(getResources(),
				ResourceUtil.getDrawableId("gc_gamepad_zoom_out"));
		landscape = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true
				: false;
		density = BillingManager.getDpi();
		screenHeight = GamepadHelper.getOrCreateInstance().getHeight();
		screenWidth = GamepadHelper.getOrCreateInstance().getWidth();

		// Example: a screen width of 1280 and a 60 px icon give zoomInX 1120 and zoomOutX 1220,
		// both on the row y = 150.
		zoomInX = screenWidth - zoomInBitmap.getWidth() - 100;
		zoomY = 150;
		zoomOutX = zoomInX + 100;

		if (cacheBitmap == null) {
			cacheBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
					Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cacheBitmap);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setAlpha(180);
		cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DARKEN);

		// keyItems is never null here; it is empty only when no key code had a stored mapping.
		if (keyItems == null || keyItems.size() <= 0) {
			loadDefaultItems();
		} else {
			for (KeyMapping item : keyItems) {
				// Items with key code 0 get no bitmap, so the two lists then differ in length and
				// drawAllItems draws nothing.
				if (item.getKeyCode() != 0) {
					bitmaps.add(loadKeyBitmap(item.getKeyCode()));
				}
			}
			drawAllItems(bitmaps, keyItems, cacheCanvas);
		}
	}

	private void updateZoomRadii() {
		// Decodes fresh stick bitmaps, so the radii come from the resource size, not from any zoom
		// applied.
		setRadiusLeft(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_THUMBL).getWidth() / 2);
		setRadiusRight(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_THUMBR).getWidth() / 2);
	}

	private void loadSavedItems() {
		// Keeps only stored mappings, in the order of KeyMapper.defaultKeyCodes.
		for (int i = 0; i < KeyMapper.defaultKeyCodes.length; i++) {
			KeyMapping item = KeyMapStorage.loadMapping(KeyMapper.defaultKeyCodes[i]);
			if (item != null) {
				keyItems.add(item);
			}
		}
	}

	/**
	 * Bitmaps are added in a fixed key order while key codes come from KeyMapper.defaultKeyCodes
	 * by index, so both must list keys in the same order for icons to match their codes.
	 */
	private void loadDefaultItems() {
		bitmaps.clear();
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_A));
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_B));
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_X));
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_Y));
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_L1));
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_R1));
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_THUMBL));
		bitmaps.add(loadKeyBitmap(KeyEvent.KEYCODE_BUTTON_THUMBR));
		// Landscape example at density 1: x steps 120, 180, 240 and so on. Even indices land at
		// (x, 300) and odd ones at (x - 40, 150), giving two staggered rows; the 60 px step is not
		// scaled by density. Portrait uses the same pattern with a 50 px step and the axes
		// swapped.
		int i = 0, x = (int) (60 * density), y1 = (int) (150 * density), y2 = (int) (300 * density);
		if (landscape) {
			for (i = 0; i < bitmaps.size(); i++) {
				x += 60;
				KeyMapping item = new KeyMapping();
				item.setKeyCode(KeyMapper.defaultKeyCodes[i]);
				if (i % 2 != 0) {
					item.setX(x - 40);
					item.setY(y1);
				} else {
					item.setX(x);
					item.setY(y2);
				}
				keyItems.add(item);
				drawBitmapAt(bitmaps.get(i), item.getX(), item.getY(), cacheCanvas);
			}
		} else {
			for (i = 0; i < bitmaps.size(); i++) {
				x += 50;
				KeyMapping item = new KeyMapping();
				item.setKeyCode(KeyMapper.defaultKeyCodes[i]);
				if (i % 2 != 0) {
					item.setX(y1);
					item.setY(x - 40);
				} else {
					item.setX(y2);
					item.setY(x);
				}
				keyItems.add(item);
				drawBitmapAt(bitmaps.get(i), item.getX(), item.getY(), cacheCanvas);
			}
		}
	}

	public static void setRadiusLeft(int radius) {
		KeyValueSettingView.radiusLeft = radius;
	}

	public static void setRadiusRight(int radius) {
		KeyValueSettingView.radiusRight = radius;
	}

	/**
	 * Decodes a new unscaled bitmap on each call; key codes outside the eight handled ones give
	 * null, which drawBitmapAt skips.
	 */
	private Bitmap loadKeyBitmap(int keyCode) {

		Bitmap ret = null;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_a"));
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_b"));
			break;
		case KeyEvent.KEYCODE_BUTTON_X:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_x"));
			break;
		case KeyEvent.KEYCODE_BUTTON_Y:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_y"));
			break;
		case KeyEvent.KEYCODE_BUTTON_L1:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_lb"));
			break;
		case KeyEvent.KEYCODE_BUTTON_R1:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_rb"));
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBL:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_stick_l"));
			break;
		case KeyEvent.KEYCODE_BUTTON_THUMBR:
			ret = BitmapFactory.decodeResource(getResources(),
					ResourceUtil.getDrawableId("gc_gamepad_stick_r"));
			break;
		}
		return ret;
	}

	/**
	 * Allocates a new screen-sized bitmap on each call and makes it the one onDraw shows. With
	 * false it leaves out the item at position, so the caller can draw that item on top at its
	 * drag or zoom place.
	 */
	private Canvas renderItems(boolean showSelectBitmap) {
		compositeBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(compositeBitmap);
		if (showSelectBitmap) {
			for (int i = 0; i < bitmaps.size(); i++) {
				drawBitmapAt(bitmaps.get(i), keyItems.get(i).getX(), keyItems.get(i).getY(), canvas);
			}
		} else {
			for (int i = 0; i < bitmaps.size(); i++) {
				if (position != i) {
					drawBitmapAt(bitmaps.get(i), keyItems.get(i).getX(), keyItems.get(i).getY(), canvas);
				}
			}
		}
		return canvas;
	}

	/**
	 * x and y are the bitmap's center; invalidate makes onDraw show the updated composite.
	 */
	public void drawBitmapAt(Bitmap bitmap, int x, int y, Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2, y - bitmap.getHeight() / 2, paint);
			invalidate();
		}
	}

	/**
	 * Scales lastBitmap, the unscaled resource decoded on release, so repeated zooms apply the
	 * stored factor once instead of resampling again and again. The scaled copy replaces the entry
	 * at position, and the factor is saved as the item's size. Example: a 100 px icon zoomed in
	 * twice from 1.0 gives 0.64 and a 64 px copy.
	 */
	private void drawScaledLast(int x, int y, float scale, Canvas canvas) {
		if (lastBitmap != null && (lastX != 0 || lastY != 0)) {
			int newWidth = (int) (lastBitmap.getWidth() * scale);
			int newHeight = (int) (lastBitmap.getHeight() * scale);
			// The touch handler already clamps scale; this check also guards against a zero-sized
			// result.
			if (newHeight == 0 || newWidth == 0 || scale < 0.5 || scale > 2.0f) {
				drawBitmapAt(lastBitmap, x, y, canvas);
			} else {
				Bitmap newBitmap = Bitmap.createScaledBitmap(lastBitmap,
						newWidth, newHeight, false);
				bitmaps.remove(position);
				bitmaps.add(position, newBitmap);
				keyItems.get(position).setSize(scale);
				drawBitmapAt(newBitmap, x, y, canvas);
			}
		}
	}

	/**
	 * Checks sizes against the keyItems field, not the items argument. It replaces entries of the
	 * passed bitmaps list with their scaled copies, so when init passes the field, later draws use
	 * the scaled icons.
	 */
	public void drawAllItems(List<Bitmap> bitmaps, List<KeyMapping> items,
			Canvas canvas) {
		if (bitmaps == null || bitmaps.size() <= 0 || keyItems == null || keyItems.size() <= 0 || bitmaps.size() != keyItems.size()) {
			return;
		}
		for (int i = 0; i < bitmaps.size(); i++) {
			if (bitmaps.get(i) != null) {
				float scale = items.get(i).getSize();
				int x = items.get(i).getX();
				int y = items.get(i).getY();
				int newWidth = (int) (bitmaps.get(i).getWidth() * scale);
				int newHeight = (int) (bitmaps.get(i).getHeight() * scale);
				if (newHeight == 0 || newWidth == 0 || scale < 0.5 || scale > 2.0f) {
					drawBitmapAt(bitmaps.get(i), x, y, canvas);
				} else {
					Bitmap newBitmap = Bitmap.createScaledBitmap(
							bitmaps.get(i),
							newWidth, newHeight, false);
					bitmaps.remove(i);
					bitmaps.add(i, newBitmap);
					drawBitmapAt(newBitmap, x, y, canvas);
				}
			}
		}
	}

	/**
	 * Inclusive box of w by h centered on (x, y); the halves use integer division, so a 61 px
	 * width counts 30 px to each side.
	 */
	private boolean isInside(int x0, int y0, int x, int y, int w, int h) {
		if (x0 >= x - w / 2 && x0 <= x + w / 2 && y0 >= y - h / 2
				&& y0 <= y + h / 2) {
			return true;
		}
		return false;
	}

	/**
	 * The first hit in list order wins and becomes position. A null bitmap ends the search with no
	 * hit, and on a miss itemX and itemY keep the last item checked.
	 */
	public Bitmap findItemAt(int x, int y) {
		if (keyItems == null || keyItems.size() <= 0) {
			return null;
		}
		for (int i = 0; i < keyItems.size(); i++) {
			itemX = keyItems.get(i).getX();
			itemY = keyItems.get(i).getY();
			Bitmap bitmap = bitmaps.get(i);
			if (bitmap == null) {
				return null;
			}
			if (isInside(x, y, itemX, itemY, bitmap.getWidth(),
					bitmap.getHeight())) {
				position = i;
				return bitmap;
			}
		}
		return null;
	}

	/**
	 * Recycles every bitmap and drops the canvas, leaving the view nothing to draw; the dialog's
	 * dismiss listener calls it last.
	 */
	public void clearCache() {
		if (cacheBitmap != null) {
			cacheBitmap.recycle();
			cacheBitmap = null;
		}
		if (bitmaps != null) {
			for (int i = 0; i < bitmaps.size(); i++) {
				Bitmap b = bitmaps.get(i);
				if (b != null && !b.isRecycled()) {
					b.recycle();
				}
			}
			bitmaps.clear();
		}
		if (compositeBitmap != null) {
			compositeBitmap.recycle();
			compositeBitmap = null;
		}
		if (cacheCanvas != null) {
			cacheCanvas = null;
		}
	}

	/**
	 * Hands every item to KeyMapStorage, then refreshes the shared stick radii.
	 */
	public void persistItems() {
		if (keyItems != null && keyItems.size() > 0) {
			for (KeyMapping item : keyItems) {
				KeyMapStorage.saveMapping(item);
			}
		}
		updateZoomRadii();
	}

	/**
	 * The window alpha of 0.4 is set after show, on the live window's attributes.
	 */
	public Dialog showDialog() {
		Dialog dialog = new Dialog(mContext,
				ResourceUtil.getStyleId("Dialog_Fullscreen"));
		dialog.setContentView(KeyValueSettingView.this);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				KeyMapper.mappingCount = 0;
				// Saving happens only if compositeBitmap exists, that is, if a touch has rendered
				// at least once; a dialog closed untouched only frees its bitmaps.
				if (compositeBitmap != null) {
					if(KeyMapper.keyMappings != null){
						KeyMapper.keyMappings.clear();
						KeyMapper.keyMappings = null;
					}
					persistItems();
				}
				clearCache();
			}
		});
		dialog.show();
		dialog.setCancelable(true);
		android.view.WindowManager.LayoutParams layoutParams = dialog
				.getWindow().getAttributes();
		layoutParams.alpha = 0.4f;
		dialog.getWindow().setAttributes(layoutParams);
		return dialog;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Before the first rendered touch, the initial layout in cacheBitmap is shown.
		if (compositeBitmap != null) {
			canvas.drawBitmap(compositeBitmap, 0, 0, paint);
		} else {
			canvas.drawBitmap(cacheBitmap, 0, 0, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		Canvas canvas = null;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchX = (int) event.getX();
			touchY = (int) event.getY();
			downX = touchX;
			downY = touchY;
			// 新的触摸不沿用上一次拖动的偏移
			deltaX = 0;
			deltaY = 0;
			zoomInPressed = false;
			zoomOutPressed = false;
			// Also sets position, itemX and itemY for the item that was hit.
			selectedBitmap = findItemAt(touchX, touchY);
			if (selectedBitmap == null) {
				zoomInPressed = isInside(touchX, touchY, zoomInX, zoomY,
						zoomInBitmap.getWidth(), zoomInBitmap.getHeight());
				zoomOutPressed = isInside(touchX, touchY, zoomOutX, zoomY, 
						zoomOutBitmap.getWidth(), zoomOutBitmap.getHeight());
				// When a zoom icon is pressed and a released item exists, that item is left out so
				// drawScaledLast can draw it at its new size without a duplicate.
				canvas = renderItems(!((zoomInPressed || zoomOutPressed) && lastBitmap != null && (lastX != 0 || lastY != 0)));
				if (zoomInPressed || zoomOutPressed) {
					drawBitmapAt(zoomInBitmap, zoomInX, zoomY, canvas);
					drawBitmapAt(zoomOutBitmap, zoomOutX, zoomY, canvas);
				}
				if (zoomInPressed) {
					// Zoom-in shrinks by 0.8 per tap and zoom-out grows by 1.2. From 1.0, three
					// zoom-in taps give 0.8, 0.64 and 0.512, and a fourth would give 0.41, clamped
					// to 0.5.
					scale *= 0.8;
					if (scale < 0.5) {
						scale = 0.5f;
					}
					drawScaledLast(lastX, lastY, scale, canvas);
				} else if (zoomOutPressed) {
					scale *= 1.2;
					if (scale > 2.0f) {
						scale = 2.0f;
					}
					drawScaledLast(lastX, lastY, scale, canvas);
				} else {
					// A tap on empty space resets the factor, so the next zoom starts from 1.0.
					scale = 1.0f;
				}
				// Returning false for ACTION_DOWN means this view receives no further events of
				// that gesture.
				return false;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			deltaX = (int)(event.getX() - downX);
			deltaY = (int)(event.getY() - downY);
			// The item stays at its pre-drag center during the move. Only the preview is drawn at
			// the offset, and the offset is committed on ACTION_UP.
			keyItems.get(position).setX(itemX);
			keyItems.get(position).setY(itemY);

			canvas = renderItems(false);
			if (zoomInPressed || zoomOutPressed) {
				drawBitmapAt(zoomInBitmap, zoomInX, zoomY, canvas);
				drawBitmapAt(zoomOutBitmap, zoomOutX, zoomY, canvas);
			} else {
				drawBitmapAt(selectedBitmap, itemX + deltaX, itemY + deltaY, canvas);
			}
			break;
		case MotionEvent.ACTION_UP:
			upX = (int) event.getX();
			upY = (int) event.getY();
			// Example: an item at (200, 300) dragged by (40, -10) ends at (240, 290).
			itemX += deltaX;
			itemY += deltaY;
			canvas = renderItems(false);
			// 存入缓存
			keyItems.get(position).setX(itemX);
			keyItems.get(position).setY(itemY);
			// 绘制
			drawBitmapAt(selectedBitmap, itemX, itemY, canvas);
			if (selectedBitmap != null) {
				// A fresh unscaled bitmap and the item's saved size become the zoom target, so
				// zoom taps scale from the original icon.
				lastBitmap = loadKeyBitmap(keyItems.get(position).getKeyCode());
				scale = keyItems.get(position).getSize();
				lastX = itemX;
				lastY = itemY;
			}
			// Only horizontal travel is checked; under 20 px counts as a tap and shows the zoom
			// icons for the released item.
			if (Math.abs(upX - touchX) < 20 && lastBitmap != null) {
				drawBitmapAt(zoomInBitmap, zoomInX, zoomY, canvas);
				drawBitmapAt(zoomOutBitmap, zoomOutX, zoomY, canvas);
			}
			break;
		}
		// Consumes the remaining events so a drag keeps receiving MOVE and UP.
		return true;
	}
}

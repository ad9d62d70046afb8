/*
 * Supplies a list of bitmaps to a ListView or Gallery, one ImageView per bitmap, stretched to the
 * fixed width and height given at construction. setBitmaps replaces the list, and setVertical
 * picks which layout-params class getView attaches.
 */
package cn.cmgame.billing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/** The screenshots of a game's detail page, each an image of the given size. */
public class ScreenshotAdapter extends BaseAdapter {
    private Context mContext;
    private int width;
    private int height;
    private boolean vertical;
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public ScreenshotAdapter(Context context, int width, int height) {
        this.mContext = context;
        this.width = width;
        this.height = height;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        // Null becomes an empty list so getCount and getView need no null check; the given list
        // itself is kept, not copied.
        this.bitmaps = bitmaps == null ? new ArrayList<Bitmap>() : bitmaps;
    }

    /** Vertical lists (ListView) and horizontal galleries need their own layout params. */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
    }

    public int getCount() {
        return bitmaps.size();
    }

    public Object getItem(int position) {
        return bitmaps.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is an ImageView; any other convertView is dropped
        // and a new ImageView is made.
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setImageBitmap(bitmaps.get(position));
        if (vertical) {
            image.setLayoutParams(new AbsListView.LayoutParams(width, height));
        } else {
            image.setLayoutParams(new Gallery.LayoutParams(width, height));
        }
        return image;
    }
}

/*
 * Shared base for leaderboard list adapters that need avatar loading and paging state. Avatars
 * live in two caches: a static map from picture URL to soft-referenced Bitmap shared by all
 * adapters, and a per-instance map from uid to PNG bytes of the rounded image. loadImage checks
 * the bitmap cache, then the byte cache, and only when the adapter is not busy falls back to
 * loadAvatar. loadAvatar requests the picture, rounds it, stores its bytes and sets it on the view
 * if the view's tag still matches the uid. Subclasses read finished, hasMore and error to choose
 * their status rows.
 */
package cn.cmgame.leaderboard.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AvatarBaseAdapter extends BaseAdapter {
	protected Context mContext;
	// 以头像地址为key，缓存bitmap的软引用
	protected static Map<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	// 以uid为key，缓存已加载头像的二进制数据
	private Map<String, byte[]> avatarBytes = new HashMap<String, byte[]>();

	/**
	 * Set through resetPaging; together with error it decides which status row subclasses show for
	 * an empty list.
	 */
	protected boolean finished = false;
	/**
	 * When true, ContactsAdapter adds one extra trailing row for the next page.
	 */
	protected boolean hasMore;
	/**
	 * While true, loadImage skips both the byte-cache decode and the network load and leaves the
	 * default icon.
	 */
	private boolean busy = false;
	protected boolean error = false;
	private List<String> pendingIds = new ArrayList<String>();
	protected ProgressDialog progressDialog = null;

	public AvatarBaseAdapter(Context context){
		this.mContext = context;
	}
	

	// item是需要加载头像的条目，avatarView为显示头像的视图
	public void loadAvatar(final Context context, final XmlNode item, ImageView avatarView) {
		if (item == null || item.get("uid") == null) {
			return;
		}
		final String uid = item.get("uid");
		// Tagging the view with the uid lets the async callback detect a recycled view that now
		// shows another user, so a late image is not drawn on it.
		avatarView.setTag(uid);
		if (getCachedBytes(uid) != null) { // 如果内存之中已有头像，那么就直接加载应用头像回去
			avatarView.setImageBitmap(Utils.decodeBitmap(getCachedBytes(uid)));
		} else {
			// 否则就得惩罚回去网络加载一次头像
			avatarView.setBackgroundResource(ResourceUtil.getDrawableId("gc_default_icon"));
			String picUrl = item.get("profilepictureurl");
			Utils.sendRequest(picUrl, new ResultCallback() {
				@Override
				public void onSuccess(Object data) {
					Bitmap bitmap = (Bitmap) data;
					// 这里真正生成圆角bitmap
					Bitmap roundBitmap = Utils.roundBitmap(context, bitmap);
					// Bytes are cached before the tag check, so a result for a recycled view still
					// fills the cache for the next bind.
					putAvatarBytes(uid, Utils.bitmapToPngBytes(roundBitmap));
					if (uid.equals(avatarView.getTag())) {
						avatarView.setImageBitmap(roundBitmap);
					}
				}

				@Override
				public void onFailure(String errorCode, String message) {

				}
			});

		}
	}
	/**
	 * 加载排行列表用户头像
	 * 
	 * @param item
	 * @param avatarView
	 */
	public void loadImage(final XmlNode item, final ImageView avatarView){
		// The tag is set first, even to null, so an earlier in-flight loadAvatar for this view
		// fails its uid check.
		avatarView.setTag(item != null ? item.get("uid") : null);
		if(item == null || TextUtils.isEmpty(item.get("uid")) || TextUtils.isEmpty(item.get("profilepictureurl"))){
			avatarView.setImageResource(ResourceUtil.getDrawableId("gc_leaderboard_default_icon"));
			return;
		}
		if(bitmapCache.containsKey(item.get("profilepictureurl"))){
			// A cleared soft reference leaves a stale key; it is removed and the load continues as
			// a cache miss.
			if(bitmapCache.get(item.get("profilepictureurl")).get()!= null){
				avatarView.setImageBitmap(bitmapCache.get(item.get("profilepictureurl")).get());
				return;
			}else{
				bitmapCache.remove(item.get("profilepictureurl"));
			}
		}
		// The default icon shows until a decoded or downloaded image replaces it.
		avatarView.setImageResource(ResourceUtil.getDrawableId("gc_leaderboard_default_icon"));
		if(!this.isBusy()){
			byte[] bytes = this.getCachedBytes(item.get("uid"));
			if(item!=null && bytes!=null){
				Bitmap bitmap = Utils.decodeBitmap(bytes);
				// Decoded bytes are promoted into the URL-keyed bitmap cache for later binds.
				bitmapCache.put(item.get("profilepictureurl"), new SoftReference<Bitmap>(bitmap));
				avatarView.setImageBitmap(bitmap);
			}else{
				// Before a network load the static bitmap cache is emptied once it holds more than
				// 50 entries, e.g. at 51.
				clearCache();
				this.loadAvatar(mContext, item, avatarView);
			}
		}
	}
	/**
	 * 加入avatarBytes的byte[]数组，用于缓存用户头像
	 * 
	 * @param uid
	 * @param bytes
	 */
	public void putAvatarBytes(String uid, byte[] bytes) {
		avatarBytes.put(uid, bytes);
	}

	public byte[] getCachedBytes(String uid) {
		// Returns the bytes stored under a key equal to uid, or null when none matches.
		for (Map.Entry<String, byte[]> entry : avatarBytes.entrySet()) {
			if (entry.getKey().equals(uid)) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 当bitmap缓存超过50时应清空
	 */
	public void clearCache() {
		if(bitmapCache.size() > 50){
			release();
		}
	}

	public void setPendingIds(List<String> pendingIds) {
		this.pendingIds = pendingIds;
	}

	/***********************
	 * getter，setter
	 *********************/
	
	public boolean getFinished() {
		return finished;
	}

	public boolean getHasMore() {
		return hasMore;
	}

	public boolean getError() {
		return error;
	}

	public List<String> getPendingIds() {
		return pendingIds;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public void setError(boolean error) {
		this.error = error;
	}
	
	public void setErrorAndRefresh(boolean error) {
		this.error = error;
		// Keeps the given error flag by calling the base notify directly, because the override
		// below resets error.
		super.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		// Any plain refresh clears error, so an error row appears only through setErrorAndRefresh.
		this.error = false;
		super.notifyDataSetChanged();
	}

	public void release() {
		for (Map.Entry<String, SoftReference<Bitmap>> entry : bitmapCache.entrySet()) {
			if (entry.getValue() != null) {
				Bitmap bitmap = entry.getValue().get();
				if (bitmap != null && bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}
		// Because the map is static, emptying it drops cached bitmaps for every adapter, not just
		// this one.
		bitmapCache.clear();
		System.gc();
	}
	
	/**
	 * clear() acts on whatever list setPendingIds last stored, so a list passed in there is
	 * emptied too.
	 */
	public void resetPaging(boolean value){
		pendingIds.clear();
		finished= value;
	}
}

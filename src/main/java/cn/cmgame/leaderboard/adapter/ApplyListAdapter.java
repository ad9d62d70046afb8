/*
 * Adapts a list of pending friend applications (XmlNode rows) for a LeaderboardDialog list. The
 * row count never drops below one, so an empty or unloaded list still shows one status row chosen
 * from the finished and error flags inherited from AvatarBaseAdapter. Each filled row shows the
 * item's body text with accept and ignore buttons. Each button calls FriendApi with the item's
 * notifyid and friendid under a progress dialog. On success the dialog switches to list type 2,
 * refreshes and updates its applies count.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.cmgame.leaderboard.service.FriendApi;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.List;

/**
 * 申请列表适配器,如果没有数据，仍然是显示一行，提示用户无申请信息
 * 
 */
public class ApplyListAdapter extends AvatarBaseAdapter {
	/**
	 * Backing rows; may be null, which getCount, getItem, getItemId and getView all treat as an
	 * empty list.
	 */
	private List<XmlNode> items;
	private LeaderboardDialog dialog;

	public ApplyListAdapter(LeaderboardDialog dialog, Context context) {
		super(context);
		this.dialog = dialog;
	}

	public void setItems(List<XmlNode> items) {
		this.items = items;
	}

	public List<XmlNode> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		// A null or empty list still reports 1 so getView can draw the loading, empty or error
		// row; e.g. 0 items gives 1 row, 3 items give 3.
		int size = items == null ? 0 : items.size();
		return size == 0 ? 1 : size;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions, including the single placeholder row of an empty list, yield
		// null.
		if (items == null || position <= -1 || position >= items.size()) {
			return null;
		} else {
			return items.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		if (items == null || position <= -1 || position >= items.size()) {
			return -1;
		} else {
			// The id is the item's numeric "type" field, not its position, or -1 when it is absent.
			XmlNode item = items.get(position);
			if (item == null) {
				return -1;
			}
			try {
				// A missing type field gives null, which Long.valueOf rejects with
				// NumberFormatException, so that case also maps to -1.
				return Long.valueOf(item.get("type"));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Empty list: while not finished a spinner row shows; once finished, the error text shows
		// if error is set, otherwise the no-applications text.
		if (items == null || items.size() == 0) {
			if (finished) {
				if (error) {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_error_loading"), false);
				} else {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_apply_empty_content"), false);
				}
			} else {
				convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_loading"), true);
			}
		} else {
			if (position < items.size()) {
				final XmlNode item = items.get(position);
				if (item == null) {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_item_data_is_null"), false);
				} else {
					ApplyViewHolder holder;
					// A convertView without a holder tag is replaced by a freshly built apply row
					// rather than reused.
					if (convertView == null || convertView.getTag() == null) {
						convertView = dialog.createApplyRow();
						holder = new ApplyViewHolder();
						// The child indexes assume createApplyRow's layout: the message text at 0,
						// and at 1 a group holding the accept button then the reject button.
						holder.messageView = (TextView)((ViewGroup)convertView).getChildAt(0);
						
						holder.acceptButton = (Button)((ViewGroup)((ViewGroup)convertView).getChildAt(1)).getChildAt(0);
						holder.rejectButton = (Button)((ViewGroup)((ViewGroup)convertView).getChildAt(1)).getChildAt(1);
						convertView.setTag(holder);
					} else {
						holder = (ApplyViewHolder) convertView.getTag();
					}

					// Listeners are reattached on every bind so a reused row acts on its current
					// item, captured here as final.
					holder.messageView.setText(item.get("body"));
					//接受
					holder.acceptButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The progress dialog is shown before the request and dismissed in
							// both the success and failure callbacks.
							dialog.showProgressDialog(ResourceUtil.getRString("gc_leaderboard_processing"), false);
							FriendApi.acceptFriendRequest(item.get("notifyid"), item.get("friendid"), new ResultCallback() {
								@Override
								public void onSuccess(Object data) {
									Utils.showToastString(mContext, String.format(mContext.getString(ResourceUtil.getString("gc_leaderboard_friend_accept_ok"))));
									// On success the dialog is switched to list type 2 and
									// refreshed, then given the count of items this adapter
									// currently holds.
									dialog.setListType(2);
									dialog.refreshAdapter();
									dialog.setAppliesCount(items.size());
									dialog.dismissProgressDialog();
								}

								@Override
								public void onFailure(String errorCode, String message) {
									Utils.showToastString(mContext, mContext.getString(ResourceUtil.getString("gc_leaderboard_friend_accept_failed")) + message);
									dialog.dismissProgressDialog();
								}
							});
						}
					});
					//忽略
					holder.rejectButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// 好友申请忽，然后更新列表
							dialog.showProgressDialog(ResourceUtil.getRString("gc_leaderboard_processing"), false);
							FriendApi.ignoreFriendRequest(item.get("notifyid"), item.get("friendid"), new ResultCallback() {
								@Override
								public void onSuccess(Object data) {
									Utils.showToast(mContext, ResourceUtil.getString("gc_leaderboard_friend_reject_ok"));
									dialog.setListType(2);
									dialog.refreshAdapter();
									dialog.setAppliesCount(items.size());
									dialog.dismissProgressDialog();
								}

								@Override
								public void onFailure(String errorCode, String message) {
									// This failure toast appends the errorCode, whereas the accept
									// path appends the message.
									Utils.showToastString(mContext, mContext.getString(ResourceUtil.getString("gc_leaderboard_friend_reject_failed")) + errorCode);
									dialog.dismissProgressDialog();
								}
							});
						}
					});
				}
			} else {
				// A position beyond the rows gets the error text if error is set, otherwise a
				// spinner row.
				if (error) {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_error_loading"), false);
				} else {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_loading"), true);
				}
			}

		}

		return convertView;
	}

	/**
	 * Keeps a row's child views in its tag so reuse skips the getChildAt lookups.
	 */
	static final class ApplyViewHolder {
		TextView messageView;
		Button acceptButton;
		Button rejectButton;
	}
}

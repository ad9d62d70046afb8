/*
 * Binds XML-parsed search results to rows showing avatar, name, a level value after a current-rank
 * label, and a friend button whose look follows each entry's friendstatus. The dialog builds rows
 * and status views and runs the progress dialog, while FriendApi.addFriend sends the request; its
 * success callback marks the entry pending and refreshes the list. An empty list, or the hasMore
 * footer position, shows one loading, empty-search or error view chosen by the finished and error
 * flags.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cmgame.leaderboard.service.FriendApi;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.List;

public class LeaderboardRankAdapter extends AvatarBaseAdapter {
	private List<XmlNode> items;

	private LeaderboardDialog dialog;

	public LeaderboardRankAdapter(LeaderboardDialog dialog, Context context) {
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
		// One row for an empty list so the status view appears, plus one footer row while hasMore
		// is set: 5 entries with hasMore give 6.
		int count = 0;
		if (items != null) {
			count = items.size();
		}
		if (count == 0) {
			count = 1;
		} else if (hasMore) {
			count += 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		if (items != null && position > -1 && position < items.size()) {
			return items.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (items != null && position > -1 && position < items.size()) {
			// A non-empty "uid" must be numeric, or parseLong throws NumberFormatException. An
			// empty "uid" yields -1.
			String uid = items.get(position).get("uid");
			if (!TextUtils.isEmpty(uid)) {
				return Long.parseLong(uid);
			}
		}
		return -1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = null;
		// Here the status view stands for the whole list: an error or empty-search text once
		// finished, a spinner before.
		if (items == null || items.size() == 0) {
			if (finished) {
				if (error) {
					view = dialog.createLoadingView(
							ResourceUtil.getRString("gc_leaderboard_error_loading"), false);
				} else {
					view = dialog.createLoadingView(
							ResourceUtil.getRString("gc_leaderboard_search_empty_content"), false);
				}
			} else {
				view = dialog.createLoadingView(
						ResourceUtil.getRString("gc_leaderboard_loading"), true);
			}
			return view;
		}
		if (position < items.size()) {
			final XmlNode item = items.get(position);
			if (item == null) {
				view = dialog.createLoadingView(
						ResourceUtil.getRString("gc_leaderboard_item_data_is_null"), false);
			} else {
				ViewHolder holder = null;
				// Reuses a tagged recycled view; otherwise the casts assume the avatar at child 0,
				// the name at child 0 of child 1, the level at child 1 of that child's child 1,
				// and the button at child 0 of child 2.
				if (convertView == null || convertView.getTag() == null) {
					view = dialog.createSearchResultItem();
					holder = new ViewHolder();
					holder.avatar = (ImageView) ((ViewGroup) view)
							.getChildAt(0);
					holder.name = (TextView) ((ViewGroup) ((ViewGroup) view)
							.getChildAt(1)).getChildAt(0);
					holder.level = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) view)
							.getChildAt(1)).getChildAt(1))
							.getChildAt(1);
					holder.button = (Button) ((ViewGroup) ((ViewGroup) view)
							.getChildAt(2)).getChildAt(0);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (ViewHolder) view.getTag();
				}
				this.loadImage(item, holder.avatar);
				holder.name.setText(item.get("name"));
				// The level is wrapped in a font tag, so Html.fromHtml renders it in the accent
				// color after the label.
				holder.level.setText(Html.fromHtml(mContext
						.getString(ResourceUtil.getString("gc_leaderboard_current_rank"))
						+ "<font color='#F9D18C'>"
						+ item.get("level")
						+ "</font> "));
				// "3" gives an enabled green add button, "1" or "2" a disabled waiting button, "0"
				// a disabled grey friend button; other values keep the recycled button's last
				// state.
				if(item.get("friendstatus").equals("3")){
					holder.button.setBackgroundColor(Color.parseColor("#52C60D"));
					holder.button.setTextColor(Color.WHITE);
					holder.button.setText(ResourceUtil.getString("gc_leaderboard_btn_add_friend"));
					holder.button.setEnabled(true);
					
				}else if (item.get("friendstatus").equals("1") || item.get("friendstatus").equals("2")){
					holder.button.setBackgroundColor(Color.parseColor("#F9D18C"));
					holder.button.setText(ResourceUtil.getString("gc_leaderboard_waiting_check"));
					holder.button.setTextColor(Color.WHITE);
					holder.button.setEnabled(false);
				}else if(item.get("friendstatus").equals("0")){
					holder.button.setBackgroundColor(Color.parseColor("#CFCFD1"));
					holder.button.setText(ResourceUtil.getString("gc_leaderboard_btn_friend"));
					holder.button.setTextColor(Color.BLACK);
					holder.button.setEnabled(false);
				}
				
				// A disabled button delivers no clicks, so the request runs only for entries bound
				// with friendstatus "3".
				holder.button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
							dialog.showProgressDialog(ResourceUtil.getRString("gc_leaderboard_processing"), false);
							FriendApi.addFriend (item.get("uid"), item.get("tel"), new ResultCallback2()
							{
								@Override
								public void onSuccess (String msg)
								{
									Utils.showToast (mContext, ResourceUtil
											.getString ("gc_leaderboard_add_friend_success"));
									dialog.dismissProgressDialog ();
									// Setting "1" makes the rebind show the disabled waiting
									// button, which blocks a repeat request.
									item.set ("friendstatus", "1");
									LeaderboardRankAdapter.this.notifyDataSetChanged ();
								}
								
								@Override
								public void onFailure (String msg)
								{
									Utils.showToastString (mContext, msg);
									dialog.dismissProgressDialog ();
								}
							});
						
					}
				});
			}
		} else {
			// Footer row past the last entry: an error view if loading failed, otherwise a
			// spinner.
			if (error) {
				view = dialog.createLoadingView(
						ResourceUtil.getRString("gc_leaderboard_error_loading"), false);
			} else {
				view = dialog.createLoadingView(
						ResourceUtil.getRString("gc_leaderboard_loading"), true);
			}
		}
		return view;
	}

	static final class ViewHolder {
		ImageView avatar;
		TextView name;
		TextView level;
		Button button;
	}
}

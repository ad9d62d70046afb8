/*
 * Adapts contact XmlNode rows for a LeaderboardDialog in one of two modes fixed at construction: 4
 * for an invitable list and 5 for an address-book list. An empty or null list shows one status
 * row, and a non-empty list adds one trailing next-page row when hasMore is set. Each contact row
 * shows name and tel and one action button whose look and click behaviour depend on mode. Mode 4
 * sends an invite by uid, or else shares by tel, and records it through the dialog; mode 5 sends a
 * friend request and marks the contact requested. The button is disabled once its action succeeds.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.cmgame.leaderboard.service.FriendApi;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.MessageCallback;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.List;

/**
 * 通讯录或者可邀请列表适配器，两种列表的按钮会有不同
 * 
 */
public class ContactsAdapter extends AvatarBaseAdapter {
	//数据源
	private List<XmlNode> items;
	//状态源
	private int mode; // 4为可邀请列表，5为通讯录列表
	private LeaderboardDialog dialog;

	public ContactsAdapter(LeaderboardDialog dialog, Context context, int mode) {
		super(context);
		this.dialog = dialog;
		this.mode = mode;
	}

	public void setItems(List<XmlNode> items) {
		this.items = items;
	}

	public List<XmlNode> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		if (items == null || items.size() == 0) {
			return 1;
		} else {
			// E.g. 20 items with hasMore set give 21 rows, the last being the next-page row drawn
			// by getView.
			return hasMore ? (items.size() + 1) : items.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (items == null || position <= -1 || position >= items.size()) {
			return null;
		} else {
			return items.get(position);
		}
	}

	// 从零开始，与item的顺序相同
	@Override
	public long getItemId(int position) {
		if (items == null || position <= -1 || position >= items.size()) {
			return -1;
		} else {
			return position;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (items == null || items.size() == 0) {
			if (finished) {
				if (error) {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_error_loading"), false);
				} else {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_contacts_empty_content"), false);
				}
			} else {
				convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_loading"), true);
			}
		} else {
			if (position < items.size()) {
				final XmlNode contact = items.get(position);
				if (contact == null) {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_item_data_is_null"), false);
				} else {
					ContactViewHolder holder;
					// Rows without a holder tag, such as a status view, are replaced by a new
					// contact row.
					if (convertView == null || convertView.getTag() == null) {
						convertView = dialog.createContactRow();
						holder = new ContactViewHolder();
						// Indexes follow createContactRow's layout: inside child 0, the name at 1
						// and the tel at 3; inside child 1, the button at 0.
						holder.nameView = (TextView) ((ViewGroup) ((ViewGroup) convertView).getChildAt(0)).getChildAt(1);
						holder.telView = (TextView) ((ViewGroup) ((ViewGroup) convertView).getChildAt(0)).getChildAt(3);

						holder.actionButton = (Button) ((ViewGroup) ((ViewGroup) convertView).getChildAt(1)).getChildAt(0);
						convertView.setTag(holder);
					} else {
						holder = (ContactViewHolder) convertView.getTag();
					}

					holder.nameView.setText(contact.get("name"));
					holder.telView.setText(contact.get("tel"));
					// Every bind resets the button's colour, text and enabled state, since a
					// reused row may still carry another contact's state.
					switch (mode) {
						case 4:
							// The invited state comes from the dialog by uid and tel, so it
							// survives rebinding and reflects the saveInvited calls made in the
							// click handler.
							if (dialog.isInvited(contact.get("uid"), contact.get("tel"))) {
								holder.actionButton.setBackgroundColor(Color.parseColor("#CFCFD1"));
								holder.actionButton.setText(ResourceUtil.getString("gc_leaderboard_invited"));
								holder.actionButton.setTextColor(Color.BLACK);
								holder.actionButton.setEnabled(false);
							} else {
								holder.actionButton.setBackgroundColor(Color.parseColor("#52C60D"));
								holder.actionButton.setText(ResourceUtil.getString("gc_leaderboard_invite"));
								holder.actionButton.setTextColor(Color.WHITE);
								holder.actionButton.setEnabled(true);
							}
							break;
						case 5:
							Utils.log("Test", "FRIEND_STATUS--------"+contact.get("friendstatus"));
							// friendstatus is compared as text against the FriendStatus codes;
							// only STATUS_NOT_FRIEND enables adding, and any other value shows
							// waiting-for-check.
							if (contact.get("friendstatus").equals(""+LeaderboardConfig.FriendStatus.STATUS_NOT_FRIEND)) {
								holder.actionButton.setBackgroundColor(Color.parseColor("#52C60D"));
								holder.actionButton.setText(ResourceUtil.getString("gc_leaderboard_btn_add_friend"));
								holder.actionButton.setEnabled(true);
							} else {
								holder.actionButton.setBackgroundColor(Color.parseColor("#F9D18C"));
								holder.actionButton.setText(ResourceUtil.getString("gc_leaderboard_waiting_check"));
								holder.actionButton.setEnabled(false);
							}
							break;
						default:
							break;
					}
					// The listener captures this bind's contact and holder; mode 5 takes the
					// friend-request path and mode 4 the invite path.
					holder.actionButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mode == 5) {
								dialog.showProgressDialog(ResourceUtil.getRString("gc_leaderboard_processing"), false);
								FriendApi.addFriend(contact.get("uid"), contact.get("tel"), new MessageCallback() {
									@Override
									public void onFailure(String message) {
										Utils.showToastString(mContext, message);
										dialog.dismissProgressDialog();
									}

									@Override
									public void onSuccess(String message) {
										Utils.showToast(mContext, ResourceUtil.getString("gc_leaderboard_add_friend_success"));
										dialog.dismissProgressDialog();
										// Updating the node keeps the requested state when the row
										// is rebound, because getView re-reads friendstatus.
										contact.set("friendstatus", ""+LeaderboardConfig.FriendStatus.STATUS_REQUESTED);
										holder.actionButton.setBackgroundColor(Color.parseColor("#F9D18C"));
										holder.actionButton.setText(ResourceUtil.getString("gc_leaderboard_waiting_check"));
										holder.actionButton.setEnabled(false);
									}

								});
							} else if (mode == 4) {
								// A uid takes precedence and is invited through the service;
								// otherwise a non-empty tel is shared to the address book; with
								// neither, a click does nothing.
								if (!TextUtils.isEmpty(contact.get("uid"))) {
									dialog.showProgressDialog(ResourceUtil.getRString("gc_leaderboard_processing"), false);
									// 有UID的情况
									FriendApi.sendInvite(contact.get("uid"), new MessageCallback() {
										@Override
										public void onFailure(String data) {
											dialog.dismissProgressDialog();
											Utils.showToastString(mContext, data);
										}

										@Override
										public void onSuccess(String data) {
											dialog.dismissProgressDialog();
											// 邀请成功
											dialog.saveInvited(contact.get("uid"),contact.get("tel"));
											holder.actionButton.setBackgroundColor(Color.parseColor("#CFCFD1"));
											holder.actionButton.setText(ResourceUtil.getString("gc_leaderboard_invited"));
											holder.actionButton.setEnabled(false);
											holder.actionButton.setTextColor(Color.BLACK);
											Utils.showToastString(mContext, data);
										}
									});
								} else if (!TextUtils.isEmpty(contact.get("tel"))) {
									dialog.showProgressDialog(ResourceUtil.getRString("gc_leaderboard_processing"), false);
									FriendApi.shareToAddressBook(contact.get("tel"), new MessageCallback() {
										@Override
										public void onFailure(String data) {
											dialog.dismissProgressDialog();
											Utils.showToastString(mContext, data);
										}

										@Override
										public void onSuccess(String data) {
											dialog.dismissProgressDialog();
											// 邀请成功
											dialog.saveInvited(contact.get("uid"),contact.get("tel"));
											holder.actionButton.setBackgroundColor(Color.parseColor("#CFCFD1"));
											holder.actionButton.setText(ResourceUtil.getString("gc_leaderboard_invited"));
											holder.actionButton.setEnabled(false);
											holder.actionButton.setTextColor(Color.BLACK);
											Utils.showToastString(mContext, data);
										}
									});
								}
							}
						}
					});
				}
			} else {
				// The trailing row added for hasMore shows a next-page spinner, or the error text
				// after a failed load.
				if (error) {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_error_loading"), false);
				} else {
					convertView = dialog.createLoadingView(ResourceUtil.getRString("gc_leaderboard_contacts_next_page"), true);
				}
			}

		}

		return convertView;
	}

	
	/**
	 * Holds the row's views in its tag for reuse.
	 */
	static final class ContactViewHolder {
		TextView nameView;
		TextView telView;
		Button actionButton;
	}
}

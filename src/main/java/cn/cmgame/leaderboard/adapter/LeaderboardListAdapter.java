/*
 * Binds a list of XML-parsed leaderboard entries to rows built by a leaderboard dialog, in one of
 * two modes fixed at construction. Mode 0 shows friend scores and offers an invite action on
 * zero-score entries. Mode 1 offers an add-friend action keyed on each entry's friendstatus. The
 * dialog also builds the status views and runs the progress dialog and the invited-state record,
 * while FriendApi carries out the network actions whose callbacks update that record or the entry
 * and then refresh the list. An empty list, or the extra position past its end, gets one loading,
 * empty or error view chosen by the hasMore, finished and error flags.
 */
package cn.cmgame.leaderboard.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cmgame.leaderboard.service.FriendApi;
import cn.cmgame.leaderboard.ui.LeaderboardDialog;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.List;

public class LeaderboardListAdapter extends AvatarBaseAdapter
{
	private List<XmlNode> items;
	
	private LeaderboardDialog dialog;
	
	/**
	 * Selects the branch in getView and in the click handler: 0 for the invite flow, 1 for the
	 * add-friend flow; only these two values have branches.
	 */
	private int mode = 0;
	
	public LeaderboardListAdapter (LeaderboardDialog dialog, Context context, int mode)
	{
		super (context);
		this.dialog = dialog;
		this.mode = mode;
	}

	public void setItems (List<XmlNode> items)
	{
		this.items = items;
	}

	public List<XmlNode> getItems ()
	{
		return items;
	}

	@Override
	public int getCount ()
	{
		// An empty or null list still reports one row so the status view can show, and a non-empty
		// list with hasMore gains one footer row: 10 entries with hasMore give 11, and position 10
		// gets the loading or error footer from getView.
		int count = 0;
		if (items != null)
		{
			count = items.size ();
		}
		if (count == 0)
		{
			count = 1;
		}
		else if (hasMore)
		{
			count += 1;
		}
		return count;
	}

	@Override
	public Object getItem (int position)
	{
		if (items != null && position > -1 && position < items.size ())
		{
			return items.get (position);
		}
		return null;
	}

	@Override
	public long getItemId (int position)
	{
		if (items != null && position > -1 && position < items.size ())
		{
			// A non-empty "uid" must be numeric, or parseLong throws NumberFormatException. An
			// empty "uid" yields -1.
			String uid = items.get (position).get ("uid");
			if (!TextUtils.isEmpty (uid))
			{
				return Long.parseLong (uid);
			}
		}
		return -1;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View view = null;
		// Both branches treat an empty or null list alike: a finished load shows the error text if
		// error is set and the empty-friend-scores text otherwise, and an unfinished load shows a
		// spinner.
		if (hasMore)
		{
			// While more pages are pending and the list holds no entries, the whole view is
			// a status message rather than a row.
			if (items == null || items.size () == 0)
			{
				if (finished)
				{
					
					if (error)
					{
						view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_error_loading"), false);
					}
					else
					{
						view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_empty_friend_scores"), false);
					}
				}
				else
				{
					view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_loading"), true);
				}
				return view;
			}
		}
		else
		{
			if (items == null || items.size () == 0)
			{
				
				if (finished)
				{
					
					if (error)
					{
						view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_error_loading"), false);
					}
					else
					{
						view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_empty_friend_scores"), false);
					}
				}
				else
				{
					view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_loading"), true);
				}
				return view;
			}
		}
		// Positions past the last entry are the hasMore footer, handled by the final else.
		if (position < items.size ())
		{
			final XmlNode item = items.get (position);
			if (item == null)
			{
				view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_item_data_is_null"), false);
			}
			else
			{
				ViewHolder holder = null;
				// The holder is cached as the view's tag, so a recycled view with a tag skips the
				// child lookups. The casts assume that child 0 of the row holds rank, avatar, name
				// and score at indices 0 to 3. They also assume that child 1 is the action layout,
				// with its icon and text at indices 0 and 1 of its own child 1.
				if (convertView == null || convertView.getTag () == null)
				{
					view = dialog.createListItem (mode);
					holder = new ViewHolder ();
					holder.rank = (TextView) ((ViewGroup) ((ViewGroup) view).getChildAt (0)).getChildAt (0);
					holder.avatar = (ImageView) ((ViewGroup) ((ViewGroup) view).getChildAt (0)).getChildAt (1);
					holder.name = (TextView) ((ViewGroup) ((ViewGroup) view).getChildAt (0)).getChildAt (2);
					holder.score = (TextView) ((ViewGroup) ((ViewGroup) view).getChildAt (0)).getChildAt (3);
					holder.actionLayout = (LinearLayout)((ViewGroup) ((ViewGroup) view).getChildAt (1));
					holder.actionIcon = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) view)
							.getChildAt (1)).getChildAt (1)).getChildAt (0);
					holder.actionText = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) view).getChildAt (1))
							.getChildAt (1)).getChildAt (1);
					view.setTag (holder);
				}
				else
				{
					view = convertView;
					holder = (ViewHolder) view.getTag ();
				}
				// "id" is a zero-based rank and must be an integer string, or Integer.valueOf
				// throws NumberFormatException. Ids 0 to 2 get the highlighted background and
				// larger ones the normal one, and the text is id plus one: id "2" shows "3"
				// highlighted, id "3" shows "4" plain.
				String tempStr = item.get ("id");
				if (!TextUtils.isEmpty (tempStr))
				{
					if(Integer.valueOf (tempStr)>2){
						holder.rank.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_normal"));
					}else{
						holder.rank.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_rank"));
					}
					holder.rank.setText (String.valueOf (Integer.valueOf (tempStr) + 1));
				}
				this.loadImage (item, holder.avatar);
				holder.name.setText (item.get ("name"));
				switch (mode)
				{
					case 0:
						// A score of "0" counts as no score: the empty-score text shows and the
						// invite action appears, disabled with the invited look if the dialog
						// already records this uid or tel as invited.
						if(item.get ("score").equals("0")){
							holder.score.setText(ResourceUtil.getString("gc_leaderboard_empty_score"));
						}else{
							holder.score.setText (item.get ("score"));
						}
						if(item.get ("score").equals("0")){
							if(dialog.isInvited (item.get("uid"),item.get("tel"))){
								holder.actionLayout.setVisibility (View.VISIBLE);
								holder.actionLayout.setEnabled(false);
								holder.actionIcon.setImageResource (ResourceUtil
										.getDrawableId ("gc_invited_friend"));
								holder.actionText.setText (ResourceUtil.getString ("gc_leaderboard_invited"));
							}else{
								holder.actionLayout.setVisibility (View.VISIBLE);
								holder.actionLayout.setEnabled(true);
								holder.actionIcon.setImageResource (ResourceUtil
										.getDrawableId ("gc_leaderboard_invite_friend"));
								holder.actionText.setText (ResourceUtil.getString ("gc_leaderboard_invite"));
							}
						}else{
							holder.actionLayout.setVisibility (View.GONE);
						}
						break;
					case 1:
						
						holder.score.setText (String.valueOf (item.get ("score")));
						// friendstatus "3" offers an enabled add action, "1" or "2" show a
						// disabled waiting state, and any other value hides the action.
						if (item.get ("friendstatus").equals ("3"))
						{
							holder.actionLayout.setVisibility (View.VISIBLE);
							holder.actionLayout.setEnabled (true);
							holder.actionIcon.setImageResource (ResourceUtil
									.getDrawableId ("gc_leaderboard_item_add_friend"));
							holder.actionText.setText (ResourceUtil.getString ("gc_leaderboard_list_item_add"));
						}
						else if (item.get ("friendstatus").equals ("1") || item.get ("friendstatus").equals ("2"))
						{
							holder.actionLayout.setVisibility (View.VISIBLE);
							holder.actionLayout.setEnabled (false);
							holder.actionIcon.setImageResource (ResourceUtil
									.getDrawableId ("gc_leaderboard_waiting_verify"));
							holder.actionText.setText (ResourceUtil.getString ("gc_leaderboard_waiting_check"));
						}
						else
						{
							holder.actionLayout.setVisibility (View.GONE);
						}
						break;
	
				}
				// Boolean.valueOf is true only for "true" in any letter case, so a missing flag
				// keeps the action; the player's own entry never shows it, whatever the mode.
				if(Boolean.valueOf (item.get("isMyScore"))){
					holder.actionLayout.setVisibility (View.GONE);
				}
				// The listener is set again on each bind so it captures the entry now shown in
				// this possibly recycled row; v is the action layout itself.
				holder.actionLayout.setOnClickListener (new View.OnClickListener ()
				{
					
					@Override
					public void onClick (final View v)
					{
						
						if (mode == 0)
						{
							// A uid is preferred and sends an invite; without one, a tel shares to
							// the address book; with neither, the click does nothing. The progress
							// dialog is shown before the request and dismissed in both callbacks.
							if (!TextUtils.isEmpty (item.get ("uid")))
							{
								dialog.showProgressDialog (ResourceUtil.getRString ("gc_leaderboard_processing"), false);
								FriendApi.sendInvite (item.get("uid"), new ResultCallback2(){

									@Override
									public void onFailure(String msg) {
										dialog.dismissProgressDialog ();
										Utils.showToastString (mContext , msg);
									}

									@Override
									public void onSuccess(String msg) {
										// Saving the invite makes isInvited true for this uid or
										// tel on the next bind, and the clicked layout is also
										// switched at once to the disabled invited look.
										Utils.showToastString (mContext , msg);
										dialog.dismissProgressDialog ();
										dialog.saveInvited(item.get("uid"),item.get("tel"));
										notifyDataSetChanged ();
										((LinearLayout)v).setVisibility (View.VISIBLE);
										((LinearLayout)v).setEnabled(false);
										((ImageView) ((ViewGroup) ((LinearLayout)v).getChildAt (1)).getChildAt (0)).setImageResource (ResourceUtil
												.getDrawableId ("gc_invited_friend"));
										((TextView) ((ViewGroup) ((LinearLayout)v).getChildAt (1)).getChildAt (1)).setText (ResourceUtil.getString ("gc_leaderboard_invited"));
										
									}});
							}else{
								if (!TextUtils.isEmpty (item.get ("tel")))
								{
									dialog.showProgressDialog (ResourceUtil.getRString ("gc_leaderboard_processing"), false);
									FriendApi.shareToAddressBook (item.get("tel"), new ResultCallback2(){

										@Override
										public void onFailure(String msg) {
											dialog.dismissProgressDialog ();
											Utils.showToastString (mContext , msg);
										}

										@Override
										public void onSuccess(String msg) {
											Utils.showToastString (mContext , msg);
											dialog.dismissProgressDialog ();
											dialog.saveInvited(item.get("uid"),item.get("tel"));
											notifyDataSetChanged ();
											((LinearLayout)v).setVisibility (View.VISIBLE);
											((LinearLayout)v).setEnabled(false);
											((ImageView) ((ViewGroup) ((LinearLayout)v).getChildAt (1)).getChildAt (0)).setImageResource (ResourceUtil
													.getDrawableId ("gc_invited_friend"));
											((TextView) ((ViewGroup) ((LinearLayout)v).getChildAt (1)).getChildAt (1)).setText (ResourceUtil.getString ("gc_leaderboard_invited"));
											
										}});
								}
								
							}
							
						}
						else if (mode == 1)
						{
							// On success friendstatus becomes "1", so the rebind from
							// notifyDataSetChanged shows the disabled waiting state.
							dialog.showProgressDialog (ResourceUtil.getRString ("gc_leaderboard_processing"), false);
							FriendApi.addFriend (item.get("uid"), item.get("tel"), new ResultCallback2()
							{
								@Override
								public void onSuccess (String msg)
								{
									Utils.showToast (mContext, ResourceUtil
											.getString ("gc_leaderboard_add_friend_success"));
									dialog.dismissProgressDialog ();
									item.set ("friendstatus", "1");
									LeaderboardListAdapter.this.notifyDataSetChanged ();
								}
								
								@Override
								public void onFailure (String msg)
								{
									Utils.showToastString (mContext, msg);
									dialog.dismissProgressDialog ();
								}
							});
						}
					}
				});
			}
		}
		else
		{
			// Footer row past the entries: an error view once loading failed, otherwise a spinner
			// while the next page loads.
			if (error)
			{
				view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_error_loading"), false);
			}
			else
			{
				view = dialog.createLoadingView (ResourceUtil.getRString ("gc_leaderboard_loading"), true);
			}
		}
		return view;
	}
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows are rebound without
	 * walking the view tree.
	 */
	static final class ViewHolder
	{
		TextView rank;
		ImageView avatar;
		TextView name;
		TextView score;
		ImageView actionIcon;
		TextView actionText;
		LinearLayout actionLayout;
	}
	
}

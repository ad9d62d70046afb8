/*
 * Builds a full-screen leaderboard dialog in code: friend and all-player score rankings, a
 * friend-adding screen with pending applies, contact-based add and invite lists, and a user
 * search. Each screen is built by a create method that sets listType, then refreshAdapter binds
 * the matching list to its adapter and calls loadCurrentList, which clears the backing list and
 * requests page one from ScoreApi, FriendApi or NotifyApi. Callbacks append rows to shared lists
 * and notify adapters, and paging state (currentPage, pageCount, lastVisibleItem) is shared by
 * every list type. Scroll events from this object, acting as OnScrollListener, drive
 * loadMoreIfNeeded, and the applies badge is refreshed through mHandler. Invited ids and phone
 * numbers are kept per current user in DataStore as comma-joined strings.
 */
package cn.cmgame.leaderboard.ui;

import static cn.cmgame.billing.util.Dimens.INDENT;
import static cn.cmgame.billing.util.Dimens.MARGIN_LARGE;
import static cn.cmgame.billing.util.Dimens.MARGIN_MEDIUM;
import static cn.cmgame.billing.util.Dimens.PADDING;
import static cn.cmgame.billing.util.Dimens.PADDING_SMALL;
import static cn.cmgame.billing.util.Dimens.TEXT_SIZE_BADGE;
import static cn.cmgame.billing.util.Dimens.TEXT_SIZE_HINT;
import static cn.cmgame.billing.util.Dimens.TEXT_SIZE_LARGE;
import static cn.cmgame.billing.util.Dimens.TEXT_SIZE_NORMAL;
import static cn.cmgame.billing.util.Dimens.TEXT_SIZE_SMALL;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cmgame.billing.internal.BillingManager;
import cn.cmgame.billing.ui.BaseView;
import cn.cmgame.leaderboard.adapter.ApplyListAdapter;
import cn.cmgame.leaderboard.adapter.ContactsAdapter;
import cn.cmgame.leaderboard.adapter.LeaderboardListAdapter;
import cn.cmgame.leaderboard.adapter.LeaderboardRankAdapter;
import cn.cmgame.leaderboard.service.FriendApi;
import cn.cmgame.leaderboard.service.NotifyApi;
import cn.cmgame.leaderboard.service.ScoreApi;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.util.DataStore;
import cn.cmgame.sdk.util.ResourceUtil;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapters receive this instance so they can call the public row builders, getters and isInvited,
 * and it is also the scroll listener for scoreListView and contactListView.
 */
public class LeaderboardDialog extends BaseView implements OnScrollListener {
	/**
	 * One Dialog is reused for every screen; showLayout replaces its content view, so opening a
	 * new screen discards the previous one instead of stacking it.
	 */
	private Dialog dialog;

	/**
	 * Score and search requests ask for 10 rows per page, while contact pages in buildTelList and
	 * loadAddressBook use twice this, 20 phone numbers per page.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * Paging state shared by all list types: score callbacks copy the server's page numbers here,
	 * and contact lists use pageCount from loadAddressBook with the requested page.
	 */
	protected int currentPage = 1;
	protected int pageCount = 1;
	/**
	 * Last visible adapter position from the latest scroll event; loadMoreIfNeeded treats -1 as no
	 * position.
	 */
	protected int lastVisibleItem = 0;

	/**
	 * Sizes in base units, multiplied once by the density factor in scaleDimensions from the
	 * constructor; a second call would scale them again.
	 */
	private int itemSize = 64;
	private int iconSize = 48;
	private int rowHeight = 70;
	private int smallRowHeight = 60;
	private int largeRowHeight = 120;

	/**
	 * The adapters get these same list objects through setItems, so appending to a list and
	 * calling notifyDataSetChanged is how new rows appear.
	 */
	private List<XmlNode> friendScores = new ArrayList<XmlNode>();
	private List<XmlNode> playerScores = new ArrayList<XmlNode>();
	/**
	 * Replaced by loadAddressBook with whatever Utils.getContactList returns, so it may be null
	 * after that call; callers check for null and empty.
	 */
	private List<XmlNode> addressBook = new ArrayList<XmlNode>();// 为通讯录获取到的手机号码，用缓存
	private List<XmlNode> contactInvites = new ArrayList<XmlNode>();
	private List<XmlNode> contactAdds = new ArrayList<XmlNode>();
	private List<XmlNode> applies = new ArrayList<XmlNode>();
	private List<XmlNode> searchUsers = new ArrayList<XmlNode>();

	/**
	 * Each ListView is created by its own screen builder and stays null until that screen has been
	 * built once.
	 */
	private ListView scoreListView;// 加载所有的视图排名成绩
	private ListView contactListView;// 为通讯录联系人添加视图
	private ListView applyListView;// 为消息邀请添加视图
	private ListView searchListView;// 为搜索好友添加视图

	private LeaderboardListAdapter friendScoreAdapter;// 为好友排名排名成绩添加适配器
	private LeaderboardListAdapter playerScoreAdapter;// 为玩家排名成绩添加适配器
	private ContactsAdapter contactAdapter;// 为通讯录联系人添加的适配器
	private ContactsAdapter contactInviteAdapter;// 为邀请好友添加的适配器
	private ApplyListAdapter applyAdapter;// 为申请添加的适配器
	private LeaderboardRankAdapter searchAdapter;// 为用户搜索添加的适配器

	/**
	 * One flag per list, set when a request starts and cleared in both callbacks; loadCurrentList
	 * and loadMoreIfNeeded skip a list while its flag is set, so at most one request per list runs
	 * at a time.
	 */
	private boolean loadingFriendScores = false;
	private boolean loadingPlayerScores = false;
	private boolean loadingInvites = false;
	private boolean loadingContactAdds = false;
	private boolean loadingApplies = false;
	private boolean loadingSearch = false;

	private static final int listBackgroundColor = Color.parseColor("#ECECEE");
	private static final int footerColor = Color.parseColor("#E4E4E6");
	/**
	 * Created in createRankView; null until then, which is why the handler checks badgeLayout
	 * before touching it.
	 */
	private TextView badgeText;
	private LinearLayout badgeLayout;
	private TextView scoreTitle;
	private TabView tabView;

	/**
	 * Only read to choose the initially selected tab; it is changed from outside through
	 * setTabIndex.
	 */
	private int tabIndex = 0;
	/**
	 * One of the ListType constants; it decides which adapter refreshAdapter binds, which request
	 * loadCurrentList starts, which branch loadMoreIfNeeded checks and whether a score reply may
	 * copy its paging into the fields.
	 */
	private int listType;
	private int appliesCount;
	private int titleColor = Color.parseColor("#52C60D");
	private int accentColor = Color.parseColor("#A5D687");

	/**
	 * True while a contact list shows in-memory filter results; it stops loadMoreIfNeeded from
	 * appending server pages to a filtered view.
	 */
	private boolean searching = false;

	/**
	 * Read once at construction; the contact callbacks compare its uid to drop the player's own
	 * entry.
	 */
	private XmlNode currentUser = BillingManager.getCurrentChargeItem();

	/**
	 * Built without a Looper argument, so it posts to the thread that constructed the dialog;
	 * badge changes from callbacks go through message 0 so the views are touched there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 0 shows the badge with the count when it is positive and hides it otherwise,
			// so a count of 0 removes a badge shown earlier.
			case 0:
				if (badgeLayout == null) {
					break;
				}
				if (getAppliesCount() > 0) {
					badgeLayout.setVisibility(View.VISIBLE);
					badgeText.setText(String.valueOf(getAppliesCount()));
				} else {
					badgeLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};

	private Context mContext;

	/**
	 * scaleDimensions must run before any screen is built so every layout uses scaled sizes; the
	 * dialog is full-screen without a title, blurs what lies behind and closes on back.
	 */
	public LeaderboardDialog(Context mContext) {
		super(mContext);
		this.mContext = mContext;
		scaleDimensions();
		dialog = new Dialog(this.mContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.setCancelable(true);
	}

	/**
	 * 加载的ListType
	 * 
	 */
	public static class ListType {
		/** 加载朋友排名成绩 */
		public static final int FRIEND_SCORES = 0;
		/** 加载玩家排名成绩，全部人 */
		public static final int PLAYER_SCORES = 1;
		/** 伙伴申请的ListType */
		public static final int APPLIES = 2;
		/** 用户搜索的ListType */
		public static final int SEARCH = 3;
		/** 邀请好友的ListType */
		public static final int CONTACT_INVITES = 4;
		/** 通讯好友添加的ListType */
		public static final int CONTACT_ADDS = 5;
	}

	/**
	 * 通过调用ScoreApi.fetchFriendScores()来加载朋友榜，并为ListView添加数据。
	 * 
	 * @param currentPage 要加载的页码
	 */
	private void loadFriendScores(final int currentPage) {
		// The flag is raised before the request so scroll events arriving meanwhile cannot start
		// the same page again.
		loadingFriendScores = true;
		// Requests the given page of friend scores with PAGE_SIZE rows; the reply also carries the
		// current user's own best score.
		ScoreApi.fetchFriendScores("", currentPage, PAGE_SIZE, new ResultCallback() {
			@Override
			public void onFailure(String errorCode, String errorMessage) {
				// On failure the flag is cleared so a later scroll or tab switch can retry, the
				// server message is shown, and the adapter is given its error state.
				loadingFriendScores = false;
				Utils.showToastString(mContext, errorMessage);
				friendScoreAdapter.resetPaging(true);
				friendScoreAdapter.setErrorAndRefresh(true);

			}

			@Override
			public void onSuccess(Object object) {
				// The page number and page count come from the server reply, not from the
				// requested page. These locals shadow the fields until they are copied into them
				// below while the friend list is shown.
				XmlNode resultNode = (XmlNode) object;
				// A page is read from the highScores node, whose currentpage and pagecount
				// attributes are parsed with Integer.valueOf.
				XmlNode node = resultNode.findNode("highScores");
				int currentPage = Integer.valueOf(node.get("currentpage"));
				int pageCount = Integer.valueOf(node.get("pagecount"));

				// The current user's best score is optional; myScoreNode stays null when the reply
				// has no currentuserhighscore node.
				XmlNode highestNode = resultNode.findNode("currentuserhighscore");
				XmlNode myScoreNode = null;
				if (highestNode != null) {
					myScoreNode = highestNode.findNode("highscore");
				}

				// 过滤后的ScoreNodes
				List<XmlNode> ret = new ArrayList<XmlNode>();
				// Only children with a non-empty uid count as score rows; other children of
				// highScores are dropped.
				for (XmlNode curNode : node.getChildren()) {
					if (curNode != null && !TextUtils.isEmpty(curNode.get("uid"))) {
						ret.add(curNode);
					}
				}

				loadingFriendScores = false;

				// Paging is copied only while the friend list is still shown, so a late reply
				// after switching to the player tab does not overwrite that tab's paging.
				if (listType == ListType.FRIEND_SCORES) {
					LeaderboardDialog.this.pageCount = pageCount;
					LeaderboardDialog.this.currentPage = currentPage;
				}
				// Only the first page updates the title with the user's own score, so later pages
				// leave it unchanged.
				if (currentPage == 1 && myScoreNode != null) {
					myScoreNode.set("isMyScore", String.valueOf(true));
					scoreTitle.setText(Utils.formatPlaceholders(ResourceUtil.getRString("gc_leaderboard_current_high_score"), new String[] { String.valueOf(myScoreNode.get("score")) }));
				}

				// 为新获取到的数据加上序号
				if (ret != null && ret.size() > 0) {
					// Ids continue from the rows already held: with 10 rows loaded, the next page
					// of 10 gets ids 10 through 19.
					int listSize = friendScores.size();
					for (int i = 0; i < ret.size(); i++) {
						XmlNode item = ret.get(i);
						item.set("id", String.valueOf(listSize + i));

						// A row with a phone number takes its display name from the device contact
						// with the same number, if one exists.
						if (!TextUtils.isEmpty(item.get("tel"))) {
							fillNameFromContacts(item);
						}

						// Rows still without a name get the default nickname string so the list
						// never shows a blank name.
						if (TextUtils.isEmpty(item.get("name"))) {
							item.set("name", ResourceUtil.getRString("gc_leaderboard_default_nick_name"));
						}

						if (myScoreNode != null) {
							// The row whose uid equals the user's own score uid is flagged so the
							// adapter can mark it.
							if (item.get("uid").equals(myScoreNode.get("uid"))) {
								item.set("isMyScore", String.valueOf(true));
							}
						}
					}
				} else if (myScoreNode != null) {
					// 如果没有好友则要显示自己
					ret.add(myScoreNode);
				}

				if (ret != null) {
					// Rows are appended, not replaced, so friendScores holds all pages loaded
					// since loadCurrentList last cleared it.
					friendScores.addAll(ret);
				}
				System.out.println("mFriendScores=" + friendScores.size());
				friendScoreAdapter.resetPaging(true);
				// More pages exist while the reply's page is below its page count: page 2 of 3
				// gives true, page 3 of 3 gives false.
				friendScoreAdapter.setHasMore(currentPage < pageCount);
				friendScoreAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Joins one page of address-book numbers with semicolons, 20 per page; with 45 contacts and
	 * pageCount 3, page 1 covers indexes 0 to 19 and page 3 covers 40 to 44.
	 */
	private String buildTelList(int currentPage) {
		StringBuffer sb = new StringBuffer("");
		// currentPage must lie between 1 and the pageCount that loadAddressBook computed for the
		// same addressBook; otherwise end can pass the list size.
		int start = (currentPage - 1) * PAGE_SIZE * 2;
		int end = 0;
		// The last page runs to the end of the list because it may hold fewer than 20 numbers.
		if (pageCount == currentPage) {
			end = addressBook.size();
		} else {
			end = currentPage * PAGE_SIZE * 2;
		}
		for (int i = start; i < end; i++) {
			XmlNode curNode = addressBook.get(i);
			sb.append(curNode.get("tel"));
			// The separator is added between numbers only, so the string never ends with a
			// semicolon.
			if (i < end - 1) {
				sb.append(";");
			}
		}
		return sb.toString();
	}

	/**
	 * Reads the device contact list on each call and copies the name of the first contact whose
	 * number matches exactly; callers call it only when the node has a non-empty tel.
	 */
	private void fillNameFromContacts(XmlNode node) {
		List<XmlNode> addrs = Utils.getContactList(mContext);
		if (addrs != null && addrs.size() > 0) {
			for (XmlNode addr : addrs) {
				if (node.get("tel").equals(addr.get("tel"))) {
					node.set("name", addr.get("name"));
					break;
				}
			}
		}
	}

	/** 创建提示行 */
	private LinearLayout createIconItem(int id, CharSequence text) {
		// Builds the right-hand action column of a score row: a divider image, then a vertical
		// block with the icon above a gray label.
		LinearLayout invite = new LinearLayout(mContext);
		invite.setOrientation(LinearLayout.HORIZONTAL);
		invite.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 0;
		lp.leftMargin = PADDING * 2;
		lp.rightMargin = PADDING;
		invite.setLayoutParams(lp);

		ImageView friend = new ImageView(mContext);
		friend.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_portait_divider_line"));
		invite.addView(friend);

		LinearLayout iconLayout = new LinearLayout(mContext);
		LayoutParams iconlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconlp.gravity = Gravity.RIGHT;
		iconlp.weight = 0;
		iconLayout.setOrientation(LinearLayout.VERTICAL);
		iconLayout.setGravity(Gravity.CENTER);
		iconLayout.setLayoutParams(iconlp);
		iconLayout.setPadding(PADDING_SMALL, 0, PADDING, 0);

		ImageView iconHolder = new ImageView(mContext);
		iconHolder.setBackgroundResource(id);
		iconHolder.setLayoutParams(new LayoutParams(iconSize, iconSize));
		iconHolder.setScaleType(ScaleType.FIT_XY);
		iconLayout.addView(iconHolder);

		iconLayout.addView(createLabel(text.toString(), Color.GRAY, TEXT_SIZE_SMALL));
		invite.addView(iconLayout);
		return invite;
	}

	private void showLayout(LinearLayout layout) {
		// Setting a new content view replaces the current screen in the same dialog; show has no
		// effect beyond that when the dialog is already showing.
		dialog.setContentView(layout);
		dialog.show();
	}

	/** 用户搜索,加载后数据会展示到用户搜索视图中 */
	private void searchFriends(String keyword) {
		// A click while a search is running is ignored; otherwise the old results are cleared and
		// shown empty before the new request starts.
		if (!loadingSearch) {
			searchUsers.clear();
			searchListView.setAdapter(searchAdapter);
			searchAdapter.resetPaging(false);
			searchAdapter.notifyDataSetChanged();
			requestSearch(keyword);
		}
	}

	private void requestSearch(String keyword) {
		// Results are appended to searchUsers, which searchFriends has just cleared, so one list
		// holds only the latest query.
		loadingSearch = true;
		FriendApi.queryUser(keyword, new ResultCallback() {
			@Override
			public void onSuccess(Object object) {
				// The flag is cleared only inside this branch, when the reply is an XmlNode.
				if (object instanceof XmlNode) {
					XmlNode resultNode = (XmlNode) object;
					XmlNode usersNode = resultNode.findNode("users");
					searchUsers.addAll(usersNode.getChildren());
					loadingSearch = false;
					searchAdapter.resetPaging(true);
					searchAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String errorCode, String errorMessage) {
				// On failure the flag is cleared so another search can start, and the adapter is
				// given its error state.
				loadingSearch = false;
				searchAdapter.resetPaging(true);
				searchAdapter.setErrorAndRefresh(true);
			}
		});
	}

	/** 搜索好友的视图 */
	private LinearLayout createSearchView(final String keyword) {
		// listType is set first so that refreshAdapter and the scroll logic treat this screen as
		// the search list.
		listType = ListType.SEARCH;

		LinearLayout rootLayout = createRootLayout();
		LinearLayout searchRow = new LinearLayout(mContext);
		searchRow.setOrientation(LinearLayout.HORIZONTAL);
		searchRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		searchRow.setBackgroundColor(titleColor);
		searchRow.setGravity(Gravity.CENTER);
		searchRow.setPadding(PADDING, PADDING, PADDING, PADDING);

		TextView label = createLabel(ResourceUtil.getRString("gc_leaderboard_search_friend"), Color.WHITE, TEXT_SIZE_NORMAL);
		searchRow.addView(label);

		final EditText keywordField = new EditText(mContext);
		LayoutParams editParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editParams.weight = 1;
		editParams.leftMargin = PADDING;
		editParams.rightMargin = PADDING;
		keywordField.setLayoutParams(editParams);
		keywordField.setHint(ResourceUtil.getRString("gc_leaderboard_search_hint"));
		keywordField.setGravity(Gravity.CENTER_VERTICAL);
		keywordField.setBackgroundColor(Color.WHITE);
		// The field starts with the keyword from the previous screen and puts the cursor after its
		// last character.
		keywordField.setText(keyword);
		keywordField.setSelection(keyword.length());
		searchRow.addView(keywordField);

		ImageView searchIcon = new ImageView(mContext);
		searchIcon.setScaleType(ScaleType.FIT_XY);
		LayoutParams layoutParams3 = new LayoutParams(iconSize, iconSize);
		layoutParams3.leftMargin = PADDING;
		layoutParams3.gravity = Gravity.CENTER_VERTICAL;
		searchIcon.setLayoutParams(layoutParams3);
		searchIcon.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_search_friend_icon"));
		searchRow.addView(searchIcon);
		// An empty field only shows a hint toast; otherwise a new search runs in this same screen.
		searchIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = keywordField.getText().toString();
				if (TextUtils.isEmpty(name) || "".equals(name)) {
					Utils.showToast(mContext, ResourceUtil.getString("gc_leaderboard_search_edittext_null"));
				} else {
					searchFriends(name);
				}
			}
		});

		LinearLayout tips = new LinearLayout(mContext);
		tips.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		tips.setOrientation(LinearLayout.HORIZONTAL);
		tips.setBackgroundColor(accentColor);
		tips.setPadding(0, PADDING_SMALL, 0, PADDING_SMALL);
		tips.setGravity(Gravity.CENTER);
		tips.addView(createLabel(ResourceUtil.getRString("gc_leaderboard_search_result"), Color.WHITE, TEXT_SIZE_NORMAL));

		searchListView = new ListView(mContext);
		AbsListView.LayoutParams listViewParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		searchListView.setLayoutParams(listViewParams);
		searchListView.setScrollingCacheEnabled(false);
		searchListView.setCacheColorHint(0);
		searchListView.setBackgroundColor(listBackgroundColor);
		searchListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
		// The adapter and ListView must exist before searchFriends runs, because it rebinds and
		// notifies them.
		searchAdapter = new LeaderboardRankAdapter(this, mContext);
		searchAdapter.setItems(searchUsers);
		searchListView.setAdapter(searchAdapter);
		// Starts the first search while the screen is being built, so results arrive for the
		// prefilled keyword.
		searchFriends(keyword);

		rootLayout.addView(searchRow);
		rootLayout.addView(tips);
		rootLayout.addView(searchListView);
		return rootLayout;
	}

	/** 构建带上当天日期的KEY */
	public static String buildDateKey(boolean isGame) {
		// Builds year-month-day followed by the flag, all joined by hyphens; the month is shifted
		// by one because Calendar months start at zero, and no part is zero-padded.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		String y = String.valueOf(c.get(Calendar.YEAR));
		String m = String.valueOf(c.get(Calendar.MONTH) + 1);
		String d = String.valueOf(c.get(Calendar.DATE));
		String key = y + "-" + m + "-" + d + "-" + isGame;
		return key;
	}

	/**
	 * 通过调用FriendApi.checkGameStatus()来加载邀请朋友的列表，并解析返回的XML数据。
	 * 
	 * @param tels 以分号分隔的联系人手机号码
	 * @param currentPage 要加载的页码
	 */
	private void loadInviteList(String tels, final int currentPage) {
		// Asks the server about one page of phone numbers and appends the returned users to
		// contactInvites.
		loadingInvites = true;
		FriendApi.checkGameStatus(tels, new ResultCallback() {
			@Override
			public void onSuccess(Object object) {
				if (object instanceof XmlNode) {
					XmlNode resultNode = (XmlNode) object;
					XmlNode usersNode = resultNode.findNode("users");
					List<XmlNode> userList = usersNode.getChildren();
					if (userList != null && userList.size() > 0) {
						for (XmlNode user : userList) {
							// Contact names take precedence over server names for numbers found on
							// the device.
							if (user.get("tel") != null && !TextUtils.isEmpty(user.get("tel"))) {
								fillNameFromContacts(user);
							}
							if (TextUtils.isEmpty(user.get("name")) || "".equals(user.get("name"))) {
								user.set("name", ResourceUtil.getRString("gc_leaderboard_default_nick_name"));
							}
							// The player's own uid is left out; users with no uid are kept.
							if (user.get("uid") != null) {
								if (!(user.get("uid").equals(currentUser.get("uid")))) {
									contactInvites.add(user);
								}
							} else {
								contactInvites.add(user);
							}
						}
					}
					loadingInvites = false;
					// The page number comes from the argument rather than the reply, and hasMore
					// compares it to the pageCount that loadAddressBook derived from the address
					// book.
					LeaderboardDialog.this.currentPage = currentPage;
					contactInviteAdapter.resetPaging(true);
					contactInviteAdapter.setHasMore(LeaderboardDialog.this.currentPage < LeaderboardDialog.this.pageCount);
					contactInviteAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String errorCode, String errorMessage) {
				// On failure only the flag and adapter state change, and the page number stays at
				// its previous value so the same page can be requested again.
				loadingInvites = false;
				contactInviteAdapter.resetPaging(true);
				contactInviteAdapter.setErrorAndRefresh(true);
			}
		});
	}

	/**
	 * 通过调用FriendApi.checkFriendStatus()来加载通讯录中的列表，并解析返回的XML数据。
	 * 
	 * @param tels  获取联系人是把联系人手机号码扔过来查询
	 * @param currentPage 要加载的页码
	 */
	private void loadContactAddList(String tels, final int currentPage) {
		// Same flow as loadInviteList, but appends to contactAdds using the friend-status query.
		loadingContactAdds = true;
		FriendApi.checkFriendStatus(tels, new ResultCallback() {
			@Override
			public void onSuccess(Object object) {
				if (object instanceof XmlNode) {
					XmlNode resultNode = (XmlNode) object;
					XmlNode usersNode = resultNode.findNode("users");
					List<XmlNode> userList = usersNode.getChildren();
					if (userList != null && userList.size() > 0) {
						for (XmlNode user : userList) {
							if (user.get("tel") != null && !TextUtils.isEmpty(user.get("tel"))) {
								fillNameFromContacts(user);
							}
							if (TextUtils.isEmpty(user.get("name")) || "".equals(user.get("name"))) {
								user.set("name", ResourceUtil.getRString("gc_leaderboard_default_nick_name"));
							}
							String uidStr = user.get("uid");
							if (uidStr != null) {
								// Users with uid "0" or with the player's own uid are dropped;
								// users with no uid at all are kept.
								if (!uidStr.equals("0") && !uidStr.equals(currentUser.get("uid"))) {
									contactAdds.add(user);
								}
							} else {
								contactAdds.add(user);
							}
						}
					}
					// The page number is taken from the argument, so a load-more of page 2 leaves
					// currentPage at 2 once it succeeds.
					LeaderboardDialog.this.currentPage = currentPage;
					loadingContactAdds = false;
					contactAdapter.resetPaging(true);
					contactAdapter.setHasMore(LeaderboardDialog.this.currentPage < LeaderboardDialog.this.pageCount);
					contactAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onFailure(String errorCode, String errorMessage) {
				loadingContactAdds = false;
				contactAdapter.resetPaging(true);
				contactAdapter.setErrorAndRefresh(true);
			}
		});
	}

	private void scaleDimensions() {
		// Compound assignment multiplies as float and truncates back to int: 64 at 1.5 becomes 96,
		// and 70 at 1.33 becomes 93.
		float scale = BillingManager.getDpi();
		itemSize *= scale;
		iconSize *= scale;
		rowHeight *= scale;
		smallRowHeight *= scale;
		largeRowHeight *= scale;
	}

	/**
	 * 创建排行榜视图
	 * @return 排行榜的根布局
	 */
	private LinearLayout createRankView() {
		// No adapter is bound here; the tab listeners bind one through setListType and
		// refreshAdapter.
		LinearLayout rootLayout = createRootLayout();

		LinearLayout rankRow = new LinearLayout(mContext);
		rankRow.setOrientation(LinearLayout.HORIZONTAL);
		rankRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		rankRow.setBackgroundColor(titleColor);
		rankRow.setGravity(Gravity.RIGHT);

		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		lp.gravity = Gravity.CENTER;

		// Starts with a placeholder title; the first page of either score list replaces it with
		// the user's own score.
		scoreTitle = createLabel(ResourceUtil.getRString("gc_leaderboard_create_record"), Color.WHITE, TEXT_SIZE_LARGE);
		scoreTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		scoreTitle.setLayoutParams(lp);
		rankRow.addView(scoreTitle);

		LinearLayout tipLayout = new LinearLayout(mContext);
		tipLayout.setOrientation(LinearLayout.VERTICAL);
		tipLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		LayoutParams tipLP = new LayoutParams(rowHeight, rowHeight);
		tipLP.weight = 0;
		tipLayout.setLayoutParams(tipLP);

		RelativeLayout tipItem = new RelativeLayout(mContext);
		new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).addRule(RelativeLayout.RIGHT_OF);

		ImageView inviteFriend = new ImageView(mContext);
		inviteFriend.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_title_remind"));
		inviteFriend.setScaleType(ScaleType.FIT_XY);
		RelativeLayout.LayoutParams inviteImgLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		inviteImgLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		inviteImgLP.addRule(RelativeLayout.CENTER_VERTICAL);
		inviteFriend.setLayoutParams(inviteImgLP);

		// The badge sits at the top right over the reminder image and starts hidden until message
		// 0 shows it.
		badgeLayout = new LinearLayout(mContext);
		RelativeLayout.LayoutParams numberLayoutLP = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		numberLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		numberLayoutLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		badgeLayout.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_message_number_bg"));
		badgeLayout.setGravity(Gravity.CENTER);
		badgeLayout.setLayoutParams(numberLayoutLP);

		badgeText = new TextView(mContext);
		badgeText.setTextColor(Color.WHITE);
		badgeText.setTextSize(TEXT_SIZE_BADGE);
		badgeText.setGravity(Gravity.CENTER);
		badgeLayout.addView(badgeText);
		badgeLayout.setVisibility(View.GONE);

		// Tapping the reminder area opens the add-friend screen in place of the rankings.
		tipItem.setOnClickListener(new OnClickListener() {
			// 打开好友申请请求
			@Override
			public void onClick(View v) {
				showLayout(createAddFriendView());
			}
		});
		tipItem.addView(inviteFriend);
		tipItem.addView(badgeLayout);
		tipLayout.addView(tipItem);
		rankRow.addView(tipLayout);
		rootLayout.addView(rankRow);

		scoreListView = new ListView(mContext);
		AbsListView.LayoutParams listViewParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		scoreListView.setLayoutParams(listViewParams);
		scoreListView.setScrollingCacheEnabled(false);
		scoreListView.setCacheColorHint(0);
		scoreListView.setBackgroundColor(listBackgroundColor);
		scoreListView.setDivider(ResourceUtil.getDrawable("gc_leaderboard_list_divider_line"));
		scoreListView.setOnItemClickListener(null);
		scoreListView.setOnLongClickListener(null);
		// This object tracks scrolling so that reaching the end of the list can trigger the next
		// page.
		scoreListView.setOnScrollListener(this);
		// The invite footer follows the adapter rows, so its position equals the adapter count;
		// loadMoreIfNeeded relies on this.
		scoreListView.addFooterView(createInviteFooter());

		// Both score adapters are created up front so switching tabs only swaps them on the same
		// ListView.
		friendScoreAdapter = new LeaderboardListAdapter(this, mContext, ListType.FRIEND_SCORES);
		playerScoreAdapter = new LeaderboardListAdapter(this, mContext, ListType.PLAYER_SCORES);

		tabView = new TabView(mContext);
		LinearLayout listLayout = new LinearLayout(mContext);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		listLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		LayoutParams listLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		listLP.setMargins(PADDING_SMALL, PADDING_SMALL, PADDING_SMALL, PADDING_SMALL);
		listLP.weight = 1;
		listLayout.setLayoutParams(listLP);

		// Landscape puts vertical tabs beside the list with the start button below; portrait puts
		// horizontal tabs under the list, above the start button.
		if (landscape) {
			LinearLayout container = new LinearLayout(mContext);
			container.setOrientation(LinearLayout.HORIZONTAL);
			container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Landscape replaces the TabView created above with a fresh one, so only the new
			// instance is shown and given listeners.
			tabView = new TabView(mContext);
			LayoutParams containerLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			containerLP.rightMargin = PADDING_SMALL;
			containerLP.leftMargin = -PADDING_SMALL;
			tabView.addVerticalTabs(new int[] { ResourceUtil.getString("gc_leaderboard_land_friend"), ResourceUtil.getString("gc_leaderboard_land_player") }, new int[] { listBackgroundColor, accentColor }, true);
			tabView.setLayoutParams(containerLP);
			// Tab 0 shows friend scores and tab 1 shows all players; each switch clears and
			// reloads that list from page 1.
			tabView.setListener(0, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setListType(ListType.FRIEND_SCORES);
					refreshAdapter();
				}
			});
			tabView.setListener(1, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setListType(ListType.PLAYER_SCORES);
					refreshAdapter();
				}
			});

			tabView.select(getTabIndex());

			container.addView(tabView);
			container.addView(scoreListView);
			listLayout.addView(container);

			LinearLayout actionLayout = new LinearLayout(mContext);
			LayoutParams actionLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			actionLP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			actionLayout.setOrientation(LinearLayout.VERTICAL);
			actionLayout.setLayoutParams(actionLP);
			actionLayout.setGravity(Gravity.CENTER);
			LayoutParams buttonLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonLP.topMargin = MARGIN_LARGE;
			buttonLP.bottomMargin = MARGIN_LARGE;
			Button startGame = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getString("gc_leaderboard_start_game"), TEXT_SIZE_LARGE, Color.WHITE);
			startGame.setPadding(INDENT * 2, PADDING_SMALL, INDENT * 2, PADDING_SMALL);
			startGame.setLayoutParams(buttonLP);
			startGame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starting the game only closes the dialog.
					dialog.dismiss();
				}
			});
			actionLayout.addView(startGame);

			rootLayout.addView(listLayout);
			rootLayout.addView(actionLayout);
		} else {
			tabView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tabView.addHorizontalTabs(new int[] { ResourceUtil.getString("gc_leaderboard_friend"), ResourceUtil.getString("gc_leaderboard_player") }, new int[] { listBackgroundColor, accentColor }, true);
			tabView.setListener(0, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setListType(ListType.FRIEND_SCORES);
					refreshAdapter();
				}
			});
			tabView.setListener(1, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setListType(ListType.PLAYER_SCORES);
					refreshAdapter();
				}
			});

			tabView.select(getTabIndex());

			listLayout.addView(scoreListView);

			LinearLayout actionLayout = new LinearLayout(mContext);
			LayoutParams actionLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			actionLP.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			actionLayout.setOrientation(LinearLayout.VERTICAL);
			actionLayout.setLayoutParams(actionLP);
			actionLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			LayoutParams rankLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			rankLP.topMargin = MARGIN_MEDIUM;
			rankLP.bottomMargin = MARGIN_LARGE;
			Button startGame = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getString("gc_leaderboard_start_game"), TEXT_SIZE_LARGE, Color.WHITE);
			startGame.setPadding(INDENT * 2, PADDING_SMALL, INDENT * 2, PADDING_SMALL);
			startGame.setLayoutParams(rankLP);
			startGame.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			actionLayout.addView(tabView);
			actionLayout.addView(startGame);

			rootLayout.addView(listLayout);
			rootLayout.addView(actionLayout);
		}

		return rootLayout;
	}

	/** 按当前列表类型清空并重新加载第一页数据 */
	private void loadCurrentList() {
		// Each case clears its list and requests page 1 unless that list is already loading;
		// SEARCH has no case, so search results are loaded only through searchFriends.
		switch (listType) {
		case ListType.FRIEND_SCORES:
			if (!loadingFriendScores) {
				friendScores.clear();
				friendScoreAdapter.resetPaging(false);
				friendScoreAdapter.notifyDataSetChanged();
				loadFriendScores(1);
			}
			break;
		case ListType.PLAYER_SCORES:
			if (!loadingPlayerScores) {
				playerScores.clear();
				playerScoreAdapter.resetPaging(false);
				playerScoreAdapter.notifyDataSetChanged();
				loadPlayerScores(1);
			}
			break;
		case ListType.CONTACT_INVITES:
			if (!loadingInvites) {
				contactInvites.clear();
				contactInviteAdapter.resetPaging(false);
				contactInviteAdapter.notifyDataSetChanged();
				// Contact lists send the first 20 address-book numbers as page 1.
				loadInviteList(buildTelList(1), 1);
			}
			break;
		case ListType.CONTACT_ADDS:
			if (!loadingContactAdds) {
				contactAdds.clear();
				contactAdapter.resetPaging(false);
				contactAdapter.notifyDataSetChanged();
				loadContactAddList(buildTelList(1), 1);
			}
			break;
		case ListType.APPLIES:
			if (!loadingApplies) {
				applies.clear();
				applyAdapter.resetPaging(false);
				applyAdapter.notifyDataSetChanged();
				loadApplies();
			}
			break;
		}
	}

	/** 加载伙伴申请数量 */
	private void loadAppliesCount() {
		// Fetches only the applies count for the badge; failures are ignored and the badge keeps
		// its state.
		NotifyApi.fetchNotifyList("0", "3", new ResultCallback() {
			@Override
			public void onFailure(String errorCode, String errorMessage) {
			}
			@Override
			public void onSuccess(Object object) {
				try {
					if (object instanceof XmlNode) {
						XmlNode result = (XmlNode) object;
						XmlNode countNode = result.findNode("count");
						// A missing count node or non-numeric value throws inside the try and is
						// only printed.
						int count = Integer.valueOf(countNode.get("count"));
						// Only a positive count is pushed, so a reply of zero leaves any earlier
						// badge value in place.
						if (count > 0) {
							setAppliesCount(count);
							mHandler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadApplies() {
		// Uses the same notify request as loadAppliesCount but fills the applies list and updates
		// the count.
		loadingApplies = true;
		NotifyApi.fetchNotifyList("0", "3", new ResultCallback() {
			@Override
			public void onFailure(String errorCode, String errorMessage) {
				loadingApplies = false;
				applyAdapter.resetPaging(true);
				applyAdapter.setErrorAndRefresh(true);
			}

			@Override
			public void onSuccess(Object object) {
				if (object instanceof XmlNode) {
					XmlNode result = (XmlNode) object;
					XmlNode notifyNode = result.findNode("notifylist");
					// The count comes from the notifylist node's count attribute rather than from
					// the number of child rows.
					int count = Integer.valueOf(notifyNode.get("count"));
					List<XmlNode> notifyList = null;
					// 跳过第一个子节点
					if (notifyNode.getChildren().size() > 1) {
						// With 4 children the last 3 become rows; with one child or none, nothing
						// is added.
						notifyList = notifyNode.getChildren().subList(1, notifyNode.getChildren().size());
					}
					loadingApplies = false;
					if (notifyList != null && notifyList.size() > 0) {
						applies.addAll(notifyList);
					}
					// The count is set even when no rows came back, so the badge follows the
					// server's count.
					setAppliesCount(count);
					applyAdapter.resetPaging(true);
					applyAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/** 加载系统通讯录 */
	private void loadAddressBook() {
		// Page count is the number of 20-number pages, rounded up: 40 contacts give 2 and 41 give
		// 3; a null or empty list leaves pageCount unchanged.
		addressBook = Utils.getContactList(mContext);
		if (addressBook != null && addressBook.size() > 0) {
			int result = addressBook.size() / PAGE_SIZE / 2;
			if (addressBook.size() % (PAGE_SIZE * 2) == 0) {
				pageCount = result;
			} else {
				pageCount = result + 1;
			}
		}
	}

	/** 创建邀请朋友 */
	private LinearLayout createInviteFooter() {
		// Builds the footer below the score list, a hint label with an invite action on the right.
		LinearLayout footerLayout = new LinearLayout(mContext);

		footerLayout.setOrientation(LinearLayout.HORIZONTAL);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		footerLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		footerLayout.setLayoutParams(params);
		footerLayout.setBackgroundColor(footerColor);
		footerLayout.setPadding(PADDING, PADDING, PADDING, PADDING);

		TextView helpText = createLabel(ResourceUtil.getRString("gc_leaderboard_invite_friend"), Color.GRAY, TEXT_SIZE_HINT);
		LayoutParams labelLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		labelLP.weight = 1;
		helpText.setLayoutParams(labelLP);
		footerLayout.addView(helpText);

		ImageView friend = new ImageView(mContext);
		friend.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_portait_divider_line"));
		footerLayout.addView(friend);

		LinearLayout inviteLayout = new LinearLayout(mContext);
		LayoutParams inviteLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		inviteLP.gravity = Gravity.RIGHT;
		inviteLP.weight = 0;
		inviteLayout.setOrientation(LinearLayout.VERTICAL);
		inviteLayout.setGravity(Gravity.CENTER_VERTICAL);
		inviteLayout.setLayoutParams(inviteLP);
		inviteLayout.setPadding(PADDING_SMALL, 0, PADDING, 0);

		ImageView inviteHolder = new ImageView(mContext);
		inviteHolder.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_invite_friend"));
		inviteHolder.setLayoutParams(new LayoutParams(iconSize, iconSize));
		inviteHolder.setScaleType(ScaleType.FIT_XY);
		inviteLayout.addView(inviteHolder);

		inviteLayout.addView(createLabel(ResourceUtil.getRString("gc_leaderboard_invite"), Color.GRAY, TEXT_SIZE_NORMAL));
		footerLayout.addView(inviteLayout);
		// Tapping invite reloads the address book; with no contacts only a toast appears,
		// otherwise the invite contacts screen opens.
		inviteLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAddressBook();
				if (addressBook == null || addressBook.size() == 0) {
					Utils.showToast(mContext, ResourceUtil.getString("gc_leaderboard_not_adressbook"));
				} else {
					showLayout(createContactsView(ListType.CONTACT_INVITES));
				}
			}
		});
		return footerLayout;
	}

	/** 创建主布局 */
	private LinearLayout createRootLayout() {
		LinearLayout rootLayout = new LinearLayout(mContext);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootLayout.removeAllViews();
		rootLayout.setLayoutParams(params);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.WHITE);
		rootLayout.setPadding(0, 0, 0, 0);
		return rootLayout;
	}

	/**
	 * Both keys include the uid of the current charge item, read afresh on each call, so each
	 * player keeps separate invited lists.
	 */
	private String getInvitedIds() {
		return DataStore.getInternalData(mContext, "invited_id__" + BillingManager.getCurrentChargeItem().get("uid"));
	}

	private String getInvitedTels() {
		return DataStore.getInternalData(mContext, "invited_tel__" + BillingManager.getCurrentChargeItem().get("uid"));
	}

	/**
	 * Marks the current list's adapter busy while the user drags or flings; clearing it redraws
	 * the rows, and SEARCH has no case here.
	 */
	private void setAdapterLoading(boolean isBusy) {
		switch (listType) {
		case ListType.APPLIES:
			applyAdapter.setBusy(isBusy);
			if (!isBusy) {
				applyAdapter.notifyDataSetChanged();
			}
			break;
		case ListType.CONTACT_ADDS:
			contactAdapter.setBusy(isBusy);
			if (!isBusy) {
				contactAdapter.notifyDataSetChanged();
			}
			break;
		case ListType.CONTACT_INVITES:
			contactInviteAdapter.setBusy(isBusy);
			if (!isBusy) {
				contactInviteAdapter.notifyDataSetChanged();
			}
			break;
		case ListType.PLAYER_SCORES:
			playerScoreAdapter.setBusy(isBusy);
			if (!isBusy) {
				playerScoreAdapter.notifyDataSetChanged();
			}
			break;
		case ListType.FRIEND_SCORES:
			friendScoreAdapter.setBusy(isBusy);
			if (!isBusy) {
				friendScoreAdapter.notifyDataSetChanged();
			}
			break;
		}
	}

	private void loadPlayerScores(final int currentPage) {
		// Same flow as loadFriendScores for the all-player list.
		loadingPlayerScores = true;
		ScoreApi.fetchHighScores("", currentPage, PAGE_SIZE, new ResultCallback() {
			@Override
			public void onFailure(String errorCode, String errorMessage) {
				loadingPlayerScores = false;
				Utils.showToastString(mContext, errorMessage);
				playerScoreAdapter.resetPaging(true);
				playerScoreAdapter.setErrorAndRefresh(true);
			}

			@Override
			public void onSuccess(Object object) {
				XmlNode resultNode = (XmlNode) object;
				XmlNode node = resultNode.findNode("highScores");
				int currentPage = Integer.valueOf(node.get("currentpage"));
				int pageCount = Integer.valueOf(node.get("pagecount"));

				XmlNode highestNode = resultNode.findNode("currentuserhighscore");
				XmlNode myScoreNode = null;
				if (highestNode != null) {
					myScoreNode = highestNode.findNode("highscore");
				}

				// 过滤后的ScoreNodes
				List<XmlNode> ret = new ArrayList<XmlNode>();
				for (XmlNode curNode : node.getChildren()) {
					if (curNode != null && !TextUtils.isEmpty(curNode.get("uid"))) {
						ret.add(curNode);
					}
				}

				loadingPlayerScores = false;

				// Paging is copied only while the player list is shown, so a late reply cannot
				// overwrite the friend tab's paging.
				if (listType == ListType.PLAYER_SCORES) {
					LeaderboardDialog.this.currentPage = currentPage;
					LeaderboardDialog.this.pageCount = pageCount;
				}
				if (currentPage == 1 && myScoreNode != null) {
					myScoreNode.set("isMyScore", String.valueOf(true));
					scoreTitle.setText(Utils.formatPlaceholders(ResourceUtil.getRString("gc_leaderboard_current_high_score"), new String[] { String.valueOf(myScoreNode.get("score")) }));
				}

				// Unlike the friend list, an empty page adds nothing here, not even the user's own
				// score.
				int listSize = playerScores.size();
				for (int i = 0; i < ret.size(); i++) {
					XmlNode item = ret.get(i);
					item.set("id", String.valueOf(listSize + i));
					if (!TextUtils.isEmpty(item.get("tel"))) {
						fillNameFromContacts(item);
					}
					if (TextUtils.isEmpty(item.get("name")) || "".equals(item.get("name"))) {
						item.set("name", ResourceUtil.getRString("gc_leaderboard_default_nick_name"));
					}
					if (myScoreNode != null) {
						if (item.get("uid").equals(myScoreNode.get("uid"))) {
							item.set("isMyScore", String.valueOf(true));
						}
					}
				}
				playerScores.addAll(ret);
				playerScoreAdapter.resetPaging(true);
				playerScoreAdapter.setHasMore(currentPage < pageCount);
				playerScoreAdapter.notifyDataSetChanged();
			}
		});
	}

	public LinearLayout createContactsView(final int type) {
		// type must be CONTACT_ADDS or CONTACT_INVITES; it becomes listType before refreshAdapter
		// runs so the right adapter is bound and page 1 is loaded.
		listType = type;
		LinearLayout rootLayout = createRootLayout();
		LinearLayout contactsRow = new LinearLayout(mContext);
		contactsRow.setOrientation(LinearLayout.HORIZONTAL);
		contactsRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		contactsRow.setBackgroundColor(titleColor);
		contactsRow.setGravity(Gravity.CENTER);
		TextView contactsLabel = createLabel(ResourceUtil.getRString("gc_leaderboard_check_contacts"), Color.WHITE, TEXT_SIZE_LARGE);
		contactsRow.addView(contactsLabel);

		LinearLayout searchBar = new LinearLayout(mContext);
		searchBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		searchBar.setOrientation(LinearLayout.HORIZONTAL);
		searchBar.setBackgroundColor(accentColor);
		searchBar.setPadding(PADDING, PADDING, PADDING, PADDING);

		TextView searchText = createLabel(ResourceUtil.getRString("gc_leaderboard_contacts_search"), Color.WHITE, TEXT_SIZE_NORMAL);
		searchBar.addView(searchText);
		final EditText keyword = new EditText(mContext);
		LayoutParams keywordParms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		keywordParms.weight = 1;
		keyword.setLayoutParams(keywordParms);
		keyword.setHint(ResourceUtil.getRString("gc_leaderboard_contacts_search_hint"));
		keyword.setBackgroundColor(Color.WHITE);
		keyword.setTextSize(TEXT_SIZE_NORMAL);
		searchBar.addView(keyword);

		ImageView searchIcon = new ImageView(mContext);
		searchIcon.setScaleType(ScaleType.FIT_XY);
		LayoutParams layoutParams3 = new LayoutParams(iconSize, iconSize);
		layoutParams3.leftMargin = PADDING;
		layoutParams3.gravity = Gravity.CENTER_VERTICAL;
		searchIcon.setLayoutParams(layoutParams3);
		searchIcon.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_search_friend_icon"));
		searchBar.addView(searchIcon);

		// 触发搜索操作
		searchIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String keywordText = keyword.getText().toString();
				// A non-empty keyword filters only the rows already loaded, matching name or phone
				// number as case-sensitive substrings, and shows them with paging off.
				if (type == ListType.CONTACT_ADDS) {
					if (!TextUtils.isEmpty(keywordText)) {
						// searching blocks load-more so server pages are not appended while a
						// filtered view is shown.
						searching = true;
						List<XmlNode> searchList = new ArrayList<XmlNode>();
						for (XmlNode item : contactAdds) {
							if (item.get("name").contains(keywordText) || item.get("tel").contains(keywordText)) {
								searchList.add(item);
							}
						}
						contactAdapter.setItems(searchList);
						contactListView.setAdapter(contactAdapter);
						contactAdapter.resetPaging(true);
						contactAdapter.setHasMore(false);
						contactAdapter.notifyDataSetChanged();
					} else {
						// An empty keyword leaves filter mode and reloads the full list from page
						// 1 through refreshAdapter.
						searching = false;
						setListType(ListType.CONTACT_ADDS);
						refreshAdapter();
					}
				} else if (type == ListType.CONTACT_INVITES) {
					if (!TextUtils.isEmpty(keywordText)) {
						searching = true;
						List<XmlNode> searchList = new ArrayList<XmlNode>();
						for (XmlNode item : contactInvites) {
							if (item.get("name").contains(keywordText) || item.get("tel").contains(keywordText)) {
								searchList.add(item);
							}
						}
						contactInviteAdapter.setItems(searchList);
						contactListView.setAdapter(contactInviteAdapter);
						contactInviteAdapter.resetPaging(true);
						contactInviteAdapter.setHasMore(false);
						contactInviteAdapter.notifyDataSetChanged();
					} else {
						searching = false;
						setListType(ListType.CONTACT_INVITES);
						refreshAdapter();
					}
				}

			}
		});

		contactListView = new ListView(mContext);
		AbsListView.LayoutParams listViewParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contactListView.setLayoutParams(listViewParams);
		contactListView.setScrollingCacheEnabled(false);
		contactListView.setCacheColorHint(0);
		contactListView.setBackgroundColor(listBackgroundColor);
		contactListView.setDivider(ResourceUtil.getDrawable("gc_list_divider_line"));
		contactListView.setOnScrollListener(this);
		// Both contact adapters are recreated on each call, so a reopened contacts screen starts
		// from fresh adapters.
		contactAdapter = new ContactsAdapter(this, mContext, ListType.CONTACT_ADDS);
		contactInviteAdapter = new ContactsAdapter(this, mContext, ListType.CONTACT_INVITES);
		// refreshAdapter needs contactListView and both adapters, so it must come after they are
		// created.
		refreshAdapter();

		rootLayout.addView(contactsRow);
		rootLayout.addView(searchBar);
		rootLayout.addView(contactListView);
		return rootLayout;
	}

	/** 创建排行榜列表项 */
	public LinearLayout createListItem(int listType) {
		LinearLayout row = new LinearLayout(mContext);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(PADDING, PADDING, PADDING, PADDING);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(layoutParams);

		LinearLayout nickLayout = new LinearLayout(mContext);
		LayoutParams nickLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		nickLP.weight = 1;
		nickLP.gravity = Gravity.CENTER_VERTICAL;
		nickLayout.setOrientation(LinearLayout.HORIZONTAL);
		nickLayout.setLayoutParams(nickLP);

		LayoutParams rankLP = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rankLP.gravity = Gravity.CENTER;
		TextView rank = new TextView(mContext);
		rank.setTextSize(TEXT_SIZE_SMALL);
		rank.setTextColor(Color.WHITE);
		rank.setGravity(Gravity.CENTER);
		rank.setLayoutParams(rankLP);
		nickLayout.addView(rank);

		LayoutParams layoutParams4 = new LayoutParams(itemSize, itemSize);
		layoutParams4.gravity = Gravity.CENTER;
		layoutParams4.leftMargin = PADDING;
		layoutParams4.rightMargin = PADDING;
		ImageView icon = new ImageView(mContext);
		icon.setScaleType(ScaleType.FIT_XY);
		icon.setLayoutParams(layoutParams4);
		nickLayout.addView(icon);

		TextView name = new TextView(mContext);
		name.setTextSize(TEXT_SIZE_NORMAL);
		name.setTextColor(Color.BLACK);
		name.setLayoutParams(rankLP);
		nickLayout.addView(name);

		TextView score = new TextView(mContext);
		score.setTextSize(TEXT_SIZE_HINT);
		score.setTextColor(Color.GRAY);
		score.setLayoutParams(rankLP);
		score.setPadding(INDENT, 0, 0, 0);
		nickLayout.addView(score);

		row.addView(nickLayout);
		// Friend rows get an invite action and player rows an add-friend action; any other type
		// gets no action column.
		if (listType == ListType.FRIEND_SCORES) {
			row.addView(createIconItem(ResourceUtil.getDrawableId("gc_leaderboard_invite_friend"), ResourceUtil.getRString("gc_leaderboard_invite")));
		} else if (listType == ListType.PLAYER_SCORES) {
			row.addView(createIconItem(ResourceUtil.getDrawableId("gc_leaderboard_item_add_friend"), ResourceUtil.getRString("gc_leaderboard_list_item_add")));
		}

		return row;
	}

	/**
	 * text is a string resource id resolved by setText(int), and the text size is in sp.
	 */
	protected Button createButton(int background, int text, float textSize, int color) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button resultButton = new Button(mContext);
		resultButton.setLayoutParams(layoutParams);
		resultButton.setBackgroundResource(background);
		resultButton.setGravity(Gravity.CENTER);
		resultButton.setText(text);
		resultButton.setTextColor(color);
		resultButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return resultButton;
	}

	/**
	 * Same as createButton but takes literal text instead of a resource id.
	 */
	protected Button createTextButton(int background, String text, float textSize, int color) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Button resultButton = new Button(mContext);
		resultButton.setLayoutParams(layoutParams);
		resultButton.setBackgroundResource(background);
		resultButton.setGravity(Gravity.CENTER);
		resultButton.setText(text);
		resultButton.setTextColor(color);
		resultButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		return resultButton;
	}

	@Override
	public void dismissProgressDialog() {
		super.dismissProgressDialog();
	}

	@Override
	public void showProgressDialog(String message, boolean cancelable) {
		super.showProgressDialog(message, cancelable);
	}

	/** 创建加载提示视图 */
	public LinearLayout createLoadingView(String text, boolean useProgress) {
		// Builds a list footer with an optional small progress spinner before a gray message.
		LinearLayout loadingFooter = new LinearLayout(mContext);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		loadingFooter.setPadding(PADDING, PADDING, PADDING, PADDING);
		loadingFooter.setLayoutParams(params);
		loadingFooter.setGravity(Gravity.CENTER);

		if (useProgress) {
			ProgressBar progress = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmallInverse);
			progress.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			loadingFooter.addView(progress);
		}

		TextView loadingMessage = createLabel(text, Color.GRAY, TEXT_SIZE_HINT);
		loadingMessage.setPadding(PADDING, PADDING, PADDING, PADDING);
		loadingFooter.addView(loadingMessage);
		return loadingFooter;
	}

	/** 添加好友 */
	public void showAddFriendDialog() {
		// Opens the add-friend screen directly; unlike showRankDialog it does not fetch the
		// applies count first.
		dialog.setContentView(createAddFriendView());
		dialog.show();
	}

	/** 排行榜 */
	public void showRankDialog() {
		// The count request starts before the views exist; its result reaches the badge only
		// through mHandler, and message 0 skips while badgeLayout is null.
		loadAppliesCount();
		dialog.setContentView(createRankView());
		dialog.show();
	}

	/**
	 * Binds the backing list of the current listType to its ListView, then reloads page 1; the
	 * matching screen must have been built first or its ListView and adapter are null.
	 */
	public void refreshAdapter() {
		switch (listType) {
		case ListType.FRIEND_SCORES:
			friendScoreAdapter.setItems(friendScores);
			scoreListView.setAdapter(friendScoreAdapter);
			break;
		case ListType.PLAYER_SCORES:
			playerScoreAdapter.setItems(playerScores);
			scoreListView.setAdapter(playerScoreAdapter);
			break;
		case ListType.CONTACT_ADDS:
			contactAdapter.setItems(contactAdds);
			contactListView.setAdapter(contactAdapter);
			break;
		case ListType.CONTACT_INVITES:
			contactInviteAdapter.setItems(contactInvites);
			contactListView.setAdapter(contactInviteAdapter);
			break;
		case ListType.APPLIES:
			applyAdapter.setItems(applies);
			applyListView.setAdapter(applyAdapter);
			break;
		case ListType.SEARCH:
			searchAdapter.setItems(searchUsers);
			searchListView.setAdapter(searchAdapter);
			break;
		}
		// Rebinding is followed by a clear-and-reload, so switching tabs discards the rows loaded
		// before.
		loadCurrentList();
	}

	/** 创建搜索结果列表项 */
	public LinearLayout createSearchResultItem() {
		LinearLayout row = new LinearLayout(mContext);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(PADDING, PADDING_SMALL, PADDING_SMALL, PADDING_SMALL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(layoutParams);

		LayoutParams layoutParams4 = new LayoutParams(itemSize, itemSize);
		layoutParams4.gravity = Gravity.CENTER;
		layoutParams4.leftMargin = PADDING_SMALL;
		layoutParams4.rightMargin = PADDING_SMALL;
		ImageView avatar = new ImageView(mContext);
		avatar.setScaleType(ScaleType.FIT_XY);
		avatar.setLayoutParams(layoutParams4);
		row.addView(avatar);

		LinearLayout infomation = new LinearLayout(mContext);
		infomation.setOrientation(LinearLayout.VERTICAL);
		infomation.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		LayoutParams layoutParams3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams3.rightMargin = PADDING_SMALL;
		layoutParams3.weight = 1;
		infomation.setLayoutParams(layoutParams3);

		TextView userName = new TextView(mContext);
		userName.setTextSize(TEXT_SIZE_SMALL);
		userName.setTextColor(Color.BLACK);
		userName.setGravity(Gravity.CENTER_VERTICAL);
		infomation.addView(userName);

		LinearLayout rankLayout = new LinearLayout(mContext);
		rankLayout.setOrientation(LinearLayout.HORIZONTAL);
		rankLayout.setGravity(Gravity.CENTER_VERTICAL);
		rankLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		ImageView nodeImage = new ImageView(mContext);
		nodeImage.setScaleType(ScaleType.FIT_XY);
		LayoutParams layoutParams5 = new LayoutParams(itemSize / 2, itemSize / 2);
		layoutParams5.leftMargin = PADDING_SMALL;
		layoutParams5.rightMargin = PADDING_SMALL;
		nodeImage.setLayoutParams(layoutParams5);
		nodeImage.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_rank_icon"));
		rankLayout.addView(nodeImage);

		TextView scoreNode = new TextView(mContext);
		scoreNode.setTextSize(TEXT_SIZE_NORMAL);
		scoreNode.setTextColor(Color.GRAY);
		scoreNode.setGravity(Gravity.CENTER_VERTICAL);
		rankLayout.addView(scoreNode);
		infomation.addView(rankLayout);

		row.addView(infomation);

		LinearLayout addFriendsLayout = new LinearLayout(mContext);
		addFriendsLayout.setOrientation(LinearLayout.HORIZONTAL);
		addFriendsLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.weight = 0;
		layoutParams2.leftMargin = PADDING_SMALL;
		layoutParams2.rightMargin = PADDING;
		addFriendsLayout.setLayoutParams(layoutParams2);
		Button addFriend = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getString("gc_leaderboard_btn_add_friend"), TEXT_SIZE_NORMAL, Color.WHITE);
		addFriendsLayout.addView(addFriend);
		row.addView(addFriendsLayout);
		return row;
	}

	/**
	 * 创建添加朋友的根视图布局
	 * @return 添加朋友的根布局
	 */
	public LinearLayout createAddFriendView() {
		// listType is set first so that refreshAdapter below binds the applies list and loads it.
		listType = ListType.APPLIES;

		LinearLayout rootLayout = createRootLayout();

		LinearLayout applyRow = new LinearLayout(mContext);
		applyRow.setOrientation(LinearLayout.HORIZONTAL);
		applyRow.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
		applyRow.setBackgroundColor(titleColor);
		applyRow.setGravity(Gravity.CENTER);

		TextView apply = createLabel(ResourceUtil.getRString("gc_leaderboard_add_friend_title"), Color.WHITE, TEXT_SIZE_LARGE);
		applyRow.addView(apply);
		rootLayout.addView(applyRow);

		LinearLayout container = new LinearLayout(mContext);
		LayoutParams cpLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		cpLP.setMargins(PADDING_SMALL, PADDING_SMALL, PADDING_SMALL, PADDING_SMALL);
		container.setPadding(PADDING, PADDING, PADDING, PADDING);
		container.setLayoutParams(cpLP);
		// Landscape puts the contacts entry and the search box side by side; portrait stacks them.
		if (landscape) {
			container.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			container.setOrientation(LinearLayout.VERTICAL);
		}
		container.setBackgroundColor(listBackgroundColor);

		LinearLayout contactsLayout = new LinearLayout(mContext);
		LayoutParams llp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llp1.setMargins(PADDING, PADDING, PADDING, PADDING);
		llp1.weight = 1;
		llp1.gravity = Gravity.CENTER;
		contactsLayout.setLayoutParams(llp1);
		contactsLayout.setOrientation(LinearLayout.HORIZONTAL);
		contactsLayout.setBackgroundColor(accentColor);

		LinearLayout textLayout = new LinearLayout(mContext);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.setMargins(PADDING, PADDING, PADDING, PADDING);
		textLayout.setPadding(0, PADDING * 2, 0, PADDING * 2);
		// The text block reuses the contacts block's layout params, with weight and margins.
		textLayout.setLayoutParams(llp1);
		textLayout.setOrientation(LinearLayout.HORIZONTAL);
		textLayout.setBackgroundColor(Color.WHITE);
		textLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		textLayout.addView(createLabel(ResourceUtil.getRString("gc_leaderboard_add_friend_from_contacts"), Color.BLACK, TEXT_SIZE_HINT));
		// Tapping reloads the address book and, when it is non-empty, opens the contacts screen
		// for adding friends.
		textLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadAddressBook();
				if (addressBook == null || addressBook.size() == 0) {
					Utils.showToast(mContext, ResourceUtil.getString("gc_leaderboard_not_adressbook"));
				} else {
					showLayout(createContactsView(ListType.CONTACT_ADDS));
				}
			}
		});

		contactsLayout.addView(textLayout);
		container.addView(contactsLayout);

		LinearLayout searchLayout = new LinearLayout(mContext);
		LayoutParams searchLayoutLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		searchLayoutLP.setMargins(PADDING, PADDING, PADDING, PADDING);
		searchLayoutLP.weight = 1;
		searchLayout.setLayoutParams(searchLayoutLP);
		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		searchLayout.setBackgroundColor(accentColor);
		searchLayout.setPadding(PADDING, PADDING, PADDING, PADDING);

		TextView searchText = createLabel(ResourceUtil.getRString("gc_leaderboard_search_friend"), Color.WHITE, TEXT_SIZE_NORMAL);
		searchLayout.addView(searchText);
		final EditText textfield = new EditText(mContext);
		LayoutParams textfieldLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textfieldLP.weight = 1;
		textfield.setLayoutParams(textfieldLP);
		textfield.setHint(ResourceUtil.getRString("gc_leaderboard_search_hint"));
		textfield.setBackgroundColor(Color.WHITE);
		textfield.setTextSize(TEXT_SIZE_NORMAL);
		searchLayout.addView(textfield);

		ImageView searchIcon = new ImageView(mContext);
		searchIcon.setScaleType(ScaleType.FIT_XY);
		LayoutParams layoutParams3 = new LayoutParams(iconSize, iconSize);
		layoutParams3.leftMargin = PADDING;
		layoutParams3.gravity = Gravity.CENTER_VERTICAL;
		searchIcon.setLayoutParams(layoutParams3);
		searchIcon.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_search_friend_icon"));
		searchLayout.addView(searchIcon);
		container.addView(searchLayout);

		rootLayout.addView(container);

		// An empty keyword only shows a toast; otherwise the search screen opens and immediately
		// searches for the keyword.
		searchIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = textfield.getText().toString();
				if (TextUtils.isEmpty(name) || "".equals(name)) {
					Utils.showToast(mContext, ResourceUtil.getString("gc_leaderboard_search_edittext_null"));
				} else {
					showLayout(createSearchView(name));
				}
			}
		});

		LinearLayout applyContainer = new LinearLayout(mContext);
		applyContainer.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams applyContainerParams = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight / 2);
		applyContainerParams.setMargins(0, 0, 0, PADDING * 2);
		applyContainer.setLayoutParams(applyContainerParams);
		applyContainer.setBackgroundColor(titleColor);

		TextView applyLabel = createLabel(ResourceUtil.getRString("gc_leaderboard_search_result_title"), Color.WHITE, TEXT_SIZE_HINT);
		applyContainer.addView(applyLabel);
		rootLayout.addView(applyContainer);

		applyListView = new ListView(mContext);
		AbsListView.LayoutParams applyListParms = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		applyListView.setLayoutParams(applyListParms);
		applyListView.setScrollingCacheEnabled(false);
		applyListView.setCacheColorHint(0);
		applyListView.setBackgroundColor(listBackgroundColor);
		applyListView.setDivider(ResourceUtil.getDrawable("gc_list_divider_line"));
		// The adapter must exist before refreshAdapter, which binds applies to applyListView and
		// starts loadApplies.
		applyAdapter = new ApplyListAdapter(this, mContext);
		refreshAdapter();
		rootLayout.addView(applyListView);
		return rootLayout;
	}

	/**
	 * Builds an apply row: gray text that stretches, then accept and ignore buttons on the right.
	 */
	public LinearLayout createApplyRow() {
		LinearLayout row = new LinearLayout(mContext);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(PADDING, PADDING, PADDING, PADDING);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(layoutParams);

		LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.weight = 1;
		TextView text = new TextView(mContext);
		text.setTextSize(TEXT_SIZE_NORMAL);
		text.setTextColor(Color.GRAY);
		text.setGravity(Gravity.CENTER_VERTICAL);
		text.setLayoutParams(llp);
		row.addView(text);

		LinearLayout confirmRow = new LinearLayout(mContext);
		confirmRow.setOrientation(LinearLayout.HORIZONTAL);
		confirmRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.weight = 0;
		layoutParams2.leftMargin = PADDING * 2;
		layoutParams2.rightMargin = PADDING;
		confirmRow.setLayoutParams(layoutParams2);
		Button accept = createButton(ResourceUtil.getDrawableId("gc_leaderboard_light_green_selector"), ResourceUtil.getString("gc_leaderboard_apply_accept"), TEXT_SIZE_NORMAL, Color.WHITE);
		confirmRow.addView(accept);
		LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.leftMargin = PADDING;
		Button ignore = createButton(ResourceUtil.getDrawableId("gc_leaderboard_gray_selector"), ResourceUtil.getString("gc_leaderboard_apply_ignore"), TEXT_SIZE_NORMAL, Color.BLACK);
		ignore.setLayoutParams(lp3);
		confirmRow.addView(ignore);
		row.addView(confirmRow);
		return row;
	}

	/**
	 * Builds a contact row with icon, name, phone icon and number, plus one action button.
	 */
	public LinearLayout createContactRow() {
		LinearLayout row = new LinearLayout(mContext);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(PADDING, PADDING * 2, PADDING, PADDING * 2);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(layoutParams);

		LinearLayout nameRow = new LinearLayout(mContext);
		LayoutParams int1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int1.weight = 1;
		nameRow.setGravity(Gravity.CENTER_VERTICAL);
		nameRow.setOrientation(LinearLayout.HORIZONTAL);
		nameRow.setLayoutParams(int1);

		ImageView nodeImage = new ImageView(mContext);
		nodeImage.setScaleType(ScaleType.FIT_XY);
		LayoutParams int2 = new LayoutParams(itemSize / 2, itemSize / 2);
		int2.leftMargin = PADDING * 2;
		int2.rightMargin = PADDING * 2;
		nodeImage.setLayoutParams(int2);
		nodeImage.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_contacts_icon"));
		nameRow.addView(nodeImage);

		TextView name = new TextView(mContext);
		name.setTextSize(TEXT_SIZE_NORMAL);
		name.setTextColor(Color.BLACK);
		name.setGravity(Gravity.CENTER_VERTICAL);
		nameRow.addView(name);

		LayoutParams int3 = new LayoutParams(itemSize / 3, itemSize / 3);
		int3.leftMargin = PADDING * 2;
		int3.rightMargin = PADDING * 2;
		ImageView phoneImage = new ImageView(mContext);
		phoneImage.setScaleType(ScaleType.FIT_XY);
		phoneImage.setLayoutParams(int3);
		phoneImage.setBackgroundResource(ResourceUtil.getDrawableId("gc_leaderboard_contacts_phone"));
		nameRow.addView(phoneImage);

		TextView phone = new TextView(mContext);
		phone.setTextSize(TEXT_SIZE_SMALL);
		phone.setTextColor(Color.BLACK);
		phone.setGravity(Gravity.CENTER_VERTICAL);
		nameRow.addView(phone);
		row.addView(nameRow);

		LinearLayout inviteRow = new LinearLayout(mContext);
		inviteRow.setOrientation(LinearLayout.HORIZONTAL);
		inviteRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		LayoutParams layoutParams2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams2.weight = 0;
		layoutParams2.leftMargin = PADDING * 2;
		layoutParams2.rightMargin = PADDING;
		inviteRow.setLayoutParams(layoutParams2);

		// The button depends on the field listType rather than the adapter's type, so rows must be
		// built while the contacts screen is the current list.
		if (listType == ListType.CONTACT_ADDS) {
			Button addButton = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getString("gc_leaderboard_btn_add_friend"), TEXT_SIZE_NORMAL, Color.WHITE);
			inviteRow.addView(addButton);
		} else if (listType == ListType.CONTACT_INVITES) {
			Button invite = createButton(ResourceUtil.getDrawableId("gc_leaderboard_btn_selector"), ResourceUtil.getString("gc_leaderboard_invite"), TEXT_SIZE_NORMAL, Color.WHITE);
			inviteRow.addView(invite);
		}

		row.addView(inviteRow);
		return row;
	}

	/**
	 * Loads the next page only when more pages exist, the list is not already loading and the last
	 * visible position is at the end of the loaded rows.
	 */
	public void loadMoreIfNeeded() {
		switch (listType) {
		case ListType.FRIEND_SCORES:
			// Score lists end with the invite footer, whose position equals the adapter count:
			// with 10 rows the footer is position 10, so seeing it requests page 2.
			if (currentPage < pageCount && !loadingFriendScores && friendScoreAdapter != null && lastVisibleItem != -1 && lastVisibleItem == friendScoreAdapter.getCount() && friendScores.size() > 0) {
				loadFriendScores(currentPage + 1);
			}
			break;
		case ListType.PLAYER_SCORES:
			if (currentPage < pageCount && !loadingPlayerScores && playerScoreAdapter != null && lastVisibleItem != -1 && lastVisibleItem == playerScoreAdapter.getCount() && playerScores.size() > 0) {
				loadPlayerScores(currentPage + 1);
			}
			break;
		case ListType.CONTACT_ADDS:
			// 搜索结果页面不需要加载更多
			if (currentPage < pageCount && !searching && !loadingContactAdds && contactAdapter != null && lastVisibleItem != -1 && lastVisibleItem == contactAdapter.getCount() - 1 && contactAdds.size() > 0) {
				// The next page of phone numbers is built before the request, and currentPage
				// advances only when that request succeeds.
				loadContactAddList(buildTelList(currentPage + 1), currentPage + 1);
			}
			break;
		case ListType.CONTACT_INVITES:
			if (currentPage < pageCount && !searching && !loadingInvites && contactInviteAdapter != null && lastVisibleItem != -1 && lastVisibleItem == contactInviteAdapter.getCount() - 1 && contactInvites.size() > 0) {
				loadInviteList(buildTelList(currentPage + 1), currentPage + 1);
			}
			break;
		}
	}

	public int getListType() {
		return listType;
	}

	public int getAppliesCount() {
		return appliesCount;
	}

	public int getTabIndex() {
		return tabIndex;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Fires only when every item already fits on screen, since no scroll can then reach idle
		// at the end; a list of one item is skipped.
		if (visibleItemCount == totalItemCount && totalItemCount > 1) {
			lastVisibleItem = view.getLastVisiblePosition();
			loadMoreIfNeeded();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Dragging or flinging marks the adapter busy; going idle clears it, records the last
		// visible position and checks for another page.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			setAdapterLoading(false);
			lastVisibleItem = view.getLastVisiblePosition();
			loadMoreIfNeeded();
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case OnScrollListener.SCROLL_STATE_FLING:
			setAdapterLoading(true);
			break;
		}
	}

	/**
	 * Appends the given ids and numbers to the stored comma-joined lists of the current user:
	 * stored "12" plus "34" gives "12,34"; empty inputs are skipped and nothing is stored without
	 * a current user.
	 */
	public void saveInvited(String ids, String tels) {
		if (!TextUtils.isEmpty(ids) || !TextUtils.isEmpty(tels)) {
			if (BillingManager.getCurrentChargeItem() != null) {
				String newIds = null;
				if (!TextUtils.isEmpty(ids)) {
					String oldIds = getInvitedIds();
					if (!TextUtils.isEmpty(oldIds)) {
						newIds = oldIds + "," + ids;
					} else {
						newIds = ids;
					}
					DataStore.setInternalData(mContext, "invited_id__" + BillingManager.getCurrentChargeItem().get("uid"), newIds);
				}
				if (!TextUtils.isEmpty(tels)) {
					String oldTels = getInvitedTels();
					if (!TextUtils.isEmpty(oldTels)) {
						// The numbers reuse newIds as their buffer, but they are written under the
						// tel key only.
						newIds = oldTels + "," + tels;
					} else {
						newIds = tels;
					}
					DataStore.setInternalData(mContext, "invited_tel__" + BillingManager.getCurrentChargeItem().get("uid"), newIds);
				}
			}
		}
	}

	public void setAppliesCount(int appliesCount) {
		// Every change is followed by message 0 so the badge shows the new count.
		this.appliesCount = appliesCount;
		mHandler.sendEmptyMessage(0);
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	/**
	 * Returns true when the id or the number exactly equals one entry of the stored comma-joined
	 * lists; both empty gives false.
	 */
	public boolean isInvited(String id, String tel) {
		if (TextUtils.isEmpty(id) && TextUtils.isEmpty(tel)) {
			return false;
		}
		if (!TextUtils.isEmpty(id)) {
			String invitedIds = getInvitedIds();
			if (!TextUtils.isEmpty(invitedIds)) {
				// Splitting on commas means a stored value is matched whole, so "1" does not match
				// a stored "12".
				String[] idList = invitedIds.split(",");
				for (int i = 0; i < idList.length; i++) {
					if (id.equals(idList[i])) {
						return true;
					}
				}
			}
		}
		if (!TextUtils.isEmpty(tel)) {
			String invitedTels = getInvitedTels();
			if (!TextUtils.isEmpty(invitedTels)) {
				String[] telList = invitedTels.split(",");
				for (int i = 0; i < telList.length; i++) {
					if (tel.equals(telList[i])) {
						return true;
					}
				}
			}
		}
		return false;
	}
}

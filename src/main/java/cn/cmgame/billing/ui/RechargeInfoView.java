/*
 * Builds the form where a user enters recharge details in one of four variants chosen by modeType,
 * and turns the filled form into a Bundle that opens RechargeOrderView. Modes 1 and 4 offer preset
 * amounts from rechargeItems as radio buttons plus a free amount field, and both write the chosen
 * amount into the shared point field; mode 2 collects an 18-character card password and a receiver
 * phone, and mode 3 a gift card password. onLayout and onLandscapeLayout remove and rebuild every
 * child view, so widget fields are replaced on each rebuild while point, isLocal and boundPhone
 * carry over. The Next listener reads the current widgets, validates them per mode and logs an
 * event.
 */
package cn.cmgame.billing.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cmgame.billing.internal.RechargeManager;
import cn.cmgame.billing.util.Dimens;
import cn.cmgame.sdk.callback.ResultCallback;
import cn.cmgame.sdk.callback.ResultCallback2;
import cn.cmgame.sdk.util.Utils;
import cn.cmgame.sdk.util.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class RechargeInfoView extends BaseView {
	private String TAG = "RechargeInfoView";
	private BillingView billingView;
	private UserCenterView userCenterView;
	/**
	 * Selects the form: 1 and 4 build the amount picker, 3 the gift card form, and any other value
	 * the card password form; the Next handler acts only for 1 to 4.
	 */
	private int modeType;
	private String modeName;
	private XmlNode userInfo;
	/**
	 * Phone bound to the user, taken from userInfo's tel in init and again after a successful
	 * bind; the Next handler compares it with the entered account to decide isLocal.
	 */
	private String boundPhone;
	private String rechargeTitle;
	private String ubValue;
	private String userId;
	private EditText phoneEdit;
	private EditText cardPwdEdit;
	private EditText giftPwdEdit;
	private EditText receiverPhoneEdit;
	private Button nextButton;
	/**
	 * Own copy of the preset amounts; each item's value is read as an integer point count, and the
	 * last item's value serves as the upper limit for a free amount.
	 */
	private List<XmlNode> rechargeItems = new ArrayList<XmlNode>();
	/**
	 * Selected amount in points, shared by the radio buttons and the free amount field; 0 means
	 * nothing chosen, which the Next handler rejects in modes 1 and 4. It survives layout rebuilds
	 * and decides which radio button or free amount is restored.
	 */
	private int point;
	private EditText otherAmountEdit;
	private TextView pointsText;
	private RadioGroup singleGroup, leftGroup, rightGroup;
	private RadioButton[] rechargeButtons;
	/**
	 * Number, 1 to 5, of the card segment that last gained focus, or 0 before any did; the single
	 * watcher shared by all segments uses it to know which field changed.
	 */
	private int focusedSegment = 0;
	private EditText cardSegment1;
	private EditText cardSegment2;
	private EditText cardSegment3;
	private EditText cardSegment4;
	private EditText cardSegment5;
	private TextView limitText;
	private ResultCallback2 bindListener;
	/**
	 * Whether the order is for the bound phone; recomputed by the Next handler in modes 2 to 4 and
	 * set by the bind dialog's outcome.
	 */
	private boolean isLocal = false;
	/**
	 * Monthly failure limit shown in the mode 2 notices and passed on as limitTime; stays 10
	 * unless loadRestrictNum receives a non-empty restrictNum.
	 */
	private int limitTimes = 10;

	/**
	 * Copies the inputs and, for mode 2, starts the restrict-number query while no views exist
	 * yet, which is why loadRestrictNum tests limitText for null.
	 */
	public RechargeInfoView(Context context, int modeType, String modeName, XmlNode userInfo, UserCenterView userCenterView, BillingView billingView, List<XmlNode> rechargeItems) {
		super(context);
		this.billingView = billingView;
		this.userCenterView = userCenterView;
		this.modeType = modeType;
		this.modeName = modeName;
		this.userInfo = userInfo;
		this.userInfo = userInfo;
		if (userInfo != null) {
			// ub and uid are read only here and used only as the arguments of the restrict-number
			// query.
			this.ubValue = userInfo.get("ub");
			this.userId = userInfo.get("uid");
		}
		// Keeps a private copy of the caller's list; a null or empty list leaves no preset
		// amounts, so the option groups stay empty and isOverLimit returns false because get(-1)
		// throws inside its try.
		this.rechargeItems.clear();
		if (rechargeItems != null && !rechargeItems.isEmpty()) {
			this.rechargeItems.addAll(rechargeItems);
		}
		// card mode shows the monthly failure limit, so fetch it
		if (2 == this.modeType) {
			loadRestrictNum();
		}
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		setGravity(Gravity.CENTER_HORIZONTAL);
		// init fills boundPhone and rechargeTitle first; buildCardLayout reads rechargeTitle and
		// the Next handler reads boundPhone.
		init();
		onOrientationChanged();
	}

	/**
	 * Label for a preset item: its name with every '@' removed, so a name of "10@元" shows as
	 * "10元".
	 */
	private String getItemName(XmlNode item) {
		String s = item.get("name");
		s = s.replace("@", "");
		return s;
	}

	/**
	 * Modal notice whose only button closes the dialog; used for a card password of the wrong
	 * length.
	 */
	private void showTip(String msg) {
		LinearLayout layout = createLinearContainer(true, false, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Dimens.MARGIN_LARGE * 2);
		layout.addView(createLabel(msg, Color.DKGRAY, Dimens.TEXT_SIZE_NORMAL));
		Dialog dialog = createOneButtonDialog("提示", "确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		}, layout);
		dialog.show();
	}

	/**
	 * Builds one card password segment; length only picks the narrow or wide width, while every
	 * segment accepts up to 4 characters. The focus listener stores segment in focusedSegment so
	 * the shared watcher in buildCardSegments knows which field it is handling.
	 */
	private EditText createSegmentEdit(final int segment, int length, TextWatcher watcher) {
		EditText e = new EditText(mContext);
		int width = length == 2 ? Dimens.EDIT_WIDTH_SHORT : Dimens.EDIT_WIDTH_LONG;
		e.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
		e.setTextColor(Color.GRAY);
		e.setTextSize(TypedValue.COMPLEX_UNIT_DIP, Dimens.TEXT_SIZE_NORMAL);
		e.setPadding(Dimens.PADDING_SMALL, Dimens.SPACE_SMALL, Dimens.PADDING_SMALL, Dimens.SPACE_SMALL);
		e.setBackgroundDrawable(RoundDrawables.get(4));
		e.setSingleLine();
		e.setInputType(InputType.TYPE_CLASS_NUMBER);
		e.addTextChangedListener(watcher);
		e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		e.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					focusedSegment = segment;
				}
			}
		});
		return e;
	}

	/**
	 * Asks the user to bind a phone when the account box is checked but userInfo has no tel.
	 * Cancel unchecks the box, which through its listener empties phoneEdit; confirm opens
	 * BindView and closes this dialog, and the bind result later checks or unchecks the box and
	 * sets isLocal to match.
	 */
	private void showBindDialog(final CheckBox checkBox) {
		LinearLayout layout = createLinearContainer(true, false, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Dimens.MARGIN_LARGE);
		TextView tipText = createLabel("为了更好的游戏体验，请先绑定手机号，未绑定手机号无法充值。", Color.DKGRAY, Dimens.TEXT_SIZE_NORMAL);
		layout.addView(tipText);

		Dialog dialog = createTwoButtonDialog("", "取消", "确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog();
				if (checkBox != null) {
					checkBox.setChecked(false);
					isLocal = false;
				}
			}
		}, new OnClickListener() {
			@Override
			public void onClick(View v) {
				BindView bindView = new BindView(mContext, "3", userInfo, null);
				bindView.setBindCallback(new ResultCallback2() {
					@Override
					public void onSuccess(String paramObject) {
						// tel is re-read from userInfo, the same object handed to BindView;
						// filling phoneEdit also makes its watcher check the box.
						boundPhone = userInfo.get("tel");
						phoneEdit.setText(userInfo.get("tel"));
						if (checkBox != null) {
							checkBox.setChecked(true);
							isLocal = true;
						}
					}

					@Override
					public void onFailure(String msg) {
						if (checkBox != null) {
							checkBox.setChecked(false);
							isLocal = false;
						}
					}
				});
				parent.showView(bindView);
				dismissDialog();
			}
		}, layout);
		dialog.show();
	}

	private RadioButton createRadioButton(String text) {
		RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
		RadioButton button = new RadioButton(mContext);
		button.setText(text);
		button.setTextColor(Color.BLACK);
		button.setGravity(Gravity.CENTER_VERTICAL);
		button.setLayoutParams(buttonParams);
		return button;
	}

	/**
	 * Amount picker for modes 1 and 4: the account row, the preset options and the free amount
	 * field with its point label. Landscape puts options and free amount side by side with equal
	 * weights; portrait stacks them with dividers.
	 */
	private View buildPointsLayout() {
		ScrollView scrollView = createFsScrollView();
		LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
		LinearLayout topLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
		// 充值账号
		if (modeType == 4) {
			topLayout.addView(buildAccountRow());
		} else {
			topLayout.addView(createLabel(Utils.formatPlaceholders("充值账号：{0}", new String[] { userInfo.get("name") }), Color.BLACK, Dimens.TEXT_SIZE_NORMAL));
			if (modeType == 1) {
				topLayout.setPadding(Dimens.MARGIN_LARGE, Dimens.MARGIN_LARGE, 0, Dimens.MARGIN_LARGE);
			}
		}
		layout.addView(topLayout);
		layout.addView(createDivider());
		TextView rechargeAmount = createLabel("充值金额：", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		int len = rechargeItems.size();
		TextView otherMoney = createLabel("其他金额：", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		// Created before the options and the free amount field, since both write to it; starts at
		// zero points.
		pointsText = createLabel(Utils.formatPlaceholders("元({0}点)", new String[] { Utils.yuanToFen(0) }), Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		TextView toast = createLabel("注：充值点数须为整数。", Color.GRAY, Dimens.TEXT_SIZE_TIP);
		LinearLayout bottomLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.MARGIN_LARGE);
		if (landscape) {
			LinearLayout leftLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
			((LinearLayout.LayoutParams) leftLayout.getLayoutParams()).weight = 1.0f;
			leftLayout.addView(rechargeAmount);
			// Options are built before createOtherAmountEdit in both orientations, so a point
			// matching a preset is restored as a checked button first and the free amount field
			// only takes over when no preset matches.
			LinearLayout radioButtonLayout = buildRechargeOptions(len);
			((LinearLayout.LayoutParams) radioButtonLayout.getLayoutParams()).leftMargin = -Dimens.SPACE_MEDIUM / 2;
			leftLayout.addView(radioButtonLayout);

			LinearLayout rightLayout = createLinearContainer(true, true, Gravity.LEFT, 0);
			((LinearLayout.LayoutParams) rightLayout.getLayoutParams()).weight = 1.0f;
			rightLayout.addView(otherMoney);
			rightLayout.addView(createColoredBar(true, 0, Dimens.SPACE_MEDIUM));
			LinearLayout moneyLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.PADDING_SMALL, createOtherAmountEdit(len), pointsText);
			rightLayout.addView(moneyLayout);
			rightLayout.addView(createColoredBar(true, 0, Dimens.SPACE_MEDIUM));
			rightLayout.addView(toast);
			rightLayout.setPadding(Dimens.MARGIN_LARGE, 0, 0, 0);

			bottomLayout.addView(alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.PADDING_SMALL, leftLayout, rightLayout));
			layout.addView(bottomLayout);
		} else {
			LinearLayout leftLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, rechargeAmount, buildRechargeOptions(len));
			leftLayout.setGravity(Gravity.TOP);
			bottomLayout.addView(leftLayout);
			layout.addView(bottomLayout);
			layout.addView(createDivider());
			LinearLayout layout2 = createLinearContainer(true, true, Gravity.LEFT, Dimens.MARGIN_LARGE);
			LinearLayout leftLayout2 = alignViews(Dimens.Alignment.ALIGN_LEFT, false, 0, otherMoney, createOtherAmountEdit(len));
			LinearLayout rowLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.SPACE_SMALL, leftLayout2, pointsText);
			rowLayout.setGravity(Gravity.CENTER_VERTICAL);
			layout2.addView(rowLayout);
			layout.addView(layout2);
			toast.setPadding(Dimens.UNIT * 5 - Dimens.SPACE_MEDIUM, 0, 0, 0);
			layout.addView(toast);
		}
		scrollView.addView(layout);
		return scrollView;
	}

	/**
	 * Editable account row with a checkbox meaning "recharge this account", kept in step with
	 * phoneEdit in both directions. Used by mode 4 and by the card forms of modes 2 and 3.
	 */
	private LinearLayout buildAccountRow() {
		LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
		TextView textview = createLabel(2 == modeType && landscape ? new StringBuilder("充值账号：").append("　").toString() : "充值账号：", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		phoneEdit = createEditText("请输入移动手机号码", landscape ? 0.35f : 1f, InputType.TYPE_CLASS_NUMBER);
		final CheckBox accountCheckBox = createCheckBox("为本账号充值", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
		// The box is pre-checked before its listener is attached, so this does not reach
		// receiverPhoneEdit, which in mode 2 is created later by buildCardLayout.
		if (!TextUtils.isEmpty(userInfo.get("tel"))) {
			phoneEdit.setText(userInfo.get("tel"));
			phoneEdit.setSelection(userInfo.get("tel").length());
			accountCheckBox.setChecked(true);
		}
		phoneEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The box is checked exactly when the text equals the bound tel.
				// CompoundButton.setChecked with the current state fires no listener, so this
				// watcher and the box listener do not call each other in a loop.
				String editString = s.toString();
				if (!TextUtils.isEmpty(editString) && editString.equals(userInfo.get("tel"))) {
					accountCheckBox.setChecked(true);
				} else {
					accountCheckBox.setChecked(false);
				}
			}
		});
		accountCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				buttonView.setChecked(isChecked);
				// Checking copies tel into phoneEdit, and into the receiver field in mode 2; with
				// no tel it opens the bind dialog instead, whose buttons or bind result then keep
				// or clear the check.
				if (isChecked) {
					String tel = userInfo.get("tel");
					if (!TextUtils.isEmpty(tel)) {
						phoneEdit.setText(tel);
						phoneEdit.setSelection(tel.length());
						if (2 == modeType) {
							receiverPhoneEdit.setText(tel);
							receiverPhoneEdit.setSelection(tel.length());
						}
					} else {
						showBindDialog(accountCheckBox);
					}
				} else {
					// Unchecking empties the account, and the receiver field in mode 2, so the
					// user can type another number.
					phoneEdit.setText("");
					phoneEdit.setHint("请输入移动手机号码");
					if (2 == modeType) {
						receiverPhoneEdit.setText("");
					}
				}
			}
		});
		if (landscape) {
			LinearLayout textRow = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, textview, phoneEdit);
			LinearLayout checkAccountLayout = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, 0, textRow, accountCheckBox);
			checkAccountLayout.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL, Dimens.MARGIN_LARGE, 0);
			layout.addView(checkAccountLayout);
		} else {
			LinearLayout textRow = alignViews(Dimens.Alignment.ALIGN_CENTER, true, 0, textview, phoneEdit);
			textRow.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL, Dimens.MARGIN_LARGE, 0);
			LinearLayout checkAccountLayout = alignViews(Dimens.Alignment.ALIGN_RIGHT, true, 0, accountCheckBox);
			checkAccountLayout.setPadding(0, 0, Dimens.MARGIN_LARGE, 0);
			layout.addView(textRow);
			layout.addView(checkAccountLayout);
		}
		return layout;
	}

	/**
	 * Creates a new Next button on every layout pass; in mode 3 each new button is handed to
	 * RechargeManager.setRechargeButton.
	 */
	private LinearLayout buildNextButtonLayout() {
		LinearLayout layout = createLinearContainer(true, true, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0);
		layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0f));
		if (landscape) {
			((LinearLayout.LayoutParams) layout.getLayoutParams()).bottomMargin = Dimens.SPACE_SMALL;
		}
		nextButton = createSelectableButton("下一步", false, (landscape ? 0.5f : 1f), createNextClickListener());
		nextButton.setTextSize(Dimens.BUTTON_TEXT_SIZE);
		nextButton.setPadding(0, Dimens.MARGIN_LARGE, 0, Dimens.MARGIN_LARGE);
		if (3 == modeType) {
			RechargeManager.setRechargeButton(nextButton);
		}
		layout.addView(nextButton);
		return layout;
	}

	/**
	 * Single landscape field for the card password, limited to 22 characters: 18 password
	 * characters plus the 4 separators the watcher inserts.
	 */
	private EditText createCardPwdEdit() {
		cardPwdEdit = createEditText("", 0.46f, InputType.TYPE_CLASS_NUMBER);
		cardPwdEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(22) });
		// regroups the card password with a space after 2 and then every 4 characters
		cardPwdEdit.addTextChangedListener(new TextWatcher() {
			/**
			 * input content before edittext change
			 */
			int beforeTextLength = 0;
			/**
			 * input content after edittext change
			 */
			int onTextLength = 0;
			/**
			 * EditText whether Change label
			 */
			boolean isChanged = false;
			// Cursor position read before reformatting, then shifted by the separators added.
			int location = 0;
			private char[] tempChar;
			// Copy of the new text taken in onTextChanged; afterTextChanged reformats this copy
			// and writes it back.
			private StringBuffer buffer = new StringBuffer();
			// Spaces in the text before the edit, counted so the cursor shift covers only newly
			// added separators.
			int konggeNumberB = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				onTextLength = s.length();
				buffer.append(s.toString());
				// Text of 3 or fewer characters and edits that keep the length are left as typed.
				if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
					isChanged = false;
					return;
				}
				isChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				beforeTextLength = s.length();
				if (buffer.length() > 0) {
					buffer.delete(0, buffer.length());
				}
				konggeNumberB = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						konggeNumberB++;
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					location = cardPwdEdit.getSelectionEnd();
					// Strips every space, then inserts one at positions 2, 7, 12, 17 and 22 of the
					// growing buffer, that is after 2 characters and then after each 4. For
					// 123456789012345678 the result is 12 3456 7890 1234 5678, 22 characters long.
					int index = 0;
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}
					index = 0;
					int konggeNumberC = 0;
					while (index < buffer.length()) {
						if (index == 2 || index == 7 || index == 12 || index == 17 || index == 22) {
							buffer.insert(index, ' ');
							konggeNumberC++;
						}
						index++;
					}
					// Typing a 4th digit after 123 gives 1234, reformatted to 12 34: one separator
					// added, none before, so the cursor moves from 4 to 5.
					if (konggeNumberC > konggeNumberB) {
						location += (konggeNumberC - konggeNumberB);
					}
					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// Clamps the cursor into the new text so setSelection stays in range.
					if (location > str.length()) {
						location = str.length();
					}
					else if (location < 0) {
						location = 0;
					}

					// setText re-enters this watcher while isChanged is still true, so the nested
					// onTextChanged clears the flag and the nested afterTextChanged does nothing;
					// the formatting runs once per edit.
					cardPwdEdit.setText(str);
					Selection.setSelection(cardPwdEdit.getText(), location);
					isChanged = false;
				}
			}
		});
		return cardPwdEdit;
	}

	/**
	 * Portrait card password input: five fields of 2, 4, 4, 4 and 4 characters sharing one
	 * watcher, together giving the 18 characters the Next handler requires.
	 */
	private LinearLayout buildCardSegments() {
		TextWatcher watcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String inputStr = s.toString();
				// The watcher cannot tell which field fired, so it relies on focusedSegment. Focus
				// moves forward once segment 1 holds 2 characters or segments 2 to 4 hold 4, and
				// back when a field is emptied; segment 5 never moves forward and segment 1 never
				// moves back.
				switch (focusedSegment) {
				case 1:
					if (inputStr.length() == 2) {
						cardSegment2.requestFocus();
						cardSegment2.setSelected(true);
					}
					break;
				case 2:
					if (inputStr.length() == 4) {
						cardSegment3.requestFocus();
						cardSegment3.setSelected(true);
					} else if (inputStr.length() == 0) {
						cardSegment1.requestFocus();
						cardSegment1.setSelected(true);
					}
					break;
				case 3:
					if (inputStr.length() == 4) {
						cardSegment4.requestFocus();
						cardSegment4.setSelected(true);
					} else if (inputStr.length() == 0) {
						cardSegment2.requestFocus();
						cardSegment2.setSelected(true);
					}
					break;
				case 4:
					if (inputStr.length() == 4) {
						cardSegment5.requestFocus();
						cardSegment5.setSelected(true);
					} else if (inputStr.length() == 0) {
						cardSegment3.requestFocus();
						cardSegment3.setSelected(true);
					}
					break;
				case 5:
					if (inputStr.length() == 0) {
						cardSegment4.requestFocus();
						cardSegment4.setSelected(true);
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Drops the last character when it is not an ASCII letter or digit. Only the final
				// character is checked, and an empty field makes substring(-1, 0) throw, which is
				// caught and printed.
				String inputStr = s.toString();
				try {
					int len = inputStr.length();
					char editChar = inputStr.substring(len - 1, len).toCharArray()[0];
					if (!(editChar >= '0' && editChar <= '9' || editChar >= 'A' && editChar <= 'Z' || editChar >= 'a' && editChar <= 'z')) {
						s.delete(len - 1, len);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		cardSegment1 = createSegmentEdit(1, 2, watcher);
		cardSegment2 = createSegmentEdit(2, 4, watcher);
		cardSegment3 = createSegmentEdit(3, 4, watcher);
		cardSegment4 = createSegmentEdit(4, 4, watcher);
		cardSegment5 = createSegmentEdit(5, 4, watcher);
		return alignViews(Dimens.Alignment.ALIGN_LEFT, false, Dimens.PADDING_SMALL, cardSegment1, cardSegment2, cardSegment3, cardSegment4, cardSegment5);
	}

	/**
	 * Validates the form for the current modeType and, when valid, opens RechargeOrderView with a
	 * Bundle of the entered values and logs event E0011_2 with the mode number; each failed check
	 * shows a message and stops.
	 */
	private View.OnClickListener createNextClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = phoneEdit != null ? phoneEdit.getText().toString() : userInfo.get("name");
				switch (modeType) {
				case 1:
					if (getPoint() == 0) {
						Utils.showToastString(mContext, "请选择需要充值的点数！");
						return;
					}
					// isOverLimit reads only the free amount field; a preset choice empties that
					// field, so it never trips this check.
					if (isOverLimit()) {
						Utils.showToastString(mContext, "超过最大充值限额");
						return;
					}
					Bundle bundle = new Bundle();
					bundle.putString("account", account);
					bundle.putString("modeName", modeName);
					bundle.putInt("modeType", modeType);
					bundle.putInt("point", getPoint());
					bundle.putString("tel", userInfo.get("tel"));
					// Mode 1 always marks the order local and sends userInfo's tel rather than the
					// account text.
					bundle.putBoolean("isLocal", true);
					parent.showView(new RechargeOrderView(mContext, bundle, userInfo, userCenterView, billingView, bindListener));
					RechargeManager.logRechargeEvent(mContext, "E0011_2", "1", null, userInfo.get("tel"), getPoint() + "");
					break;
				case 2:
					if (!TextUtils.isEmpty(account) && Utils.matchesMobilePattern(account)) {

						StringBuffer sb = new StringBuffer("");
						// Landscape reads the single spaced field with spaces removed; portrait
						// joins the five segments in order.
						if (landscape) {
							String pwdS = cardPwdEdit.getText().toString();
							if (!TextUtils.isEmpty(pwdS)) {
								sb.append(pwdS.replace(" ", ""));
							}
						} else {
							sb.append(cardSegment1.getText().toString());
							sb.append(cardSegment2.getText().toString());
							sb.append(cardSegment3.getText().toString());
							sb.append(cardSegment4.getText().toString());
							sb.append(cardSegment5.getText().toString());
						}
						String cardPwd = sb.toString();
						if (TextUtils.isEmpty(cardPwd)) {
							Utils.showToastString(mContext, "请输入有效的充值卡密码");
							return;
						}
						// Exactly 18 characters are required; segments of 2, 4, 4, 4 and 3 give 17
						// and show the tip dialog instead of a toast.
						boolean invalid = cardPwd.length() != 18;
						if (invalid) {
							showTip("充值卡密码长度不合法");
							return;
						}
						String rcAccount = receiverPhoneEdit.getText().toString();
						if (!TextUtils.isEmpty(rcAccount) && Utils.matchesMobilePattern(rcAccount)) {
							// isLocal is true only when the typed account equals the bound phone;
							// the receiver number plays no part in it.
							if (!TextUtils.isEmpty(boundPhone) && account.equals(boundPhone)) {
								isLocal = true;
							} else {
								isLocal = false;
							}
							Bundle param = new Bundle();
							param.putString("account", account);
							param.putString("modeName", modeName);
							param.putInt("modeType", modeType);
							param.putString("tel", account);
							param.putString("receivertel", rcAccount);

							param.putString("cardPwd", cardPwd);
							// Carries the current limitTimes, which is still 10 if the
							// restrict-number query has not answered.
							param.putInt("limitTime", limitTimes);
							param.putBoolean("isLocal", isLocal);

							parent.showView(new RechargeOrderView(mContext, param, userInfo, userCenterView, billingView, bindListener));

							RechargeManager.logRechargeEvent(mContext, "E0011_2", "2", null, account, null);
						} else {
							Utils.showToastString(mContext, "请输入移动手机号码");
							return;
						}
					} else {
						Utils.showToastString(mContext, "请输入移动手机号码");
					}
					break;

				case 3:
					if (!TextUtils.isEmpty(account) && Utils.matchesMobilePattern(account)) {
						// Mode 3 requires only a non-empty gift password; its length is not
						// checked.
						String giftPwd = giftPwdEdit.getText().toString();
						if (TextUtils.isEmpty(giftPwd)) {
							Utils.showToastString(mContext, "请输入有效的赠送点数卡密码");
							return;
						}
						if (!TextUtils.isEmpty(boundPhone) && account.equals(boundPhone)) {
							isLocal = true;
						} else {
							isLocal = false;
						}
						Bundle data = new Bundle();
						data.putString("account", account);
						data.putString("modeName", modeName);
						data.putInt("modeType", modeType);
						data.putString("cardPwd", giftPwd);
						data.putString("tel", account);
						data.putBoolean("isLocal", isLocal);
						parent.showView(new RechargeOrderView(mContext, data, userInfo, userCenterView, billingView, bindListener));
						RechargeManager.logRechargeEvent(mContext, "E0011_2", "3", null, account, null);
					} else {
						Utils.showToastString(mContext, "请输入移动手机号码");
					}
					break;
				case 4:
					if (!TextUtils.isEmpty(account) && Utils.matchesMobilePattern(account)) {
						if (getPoint() == 0) {
							Utils.showToastString(mContext, "请选择需要充值的点数！");
							return;
						}
						if (!TextUtils.isEmpty(boundPhone) && account.equals(boundPhone)) {
							isLocal = true;
						} else {
							isLocal = false;
						}

						// Unlike mode 1, the Bundle carries the typed number as both account and
						// tel, with isLocal computed from boundPhone.
						if (isOverLimit()) {
							Utils.showToastString(mContext, "超过最大充值限额");
							return;
						}
						Bundle data = new Bundle();
						data.putString("account", account);
						data.putString("tel", account);
						data.putString("modeName", modeName);
						data.putInt("modeType", modeType);
						data.putInt("point", getPoint());
						data.putBoolean("isLocal", isLocal);
						parent.showView(new RechargeOrderView(mContext, data, userInfo, userCenterView, billingView, bindListener));
						RechargeManager.logRechargeEvent(mContext, "E0011_2", "4", null, account, getPoint() + "");
					} else {
						Utils.showToastString(mContext, "请输入移动手机号码");
					}
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Asks RechargeManager for restrictNum and stores it in limitTimes. If limitText exists when
	 * the answer arrives it is updated here; otherwise buildCardLayout reads limitTimes when it
	 * creates the label. A failure only logs and keeps the previous limit.
	 */
	private void loadRestrictNum() {
		RechargeManager.queryRestrictNum(userId, ubValue, new ResultCallback() {
			@Override
			public void onSuccess(Object obj) {
				if (obj != null) {
					XmlNode node = (XmlNode) obj;
					String mRechargeLimitStr = node.get("restrictNum");
					Utils.log(TAG, "mRechargeLimitStr:" + mRechargeLimitStr);
					if (!TextUtils.isEmpty(mRechargeLimitStr)) {
						RechargeInfoView.this.limitTimes = Integer.valueOf(mRechargeLimitStr);
					}
				}
				if (limitText != null) {
					limitText.setText(Utils.formatPlaceholders("3.使用移动充值卡充值点数功能，每月累计充值失败次数上限{0}次。", new String[] { limitTimes + "" }));
				}
			}

			@Override
			public void onFailure(String status, String failureReason) {
				Utils.log(TAG, "onFailure()status:" + status);
			}
		});
	}

	/**
	 * True when the free amount in yuan, times 100, exceeds the last preset item's value; a field
	 * of 60 gives 6000, over a last value of 5000. Empty or non-numeric text, a missing field or
	 * no preset items end in a skipped block or a caught exception and give false.
	 */
	private boolean isOverLimit() {
		boolean isOverLimit = false;
		if (otherAmountEdit != null && otherAmountEdit.getText() != null) {
			try {
				int len = rechargeItems.size();
				String otherMoney = otherAmountEdit.getText().toString();
				XmlNode node = rechargeItems.get(len - 1);
				float maxMoney = Float.valueOf(node.get("value"));
				isOverLimit = Float.parseFloat(otherMoney) * 100 > maxMoney;
			} catch (NullPointerException nullExcept) {
			} catch (Exception except) {
			}
		}

		return isOverLimit;
	}

	private void init() {
		if (userInfo != null) {
			boundPhone = userInfo.get("tel");
		}
		// A missing or leaf rechargetitle node gives an empty title; no market config at all
		// leaves rechargeTitle null, which TextUtils.isEmpty also counts as empty, so the
		// promotion line is skipped.
		XmlNode marketInfoNode = RechargeManager.getInstance().getMarketConfig();
		if (marketInfoNode != null) {
			XmlNode node = marketInfoNode.findNode("rechargetitle");
			rechargeTitle = node != null && !node.isLeaf() ? node.get("rechargetitle") : "";
		}
	}

	/**
	 * One radio button per preset item. Landscape splits them into two RadioGroups, the first half
	 * rounded up on the left, so 5 items give 3 left and 2 right; portrait uses one group. The
	 * button whose value equals point is checked, or the first one when point is 0, and its
	 * listener then sets point to that item's value.
	 */
	private LinearLayout buildRechargeOptions(int len) {
		LinearLayout layout = null;
		if (landscape) {
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1.0f;

			leftGroup = new RadioGroup(mContext);
			leftGroup.setOrientation(LinearLayout.VERTICAL);
			leftGroup.setGravity(Gravity.LEFT);
			leftGroup.setLayoutParams(params);

			rightGroup = new RadioGroup(mContext);
			rightGroup.setOrientation(LinearLayout.VERTICAL);
			rightGroup.setGravity(Gravity.RIGHT);
			rightGroup.setLayoutParams(params);

			rechargeButtons = new RadioButton[len];
			int half = (len % 2 == 0) ? (len / 2) : (len / 2 + 1);
			for (int i = 0; i < len; i++) {
				final XmlNode item = rechargeItems.get(i);
				RadioButton radioButton = createRadioButton(getItemName(item));
				rechargeButtons[i] = radioButton;

				radioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Buttons in two groups do not exclude each other on their own, so each
						// listener clears the opposite group, found from the tag: 0 for left, 1
						// for right.
						if (buttonView.getTag().equals("0")) {
							rightGroup.clearCheck();
						} else {
							leftGroup.clearCheck();
						}
						if (isChecked) {
							buttonView.setChecked(isChecked);
							if (otherAmountEdit != null && pointsText != null) {
								// Emptying the free amount fires its watcher, whose failed parse
								// sets point to 0, so the item value has to be stored after this.
								otherAmountEdit.setText("");
								pointsText.setText(Utils.formatPlaceholders("元({0}点)", new String[] { Utils.yuanToFen(0) }));
							}
							setRechargePoint(Integer.valueOf(item.get("value")));
						}
					}
				});
				if (i > half - 1) {
					radioButton.setTag("1");
					rightGroup.addView(radioButton);
				} else {
					radioButton.setTag("0");
					leftGroup.addView(radioButton);
				}
				// After a rebuild, a free amount that matches no item checks nothing here, leaving
				// point for createOtherAmountEdit to restore.
				if (getPoint() == 0 && i == 0) {
					radioButton.setChecked(true);
				} else if (getPoint() == Integer.valueOf(item.get("value"))) {
					radioButton.setChecked(true);
				}
			}
			layout = alignViews(Dimens.Alignment.ALIGN_ENDS_BOTH, true, Dimens.SPACE_SMALL, leftGroup, rightGroup);
			layout.setPadding(0, Dimens.SPACE_SMALL, 0, Dimens.SPACE_SMALL);
		} else {
			singleGroup = new RadioGroup(mContext);
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = -Dimens.SPACE_SMALL;
			singleGroup.setOrientation(LinearLayout.VERTICAL);
			singleGroup.setLayoutParams(params);

			for (int i = 0; i < rechargeItems.size(); i++) {
				final XmlNode item = rechargeItems.get(i);
				Utils.log(TAG, "name=" + getItemName(item));
				RadioButton radioButton = createRadioButton(getItemName(item));
				radioButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							buttonView.setChecked(isChecked);
							if (otherAmountEdit != null && pointsText != null) {
								otherAmountEdit.setText("");
								pointsText.setText(Utils.formatPlaceholders("元({0}点)", new String[] { Utils.yuanToFen(0) }));
							}
							setRechargePoint(Integer.valueOf(item.get("value")));
						}
					}
				});
				singleGroup.addView(radioButton);
				if (getPoint() == 0 && i == 0) {
					radioButton.setChecked(true);
				} else if (getPoint() == Integer.valueOf(item.get("value"))) {
					radioButton.setChecked(true);
				}
			}
			layout = singleGroup;
		}
		return layout;
	}

	/**
	 * Free amount field in yuan, with up to two decimals, that writes the matching point count
	 * into point and pointsText.
	 */
	private EditText createOtherAmountEdit(final int len) {
		otherAmountEdit = createEditText("请输入其他金额", landscape ? 0.3f : 0.43f);
		otherAmountEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		otherAmountEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		// Restores a free amount after a rebuild when point matches no preset item. The text is
		// set before the watcher is attached, so this does not run the watcher.
		if (getPoint() != 0) {
			boolean find = false;
			for (XmlNode node : rechargeItems) {
				if (getPoint() == Integer.valueOf(node.get("value"))) {
					find = true;
					break;
				}
			}
			if (!find) {
				otherAmountEdit.setText(Utils.fenToYuan(getPoint()) + "");
				pointsText.setText(Utils.formatPlaceholders("元({0}点)", new String[] { getPoint() + "" }));
			}
		}
		// Touching the field drops any preset choice, and with an empty field point becomes 0;
		// returning false lets the touch go on to the field's normal focus and cursor handling.
		otherAmountEdit.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (leftGroup != null) {
					leftGroup.clearCheck();
				}
				if (rightGroup != null) {
					rightGroup.clearCheck();
				}
				if (singleGroup != null) {
					singleGroup.clearCheck();
				}
				if (TextUtils.isEmpty(otherAmountEdit.getText().toString())) {
					setRechargePoint(0);
				}
				return false;
			}
		});
		otherAmountEdit.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				temp = s;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Cursor saved before any edit so the over-limit branch can remove the character
				// just typed.
				selectionStart = otherAmountEdit.getSelectionStart();
				selectionEnd = otherAmountEdit.getSelectionEnd();
				int coin = 0;
				int points = 0;
				try {
					String value = s.toString();
					// Decimal input: indexOf greater than 0 excludes a leading dot, which falls to
					// the whole-number branch and fails parsing. A third decimal digit is deleted,
					// so 12.345 becomes 12.34; text ending in a dot, such as 12., keeps the point
					// from the previous text until a digit follows.
					if (value.indexOf(".") > 0) {
						if (value.length() - value.indexOf(".") - 1 > 2) {
							s.delete(value.indexOf(".") + 3, value.indexOf(".") + 4);
						}
						if (!s.toString().substring(s.length() - 1, s.length()).equals(".")) {
							float f_money = Float.valueOf(s.toString());
							points = Integer.valueOf(Utils.floatYuanToFen(f_money));
							setRechargePoint(points);
							pointsText.setText(Utils.formatPlaceholders("元({0}点)", new String[] { Utils.floatYuanToFen(f_money) }));
						}
					} else {
						// Whole yuan: coin times 100 is compared with the last item's value; with
						// a last value of 5000, typing 51 gives 5100, shows a toast naming the cap
						// and removes the character just typed.
						coin = Integer.valueOf(value.trim());
						try {
							int max = Integer.valueOf(rechargeItems.get(len - 1).get("value"));
							if (coin * 100 > max) {
								Utils.showToastString(mContext, Utils.formatPlaceholders("每次充值金额上限{0}点（折合人民币{1}元）！", new String[] { String.valueOf(max), Utils.fenToYuan(max) + "" }));
								s.delete(selectionStart - 1, selectionEnd);
								int tempSelection = selectionStart;
								otherAmountEdit.setText(s);
								otherAmountEdit.setSelection(tempSelection);
							} else {
								String amount = s.toString();
								if (!TextUtils.isEmpty(amount) && !"".equals(amount)) {
									setRechargePoint(Integer.valueOf(Utils.yuanToFen(coin)));
								} else {
									setRechargePoint(0);
								}
								pointsText.setText(Utils.formatPlaceholders("元({0}点)", new String[] { Utils.yuanToFen(coin) }));
							}
						} catch (Exception exception) {
							exception.printStackTrace();
							setRechargePoint(0);
							pointsText.setText(Utils.formatPlaceholders("元({0}点)", new String[] { Utils.yuanToFen(coin) }));
						}
					}
				} catch (Exception except) {
					// Any parse failure, such as an emptied field or a lone dot, sets point to 0;
					// coin is still 0 when the parse itself failed, so the label shows zero
					// points.
					except.printStackTrace();
					setRechargePoint(0);
					pointsText.setText(Utils.formatPlaceholders("元({0}点)", new String[] { Utils.yuanToFen(coin) }));
				}
			}
		});
		return otherAmountEdit;
	}

	/**
	 * Portrait build: removes all children and rebuilds from scratch, so every widget field is
	 * replaced. The body comes from buildPointsLayout in modes 1 and 4 and from buildCardLayout
	 * otherwise, followed by a new Next button.
	 */
	@Override
	public void onLayout() {
		removeAllViews();
		addView(createLogoTitleBar());
		addView(createUserTitleBar("账号充值"));
		addView(createColoredBar(true, Dimens.dividerColor, Dimens.SPACE_SMALL));
		addView(createLabelRow("填写充值信息", Dimens.labelRowColor, Dimens.TEXT_SIZE_NORMAL, Dimens.SPACE_SMALL));
		if (4 == modeType || 1 == modeType) {
			addView(buildPointsLayout());
		} else {
			addView(buildCardLayout());
		}
		addView(buildNextButtonLayout());
	}

	/**
	 * Landscape counterpart of onLayout with a plain title bar and full-size layout params; the
	 * builders check landscape to choose their arrangement.
	 */
	@Override
	public void onLandscapeLayout() {
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		removeAllViews();
		addView(createDefaultTitleBar("账号充值"));
		addView(createColoredBar(true, Dimens.dividerColor, Dimens.SPACE_SMALL));
		addView(createLabelRow("填写充值信息", Dimens.labelRowColor, Dimens.TEXT_SIZE_NORMAL, Dimens.SPACE_SMALL));
		if (4 == modeType || 1 == modeType) {
			addView(buildPointsLayout());
		} else {
			addView(buildCardLayout());
		}
		addView(buildNextButtonLayout());
	}

	/**
	 * Card forms below the shared account row. Mode 3 adds only a gift password field; other modes
	 * add the card password (one spaced field in landscape, five segments in portrait), a receiver
	 * phone prefilled with tel, an optional promotion line from rechargeTitle and three notices.
	 */
	public View buildCardLayout() {
		ScrollView scrollView = createFsScrollView();
		LinearLayout layout = createLinearContainer(true, true, Gravity.LEFT, 0);
		// 充值账号
		layout.addView(buildAccountRow());
		layout.addView(createColoredBar(true, 0, Dimens.SPACE_SMALL));
		layout.addView(createDivider());
		if (3 == modeType) {
			TextView giftLabel = createLabel("赠送点数卡密码：", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
			giftPwdEdit = createEditText("请输入赠送点数卡密码", landscape ? 0.39f : 1f, InputType.TYPE_CLASS_NUMBER);
			if (landscape) {
				LinearLayout giftLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, giftLabel, giftPwdEdit);
				giftLayout.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL, Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL);
				layout.addView(giftLayout);
			} else {
				LinearLayout temp = createLinearContainer(true, true, Gravity.LEFT, 0);
				temp.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_MEDIUM, Dimens.MARGIN_LARGE, Dimens.SPACE_MEDIUM);
				temp.addView(giftLabel);
				temp.addView(createColoredBar(true, 0, Dimens.SPACE_SMALL));
				temp.addView(giftPwdEdit);
				layout.addView(temp);
			}
		} else {
			// 充值卡密码
			TextView tips = createLabel("充值卡密码：", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
			tips.setGravity(Gravity.CENTER_VERTICAL);

			TextView hint = createLabel("提示 ：1.仅支持中国移动全国充值卡", Color.RED, Dimens.TEXT_SIZE_LINK);

			// 通知信息接收手机号：
			TextView phoneView = createLabel("通知信息接收手机号：", Color.BLACK, Dimens.TEXT_SIZE_NORMAL);
			receiverPhoneEdit = createEditText("请输入移动手机号码", landscape ? 0.34f : 1f, InputType.TYPE_CLASS_NUMBER);
			if (!TextUtils.isEmpty(userInfo.get("tel"))) {
				receiverPhoneEdit.setText(userInfo.get("tel"));
				receiverPhoneEdit.setSelection(userInfo.get("tel").length());
			}
			TextView hint2 = createLabel("2.可参考输入默认充值账号绑定手机，也可输入其他手机号码", Color.RED, Dimens.TEXT_SIZE_LINK);
			hint2.setPadding(Dimens.EDIT_WIDTH_SHORT + Dimens.PADDING_SMALL + Dimens.INDENT, 0, 0, 0);

			// Built from the current limitTimes and kept in limitText so a later restrict-number
			// answer can update it.
			limitText = createLabel(Utils.formatPlaceholders("3.使用移动充值卡充值点数功能，每月累计充值失败次数上限{0}次。", new String[] { limitTimes + "" }), Color.RED, Dimens.TEXT_SIZE_LINK);
			limitText.setPadding(Dimens.EDIT_WIDTH_SHORT + Dimens.PADDING_SMALL + Dimens.INDENT, 0, 0, 0);
			LinearLayout noticeLayout = createLinearContainer(true, true, Gravity.LEFT, Dimens.MARGIN_LARGE);
			noticeLayout.addView(hint);
			noticeLayout.addView(hint2);
			noticeLayout.addView(limitText);
			TextView manyToMany = createLabel(Utils.formatPlaceholders("多充多送：{0}", new String[] { rechargeTitle }), Color.RED, Dimens.TEXT_SIZE_TIP);
			manyToMany.setPadding(Dimens.MARGIN_LARGE, 0, 0, 0);
			if (landscape) {
				LinearLayout cardSegmentLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, tips, createCardPwdEdit());
				cardSegmentLayout.setGravity(Gravity.CENTER_VERTICAL);
				LinearLayout phoneRow = alignViews(Dimens.Alignment.ALIGN_LEFT, true, 0, phoneView, receiverPhoneEdit);

				LinearLayout linearLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.INDENT, cardSegmentLayout);
				linearLayout.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL, Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL);
				layout.addView(linearLayout);
				layout.addView(createDivider());
				linearLayout = alignViews(Dimens.Alignment.ALIGN_LEFT, true, Dimens.SPACE_SMALL, phoneRow);
				linearLayout.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL, Dimens.MARGIN_LARGE, Dimens.SPACE_SMALL);
				layout.addView(linearLayout);
				if (!TextUtils.isEmpty(rechargeTitle)) {
					layout.addView(manyToMany);
				}
				layout.addView(noticeLayout);
			} else {
				LinearLayout cardPwdRow = createLinearContainer(true, true, Gravity.LEFT, 0);
				cardPwdRow.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_MEDIUM, Dimens.MARGIN_LARGE, Dimens.SPACE_MEDIUM);
				cardPwdRow.addView(tips);
				cardPwdRow.addView(createColoredBar(true, 0, Dimens.SPACE_SMALL));
				cardPwdRow.addView(buildCardSegments());
				layout.addView(cardPwdRow);
				layout.addView(createDivider());

				LinearLayout phoneRow = createLinearContainer(true, true, Gravity.LEFT, 0);
				phoneRow.setPadding(Dimens.MARGIN_LARGE, Dimens.SPACE_MEDIUM, Dimens.MARGIN_LARGE, 0);
				phoneRow.addView(phoneView);
				phoneRow.addView(createColoredBar(true, 0, Dimens.SPACE_SMALL));
				phoneRow.addView(receiverPhoneEdit);
				layout.addView(phoneRow);
				if (!TextUtils.isEmpty(rechargeTitle)) {
					layout.addView(manyToMany);
				}
				layout.addView(noticeLayout);
			}
		}
		scrollView.addView(layout);
		return scrollView;
	}

	/**
	 * Current amount in points; 0 means nothing chosen.
	 */
	public int getPoint() {
		return point;
	}

	/**
	 * Stores the value as given; zero and the cap are checked only when Next is pressed.
	 */
	public void setRechargePoint(int point) {
		this.point = point;
	}
}

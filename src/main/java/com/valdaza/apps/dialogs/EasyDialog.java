/*
 * Builder collects every setting in plain fields, and create() hands the builder itself to the
 * dialog. The dialog's constructor inflates the easy_dialog layout, looks up each view once and
 * calls rebuild() to copy those fields onto the views. The dialog keeps the builder, so a caller
 * can change it through getBuilder() and call rebuild() again. Checkbox clicks and updateProgress
 * write their values back into the builder, so a later rebuild keeps them. Parts are hidden with
 * GONE rather than removed, so a later rebuild can show them again.
 */
package com.valdaza.apps.dialogs;

import java.util.ArrayList;
import java.util.List;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jrummyapps.ui.R;

/**
 * A dialog built from its own layout: a title with an icon, a message, a list of rows, a custom
 * view, a checkbox, an indeterminate and a horizontal progress and up to three buttons. Each part
 * shows only when the {@link Builder} was given it. Rows and buttons do not dismiss the dialog;
 * their listeners do.
 */
public class EasyDialog extends Dialog {

	/**
	 * The theme Builder(Context) uses; another style can be passed to Builder(Context, int).
	 */
	public static final int THEME_DEFAULT = R.style.EasyDialogTheme;

	/**
	 * A row of the list: icon, label, an optional description and any data the caller keeps with it.
	 */
	public static class ListItem {

		public Drawable icon;
		public String label;
		public String description;
		/**
		 * Never shown; it travels with the row so that a listener can look it up by the position
		 * it is given.
		 */
		public Object data;

		public ListItem() {
		}

		public ListItem(Drawable icon, String label) {
			this(icon, label, null);
		}

		public ListItem(Drawable icon, String label, String description) {
			this.icon = icon;
			this.label = label;
			this.description = description;
		}
	}

	/**
	 * Only collects settings, and nothing touches a view until create() builds the dialog; the
	 * dialog reads these private fields directly, which the enclosing class may do.
	 */
	public static class Builder {

		private Context mContext;
		private int mTheme;
		private CharSequence mTitle;
		private Drawable mIcon;
		private CharSequence mMessage;
		private List<ListItem> mItems;
		private DialogInterface.OnClickListener mItemsListener;
		private View mView;
		private CharSequence mCheckBoxText;
		private boolean mChecked;
		private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
		private CharSequence mIndeterminateProgressText;
		private boolean mShowHorizontalProgress;
		private boolean mHorizontalIndeterminate;
		/**
		 * Used only when the horizontal progress is not indeterminate; updateProgress overwrites
		 * mMax, mProgress and mHorizontalProgressText on every call.
		 */
		private int mMax;
		private int mProgress;
		private CharSequence mHorizontalProgressText;
		private CharSequence mPositiveText, mNegativeText, mNeutralText;
		private DialogInterface.OnClickListener mPositiveListener, mNegativeListener, mNeutralListener;
		private boolean mCancelable = true;
		private boolean mCanceledOnTouchOutside = true;
		private DialogInterface.OnCancelListener mOnCancelListener;
		private DialogInterface.OnKeyListener mOnKeyListener;

		public Builder(Context context) {
			this(context, THEME_DEFAULT);
		}

		public Builder(Context context, int theme) {
			mContext = context;
			mTheme = theme;
		}

		public Builder setTitle(int titleId) {
			return setTitle(mContext.getText(titleId));
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setIcon(int iconId) {
			return setIcon(mContext.getResources().getDrawable(iconId));
		}

		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		/** A null message shows none. */
		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setItems(List<ListItem> items, DialogInterface.OnClickListener listener) {
			mItems = items;
			mItemsListener = listener;
			return this;
		}

		/**
		 * icons may be null for rows without icons; otherwise it needs at least labels.length
		 * entries. Each label is turned into a String, so any styling in a CharSequence label is
		 * lost, and a null label throws.
		 */
		public Builder setItems(Drawable[] icons, CharSequence[] labels, DialogInterface.OnClickListener listener) {
			List<ListItem> items = new ArrayList<ListItem>();
			for (int i = 0; i < labels.length; i++) {
				items.add(new ListItem(icons == null ? null : icons[i], labels[i].toString()));
			}
			return setItems(items, listener);
		}

		public Builder setItems(CharSequence[] labels, DialogInterface.OnClickListener listener) {
			// Passes null icons, so every row has no icon and the adapter hides its ImageView.
			return setItems(null, labels, listener);
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		/** A null text shows no checkbox. */
		public Builder setCheckBox(CharSequence text, boolean checked,
				CompoundButton.OnCheckedChangeListener listener) {
			mCheckBoxText = text;
			mChecked = checked;
			mOnCheckedChangeListener = listener;
			return this;
		}

		/** A spinner with the given text beside it. */
		public Builder setIndeterminateProgress(CharSequence text) {
			mIndeterminateProgressText = text;
			return this;
		}

		/** A horizontal bar without progress yet, with the given text under it. */
		public Builder setIndeterminateHorizontalProgress(CharSequence text) {
			mShowHorizontalProgress = true;
			mHorizontalIndeterminate = true;
			mHorizontalProgressText = text;
			return this;
		}

		/**
		 * Calling this after create() changes only the builder; rebuild() or updateProgress on the
		 * dialog puts the new numbers on screen.
		 */
		public Builder setHorizontalProgress(int max, int progress, CharSequence text) {
			mShowHorizontalProgress = true;
			mHorizontalIndeterminate = false;
			mMax = max;
			mProgress = progress;
			mHorizontalProgressText = text;
			return this;
		}

		/**
		 * Button text is taken only as a resource id and is resolved at once. A null listener
		 * makes the button simply dismiss the dialog (see setButton).
		 */
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getText(textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getText(textId);
			mNegativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			mNeutralText = mContext.getText(textId);
			mNeutralListener = listener;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean cancel) {
			mCanceledOnTouchOutside = cancel;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			mOnCancelListener = listener;
			return this;
		}

		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
			mOnKeyListener = listener;
			return this;
		}

		public EasyDialog create() {
			// The builder is passed by reference, not copied, so changes made to it later show on
			// the next rebuild().
			return new EasyDialog(mContext, mTheme, this);
		}

		public EasyDialog show() {
			EasyDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}

	/**
	 * The same Builder that created this dialog: rebuild reads it, and checkbox clicks and
	 * updateProgress write into it.
	 */
	private Builder mBuilder;
	private ImageView mTitleIcon;
	private TextView mTitleText;
	private TextView mMessageText;
	private ListView mListView;
	private FrameLayout mCustomView;
	private CheckBox mCheckBox;
	private View mIndeterminateLayout;
	private TextView mIndeterminateText;
	private View mHorizontalLayout;
	private ProgressBar mHorizontalProgress;
	private TextView mHorizontalText;
	private TextView mPercentText;
	private Button mPositiveButton, mNegativeButton, mNeutralButton;

	protected EasyDialog(Context context, int theme, Builder builder) {
		super(context, theme);
		mBuilder = builder;
		// Must come before setContentView, because Android accepts window features only before
		// content is added; it drops the platform title, so the layout's own title row is the only
		// one.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.easy_dialog);
		mTitleIcon = (ImageView) findViewById(R.id.easy_dialog_icon);
		mTitleText = (TextView) findViewById(R.id.easy_dialog_title);
		mMessageText = (TextView) findViewById(R.id.easy_dialog_message);
		mListView = (ListView) findViewById(R.id.easy_dialog_list);
		mCustomView = (FrameLayout) findViewById(R.id.easy_dialog_custom);
		mCheckBox = (CheckBox) findViewById(R.id.easy_dialog_checkbox);
		mIndeterminateLayout = findViewById(R.id.easy_dialog_indeterminate_layout);
		mIndeterminateText = (TextView) findViewById(R.id.easy_dialog_indeterminate_text);
		mHorizontalLayout = findViewById(R.id.easy_dialog_horizontal_layout);
		mHorizontalProgress = (ProgressBar) findViewById(R.id.easy_dialog_horizontal_progress);
		mHorizontalText = (TextView) findViewById(R.id.easy_dialog_horizontal_text);
		mPercentText = (TextView) findViewById(R.id.easy_dialog_percent_text);
		mPositiveButton = (Button) findViewById(R.id.easy_dialog_positive);
		mNegativeButton = (Button) findViewById(R.id.easy_dialog_negative);
		mNeutralButton = (Button) findViewById(R.id.easy_dialog_neutral);
		// Runs after every view field is assigned, because rebuild dereferences all of them.
		rebuild();
	}

	public Builder getBuilder() {
		return mBuilder;
	}

	/**
	 * Applies the builder's current values to the views, e.g. after {@link Builder#setHorizontalProgress}.
	 */
	public void rebuild() {
		// Final so that the anonymous listeners below can capture it; they read b at click time,
		// so they see builder values changed after this rebuild.
		final Builder b = mBuilder;
		mTitleText.setText(b.mTitle);
		mTitleIcon.setImageDrawable(b.mIcon);
		mTitleIcon.setVisibility(b.mIcon == null ? View.GONE : View.VISIBLE);
		// The whole title row hides only when both the title and the icon are null; a title with
		// no icon keeps the row and hides only the ImageView.
		findViewById(R.id.easy_dialog_title_layout).setVisibility(
				b.mTitle == null && b.mIcon == null ? View.GONE : View.VISIBLE);

		mMessageText.setText(b.mMessage);
		mMessageText.setVisibility(b.mMessage == null ? View.GONE : View.VISIBLE);

		// A row click reports only its position. With a null listener rows do nothing, and no row
		// dismisses the dialog by itself.
		if (b.mItems != null) {
			mListView.setAdapter(new ListItemAdapter(getContext(), b.mItems));
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (b.mItemsListener != null) {
						b.mItemsListener.onClick(EasyDialog.this, position);
					}
				}
			});
		}
		mListView.setVisibility(b.mItems == null || b.mItems.isEmpty() ? View.GONE : View.VISIBLE);

		// The parent check keeps a second rebuild from adding the same view again.
		if (b.mView != null && b.mView.getParent() != mCustomView) {
			mCustomView.addView(b.mView);
		}
		mCustomView.setVisibility(b.mView == null ? View.GONE : View.VISIBLE);

		// The caller's listener is detached before setChecked, so restoring the stored state does
		// not report a change the user did not make.
		mCheckBox.setOnCheckedChangeListener(null);
		mCheckBox.setText(b.mCheckBoxText);
		mCheckBox.setChecked(b.mChecked);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Writes the user's choice back, so the next rebuild restores it instead of the
				// value first given to setCheckBox.
				b.mChecked = checked;
				if (b.mOnCheckedChangeListener != null) {
					b.mOnCheckedChangeListener.onCheckedChanged(button, checked);
				}
			}
		});
		mCheckBox.setVisibility(b.mCheckBoxText == null ? View.GONE : View.VISIBLE);

		mIndeterminateText.setText(b.mIndeterminateProgressText);
		mIndeterminateLayout.setVisibility(b.mIndeterminateProgressText == null ? View.GONE : View.VISIBLE);

		mHorizontalLayout.setVisibility(b.mShowHorizontalProgress ? View.VISIBLE : View.GONE);
		// updateProgress runs even while the bar is hidden, so the bar and the percent text stay
		// in step with the builder.
		mHorizontalProgress.setIndeterminate(b.mHorizontalIndeterminate);
		updateProgress(b.mMax, b.mProgress, b.mHorizontalProgressText);

		setButton(mPositiveButton, b.mPositiveText, b.mPositiveListener, DialogInterface.BUTTON_POSITIVE);
		setButton(mNegativeButton, b.mNegativeText, b.mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
		setButton(mNeutralButton, b.mNeutralText, b.mNeutralListener, DialogInterface.BUTTON_NEUTRAL);
		findViewById(R.id.easy_dialog_buttons).setVisibility(
				b.mPositiveText == null && b.mNegativeText == null && b.mNeutralText == null
						? View.GONE : View.VISIBLE);

		// The cancel and key settings are pushed to the Dialog on every rebuild, so the latest
		// builder values apply.
		setCancelable(b.mCancelable);
		setCanceledOnTouchOutside(b.mCanceledOnTouchOutside);
		setOnCancelListener(b.mOnCancelListener);
		setOnKeyListener(b.mOnKeyListener);
	}

	/**
	 * Sets the text, visibility and click handling of one button. which is the DialogInterface
	 * constant passed back to the listener, so one listener can serve all three buttons.
	 */
	private void setButton(Button button, CharSequence text, final DialogInterface.OnClickListener listener,
			final int which) {
		button.setText(text);
		button.setVisibility(text == null ? View.GONE : View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener, the dialog stays open unless the listener dismisses it; with
				// none, a click just dismisses it.
				if (listener != null) {
					listener.onClick(EasyDialog.this, which);
				} else {
					dismiss();
				}
			}
		});
	}

	/**
	 * Sets the horizontal bar to progress of max, with the text under it and the percent at its right.
	 */
	public void updateProgress(int max, int progress, CharSequence text) {
		// The values go into the builder first, so a later rebuild redraws this progress rather
		// than the builder's older numbers.
		mBuilder.mMax = max;
		mBuilder.mProgress = progress;
		mBuilder.mHorizontalProgressText = text;
		mHorizontalProgress.setMax(max);
		mHorizontalProgress.setProgress(progress);
		mHorizontalText.setText(text);
		// The percent is blank while indeterminate and when max is 0 or less, which also keeps the
		// division from running with a zero divisor. For example, 37 of 200 gives 3700 / 200 = 18,
		// shown as 18%.
		mPercentText.setText(mBuilder.mHorizontalIndeterminate || max <= 0 ? "" : (progress * 100 / max) + "%");
	}

	/**
	 * These getters expose the live views; a direct change to one is overwritten by the next
	 * rebuild wherever rebuild sets the same property.
	 */
	public ImageView getTitleIcon() {
		return mTitleIcon;
	}

	public TextView getIndeterminateProgressText() {
		return mIndeterminateText;
	}

	public ProgressBar getHorizontalProgress() {
		return mHorizontalProgress;
	}

	/**
	 * Passes 0 as the row layout because getView inflates easy_dialog_list_item itself instead of
	 * using ArrayAdapter's default view.
	 */
	private static class ListItemAdapter extends ArrayAdapter<ListItem> {

		public ListItemAdapter(Context context, List<ListItem> items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, so every field below is set on each call, visibility
			// included; otherwise a row would keep an earlier item's icon or description.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.easy_dialog_list_item, parent, false);
			}
			ListItem item = getItem(position);
			ImageView icon = (ImageView) convertView.findViewById(R.id.easy_dialog_item_icon);
			TextView label = (TextView) convertView.findViewById(R.id.easy_dialog_item_label);
			TextView description = (TextView) convertView.findViewById(R.id.easy_dialog_item_description);
			icon.setImageDrawable(item.icon);
			icon.setVisibility(item.icon == null ? View.GONE : View.VISIBLE);
			label.setText(item.label);
			description.setText(item.description);
			description.setVisibility(item.description == null ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}

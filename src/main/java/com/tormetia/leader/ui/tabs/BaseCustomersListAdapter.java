/*
 * Binds one customer row per cursor position: the name, the latest event icon with its relative
 * time, label chips, a notes line, a type icon, a favourite toggle, and a slide-out strip of
 * delete, hide/unhide and add buttons. The constructor fixes one of two modes. In reminder mode
 * (mShowReminder) a Reminder is read from the same cursor row, its date and title replace the
 * notes, and the favourite button is hidden. Otherwise the row shows the customer's notes and may
 * dim archived customers. Button presses go through Actions with the holder, whose customer field
 * is set on each bind. The base class's action mode controls the checkbox and the selection
 * background.
 */
package com.tormetia.leader.ui.tabs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.ivbaranov.mfb.MaterialFavoriteButton;
import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Label;
import com.tormetia.leader.db.Log;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.BaseCursorListAdapter;
import com.tormetia.leader.utils.Utils;

import java.util.Date;
import java.util.List;

public class BaseCustomersListAdapter extends BaseCursorListAdapter<BaseCustomersListAdapter.ViewHolder> {

  /**
   * Each callback gets the holder, so the receiver reads holder.customer at click time. The
   * adapter skips every callback when mActions is null.
   */
  public interface Actions {
    void deleteClicked(ViewHolder holder);
    void hideClicked(ViewHolder holder);
    void unhideClicked(ViewHolder holder);
    void addClicked(ViewHolder holder);
    void pinClicked(ViewHolder holder, boolean favorite);
  }

  private int[] mColors = {
    0xFFE6194B, Color.WHITE,
    0xFF3CB44B, Color.WHITE,
    0xFFFFE119, Color.BLACK,
    0xFF0082C8, Color.WHITE,
    0xFFF58231, Color.WHITE,
    0xFF911EB4, Color.WHITE,
    0xFF46F0F0, Color.BLACK,
    0xFFF032E6, Color.WHITE,
    0xFFD2F53C, Color.BLACK,
    0xFFFABEBE, Color.BLACK,
    0xFF008080, Color.WHITE,
    0xFFE6BEFF, Color.BLACK,
    0xFFAA6E28, Color.WHITE,
    0xFFFFFAC8, Color.BLACK,
    0xFF800000, Color.WHITE,
    0xFFAAFFC3, Color.BLACK,
    0xFF808000, Color.WHITE,
    0xFFFFD8B1, Color.BLACK,
    0xFF000080, Color.WHITE,
    0xFF808080, Color.BLACK,
    0xFF000000, Color.WHITE
  };

  private Actions mActions;
  private Context mContext;
  /**
   * Dims archived customers only outside reminder mode, and only when this flag is set.
   */
  private boolean mWatermarkArchives;
  private boolean mShowReminder;

  public BaseCustomersListAdapter(AppCompatActivity activity, Actions onViewButtonClicked, boolean watermarkArchived, boolean showReminder) {
    // The adapter starts with no cursor, so it shows no rows until one is supplied.
    super(activity, null);
    mContext = activity;
    mActions = onViewButtonClicked;
    mWatermarkArchives = watermarkArchived;
    mShowReminder = showReminder;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_customer, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onSetViewHolderCheckedState(ViewHolder holder, boolean isChecked) {
    super.onSetViewHolderCheckedState(holder, isChecked);
    ((CheckBox)holder.itemView.findViewById(R.id.checkBox)).setChecked(isChecked);
    // The checkbox and the row background both follow the checked state, using the selected or
    // unselected colour.
    holder.itemView.findViewById(R.id.rootLayout).setBackgroundColor(ContextCompat.getColor(mContext, isChecked ? R.color.selectedBackgroundColor : R.color.unselectedBackgroundColor));
  }

  @Override
  public void onBindViewHolder(final ViewHolder holder, Cursor cursor) {
    final View itemView = holder.itemView;
    TextView textName = itemView.findViewById(R.id.textName);
    TextView textDate = itemView.findViewById(R.id.textDate);
    TextView textNotes = itemView.findViewById(R.id.textNotes);
    ImageView imageViewIcon = itemView.findViewById(R.id.imageViewIcon);

    // A new Customer is built from the row on each bind and kept on the holder, so click listeners
    // read whichever customer the recycled holder shows now.
    holder.customer = new Customer(cursor);
    // Any status other than "customer" or "hidden" is treated as a lead for the icon and the
    // expand button.
    final boolean isCustomer = TextUtils.equals(holder.customer.getStatus(), "customer");
    final boolean isHidden = TextUtils.equals(holder.customer.getStatus(), "hidden");

    // Reminder columns are read from the same cursor row only in reminder mode; otherwise reminder
    // stays null.
    Reminder reminder = (mShowReminder ? new Reminder(cursor) : null);

    textName.setText(holder.customer.getDisplayName(mContext));
    // Missed-call names turn the alert colour only in the plain list and never for hidden
    // customers; every other row resets the colour, because recycled views keep old colours.
    if (!mShowReminder && !isHidden && TextUtils.equals(holder.customer.latestEventType, "missedCall")) {
      textName.setTextColor(ContextCompat.getColor(mContext, R.color.alertTextColor));
    }
    else {
      textName.setTextColor(ContextCompat.getColor(mContext, R.color.primaryTextColor));
    }

    // A recycled row still holds the previous customer's icon and date, so both are cleared for a
    // customer with no events.
    if (holder.customer.latestEventType != null) {
      ((ImageView)itemView.findViewById(R.id.imageEventType)).setImageResource(Log.imageResourceForLogType(holder.customer.latestEventType));
    }
    else {
      ((ImageView)itemView.findViewById(R.id.imageEventType)).setImageDrawable(null);
    }
    if (holder.customer.latestEventTimestamp != null) {
      // Events within the last two days show relative to now at minute resolution; older ones show
      // as a date with a time.
      textDate.setText(DateUtils.getRelativeDateTimeString(mContext, holder.customer.latestEventTimestamp.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_ABBREV_ALL).toString());
    }
    else {
      textDate.setText(null);
    }

    LinearLayout layoutLabels = itemView.findViewById(R.id.layoutLabels);
    // Recycled rows still hold the previous customer's chips, so they are removed before new ones
    // are added.
    layoutLabels.removeAllViews();
    List<Label> labels = holder.customer.getLabels(mContext);
    int labelMargin = Utils.dp2px(mContext, 2);
    boolean labelsVisible = false;

    // The new-lead chip is added before any label chips, so it always comes first.
    if (holder.customer.isNewLead) {
      TextView textView = new TextView(mContext);
      textView.setSingleLine();
      textView.setEllipsize(TextUtils.TruncateAt.END);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
      textView.setText(mContext.getString(R.string.new_lead));
      textView.setTextColor(ContextCompat.getColor(mContext, R.color.alertTextColor));
      textView.setBackgroundResource(R.drawable.new_lead_txt_bg);
      layoutLabels.addView(textView);
      labelsVisible = true;

      // The cast works only after addView, because the LinearLayout supplies
      // LinearLayout.LayoutParams when the child is added.
      LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
      layoutParams.setMargins(labelMargin, 0, labelMargin, 0);
      textView.setLayoutParams(layoutParams);
    }

    // Labels are fetched for every row, but shown only when the user setting is on.
    if (Prefs.getLabelsShowInCustomersList(mContext)) {
      for (Label label : labels) {
        TextView textView = new TextView(mContext);
        label.configureTextView(textView, true);
        layoutLabels.addView(textView);
        labelsVisible = true;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.setMargins(labelMargin, 0, labelMargin, 0);
        textView.setLayoutParams(layoutParams);
      }
    }
    // When neither a new-lead chip nor a label was added, the chip row takes no space.
    layoutLabels.setVisibility(labelsVisible ? View.VISIBLE : View.GONE);

    int notesColor = ContextCompat.getColor(mContext, R.color.secondaryTextColor);
    String notes = null;
    if (!mShowReminder) {
      notes = holder.customer.getNotesString();
    }
    else {
      if (reminder != null) {
        // The reminder line is the date without the year, followed by ", " and the title if the
        // title is not empty.
        notes = DateUtils.formatDateTime(mContext, reminder.date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
        if (!TextUtils.isEmpty(reminder.title)) {
          notes += ", " + reminder.title;
        }

        // Reminders whose time has passed are shown in the alert colour.
        if (reminder.date.getTime() < new Date().getTime()) {
          notesColor = ContextCompat.getColor(mContext, R.color.alertTextColor);
        }
      }
    }

    textNotes.setText(notes);
    textNotes.setTextColor(notesColor);
    textNotes.setVisibility(TextUtils.isEmpty(notes) ? View.GONE : View.VISIBLE);

    // The name's top margin is 18dp, or 24dp when the row has no notes and no chips, so a bare
    // name sits lower in the row.
    float marginDistance = 18;
    if (TextUtils.isEmpty(notes) && !labelsVisible) {
      marginDistance = 24;
    }
    LinearLayout nameLayout = itemView.findViewById(R.id.nameLayout);
    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nameLayout.getLayoutParams();
    layoutParams.setMargins(0, Utils.dp2px(mContext, marginDistance), 0, 0);
    nameLayout.setLayoutParams(layoutParams);

    itemView.findViewById(R.id.imageReminder).setVisibility(View.GONE);

    final LinearLayout buttonsLayout = itemView.findViewById(R.id.buttonsLayout);
    ViewGroup.LayoutParams buttonsLayoutParams = buttonsLayout.getLayoutParams();
    // The button strip is reset to zero width on every bind, so a recycled row never appears
    // already expanded.
    buttonsLayoutParams.width = 0;
    buttonsLayout.setLayoutParams(buttonsLayoutParams);
    itemView.findViewById(R.id.expandButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewGroup.LayoutParams buttonsLayoutParams = buttonsLayout.getLayoutParams();
        // The animation runs from the current width toward 165dp when the strip is closed, or back
        // to 0 otherwise. Each update writes the width back, so a tap during an animation reverses
        // from the current width.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(buttonsLayoutParams.width, (buttonsLayoutParams.width == 0 ? Utils.dp2px(mContext, 165) : 0));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            int width = (Integer) animation.getAnimatedValue();
            ViewGroup.LayoutParams buttonsLayoutParams = buttonsLayout.getLayoutParams();
            buttonsLayoutParams.width = width;
            buttonsLayout.setLayoutParams(buttonsLayoutParams);
          }
        });
        valueAnimator.setDuration(150);
        valueAnimator.start();
      }
    });

    itemView.findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mActions != null) {
          mActions.deleteClicked(holder);
        }
      }
    });

    ((TextView) itemView.findViewById(R.id.hideButtonTextView)).setText(isHidden ? R.string.action_unhide : R.string.bottom_button_hide);
    itemView.findViewById(R.id.hideButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mActions != null) {
          if (isHidden) {
            mActions.unhideClicked(holder);
          }
          else {
            mActions.hideClicked(holder);
          }
        }
      }
    });

    itemView.findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mActions != null) {
          mActions.addClicked(holder);
        }
      }
    });

    // The reminder icon wins in reminder mode; otherwise hidden customers get their own icon
    // before the customer or lead choice.
    if (mShowReminder) {
      imageViewIcon.setImageResource(R.drawable.reminder);
    }
    else if (isHidden) {
      imageViewIcon.setImageResource(R.drawable.hidden);
    }
    else {
      imageViewIcon.setImageResource(isCustomer ? R.drawable.person : R.drawable.lead);
    }

    if (!mShowReminder) {
      // Rows are drawn at 0.65 alpha when the customer is archived and watermarking is on; in
      // reminder mode, completed reminders are dimmed instead.
      itemView.findViewById(R.id.itemLayout).setAlpha(!holder.customer.getIsArchived() || !mWatermarkArchives ? 1 : 0.65f);
    }
    else {
      itemView.findViewById(R.id.itemLayout).setAlpha(reminder == null || !reminder.completed ? 1 : 0.65f);
    }

    // Favorite button
    MaterialFavoriteButton materialFavoriteButton = itemView.findViewById(R.id.materialFavoriteButton);
    // The listener is removed before setting the state from data, so binding a recycled row never
    // fires pinClicked; the new listener is attached afterwards.
    materialFavoriteButton.setOnFavoriteChangeListener(null);
    materialFavoriteButton.setFavorite(holder.customer.getIsFavorite(), false);
    materialFavoriteButton.setOnFavoriteChangeListener(new MaterialFavoriteButton.OnFavoriteChangeListener() {
      @Override
      public void onFavoriteChanged(MaterialFavoriteButton buttonView, boolean favorite) {
        if (mActions != null) {
          mActions.pinClicked(holder, favorite);
        }
      }
    });
    materialFavoriteButton.setVisibility(mShowReminder ? View.GONE : View.VISIBLE);

    // The checkbox shows only in action mode. The expand button shows only outside action mode and
    // only for non-customers, so customers never get the button strip.
    itemView.findViewById(R.id.checkBox).setVisibility(isInActionMode() ? View.VISIBLE : View.GONE);
    itemView.findViewById(R.id.expandButton).setVisibility(!isInActionMode() && !isCustomer ? View.VISIBLE : View.GONE);
  }

  class ViewHolder extends BaseCursorListAdapter.ViewHolder {

    public Customer customer;

    ViewHolder(View itemView) {
      super(itemView);
    }

    @Override
    public View getReorderDragView() {
      return null;
    }
  }
}

/*
 * Binds reminder rows into list items, reading the same cursor row as both a Reminder and a
 * Customer, and lets each item's checkbox toggle completion. A cache keyed by reminder id holds
 * toggled states, so a rebind before fresh data arrives shows the user's choice rather than the
 * cursor's older value. The owner clears that cache through clearCheckedCache after a load. A
 * toggle updates the holder's reminder, stores it in the cache, calls the Actions listener and
 * re-notifies the item so its colors follow the new state.
 */
package com.tormetia.leader.ui.tabs;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.Reminder;
import com.tormetia.leader.utils.BaseCursorListAdapter;

import java.util.Date;

public class RemindersListAdapter extends BaseCursorListAdapter<RemindersListAdapter.ViewHolder> {

    public interface Actions {
        /**
         * The holder passed in already carries the reminder with its completed flag updated.
         */
        void onCompletedChanged (ViewHolder viewHolder);
    }

    private Actions mActions;
    /**
     * Keys are reminder ids cast to int, values the last completion state the user picked; while
     * an entry exists it overrides the cursor when the row is bound.
     */
    private SparseBooleanArray mCheckedCache = new SparseBooleanArray();

    public RemindersListAdapter(AppCompatActivity activity, Actions actions) {
        super (activity, null);

        mActions = actions;
    }

    public void clearCheckedCache() {
        mCheckedCache.clear();
    }

    @Override
    public RemindersListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reminder, parent, false);
        return new RemindersListAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RemindersListAdapter.ViewHolder holder, Cursor data) {
        final Context context = holder.itemView.getContext();

        holder.reminder = new Reminder(data);

        Customer customer = new Customer(data);
        // A customer id of 0 or less means the reminder has no customer, so the name stays null
        // and both the title fallback and the customer text go empty.
        String name = customer.getId() > 0 ? customer.getDisplayName(context) : null;

        // Example: if the user checks reminder 12 and the row is rebound before a reload, the
        // cache entry for key 12 sets completed to true even though the cursor still says false.
        int checkedIndex = mCheckedCache.indexOfKey((int) holder.reminder.id);
        if (checkedIndex >= 0)
            holder.reminder.completed = mCheckedCache.valueAt(checkedIndex);

        boolean isToday = DateUtils.isToday(holder.reminder.date.getTime());
        // Past means strictly before now, so a reminder due earlier today is both past and today;
        // the past color wins below.
        boolean isPast = holder.reminder.date.getTime() < new Date().getTime();

        // Minute resolution, and past the two-day transition the text switches from relative to a
        // date and time; all parts are abbreviated.
        String dateString = DateUtils.getRelativeDateTimeString(context, holder.reminder.date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_ABBREV_ALL).toString();

        int colorTextTertiary = ContextCompat.getColor(context, R.color.trietryTextColor);
        int colorTextPrimary = ContextCompat.getColor(context, R.color.primaryTextColor);
        int colorTextSecondary = ContextCompat.getColor(context, R.color.secondaryTextColor);
        int colorTextAlert = ContextCompat.getColor(context, R.color.alertTextColor);
        int colorTextWarning = ContextCompat.getColor(context, R.color.warningTextColor);

        TextView textTitle = holder.itemView.findViewById(R.id.textView8);
        // The title falls back to the customer name, and if both are empty the title view is
        // hidden entirely.
        if (TextUtils.isEmpty(holder.reminder.title))
            textTitle.setText(name);
        else
            textTitle.setText(holder.reminder.title);
        textTitle.setTextColor(holder.reminder.completed ? colorTextTertiary : colorTextPrimary);
        textTitle.setVisibility(TextUtils.isEmpty(textTitle.getText()) ? View.GONE : View.VISIBLE);

        TextView textDate = holder.itemView.findViewById(R.id.textView41);
        textDate.setText(dateString);
        // Completed takes priority, then past due gets the alert color, then due today the warning
        // color, otherwise secondary.
        textDate.setTextColor(holder.reminder.completed ? colorTextTertiary : (isPast ? colorTextAlert : (isToday ? colorTextWarning : colorTextSecondary)));

        TextView textCustomer = holder.itemView.findViewById(R.id.textView42);
        // Setting null in the empty case matters because views are recycled and would otherwise
        // keep an earlier row's customer name.
        if (!TextUtils.isEmpty(name))
            textCustomer.setText(" \u2022 " + name);
        else
            textCustomer.setText(null);
        textCustomer.setTextColor(holder.reminder.completed ? colorTextTertiary : colorTextSecondary);

        final CheckBox checkBox = holder.itemView.findViewById(R.id.checkBox2);
        // Detaching first stops the setChecked below from firing a listener tied to an earlier
        // row, which would cache and save that row's reminder again.
        checkBox.setOnCheckedChangeListener(null); // remove the old listener
        checkBox.setVisibility(View.INVISIBLE); // hide the checkbox while its state is updated
        checkBox.setChecked(holder.reminder.completed); // update the checkbox state (is the reminder completed or not)
        checkBox.setVisibility(View.VISIBLE); // show the checkbox again
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                holder.reminder.completed = isChecked;

                // The cache entry keeps this state through any rebind until the owner clears the
                // cache.
                mCheckedCache.put((int) holder.reminder.id, holder.reminder.completed);

                if (mActions != null)
                    mActions.onCompletedChanged(holder);

                // Rebinding this position runs onBindViewHolder again, which reapplies the text
                // colors for the new state, read back from the cache.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        holder.itemView.findViewById(R.id.checkBoxLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the surrounding layout toggles the checkbox, so it goes through the same
                // listener as a direct tap.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });
    }

    class ViewHolder extends BaseCursorListAdapter.ViewHolder {

        public Reminder reminder;

        ViewHolder(View v) {
            super(v);
        }

        @Override
        public View getReorderDragView() {
            // Reminder items have no drag handle.
            return null;
        }
    }
}

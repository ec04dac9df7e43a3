/*
 * Shows the business's deal and call statistics as two animated arc gauges and a set of counters.
 * It reads fresh numbers from DbHelper through the OnStatisticsListener callback, which is
 * registered while the fragment is started and removed in onStop. onStatisticsChange turns each
 * pair of counts into a ratio for a gauge and stores the pair's sum in a field. As a gauge
 * animates, its event listener uses that sum to turn the gauge's current percentage back into a
 * count for a text view. onStart can snap both gauges and counters back to zero before new data
 * arrives.
 */
package com.tormetia.leader.ui.tabs;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.tormetia.leader.R;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.ui.TabBaseFragment;
import com.tormetia.leader.ui.WelcomeMainActivity;
import com.tormetia.leader.utils.MyArcGauge;
import com.sccomponents.gauges.ScArcGauge;
import com.sccomponents.gauges.ScGauge;

import java.util.Date;

public class StatisticsFragment extends TabBaseFragment implements DbHelper.OnStatisticsListener {

    private ScArcGauge mGauge1;
    private ScArcGauge mGauge2;
    private TextView mTextViewTotalDeals;
    private TextView mTextViewOpenDeals;
    private TextView mTextViewClosedDeals;
    private TextView mTextViewUnhandledCalls;
    private TextView mTextViewMissedCalls;
    /**
     * Time of the last reset in onStart; null means no reset has happened yet, so the first
     * onStart always resets.
     */
    private Date mLastGaugeAnimate = null;
    /**
     * Sum of closed and open deals from the latest statistics; the first gauge listener uses it as
     * the top of the range when turning a percentage into a count.
     */
    private int mTotalDealsIndex = 0;
    /**
     * Sum of missed and unhandled calls, used in the same way by the second gauge listener.
     */
    private int mTotalAvailabilityIndex = 0;

    public StatisticsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_statistics, container, false);
        setTitle(R.string.title_statistics);

        // The button is hidden further down, so this handler only runs if something makes the
        // button visible again.
        Button buttonDelete = v.findViewById(R.id.button12);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DbHelper.getInstance(getActivity()).deleteAllData();
                // Preferences are cleared before the sample business values are written; the other
                // order would wipe those values straight away.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().clear().apply();

                Prefs.setBusinessName(getActivity(), getString(R.string.sample_data_business_name));
                Prefs.setBusinessDesc(getActivity(), getString(R.string.sample_data_business_desc));
                Prefs.setBusinessAddress(getActivity(), getString(R.string.sample_data_business_address));
                Prefs.setBusinessOpen(getActivity(), getString(R.string.sample_data_business_open));
                Prefs.setBusinessPhone(getActivity(), getString(R.string.sample_data_business_phone));
                Prefs.setBusinessEmail(getActivity(), getString(R.string.sample_data_business_email));

                DbHelper.getInstance(getActivity()).insertSampleData();

                Intent intent = new Intent(getActivity(), WelcomeMainActivity.class);
                // CLEAR_TOP drops activities above an existing WelcomeMainActivity, so the app
                // starts again on the fresh sample data.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
        buttonDelete.setVisibility(View.GONE);

        ((MyArcGauge)v.findViewById(R.id.gaugeBackground)).setTextTokens(new String[]{getString(R.string.stats_availablity_index), getString(R.string.stats_sales_index)});

        mGauge1 = v.findViewById(R.id.gauge1);
        mGauge2 = v.findViewById(R.id.gauge2);

        mTextViewTotalDeals = v.findViewById(R.id.textViewTotalLeads);
        mTextViewOpenDeals = v.findViewById(R.id.textViewOpenDeals);
        mTextViewClosedDeals = v.findViewById(R.id.textViewClosedDeals);
        mTextViewUnhandledCalls = v.findViewById(R.id.textViewUnhandledCalls);
        mTextViewMissedCalls = v.findViewById(R.id.textViewMissedCalls);

        final ImageView indicator1 = v.findViewById(R.id.indicator1);
        final ImageView indicator2 = v.findViewById(R.id.indicator2);

        mGauge1.setOnEventListener(new ScGauge.OnEventListener() {
            @Override
            public void onValueChange(float value, float percentage) {
                float angle = mGauge1.percentageToAngle(percentage);
                indicator1.setRotation(angle);
                // The percentage is mapped back onto 0 to mTotalDealsIndex. With 3 closed and 1
                // open deal, the index is 4 and the gauge ends at 75%, so the text reads 3; while
                // the gauge animates, the text climbs with it.
                String val = String.valueOf(Math.round(ScGauge.percentageToValue(percentage, 0f, mTotalDealsIndex)));
                // Comparing first avoids a setText call on every animation frame that would not
                // change the text.
                if (!mTextViewClosedDeals.getText().equals(val))
                    mTextViewClosedDeals.setText(val);
            }
        });

        mGauge2.setOnEventListener(new ScGauge.OnEventListener() {
            @Override
            public void onValueChange(float value, float percentage) {
                float angle = mGauge2.percentageToAngle(percentage);
                indicator2.setRotation(angle);
                String val = String.valueOf(Math.round(ScGauge.percentageToValue(percentage, 0f, mTotalAvailabilityIndex)));
                if (!mTextViewMissedCalls.getText().equals(val))
                    mTextViewMissedCalls.setText(val);
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getView can be null if no view was created, and then all view work and listener
        // registration is skipped.
        View v = getView();
        if (v != null) {
            TextView textBusinessName = v.findViewById(R.id.textBusinessName);
            textBusinessName.setText(Prefs.getBusinessName(getActivity()));

            // Reset the gauges if they were last animated more than two hours ago
            if (mLastGaugeAnimate == null || new Date().getTime() - mLastGaugeAnimate.getTime() > 2 * DateUtils.HOUR_IN_MILLIS) {
                mLastGaugeAnimate = new Date();
                // A zero duration makes the reset to the floor value of 0.1 happen at once instead
                // of animating down.
                mGauge1.getHighValueAnimator().setDuration(0);
                mGauge2.getHighValueAnimator().setDuration(0);
                mGauge1.setHighValue(0.1f);
                mGauge2.setHighValue(0.1f);
                mTextViewOpenDeals.setText("0");
                mTextViewUnhandledCalls.setText("0");
                // The total deals text must hold an integer, because onStatisticsChange parses it
                // as the start of its count-up animation.
                mTextViewTotalDeals.setText("0");
            }

            // Statistics listening starts half a second after onStart, unless the fragment was
            // stopped meanwhile: onStop has run then, and the next onStart posts again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                        DbHelper.getInstance(getActivity()).addStatisticsListener(StatisticsFragment.this);
                }
            }, 500);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removing the listener here pairs with the delayed registration in onStart, so updates
        // stop reaching a fragment that is not started.
        DbHelper.getInstance(getActivity()).removeStatisticsListener(StatisticsFragment.this);
    }

    @Override
    public void onStatisticsChange(int leads, int deals, int salaries, int totalDeals, int closedDeals, int openDeals, int missedCalls, int unhandledCalls, int waitingCalls) {
        // The count animates over two seconds from the value now on screen, so each update
        // continues from where the previous one stopped.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(Integer.parseInt(mTextViewTotalDeals.getText().toString()), totalDeals);
        valueAnimator.setDuration(2000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer)animation.getAnimatedValue();
                mTextViewTotalDeals.setText(String.valueOf(value));
            }
        });
        valueAnimator.start();

        // The index is stored before setHighValue, so the gauge listener's callbacks during the
        // new animation scale against the new sum.
        mTotalDealsIndex = closedDeals + openDeals;

        mTextViewOpenDeals.setText(String.valueOf(openDeals));
        float percentage = 0f;
        // With no deals the sum is zero, so the division is skipped and the percentage stays 0.
        if (mTotalDealsIndex > 0)
            percentage = ((float)(closedDeals) / (float)mTotalDealsIndex) * 100f;
        // A gauge value of 0 and an empty sum both end at the 0.1 floor, which is the same value
        // the reset in onStart uses.
        if (percentage < 0.1f)
            percentage = 0.1f;
        mGauge1.getHighValueAnimator().setDuration(1000);
        mGauge1.setHighValue(percentage);

        // The second gauge shows missed calls as a share of missed plus unhandled calls; for
        // example, 1 missed and 3 unhandled give 25%.
        mTotalAvailabilityIndex = missedCalls + unhandledCalls;

        mTextViewUnhandledCalls.setText(String.valueOf(unhandledCalls));
        percentage = 0f;
        if (mTotalAvailabilityIndex > 0)
            percentage = ((float)(missedCalls) / (float)mTotalAvailabilityIndex) * 100f;
        if (percentage < 0.1f)
            percentage = 0.1f;
        mGauge2.getHighValueAnimator().setDuration(1000);
        mGauge2.setHighValue(percentage);
    }
}

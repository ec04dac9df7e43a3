package com.tormetia.leader.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormetia.leader.R;
import com.tormetia.leader.utils.ScheduledCampaigns;
import com.tormetia.leader.utils.Utils;

/**
 * The gift of the current campaign, shown outside the app (it can appear over the lock screen,
 * like UsageMessageActivity). Texts, icon and button actions are the campaign's own.
 */
public class GiftMessageActivity extends BaseActivity
{
    private ScheduledCampaigns.Campaign mCampaign;

    /**
     * True while a campaign runs whose conditions hold (e.g. the user hasn't purchased).
     */
    public static boolean isConditionMet(Context context)
    {
        return ScheduledCampaigns.getInstance().getCurrentActiveCampaign(context) != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Utils.setWindowShowOnLockScreen(getWindow());

        super.onCreate(savedInstanceState);

        // The campaign may have ended between the alarm and this start.
        mCampaign = ScheduledCampaigns.getInstance().getCurrentActiveCampaign(this);
        if (mCampaign == null)
        {
            finish();
            return;
        }

        setContentView(R.layout.activity_gift_message);
        setFinishOnTouchOutside(false);

        if (mCampaign.icon(this) != 0)
            ((ImageView) findViewById(R.id.imageViewGiftIcon)).setImageResource(mCampaign.icon(this));
        ((TextView) findViewById(R.id.textViewGiftTitle)).setText(mCampaign.title(this));

        TextView textViewMessage = findViewById(R.id.textViewGiftMessage);
        if (!TextUtils.isEmpty(mCampaign.messageHtml(this)))
            textViewMessage.setText(Utils.fromHtml(mCampaign.messageHtml(this)));
        else
            textViewMessage.setText(mCampaign.message(this));

        Button buttonPositive = findViewById(R.id.buttonGiftPositive);
        if (TextUtils.isEmpty(mCampaign.positiveButtonText(this)))
            buttonPositive.setVisibility(View.GONE);
        else
            buttonPositive.setText(mCampaign.positiveButtonText(this));

        // Without a negative text of the campaign the button keeps its cancel text.
        if (!TextUtils.isEmpty(mCampaign.negativeButtonText(this)))
            ((Button) findViewById(R.id.buttonGiftNegative)).setText(mCampaign.negativeButtonText(this));
    }

    public void onPositiveClick(View view)
    {
        mCampaign.onPositiveButtonSelected(this);
        finish();
    }

    public void onNegativeClick(View view)
    {
        mCampaign.onNegativeButtonSelected(this);
        finish();
    }
}

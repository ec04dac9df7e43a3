/*
 * Shows the Pro upgrade paywall and runs Google Play Billing purchases for a one-time lifetime
 * product and for a subscription with monthly, yearly, trial and campaign sale offers. onCreate
 * records the caller's reason code, logs the checkout and connects the BillingClient. Once
 * connected, it queries owned purchases and the details of both products, and the three listener
 * callbacks store the results in fields and in Prefs. updateButtons rebuilds every price button
 * from those fields plus Prefs switches, and it runs again after each details response, on start
 * and after a share. Option clicks pass the stored offer to a purchase overload, whose outcome
 * returns through onPurchasesUpdated; a coupon either starts a matching subscription offer or
 * becomes the current coupon that updateCouponText displays.
 */
package com.tormetia.leader.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.tormetia.leader.R;
import com.tormetia.leader.common.Coupon;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.utils.ReverseChronometer;
import com.tormetia.leader.utils.ScheduledCampaigns;
import com.tormetia.leader.utils.Utils;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as its own listener for purchase updates, product details and purchase queries, so every
 * callback from mBillingClient lands in the methods below and writes the offer fields that
 * updateButtons reads.
 */
public class UpgradeToProActivity extends BaseActivity implements PurchasesUpdatedListener, ProductDetailsResponseListener, PurchasesResponseListener {

    /**
     * Reason values passed under REASON_CODE; updateCouponText switches on them for the banner
     * text, and onCreate adds each one received to the stored set under PREF_REASONS.
     */
    public static final String REASON_LABELS = "Labels";
    public static final String REASON_WEBSITE = "Website";
    public static final String REASON_REMINDERS = "Reminders";
    public static final String REASON_QUOTATIONS = "Quotations";
    public static final String REASON_LOGO = "Logo";
    public static final String REASON_SHARE = "Share";
    public static final String REASON_EXPORT = "Export";
    public static final String REASON_REMOVE_CREDIT = "Remove Credit";


    /**
     * Intent extra key for the reason value; a missing or empty value makes the banner show coupon
     * details instead.
     */
    public static final String REASON_CODE = "reasonCode";

    /**
     * Intent extra key for a coupon string that onStart applies once.
     */
    public static final String APPLY_COUPON = "applyCoupon";

    /**
     * Stored as a string set, so each reason is kept once however often the paywall opens.
     */
    private static final String PREF_REASONS = "UpgradeToPro.Reasons"; // Preference name for collected reasons for Upgrade/Paywall

    /**
     * Coupon strings turned into Coupon objects; the extra data of each fills the
     * trial-with-coupon day label and the share label.
     */
    private static final String COUPON_TRIAL = "TRY-10D";
    private static final String COUPON_FACEBOOKSHARE = "FACEBOOKSHARE";

    /**
     * Nulled in onDestroy after endConnection; the setup and details callbacks check isFinishing
     * before doing any work.
     */
    private BillingClient mBillingClient;
    private String mReasonCode;
    private String mApplyCoupon;
    /**
     * Set after a share or an accepted coupon and never reset, so from then on updateCouponText
     * shows the current coupon instead of the reason text.
     */
    private boolean mIgnoreReasonCode = false;

    /**
     * Offers picked out of the product details by onProductDetailsResponse; each stays null until
     * its offer is found, and updateButtons shows an offer's button only when it is non-null. When
     * mOfferSale is present it takes the place of mOfferYearly on the yearly button.
     */
    private ProductDetails.SubscriptionOfferDetails mOfferMonthly;
    private ProductDetails.SubscriptionOfferDetails mOfferYearly;
    private ProductDetails.OneTimePurchaseOfferDetails mOfferLifetime;
    private ProductDetails.SubscriptionOfferDetails mOfferTrial;
    private ProductDetails.SubscriptionOfferDetails mOfferSale;
    /**
     * Details of the subscription and one-time products; purchase needs them to build the billing
     * flow, and the buttons group stays hidden while both are null.
     */
    private ProductDetails mSubscriptionProductDetails, mInAppProductDetails;
    /**
     * Active campaign read at creation, or null; its offer ID selects mOfferSale, and its title
     * and countdown fill the sale header.
     */
    private ScheduledCampaigns.Campaign mCurrentCampaign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep the layout unchanged when the soft keyboard shows
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade_to_pro);

        // Either extra may be null; every later use checks it with TextUtils.isEmpty.
        mReasonCode = getIntent().getStringExtra(REASON_CODE);
        mApplyCoupon = getIntent().getStringExtra(APPLY_COUPON);

        if (!TextUtils.isEmpty(mReasonCode)) {
            // The returned set is copied before the add, since Android requires that a set
            // returned by getStringSet not be modified.
            Set<String> reasonCodes = Prefs.getSharedPreferences(this).getStringSet(PREF_REASONS, new TreeSet<>());

            // Collect user reasons of Upgrade/Paywall
            Set<String> reasonCodesCopy = new TreeSet<>(reasonCodes);
            reasonCodesCopy.add(mReasonCode);
            Prefs.getSharedPreferences(this).edit().putStringSet(PREF_REASONS, reasonCodesCopy).apply();
        }

        // Read once here; the offer matching and the sale header both use this value for the
        // activity's whole life.
        mCurrentCampaign = ScheduledCampaigns.getInstance().getCurrentActiveCampaign(this);

        // Runs after the reason was stored above, so the logged string lists the current reason
        // first and then every earlier one.
        Analytics.logStartCheckout(this, getReasonStringForAnalytics());

        // Setup Get Free days with Facebook Share option
        ((TextView) findViewById(R.id.textViewShare)).setText(getString(R.string.upgrade_share, new Coupon(COUPON_FACEBOOKSHARE).getExtraData()));

        // Startup Billing procedure and setup subscription offers as soon as possible
        mBillingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The connection is asynchronous; nothing below runs until setup finishes, and until then
        // the buttons group stays hidden.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Skips all queries if the user left while the connection was pending.
                if (isFinishing()) {
                    return;
                }
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // Query existing purchases
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), UpgradeToProActivity.this);
                    // The SUBS query above and this INAPP query each report to
                    // onQueryPurchasesResponse on their own, so that method can run twice.
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), UpgradeToProActivity.this);

                    // Subscription options
                    List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                    // Product IDs and plan IDs come from Prefs, not from constants in this class.
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(Prefs.getProSubscriptionProductID(UpgradeToProActivity.this))
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build());
                    QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
                    // The subscription and one-time products are queried separately, so
                    // onProductDetailsResponse runs once for each and tells them apart by product
                    // type.
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, UpgradeToProActivity.this);

                    // Lifetime option
                    productList = new ArrayList<>();
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(Prefs.getProInAppProductID(UpgradeToProActivity.this))
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build());
                    queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();
                    mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, UpgradeToProActivity.this);

                } else {
                    // On failure, views are changed on the UI thread; updateButtons then keeps the
                    // buttons group hidden because no product details arrived.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.progressBar3).setVisibility(View.GONE);
                            showError(getResponseDesc(billingResult));
                            updateButtons();
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the banner and buttons reflect coupon and Prefs changes made
        // while the activity was stopped.
        updateCouponText();
        updateButtons();

        if (!TextUtils.isEmpty(mApplyCoupon)) {
            // The extra is cleared before it is applied, so a later onStart does not apply the
            // same coupon again.
            String couponString = mApplyCoupon;
            mApplyCoupon = null;
            applyCoupon(couponString);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mBillingClient.endConnection();
        mBillingClient = null;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Only the first purchase in the list is looked at.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() != 0) {
            Purchase purchase = purchases.get(0);
            // A purchase in any other state, such as pending, is not recorded, yet the activity
            // still finishes below.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // Records the first product ID of the purchase and its purchase time in Prefs.
                Prefs.setPurchased(this, purchase.getProducts().get(0), purchase.getPurchaseTime());

                // Only purchases not yet acknowledged are sent, identified by their purchase
                // token.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();

                    // Just ack it - for possible future use of onAcknowledgePurchaseResponse
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        }
                    });
                }
            }
            // Leaves the paywall after any OK update that carries a non-empty list.
            finish();
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else {
            // Any other code, including OK with a null or empty list, shows the numeric code and
            // the debug message.
            showError(getResponseDesc(billingResult));
        }
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, @NonNull List<Purchase> purchases) {
        // Non-OK results are dropped without a message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            String sku = null;
            // Defaults to now, but it is only used when a purchased item was found, since sku
            // stays null otherwise.
            long purchaseTime = new Date().getTime();
            // When several purchases are in the PURCHASED state, the last one in the list wins.
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    sku = purchase.getProducts().get(0);
                    purchaseTime = purchase.getPurchaseTime();
                }
            }
            if (sku != null) {
                Prefs.setPurchased(this, sku, purchaseTime);
            }

            // Inform user about existing purchase
            if (Prefs.getPaid(this)) {
                // The check reads stored state, so the dialog can appear even when this query
                // found nothing but an earlier purchase was recorded; each of the two query
                // responses that passes shows its own dialog.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.progressBar3).setVisibility(View.GONE);

                        showSuccess(getString(R.string.already_purchased_title), getString(R.string.already_purchased_message));
                    }
                });
            }
        }
    }

    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        // Returns before posting anything once the activity is finishing.
        if (isFinishing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBar3).setVisibility(View.GONE);

                // Only the first product is used; each query asked for one product.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                    ProductDetails product = productDetailsList.get(0);
                    // The product type tells the two responses apart: the one-time product yields
                    // a single lifetime offer, the subscription a list of offers.
                    if (product.getProductType().equals(BillingClient.ProductType.INAPP)) {
                        mInAppProductDetails = product;
                        mOfferLifetime = mInAppProductDetails.getOneTimePurchaseOfferDetails();
                    } else {
                        mSubscriptionProductDetails = product;

                        List<ProductDetails.SubscriptionOfferDetails> offers = mSubscriptionProductDetails.getSubscriptionOfferDetails();
                        if (offers != null) {
                            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                                // A base plan entry has a null offer ID, so the monthly and yearly
                                // plans are the entries whose base plan matches and that carry no
                                // offer. The branches are tested in this order, so an entry
                                // matching the trial ID is never taken as the sale offer, and a
                                // later matching entry overwrites an earlier one.
                                if (TextUtils.equals(offer.getBasePlanId(), Prefs.getProMonthlyPlanID(UpgradeToProActivity.this)) &&
                                        offer.getOfferId() == null) {
                                    mOfferMonthly = offer;
                                } else if (TextUtils.equals(offer.getBasePlanId(), Prefs.getProYearlyPlanID(UpgradeToProActivity.this)) &&
                                        offer.getOfferId() == null) {
                                    mOfferYearly = offer;
                                } else if (TextUtils.equals(offer.getOfferId(), Prefs.getProTrialOfferID(UpgradeToProActivity.this))) {
                                    mOfferTrial = offer;
                                } else if (mCurrentCampaign != null && mCurrentCampaign.offerID(UpgradeToProActivity.this) != null &&
                                        TextUtils.equals(offer.getOfferId(), mCurrentCampaign.offerID(UpgradeToProActivity.this))) {
                                    // The null check on the campaign's offer ID is needed because
                                    // TextUtils.equals treats two nulls as equal; without it, a
                                    // campaign with no offer ID would match any base plan entry,
                                    // since those have null offer IDs.
                                    mOfferSale = offer;
                                }
                            }
                        }
                    }
                } else {
                    showError(getResponseDesc(billingResult));
                }

                // Runs after either response, so the buttons appear as soon as the first product's
                // details arrive and fill in further when the second product's details come.
                updateButtons();
            }
        });
    }

    private void updateButtons() {
        // Formats in the app's locale; the currency is set from each offer's currency code before
        // that offer's price is formatted.
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Prefs.getAppLocale(this));
        ProductDetails.PricingPhase offerPhase;

        // Lifetime Offer button
        findViewById(R.id.layoutButtonPurchaseLifetime).setVisibility(Prefs.getOfferLifetimeOption(this) ? View.INVISIBLE : View.GONE);
        // An enabled option whose details have not arrived is INVISIBLE and keeps its space, a
        // disabled one is GONE, and it becomes VISIBLE only with both the switch on and the
        // details loaded.
        if (mOfferLifetime != null && Prefs.getOfferLifetimeOption(this)) {
            findViewById(R.id.layoutButtonPurchaseLifetime).setVisibility(View.VISIBLE);

            // Prices arrive in micros: 59990000 becomes 59.99.
            double price = mOfferLifetime.getPriceAmountMicros() / 1000000.0;
            formatter.setCurrency(Currency.getInstance(mOfferLifetime.getPriceCurrencyCode()));
            ((TextView) findViewById(R.id.textViewLifetimePrice)).setText(formatter.format(price));
        }

        // Monthly Offer button
        findViewById(R.id.layoutButtonPurchaseMonthly).setVisibility(Prefs.getOfferMonthlyOption(this) ? View.INVISIBLE : View.GONE);
        // Stays 0.0 when the monthly button is not shown, which the yearly block reads as having
        // no monthly price.
        double monthlyPrice = 0.0;
        if (mOfferMonthly != null && Prefs.getOfferMonthlyOption(this)) {
            findViewById(R.id.layoutButtonPurchaseMonthly).setVisibility(View.VISIBLE);

            // Only the first pricing phase of the plan is read.
            offerPhase = mOfferMonthly.getPricingPhases().getPricingPhaseList().get(0);
            monthlyPrice = offerPhase.getPriceAmountMicros() / 1000000.0;
            formatter.setCurrency(Currency.getInstance(offerPhase.getPriceCurrencyCode()));
            ((TextView) findViewById(R.id.textViewMonthlyPrice)).setText(getString(R.string.upgrade_price_per_month, formatter.format(monthlyPrice)));
        }

        // Yearly Offer button
        findViewById(R.id.layoutButtonPurchaseYearly).setVisibility(View.INVISIBLE);
        // No Prefs switch applies here; the button shows when either the regular yearly plan or
        // the sale offer is loaded, and the sale takes precedence.
        if (mOfferYearly != null || mOfferSale != null) {
            findViewById(R.id.layoutButtonPurchaseYearly).setVisibility(View.VISIBLE);

            // Set yearly value

            ProductDetails.SubscriptionOfferDetails offer = mOfferSale == null ? mOfferYearly : mOfferSale;
            offerPhase = offer.getPricingPhases().getPricingPhaseList().get(0);
            double yearlyPrice = offerPhase.getPriceAmountMicros() / 1000000.0;
            formatter.setCurrency(Currency.getInstance(offerPhase.getPriceCurrencyCode()));
            ((TextView) findViewById(R.id.textViewYearlyPrice)).setText(getString(R.string.upgrade_price_per_year, formatter.format(yearlyPrice)));

            ((TextView) findViewById(R.id.textViewYearlyMonthlyPrice)).setText(getString(R.string.upgrade_price_per_month, formatter.format(round(yearlyPrice / 12.0))));

            // The struck-through comparison price is per month: the monthly plan price when shown,
            // else with a sale the regular yearly price divided by 12 and rounded, else none.
            // Example: with a 9.99 monthly plan and a 59.99 yearly plan, the row shows 59.99 per
            // year and 4.999 per month (not rounded because it is not above 5) next to a struck
            // 9.99.
            double originalPrice = monthlyPrice;
            if (!(originalPrice > 0)) { // Original price should be clearly non zero
                if (mOfferSale != null) {
                    // No monthly price available, compare against the regular yearly price per month
                    offerPhase = mOfferYearly.getPricingPhases().getPricingPhaseList().get(0);
                    originalPrice = offerPhase.getPriceAmountMicros() / 1000000.0;
                    originalPrice = round(originalPrice / 12.0); // /12 for per month
                } else {
                    originalPrice = 0.0;
                }
            }

            // All three sale views are reset to GONE first, so a refresh with no comparison price
            // hides them again.
            findViewById(R.id.layoutSale).setVisibility(View.GONE);
            findViewById(R.id.textViewDiscount).setVisibility(View.GONE);
            findViewById(R.id.textViewYearlyPriceStrike).setVisibility(View.GONE);
            // The label reads as a countdown discount when a sale offer is in use and as best
            // value otherwise.
            if (originalPrice > 0) {
                findViewById(R.id.layoutSale).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewDiscount).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewYearlyPriceStrike).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.textViewYearlyPriceStrike)).setText(formatter.format(originalPrice));
                if (mOfferSale != null) {
                    ((TextView) findViewById(R.id.textViewDiscount)).setText(R.string.upgrade_countdown_discount);
                } else {
                    ((TextView) findViewById(R.id.textViewDiscount)).setText(R.string.upgrade_best_value);
                }
            }

            // The campaign header views are reset the same way; a campaign also turns layoutSale
            // on even when there is no comparison price.
            findViewById(R.id.textViewSaleTitle).setVisibility(View.GONE);
            findViewById(R.id.layoutCountdown).setVisibility(View.GONE);
            findViewById(R.id.layoutCountdownText).setVisibility(View.GONE);
            if (mCurrentCampaign != null) {
                findViewById(R.id.layoutSale).setVisibility(View.VISIBLE);
                findViewById(R.id.textViewSaleTitle).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textViewSaleTitle)).setText(mCurrentCampaign.title(this));

                if (mCurrentCampaign.includeCountdown(this)) {
                    findViewById(R.id.layoutCountdown).setVisibility(View.VISIBLE);
                    long countdownLeftMillis = mCurrentCampaign.getCountdownLeft(this);
                    // The chronometer starts only when time is left; at zero or below, the
                    // countdown layout shows without running.
                    if (countdownLeftMillis > 0) {
                        ReverseChronometer chronometer = findViewById(R.id.chronometer);
                        chronometer.setOverallDuration(countdownLeftMillis);
                        chronometer.run();
                    }
                }
            }
        }

        // Free trial with coupon button
        boolean offerTrialWithCoupon = false;
        // The coupon-based trial is considered only when the regular trial is off in Prefs, so the
        // two trial buttons never both show.
        if (!Prefs.offerTrial(this)) {
            offerTrialWithCoupon = Prefs.offerTrialWithCoupon(this);
            if (offerTrialWithCoupon) {
                // Do not offer it once the 30 days coupon or a free trial was already used
                offerTrialWithCoupon = !Prefs.isUsedCoupon(this, "TRY-30D") && !(Prefs.getUpgradeUsedFreeTrial(this));
            }
        }

        findViewById(R.id.layoutButtonTrialWithCoupon).setVisibility(View.GONE);
        if (offerTrialWithCoupon) {
            findViewById(R.id.layoutButtonTrialWithCoupon).setVisibility(View.VISIBLE);
            // The day count is the coupon's extra data, widened from short to int for the format
            // string.
            short days = new Coupon(COUPON_TRIAL).getExtraData();
            ((TextView) findViewById(R.id.textViewTrialWithCouponDays)).setText(getString(R.string.upgrade_get_free_days, (int) days));
        }

        // "30 Days Free trial" button
        findViewById(R.id.layoutButtonTrial).setVisibility(Prefs.offerTrial(this) ? View.INVISIBLE : View.GONE);
        // The default title shows unless the trial button is shown, in which case the trial title
        // replaces it.
        findViewById(R.id.layoutTextTitle).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTextTitleTrial).setVisibility(View.GONE);
        if (mOfferTrial != null && Prefs.offerTrial(this)) {
            findViewById(R.id.layoutButtonTrial).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutTextTitle).setVisibility(View.GONE);
            findViewById(R.id.layoutTextTitleTrial).setVisibility(View.VISIBLE);

            // Only the first pricing phase of the trial offer is read, and its price divided by 12
            // is shown as the per-month price after the trial.
            offerPhase = mOfferTrial.getPricingPhases().getPricingPhaseList().get(0);
            double yearlyPrice = offerPhase.getPriceAmountMicros() / 1000000.0 / 12.0;
            // Follows the same rule as round: above 5 the value is rounded up to the next 10
            // cents, so 119.99 / 12 = 9.999 becomes 10.00; at 5 or below it is shown as is.
            double dailyPrice = yearlyPrice > 5.0 ? round(yearlyPrice) : yearlyPrice;
            formatter.setCurrency(Currency.getInstance(offerPhase.getPriceCurrencyCode()));
            ((TextView) findViewById(R.id.textViewTrialPrice)).setText(getString(R.string.upgrade_price_per_month_after_try, formatter.format(dailyPrice)));
            ((TextView) findViewById(R.id.textViewTrialDays)).setText(getString(R.string.upgrade_get_free_days, 30));
        }

        // Free days with Facebook Share button
        if (Prefs.isUsedCoupon(this, COUPON_FACEBOOKSHARE)) {
            findViewById(R.id.layoutButtonShare).setVisibility(View.GONE);
        }
        findViewById(R.id.layoutButtonShare).setVisibility(View.GONE); // Always hidden

        // Show buttons group animated once any product details are loaded
        View buttons = findViewById(R.id.buttons);
        // Until either product's details arrive, the group is invisible at zero alpha; after that
        // it is made visible and faded to full alpha, which changes nothing on later calls once it
        // is already opaque.
        if (mInAppProductDetails == null && mSubscriptionProductDetails == null) {
            buttons.setVisibility(View.INVISIBLE);
            buttons.setAlpha(0.0f);
        } else {
            buttons.setVisibility(View.VISIBLE);
            buttons.animate().alpha(1.0f);
        }
    }

    /**
     * Rounds values above 5 up to the next multiple of 10 cents and returns smaller values
     * unchanged. Example: 8.333 truncates to 833 cents, leaving remainder 3, so 7 is added to
     * reach 840 and 8.40 is returned, while 4.999 comes back as is.
     */
    private double round(double value) {
        if (value > 5.0) {
            int valueInt = (int) (value * 100); // In case of cents:
            int remainder = valueInt % 10; // Round cents up to the next multiple of 10
            valueInt = remainder == 0 ? valueInt : valueInt + 10 - remainder;
            return valueInt / 100.0;
        } else {
            return value;
        }
    }

    /**
     * Shows a dialog with the error icon and one OK button that only dismisses it.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.sign_x)
                .setTitle(R.string.error)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok /* neutral */, null)
                .show();
    }

    /**
     * Same dialog layout with the success icon and a title given by the caller.
     */
    private void showSuccess(String title, String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.sign_v)
                .setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok /* neutral */, null)
                .show();
    }

    /**
     * Builds a comma-separated list: the current reason, or None, followed by every stored reason
     * except the current one. Example: current Logo with stored Export and Logo gives "Logo,
     * Export". After the first entry, the order follows the iteration order of the set that
     * preferences return.
     */
    private String getReasonStringForAnalytics() {
        String reasons = TextUtils.isEmpty(mReasonCode) ? "None" : mReasonCode;

        Set<String> reasonCodes = Prefs.getSharedPreferences(this).getStringSet(PREF_REASONS, new TreeSet<>());
        for (String reasonCode : reasonCodes) {
            if (!TextUtils.equals(reasonCode, mReasonCode)) {
                reasons += ", " + reasonCode;
            }
        }

        return reasons;
    }

    // Two purchase overloads to reduce code duplications
    private void purchase(ProductDetails.OneTimePurchaseOfferDetails offer) {
        // A null offer, meaning the lifetime details never loaded, makes the click do nothing. The
        // offer is only null-checked, and the flow is built from mInAppProductDetails without an
        // offer token.
        if (offer != null) {
            // An activity reference from which the billing flow will be launched.
            Activity activity = this;

            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(mInAppProductDetails)
                                    .build()
                    );

            // The purchase outcome arrives later through onPurchasesUpdated.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
        }
    }

    /**
     * Buys the given subscription plan or offer, identified by its offer token within
     * mSubscriptionProductDetails; a null offer does nothing.
     */
    private void purchase(ProductDetails.SubscriptionOfferDetails offer) {
        if (offer != null) {
            // An activity reference from which the billing flow will be launched.
            Activity activity = this;

            ImmutableList productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(mSubscriptionProductDetails)
                                    .setOfferToken(offer.getOfferToken())
                                    .build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);
        }
    }

    @Override
    public void onBackPressed() {
        // The current coupon, if any, is logged together with the reasons when the user leaves
        // without buying.
        Coupon coupon = Prefs.getCurrentCoupon(this);
        Analytics.logEvent(this, "Purchase Cancel", Analytics.eventParams("Reason", getReasonStringForAnalytics(),
                "Coupon", coupon != null ? coupon.getCouponString() : "None"));

        super.onBackPressed();
    }

    /**
     * Goes through onBackPressed so that the cancel button logs the same event.
     */
    public void onCancelClick(View view) {
        onBackPressed();
    }

    /**
     * Starts the coupon trial without billing. The trial coupon becomes current, the free trial is
     * marked as used so that updateButtons stops offering it, and a non-cancelable dialog shows
     * the end date and closes the activity on OK.
     */
    public void onOptionTrialWithCouponClick(View view) {
        Coupon coupon = new Coupon(COUPON_TRIAL);
        Prefs.setCurrentCoupon(this, coupon);
        coupon = Prefs.getCurrentCoupon(this); // Ensure coupon is not expired
        // If Prefs returns no current coupon after it was set, nothing is marked and no dialog
        // shows.
        if (coupon == null) {
            return;
        }
        Prefs.setUpgradeUsedFreeTrial(this, true);

        String details = getString(R.string.upgrade_account_cancel_auto, DateFormat.getDateInstance(DateFormat.SHORT).format(Prefs.getCurrentCouponValidUntil(this)));

        new AlertDialog.Builder(this)
                .setIcon(R.drawable.sign_v)
                .setTitle(getString(R.string.upgrade_x_free_days, (int) coupon.getExtraData()))
                .setMessage(details)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok /* neutral */, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        UpgradeToProActivity.this.finish();
                    }
                })
                .show();
    }

    /**
     * Each option passes its stored offer, which stays null, and so does nothing, until the
     * matching details are loaded.
     */
    public void onOptionTrialClick(View view) {
        purchase(mOfferTrial);
    }

    public void onOptionLifetimeClick(View view) {
        purchase(mOfferLifetime);
    }

    public void onOptionMonthlyClick(View view) {
        purchase(mOfferMonthly);
    }

    /**
     * Uses the sale offer when one was found, matching the price that the yearly button displays.
     */
    public void onOptionYearlyClick(View view) {
        if (mOfferSale != null) {
            purchase(mOfferSale);
        } else {
            purchase(mOfferYearly);
        }
    }

    /**
     * Shares the app's store listing page and makes the share coupon current at once, without
     * waiting for the share to finish.
     */
    public void onShareClick(View view) {
        Utils.shareOnFacebook(this, "https://play.google.com/store/apps/details?id=" + getPackageName());
        Prefs.setCurrentCoupon(this, new Coupon(COUPON_FACEBOOKSHARE));

        // After 8000 ms the banner switches to the coupon details and the buttons are rebuilt; the
        // no-argument Handler posts to the calling thread, which for a click handler is the UI
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mIgnoreReasonCode = true;
                updateCouponText();
                updateButtons();
            }
        }, 8000); // TODO: Replace the fix 8 secs trick with better with onActivityResult etc.
    }

    /**
     * Asks for a coupon string in a dialog and passes the text to applyCoupon on OK; cancel only
     * closes the dialog.
     */
    public void onCouponClick(View view) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        int padding = Utils.dp2px(this, 20);
        input.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.coupon_dialog_message)
                .setView(input)
                .setNeutralButton(android.R.string.cancel /* neutral */, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        applyCoupon(input.getText().toString());
                    }
                })
                .create();
        // Asks the window to show the keyboard when the dialog opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        // Show Soft Keyboard
        input.requestFocus();
    }

    /**
     * Empty input is ignored, and an expired or invalid coupon gets the same already-used message
     * as a coupon that Prefs rejects.
     */
    private void applyCoupon(String couponString) {
        if (TextUtils.isEmpty(couponString)) {
            return;
        }
        Coupon coupon = new Coupon(couponString);
        if (coupon.isExpired() || !coupon.isValid()) {
            showError(getString(R.string.coupon_already_used));
            return;
        }

        // A coupon mapped to an offer ID starts a purchase of the subscription offer with that ID;
        // nothing happens if the subscription details have not loaded yet or no offer matches.
        String offerID = Prefs.getCouponOfferID(this, coupon); // Get related offer (if there is any)
        if (offerID != null) { // Start purchase
            if (mSubscriptionProductDetails == null) { // Subscription offers not loaded yet
                return;
            }
            for (ProductDetails.SubscriptionOfferDetails o : mSubscriptionProductDetails.getSubscriptionOfferDetails()) {
                if (TextUtils.equals(o.getOfferId(), offerID)) {
                    purchase(o);
                    break;
                }
            }
        } else { // Use as discount/trial/free days
            // A false return means the coupon could not become current, and that is reported as
            // already used.
            if (Prefs.setCurrentCoupon(this, coupon)) {
                String details = getString(R.string.coupon_active_details,
                        Prefs.getCurrentCoupon(this).getCouponString(),
                        DateFormat.getDateInstance(DateFormat.SHORT).format(Prefs.getCurrentCouponValidUntil(this)));

                showSuccess(getString(R.string.coupon_accepted), details);
                // From now on the banner shows the accepted coupon instead of the reason text; the
                // buttons are not rebuilt here.
                mIgnoreReasonCode = true;
                updateCouponText();
            } else {
                showError(getString(R.string.coupon_already_used));
            }
        }
    }

    /**
     * Fills the textViewReason banner in one of two modes. With no reason, or once
     * mIgnoreReasonCode is set, it shows the current coupon in green or hides the banner;
     * otherwise it shows text for the reason and hides the checklist.
     */
    private void updateCouponText() {
        // Make reason to apply to Upgrade/Paywall more visible:
        if (mIgnoreReasonCode || TextUtils.isEmpty(mReasonCode)) {
            // On first it will show previously existing coupon details if any
            Coupon coupon = Prefs.getCurrentCoupon(this);
            if (coupon != null) {
                String details = getString(R.string.coupon_active_details, coupon.getCouponString(),
                        DateFormat.getDateInstance(DateFormat.SHORT).format(Prefs.getCurrentCouponValidUntil(this)));
                ((TextView) findViewById(R.id.textViewReason)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.textViewReason)).setText(details);
                findViewById(R.id.textViewReason).setBackground(ContextCompat.getDrawable(this, R.drawable.upgrade_reason_green_bg));
                ((TextView) findViewById(R.id.textViewReason)).setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
            } else { // ..or totally hide textViewReason
                findViewById(R.id.textViewReason).setVisibility(View.GONE);
            }
        } else {
            String details;
            // A reason not listed here leaves the banner visible but empty.
            switch (mReasonCode) {
                case REASON_SHARE:
                    // The share reason passes 1 into its format string.
                    details = getString(R.string.upgrade_reason_share, 1);
                    break;
                case REASON_LOGO:
                    details = getString(R.string.upgrade_reason_logo);
                    break;
                case REASON_WEBSITE:
                    // The website and labels reasons add the shared suffix on a second line.
                    details = String.format("%s\n%s", getString(R.string.upgrade_reason_website), getString(R.string.upgrade_reason_suffix));
                    break;
                case REASON_LABELS:
                    details = String.format("%s\n%s", getString(R.string.upgrade_reason_labels), getString(R.string.upgrade_reason_suffix));
                    break;
                case REASON_REMINDERS:
                    details = getString(R.string.upgrade_reason_reminders);
                    break;
                case REASON_QUOTATIONS:
                    details = getString(R.string.upgrade_reason_quotation);
                    break;
                case REASON_EXPORT:
                    details = getString(R.string.upgrade_reason_export);
                    break;
                case REASON_REMOVE_CREDIT:
                    details = getString(R.string.upgrade_reason_remove_credit);
                    break;
                default:
                    details = "";
                    break;
            }

            ((TextView) findViewById(R.id.textViewReason)).setText(details);
            findViewById(R.id.textViewReason).setVisibility(View.VISIBLE);
            findViewById(R.id.checklist).setVisibility(View.GONE); // ..and hide checklist box
        }
    }

    /**
     * Formats the code, a colon and the debug message, so code 3 gives "3: " followed by the
     * message; Locale.US keeps the number in ASCII digits.
     */
    public static String getResponseDesc(BillingResult billingResult) {
        return String.format(Locale.US, "%d: %s", billingResult.getResponseCode(), billingResult.getDebugMessage());
    }
}

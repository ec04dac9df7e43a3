/*
 * Runs the app's main screen: a toolbar with a side drawer, and a bottom navigation bar whose tabs
 * drive a ViewPager of list fragments. onCreate builds the drawer, the account header, a billing
 * check and the tabs, then handleIntent routes the launching intent to a customer, a reminder, a
 * file import, the dialer or the last used tab; onNewIntent repeats that routing for later
 * intents. onStart refreshes remote state and, once the welcome flow is done, runs a chain of
 * prompts (app permissions, then overlay, then battery optimizations) whose steps resume in
 * onRequestPermissionsResult and onActivityResult and end in onStart_AfterAllPermissions. That
 * method starts services, imports the call log once, signs in silently and then shows at most one
 * prompt or tooltip through showMessage. The flags showingPermissionsRequest, firebaseUserReady
 * and signingIn keep these asynchronous paths from starting the same work twice.
 */
package com.tormetia.leader.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationViewPager;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.tormetia.leader.R;
import com.tormetia.leader.db.Customer;
import com.tormetia.leader.db.DbHelper;
import com.tormetia.leader.managers.Analytics;
import com.tormetia.leader.managers.NotificationsManager;
import com.tormetia.leader.managers.Prefs;
import com.tormetia.leader.service.BackupWorker;
import com.tormetia.leader.settings.SettingsActivity;
import com.tormetia.leader.settings.SettingsBackupFragment;
import com.tormetia.leader.ui.CsvFileImport.CsvFileImportActivity;
import com.tormetia.leader.ui.tabs.BaseCustomersListFragment;
import com.tormetia.leader.ui.tabs.CustomersListFragment;
import com.tormetia.leader.ui.tabs.DialerFragment;
import com.tormetia.leader.ui.tabs.LeadsListFragment;
import com.tormetia.leader.ui.tabs.RemindersListFragment;
import com.tormetia.leader.utils.Backup;
import com.tormetia.leader.utils.FileImportAsyncTask;
import com.tormetia.leader.utils.FragmentHostActivity;
import com.tormetia.leader.utils.MessageDialog;
import com.tormetia.leader.utils.PermissionsManager;
import com.tormetia.leader.utils.RateRequest;
import com.tormetia.leader.utils.ScheduledCampaigns;
import com.tormetia.leader.utils.ServiceStarter;
import com.tormetia.leader.utils.Utils;
import com.tormetia.leader.utils.WhatsNewMessage;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.ContainerDrawerItem;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Date;
import java.util.List;

/**
 * Implements DbHelper.OnStatisticsListener so onStatisticsChange can update tab badges while the
 * listener is registered, between onStart and onStop. It implements PurchasesUpdatedListener
 * because onCreate passes this activity to the BillingClient builder as its listener.
 */
public class MainActivity extends BaseActivity implements DbHelper.OnStatisticsListener, PurchasesUpdatedListener {

    /**
     * Intent extra keys read by handleIntent. The first four carry a long database id and are
     * treated as absent when the extra is missing and the default of -1 comes back.
     * ACTION_NAVIGATE carries a bottom navigation menu id, read as an int with the same -1
     * default.
     */
    public static final String ACTION_REMINDER_REMINDER_ID = "actionReminderReminderID";
    public static final String ACTION_ADD_REMINDER_CUSTOMER_ID = "actionAddReminderToCustomerID";
    public static final String ACTION_EDIT_CUSTOMER_ID = "actionEditPhoneNumber";
    public static final String ACTION_VIEW_CUSTOMER_ID = "phone_number";
    public static final String ACTION_NAVIGATE = "navigate";

    private AccountHeader mAccountHeader;
    private Drawer mDrawer;
    private Toolbar mToolbar;
    /**
     * The bottom bar and the pager are kept in step: selecting a tab moves the pager, and
     * navigate() always goes through the bar rather than the pager.
     */
    private AHBottomNavigation mBottomNavigation;
    private AHBottomNavigationViewPager mViewPager;
    private MainViewPagerAdapter mViewPagerAdapter;
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult use to tell which step
     * has returned: the permission chain, sign-in, contact picking or CSV import. Each value has
     * to differ from the others, or a result would be routed to the wrong branch.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private static final int REQUEST_CODE_OVERLAY_PERMISSIONS = 888;
    private static final int REQUEST_CODE_IGNORE_BATTERY = 777;
    private static final int REQUEST_SIGN_IN = 39;
    private static final int REQUEST_PICK_CONTACT = 34;
    private static final int REQUEST_IMPORT_CSV = 35;
    /**
     * Set when onStart posts the delayed permission chain and cleared in
     * onStart_AfterAllPermissions, so a second onStart during the chain does not post it again.
     */
    private boolean showingPermissionsRequest = false;
    /**
     * Becomes true on the first auth state callback. Until then getCurrentUser may not reflect a
     * restored session, so the silent sign-in and the sign-in prompt wait for it.
     */
    private boolean firebaseUserReady = false;
    /**
     * Added in onCreate and removed in onDestroy, so FirebaseAuth keeps no closed activity.
     */
    private FirebaseAuth.AuthStateListener mAuthStateListener;
    /**
     * Guards both signin and silentSignin so only one sign-in attempt runs at a time.
     * onActivityResult clears it for REQUEST_SIGN_IN, and the silent sign-in completion listener
     * clears it too.
     */
    private boolean signingIn = false;
    /**
     * Callback handed to importData. It is kept until the picker or CSV import activity returns,
     * then called once and cleared.
     */
    private OnImportFromContactsCompleted mOnImportFromContactsCompleted;

    /**
     * Called after either a contacts import or a CSV import finishes, with the number of imported
     * entries. The count is 0 when the user cancelled.
     */
    public interface OnImportFromContactsCompleted {
        void onImportFromContactsCompleted(int importedCount);
    }

    /**
     * Sets up the whole screen in a fixed order: version gate, welcome, billing, account header,
     * auth listener, drawer, bottom bar, pager, then handleIntent. handleIntent must come last
     * because it navigates through mBottomNavigation and reads fragments from mViewPagerAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A stale version replaces this screen with OldVersionActivity. The early return skips all
        // setup, so no listeners or billing connection are created for an activity that is
        // finishing.
        if (Prefs.isCurrentVersionStale(this)) {
            startActivity(new Intent(MainActivity.this, OldVersionActivity.class));
            finish();
            return;
        }

        // The welcome flow is started on top, but setup continues without finish(), so this
        // activity is already built underneath when the welcome screens close.
        if (Prefs.getWelcomeComplete(this) == false) {
            startActivity(new Intent(MainActivity.this, WelcomeMainActivity.class));
        }

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Pending purchases must be enabled before build(). The client is kept only as a local
        // captured by the callbacks below, so the purchase check happens once for each onCreate.
        final BillingClient billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Setup can complete after the user has left; a finishing activity skips the
                // queries.
                if (isFinishing()) return;

                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    // Subscriptions are queried first, and the in-app query runs inside that
                    // callback, so both result lists are in hand together in the inner listener.
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                            new PurchasesResponseListener() {
                                @Override
                                public void onQueryPurchasesResponse(BillingResult subsResult, List<Purchase> subsPurchases) {
                                    billingClient.queryPurchasesAsync(
                                            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                                            new PurchasesResponseListener() {
                                                @Override
                                                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> inAppPurchases) {
                                                    // Prefs is only updated when both queries succeed.
                                                    // If either fails, the stored purchase state stays
                                                    // as it was rather than being cleared.
                                                    if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                                                            billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                        // Starts as now. If no purchase is in PURCHASED
                                                        // state, setPurchased receives a null product id
                                                        // together with the current time.
                                                        long purchaseTime = new Date().getTime();
                                                        String productID = null;
                                                        // Subscriptions come before in-app products in the
                                                        // merged list, so a purchased subscription wins over
                                                        // a purchased one-time product.
                                                        subsPurchases.addAll(inAppPurchases);
                                                        for (Purchase p : subsPurchases) {
                                                            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                                // Only the first product id of the purchase is kept,
                                                                // along with that purchase's own time.
                                                                productID = p.getProducts().get(0);
                                                                purchaseTime = p.getPurchaseTime();

                                                                // An unacknowledged purchase is acknowledged here
                                                                // with its token, so a purchase completed elsewhere
                                                                // still gets acknowledged on the next launch.
                                                                if (!p.isAcknowledged()) {
                                                                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                                                            .setPurchaseToken(p.getPurchaseToken()).build(),
                                                                            new AcknowledgePurchaseResponseListener() {
                                                                                @Override
                                                                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                                                }
                                                                            });
                                                                }

                                                                // Only the first purchased entry is recorded; any
                                                                // later ones in the list are neither recorded nor
                                                                // acknowledged.
                                                                break;
                                                            }
                                                        }
                                                        // Runs even when nothing was purchased. For example,
                                                        // with two empty lists this stores (null, current
                                                        // time).
                                                        Prefs.setPurchased(MainActivity.this, productID, purchaseTime);
                                                    }
                                                }
                                            });
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Inflated without a parent because it is handed to the drawer as the view of a sticky
        // ContainerDrawerItem below. A click logs an event and opens another app's store page.
        View moreAppsItemView = getLayoutInflater().inflate(R.layout.more_app, null);
        moreAppsItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.logEvent(MainActivity.this, "Expand");
                Utils.openAppInPlayStore(MainActivity.this, "com.tormetia.EasyMessage", "easyleads", "app", false);

            }
        });

        // A compact header with one profile at a time; the auth listener below fills it. Its
        // selection view is clickable only to start sign-in.
        mAccountHeader = new AccountHeaderBuilder()
                .withProfileImagesClickable(false)
                .withSelectionListEnabledForSingleProfile(false)
                .withCurrentProfileHiddenInList(true)
                .withCompactStyle(true)
                .withActivity(this)
                .withHeaderBackground(R.color.lightGray)
                .withOnAccountHeaderSelectionViewClickListener(new AccountHeader.OnAccountHeaderSelectionViewClickListener() {
                    @Override
                    public boolean onClick(View view, IProfile profile) {
                        // With no user or an anonymous one, the click starts interactive sign-in
                        // and returns true to consume it. For a signed-in user it returns false
                        // and the header handles the click itself.
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        if (user == null || user.isAnonymous()) {
                            signin();
                            return true;
                        }
                        return false;
                    }
                })
                .build();


        // Fires once soon after registration and again on every sign-in or sign-out. Each time it
        // rebuilds the header profile and marks the Firebase state as ready for
        // onStart_AfterAllPermissions and showMessage.
        FirebaseAuth.getInstance().addAuthStateListener(mAuthStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                firebaseUserReady = true;
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                // Cleared first so the header always holds exactly one profile, either the real
                // user or the sign-in prompt, and never both.
                mAccountHeader.clear();
                if (user != null && user.isAnonymous() == false) {
                    mAccountHeader.addProfiles(
                            new ProfileDrawerItem()
                                    .withName(user.getDisplayName())
                                    .withEmail(user.getEmail())
                                    .withIcon(user.getPhotoUrl())
                    );
                } else {
                    mAccountHeader.addProfiles(
                            new ProfileDrawerItem()
                                    .withName(R.string.signin)
                                    .withEmail(R.string.get_the_most_of_app)
                    );
                }
            }
        });

        // Drawer items are told apart by numeric identifiers that the click switch below matches.
        // Identifier 100 is renamed in onStart for paid users, 22 is added or removed in
        // onStart_AfterAllPermissions, and 2 is used to find where 22 goes. Every item is
        // non-selectable, so no row stays highlighted.
        mDrawer = new DrawerBuilder()
                .withActivity(this)
                .withAccountHeader(mAccountHeader)
                .withActionBarDrawerToggle(true)
                .withToolbar(mToolbar)
                .addDrawerItems(
                        new PrimaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(100)
                                .withName(R.string.menu_upgrade)
                                .withIcon(R.drawable.menu_upgrade),
                        new DividerDrawerItem().withIdentifier(101),
                        new PrimaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(2)
                                .withName(R.string.title_activity_settings)
                                .withIcon(R.drawable.menu_settings),
                        new PrimaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(15)
                                .withName(R.string.how_to_use)
                                .withIcon(R.drawable.menu_about),
                        new DividerDrawerItem(),
                        new PrimaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(13)
                                .withName(R.string.menu_import_customers_leads)
                                .withIcon(R.drawable.menu_import_from_contacts),
                        new PrimaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(10)
                                .withName(R.string.menu_export)
                                .withIcon(R.drawable.menu_export),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(7)
                                .withName(getString(R.string.menu_rate_app, getString(R.string.app_name)))
                                .withIcon(R.drawable.menu_rate_app),
                        new SecondaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(6)
                                .withName(R.string.menu_share_app)
                                .withIcon(R.drawable.menu_share_app),
                        new SecondaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(4)
                                .withName(R.string.menu_contact_us)
                                .withIcon(R.drawable.menu_contact_us)
                                .withTextColor(getResources().getColor(R.color.colorAccent)),
                        new SecondaryDrawerItem()
                                .withSelectable(false)
                                .withIdentifier(5)
                                .withName(R.string.menu_about)
                                .withIcon(R.drawable.menu_about)
                )
                .addStickyDrawerItems(
                        new SecondaryDrawerItem()
                                .withSelectable(false)
                                .withEnabled(false)
                                .withName(R.string.menu_more_apps),
                        new ContainerDrawerItem()
                                .withSelectable(false)
                                .withDivider(false)
                                .withView(moreAppsItemView)
                )
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // getIdentifier returns a long; it is cast to int for the switch, which is
                        // lossless for the small identifiers used here.
                        long id = drawerItem.getIdentifier();
                        // Returning true keeps the drawer open
                        boolean reselectMenuItem = false;
                        switch ((int) id) {
                            case 2: {
                                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                                break;
                            }
                            case 3: {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(R.string.menu_add_customer)
                                        .setMessage(R.string.coming_soon)
                                        .setIcon(R.mipmap.ic_launcher)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                break;
                            }
                            case 4: {
                                Utils.contactUs(MainActivity.this, null);
                                break;
                            }
                            case 5: {
                                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                                break;
                            }
                            case 6: {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // The share intent carries these flags. It goes through a chooser
                                // with a null title, and its body text comes from
                                // Prefs.getRecommendCreditText.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_DOCUMENT|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.try_this_app_subject));
                                intent.putExtra(Intent.EXTRA_TEXT, Prefs.getRecommendCreditText(MainActivity.this));
                                startActivity(Intent.createChooser(intent,null));
                                break;
                            }
                            case 7: {
                                RateRequest.showPrompt(MainActivity.this);
                                break;
                            }
                            case 9: {
                                Utils.openFacebook(MainActivity.this, getString(R.string.facebook_page_id));
                                break;
                            }
                            case 10: {
                                startActivity(new Intent(MainActivity.this, CsvFileExportActivity.class));
                                break;
                            }
                            case 11: {
                                Analytics.logEvent(MainActivity.this, "Become Ambassador");
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.inner-circle.io/af?c=LEADer_App"));
                                startActivity(browserIntent);
                                break;
                            }
                            case 13: {
                                // The drawer entry passes no callback, so the import result is
                                // only logged in onActivityResult.
                                importData(null);
                                break;
                            }
                            case 15: {
                                // The message joins an intro, four check-marked lines and a
                                // closing line, separated by blank lines, in a single format call.
                                new AlertDialog.Builder(MainActivity.this)
                                        .setIcon(R.drawable.menu_about)
                                        .setTitle(R.string.how_to_use)
                                        .setMessage(String.format("%s\n\n✓ %s\n\n✓ %s\n\n✓ %s\n\n✓ %s\n\n%s",
                                                getString(R.string.how_to_use_text),
                                                getString(R.string.how_to_use_text1),
                                                getString(R.string.how_to_use_text2),
                                                getString(R.string.how_to_use_text3),
                                                getString(R.string.how_to_use_text4),
                                                getString(R.string.how_to_use_text5))
                                        )
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                                break;
                            }
                            case 22: {
                                startActivity(new Intent(MainActivity.this, PermissionsActivity.class));
                                break;
                            }
                            case 100: {
                                // Unpaid users go to the upgrade screen. Paid users see the
                                // renamed item, and a tap returns true, which leaves the drawer
                                // open and does nothing else.
                                if (Prefs.getPaid(MainActivity.this) == false) {
                                    startActivity(new Intent(MainActivity.this, UpgradeToProActivity.class));
                                } else {
                                    reselectMenuItem = true;
                                }
                                break;
                            }
                            // Identifiers with no case, such as the dividers and the disabled More
                            // apps label, keep the drawer open.
                            default: {
                                reselectMenuItem = true;
                                break;
                            }
                        }
                        return reselectMenuItem;
                    }
                })
                .build();

        // Clears any selection the builder made, so no drawer row starts highlighted.
        mDrawer.deselect();
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            // The home-as-up arrow is turned off and the drawer toggle's hamburger indicator is
            // turned on, so the toolbar's navigation button opens the drawer.
            ab.setDisplayHomeAsUpEnabled(false);
        }
        mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);

        mBottomNavigation = findViewById(R.id.navigation);
        mViewPager = findViewById(R.id.view_pager);

        // Tabs come from the R.menu.navigation resource. Their order sets the positions that
        // MainViewPagerAdapter maps to and from navigation ids, and that onStatisticsChange uses
        // for badges.
        final AHBottomNavigationAdapter navigationAdapter = new AHBottomNavigationAdapter(this, R.menu.navigation);
        navigationAdapter.setupWithBottomNavigation(mBottomNavigation, null);

        mBottomNavigation.setDefaultBackgroundColor(Color.parseColor("#F0F0F0"));
        mBottomNavigation.setAccentColor(ActivityCompat.getColor(this, R.color.colorPrimary));
        mBottomNavigation.setInactiveColor(Color.parseColor("#848484"));
        // Force tint makes the bar apply the accent and inactive colors to the icons. Titles are
        // shown for every tab, not only the active one.
        mBottomNavigation.setForceTint(true);
        mBottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        mBottomNavigation.setNotificationBackgroundColor(Color.parseColor("#F63D2B"));

        // Returning true accepts the selection. Selecting a different tab moves the pager without
        // a swipe animation, and the page change listener below then tells the fragments.
        mBottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Re-tapping the current tab moves nothing, so the fragment is told directly that
                // it is visible again.
                if (wasSelected) {
                    Fragment f = mViewPagerAdapter.getItem(position);
                    if (f instanceof TabBaseFragment)
                        ((TabBaseFragment) f).onTabVisibilityChanged(true);
                } else {
                    mViewPager.setCurrentItem(position, false);
                }
                return true;
            }
        });
        mBottomNavigation.setOnNavigationPositionListener(new AHBottomNavigation.OnNavigationPositionListener() {
            @Override public void onPositionChange(int y) {
            }
        });

        // Keeps up to 10 pages alive on each side of the current one, which covers every tab, so
        // the tab fragments are not destroyed when the user switches tabs.
        mViewPager.setOffscreenPageLimit(10);
        mViewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mViewPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // -1 means no page has been reported yet. On the first callback only the current page
            // is marked visible.
            private int prevPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Fires on every scroll step. When the page position changes, for example from 0
                // to 2, tab 0 is told it is hidden before tab 2 is told it is visible.
                if (prevPosition != -1 && prevPosition != position) {
                    Fragment f = mViewPagerAdapter.getItem(prevPosition);
                    if (f instanceof TabBaseFragment)
                        ((TabBaseFragment) f).onTabVisibilityChanged(false);
                }
                prevPosition = position;

                Fragment f = mViewPagerAdapter.getItem(position);
                if (f instanceof TabBaseFragment)
                    ((TabBaseFragment) f).onTabVisibilityChanged(true);
                // Reports the visible fragment's class name as the analytics screen. This also
                // runs on every scroll callback.
                Analytics.setCurrentScreen(MainActivity.this, f.getClass().getSimpleName()) ;

                // Stores the navigation menu id, not the page position, under
                // navigationCurrentItem. handleIntent reads it back to reopen the last tab when
                // the intent names none.
                SharedPreferences prefs = Prefs.getSharedPreferences(MainActivity.this);
                prefs.edit()
                        .putInt("navigationCurrentItem", MainViewPagerAdapter.positionToNavigationId(position))
                        .apply();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageSelected(int i) {
            }
        });

        // Runs after the pager and adapter exist, because routing calls navigate and reads
        // fragments from mViewPagerAdapter.
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // handleIntent reads getIntent(), so the new intent must be set first. Otherwise the
        // intent that launched the activity would be handled again.
        setIntent(intent);
        handleIntent();
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // A launch with a data URI, such as a tel: link or a shared file, is logged with the full
        // URI string.
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                Analytics.logEvent(MainActivity.this, "URL Launch", Analytics.eventParams("URL", data.toString()));
            }
        }

        // Looks up a Firebase dynamic link in the intent. Failures go to Analytics.logException.
        // The success listener is tied to this activity, so it is dropped if the activity stops
        // first, and it only logs the link.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
                .addOnFailureListener(Analytics.logException(MainActivity.this))
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                if (pendingDynamicLinkData != null) {
                                    Uri deepLink = pendingDynamicLinkData.getLink();
                                    Analytics.logEvent(MainActivity.this, "Deep Link", Analytics.eventParams("URL", deepLink != null ? deepLink.toString() : "null"));
                                }
                            }
                        });

        // Also called in onStart, so launches and intents both record the UI as used now.
        Prefs.setLaunchedUINow(this);

        // All four lookups use -1 as the absent value, so an id of -1 can never be routed.
        long idToView = intent.getLongExtra(ACTION_VIEW_CUSTOMER_ID, -1);
        long idToEdit = intent.getLongExtra(ACTION_EDIT_CUSTOMER_ID, -1);
        long idToAddReminder = intent.getLongExtra(ACTION_ADD_REMINDER_CUSTOMER_ID, -1);
        long idReminderToView = intent.getLongExtra(ACTION_REMINDER_REMINDER_ID, -1);

        // Only one action runs per intent, in this order of precedence: view customer, edit
        // customer, add reminder, view reminder, import an easyleads file, open the dialer for
        // tel:, and finally switch to a tab.
        if (idToView != -1) {
            presentCustomer(idToView, false);
        } else if (idToEdit != -1) {
            presentCustomer(idToEdit, true);
        } else if (idToAddReminder != -1) {
            presentAddReminder(idToAddReminder);
        } else if (idReminderToView != -1) {
            presentReminder(idReminderToView);
        } else if (TextUtils.equals(intent.resolveType(this), "application/easyleads")) {
            // A customers file from FileExportAsyncTask, opened (VIEW) or shared (SEND) to the app.
            FileImportAsyncTask importTask = new FileImportAsyncTask(this, intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), new FileImportAsyncTask.OnCompleted() {
                // Once the import finishes, or is cancelled, the customers tab is shown so the
                // imported rows are visible.
                @Override
                public void onCompleted(boolean cancelled) {
                    navigate(R.id.navigationCustomers);
                }
            });
            // Labels are imported along with the customers. The task only runs if the file yields
            // at least one customer, so an empty or unreadable file is silently ignored and the
            // tab does not change.
            importTask.setImportLabels(true);
            if (importTask.getCustomersCount() > 0) importTask.execute();
        } else {
            // Records whether a tel: URI was handled, because that path already navigates and must
            // not be overridden by the saved-tab fallback below.
            boolean showedIntentDialpad = false;
            Uri uri = intent.getData();
            if (uri != null) {
                // A tel: URI opens the navigationMore tab and, over it, the dialer with the number
                // on its keypad.
                if (TextUtils.equals(uri.getScheme(), "tel")) {
                    navigate(R.id.navigationMore);
                    startActivity(FragmentHostActivity.getStartIntent(this, DialerFragment.class).setData(uri));
                    showedIntentDialpad = true;
                }
            }
            if (!showedIntentDialpad) {
                // An explicit ACTION_NAVIGATE menu id wins. Without one, the last tab saved by the
                // page listener is used, and on first run the customers tab.
                int navigateTo = intent.getIntExtra(ACTION_NAVIGATE, -1);
                if (navigateTo == -1) {
                    SharedPreferences prefs = Prefs.getSharedPreferences(this);
                    navigateTo = prefs.getInt("navigationCurrentItem", R.id.navigationCustomers);
                }
                navigate(navigateTo);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed before the activity handles Back.
        if (mDrawer.isDrawerOpen()) {
            mDrawer.closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        // Runs on every return to the screen. It refreshes remote config, repeats the
        // stale-version gate, updates the database, re-labels the upgrade item for paid users and
        // registers the statistics listener. The permission chain or its finish step runs only
        // after the welcome flow is complete.
        super.onStart();
        Prefs.setLaunchedUINow(this);

        Prefs.fetchRemoteConfig(this);

        // Remote config may have been fetched with a newer minimum version since onCreate, so the
        // gate is checked again here.
        if (Prefs.isCurrentVersionStale(this)) {
            startActivity(new Intent(MainActivity.this, OldVersionActivity.class));
            finish();
            return;
        }

        Prefs.updateDatabase(this, false);

        invalidateOptionsMenu();

        if (Prefs.getPaid(this)) {
            mDrawer.updateName(100, new StringHolder(R.string.you_are_on_pro_version));
        }

        // Paired with removeStatisticsListener in onStop, so badges only update while the activity
        // is started.
        DbHelper.getInstance(MainActivity.this).addStatisticsListener(this);

        if (Prefs.getWelcomeComplete(this)) {
            // The chain is started only when the request count is 0 and some permission is
            // missing. Otherwise onStart_AfterAllPermissions runs at once.
            if (PermissionsManager.getRequestAppPermissionsCount(this) == 0 && PermissionsManager.hasMissingPermissions(this)) {
                if (showingPermissionsRequest == false) {
                    showingPermissionsRequest = true;
                    // A 500 ms delay lets the screen appear before the first permission dialog.
                    // The flag above keeps a quick stop-and-start from posting a second chain.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            checkAppPermissions();
                        }
                    }, 500);
                }

            } else {
                onStart_AfterAllPermissions();
            }
        }
    }

    /**
     * End point of the permission chain, reached from onStart directly or through
     * finishPermissions. It clears the chain flag, then does the work that needs permissions, then
     * updates the drawer's permissions entry, and finally either shows the periodic permissions
     * reminder or calls showMessage, never both.
     */
    private void onStart_AfterAllPermissions() {
        showingPermissionsRequest = false;

        // The chain can finish after the user has left, so a finishing activity does nothing more.
        if (isFinishing()) return;

        ServiceStarter.startServices(this, false);

        importFromCallLogIfNeeded();

        // Silent sign-in runs only after the first auth callback, and only when there is no user
        // at all; an anonymous user is left as is. A failed silent attempt falls through to the
        // interactive sign-in screen.
        if (firebaseUserReady) {
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user == null) {
                silentSignin(true);
            }
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The Permissions Granted event is logged once per install, tracked by a boolean in the
        // default shared preferences.
        if (prefs.getBoolean("loggedEventPermissionsGranted", false) == false) {
            Analytics.logEvent(this, "Permissions Granted");
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("loggedEventPermissionsGranted", true).apply();
        }
        Prefs.setAccountNameIfNotSetAndHavePermission(this);

        // Removed before the check so repeated onStart calls never add the permissions item twice.
        mDrawer.removeItem(22);
        boolean hasMissingPermissions = PermissionsManager.hasMissingPermissions(this);
        if (hasMissingPermissions) {
            mToolbar.setNavigationIcon(R.drawable.menu_notif);
            // Inserted at the current position of the Settings item (identifier 2), which places
            // it directly above Settings. The toolbar icon is switched as well, so the missing
            // permissions are visible before the drawer is opened.
            mDrawer.addItemAtPosition(
                    new PrimaryDrawerItem()
                            .withSelectable(false)
                            .withIdentifier(22)
                            .withName(R.string.title_activity_permissions)
                            .withIcon(R.drawable.alert)
                            .withTextColor(Color.RED),
                    mDrawer.getPosition(2));
        } else {
            mToolbar.setNavigationIcon(R.drawable.menu);
        }

        if (hasMissingPermissions) {
            long launchCount = Prefs.getLaunchCount(this);
            long lastRequestLaunchCount = Prefs.getSharedPreferences(this).getLong("requestHasMissingPermissions", 0);
            // Reminds at most every third launch, starting from launch 3. For example, with
            // nothing stored yet (0), launch 2 fails because 2 - 0 < 3; launch 3 passes and stores
            // 3; the next reminder is at launch 6.
            if (launchCount > 1 && launchCount - lastRequestLaunchCount >= 3 && lastRequestLaunchCount < launchCount) {
                // Saved before the dialog is shown, so a dismissed dialog still counts toward the
                // three-launch spacing.
                Prefs.getSharedPreferences(this).edit().putLong("requestHasMissingPermissions", launchCount).apply();

                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.alert)
                        .setTitle(getString(R.string.title_activity_permissions))
                        .setMessage(String.format( "%s\n\n%s",
                                getString(R.string.permissions_reset_message),
                                getString(R.string.permissions_warning_message)))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(MainActivity.this, PermissionsActivity.class));
                            }
                        })
                        .setNeutralButton(android.R.string.cancel, null)
                        .show();
                // Returning here skips showMessage, so no other prompt or tooltip appears on top
                // of the permissions reminder.
                return;
            }
        }

        showMessage();
    }

    /**
     * Shows at most one prompt per call, in priority order: scheduled campaign, what's new, rate
     * request, then the sign-in prompt. If none of them showed, one onboarding tooltip may follow
     * after 500 ms.
     */
    private void showMessage() {
        boolean showedMessage = false;

        if (!showedMessage) {
            showedMessage = ScheduledCampaigns.getInstance().showPromptIfConditionsMet(MainActivity.this);
        }

        if (showedMessage == false) {
            showedMessage = WhatsNewMessage.showPromptIfConditionsMet(MainActivity.this);
        }

        if (showedMessage == false) {
            showedMessage = RateRequest.showPromptIfConditionsMet(MainActivity.this);
        }

        // The sign-in prompt requires more than four launches, at least 48 hours since it was last
        // recorded (1000 * 60 * 60 * 48 = 172,800,000 ms), a ready auth state, and no user or an
        // anonymous one. Last shown 50 hours ago passes; 40 hours ago does not.
        if (showedMessage == false && Prefs.getLaunchCount(this) > 4) {
            long currentTimestamp = new Date().getTime();
            Date lastTimestamp = Prefs.getShowedMessageIDDate(this, "signin");
            if (currentTimestamp - lastTimestamp.getTime() > 1000 * 60 * 60 * 48) {
                if (firebaseUserReady) {
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user == null || user.isAnonymous()) {
                        showedMessage = true;
                        // The date is recorded before the dialog shows, so the 48-hour spacing
                        // applies even when the user picks Later.
                        Prefs.setShowedMessageID(MainActivity.this, "signin", 1);
                        MessageDialog d = new MessageDialog(MainActivity.this, false);
                        // The dialog cannot be dismissed with Back or by tapping outside; the user
                        // must choose Later or Sign in.
                        d.setCancelable(false);
                        d.setHasCancelButton(false);
                        d.setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.backup_cloud));
                        d.setTitle(getString(R.string.request_backup_title));
                        d.setMessage(getString(R.string.request_backup_message) + "\n\n" + getString(R.string.request_signin_message));
                        d.addActionButton(getString(R.string.request_backup_action_later), MessageDialog.ActionButtonType.NORMAL, null);
                        d.addActionButton(getString(R.string.signin), MessageDialog.ActionButtonType.BOLD, new Runnable() {
                            @Override
                            public void run() {
                                signin();
                            }
                        });
                        d.show();
                    }
                }
            }
        }

        if (showedMessage == false) {
            // Delayed so the current tab fragment has its view laid out, because the tooltips
            // anchor to views or screen points within it.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (isFinishing()) return;
                    boolean tooltipShown = false;
                    // Only one tooltip is shown per call. Each is shown once per install, marked
                    // as shown the moment it appears, and gated by launch count: add-customer from
                    // launch 2, multiple selection from 3, search from 4.
                    Fragment f = mViewPagerAdapter.getCurrentFragment();
                    if (f != null && f.getView() != null) {
                        if (tooltipShown == false) {
                            // Needs the customers tab, because its anchor is that fragment's
                            // floating action button.
                            if (Prefs.getLaunchCount(MainActivity.this) >= 2 &&
                                    Prefs.getShowedMessageID(MainActivity.this, "tooltipAddCustomer") == 0 &&
                                    f instanceof CustomersListFragment) {
                                tooltipShown = true;
                                Prefs.setShowedMessageID(MainActivity.this, "tooltipAddCustomer", 1);
                                Tooltip.make(MainActivity.this, new Tooltip.Builder()
                                        .anchor(f.getView().findViewById(R.id.floatingActionButtonWithText), Tooltip.Gravity.TOP)
                                        .closePolicy(new Tooltip.ClosePolicy()
                                                .insidePolicy(true, false)
                                                .outsidePolicy(true, false), 0)
                                        .activateDelay(800)
                                        .text(getString(R.string.tooltip_add_customer))
                                        .maxWidth(Utils.dp2px(MainActivity.this, 250))
                                        .withArrow(true)
                                        .withOverlay(true)
                                        .floatingAnimation(new Tooltip.AnimationBuilder()
                                                .setDuration(1200)
                                                .setRadius(4)
                                                .build())
                                        .withStyleId(R.style.ToolTipLayoutStyle)
                                        .build()
                                ).show();
                            }
                        }

                        if (tooltipShown == false) {
                            // Needs a list tab with more than two items. It anchors to a fixed
                            // point rather than a view: horizontally centred and 240 dp down. On a
                            // 1080 px wide screen the x coordinate is 540.
                            if (Prefs.getLaunchCount(MainActivity.this) >= 3 &&
                                    Prefs.getShowedMessageID(MainActivity.this, "tooltipMultipleSelection") == 0 &&
                                    f instanceof BaseCustomersListFragment &&
                                    ((BaseCustomersListFragment)f).getItemsCount() > 2) {
                                tooltipShown = true;
                                Prefs.setShowedMessageID(MainActivity.this, "tooltipMultipleSelection", 1);
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                Display display =  getWindowManager().getDefaultDisplay();
                                display.getMetrics(displayMetrics);
                                int width = displayMetrics.widthPixels;

                                Tooltip.make(MainActivity.this, new Tooltip.Builder()
                                        .anchor(new Point(width / 2, Utils.dp2px(MainActivity.this, 240)), Tooltip.Gravity.BOTTOM)
                                        .closePolicy(new Tooltip.ClosePolicy()
                                                .insidePolicy(true, false)
                                                .outsidePolicy(true, false), 0)
                                        .activateDelay(800)
                                        .text(getString(R.string.tooltip_multiple_selection))
                                        .maxWidth(Utils.dp2px(MainActivity.this, 250))
                                        .withArrow(true)
                                        .withOverlay(true)
                                        .floatingAnimation(new Tooltip.AnimationBuilder()
                                                .setDuration(1200)
                                                .setRadius(4)
                                                .build())
                                        .withStyleId(R.style.ToolTipLayoutStyle)
                                        .build()
                                ).show();
                            }
                        }

                        if (tooltipShown == false) {
                            if (Prefs.getLaunchCount(MainActivity.this) >= 4 &&
                                    Prefs.getShowedMessageID(MainActivity.this, "tooltipSearchButton") == 0) {
                                tooltipShown = true;
                                Prefs.setShowedMessageID(MainActivity.this, "tooltipSearchButton", 1);
                                Configuration configuration = getResources().getConfiguration();
                                // Places the anchor 63 dp from the leading edge in right-to-left
                                // layouts and 63 dp from the right edge in left-to-right ones, 53
                                // dp down, so it points at the toolbar's search button.
                                int left = Utils.dp2px(MainActivity.this, 63);
                                if (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    Display display =  getWindowManager().getDefaultDisplay();
                                    display.getMetrics(displayMetrics);
                                    int width = displayMetrics.widthPixels;
                                    // For example, if Utils.dp2px gives 189 for 63 and the screen
                                    // is 1080 px wide, the anchor x in a left-to-right layout is
                                    // 1080 - 189 = 891.
                                    left = width - left;
                                }

                                Tooltip.make(MainActivity.this, new Tooltip.Builder()
                                        .anchor(new Point(left, Utils.dp2px(MainActivity.this, 53)), Tooltip.Gravity.BOTTOM)
                                        .closePolicy(new Tooltip.ClosePolicy()
                                                .insidePolicy(true, false)
                                                .outsidePolicy(true, false), 0)
                                        .activateDelay(800)
                                        .text(getString(R.string.tooltip_search_button))
                                        .maxWidth(Utils.dp2px(MainActivity.this, 250))
                                        .withArrow(true)
                                        .withOverlay(true)
                                        .floatingAnimation(new Tooltip.AnimationBuilder()
                                                .setDuration(1200)
                                                .setRadius(4)
                                                .build())
                                        .withStyleId(R.style.ToolTipLayoutStyle)
                                        .build()
                                ).show();
                            }
                        }
                    }
                }
            }, 500);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Matches addStatisticsListener in onStart, so DbHelper holds no reference to a stopped
        // activity.
        DbHelper.getInstance(MainActivity.this).removeStatisticsListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate. If onCreate returned early at the
        // stale-version check, the field is still null at this point.
        FirebaseAuth.getInstance().removeAuthStateListener(mAuthStateListener);
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        // Collapses the bottom bar while an action mode, such as multiple selection, is active. It
        // animates the layout height from the bar's measured height down to 0.
        ValueAnimator anim = ValueAnimator.ofInt(mBottomNavigation.getMeasuredHeight(), 0);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mBottomNavigation.getLayoutParams();
                layoutParams.height = val;
                mBottomNavigation.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Pins the height to exactly 0 at the end, so the bar stays hidden even if the
                // last animation frame was not 0.
                ViewGroup.LayoutParams layoutParams = mBottomNavigation.getLayoutParams();
                layoutParams.height = 0;
                mBottomNavigation.setLayoutParams(layoutParams);
            }
        });
        anim.start();
    }

    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
        super.onSupportActionModeFinished(mode);

        // The bar's current height is 0, so it is measured again at its own width with unbounded
        // height to learn its natural height. Only then can the animation target a real value.
        mBottomNavigation.measure(View.MeasureSpec.makeMeasureSpec(mBottomNavigation.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ValueAnimator anim = ValueAnimator.ofInt(0, mBottomNavigation.getMeasuredHeight());
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = mBottomNavigation.getLayoutParams();
                layoutParams.height = val;
                mBottomNavigation.setLayoutParams(layoutParams);
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams layoutParams = mBottomNavigation.getLayoutParams();
                // Restores WRAP_CONTENT instead of the animated pixel height, so the bar can still
                // resize with its content afterwards.
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                mBottomNavigation.setLayoutParams(layoutParams);
            }
        });
        anim.start();
    }

    /**
     * Turns a navigation menu id into a pager position and selects that tab. Passing true runs the
     * tab listener, which moves the pager, so every caller gets the same side effects as a user
     * tap.
     */
    public void navigate(int navigationId) {
        int position = MainViewPagerAdapter.navigationIdToPosition(navigationId);
        mBottomNavigation.setCurrentItem(position, true);
    }

    /**
     * Switches to the reminders tab and asks that fragment to show the reminder. The cast assumes
     * the adapter returns a RemindersListFragment at that position.
     */
    private void presentReminder(long reminderID) {
        int position = MainViewPagerAdapter.navigationIdToPosition(R.id.navigationReminders);
        navigate(R.id.navigationReminders);
        RemindersListFragment f = (RemindersListFragment)mViewPagerAdapter.getItem(position);
        f.presentReminderId(reminderID);
    }

    /**
     * Loads the customer first; an unknown id does nothing. A status of exactly "lead" opens the
     * leads tab and any other status opens the customers tab. The fragment is then asked to show
     * the customer, in edit mode when edit is true.
     */
    private void presentCustomer(long customerID, boolean edit) {
        Customer c = DbHelper.getInstance(MainActivity.this).getCustomer(customerID);
        if (c != null) {
            if (TextUtils.equals(c.getStatus(), "lead")) {
                int position = MainViewPagerAdapter.navigationIdToPosition(R.id.navigationLeads);
                navigate(R.id.navigationLeads);
                LeadsListFragment f = (LeadsListFragment)mViewPagerAdapter.getItem(position);
                f.presentCustomerId(customerID, edit, false);
            } else {
                int position = MainViewPagerAdapter.navigationIdToPosition(R.id.navigationCustomers);
                navigate(R.id.navigationCustomers);
                CustomersListFragment f = (CustomersListFragment)mViewPagerAdapter.getItem(position);
                f.presentCustomerId(customerID, edit, false);
            }
        }
    }

    /**
     * Same routing as presentCustomer, but the fragment is asked to open the add-reminder flow for
     * the customer instead of view or edit.
     */
    private void presentAddReminder(long customerID) {
        Customer c = DbHelper.getInstance(MainActivity.this).getCustomer(customerID);
        if (c != null) {

            if (TextUtils.equals(c.getStatus(), "lead")) {
                int position = MainViewPagerAdapter.navigationIdToPosition(R.id.navigationLeads);
                navigate(R.id.navigationLeads);
                LeadsListFragment f = (LeadsListFragment) mViewPagerAdapter.getItem(position);
                f.presentCustomerId(customerID, false, true);
            } else {
                int position = MainViewPagerAdapter.navigationIdToPosition(R.id.navigationCustomers);
                navigate(R.id.navigationCustomers);
                CustomersListFragment f = (CustomersListFragment) mViewPagerAdapter.getItem(position);
                f.presentCustomerId(customerID, false, true);
            }
        }
    }

    /**
     * Signs out through FirebaseUI. The auth listener registered in onCreate then swaps the header
     * back to the sign-in prompt.
     */
    void signout() {
        AuthUI.getInstance()
                .signOut(this);
    }

    /**
     * Starts the interactive sign-in screen built by Backup.getSignInIntent. Both guards prevent
     * launching it for a finishing activity or while another attempt is still in flight; the flag
     * is cleared when REQUEST_SIGN_IN returns.
     */
    private void signin() {
        if (isFinishing()) return;
        if (signingIn == false) {
            signingIn = true;
            Intent signInIntent = Backup.getSignInIntent(this);
            startActivityForResult(signInIntent, REQUEST_SIGN_IN);
        }
    }


    /**
     * Tries FirebaseUI silent sign-in with the providers from Backup.providers. When it fails and
     * signinIfFailed is true, it falls back to the interactive screen.
     */
    private void silentSignin(final boolean signinIfFailed) {
        if (signingIn == false) {
            signingIn = true;
            AuthUI.getInstance()
                    .silentSignIn(this, Backup.providers())
                    .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Cleared before calling signin, because signin checks the same flag
                            // and would otherwise refuse to start.
                            signingIn = false;
                            if (task.isSuccessful() == false && signinIfFailed) {
                                signin();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The overlay and battery results continue the permission chain whatever the user chose:
        // overlay leads to the battery step, and battery leads to finishPermissions.
        if (requestCode == REQUEST_CODE_OVERLAY_PERMISSIONS) {
            checkIgnoreBatteryOptimizations();
        } else if (requestCode == REQUEST_CODE_IGNORE_BATTERY) {
            finishPermissions();
        } else if (requestCode == REQUEST_SIGN_IN) {
            // Cleared for any outcome, so a cancelled sign-in can be retried later.
            signingIn = false;
            IdpResponse response = IdpResponse.fromResultIntent(data);
            // On success, the analytics user is set and the backup worker is scheduled. On
            // failure, an error response is shown by SettingsBackupFragment; a null response,
            // which IdpResponse returns when no result data came back, shows nothing.
            if (resultCode == RESULT_OK) {
                Analytics.setUser(this, FirebaseAuth.getInstance().getCurrentUser());
                BackupWorker.schedule(this, true);
            } else {
                if (response != null) {
                    SettingsBackupFragment.showIfError(this, response.getError());
                }
            }
        } else if (requestCode == REQUEST_PICK_CONTACT) {
            int importedContacts = 0;
            if (resultCode == RESULT_OK) {
                // The picker reports its count in the selectedContacts extra; a cancelled result
                // keeps the count at 0.
                importedContacts = data.getIntExtra("selectedContacts", 0);
                Analytics.logEvent(this, "Import From Contacts Complete", Analytics.eventParams("Count", importedContacts));
            } else {
                Analytics.logEvent(this, "Import From Contacts Cancel");
            }
            // The callback stored by importData gets the count, or 0, exactly once. It is then
            // cleared so a later import started from the drawer, which passes null, cannot reach
            // the old caller.
            if (mOnImportFromContactsCompleted != null) {
                mOnImportFromContactsCompleted.onImportFromContactsCompleted(importedContacts);
            }
            mOnImportFromContactsCompleted = null;
        } else if (requestCode == REQUEST_IMPORT_CSV) {
            int importedContacts = 0;
            if (resultCode == RESULT_OK) {
                // The CSV importer reports under importedCount instead of selectedContacts, but
                // the same stored callback is used for both import kinds.
                importedContacts = data.getIntExtra("importedCount", 0);
                Analytics.logEvent(this, "Import From CSV Complete", Analytics.eventParams("Count", importedContacts));
            } else {
                Analytics.logEvent(this, "Import From CSV Cancel");
            }
            if (mOnImportFromContactsCompleted != null) {
                mOnImportFromContactsCompleted.onImportFromContactsCompleted(importedContacts);
            }
            mOnImportFromContactsCompleted = null;
        }
    }


    /**
     * Called by DbHelper while this activity is registered. It sets three tab badges by position:
     * 0 shows the display count, 3 the not-active total and 1 the missed-calls total, each passing
     * null when the count is 0 so no badge shows. Three of the totals are also passed to
     * NotificationsManager for the missed calls notification.
     */
    @Override
    public void onStatisticsChange(int callsMissedTotal, int customersDisplayCount, int customersNotActiveTotal, int callsMissedWithoutNote, int customersWithoutNoteCount, int customersNotActiveAboutToBecomePassive, int customersToTodayCount, int customersToLaterTodayCount, int customersActiveToTodayCount) {
        mBottomNavigation.setNotification(customersDisplayCount > 0 ? String.valueOf(customersDisplayCount) : null, 0);
        mBottomNavigation.setNotification(customersNotActiveTotal > 0 ? String.valueOf(customersNotActiveTotal) : null, 3);
        mBottomNavigation.setNotification(callsMissedTotal > 0 ?  String.valueOf(callsMissedTotal) : null, 1);
        NotificationsManager.handleMissedCallsNotification(MainActivity.this, callsMissedTotal, customersDisplayCount, customersNotActiveTotal);
    }

    /**
     * Offers two choices. Choice 0 opens the contacts picker and choice 1 opens the CSV importer.
     * The result returns through onActivityResult, which hands the count to the given callback.
     */
    public void importData(final OnImportFromContactsCompleted onImportFromContactsCompleted) {
        new AlertDialog.Builder(this)
                .setItems(
                        new String[] {getString(R.string.import_from_contacts), getString(R.string.import_from_csv)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback is stored only once a choice is made, so dismissing
                                // the dialog leaves any earlier stored callback untouched.
                                mOnImportFromContactsCompleted = onImportFromContactsCompleted;
                                if (which == 0) {
                                    startActivityForResult(new Intent(MainActivity.this, ContactsPickerActivity.class), REQUEST_PICK_CONTACT);
                                } else {
                                    startActivityForResult(new Intent(MainActivity.this, CsvFileImportActivity.class), REQUEST_IMPORT_CSV);
                                }
                            }
                        })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request reports empty arrays. The chain stops here and is not
        // continued.
        if (permissions.length == 0) {
            return;
        }
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            // Continues the chain with the overlay step no matter which permissions were granted.
            // finishPermissions later checks what is still missing.
            checkOverlayPermissions();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    /**
     * First step of the chain. If any runtime permission is missing, it explains why in a dialog
     * that cannot be dismissed, then requests them; the answer arrives in
     * onRequestPermissionsResult. Otherwise it goes straight to the overlay step.
     */
    private void checkAppPermissions() {
        String[] permissionsNotGranted = PermissionsManager.getPermissionsNotGranted(this);
        if (permissionsNotGranted.length > 0) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.sign_v)
                    .setTitle(R.string.permissions)
                    .setMessage(R.string.permissions_warning_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PermissionsActivity.askAppPermissionsIfNeeded(MainActivity.this, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        }
                    })
                    .show();

            return;
        }

        checkOverlayPermissions();
    }

    private void checkOverlayPermissions() {
        // When a request is made, the chain continues either from the runnable or from
        // onActivityResult with the overlay request code. When nothing needs asking, the call
        // returns false and the battery step runs at once.
        if (PermissionsActivity.askOverlayPermissionsIfNeeded(this, REQUEST_CODE_OVERLAY_PERMISSIONS, new Runnable() {
            @Override
            public void run() {
                checkIgnoreBatteryOptimizations();
            }
        }) == false) {
            checkIgnoreBatteryOptimizations();
        }
    }

    private void checkIgnoreBatteryOptimizations() {

        // When the battery request is made, onActivityResult with REQUEST_CODE_IGNORE_BATTERY
        // continues the chain. When nothing needs asking, the chain ends here.
        if (PermissionsActivity.askIgnoreBatteryOptimizationsIfNeeded(this, REQUEST_CODE_IGNORE_BATTERY) == false) {
            finishPermissions();
        }
    }

    /**
     * Last step of the chain. It warns if something is still missing, offering
     * PermissionsActivity, and always proceeds to onStart_AfterAllPermissions without waiting for
     * the dialog.
     */
    private void finishPermissions() {
        if (PermissionsManager.hasMissingPermissions(this)) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.alert)
                    .setTitle(R.string.title_activity_permissions)
                    .setMessage(R.string.permissions_warning_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (isFinishing()) return;
                            startActivity(new Intent(MainActivity.this, PermissionsActivity.class));
                        }
                    })
                    .show();

        }
        onStart_AfterAllPermissions();
    }

    /**
     * Imports the call log once per install. A progress dialog with a 0 to 100 scale blocks the
     * screen until the import reports completion.
     */
    private void importFromCallLogIfNeeded() {
        if (Prefs.getCallLogImported(MainActivity.this) == false) {
            final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage(getString(R.string.prompt_import_from_call_log_message));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMax(100);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.show();

            // Progress callbacks move the bar, and the completion callback dismisses the dialog
            // whether or not the import succeeded.
            DbHelper.getInstance(MainActivity.this).importFromCallLog(6000, new DbHelper.OnImportFromCallLogCompletedListener() {
                @Override
                public void importFromCallLogCompleted(boolean success) {
                    // The imported flag is set only on success, so a failed import is tried again
                    // the next time onStart_AfterAllPermissions runs.
                    if (success) {
                        Prefs.setCallLogImported(MainActivity.this, true);
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void importProgress(int progress) {
                    progressDialog.setProgress(progress);
                }
            });
        }
    }
}

/*
 * Process-wide entry point that starts Firebase, analytics, preferences, scheduled campaign alarms
 * and notification channels when the app process is created. It sets Firebase Storage retry limits
 * and gives the navigation drawer a Picasso-based image loader. It also registers itself for
 * activity lifecycle callbacks and keeps a count of started activities. The services are started
 * only when that count goes from zero to one, so each return to the foreground starts them once.
 */
package com.tormetia.leader.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.storage.FirebaseStorage;
import com.tormetia.leader.utils.ScheduledCampaigns;
import com.tormetia.leader.utils.ServiceStarter;
import com.mikepenz.materialdrawer.util.AbstractDrawerImageLoader;
import com.mikepenz.materialdrawer.util.DrawerImageLoader;
import com.squareup.picasso.Picasso;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
	/**
	 * Number of activities between onStart and onStop, and whether the last stopped activity was
	 * stopped for a configuration change such as rotation.
	 */
	private int activityReferences = 0;
	private boolean isActivityChangingConfigurations = false;

	@Override
	public void onCreate() {
		super.onCreate();

		this.registerActivityLifecycleCallbacks(this);

		// Firebase must be initialised before Analytics.init, which uses FirebaseAnalytics and
		// FirebaseAuth.
		FirebaseApp.initializeApp(this);

		Analytics.init(this);

		// Campaign alarms are scheduled now and again whenever Prefs runs this callback.
		Prefs.init(this, new Runnable() {
			@Override
			public void run() {
				ScheduledCampaigns.getInstance().scheduleAlarms(MyApplication.this);
			}
		});
		ScheduledCampaigns.getInstance().scheduleAlarms(this);

		NotificationsManager.init(this);

		// Storage operations, uploads and downloads each stop retrying after 10000 ms, that is 10
		// seconds.
		FirebaseStorage.getInstance().setMaxOperationRetryTimeMillis(10000);
		FirebaseStorage.getInstance().setMaxUploadRetryTimeMillis(10000);
		FirebaseStorage.getInstance().setMaxDownloadRetryTimeMillis(10000);

		DrawerImageLoader.init(new AbstractDrawerImageLoader() {
			@Override
			public void set(ImageView imageView, Uri uri, Drawable placeholder) {
				// Loads drawer images through Picasso, showing the drawer's placeholder until the
				// image arrives.
				Picasso.get().load(uri).placeholder(placeholder).into(imageView);
			}

			@Override
			public void set(ImageView imageView, Uri uri, Drawable placeholder, String tag) {
				super.set(imageView, uri, placeholder, tag);
			}

			@Override
			public void cancel(ImageView imageView) {
				// Cancels any pending Picasso load for this view, so a reused view does not later
				// receive an older image.
				Picasso.get().cancelRequest(imageView);
			}

			@Override
			public Drawable placeholder(Context ctx) {
				return super.placeholder(ctx);
			}

			@Override
			public Drawable placeholder(Context ctx, String tag) {
				return super.placeholder(ctx, tag);
			}
		});
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		// On rotation the old activity stops (count 1 to 0, flag true) and the new one starts
		// (count 0 to 1), but the flag stops a second service start; a real return from the
		// background has the flag false.
		if (++activityReferences == 1 && !isActivityChangingConfigurations) {
			// App enters foreground
			ServiceStarter.startServices(this, false);
		}
	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Recorded before the decrement so the next onActivityStarted can tell a configuration
		// change from a real exit to the background.
		isActivityChangingConfigurations = activity.isChangingConfigurations();
		activityReferences--;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	protected void attachBaseContext(Context base) {
		// The framework calls this before onCreate, so the whole application runs on the context
		// returned by Prefs.getConfigurationContext rather than on base itself.
		super.attachBaseContext(Prefs.getConfigurationContext(base));
	}
}

package com.tormetia.leader;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.tormetia.leader.managers.Prefs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): runs the manifest's LAUNCHER activity in Robolectric the way the system would,
 * the Application first, follows the screens it opens on top, prints the one that shows and its visible texts,
 * and saves a PNG of its window. Not a test: it asserts nothing.
 * -Dstart.welcomeComplete=true starts as a user who finished the onboarding earlier; -Dstart.console=FILE puts the
 * JSON values in FILE on the config server's console before the start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.welcomeComplete")) {
            Prefs.setWelcomeComplete(app, true);
        }
        String console = System.getProperty("start.console", "");
        if (!console.isEmpty()) {
            console(app, new String(Files.readAllBytes(new File(console).toPath()), StandardCharsets.UTF_8));
        }
        installProviders();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = launch(intent);
        for (Intent next; (next = shadowOf(shown).getNextStartedActivity()) != null; ) {
            shown = launch(next);
        }
        System.out.println("Screen: " + shown.getClass().getName() + " (" + shown.getTitle() + ")");
        View root = shown.getWindow().getDecorView();
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved to " + png.getAbsolutePath());
    }

    /** Sets the values on the config server's console: the file that the Remote Config stand-in fetches. */
    public static void console(Context app, String json) throws Exception {
        File folder = new File(app.getFilesDir(), "firebase_remote_config");
        folder.mkdirs();
        Files.write(new File(folder, "console.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The content providers of the manifest, which the system creates as the app's process starts, and the device's
     * services and providers that Robolectric lacks.
     */
    public static void installProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Stands in for the phone's SMS service ("isms"), which sends on its one SIM: without it SmsManager throws
        // "Sms is not supported". What the app sends reaches ShadowSmsManager.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override public int getPreferredSmsSubscription() { return 1; }
            @Override public IBinder asBinder() { return new Binder(); }
        });
        // The phone's call log and contacts (SystemCallLog, SystemContacts): empty, as on a new phone
        Robolectric.buildContentProvider(SystemCallLog.class).create(CallLog.AUTHORITY);
        Robolectric.buildContentProvider(SystemContacts.class).create(ContactsContract.AUTHORITY);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            @SuppressWarnings("unchecked")
            Class<? extends ContentProvider> cls = (Class<? extends ContentProvider>) Class.forName(provider.name);
            Robolectric.buildContentProvider(cls).create(provider);
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

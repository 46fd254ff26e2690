package ru.renrerel.playzay;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Does for the tests what Android does for a user: starts the launcher from the manifest, lets
 * time pass on the main thread, starts the activity an intent names and answers the permission
 * dialog.
 */
final class Host {

    static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        return start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one asked for last. */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        return start(next);
    }

    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass on the main thread while background tasks work, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            pass(10);
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks the view that shows the given text, as a tap on it would. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        assertTrue(view.performClick());
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Answers the last permission request of the activity as the user's Allow or Deny would. */
    static void answer(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was asked for", request);
        Intent dialog = shadowOf(activity).peekNextStartedActivity();
        if (dialog != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.getAction())) {
            shadowOf(activity).getNextStartedActivity();
        }
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Starts the app and lets the splash's 3 s pass: the activity it opens. */
    static Activity afterSplash() {
        Activity splash = launch();
        pass(3000);
        return follow(splash);
    }

    /** From the app's start through the splash and the agree button to IndexActivity. */
    static IndexActivity openIndex() {
        Activity agreement = afterSplash();
        click(agreement, "Принимаю");
        answer(agreement, true);
        pass(5);
        return (IndexActivity) follow(agreement);
    }

    private Host() {
    }
}

/*
 * Tracks the app's foreground activity through lifecycle callbacks and delivers a pending update
 * manifest to it at most once. Manifests arrive through acceptUpdate and are handled on the main
 * thread. presentPendingUpdate hands the stored manifest to UpdatePresenter only while the tracked
 * activity can still show UI. show registers the callbacks and queues delayed runnables; each
 * resume queues another delayed attempt. Version helpers compare dotted numeric strings.
 */
package org.lorvolin.metroidprime;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

import org.lorvolin.metroidprime.internal.DeferredPresentRunnable;
import org.lorvolin.metroidprime.internal.PresentationPollRunnable;
import org.lorvolin.metroidprime.internal.ShowActivityRunnable;
import org.lorvolin.metroidprime.internal.UpdatePresenter;
import org.lorvolin.metroidprime.internal.UpdateRunnable;
import org.json.JSONObject;

public final class Entry implements Application.ActivityLifecycleCallbacks {

    /**
     * Volatile, so a write from another thread is seen by the next isReady call.
     */
    public static volatile boolean ready;

    public static boolean isReady() {
        return ready;
    }

    public static boolean canPresent(Activity activity) {
        // Null fails, as does any activity other than the tracked one, so a stale reference can
        // never receive the update.
        return activity != null && currentActivity.get() == activity && !activity.isFinishing()
                && !activity.isDestroyed();
    }

    public static void acceptUpdate(Context context, JSONObject manifest) {
        if (manifest == null) return;
        // Posting to the main looper runs UpdateRunnable on the UI thread whatever thread calls
        // in; a null manifest is dropped.
        new Handler(Looper.getMainLooper()).post(new UpdateRunnable(manifest));
    }

    public static void presentPendingUpdate() {
        final Activity activity = currentActivity.get();
        // On any of these exits the manifest stays pending, so a later resume or poll can present
        // it.
        if (pendingUpdate == null || updateDelivered || !canPresent(activity)) return;
        final JSONObject manifest = pendingUpdate;
        pendingUpdate = null;
        try {
            UpdatePresenter.presentReady(activity, manifest);
            // Set only after presentReady returns without throwing, so the update is delivered at
            // most once per process.
            updateDelivered = true;
            Log.i("AV-METROID-PRIME", "update response delivered");
        } catch (RuntimeException error) {
            // Keep the update so a later attempt can present it.
            pendingUpdate = manifest;
            Log.w("AV-METROID-PRIME", "Update presentation deferred", error);
        }
    }

    public static void schedulePresentation() {
        // Each call posts its own runnable, so repeated resumes queue several attempts, each 700
        // ms out.
        new Handler(Looper.getMainLooper()).postDelayed(new DeferredPresentRunnable(), 700L);
    }

    // Returns true when the second dotted version is higher than the first.
    public static boolean isNewer(String first, String second) {
        long[] a = parseVersion(first);
        long[] b = parseVersion(second);
        if (a == null || b == null) return false;
        // Missing parts count as zero: "1.2" against "1.2.1" gives 0 against 1 at index 2, so
        // true; "1.0" against "1" is equal, so false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long left = i < a.length ? a[i] : 0L;
            long right = i < b.length ? b[i] : 0L;
            if (left != right) return right > left;
        }
        return false;
    }

    // Parses a dotted numeric version; returns null for anything malformed or oversized.
    public static long[] parseVersion(String value) {
        // The 256-char, 32-part and 18-digit limits keep every part below 10^18, so the long never
        // overflows.
        if (value == null || value.length() > 256) return null;
        value = value.trim();
        if (value.length() == 0) return null;
        // Limit -1 keeps trailing empty parts, so "1." yields an empty part and is rejected.
        String[] parts = value.split("\\.", -1);
        if (parts.length > 32) return null;
        long[] result = new long[parts.length];
        for (int index = 0; index < parts.length; index++) {
            String part = parts[index];
            if (part.length() == 0 || part.length() > 18) return null;
            long number = 0L;
            for (int cursor = 0; cursor < part.length(); cursor++) {
                char character = part.charAt(cursor);
                if (character < '0' || character > '9') return null;
                number = number * 10L + (character - '0');
            }
            result[index] = number;
        }
        return result;
    }

    public static boolean callbacksRegistered;
    public static boolean overlayScheduled;
    public static boolean updateDelivered;
    /**
     * Weak, so tracking an activity does not stop it being garbage collected.
     */
    public static WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    public static JSONObject pendingUpdate;

    public static void show(Activity host) {
        if (host == null) return;
        // Guarded so repeated show calls register the callbacks only once.
        if (!callbacksRegistered) {
            host.getApplication().registerActivityLifecycleCallbacks(new Entry());
            callbacksRegistered = true;
        }
        currentActivity = new WeakReference<Activity>(host);
        final Handler handler = new Handler(Looper.getMainLooper());
        schedulePresentation();
        // The ShowActivityRunnable is queued once, but a poll runnable is posted on every call.
        if (!overlayScheduled) {
            overlayScheduled = true;
            handler.postDelayed(new ShowActivityRunnable(host), 700L);
        }
        handler.postDelayed(new PresentationPollRunnable(host, handler), 700L);
    }

    @Override public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        schedulePresentation();
    }

    public static void clearActivity(Activity activity) {
        // Clears only when the leaving activity is the tracked one, so a late pause of an old
        // activity keeps a newer one.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<Activity>(null);
        }
    }

    @Override public void onActivityPaused(Activity activity) { clearActivity(activity); }
    @Override public void onActivityStopped(Activity activity) { clearActivity(activity); }
    @Override public void onActivityDestroyed(Activity activity) { clearActivity(activity); }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

}

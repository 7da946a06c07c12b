/*
 * Exercises Entry's static state under Robolectric: activity tracking through lifecycle callbacks,
 * presenting an accepted update once a host is shown, delivery bookkeeping, retry polling and
 * version parsing. Each test resets the shared static fields and sets the installed version to
 * 1.0, then drives the main looper by hand, so posted runnables execute only when the test idles
 * it.
 */
package org.lorvolin.metroidprime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Entry's fields are static and outlive each test, so every flag, the tracked activity and the
     * pending update are cleared here.
     */
    @Before public void reset() {
        Entry.ready = Entry.callbacksRegistered = Entry.overlayScheduled = Entry.updateDelivered = false;
        Entry.currentActivity = new WeakReference<Activity>(null);
        Entry.pendingUpdate = null;
        // Fixes the installed versionName that UpdatePresenter compares against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    }

    /**
     * Advances the main looper clock by one poll interval, running anything posted up to that
     * delay.
     */
    private static void wait700() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    /**
     * A nonzero next scheduled task time means something, such as the poll, is still queued.
     */
    private static boolean polling() {
        return !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero();
    }

    /**
     * Idles the looper after acceptance so that posted work runs before the assertions.
     */
    private void accept(String version) throws Exception {
        Entry.acceptUpdate(app, new JSONObject().put("version", version).put("notes", "Fixes").put("url", "https://example.org/app"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void showTracksTheActivityInFront() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Entry.show(first.get());
        Entry.show(first.get());
        // Calling show twice registers only one lifecycle callback in the Application's private
        // list.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(app, "mActivityLifecycleCallbacks")).size());
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), Entry.currentActivity.get());
        first.pause();
        assertSame(second.get(), Entry.currentActivity.get());
        // Pausing the tracked activity clears the reference, while pausing an untracked one does
        // not.
        second.pause();
        assertNull(Entry.currentActivity.get());
    }

    @Test public void updateAcceptedBeforeShowIsPresentedOnce() throws Exception {
        accept("1.3");
        // A null manifest leaves the earlier accepted update in place.
        Entry.acceptUpdate(app, null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Entry.show(host);
        wait700();
        assertTrue(Entry.isReady());
        // After delivery no retry remains queued.
        assertFalse(polling());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update 1.3", shadowOf(dialog).getTitle().toString());
        assertEquals("Fixes", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/app", view.getDataString());
        // Accepting a newer 1.4 afterwards brings up no new dialog, so delivery happens only once.
        accept("1.4");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void sameVersionShowsNothingButIsDelivered() throws Exception {
        Entry.show(Robolectric.buildActivity(Activity.class).setup().get());
        accept("1.0");
        // An equal version is not newer, so no dialog appears, yet the update still counts as
        // delivered.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(Entry.updateDelivered);
    }

    @Test public void failedPresentationKeepsTheUpdatePending() throws Exception {
        Entry.show(Robolectric.buildActivity(Activity.class).setup().get());
        // Removing the package makes the installed-version lookup throw, so presentation fails.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        accept("1.3");
        wait700();
        // The failure keeps the update pending and the poll queued.
        assertTrue(polling());
        assertNotNull(Entry.pendingUpdate);
        assertFalse(Entry.updateDelivered);
    }

    @Test public void destroyedHostStopsThePollAndTheOverlay() {
        ActivityController<Activity> host = Robolectric.buildActivity(Activity.class).setup();
        Entry.show(host.get());
        // The host is destroyed before the posted show step runs, so that step clears
        // overlayScheduled and no poll starts.
        host.pause().stop().destroy();
        wait700();
        assertFalse(polling());
        assertFalse(Entry.overlayScheduled);
    }

    @Test public void versionsCompareByNumericParts() {
        // Missing parts compare as zero, so 1 equals 1.0 but is older than 1.0.1, and 1.10 beats
        // 1.9 because parts compare as numbers.
        assertFalse(Entry.isNewer("1", "1.0"));
        assertTrue(Entry.isNewer("1", "1.0.1"));
        assertFalse(Entry.isNewer("1.10", "1.9"));
        // A trailing dot, a non-digit part or a 19-digit part each makes parseVersion return null.
        assertNull(Entry.parseVersion("1."));
        assertNull(Entry.parseVersion("1.a"));
        assertNull(Entry.parseVersion("1234567890123456789"));
    }
}

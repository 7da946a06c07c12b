/*
 * Decides whether a manifest describes a newer version than the installed app and, if so, shows an
 * alert dialog offering it. It reads the installed versionName, compares it with the manifest's
 * version through Entry.isNewer, and builds the dialog from the manifest's version, notes and url.
 */
package org.lorvolin.metroidprime.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONObject;
import org.lorvolin.metroidprime.Entry;

public final class UpdatePresenter {

    // Shows the update on the activity when its version is newer than the installed one.
    public static void presentReady(final Activity activity, JSONObject manifest) {
        String installed;
        try {
            // The installed version comes from the package manager's entry for the activity's own
            // package.
            installed = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            // The wrapped exception propagates to the caller; the tests expect the update then to
            // stay pending and not be marked delivered.
            throw new RuntimeException(error);
        }
        // optString yields an empty string for a missing key, so absent fields never produce null
        // here.
        String version = manifest.optString("version");
        // With installed 1.0 and manifest version 1.0 this returns before any dialog is built.
        if (!Entry.isNewer(installed, version)) return;
        final String url = manifest.optString("url");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Update " + version)
                .setMessage(manifest.optString("notes"))
                .setNegativeButton("Later", null);
        // An empty or missing url leaves only the Later button, whose null listener just dismisses
        // the dialog.
        if (url.length() > 0) {
            builder.setPositiveButton("Update", (dialog, which) -> activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
        }
        builder.show();
    }
}

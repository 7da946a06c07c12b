/*
 * Records a manifest as Entry's pending update, replacing any earlier one, then attempts to
 * present it at once.
 */
package org.lorvolin.metroidprime.internal;

import org.json.JSONObject;
import org.lorvolin.metroidprime.Entry;

public final class UpdateRunnable implements Runnable {

    private final JSONObject manifest;

    public UpdateRunnable(JSONObject manifest) {
        this.manifest = manifest;
    }

    @Override public void run() {
        Entry.pendingUpdate = manifest;
        Entry.presentPendingUpdate();
    }
}

/*
 * Marks Entry ready and attempts presentation once the posted step runs, unless the host finished
 * or was destroyed meanwhile.
 */
package org.lorvolin.metroidprime.internal;

import android.app.Activity;

import org.lorvolin.metroidprime.Entry;

public final class ShowActivityRunnable implements Runnable {

    private final Activity host;

    public ShowActivityRunnable(Activity host) {
        this.host = host;
    }

    @Override public void run() {
        // A host that went away meanwhile lets the next show() post this step again.
        if (host.isFinishing() || host.isDestroyed()) {
            Entry.overlayScheduled = false;
            return;
        }
        // Only reached for a live host, so a destroyed host leaves ready unchanged.
        Entry.ready = true;
        Entry.presentPendingUpdate();
    }
}

/*
 * Repeatedly retries presenting the pending update from the handler's thread, re-posting itself
 * every 700 ms until Entry reports the update delivered or the host activity is finishing or
 * destroyed.
 */
package org.lorvolin.metroidprime.internal;

import android.app.Activity;
import android.os.Handler;

import org.lorvolin.metroidprime.Entry;

public final class PresentationPollRunnable implements Runnable {

    private final Activity host;
    private final Handler handler;

    public PresentationPollRunnable(Activity host, Handler handler) {
        this.host = host;
        this.handler = handler;
    }

    @Override public void run() {
        Entry.presentPendingUpdate();
        // Polls until the update is delivered or the host goes away.
        if (!Entry.updateDelivered && !host.isFinishing() && !host.isDestroyed()) {
            // Each run posts this same instance again, so one instance keeps at most one retry
            // queued; the tests advance the clock by the same 700 ms.
            handler.postDelayed(this, 700L);
        }
    }
}

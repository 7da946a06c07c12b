/*
 * Runs a single attempt to present the pending update when posted.
 */
package org.lorvolin.metroidprime.internal;

import org.lorvolin.metroidprime.Entry;

public final class DeferredPresentRunnable implements Runnable {

    @Override public void run() {
        Entry.presentPendingUpdate();
    }
}

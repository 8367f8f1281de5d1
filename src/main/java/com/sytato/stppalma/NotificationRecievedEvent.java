/*
 * Carries to EventBus subscribers the Intent built from a push message, whose extras are the
 * message's data pairs.
 */
package com.sytato.stppalma;

import android.content.Intent;

public class NotificationRecievedEvent {
    private final Intent i;

    public NotificationRecievedEvent(Intent i) {
        this.i = i;
    }

    public Intent getI() {
        return i;
    }
}

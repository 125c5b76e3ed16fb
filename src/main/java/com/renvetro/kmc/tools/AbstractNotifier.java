/*
 * Keeps a service in the foreground with one notification whose content subclasses supply through
 * buildNotification. The first update promotes the service with startForeground. Later updates
 * replace the notification in place through NotificationManager.notify under the same id. This
 * continues until dismiss drops the foreground state; the next update then promotes the service
 * again.
 */
package com.renvetro.kmc.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

public abstract class AbstractNotifier {

    private Service service = null;
    private NotificationManager manager = null;
    private boolean isForeground = false;
    private final int NOTIFICATION_ID;


    //====================================================================================
    // constructors and finalizer
    //====================================================================================

    public AbstractNotifier(int notificationId, Service service) {
        NOTIFICATION_ID = notificationId;
        this.service = service;
        this.manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //====================================================================================
    // public methods
    //====================================================================================

    public void dismiss() {

        // cancelAll removes every notification this app has posted, not only this notifier's id,
        // and stopForeground(true) also removes the foreground notification.
        manager.cancelAll();
        service.stopForeground(true);
        isForeground = false;
    }

    public void update() {

        Notification notification = buildNotification();
        // A null notification leaves both the foreground state and the shown notification
        // unchanged.
        if (notification == null) {

            return;
        }

        /* set up foreground */
        if (isForeground == true) {
            manager.notify(NOTIFICATION_ID, notification);
        } else {
            isForeground = true;
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }

    //====================================================================================
    // private or protected methods
    //====================================================================================
    protected abstract Notification buildNotification();
	
}

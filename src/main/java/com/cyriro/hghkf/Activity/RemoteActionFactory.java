/*
 * Wraps the RemoteAction constructor in one static call, passing icon, title, content description
 * and pending intent straight through.
 */
package com.cyriro.hghkf.Activity;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

public abstract class RemoteActionFactory {
	public static RemoteAction createRemoteAction(
            Icon icon,
            CharSequence title,
            CharSequence contentDescription,
            PendingIntent intent) {
        return new RemoteAction(icon, title, contentDescription, intent);
    }
}

/*
 * Relays two public broadcast actions onto the app's in-process LocalBroadcastManager. For the
 * wearable-notification action it builds a new intent with the same action and copies over
 * whichever of four string extras are present. For the synchronize action it sends a plain intent
 * with no extras. Any other action is ignored.
 */
package com.torrolix.and.gliderun;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class GliderunPublicReceiver extends BroadcastReceiver {

	private static final String TAG = GliderunPublicReceiver.class.getSimpleName();

	public GliderunPublicReceiver() {
		super();

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.torrolix.gliderun.action.WEARABLE_NOTIFICATION")) {
			// A new intent is built rather than forwarding the one received, so local listeners
			// only ever see these four extras and never any others the sender attached.
			Intent n = new Intent("com.torrolix.gliderun.action.WEARABLE_NOTIFICATION");

			String s = intent.getStringExtra("visual");
			if (s != null) {
				n.putExtra("visual", s);
			}

			s = intent.getStringExtra("vibration");
			if (s != null) {
				n.putExtra("vibration", s);
			}

			s = intent.getStringExtra("audio");
			if (s != null) {
				n.putExtra("audio", s);
			}

			s = intent.getStringExtra("vibrationRepetition");
			if (s != null) {
				n.putExtra("vibrationRepetition", s);
			}

			// Sent locally, so only receivers registered in this app's process get the relayed
			// notification.
			LocalBroadcastManager.getInstance(context).sendBroadcast(n);
		}
		else if (intent.getAction().equals("com.torrolix.gliderun.action.SYNCHRONIZE_REMOTE")) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.torrolix.gliderun.action.SYNCHRONIZE_REMOTE"));
		}
	}

}

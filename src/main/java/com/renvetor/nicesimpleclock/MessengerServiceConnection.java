/*
 * On binding to the license service, stores a Messenger for it in the activity. It then sends two
 * messages in order: what 1, carrying replyMessenger, and what 2. Replies go to replyMessenger.
 * Disconnection is ignored.
 */
package com.renvetor.nicesimpleclock;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

class MessengerServiceConnection implements ServiceConnection {
	
	final NiceSimpleClockPreferenceActivity activity;
	final Messenger replyMessenger;
	
	MessengerServiceConnection(NiceSimpleClockPreferenceActivity activity, Messenger replyMessenger) {
		this.activity = activity;
		this.replyMessenger = replyMessenger;
	}
	
	@Override public void onServiceConnected(ComponentName name, IBinder service) {
		activity.licenseMessenger = new Messenger(service);
		Message m;
		try {
			// register this client, then ask for the current license state
			m = Message.obtain(null, 1);
			m.replyTo = replyMessenger;
			activity.licenseMessenger.send(m);
			// The what 2 request follows the what 1 message that carries replyTo, so
			// replyMessenger has already been passed to the service.
			m = Message.obtain(null, 2);
			activity.licenseMessenger.send(m);
		} catch (RemoteException e) {
			// A failed send is only printed, and activity.licenseMessenger stays set to the new
			// Messenger.
			e.printStackTrace();
		}
	}
	
	/**
	 * Nothing is reset on disconnect; licenseMessenger keeps its last value.
	 */
	@Override public void onServiceDisconnected(ComponentName className) {
	}
}

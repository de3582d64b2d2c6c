/*
 * Stand-in for the licence app's service, which can't be had here. It takes message 1 (registers
 * replyTo) and message 2 (asks for the licence state), and always answers 2 with a refusal:
 * arg1 -1, neither licensed (1) nor the stored licence (0).
 */
package com.renvetor.license;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class LicenseService extends Service {
	
	Messenger client;
	
	final Messenger messenger = new Messenger(new Handler() {
		@Override public void handleMessage(Message msg) {
			if (msg.what == 1) {
				client = msg.replyTo;
			} else if (msg.what == 2 && client != null) {
				try {
					client.send(Message.obtain(null, 2, -1, 0));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	});
	
	@Override public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}
}

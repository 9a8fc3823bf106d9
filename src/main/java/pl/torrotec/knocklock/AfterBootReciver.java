/*
 * Starts the Chathead_ service only when the DeviceAdminSample admin component is active and
 * Chathead_.isRunning is false, so a second copy is not started while the overlay is already up.
 */
package pl.torrotec.knocklock;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AfterBootReciver extends BroadcastReceiver {

	DevicePolicyManager devicePolicyManager;
	ComponentName adminComponent;

	@Override
	public void onReceive(Context context, Intent intent) {
		adminComponent = new ComponentName(context, DeviceAdminSample.class);
		devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (devicePolicyManager.isAdminActive(adminComponent)) {
			if (!Chathead_.isRunning) {
				Intent service = new Intent(context, Chathead_.class);
				context.startService(service);
			}
		}
	}
}

package pl.torrotec.knocklock;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator receiver that lets the app lock the screen (force-lock policy).
 */
public class DeviceAdminSample extends DeviceAdminReceiver {
}

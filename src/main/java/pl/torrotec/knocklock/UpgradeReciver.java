/*
 * Whenever this receiver fires, whatever the incoming intent, it re-sends an empty
 * Utils.BROADCAST_KNOCK_UPDATED broadcast within the app.
 */
package pl.torrotec.knocklock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class UpgradeReciver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            Intent knocklockIntent = new Intent(Utils.BROADCAST_KNOCK_UPDATED);
            // Only receivers registered with LocalBroadcastManager in this process get it; any
            // exception is printed and swallowed.
            LocalBroadcastManager.getInstance(context).sendBroadcast(knocklockIntent);

        }
        catch (Exception e) { e.printStackTrace(); }
    }
}

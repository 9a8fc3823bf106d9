package pl.torrotec.knocklock;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class Utils {

	/**
	 * True only when the pro package is installed and its first signature matches this app's.
	 */
	public static boolean isPro(Context ctx) {
		
		boolean isPro = false;

		try {
			PackageManager manager = ctx.getPackageManager();

			PackageInfo pro = manager.getPackageInfo("pl.torrotec.knocklock.pro", PackageManager.GET_SIGNATURES);

			PackageInfo orig = manager.getPackageInfo("pl.torrotec.knocklock", PackageManager.GET_SIGNATURES);

			// The pro key only counts when it is signed with the same certificate as this app
			isPro = pro.signatures[0].toCharsString().equals(orig.signatures[0].toCharsString());

		} catch (PackageManager.NameNotFoundException e) {
			isPro = false;
		}

		return isPro;
	}

	public static String BROADCAST_KNOCK_UPDATED = "BROADCAST_KNOCK_UPDATED";

}

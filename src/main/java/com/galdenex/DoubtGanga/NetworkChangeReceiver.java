/*
 * Records connectivity in static fields read elsewhere: App.networkAvailable, a networktyp label,
 * and the Wi-Fi link speed in networkStrength. When Wi-Fi and mobile are both connected the mobile
 * check runs second, so its label wins. Any exception is swallowed and leaves the fields as they
 * were.
 */
package com.galdenex.DoubtGanga;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {

	private static final String LOGTAG = "iBooksDoubtStation";
	public static String networktyp = "";
	/**
	 * Holds getLinkSpeed(), not signal strength, and is not cleared when only mobile is up.
	 */
	public static int networkStrength = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
			// No active network sets the flag false and skips the type checks.
			if (activeInfo == null || !activeInfo.isConnected()) {
				Log.i(LOGTAG, "No network available.");
				networktyp = "No network";
				App.networkAvailable = false;
				return;
			}
			App.networkAvailable = true;

			NetworkInfo wifiInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			NetworkInfo mobileInfo = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isWifiAvailable = false;
			boolean isMobileAvailable = false;
			if (wifiInfo != null && wifiInfo.isConnected()) {
				networktyp = "Wifi";
				isWifiAvailable = true;
				try {
					WifiManager wifiManager = (WifiManager) context
							.getSystemService(Context.WIFI_SERVICE);
					networkStrength = wifiManager.getConnectionInfo()
							.getLinkSpeed();
				} catch (Exception wfe) {
				}

				Log.i(LOGTAG, "Wifi network available.speed=" + networkStrength);
			}
			if (mobileInfo != null && mobileInfo.isConnected()) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Only EDGE, CDMA and UMTS get their own labels; every other mobile type becomes
				// "Mobile".
				if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_EDGE) {
					networktyp = "2G";
					Log.v(LOGTAG, "2G or GSM");
				} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_CDMA) {
					networktyp = "2G or CDMA";
					Log.v(LOGTAG, "2G or CDMA");
				} else if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS) {
					networktyp = "3G";
					Log.v(LOGTAG, "3G Network available.");
				} else {
					networktyp = "Mobile";
				}

				isMobileAvailable = true;
				Log.i(LOGTAG, "Mobile " + networktyp + " network available.");
			}

			// An active network that is neither Wi-Fi nor mobile gets this label while
			// App.networkAvailable stays true.
			if ((isWifiAvailable == false) && (isMobileAvailable == false)) {
				Log.i(LOGTAG, "No network available 2.");
				networktyp = "No network2";
			}
		} catch (Exception er) {

		}
	}
}

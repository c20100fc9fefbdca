/*
 * Keeps a process-wide record of which network kinds are up and reduces it to one type code.
 * getRequeryNetworkStatus reads Wi-Fi, mobile and WiMAX state plus the airplane-mode setting from
 * the system, stores them in the singleton, and returns getNetType; the other getters return
 * whatever the last requery stored. checkAndShowNetworkMsg runs a requery and shows an alert when
 * nothing is connected, while showMsgWhenNetworkFailed reads the airplane flag left by the most
 * recent requery.
 */
package kr.valnofen.tomplayerfull.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

public class NetworkServiceStatus
{
	public static final String VERSION = "1.0.0";
	public static final String STRING_STATE_AIRPLANE_MODE = "Please make sure your device has a signal or a data connection";
	public static final String STRING_FAIL_NECTWORK_CONNETTION = "Please make sure your device has a signal or a data connection";
	public static final String STRING_TIMEOUT_NECTWORK_CONNETTION = "Please make sure your device has a signal or a data connection";
	public static final String ALERT_MSG_BTN_OK = "OK";
	public static final String ALERT_MSG_BTN_CANCEL = "Cancel";
	public static final String ALERT_MSG_TITLE_INFO = "No network connection";
	
	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;
	public static final int TYPE_NONNET = 2;
	public static final int TYPE_WIMAX = 6;



	/**
	 * Created eagerly at class load; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static NetworkServiceStatus netServiceStatus = new NetworkServiceStatus();

	private boolean isConnMobile = false;
	private boolean isConnWifi = false;
	private boolean isConnWiMax = false;
	/**
	 * Static, unlike the connection flags, so the static message methods can read it; it changes
	 * only during getRequeryNetworkStatus.
	 */
	private static boolean isAirPlaneMode = false;

	private NetworkServiceStatus()
	{
	}

	public static NetworkServiceStatus getInstance()
	{
		return netServiceStatus;
	}
	
	public boolean isConnectedMobile()
	{
		return isConnMobile;
	}
	
	public boolean isConnectedWifi()
	{
		return isConnWifi;
	}
	
	public boolean isConnectedWiMax()
	{
		return isConnWiMax;
	}

	public void setConnectedMobile(boolean isConnected)
	{
		isConnMobile = isConnected;
	}
	
	public void setConnectedWifi(boolean isConnected)
	{
		isConnWifi = isConnected;
	}
	
	public void setConnectedWiMax(boolean isConnected)
	{
		isConnWiMax = isConnected;
	}

	public int getNetType()
	{
		// Priority is Wi-Fi, then mobile, then WiMAX: with Wi-Fi and mobile both up the result is
		// TYPE_WIFI, and TYPE_NONNET is returned only when all three flags are false.
		if(isConnWifi)
			return TYPE_WIFI;
		else if(isConnMobile)
			return TYPE_MOBILE;
		else if(isConnWiMax)
			return TYPE_WIMAX;
		return TYPE_NONNET;
	}
	
	private boolean isWiMAXNetworkConnected(ConnectivityManager connectivityManager) {
			// The WiMAX check runs only on API level 8 or higher; older releases always report it
			// as down.
			if (Build.VERSION.SDK_INT >= 8) {
				NetworkInfo wmnInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
				if (wmnInfo != null && wmnInfo.isConnected()) {
					return true;
				}
			}
			return false;
	}
	
	public int getRequeryNetworkStatus(Context context)
	{
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkWIFI = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo networkMOBILE = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		// Reads the global airplane setting with a default of 0, so an unset value counts as off.
		isAirPlaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
		
		if(isWiMAXNetworkConnected(connManager))
		{
			setConnectedWiMax(true);
		}
		else
		{
			setConnectedWiMax(false);
		}
		
		if(networkWIFI != null && networkWIFI.isConnected())
		{
			setConnectedWifi(true);
		}
		else
		{
			setConnectedWifi(false);
		}

		// Mobile counts as up while it is still connecting, whereas Wi-Fi needs a completed
		// connection.
		if(networkMOBILE !=null && networkMOBILE.isConnectedOrConnecting()) {
			setConnectedMobile(true);
		} else {
			setConnectedMobile(false);
		}

		int nNetType = getNetType();
		if(nNetType == TYPE_MOBILE)
			Util.iLog("NetworkServiceStatus.getNetworkStatus","Network is " + "TYPE_MOBILE");
		else if(nNetType == TYPE_WIFI)
			Util.iLog("NetworkServiceStatus.getNetworkStatus","Network is " + "TYPE_WIFI");
		else if(nNetType == TYPE_WIMAX)
			Util.iLog("NetworkServiceStatus.getNetworkStatus","Network is " + "TYPE_WIMAX");
		else
			Util.iLog("NetworkServiceStatus.getNetworkStatus","Network is " + "TYPE_NULL");
		
		return getNetType();
	}
	
	public static void showMsgWhenNetworkFailed(Context poContext, DialogInterface.OnClickListener poClickListener) {
		// Either branch shows the same title, message and OK button with the caller's listener.
		if(isAirPlaneMode)
		{
			Util.showAlertMsg(poContext, ALERT_MSG_TITLE_INFO, STRING_FAIL_NECTWORK_CONNETTION, ALERT_MSG_BTN_OK, poClickListener);
		}
		else
		{
			Util.showAlertMsg(poContext, ALERT_MSG_TITLE_INFO, STRING_FAIL_NECTWORK_CONNETTION, ALERT_MSG_BTN_OK, poClickListener);
		}
	}

	public static boolean checkAndShowNetworkMsg(Context poContext, DialogInterface.OnClickListener poClickListener)
	{
		boolean bConnected = true;
		// The alert is shown before false is returned; any other type returns true without a
		// dialog.
		if(NetworkServiceStatus.getInstance().getRequeryNetworkStatus(poContext) == NetworkServiceStatus.TYPE_NONNET)
		{
			if(isAirPlaneMode)
			{
				Util.showAlertMsg(poContext, ALERT_MSG_TITLE_INFO, STRING_FAIL_NECTWORK_CONNETTION, ALERT_MSG_BTN_OK, poClickListener);
			}
			else
			{
				Util.showAlertMsg(poContext, ALERT_MSG_TITLE_INFO, STRING_FAIL_NECTWORK_CONNETTION, ALERT_MSG_BTN_OK, poClickListener);
			}
			bConnected = false;
		}
		return bConnected;
	}
}

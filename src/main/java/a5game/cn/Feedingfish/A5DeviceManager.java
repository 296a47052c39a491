package a5game.cn.Feedingfish;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class A5DeviceManager
{
	private static Context mContext = null;

	public static void init(Context context)
	{
		mContext = context;
	}
	
	public static String getDeviceID()
	{
		// Until init supplies a context the id is an empty string.
		if(mContext == null)
		{
			return "";
		}
			
		SharedPreferences mShare = mContext.getSharedPreferences("a5_device_id", 0);
		SharedPreferences.Editor editor = mShare.edit();
		String ret = mShare.getString("device_id", "");
		if (ret.length() != 0) {
			return ret;
		}

		StringBuilder deviceId = new StringBuilder();

		lookup: try {
			// Sources are tried in order IMEI, Wi-Fi MAC, SIM serial, then a random UUID; the
			// first non-empty one wins, prefixed by its source, such as "imei", and is saved below.
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

			// IMEI
			{
				String imei = tm.getDeviceId();
				if (imei.length() != 0) {
					deviceId.append("imei");
					deviceId.append(imei);
					break lookup;
				}
			}

			// Wi-Fi MAC address
			{
				WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				String wifiMac = info.getMacAddress();
				if (wifiMac.length() != 0) {
					deviceId.append("wifi");
					deviceId.append(wifiMac);
					break lookup;
				}
			}
			{
				// SIM serial number
				String sn = tm.getSimSerialNumber();
				if (sn.length() != 0) {
					deviceId.append("sn");
					deviceId.append(sn);
					break lookup;
				}
			}
		
			{
				String uuid = UUID.randomUUID().toString();

				if (uuid.length() != 0) {
					deviceId.append("UUID_");
					deviceId.append(uuid);
					break lookup;
				}
			}
			

		} catch (Exception e) {
			// Any failure while reading the hardware ids falls back to a fresh random UUID with
			// the prefix "UUID_".
			e.printStackTrace();
			deviceId.append("UUID_").append(UUID.randomUUID());
		}

		// Save the device id
		ret = deviceId.toString();
		editor.putString("device_id", ret);
		editor.commit();

		return ret;
	
	}

}

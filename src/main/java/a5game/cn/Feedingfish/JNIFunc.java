package a5game.cn.Feedingfish;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JNIFunc {
	private static Paint paint = new Paint();
    private static Paint.FontMetricsInt fontM;
    
    private static Activity mainActivity = null;
    private static AssetManager assetManager = null;
    private static String assetsStr = "assets/";
    
    public static void init(Activity activity)
    {
    	// A null activity is ignored, keeping any earlier activity and asset manager.
    	if (activity != null)
    	{
	    	mainActivity = activity;
	    	assetManager = activity.getAssets();
    	}
    }
    

	public static String getApplicationVersion() {
    	return "100";
	}

	private static String getNumber(String arg)
	{
		// Drops every non-digit, so "MemTotal: 512000 kB" becomes "512000"; a line without digits
		// yields an empty string.
		String regEx="[^0-9]"; // matches every non-digit character
		Pattern p = Pattern.compile(regEx);
	    Matcher m = p.matcher(arg);
		return m.replaceAll("").trim();
	}
	
	/**
	 * Total memory of the device in bytes, read from /proc/meminfo.
	 */
	public static int getTotalMemory() {
		//bytes
		long totalMemory = 0;
		String infoFilePath = "/proc/meminfo";

		try {
			FileReader fileReader = new FileReader(infoFilePath);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			// Only the first line is read, which /proc/meminfo gives as the MemTotal entry.
			String memoryInfoString = bufferedReader.readLine();
			String memoryNumberString = getNumber(memoryInfoString);

			// the value is given in kB
			totalMemory = Integer.valueOf(memoryNumberString) * 1024L;
			bufferedReader.close();
            Log.i("getTotalMemory", memoryNumberString + " -> " + totalMemory);
		} catch (IOException e) {}

		// Stays 0 if the file can't be read; more than Integer.MAX_VALUE bytes gives Integer.MAX_VALUE.
		return (int)Math.min(totalMemory, Integer.MAX_VALUE);
	} 
	
	/**
	 * Currently available memory in bytes, at most Integer.MAX_VALUE.
	 */
	public static int getAvailMemory() {
		ActivityManager activityManager = (ActivityManager)mainActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo); 
		return (int)Math.min(memoryInfo.availMem, Integer.MAX_VALUE);
	}

	public static void restartApp() { 
		// The activity is finished before the process is killed and the VM exits.
		if (!mainActivity.isFinishing()) { 
			try { 
				mainActivity.finish(); 
			} catch (Exception e) { 
				e.printStackTrace(); 
			} 
		} 
	
		android.os.Process.killProcess(android.os.Process.myPid()); 
		System.exit(0); 
	} 

	public static String getDeviceName()
	{
		return android.os.Build.MODEL;
	}
	
	public static void createDirForFile(String filePath)
	{
		// Creates the missing folders on the way to the file, not the file itself.
		new File(filePath).getAbsoluteFile().getParentFile().mkdirs();
	}
	
    public static void deleteFileOnExist(String filePath)
    {
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
    }
    
    public static String getFileMD5(String fileName)
    {
		// 32 lowercase hex digits; a file that can't be read gives "".
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			FileInputStream in = new FileInputStream(fileName);
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				md5.update(buffer, 0, length);
			}
			in.close();
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
    }
    
	/*
	 * Network connection type: 0 none, 1 wifi, 2 other
	 */
	public static int getNetworkState()
	{
		// Returns 0 before init, or when there is no available active network.
		if(mainActivity!=null){
		  ConnectivityManager connectivityManager = (ConnectivityManager)mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		  if (networkInfo != null && networkInfo.isAvailable())
		  {
			 switch (networkInfo.getType()) {
			   case ConnectivityManager.TYPE_WIFI:
				return 1;
			 default:
				return 2;
			 }
		  }
		}
		return 0;
	}
	
	/*
	 * Height of a line of text at the given font size
	 */
	public static float getTextHeight(String text, float fontSize) 
	{
		// Both text measures reuse one shared Paint and reset its size on every call; the height
		// depends on the font size alone.
		paint.setTextSize(fontSize);
		fontM = paint.getFontMetricsInt();
		return fontM.bottom - fontM.top;
	}

	/*
	 * Width of the text at the given font size
	 */
	public static float getTextWidth(String text, float fontSize) 
	{
		paint.setTextSize(fontSize);
		return paint.measureText(text);
	}
	
	public static String list(String dirFullPath)
	{
		if(assetManager!=null){
			  try {
				  File f = new File(dirFullPath);
				  String[] fileStrings = null;
				  // Paths that exist on the file system are listed directly; anything else is
				  // looked up in the APK assets.
				  if (f.exists()) {
					  fileStrings = f.list();
				  } else {
					  if (dirFullPath.contains(assetsStr)) {
						  // AssetManager paths are relative to the assets root, so everything up
						  // to and including "assets/" is cut: "/data/x/assets/fish/img" becomes
						  // "fish/img".
						  int index = dirFullPath.indexOf(assetsStr);
						  index = index + assetsStr.length();
						  dirFullPath = dirFullPath.substring(index, dirFullPath.length());
					  }
					  fileStrings = assetManager.list(dirFullPath);
				  }
				  
				  
				  // Names are joined with ';', for example "a.png;b.png"; an empty listing, an IO
				  // error or a missing asset manager all give an empty string.
				  if (fileStrings.length > 0)
				  {
					  String s = "";
					  for (int i = 0; i < fileStrings.length; ++i)
					  {
						  if (i != 0)
						  {
							  // entries are separated by ';'
							  s += ";";
						  }
						  s += fileStrings[i];
					  }
					  
					  return s;
				  }
				  
				  
				  Log.e("JNIFunc", "list fileStrings.length == 0! dir:" + dirFullPath);
			  } catch (IOException e) {
				  e.printStackTrace(); 
			  } 
		  } 
		  else
		  {
			  Log.e("JNIFunc", "list assetManager null!");
		  }
		  
		  return "";
	  }

	public static void openUrl(String url)
	{
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Opens the URL in the stock Android browser activity; where it isn't installed the
		// system chooses a handler.
		it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		try {
			mainActivity.startActivity(it);
		} catch (ActivityNotFoundException e) {
			it.setComponent(null);
			mainActivity.startActivity(it);
		}
	}
	
	// Returns the stored device id, or builds one from the Wi-Fi MAC, IMEI, SIM serial or UUID
	public static String getDeviceId()
	{
		
		// Once a value is saved under "device_id", every later call returns it.
		SharedPreferences mShare = mainActivity.getSharedPreferences("cola_device_id", 0);
		SharedPreferences.Editor editor = mShare.edit();
		String ret = mShare.getString("device_id", "");
		if (ret.length() != 0) {
			Log.v("JNIFunc", "getDeviceID:" + ret);
			return ret;
		}

		StringBuilder deviceId = new StringBuilder();

		String platformName = "android";
		deviceId.append(platformName);

		// Every id starts with "android"; sources are tried as Wi-Fi MAC, IMEI, SIM serial, then
		// the stored UUID, e.g. "androidwifi" followed by the MAC; the first one found is saved below.
		lookup: try {
			// Wi-Fi MAC address
			{
				WifiManager wifi = (WifiManager) mainActivity.getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = wifi.getConnectionInfo();
				String wifiMac = info.getMacAddress();
				if (wifiMac.length() != 0) {
					deviceId.append("wifi");
					deviceId.append(wifiMac);
					Log.v("getDeviceId : ", deviceId.toString());
					break lookup;
				}
			}

			TelephonyManager tm = (TelephonyManager) mainActivity
					.getSystemService(Context.TELEPHONY_SERVICE);

			// IMEI
			{
				String imei = tm.getDeviceId();
				if (imei.length() != 0) {
					deviceId.append("imei");
					deviceId.append(imei);
					Log.v("getDeviceId : ", deviceId.toString());
					break lookup;
				}
			}

			{
				// SIM serial number
				String sn = tm.getSimSerialNumber();
				if (sn.length() != 0) {
					deviceId.append("sn");
					deviceId.append(sn);
					Log.v("getDeviceId : ", deviceId.toString());
					break lookup;
				}
			}

			{
				// UUID
				String uuid = getUUID(mainActivity);
				if (uuid.length() != 0) {
					deviceId.append("id");
					deviceId.append(uuid);
					Log.v("getDeviceId : ", deviceId.toString());
					break lookup;
				}
			}

		} catch (Exception e) {
			// If any lookup throws, the stored UUID is used with the prefix "uuid", and that id is
			// saved.
			e.printStackTrace();
			deviceId.append("uuid").append(getUUID(mainActivity));
		}

		// Save the device id
		ret = deviceId.toString();
		editor.putString("device_id", ret);
		editor.commit();
		
		Log.v("JNIFunc", "getDeviceID:" + ret);

		return ret;
	}

	public static String getUUID(Context context)
	{
		// The UUID is generated once and kept in the "cola_uuid" preferences, so repeated calls
		// return the same value.
		SharedPreferences mShare = mainActivity.getSharedPreferences("cola_uuid", 0);
		SharedPreferences.Editor editor = mShare.edit();
		String uuid = "";

		if (mShare != null) {
			uuid = mShare.getString("uuid", "");
		}
		
		if(uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			
			editor.putString("uuid", uuid);
			editor.commit();
		}
		
		Log.v("getUUID", uuid);
		
		return uuid;
	}

}

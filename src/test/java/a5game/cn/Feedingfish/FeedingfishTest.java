/*
 * Robolectric tests that launch the Feedingfish activity through the package's launcher intent,
 * then drive the static JNIFunc and A5DeviceManager helpers that the activity set up in onCreate.
 * Each test fakes one system service through a shadow (memory, connectivity, telephony, Wi-Fi or
 * package manager) and checks the value or side effect the helper reports. The device-id tests
 * rely on ids being saved in shared preferences, so they clear that preference file between steps
 * to force a fresh lookup. The restart test turns System.exit into an exception and must put the
 * security manager back afterwards.
 */
package a5game.cn.Feedingfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FeedingfishTest {
	/**
	 * A fresh folder is created for each test and deleted after it, so file tests never see each
	 * other's files.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Intent launch;
	private Feedingfish activity;

	/** Starts the app as Android does: the launcher intent of the package. */
	@Before
	public void start() {
		// The intent comes from the package manager, so the test also checks that the manifest
		// declares Feedingfish as the launcher.
		Context app = RuntimeEnvironment.getApplication();
		launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs onCreate, so JNIFunc and A5DeviceManager are initialised with this activity
		// before every test.
		activity = Robolectric.buildActivity(Feedingfish.class, launch).setup().get();
	}

	@Test
	public void launcherStartsFeedingfish() {
		assertEquals("a5game.cn.Feedingfish.Feedingfish", launch.getComponent().getClassName());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void initWithNullKeepsEarlierActivity() throws Exception {
		// Passing null must not clear the stored activity: both openUrl and the asset lookup below
		// still need it.
		JNIFunc.init(null);
		JNIFunc.openUrl("http://localhost/");
		assertNotNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(JNIFunc.list("/none/assets/images").length() > 0);
	}

	@Test
	public void applicationVersion() {
		assertEquals("100", JNIFunc.getApplicationVersion());
	}

	@Test
	public void totalMemoryIsMemTotalInBytes() throws Exception {
		// The first line of /proc/meminfo is read, and every non-digit is stripped to get its kB
		// figure.
		BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
		long kB = Long.parseLong(reader.readLine().replaceAll("[^0-9]", ""));
		reader.close();
		// kB are scaled to bytes and capped to int range; for example, 4,000,000 kB becomes
		// 4,096,000,000 bytes, which is above 2,147,483,647, so the expected value is
		// Integer.MAX_VALUE.
		assertEquals((int) Math.min(kB * 1024, Integer.MAX_VALUE), JNIFunc.getTotalMemory());
	}

	@Test
	public void availMemory() {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 123456789;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
		assertEquals(123456789, JNIFunc.getAvailMemory());
		// 3L << 30 is 3,221,225,472 bytes, beyond int range, so getAvailMemory is expected to
		// clamp rather than wrap to a negative number.
		info.availMem = 3L << 30;
		assertEquals(Integer.MAX_VALUE, JNIFunc.getAvailMemory());
	}

	@Test
	public void networkState() {
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		// Wi-Fi maps to 1, mobile to 2 and no active network to 0.
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		assertEquals(1, JNIFunc.getNetworkState());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		assertEquals(2, JNIFunc.getNetworkState());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, JNIFunc.getNetworkState());
	}

	/**
	 * Builds a connected, available NetworkInfo whose only varying field is the type.
	 */
	private static NetworkInfo network(int type) {
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	/**
	 * Native graphics mode is requested so widths and heights come from real text layout; the
	 * checks only compare values, because exact pixels depend on fonts.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textMeasures() {
		assertTrue(JNIFunc.getTextHeight("fish", 40) > JNIFunc.getTextHeight("fish", 20));
		assertTrue(JNIFunc.getTextWidth("fish", 40) > JNIFunc.getTextWidth("fish", 20));
		assertTrue(JNIFunc.getTextWidth("fishes", 20) > JNIFunc.getTextWidth("fish", 20));
	}

	@Test
	public void listJoinsFolderNames() throws Exception {
		temp.newFile("a.png");
		temp.newFile("b.png");
		// Names are joined with ';' in no fixed order, hence the sort; an empty folder gives an
		// empty string, not a lone separator.
		String[] names = JNIFunc.list(temp.getRoot().getPath()).split(";");
		Arrays.sort(names);
		assertArrayEquals(new String[] {"a.png", "b.png"}, names);
		assertEquals("", JNIFunc.list(temp.newFolder().getPath()));
	}

	@Test
	public void listLooksUpAssetsAfterAssetsPart() {
		// A path containing an assets segment is resolved inside the app's own assets using the
		// part after it, whatever precedes it, so "images" here yields four PNG names.
		String[] names = JNIFunc.list("/data/app/x/assets/images").split(";");
		assertEquals(4, names.length);
		for (String name : names) {
			assertTrue(name, name.endsWith(".png"));
		}
	}

	@Test
	public void openUrlStartsBrowser() {
		JNIFunc.openUrl("http://localhost/fish");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://localhost/fish"), started.getData());
		// By default the URL is sent to an explicit browser component.
		assertEquals("com.android.browser.BrowserActivity", started.getComponent().getClassName());
		assertEquals("com.android.browser", started.getComponent().getPackageName());

		// With activity checks on, only intents with a resolver can start, so the browser
		// component no longer resolves and the registered viewer does.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "org.viewer";
		viewer.activityInfo.name = "org.viewer.View";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/fish")), viewer);
		JNIFunc.openUrl("http://localhost/fish");
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.parse("http://localhost/fish"), started.getData());
		// In that case the expected started intent carries the URL with no component set.
		assertNull(started.getComponent());
	}

	private ShadowTelephonyManager telephony() {
		return shadowOf(activity.getSystemService(TelephonyManager.class));
	}

	private void setMac(String mac) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(info);
	}

	/**
	 * Clearing the preference file removes the saved id, so the next call looks the id up again.
	 */
	private void forgetDeviceId(String preferences) {
		activity.getSharedPreferences(preferences, 0).edit().clear().commit();
	}

	@Test
	public void jniDeviceIdPrefersWifiMacAndKeepsIt() {
		setMac("00:11:22:33:44:55");
		// The Wi-Fi MAC gets the "androidwifi" prefix and is saved, so a changed MAC on the next
		// call still gives the first id.
		assertEquals("androidwifi00:11:22:33:44:55", JNIFunc.getDeviceId());
		setMac("66:77:88:99:aa:bb");
		assertEquals("androidwifi00:11:22:33:44:55", JNIFunc.getDeviceId());
	}

	@Test
	public void jniDeviceIdFallsBackToImeiSerialThenSavedUuid() {
		// An empty MAC makes the lookup fall back to the IMEI, then the SIM serial, each with its
		// own prefix.
		setMac("");
		telephony().setDeviceId("358240051111110");
		assertEquals("androidimei358240051111110", JNIFunc.getDeviceId());
		telephony().setDeviceId("");
		telephony().setSimSerialNumber("8986001");
		forgetDeviceId("cola_device_id");
		assertEquals("androidsn8986001", JNIFunc.getDeviceId());

		// With the IMEI null and nothing saved, the id is "androiduuid" plus getUUID, stored under
		// "device_id" in "cola_device_id", so a MAC that appears later does not replace it.
		telephony().setDeviceId(null);
		forgetDeviceId("cola_device_id");
		String id = JNIFunc.getDeviceId();
		assertEquals("androiduuid" + JNIFunc.getUUID(activity), id);
		setMac("00:11:22:33:44:55");
		assertEquals(id, JNIFunc.getDeviceId());
		assertEquals(id, activity.getSharedPreferences("cola_device_id", 0).getString("device_id", ""));
	}

	@Test
	public void managerDeviceIdIsEmptyWithoutContext() {
		// Without a context the manager returns an empty string rather than throwing.
		A5DeviceManager.init(null);
		assertEquals("", A5DeviceManager.getDeviceID());
	}

	@Test
	public void managerDeviceIdSavedAfterFailureIsGivenAgain() {
		// A failed IMEI lookup yields a "UUID_" id, which is saved and still returned once an IMEI
		// appears.
		telephony().setDeviceId(null);
		String id = A5DeviceManager.getDeviceID();
		assertTrue(id, id.startsWith("UUID_"));
		telephony().setDeviceId("358240051111110");
		assertEquals(id, A5DeviceManager.getDeviceID());
	}

	@Test
	public void managerDeviceIdTriesImeiMacThenSerial() {
		// The manager tries the IMEI first, then the Wi-Fi MAC, then the SIM serial, using
		// "a5_device_id" as its own preference file; without clearing it, the old IMEI id is kept.
		telephony().setDeviceId("358240051111110");
		assertEquals("imei358240051111110", A5DeviceManager.getDeviceID());
		telephony().setDeviceId("");
		setMac("00:11:22:33:44:55");
		assertEquals("imei358240051111110", A5DeviceManager.getDeviceID());
		forgetDeviceId("a5_device_id");
		assertEquals("wifi00:11:22:33:44:55", A5DeviceManager.getDeviceID());
		setMac("");
		telephony().setSimSerialNumber("8986001");
		forgetDeviceId("a5_device_id");
		assertEquals("sn8986001", A5DeviceManager.getDeviceID());
	}

	@Test
	public void restartAppFinishesKillsAndExits() {
		// checkPermission allows everything else, including the later reset to null, while
		// checkExit throws with the status so the exit can be observed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			JNIFunc.restartApp();
			fail("System.exit was not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restoring the security manager lets later tests and the runner exit normally.
			System.setSecurityManager(null);
		}
		// These hold only if restartApp finishes the activity and kills its own pid before calling
		// System.exit(0), because that call throws here.
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void deviceName() {
		ShadowBuild.setModel("Fish Phone");
		assertEquals("Fish Phone", JNIFunc.getDeviceName());
	}

	@Test
	public void createDirForFileMakesFoldersOnly() {
		// Only the parent folders a/b are expected to be made; c.dat itself must not be created.
		File file = new File(temp.getRoot(), "a/b/c.dat");
		JNIFunc.createDirForFile(file.getPath());
		assertTrue(file.getParentFile().isDirectory());
		assertFalse(file.exists());
	}

	@Test
	public void deleteFileOnExist() throws Exception {
		File file = temp.newFile("old.dat");
		JNIFunc.deleteFileOnExist(file.getPath());
		assertFalse(file.exists());
		// A second delete of a file that no longer exists must not throw.
		JNIFunc.deleteFileOnExist(file.getPath());
	}

	@Test
	public void fileMd5() throws Exception {
		File file = temp.newFile("abc.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("abc");
		writer.close();
		// The expected value is a lowercase 32-character hex digest of the file bytes; a missing
		// file gives an empty string instead of an exception.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", JNIFunc.getFileMD5(file.getPath()));
		assertEquals("", JNIFunc.getFileMD5(new File(temp.getRoot(), "missing").getPath()));
	}
}

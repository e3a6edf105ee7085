package cn.elvivik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TabHost;

import cn.elvivik.smart.activity.MainActivity;
import cn.elvivik.smart.activity.UdpService;
import cn.elvivik.smart.tools.SystemValue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host's part for tests and the start: settings that point the app at this
 * machine, the network, UdpService started and bound, started activities launched, the main
 * looper kept running.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public ServiceController<UdpService> service;
	private final List<ActivityController<?>> activities = new ArrayList<>();
	private int startId = 1;

	/** Points the app's settings at 127.0.0.1 and resets the statics a previous run left. */
	public AppHost(int lanPort) {
		prefs().edit().putString("LanIP", "127.0.0.1").putString("LanPort", String.valueOf(lanPort))
				.putString("ServiceA", "127.0.0.1").putString("ServiceB", "127.0.0.1")
				.putString("SearchIP", "127.0.0.1").commit();
		SystemValue.SIPA = SystemValue.SIPB = "127.0.0.1";
		SystemValue.LoginStart = 0;
		SystemValue.isLan = SystemValue.ConnectMode = SystemValue.limit = 0;
		SystemValue.Needupdate = SystemValue.ForceUpdate = SystemValue.CameraShow = false;
		SystemValue.dbName = "smart.db";
		SystemValue.isHosts = "0";
		SystemValue.Theme = SystemValue.Landscape = SystemValue.CammerOpen = 0;
		SystemValue.LastFloorid = SystemValue.LastRoomid = SystemValue.LastDeviceid = 0;
		MainActivity.rf433action = null;
		SystemValue.mp = null;
		// the alarm sound, as MediaPlayer.create finds it on a device
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + cn.elvivik.smart3.R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		network(true);
	}

	public android.content.SharedPreferences prefs() {
		return app.getSharedPreferences("smarthome", Context.MODE_PRIVATE);
	}

	/** Wifi on the LAN (address 127.0.0.1), or a mobile network. */
	public void network(boolean lan) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(lan ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, lan ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(lan ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, lan ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setActiveNetworkInfo(lan ? wifi : mobile);
		try {
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
			shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Creates UdpService and binds it, as Android does before the first screen's bindService. */
	private void prepareService() {
		if (service != null)
			return;
		Intent i = new Intent(app, UdpService.class);
		service = Robolectric.buildService(UdpService.class, i).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UdpService.class), service.get().onBind(i));
	}

	/** Launches a screen and gives it window focus, then hands the service the starts that the screen asked for. */
	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		prepareService();
		int bound = shadowOf(app).getBoundServiceConnections().size();
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		activities.add(c);
		c.get().onWindowFocusChanged(true);
		deliverServiceStarts(bound);
		idle();
		return c.get();
	}

	public <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(app, cls));
	}

	/** Robolectric lists bound intents among the started ones: only the rest are starts. */
	private void deliverServiceStarts(int boundBefore) {
		int starts = shadowOf(app).getAllStartedServices().size() - (shadowOf(app).getBoundServiceConnections().size() - boundBefore);
		shadowOf(app).clearStartedServices();
		for (int i = 0; i < starts; i++)
			service.startCommand(0, startId++);
	}

	/** Launches the screen that `from` asked for last, if any. */
	public Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null)
			next = shadowOf(app).getNextStartedActivity();
		if (next == null)
			return null;
		try {
			Activity a = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			if (from.isFinishing())
				end(from);
			return a;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Destroys a screen, as Android does once it has finished. */
	public void end(Activity a) {
		for (ActivityController<?> c : activities) {
			if (c.get() == a) {
				activities.remove(c);
				c.pause().stop().destroy();
				idle();
				return;
			}
		}
	}

	/** Runs the main looper, moving its clock with real time. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public boolean waitFor(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		idle();
		return cond.getAsBoolean();
	}

	/** Ends every screen and the service, so the fixed ports are free for the next run. */
	public void close() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			try {
				activities.get(i).pause().stop().destroy();
			} catch (RuntimeException e) {
				// a screen that finished itself is already gone
			}
		}
		activities.clear();
		if (service != null) {
			// the service binds UDP 6003 on a thread of its own: ended before that thread binds, the thread
			// would bind after and keep the port, so wait until it has bound or given up
			UdpService s = service.get();
			waitFor(() -> startId == 1 || ReflectionHelpers.getField(s, "udpsocket") != null
					|| (int) ReflectionHelpers.getField(s, "exit") == 0, 5000);
			service.destroy();
			DatagramSocket late = ReflectionHelpers.getField(s, "udpsocket");
			if (late != null)
				late.close();
		}
		service = null;
		idle();
	}

	/** The device's TabHost: Robolectric's own shadow makes no tab headers and hides no page. */
	@Implements(TabHost.class)
	public static class DeviceTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class DeviceTabSpec {
	}

	/** The gallery's part: the picture it lists under every uri. */
	public static class Gallery extends ContentProvider {
		public String path;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(cols);
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}

/*
 * Robolectric tests that drive the login screen against a local Gateway, and in one test a Relay,
 * then check what the app stored and which screen it opened. JUnit builds a new instance for each
 * test, so every test gets its own AppHost and Gateway on PORT. start brings the gateway up before
 * each test, and end closes the host, the gateway and any relay after it, which frees the ports
 * for the next test. The static helpers type, text, press and login are also used by
 * MainScreenTest, which logs in through login before it tests the main screen.
 */
package cn.elvivik.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.elvivik.smart.AppHost;
import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Gateway;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Package-visible so MainScreenTest builds its host and gateway on the same port; the relay
	 * test also uses PORT + 7 as a second port.
	 */
	static final int PORT = 18889;
	private final AppHost host = new AppHost(PORT);
	private final Gateway gateway = new Gateway(PORT);
	/**
	 * Only mobileLoginGoesThroughTheCloudRelay creates a relay, so end closes it only when it is
	 * non-null.
	 */
	private Relay relay;

	@Before
	public void start() throws Exception {
		// The gateway must already be listening when a test launches the login screen, because the
		// launch can reach it at once, as startupLanipAskSetsTitleAndAddress shows.
		gateway.start();
	}

	@After
	public void end() {
		host.close();
		gateway.close();
		if (relay != null)
			relay.close();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sends a raw down/up pair at (0,0), with both times zero; it is used for the search and set
	 * buttons, which the tests press through touch events rather than performClick.
	 */
	static void press(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Logs in from the login screen and returns the main screen it opens, or null. */
	static MainActivity login(AppHost host, String user, String psw) {
		LoginActivity login = host.launch(LoginActivity.class);
		type(login, R.id.login_et_user, user);
		type(login, R.id.loginpsw, psw);
		login.findViewById(R.id.loginlogin).performClick();
		// Returns null when no activity start appears within 15 seconds; otherwise follow takes
		// the pending start, and the cast fails if that start was not a MainActivity.
		if (!host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 15000))
			return null;
		return (MainActivity) host.follow(login);
	}

	/**
	 * Polls the latest toast for up to 15 seconds, for toasts that come after a gateway reply
	 * rather than at once.
	 */
	private boolean toast(String text) {
		return host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000);
	}

	@Test
	public void lanLoginCopiesTheGatewayAndOpensTheMainScreen() {
		// Room 1 gets its own picture name before login, so the checks below show that the copy
		// from the gateway keeps it while the room name still comes from the gateway.
		new RoomDAO(host.app).updatePicName(1, "own.png");
		MainActivity main = login(host, "admin", "admin");
		assertNotNull(main);
		assertEquals(1, SystemValue.isLan);
		assertEquals("二楼", new FloorDAO(host.app).Find(2).getName());
		assertEquals("own.png", new RoomDAO(host.app).find(1).getdiyName());
		assertEquals("客厅", new RoomDAO(host.app).find(1).getName());
		// Checks the five letters A, S, T, L and C in order: preference "ver" + i must hold the
		// gateway's version for the i-th letter, so ver0 holds the version for 'A'.
		for (int i = 0; i < 5; i++)
			assertEquals(String.valueOf(gateway.version("ASTLC".charAt(i))), host.prefs().getString("ver" + i, ""));
	}

	@Test
	public void wrongOrEmptyPasswordIsRefused() {
		LoginActivity login = host.launch(LoginActivity.class);
		type(login, R.id.login_et_user, "admin");
		// The first click has no password, so the refusal toast is read at once without waiting;
		// the wrong password below is refused only after the gateway answers, hence toast().
		login.findViewById(R.id.loginlogin).performClick();
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.loginpsw, "nope");
		login.findViewById(R.id.loginlogin).performClick();
		assertTrue(toast("账号或密码出错"));
		// Neither refusal may start another screen.
		assertEquals(null, shadowOf(host.app).peekNextStartedActivity());
	}

	@Test
	public void rememberedLoginIsFilledAndAutoLoginRunsAtTheNextStart() {
		LoginActivity login = host.launch(LoginActivity.class);
		// Ticking remember and auto before the login makes the next launch fill both fields and
		// start the next screen without a click.
		login.findViewById(R.id.login_remember).performClick();
		login.findViewById(R.id.login_auto).performClick();
		type(login, R.id.login_et_user, "admin");
		type(login, R.id.loginpsw, "admin");
		login.findViewById(R.id.loginlogin).performClick();
		assertTrue(host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 15000));
		// Closing the host and clearing the recorded starts means the check at the end sees only a
		// start caused by the second launch.
		host.close();
		shadowOf(host.app).clearNextStartedActivities();
		LoginActivity again = host.launch(LoginActivity.class);
		assertEquals("admin", text(again, R.id.login_et_user));
		assertEquals("admin", text(again, R.id.loginpsw));
		assertTrue(host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 15000));
	}

	@Test
	public void mobileLoginGoesThroughTheCloudRelay() throws Exception {
		relay = new Relay();
		// the relay names an address the app cannot reach directly, so the app wraps its data
		relay.addHost(gateway.hostId(), "127.0.0.1", PORT, "127.0.0.1", PORT + 7);
		relay.start();
		// With HostID stored and network(false) set on the host, login is expected to go through
		// the relay; isLan 0 and an ACCOUNT_ message among the data the relay passed confirm it.
		host.prefs().edit().putString("HostID", gateway.hostId()).commit();
		host.network(false);
		MainActivity main = login(host, "admin", "admin");
		assertNotNull(main);
		assertEquals(0, SystemValue.isLan);
		assertTrue(relay.passed().stream().anyMatch(d -> d.startsWith("ACCOUNT_")));
	}

	@Test
	public void searchFillsTheHostsAndChoosingOneFillsTheFields() {
		LoginActivity login = host.launch(LoginActivity.class);
		// The IP field is emptied before the search; the spinner must then list exactly one host,
		// the running gateway.
		type(login, R.id.loginip, "");
		press(login.findViewById(R.id.loginsearch));
		Spinner hosts = (Spinner) login.findViewById(R.id.loginid);
		assertTrue(host.waitFor(() -> hosts.getAdapter() != null && hosts.getAdapter().getCount() == 1, 5000));
		// The selection listener is called directly with position 0, so the fields are filled from
		// the single entry.
		hosts.getOnItemSelectedListener().onItemSelected(hosts, null, 0, 0);
		assertEquals(gateway.hostId(), text(login, R.id.login_et_id));
		assertEquals("127.0.0.1", text(login, R.id.loginip));
		assertEquals(String.valueOf(PORT), text(login, R.id.loginport));
		assertEquals(Gateway.REMARK, text(login, R.id.login_remark));
	}

	@Test
	public void startupLanipAskSetsTitleAndAddress() {
		host.prefs().edit().putString("HostID", gateway.hostId()).putString("LanIP", "").commit();
		LoginActivity login = host.launch(LoginActivity.class);
		assertTrue(host.waitFor(() -> text(login, R.id.logintv0).equals(Gateway.TITLE), 5000));
		assertEquals("127.0.0.1", host.prefs().getString("LanIP", ""));
	}

	@Test
	public void setButtonSavesTheConnectionSettings() {
		LoginActivity login = host.launch(LoginActivity.class);
		type(login, R.id.login_et_id, "LT99999999999");
		type(login, R.id.loginport, "18890");
		type(login, R.id.login_remark, "车库");
		// Clicking loginrdsb is expected to store AB as "1"; the remark is stored under the host
		// id as its key.
		login.findViewById(R.id.loginrdsb).performClick();
		press(login.findViewById(R.id.loginset));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("LT99999999999", host.prefs().getString("HostID", ""));
		assertEquals("18890", host.prefs().getString("LanPort", ""));
		assertEquals("1", host.prefs().getString("AB", ""));
		assertEquals("车库", host.prefs().getString("LT99999999999", ""));
		// A second press with a short id and an empty port still shows the success toast but must
		// leave HostID as it was.
		type(login, R.id.login_et_id, "LT1");
		type(login, R.id.loginport, "");
		press(login.findViewById(R.id.loginset));
		assertEquals("LT99999999999", host.prefs().getString("HostID", ""));
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void greetingsFromAnotherMachineAreIgnored() throws Exception {
		host.launch(LoginActivity.class);
		// Waits until the service has opened its UDP socket, read by reflection, so the datagrams
		// below are not sent before anything listens.
		assertTrue(host.waitFor(() -> ReflectionHelpers.getField(host.service.get(), "udpsocket") != null, 5000));
		try (DatagramSocket other = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"))) {
			for (String m : new String[] { "LT*HOST*127.0.0.2*" + other.getLocalPort() + "*LT", "hello" })
				other.send(new DatagramPacket(m.getBytes(), m.length(), InetAddress.getByName("127.0.0.1"), 6003));
			other.setSoTimeout(2000);
			DatagramPacket p = new DatagramPacket(new byte[256], 256);
			other.receive(p);
			fail("the app answered " + new String(p.getData(), 0, p.getLength()));
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void screensStillWorkAndCloseWhenTheirPortsAreHeld() throws Exception {
		// Both UDP ports are bound before login, so the screens cannot take them; login must still
		// open the main screen, and end must still close it.
		try (DatagramSocket search = new DatagramSocket(17623); DatagramSocket proof = new DatagramSocket(17723)) {
			MainActivity main = login(host, "admin", "admin");
			assertNotNull(main);
			host.end(main);
		}
	}

	@Test
	public void aCopyCutShortIsAskedAgainAtTheNextLogin() throws Exception {
		gateway.close();
		// The usual gateway is replaced by one whose TCP port is shifted by 10, and a plain
		// ServerSocket takes Gateway.TCP_PORT and closes every connection it accepts, so each copy
		// is cut short; copies counts them. Closing the ServerSocket at the end of the try makes
		// accept throw, which ends the thread.
		Gateway other = new Gateway(PORT, Gateway.HOST_ID, Gateway.SEARCH_PORT, Gateway.TCP_PORT + 10);
		other.start();
		AtomicInteger copies = new AtomicInteger();
		try (ServerSocket tcp = new ServerSocket(Gateway.TCP_PORT, 5, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> { // the gateway goes away in the middle of each copy
				try {
					while (true) {
						tcp.accept().close();
						copies.incrementAndGet();
					}
				} catch (IOException ended) {
				}
			}).start();
			LoginActivity login = host.launch(LoginActivity.class);
			type(login, R.id.login_et_user, "admin");
			type(login, R.id.loginpsw, "admin");
			login.findViewById(R.id.loginlogin).performClick();
			assertTrue(host.waitFor(() -> copies.get() == 1, 10000));
			// Advances the main looper 11 seconds so delayed work posted by the login runs, after
			// which the failure toast is expected.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
			assertTrue(toast("登录失败"));
			login.findViewById(R.id.loginlogin).performClick();
			// The second login must open a new connection, so a count of 2 shows the cut-short
			// copy was not taken as complete.
			assertTrue(host.waitFor(() -> copies.get() == 2, 10000));
		} finally {
			other.close();
		}
	}

	@Test
	public void hostsGridChoosesAGatewayAndItsDatabase() {
		// ishosts "1" and a hoststr taken from field 7 (the eighth) of the gateway's 'A' table
		// split on '@' make the screen open its host grid.
		host.prefs().edit().putString("ishosts", "1").putString("hoststr", gateway.table('A').split("@")[7]).commit();
		LoginActivity login = host.launch(LoginActivity.class); // the screen's window focus opens the grid
		GridView grid = (GridView) shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(R.id.hostsview_gv);
		assertEquals(2, grid.getAdapter().getCount());
		// Choosing position 1, the second of the two hosts, must fill that host's id and store its
		// port PORT + 1 and its database name.
		grid.performItemClick(null, 1, 1);
		assertEquals("LT20240501002", text(login, R.id.login_et_id));
		assertEquals(String.valueOf(PORT + 1), host.prefs().getString("LanPort", ""));
		assertEquals("smart2.db", host.prefs().getString("dbName", ""));
	}
}

/*
 * Robolectric tests that log in against a local Gateway on PORT and drive the main screen's show
 * settings, system settings, background service, host check and back-key dialog. They check saved
 * preferences, SystemValue statics, DAO rows, notifications and activity state. JUnit builds a new
 * instance for each test, so every test gets its own AppHost and Gateway: start() opens the
 * gateway's sockets and end() closes whatever host, gateway and check the fields hold at the end.
 * Tests that restart the host or the gateway therefore assign the new object back to its field.
 * The helpers read the long-press menu's captions, the show-set ticks and the latest toast.
 */
package cn.elvivik.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.elvivik.smart.AppHost;
import cn.elvivik.smart.dao.LinkageDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.TimerDAO;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;
import standin.HostCheck;

/** J16 show settings, J17 system settings, J21 the background service, J22 the host check, J23 leaving. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {
	/**
	 * The AppHost and the Gateway are both built on this one port, and the reconnect test rebuilds
	 * the gateway on it again.
	 */
	static final int PORT = 18889;
	private AppHost host = new AppHost(PORT);
	private Gateway gateway = new Gateway(PORT);
	/**
	 * Only the host-check test creates this, so it stays null elsewhere and end() must test it
	 * before closing.
	 */
	private HostCheck check;

	@Before
	public void start() throws Exception {
		gateway.start();
	}

	@After
	public void end() {
		host.close();
		gateway.close();
		if (check != null)
			check.close();
	}

	/**
	 * Fails the test at once when LoginTest.login gives null, so no later step runs on a missing
	 * activity.
	 */
	private MainActivity login() {
		MainActivity main = LoginTest.login(host, "admin", "admin");
		assertNotNull(main);
		return main;
	}

	/** The background's context menu, as a long press opens it; returns its item captions. */
	private AlertDialog menu(MainActivity main) {
		// The long press must be consumed before idling lets the menu show; the dialog is then
		// taken as Robolectric's latest alert dialog.
		assertTrue(main.findViewById(R.id.relat).performLongClick());
		host.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Joins each adapter item's string form, each followed by a space (items "A" and "B" give "A B
	 * "), so callers match captions with contains.
	 */
	private static String items(AlertDialog d) {
		ListView l = d.getListView();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s.append(l.getAdapter().getItem(i)).append(' ');
		return s.toString();
	}

	private static CheckBox row(ListView list, int i) {
		// Asks the adapter for a new row with no recycled view, so the checkbox reflects the
		// adapter's current state each time it is read.
		return (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.showset_item_checkbox);
	}

	/**
	 * One character per row, "1" for ticked; the eight show-set rows give strings such as
	 * "00100100".
	 */
	private static String ticks(ListView list) {
		String s = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			s += row(list, i).isChecked() ? "1" : "0";
		return s;
	}

	private String toast() {
		host.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The long-press menu must list the show-settings caption, and five presses on the background
	 * open ShowSetActivity. Select-all, clear and two ticks are then saved with OK and must take
	 * effect on a fresh main screen.
	 */
	@Test
	public void fiveTapsChooseWhatTheMainScreenHides() {
		MainActivity main = login();
		AlertDialog menu = menu(main);
		assertTrue(items(menu).contains("显示设置")); // right 1
		menu.dismiss();
		// The five presses go out back to back, with a single idle afterwards.
		for (int i = 0; i < 5; i++)
			LoginTest.press(main.findViewById(R.id.relat));
		host.idle();
		// host.follow takes the activity the main screen started, cast here to the show-set
		// screen.
		ShowSetActivity set = (ShowSetActivity) host.follow(main);
		ListView list = (ListView) set.findViewById(R.id.showset_listview);
		set.findViewById(R.id.showset_all).performClick();
		assertEquals("11111111", ticks(list));
		set.findViewById(R.id.showset_clear).performClick();
		assertEquals("00000000", ticks(list));
		row(list, 0).performClick(); // 一楼/客厅
		row(list, 4).performClick(); // 情景界面
		set.findViewById(R.id.showset_ok).performClick();
		assertTrue(set.isFinishing());
		// The saved value has one "id*flag#" per row: rows 0 to 3 carry ids 1 to 4 and rows 4 to 7
		// carry 1000 to 1003, so ticking rows 0 and 4 gives 1*1 and 1000*1 and leaves every other
		// flag at 0.
		assertEquals("1*1#2*0#3*0#4*0#1000*1#1001*0#1002*0#1003*0#", host.prefs().getString("ShowSet", ""));
		host.end(set);
		host.end(main);

		// A new MainActivity reads the saved value, so room 1 is left out of the room grid and the
		// scene button answers with a toast. The camera button was not ticked and still opens a
		// popup.
		MainActivity next = host.launch(MainActivity.class);
		ViewGroup bar = (ViewGroup) next.findViewById(R.id.linearsel);
		bar.getChildAt(0).performClick(); // 房间
		PopupWindow rooms = shadowOf(host.app).getLatestPopupWindow();
		AdapterView<?> grid = (AdapterView<?>) rooms.getContentView().findViewById(R.id.gridroom);
		assertEquals(1, grid.getAdapter().getCount());
		rooms.dismiss();
		bar.getChildAt(1).performClick(); // 情景
		assertTrue(ShadowToast.showedToast("已设定为不显示")); // 内网登录 may follow it
		bar.getChildAt(2).performClick(); // 摄像头
		assertTrue(shadowOf(host.app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void savedShowSetTicksItsRowsAndHidesItsRooms() {
		host.end(login());
		// any flag but "0" hides; ids missing from the value show
		host.prefs().edit().putString("ShowSet", "3*2#4*0#1001*1#").commit();
		// The value "3*2#4*0#1001*1#" ticks row 2 (id 3, flag 2) and row 5 (id 1001), while id 4
		// with flag 0 and the absent ids stay unticked, which gives 00100100.
		ShowSetActivity set = host.launch(ShowSetActivity.class);
		assertEquals("00100100", ticks((ListView) set.findViewById(R.id.showset_listview)));
		RoomDAO dao = new RoomDAO(host.app);
		// With room 3 hidden, the lookup for 2 returns only room 4 and the lookup for 0 returns 1,
		// 2 and 4. Room 4, whose flag is 0, appears in both.
		assertEquals("4", dao.getScrolldataEX(2).stream().map(r -> "" + r.getID()).collect(Collectors.joining(",")));
		assertEquals("1,2,4", dao.getScrolldataEX(0).stream().map(r -> "" + r.getID()).collect(Collectors.joining(",")));
		dao.closedb();
	}

	@Test
	public void systemSettingsAreSavedAndUsedAtTheNextStart() {
		MainActivity main = login();
		AlertDialog d = menu(main);
		// Menu item 5 opens the system-settings popup, which is read as the latest popup window.
		d.getListView().performItemClick(null, 5, 5);
		host.idle();
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View v = popup.getContentView();
		v.findViewById(R.id.sysset_white).performClick();
		AdapterView<?> down = (AdapterView<?>) v.findViewById(R.id.sysset_sp_colordown);
		// The spinner listeners are called directly at positions 2 and 5, as a user's choice would
		// call them; the asserts below expect the names 红色 and 绿色 to be stored.
		down.getOnItemSelectedListener().onItemSelected(down, null, 2, 2);
		AdapterView<?> mid = (AdapterView<?>) v.findViewById(R.id.sysset_sp_colcormiddle);
		mid.getOnItemSelectedListener().onItemSelected(mid, null, 5, 5);
		// One click on each checkbox turns it on. That stores "1" under Landscape, smartbar, ispad
		// and ishosts and "ON" under autologin, so a second pass of clicks would undo them.
		for (int id : new int[] { R.id.sysset_ck_login, R.id.sysset_ck_landscape, R.id.sysset_ck_smartbar, R.id.sysset_ck_ispad, R.id.sysset_ck_hosts })
			v.findViewById(id).performClick();
		assertEquals("1", host.prefs().getString("Theme", ""));
		assertEquals("红色", host.prefs().getString("DownColor", ""));
		assertEquals("绿色", host.prefs().getString("MidColor", ""));
		for (String key : new String[] { "Landscape", "smartbar", "ispad", "ishosts" })
			assertEquals(key, "1", host.prefs().getString(key, ""));
		assertEquals("ON", host.prefs().getString("autologin", ""));

		// the next start: a new process reads them back
		host.close();
		host = new AppHost(PORT);
		MainActivity next = login();
		assertEquals("ON", host.prefs().getString("autologin", ""));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, next.getRequestedOrientation());
		assertNull(next.findViewById(R.id.hscrollview2)); // the landscape layout mainh
		// The stored colour names come back as Color.RED and Color.GREEN, the same mapping the
		// colour test below checks.
		assertEquals(1, SystemValue.Theme);
		assertEquals(Color.RED, SystemValue.Downcolor);
		assertEquals(Color.GREEN, SystemValue.Midcolor);
		assertEquals(1, SystemValue.SmartBar);
		assertEquals("1", SystemValue.ispad);
		assertEquals("1", SystemValue.isHosts);
	}

	@Test
	public void colourNamesGiveTheirColoursAndOthersWhite() {
		// Each name is checked against the colour at the same index; the tenth name expects WHITE
		// rather than a colour of its own.
		String[] names = { "白色", "黑色", "红色", "青色", "黄色", "绿色", "蓝色", "灰色", "紫色", "橙色" };
		int[] colours = { Color.WHITE, Color.BLACK, Color.RED, Color.CYAN, Color.YELLOW, Color.GREEN, Color.BLUE, Color.GRAY,
				Color.MAGENTA, Color.WHITE };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], colours[i], SystemValue.GetColor(names[i]));
	}

	@Test
	public void serviceAnswersTheTimeStoresStatesAndRaisesAlarms() {
		login();
		// askTime sends GET_UNIXTIME to the address the app last used, and the gateway parses the
		// app's hex answer into appTime, which stays -1 until then.
		gateway.askTime();
		assertTrue(host.waitFor(() -> gateway.appTime() > 0, 5000));
		// The app's answer must be within 10 seconds of the local clock, taken as epoch seconds in
		// UTC.
		assertTrue(Math.abs(gateway.appTime() - LocalDateTime.now().toEpochSecond(ZoneOffset.UTC)) < 10);

		// These reports turn on timer 2 and linkage 3, and the app must write them to its tables,
		// which the DAO helpers below poll.
		gateway.report("ST_0002_01");
		gateway.report("SL_0003_01");
		assertTrue(host.waitFor(() -> "1".equals(timerStatus(2)) && linkageStatus(3) == 1, 5000));

		gateway.alarm("门磁报警");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.waitFor(() -> shadowOf(nm).getNotification(11) != null, 5000)); // the first alarm's id
		Notification n = shadowOf(nm).getNotification(11);
		// The notification text is the alarm text followed by a fixed warning phrase, not the raw
		// ALARM_ report.
		assertEquals("门磁报警,请注意是否小偷入户", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(host.waitFor(() -> SystemValue.mp != null && SystemValue.mp.isPlaying(), 5000));
	}

	/**
	 * Opens a DAO, reads one row and closes it again on each poll; a missing id would throw here,
	 * because getStatus is called on the result of find.
	 */
	private String timerStatus(int id) {
		TimerDAO dao = new TimerDAO(host.app);
		String s = dao.find(id).getStatus();
		dao.closedb();
		return s;
	}

	private int linkageStatus(int id) {
		LinkageDAO dao = new LinkageDAO(host.app);
		int s = dao.find(id).getStatus();
		dao.closedb();
		return s;
	}

	@Test
	public void unansweredHeartbeatsOrANetworkChangeMakeTheServiceReconnect() throws Exception {
		login();
		// A condition that is never true makes waitFor run for its full 500 ms, so this acts as a
		// plain pause after login.
		host.waitFor(() -> false, 500);
		// Once the gateway is closed, nothing answers the service's heartbeats.
		gateway.close();
		for (int i = 0; i < 3; i++) // three heartbeats, none answered
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(host.waitFor(() -> SystemValue.isLan == 0, 5000));
		// The new gateway reuses PORT and is stored in the field, so end() closes this one rather
		// than the closed one.
		gateway = new Gateway(PORT);
		gateway.start();
		assertTrue(host.waitFor(() -> SystemValue.isLan == 1, 8000)); // LANCONNECT reached it: LA/ came back

		// Turning the network off and on again must also drop isLan to 0 and then bring it back to
		// 1, with no gateway restart.
		host.network(false);
		assertTrue(host.waitFor(() -> SystemValue.isLan == 0, 5000));
		host.network(true);
		assertTrue(host.waitFor(() -> SystemValue.isLan == 1, 8000));
	}

	@Test
	public void refusedHostCheckShowsTheErrorAndClosesTheMainScreen() throws Exception {
		// The HostCheck is started and kept in the field before login, so end() closes it.
		check = new HostCheck();
		check.start();
		// The host id is stored before login, and the check must later receive exactly that id.
		host.prefs().edit().putString("HostID", gateway.hostId()).commit();
		MainActivity main = login();
		assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("验证出错,软件将退出!", shadowOf(d).getMessage().toString());
		assertEquals(gateway.hostId(), check.lastHostId());
		// The error dialog leaves the main screen open; only its positive button finishes it.
		assertFalse(main.isFinishing());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backKeyAsksToExitOrHide() {
		MainActivity main = login();
		back(main);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出系统吗?", shadowOf(d).getMessage().toString());
		assertFalse(main.isFinishing());
		// The negative button only moves the task to the back, while the positive button on a
		// second back press finishes the activity.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.idle();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
		back(main);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertTrue(main.isFinishing());
	}

	private void back(MainActivity main) {
		// Sends a full press, down then up, and idles so the exit dialog is showing before the
		// caller reads it.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.idle();
	}
}

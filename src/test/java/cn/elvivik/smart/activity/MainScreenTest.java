/*
 * Robolectric tests of MainActivity's buttons, controls, popups and report handling, run after
 * logging in through LoginTest.login against a Gateway on LoginTest.PORT. Each test logs in with
 * login, which can preset the room and device to open on. The helpers find views by class and name
 * (child, action, control), touch a button's picture as a finger would (press), and move between
 * rooms, devices and grid items (room, device, item). Results are read from the gateway's recorded
 * state, toasts, dialogs, pictures and captions. MainActivity.ISstudy is static, so start and end
 * reset it to 0 to keep learning mode from leaking into the next test.
 */
package cn.elvivik.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elvivik.smart.AppHost;
import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.DBOpenHelper;
import cn.elvivik.smart.tools.MyACbox;
import cn.elvivik.smart.tools.MyButton;
import cn.elvivik.smart.tools.MySeekBar;
import cn.elvivik.smart3.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;

/** The main screen (J7-J11) against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * New for each test and on the same port as LoginTest, so LoginTest.login works unchanged
	 * against this gateway.
	 */
	private final AppHost host = new AppHost(LoginTest.PORT);
	private final Gateway gateway = new Gateway(LoginTest.PORT);

	@Before
	public void start() throws Exception {
		MainActivity.ISstudy = 0;
		gateway.start();
	}

	@After
	public void end() {
		host.close();
		gateway.close();
		MainActivity.ISstudy = 0;
	}

	/** Logs in; room and device, when given, are the ones the screen was left on last time. */
	private MainActivity login(String user, int room, int device) {
		// The ids are stored as strings in LastRoomid and LastDeviceid; a room of 0 leaves these
		// preferences as they are.
		if (room > 0)
			host.prefs().edit().putString("LastRoomid", "" + room).putString("LastDeviceid", "" + device).commit();
		MainActivity main = LoginTest.login(host, user, user);
		assertNotNull(main);
		// Waits up to 10 seconds for swsRetrun to equal 1 before any test touches the screen;
		// ShadowToast.reset then drops toasts from the login so later checks see only their own.
		assertTrue(host.waitFor(() -> main.swsRetrun == 1, 10000));
		ShadowToast.reset();
		return main;
	}

	private boolean until(BooleanSupplier c) {
		return host.waitFor(c, 5000);
	}

	private boolean toast(String text) {
		// showedToast matches any toast shown since the last reset, not only the latest one.
		return until(() -> ShadowToast.showedToast(text));
	}

	/**
	 * Scans only the direct children of g. A null text accepts the first child of class cls;
	 * otherwise a child matches by getName or Getmytext. The cast to MyButton runs only when text
	 * is non-null, so named lookups need cls to be MyButton or a subclass, while control passes
	 * null for other classes. Null means no match.
	 */
	private static <T extends View> T child(ViewGroup g, Class<T> cls, String text) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (cls.isInstance(v) && (text == null || text.equals(((MyButton) v).getName()) || text.equals(((MyButton) v).Getmytext())))
				return cls.cast(v);
		}
		return null;
	}

	private static MyButton action(MainActivity main, String name) {
		return child((ViewGroup) main.findViewById(R.id.mainlayout), MyButton.class, name);
	}

	private static <T extends View> T control(MainActivity main, Class<T> cls) {
		return child((ViewGroup) main.findViewById(R.id.mainlayout), cls, null);
	}

	private static int picture(MainActivity main, String name) {
		// Gives the resource id the picture's background was built from, so tests can compare it
		// with ids such as R.drawable.lamp_off.
		return shadowOf(action(main, name).findViewById(R.id.myimage).getBackground()).getCreatedFromResId();
	}

	private static String caption(MainActivity main, String name) {
		return ((TextView) action(main, name).findViewById(R.id.myimage)).getText().toString();
	}

	/** Touches the middle of the button's picture, as a finger does. */
	private void press(MyButton b) {
		View image = b.findViewById(R.id.myimage);
		// The picture must be laid out before its size and position mean anything.
		assertTrue(host.waitFor(() -> image.getWidth() > 0, 2000));
		int[] at = new int[2], from = new int[2];
		image.getLocationInWindow(at);
		b.getLocationInWindow(from);
		// The events go to b, so the picture's window position is made relative to b and its
		// centre is added. For example, a picture at window x 120 inside a button at 100, with
		// width 40, gives x = 20 + 20 = 40.
		float x = at[0] - from[0] + image.getWidth() / 2, y = at[1] - from[1] + image.getHeight() / 2;
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	private void device(MainActivity main, String name) {
		press(child((ViewGroup) main.findViewById(R.id.lineardevice), MyButton.class, name));
		// Lets work posted by the device switch run before the test reads the new controls.
		host.idle();
	}

	/** Opens the rooms popup from the bottom bar, picks the floor and taps the room. */
	private void room(MainActivity main, String floor, String room) {
		((ViewGroup) main.findViewById(R.id.linearsel)).getChildAt(0).performClick();
		// The popup is taken from main's popuproom field once the first child of linearsel has
		// been clicked.
		View popup = main.popuproom.getContentView();
		press(child((ViewGroup) popup.findViewById(R.id.floorlayout), MyButton.class, floor));
		item((AdapterView<?>) popup.findViewById(R.id.gridroom), room, false);
	}

	/** Taps or long-presses the grid item showing this title. */
	private static void item(AdapterView<?> grid, String title, boolean longPress) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Builds each item view through the adapter instead of reading the grid's children;
			// room items carry their title in roomtext and other items in gvtext.
			View v = grid.getAdapter().getView(i, null, grid);
			TextView t = v.findViewById(R.id.roomtext) != null ? v.findViewById(R.id.roomtext) : v.findViewById(R.id.gvtext);
			if (!title.equals(t.getText().toString()))
				continue;
			if (longPress)
				grid.getOnItemLongClickListener().onItemLongClick(grid, v, i, i);
			else
				grid.performItemClick(v, i, i);
			return;
		}
		// No item with that title is a test failure, not a silent skip.
		throw new AssertionError("no " + title);
	}

	private static String fields(MyACbox box) {
		StringBuilder b = new StringBuilder();
		// Joins the six fields in this order, each followed by '/', so the result always ends with
		// a slash; six empty fields give "//////".
		for (int id : new int[] { R.id.acbox_target, R.id.acbox_tmp, R.id.acbox_water, R.id.acbox_mode, R.id.acbox_speed, R.id.acbox_light })
			b.append(((TextView) box.findViewById(id)).getText()).append('/');
		return b.toString();
	}

	private static String climateReport(int target) {
		// The target times ten is written as four hex digits, so 26 becomes 260, written 0104; the
		// fixed 250 is written 00fa and shows as 25 in the box, as the test with 32 expects.
		return String.format("S485_01040c01000002%04x0000%04x00000000", target * 10, 250);
	}

	@Test
	public void pressingAnActionSendsItsCommand() {
		MainActivity main = login("admin", 0, 0);
		assertEquals("一楼/客厅/灯光", LoginTest.text(main, R.id.main_tv_showtitle));
		// With room and device 0 the screen opens on the title checked above, and each press of
		// the lamp flips both the gateway's state and the picture between lamp_off and lamp_ony.
		assertEquals(R.drawable.lamp_off, picture(main, "吊灯"));
		press(action(main, "吊灯"));
		assertTrue(until(() -> gateway.isOn(Gateway.LAMP) && picture(main, "吊灯") == R.drawable.lamp_ony));
		press(action(main, "吊灯"));
		assertTrue(until(() -> !gateway.isOn(Gateway.LAMP) && picture(main, "吊灯") == R.drawable.lamp_off));
		device(main, "空调");
		assertEquals("一楼/客厅/空调", LoginTest.text(main, R.id.main_tv_showtitle));
		press(action(main, "开机"));
		assertTrue(toast("通讯成功"));
		assertTrue(gateway.climateOn());
	}

	@Test
	public void aQuestionMarkActionAsksForThePasswordFirst() {
		MainActivity main = login("admin", 0, 0);
		room(main, "二楼", "书房");
		device(main, "电视");
		// An action whose name ends in '?' must open popupPsw first; login uses the user name as
		// the password, so "admin" is the right one here.
		press(action(main, "关机?"));
		assertTrue(main.popupPsw.isShowing());
		View popup = main.popupPsw.getContentView();
		((TextView) popup.findViewById(R.id.inpassword__et1)).setText("nope");
		popup.findViewById(R.id.inpassword__ok).performClick();
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(main.popupPsw.isShowing());
		((TextView) popup.findViewById(R.id.inpassword__et1)).setText("admin");
		popup.findViewById(R.id.inpassword__ok).performClick();
		assertFalse(main.popupPsw.isShowing());
		assertTrue(toast("通讯成功"));
	}

	@Test
	public void rightsBlockADeviceAndAnEmptyRoomSaysSo() {
		MainActivity main = login("guest", 0, 0);
		room(main, "二楼", "浴室");
		// An empty room shows its toast at once, without a gateway round trip.
		assertEquals("该房间没有设备", ShadowToast.getTextOfLatestToast());
		room(main, "二楼", "书房");
		device(main, "电视");
		press(action(main, "开机"));
		// guest may not use this action, but the refresh below on another device is allowed.
		assertEquals("无操作权限", ShadowToast.getTextOfLatestToast());
		device(main, "温湿度");
		ShadowToast.reset();
		press(action(main, "刷新"));
		assertTrue(toast("通讯成功"));
	}

	@Test
	public void aRightNamesOneDeviceNotTheOnesWhoseIdsBeginWithIt() {
		host.prefs().edit().putString("HostID", gateway.hostId()).commit(); // copied once
		login("guest", 0, 0);
		host.close();
		// After the first login the host is closed and guest's Rstr in tb_account is replaced
		// directly; the second login opens room 3, device 5, whose action must then be allowed.
		SQLiteDatabase db = new DBOpenHelper(host.app).getWritableDatabase();
		db.execSQL("update tb_account set Rstr='TI-D50' where name='guest'");
		db.close();
		MainActivity main = login("guest", 3, 5);
		press(action(main, "开机"));
		assertTrue(toast("通讯成功"));
	}

	@Test
	public void aClimateReportBeforeAnyClimateBoxShowsIsPassedOver() {
		MainActivity main = login("admin", 3, 5);
		gateway.report(climateReport(26));
		// The condition never holds, so this only lets a second pass while the report is handled;
		// its result is ignored.
		host.waitFor(() -> false, 1000);
		press(action(main, "开机"));
		assertTrue(toast("通讯成功"));
	}

	@Test
	public void climateBoxStepsItsTargetAndASliderSendsItsValue() {
		MainActivity main = login("admin", 0, 0);
		SeekBar bar = control(main, MySeekBar.class).myseek;
		assertTrue(until(() -> bar.getWidth() > 0));
		long t = SystemClock.uptimeMillis();
		// Uses the current uptime for both events and touches the middle of the bar; the progress
		// must move above 0, and the gateway's DIMMER value must come to equal it.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2, 1, 0));
		assertTrue(bar.getProgress() > 0);
		assertTrue(until(() -> gateway.slider(Gateway.DIMMER) == bar.getProgress()));

		device(main, "空调");
		MyACbox box = control(main, MyACbox.class);
		// The box starts at 24; add and dec step by 1, and each step is sent to the gateway and
		// saved as the climate action's data.
		assertTrue(fields(box).startsWith("24/"));
		box.findViewById(R.id.acbox_add).performClick();
		assertTrue(fields(box).startsWith("25/"));
		assertTrue(until(() -> gateway.climateTarget() == 25));
		assertEquals("25", new ActionDAO(host.app).Find(Gateway.CLIMATE).getdata());
		box.findViewById(R.id.acbox_dec).performClick();
		assertTrue(until(() -> gateway.climateTarget() == 24));
	}

	@Test
	public void climateBoxKeepsItsRangeAndShowsEachReportForm() {
		MainActivity main = login("admin", 1, 2);
		MyACbox box = control(main, MyACbox.class);
		View add = box.findViewById(R.id.acbox_add), dec = box.findViewById(R.id.acbox_dec);
		// Reported targets of 32 and 16 set the box without sending anything; a step past either
		// end leaves both the box and the gateway unchanged, so the gateway still holds 24.
		gateway.report(climateReport(32));
		assertTrue(until(() -> fields(box).startsWith("32/25/关/制冷/速1/")));
		add.performClick();
		assertTrue(fields(box).startsWith("32/"));
		gateway.report(climateReport(16));
		assertTrue(until(() -> fields(box).startsWith("16/")));
		dec.performClick();
		assertTrue(fields(box).startsWith("16/"));
		assertEquals(24, gateway.climateTarget());
		// below the range a step starts from 16
		gateway.report(climateReport(10));
		assertTrue(until(() -> fields(box).startsWith("10/")));
		add.performClick();
		assertTrue(fields(box).startsWith("17/"));
		assertTrue(until(() -> gateway.climateTarget() == 17));

		// Each of these three report forms must rewrite the six fields to exactly the joined text
		// given; only the last one fills the light field.
		gateway.report("S485_594c000000100c00340000170000" + "00");
		assertTrue(until(() -> fields(box).equals("26/23/开/开机/故障//")));
		gateway.report("S485_7e001105" + "1a15" + "00000000" + "0061" + "2" + "00000000000000000" + "0d");
		assertTrue(until(() -> fields(box).equals("26/21/关/制热/速2//")));
		gateway.report("HS_2_0011_01052d64000000000000");
		assertTrue(until(() -> fields(box).equals("26/-5/45/制热/速2/100/")));
	}

	@Test
	public void reportsBlinkTheLockPromptAndLightAndShowValues() {
		MainActivity main = login("admin", 2, 3);
		assertEquals("一楼/主卧/门禁", LoginTest.text(main, R.id.main_tv_showtitle));
		gateway.openLock();
		// The lock button must go invisible and then visible again after the gateway opens the
		// lock.
		assertTrue(until(() -> action(main, "开锁").getVisibility() == View.INVISIBLE));
		assertTrue(until(() -> action(main, "开锁").getVisibility() == View.VISIBLE));

		gateway.ringDoorbell();
		assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("有人按门铃", shadowOf(prompt).getMessage().toString());
		// This prompt is dismissed so that the check at the end can tell whether a new one
		// appeared.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		gateway.reportDoorLight(true);
		assertTrue(until(() -> picture(main, "门灯") == R.drawable.lamp_ony));
		gateway.reportDoorLight(false);
		assertTrue(until(() -> picture(main, "门灯") == R.drawable.lamp_off));

		// the polled action asks for the reading and the rule of 温湿度 shows it
		room(main, "二楼", "书房");
		assertTrue(until(() -> caption(main, "温度").equals("25.0") && caption(main, "湿度").equals("60.0")));
		// the doorbell rule is 门禁's: here it prompts nothing
		gateway.ringDoorbell();
		gateway.setSensor(21.5, 40);
		gateway.reportSensor();
		assertTrue(until(() -> caption(main, "温度").equals("21.5") && caption(main, "湿度").equals("40.0")));
		// The earlier prompt was dismissed, so a latest dialog that is not showing means the later
		// ring opened none.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fedback485RulesReadTheirFields() {
		MainActivity main = login("admin", 2, 3);
		SQLiteDatabase db = new DBOpenHelper(host.app).getWritableDatabase();
		String sql = "insert into Fedback485 (data,content,type,linkid,formula,temp) values (?,?,?,?,?,'0')";
		// Each rule's data prefix selects the reports it reads: 0301 reports switch the 门灯
		// picture, and 0904 reports set its caption.
		db.execSQL(sql, new Object[] { "0301", "门灯", "开关状态", 3, "1_3_1_3_0_1_01" });
		db.execSQL(sql, new Object[] { "0904", "门灯", "数值显示", 3, "2_3_1_4_5_100_0" });
		db.close();
		gateway.report("S485_030101");
		assertTrue(until(() -> picture(main, "门灯") == R.drawable.lamp_ony));
		gateway.report("S485_030100");
		assertTrue(until(() -> picture(main, "门灯") == R.drawable.lamp_off));
		gateway.report("S485_090404d2");
		assertTrue(until(() -> caption(main, "门灯").equals("12.39")));
		// a reading of the wrong length changes nothing
		gateway.report("S485_09040004d2");
		// This report serves as a marker: once its picture shows, the report before it has been
		// handled, so the unchanged caption is meaningful.
		gateway.report("S485_030101");
		assertTrue(until(() -> picture(main, "门灯") == R.drawable.lamp_ony));
		assertEquals("12.39", caption(main, "门灯"));
	}

	@Test
	public void learningModeSendsStudyUntilItsExitButton() {
		MainActivity main = login("admin", 0, 0);
		// A long press on relat opens a menu dialog; the learning item is found by its label, not
		// by its position.
		assertTrue(main.findViewById(R.id.relat).performLongClick());
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals("学习状态"))
				menu.performItemClick(null, i, i);
		host.idle();
		View exit = main.findViewById(R.id.main_bt_exitstudy);
		assertEquals(View.VISIBLE, exit.getVisibility());
		press(action(main, "吊灯"));
		assertTrue(toast("通讯成功"));
		device(main, "空调");
		ShadowToast.reset();
		control(main, MyACbox.class).findViewById(R.id.acbox_add).performClick();
		assertTrue(toast("通讯成功"));
		// In learning mode both sends report success, yet the gateway's lamp stays off and its
		// target stays 24.
		assertFalse(gateway.isOn(Gateway.LAMP));
		assertEquals(24, gateway.climateTarget());

		// The exit button hides itself, and normal sending resumes for the next action.
		exit.performClick();
		assertEquals(View.GONE, exit.getVisibility());
		press(action(main, "开机"));
		assertTrue(until(gateway::climateOn));
	}

	@Test
	public void aSceneRunsOnTapAndOpensItsEditorOnLongPress() {
		MainActivity main = login("admin", 0, 0);
		((ViewGroup) main.findViewById(R.id.linearsel)).getChildAt(1).performClick();
		assertTrue(main.popupsence.isShowing());
		AdapterView<?> grid = (AdapterView<?>) main.popupsence.getContentView().findViewById(R.id.gridsence);
		item(grid, "回家模式", false);
		assertTrue(toast("通讯成功"));
		assertTrue(until(() -> picture(main, "吊灯") == R.drawable.lamp_ony && picture(main, "筒灯") == R.drawable.lamp_ony));
		// the scene also set the slider: the device asks for it again
		device(main, "灯光");
		assertTrue(until(() -> control(main, MySeekBar.class).getValue().equals("50")));

		// A long press opens SenceActivity instead of running the scene, with the scene's ID 3 in
		// the intent.
		item(grid, "影院模式", true);
		SenceActivity editor = (SenceActivity) host.follow(main);
		assertEquals(3, editor.getIntent().getIntExtra("ID", 0));
	}
}

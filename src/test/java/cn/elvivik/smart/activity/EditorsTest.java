/*
 * Checks what the scene, timer, security and voice screens write to the local database, to the
 * preferences, and to the gateway or the voice server. Before each test the Gateway and
 * VoiceServer start, HostID is set to the gateway's id and the login runs; after each test all
 * three are closed. Helpers open a screen by its bar id and follow the activity it starts, act on
 * the latest popup window and dialog, and read tick states as strings of 0s and 1s. An upload
 * counts as done only once the gateway's table version and the saved ver1 or ver2 preference
 * agree.
 */
package cn.elvivik.smart.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.elvivik.smart.AppHost;
import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.LinkageDAO;
import cn.elvivik.smart.dao.SenceDAO;
import cn.elvivik.smart.dao.Tb_floor;
import cn.elvivik.smart.dao.Tb_voice;
import cn.elvivik.smart.dao.TimerDAO;
import cn.elvivik.smart.dao.VoiceDAO;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;
import standin.VoiceServer;

/** The editors that upload (J12-J15), run from the main screen after a LAN login as admin. */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
	private final AppHost host = new AppHost(LoginTest.PORT);
	private final Gateway gateway = new Gateway(LoginTest.PORT);
	private final VoiceServer voice = new VoiceServer();
	private MainActivity main;

	@Before
	public void start() throws Exception {
		gateway.start();
		voice.start();
		// HostID must hold the gateway's id before login, since the voice server's records and
		// heads are read back under that id.
		host.prefs().edit().putString("HostID", gateway.hostId()).commit();
		main = LoginTest.login(host, "admin", "admin");
		assertNotNull(main);
	}

	@After
	public void end() {
		host.close();
		gateway.close();
		voice.close();
	}

	private boolean waitFor(BooleanSupplier cond) {
		return host.waitFor(cond, 10000);
	}

	private boolean toast(String text) {
		// Only the latest toast is compared, so a later toast hides an earlier match.
		return waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The view the popup shown last holds. */
	private View popup() {
		// No wait here: the caller must already have opened the popup.
		return shadowOf(host.app).getLatestPopupWindow().getContentView();
	}

	private static void longPress(AdapterView<?> list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private void choose(View root, int spinner, int position) {
		((Spinner) root.findViewById(spinner)).setSelection(position);
		host.idle();
	}

	private static String item(View list, int position) {
		// String.valueOf turns a null item into the text null instead of throwing.
		return String.valueOf(((ListView) list).getAdapter().getItem(position));
	}

	/** Types a value into the scene editor's input box and confirms it. */
	private void input(String value) {
		View box = popup();
		((TextView) box.findViewById(R.id.inputbox_et1)).setText(value);
		box.findViewById(R.id.inputbox_ok).performClick();
	}

	/** Taps a button of the main screen's bottom bar (100 rooms .. 105 voice). */
	private void bar(int id) {
		main.findViewById(R.id.linearsel).findViewById(id).performClick();
	}

	private Activity open(int id) {
		bar(id);
		return host.follow(main);
	}

	private SenceActivity openScene(int position) {
		bar(101);
		longPress((GridView) popup().findViewById(R.id.gridsence), position);
		return (SenceActivity) host.follow(main);
	}

	private static void menu(SenceActivity editor, int position, int op) {
		longPress((ListView) editor.findViewById(R.id.senceedit_lv1), position);
		// The long-press registers the step for the context menu, then the item Menu.FIRST plus op
		// is delivered straight to the editor.
		editor.onContextItemSelected(new RoboMenuItem(Menu.FIRST + op));
	}

	/** The gateway keeps the table at this version, and the app has saved that version. */
	private boolean uploaded(char table, int version) {
		// The scene table S is tracked in ver1 and any other table, such as the timers' T, in
		// ver2; both the gateway and the app must reach the version.
		String key = table == 'S' ? "ver1" : "ver2";
		return waitFor(() -> gateway.version(table) == version && Integer.parseInt(host.prefs().getString(key, "0")) == version);
	}

	private static CheckBox tick(ListView list, int position, int id) {
		// A new item view is made on every call, so the box reflects the adapter's current state
		// rather than a recycled view.
		return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private static String ticks(ListView list, int id) {
		// One digit per row: 010 means only the second row is ticked.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			b.append(tick(list, i, id).isChecked() ? 1 : 0);
		return b.toString();
	}

	private static void press(View root, int id) {
		root.findViewById(id).performClick();
	}

	private static void press(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmed action run before the next check.
		host.idle();
	}

	/** The voice records in the database, in the form the app uploads them. */
	private String rows() {
		StringBuilder b = new StringBuilder();
		// Each record becomes ID*room*device*attribute*actionid*actions*ret followed by #, the
		// same form voice.records returns.
		for (Tb_voice v : new VoiceDAO(host.app).getScrolldata())
			b.append(v.getID()).append('*').append(v.getRoom()).append('*').append(v.getDevice()).append('*').append(v.getAttribute())
					.append('*').append(v.getActionid()).append('*').append(v.getActions()).append('*').append(v.getRet()).append('#');
		return b.toString();
	}

	/** Picks an entry in the voice screen's action picker and confirms the form with a reply. */
	private void pick(Activity screen, int floor, int action, String reply) {
		press(screen, R.id.voiceset_add);
		choose(popup(), R.id.voiceedit_splc, floor);
		ListView actions = (ListView) popup().findViewById(R.id.voiceedit_lv2);
		actions.performItemClick(null, action, action);
		((TextView) popup().findViewById(R.id.voiceadd_et_return)).setText(reply);
		press(popup(), R.id.voiceadd_ok);
	}

	@Test
	public void sceneGainsStepsIsReorderedAndUploaded() {
		SenceActivity editor = openScene(0);
		View actions = editor.findViewById(R.id.senceedit_lv2);
		// Action 4 is checked by its label first, so a reordered action list fails here rather
		// than later.
		assertEquals("插座开", item(actions, 4));
		longPress((ListView) actions, 4);
		choose(editor.getWindow().getDecorView(), R.id.senceedit_splc, 2);
		longPress((ListView) actions, 0);
		// The value 5 typed here shows up as STA5 in the saved steps.
		input("5");
		choose(editor.getWindow().getDecorView(), R.id.senceedit_splc, 3);
		longPress((ListView) actions, 0);
		// Context item 1 on step 6 moves it up one place, so 布防, added last, ends at position 5
		// ahead of STA5.
		menu(editor, 6, 1);
		assertEquals("布防", item(editor.findViewById(R.id.senceedit_lv1), 5));
		press(editor, R.id.senceedit_save);
		// The four initial steps come first (H4_32 is the dimmer at 50, which is 0x32), then A3_1
		// for 插座开, then AF1 moved ahead of STA5.
		String steps = "$A1_1$A2_1$STA2$H4_32$A3_1$AF1$STA5";
		// The gateway's scene table must begin with scene 1's row carrying these steps.
		assertTrue(waitFor(() -> gateway.table('S').startsWith("1*回家模式*15.0*" + steps + "*qj_room.png*1#")));
		assertTrue(uploaded('S', 3));
		assertEquals(steps, new SenceDAO(host.app).Find(1).getactions());
		assertTrue(editor.isFinishing());
	}

	@Test
	public void sceneSaveNeedsLanAndRightAndStepsAreEditedCopiedDeletedAndMoved() {
		SenceActivity editor = openScene(0);
		ListView steps = (ListView) editor.findViewById(R.id.senceedit_lv1);
		// Saving is refused when isLan is 0 and again when limit is 0, and the editor stays open.
		SystemValue.isLan = 0;
		press(editor, R.id.senceedit_save);
		assertEquals("内网登录才可操作", ShadowToast.getTextOfLatestToast());
		SystemValue.isLan = 1;
		SystemValue.limit = 0;
		press(editor, R.id.senceedit_save);
		assertEquals("权限不够", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		SystemValue.limit = 1;
		steps.performItemClick(null, 2, 2);
		// Tapping step 2 opens the input box holding its current value 2, which 9 then replaces.
		assertEquals("2", ((TextView) popup().findViewById(R.id.inputbox_et1)).getText().toString());
		input("9");
		steps.performItemClick(null, 3, 3);
		assertEquals("50", ((TextView) popup().findViewById(R.id.inputbox_et1)).getText().toString());
		// The dimmer step goes from 50 to 200 and is stored as H4_c8, because 200 is 0xc8.
		input("200");
		ListView actions = (ListView) editor.findViewById(R.id.senceedit_lv2);
		assertEquals("调光", item(actions, 6));
		longPress(actions, 6);
		input("5");
		// Trace from [A1_1,A2_1,STA9,H4_c8,H4_05]: op 3 on step 0 appends a copy of A1_1, op 4 on
		// step 1 deletes A2_1, and op 2 on step 0 moves STA9 down, giving
		// STA9,A1_1,H4_c8,H4_05,A1_1.
		menu(editor, 0, 3);
		menu(editor, 1, 4);
		menu(editor, 0, 2);
		assertEquals("系统工具/延时器/9秒", item(steps, 0));
		assertEquals("一楼/客厅/灯光/调光/5", item(steps, 3));
		for (int i = 0; i < 80; i++) // a table of several 256-byte chunks
			menu(editor, 0, 3);
		press(editor, R.id.senceedit_save);
		String saved = "$STA9$A1_1$H4_c8$H4_05$A1_1" + "$STA9".repeat(80);
		assertEquals(saved, new SenceDAO(host.app).Find(1).getactions());
		assertTrue(uploaded('S', 3));
		assertTrue(gateway.table('S').startsWith("1*回家模式*15.0*" + saved + "*"));
		// More than 512 characters means the upload needs at least three of those 256-byte chunks.
		assertTrue(gateway.table('S').length() > 512);
	}

	@Test
	public void sceneEditorKeepsStepsOnAnEmptyValueAndOffersNoActionOnAFloorWithNoRooms() {
		// A third floor with no rooms is added before the editor opens.
		new FloorDAO(host.app).Add(new Tb_floor(3, "三楼"));
		SenceActivity editor = openScene(0);
		ListView steps = (ListView) editor.findViewById(R.id.senceedit_lv1);
		ListView actions = (ListView) editor.findViewById(R.id.senceedit_lv2);
		longPress(actions, 6); // 调光
		// An empty value adds no step, and an empty edit keeps the dimmer at 50, so the count
		// stays at the initial 4.
		input("");
		steps.performItemClick(null, 3, 3);
		input("");
		assertEquals(4, steps.getAdapter().getCount());
		assertEquals("一楼/客厅/灯光/调光/50", item(steps, 3));
		// With 三楼 added, spinner position 2 is that floor, and its action list is empty.
		choose(editor.getWindow().getDecorView(), R.id.senceedit_splc, 2);
		assertEquals(0, actions.getAdapter().getCount());
	}

	@Test
	public void timersAreAddedEditedSwitchedAndDeleted() {
		Activity timers = open(103);
		ListView list = (ListView) timers.findViewById(R.id.timer_listview);
		int box = R.id.item_listview_checkbox;
		// A report from the gateway sets the tick states, here only the second of three rows.
		gateway.report("TIMES_04000000000000000000000000000000");
		assertTrue(waitFor(() -> ticks(list, box).equals("010")));
		press(timers, R.id.timer_add);
		View form = popup();
		// Ticking days 1 and 3 gives 1010000 and the title 一、三; hour up leads to 13:00 and scene
		// position 1 is uploaded as 2, in the new row 4.
		press(form, R.id.timer_edit_ck1);
		press(form, R.id.timer_edit_ck3);
		press(form, R.id.timer_edit_hourup);
		choose(form, R.id.timer_edit_sp1, 1);
		press(form, R.id.timer_edit_ok);
		assertTrue(uploaded('T', 3));
		assertTrue(gateway.table('T').contains("#4*1010000*13:00*2*0#"));
		assertEquals("一、三", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.item_listview_title)).getText());
		// Row 0 is edited: ticking day 5 and pressing minute up turn it into 1111000 at 07:31.
		list.performItemClick(null, 0, 0);
		press(form, R.id.timer_edit_ck5);
		press(form, R.id.timer_edit_minuteup);
		press(form, R.id.timer_edit_ok);
		assertTrue(uploaded('T', 4));
		assertTrue(gateway.table('T').startsWith("1*1111000*07:31*1*"));
		assertFalse(gateway.timerOn(3));
		// Ticking row 2 switches timer 3 on at the gateway and stores status 1 locally.
		tick(list, 2, box).performClick();
		assertTrue(waitFor(() -> gateway.timerOn(3) && new TimerDAO(host.app).find(3).getStatus().equals("1")));
		// A long-press and confirm delete row 1, timer 2, leaving 3 rows and table version 5.
		longPress(list, 1);
		confirm();
		assertTrue(uploaded('T', 5));
		assertFalse(gateway.table('T').contains("#2*"));
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void aTimerNeedsADayAndAScene() {
		// All scenes are removed first so that the scene check has something to refuse.
		new SenceDAO(host.app).deteleAll(0);
		Activity timers = open(103);
		press(timers, R.id.timer_add);
		View form = popup();
		press(form, R.id.timer_edit_ok);
		assertEquals("请至少选择选择一天", ShadowToast.getTextOfLatestToast());
		press(form, R.id.timer_edit_ck7);
		press(form, R.id.timer_edit_ok);
		assertEquals("情景不能为空", ShadowToast.getTextOfLatestToast());
		// Both refusals leave the default 3 timers untouched.
		assertEquals(3, ((ListView) timers.findViewById(R.id.timer_listview)).getAdapter().getCount());
	}

	@Test
	public void securityIsArmedAndDisarmedAndLinkagesFollowTicksAndReports() {
		Activity screen = open(104);
		// the armed icon turns for ever: frames only as the clock moves, or idling never ends
		ShadowChoreographer.setPaused(true);
		TextView state = (TextView) screen.findViewById(R.id.link_textView1);
		ListView list = (ListView) screen.findViewById(R.id.linkage_listview);
		int box = R.id.link_listview_checkbox;
		// The screen starts disarmed, with its two rows ticked 1 and 0.
		assertTrue(waitFor(() -> "撤防".equals(state.getText().toString())));
		assertEquals("10", ticks(list, box));
		// Each tap on the icon toggles arming at the gateway and updates the state label.
		press(screen, R.id.link_imageView1);
		assertTrue(waitFor(() -> gateway.isArmed() && "布防".equals(state.getText().toString())));
		press(screen, R.id.link_imageView1);
		assertTrue(waitFor(() -> !gateway.isArmed() && "撤防".equals(state.getText().toString())));
		// link_afmode switches which linkages the list shows; in the set switched to, row 0 is 门铃,
		// which is linkage 3.
		press(screen, R.id.link_afmode);
		assertEquals("门铃", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.link_listview_title)).getText());
		tick(list, 0, box).performClick();
		assertTrue(waitFor(() -> gateway.linkageOn(3) && new LinkageDAO(host.app).find(3).getStatus() == 1));
		// A gateway report turns the label to 布防 and leaves the shown list as a single unticked
		// row.
		gateway.report("AFS_05000000000000000000000000000000");
		assertTrue(waitFor(() -> "布防".equals(state.getText().toString()) && ticks(list, box).equals("0")));
		press(screen, R.id.link_afmode);
		// Switching back shows two rows, ticked 0 and 1.
		assertEquals("01", ticks(list, box));
	}

	@Test
	public void voiceCommandsArePickedEditedDeletedUploadedAndDownloaded() {
		Activity screen = open(105);
		ListView list = (ListView) screen.findViewById(R.id.voiceset_listview);
		// Three commands are added, then the first is edited and the third deleted, leaving
		// records 1 and 2.
		pick(screen, 0, 2, "灯开了");
		pick(screen, 2, 1, "再见");
		pick(screen, 3, 0, "已布防");
		assertEquals(3, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		((TextView) popup().findViewById(R.id.voiceadd_et_attribute)).setText("亮");
		press(popup(), R.id.voiceadd_ok);
		longPress(list, 2);
		confirm();
		String uploaded = rows();
		// Record 1 carries the edited attribute 亮; the deleted third command is absent.
		assertEquals("1*客厅*灯光*亮*SA_0002_ON*一楼\\客厅\\灯光\\筒灯开*灯开了#2*客厅*离家模式*情景*SS_0002_00*情景模式\\离家模式*再见#", uploaded);
		press(screen, R.id.voiceset_up);
		assertTrue(toast("上传成功"));
		assertEquals(uploaded, voice.records(gateway.hostId()));
		// The upload also stores a head under the host id, with admin as its third field.
		assertEquals("0@203.0.113.10@admin@", voice.head(gateway.hostId()));
		// Deleting row 0 locally and then downloading brings both uploaded records back.
		longPress(list, 0);
		confirm();
		press(screen, R.id.voiceset_down);
		assertTrue(toast("下载成功"));
		assertEquals(uploaded, rows());
		assertEquals(2, list.getAdapter().getCount());
		// With isLan at 0, uploading is refused with its own toast.
		SystemValue.isLan = 0;
		press(screen, R.id.voiceset_up);
		assertEquals("只有内网才允许上传", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aShorterSecondDownloadKeepsOnlyItsRecordsAndAFloorWithNoRoomsOffersNoAction() {
		new FloorDAO(host.app).Add(new Tb_floor(3, "三楼"));
		Activity screen = open(105);
		press(screen, R.id.voiceset_add);
		// Choosing a floor with rooms first and then the room-less 三楼 proves the list is emptied,
		// not left as it was.
		choose(popup(), R.id.voiceedit_splc, 0);
		choose(popup(), R.id.voiceedit_splc, 2);
		assertEquals(0, ((ListView) popup().findViewById(R.id.voiceedit_lv2)).getAdapter().getCount());
		String one = "1*客厅*灯光*开*SA_0001_ON*一楼\\客厅\\灯光\\吊灯开*好的#";
		voice.setRecords(gateway.hostId(), one + "2*主卧*空调*关*SA_0032_00*一楼\\主卧\\空调\\关机*好#");
		press(screen, R.id.voiceset_down);
		assertTrue(toast("下载成功"));
		// Toasts are reset so the second wait cannot match the first download's toast.
		ShadowToast.reset();
		voice.setRecords(gateway.hostId(), one);
		press(screen, R.id.voiceset_down);
		assertTrue(toast("下载成功"));
		// The download replaces the records: only the single record is left, not merged with the
		// two from before.
		assertEquals(one, rows());
	}
}

/*
 * Drives the logged-in app under Robolectric to check several features: background and room
 * pictures taken by camera or gallery and then cropped, the UDP sharing of those pictures to and
 * from another client, the camera screen's action buttons and their editor, the rules on camera
 * access, and the app-links bar. Each test runs against an AppHost and a Gateway on
 * LoginTest.PORT, plus a ShareClient in the tests that share, and all are closed after every test.
 * Helpers play the user's side: menu and roomMenu long-press and pick an item, popup waits for a
 * shown popup window, and answer plays the external camera or crop app. Most helpers idle the host
 * after a click so that the app's posted work runs before the next assertion.
 */
package cn.elvivik.smart.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import cn.elvivik.smart.AppHost;
import cn.elvivik.smart.appinfo.AppInfo;
import cn.elvivik.smart.appinfo.ShowAppActivity;
import cn.elvivik.smart.dao.AccountDAO;
import cn.elvivik.smart.dao.CameraDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.Tb_account;
import cn.elvivik.smart.dao.Tb_camera;
import cn.elvivik.smart.tools.ShareFile;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;
import standin.ShareClient;

@RunWith(RobolectricTestRunner.class)
public class BackgroundCameraAppTest {
	/**
	 * Host and gateway use the same LoginTest.PORT; the ShareClient is started only by the tests
	 * that share pictures.
	 */
	private final AppHost host = new AppHost(LoginTest.PORT);
	private final Gateway gateway = new Gateway(LoginTest.PORT);
	private final ShareClient client = new ShareClient();
	/**
	 * Room grid popup that roomMenu keeps between calls; it is reopened only once it is no longer
	 * attached to a window.
	 */
	private GridView rooms;

	@Before
	public void start() throws Exception {
		// External storage must read as mounted, because shared pictures are written under the
		// external storage directory's ltsmart folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		gateway.start();
	}

	@After
	public void end() {
		// The nested finally closes the gateway and client even if closing the host throws, so the
		// next test finds the port free.
		try {
			host.close();
		} finally {
			gateway.close();
			client.close();
		}
	}

	/**
	 * Random is seeded with the size, so equal sizes give equal bytes; picture(9000) yields the
	 * same 9000 bytes in every run.
	 */
	private static byte[] picture(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	private boolean toast(String text) {
		// True once a toast with exactly this text has been shown at any point, waiting up to ten
		// seconds.
		return host.waitFor(() -> ShadowToast.showedToast(text), 10000);
	}

	/** Long-presses the view and picks a context menu item, as a person does. */
	private void menu(View v, String item) {
		// Clearing first means a later peek or get sees only the activities started by this menu
		// choice.
		shadowOf(host.app).clearNextStartedActivities();
		assertTrue(v.performLongClick());
		// The context menu appears as an AlertDialog holding a ListView; items are matched by
		// their text and the first match is clicked.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = d.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(item)) {
				items.performItemClick(null, i, i);
				host.idle();
				return;
			}
		// Reached only when no item's text matches, so a renamed menu entry fails here rather than
		// at a later assertion.
		throw new AssertionError("no menu item " + item);
	}

	/** The view of a popup that shows, once it shows. */
	private View popup(int id) {
		// Polls for up to ten seconds until the latest popup is showing and contains the view id;
		// an older popup without the id keeps the wait going.
		assertTrue(host.waitFor(() -> {
			PopupWindow p = shadowOf(host.app).getLatestPopupWindow();
			return p != null && p.isShowing() && p.getContentView().findViewById(id) != null;
		}, 10000));
		return shadowOf(host.app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	/** Plays the camera app or the crop screen: writes the picture where the request asks and answers. */
	private Intent answer(Activity a, String action, byte[] data) throws Exception {
		// Peek, not get, leaves the request queued; its EXTRA_OUTPUT Uri names the file the app
		// expects the picture in.
		Intent request = shadowOf(a).peekNextStartedActivityForResult().intent;
		assertEquals(action, request.getAction());
		Uri out = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(out.getPath()).toPath(), data);
		// The result carries no data Intent, so the app must read the picture from the output file
		// it named itself.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
		host.idle();
		return request;
	}

	@Test
	public void backgroundChangedByPhotoAndCropIsSharedToAnotherClient() throws Exception {
		client.start();
		MainActivity main = LoginTest.login(host, "admin", "admin");
		View bk = main.findViewById(R.id.relat);
		menu(bk, "更换背景");
		// The dialog's positive button chooses the camera; this first photo is cancelled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 拍照
		host.idle();
		// a cancelled photo asks for no crop, a cancelled crop changes nothing
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		host.idle();
		assertEquals(null, shadowOf(main).peekNextStartedActivityForResult());
		menu(bk, "更换背景");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		answer(main, MediaStore.ACTION_IMAGE_CAPTURE, picture(20000));
		// The value before the crop is kept to prove that a cancelled crop leaves it unchanged.
		String before = host.prefs().getString("Sysbkpicture", "");
		// Cancelling through peek leaves the same crop request queued, so answer below can still
		// complete it with the 9000-byte picture.
		shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		host.idle();
		assertEquals(before, host.prefs().getString("Sysbkpicture", ""));
		byte[] cropped = picture(9000);
		Intent crop = answer(main, "com.android.camera.action.CROP", cropped);
		// Only the crop output's file name is stored as Sysbkpicture, not its full path.
		String name = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getName();
		assertEquals(name, host.prefs().getString("Sysbkpicture", ""));

		menu(bk, "分享背景");
		// The share popup lists peer addresses; with one client running it holds exactly one
		// entry, ShareClient.IP.
		ListView list = (ListView) popup(R.id.ip_lv);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(ShareClient.IP, list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		assertTrue(toast("分享成功"));
		// The client must receive the crop's name and its 9000 cropped bytes, not the 20000-byte
		// photo.
		assertEquals(name, client.receivedName());
		assertArrayEquals(cropped, client.received());
	}

	/** Taps a button of the bar (room, scene, camera, timer, security, voice, app links). */
	private void sel(MainActivity main, int i) {
		shadowOf(host.app).clearNextStartedActivities();
		// Bar buttons have ids 100 plus their position, so sel(main, 2) taps 102, the camera list,
		// and sel(main, 6) taps the app links.
		main.findViewById(R.id.linearsel).findViewById(100 + i).performClick();
		host.idle();
	}

	/** Opens the room grid unless it shows, long-presses a room and picks an item of its menu. */
	private void roomMenu(MainActivity main, int room, int item) {
		if (rooms == null || !rooms.isAttachedToWindow()) {
			sel(main, 0);
			rooms = (GridView) popup(R.id.gridroom);
		}
		// The listener is called directly with a null view and the position as id; in the test
		// below, position 0 is the room with id 1.
		rooms.getOnItemLongClickListener().onItemLongClick(rooms, null, room, room);
		((ListView) popup(R.id.mainset_lv)).performItemClick(null, item, item);
		host.idle();
	}

	@Test
	public void roomPictureFromTheGalleryIsCroppedAndDefaultLeavesNothingToShare() throws Exception {
		MainActivity main = LoginTest.login(host, "admin", "admin");
		File photo = new File(host.app.getCacheDir(), "IMG_1.jpg");
		Files.write(photo.toPath(), picture(5000));
		// The media content provider is set up with the cached photo's path, so the picked content
		// Uri leads to that file.
		Robolectric.setupContentProvider(AppHost.Gallery.class, "media").path = photo.getPath();
		roomMenu(main, 0, 0); // 客厅: 更换背景
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 相册
		host.idle();
		// The negative button chose the gallery, so the request is ACTION_PICK; the reply carries
		// the chosen content Uri as its data.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri chosen = Uri.parse("content://media/external/images/media/1");
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		Intent crop = answer(main, "com.android.camera.action.CROP", picture(3000));
		// The crop is fed the picked Uri itself, and the crop output's name becomes room 1's diy
		// name.
		assertEquals(chosen, crop.getData());
		String name = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).getName();
		assertEquals(name, new RoomDAO(host.app).find(1).getdiyName());

		roomMenu(main, 0, 2); // 默认背景
		// N marks a room without a picture of its own, so sharing it afterwards only shows a
		// toast.
		assertEquals("N", new RoomDAO(host.app).find(1).getdiyName());
		roomMenu(main, 0, 1); // 分享背景
		assertTrue(ShadowToast.showedToast("当前背景为系统图片，无需分享"));
		menu(main.findViewById(R.id.relat), "默认背景");
		// Reading with a default of x proves the key was written as an empty string rather than
		// removed.
		assertEquals("", host.prefs().getString("Sysbkpicture", "x"));
	}

	private static String exchange(DatagramSocket s, byte[] b) throws Exception {
		// Sends one datagram to the app's share port on loopback and returns the reply decoded as
		// gb2312; a reply longer than 64 bytes would be cut, and the socket timeout bounds the
		// wait.
		s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", ShareClient.APP_PORT)));
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		s.receive(p);
		return new String(p.getData(), 0, p.getLength(), "gb2312");
	}

	@Test
	public void aSharedPictureBecomesTheBackgroundOrThatRoomsPictureUnlessItFallsShort() throws Exception {
		client.start();
		MainActivity main = LoginTest.login(host, "admin", "admin");
		byte[] bk = picture(10000), room = picture(6000);
		// The last two arguments 0, 0 make the picture the main background; 1, 3 below make it
		// room 3's picture instead.
		assertTrue(client.shareTo("127.0.0.1", ShareClient.APP_PORT, "bk1.jpg", bk, 0, 0));
		assertTrue(host.waitFor(() -> "bk1.jpg".equals(host.prefs().getString("Sysbkpicture", "")), 5000));
		// The received bytes are stored under SystemValue.LTpath with the name that was sent.
		assertArrayEquals(bk, Files.readAllBytes(new File(SystemValue.LTpath, "bk1.jpg").toPath()));
		assertTrue(client.shareTo("127.0.0.1", ShareClient.APP_PORT, "room3.jpg", room, 1, 3));
		assertTrue(host.waitFor(() -> "room3.jpg".equals(new RoomDAO(host.app).find(3).getdiyName()), 5000));

		// another client announces 10 bytes and sends 5: the picture is refused
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0))) {
			s.setSoTimeout(3000);
			// The fields after SHARE_FILE are the name, the announced size of 10, and the same two
			// trailing fields that shareTo uses, here pointing at room 4.
			assertEquals("OK", exchange(s, "SHARE_FILE*room4.jpg*10*1*4".getBytes()));
			// This chunk starts with the 3-byte header seen in the sending test (0x11 first, index
			// 0 third) and carries 5 data bytes, half of the 10 announced.
			assertEquals("OK", exchange(s, new byte[] { 0x11, 0x11, 0, 1, 2, 3, 4, 5 }));
			assertEquals("ERROR", exchange(s, "SHARE_FINISH".getBytes()));
		}
		// A fixed 300 ms wait, because a change that must not happen cannot be polled for.
		host.waitFor(() -> false, 300);
		assertEquals("N", new RoomDAO(host.app).find(4).getdiyName());
	}

	@Test
	public void shareFileSendsTheFileInChunksAndResendsOneUntilAnswered() throws Exception {
		// 2*4093+100 = 8286 bytes, so the file goes out as two full chunks of 4093 bytes and one
		// of 100.
		byte[] pic = picture(2 * 4093 + 100);
		new File(Environment.getExternalStorageDirectory(), "ltsmart").mkdirs();
		Files.write(new File(Environment.getExternalStorageDirectory(), "ltsmart/bk.jpg").toPath(), pic);
		// A copy-on-write list, because the peer thread appends while the test thread reads after
		// the share.
		List<byte[]> got = new CopyOnWriteArrayList<>();
		ShareFile share = new ShareFile(host.app);
		// The peer binds ShareClient.IP and PORT, the address that BeginSend is given below.
		try (DatagramSocket peer = new DatagramSocket(new InetSocketAddress(ShareClient.IP, ShareClient.PORT))) {
			// the other client: the first chunk's first arrival and its resend are lost
			Thread t = new Thread(() -> {
				try {
					while (true) {
						DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
						peer.receive(p);
						got.add(Arrays.copyOf(p.getData(), p.getLength()));
						String m = new String(p.getData(), 0, p.getLength(), "gb2312");
						byte[] r = (m.equals("SHARE_FINISH") ? "GOOD" : "OK").getBytes();
						// The size is checked after adding, so the 2nd and 3rd datagrams (the
						// first chunk and its first resend) get no reply; ShareFile has to send
						// that chunk a third time before it is answered.
						if (got.size() != 2 && got.size() != 3)
							peer.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
					// closed
				}
			});
			t.start();
			share.StartReceive();
			host.waitFor(() -> false, 300);
			share.BeginSend("bk.jpg", ShareClient.IP, 0, 0);
			assertTrue(toast("分享成功"));
		} finally {
			// CloseUdp runs even when the toast never shows, so the share sockets do not outlive
			// the test.
			share.CloseUdp();
		}
		assertEquals("SHARE_FILE*bk.jpg*" + pic.length + "*0*0", new String(got.get(0)));
		assertArrayEquals(got.get(1), got.get(2)); // resent
		assertArrayEquals(got.get(1), got.get(3)); // and resent again
		// Expected third header byte and data length of each chunk: index 0, 1 and then 0 again,
		// carrying 4093, 4093 and 100 bytes; each packet is that length plus 3, so a full one is
		// 4096 bytes, the size of the peer's buffer.
		int[][] chunks = { { 0, 4093 }, { 1, 4093 }, { 0, 100 } };
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			// got[3] to got[5] are the three different chunks, got[3] being the answered copy of
			// the first; their payloads after the 3-byte header, joined, must equal the file.
			byte[] c = got.get(i + 3);
			assertEquals(0x11, c[0]);
			assertEquals(chunks[i][0], c[2]);
			assertEquals(chunks[i][1] + 3, c.length);
			file.write(c, 3, c.length - 3);
		}
		assertArrayEquals(pic, file.toByteArray());
		// SHARE_FINISH follows the last chunk, and the peer answers it with GOOD.
		assertEquals("SHARE_FINISH", new String(got.get(6)));
	}

	@Test
	public void theReceiverStillTakesAShareAfterAChunkBeforeAnyRequestAndARequestMissingAField() throws Exception {
		client.start();
		ShareFile share = new ShareFile(host.app);
		share.StartReceive();
		try (DatagramSocket s = new DatagramSocket()) {
			host.waitFor(() -> false, 300);
			// First a lone chunk with no request before it, then a request carrying only a name
			// and a size; neither may stop the full share that follows.
			for (byte[] b : new byte[][] { { 0x11, 0x11, 1, 1, 2 }, "SHARE_FILE*a.jpg*10".getBytes() })
				s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", ShareClient.APP_PORT)));
			byte[] pic = picture(5000);
			assertTrue(client.shareTo("127.0.0.1", ShareClient.APP_PORT, "a.jpg", pic, 0, 0));
			// The received file lands in ltsmart under external storage, with the announced name.
			assertArrayEquals(pic, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ltsmart/a.jpg").toPath()));
		} finally {
			share.CloseUdp();
		}
	}

	private static void longPress(AdapterView<?> list, int i) {
		// Calls the long-click listener directly, with no view and an id equal to the position.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
	}

	@Test
	public void cameraActionsChosenInCameraButtonShowOnTheCameraScreenAndSend() {
		MainActivity main = LoginTest.login(host, "admin", "admin");
		sel(main, 2);
		// The camera list opened by bar button 2 starts with the default data's 客厅摄像头.
		ListView cams = (ListView) popup(R.id.camera_lv);
		assertEquals("客厅摄像头", cams.getAdapter().getItem(0));
		longPress(cams, 0);
		// A long-press opens the CameraButton editor, which host.follow picks up from main.
		CameraButton edit = (CameraButton) host.follow(main);
		ListView actions = (ListView) edit.findViewById(R.id.camerabutton_lv2); // 一楼/客厅/灯光
		longPress(actions, 0); // 吊灯
		// Actions 0 and 2 are chosen, so the camera screen below shows exactly those two buttons,
		// in that order.
		longPress(actions, 2); // 插座
		edit.findViewById(R.id.camerabutton_save).performClick();
		assertTrue(edit.isFinishing());
		host.end(edit);

		sel(main, 2);
		cams.performItemClick(null, 0, 0);
		CameraActivity cam = (CameraActivity) host.follow(main);
		// Action buttons are siblings of cameratv1 in one ViewGroup, as children 1 and 2.
		ViewGroup screen = (ViewGroup) cam.findViewById(R.id.cameratv1).getParent();
		Button lamp = (Button) screen.getChildAt(1);
		assertEquals("吊灯", lamp.getText().toString());
		assertEquals("插座", ((Button) screen.getChildAt(2)).getText().toString());
		assertEquals(R.drawable.lamp_off, shadowOf(lamp.getBackground()).getCreatedFromResId());
		lamp.performClick();
		// Tapping the button switches the gateway's lamp on, and the button's background then
		// turns from lamp_off to lamp_ony.
		assertTrue(host.waitFor(() -> gateway.isOn(Gateway.LAMP), 5000));
		assertTrue(host.waitFor(() -> shadowOf(lamp.getBackground()).getCreatedFromResId() == R.drawable.lamp_ony, 5000));
	}

	private static List<String> items(ListView list) {
		// Texts of all the adapter's items, in order.
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(list.getAdapter().getItem(i).toString());
		return l;
	}

	@Test
	public void cameraButtonKeepsEachActionWithItsLabelThroughAddAndRemove() {
		// The editor is built on its own, so the camera it edits is set through
		// SystemValue.CameraID beforehand.
		SystemValue.CameraID = 1;
		ActivityController<CameraButton> c = Robolectric.buildActivity(CameraButton.class).setup();
		CameraButton edit = c.get();
		ListView actions = (ListView) edit.findViewById(R.id.camerabutton_lv2);
		ListView chosen = (ListView) edit.findViewById(R.id.camerabutton_lv1);
		assertTrue(actions.getAdapter().getCount() >= 4);
		// Trace: adding actions 0, 1 and 2 gives [a0,a1,a2]; removing the first gives [a1,a2];
		// adding a3 gives [a1,a2,a3]; removing the middle gives [a1,a3]; so two remain and the
		// first ends with a1's label.
		for (int i = 0; i < 3; i++)
			longPress(actions, i);
		longPress(chosen, 0); // the first
		longPress(actions, 3);
		longPress(chosen, 1); // one in the middle
		List<String> shown = items(chosen);
		assertEquals(2, shown.size());
		assertTrue(shown.get(0).endsWith("/" + actions.getAdapter().getItem(1)));
		edit.findViewById(R.id.camerabutton_save).performClick();
		c.pause().stop().destroy();
		// saved as the ids of the two actions shown, which the editor names again
		c = Robolectric.buildActivity(CameraButton.class).setup();
		// A fresh editor rebuilds the same labels from the saved ids.
		assertEquals(shown, items((ListView) c.get().findViewById(R.id.camerabutton_lv1)));
		c.pause().stop().destroy();
	}

	@Test
	public void cameraButtonOffersNoActionOnAFloorWithNoRooms() {
		SystemValue.CameraID = 1;
		ActivityController<CameraButton> c = Robolectric.buildActivity(CameraButton.class).setup();
		ListView actions = (ListView) c.get().findViewById(R.id.camerabutton_lv2);
		assertTrue(actions.getAdapter().getCount() > 0);
		((Spinner) c.get().findViewById(R.id.camerabutton_splc)).setSelection(1); // the default data's 2楼 has no rooms
		host.idle();
		// The adapter must be emptied, not left holding the previous floor's actions.
		assertEquals(0, actions.getAdapter().getCount());
		c.pause().stop().destroy();
	}

	@Test
	public void cameraButtonIsRefusedByRightsOrHiddenAndTheCloudCameraOpensNoScreen() {
		// Account cam and a second camera with device id YS are added; with lastuser set to cam,
		// the launched main screen refuses the camera bar.
		new AccountDAO(host.app).Add(new Tb_account(9, "cam", "cam", 0, "CA"));
		new CameraDAO(host.app).Add(new Tb_camera(2, "云摄像头", "YS", "demo", "demo"));
		host.prefs().edit().putString("lastuser", "cam").commit();
		MainActivity main = host.launch(MainActivity.class);
		sel(main, 2);
		assertTrue(ShadowToast.showedToast("无操作权限"));
		host.end(main);
		// Clearing lastuser and setting ShowSet to 1001*1 hides the camera bar instead, as the
		// toast shows.
		host.prefs().edit().putString("lastuser", "").putString("ShowSet", "1001*1").commit();
		main = host.launch(MainActivity.class);
		sel(main, 2);
		assertTrue(ShadowToast.showedToast("已设定为不显示"));
		host.end(main);
		host.prefs().edit().putString("ShowSet", "").commit();
		main = host.launch(MainActivity.class);
		sel(main, 2);
		ListView cams = (ListView) popup(R.id.camera_lv);
		// The added camera is listed after the default one, at position 1.
		assertEquals("云摄像头", cams.getAdapter().getItem(1));
		cams.performItemClick(null, 1, 1);
		// Tapping it stores its device id YS, starts no activity and closes the popup.
		assertEquals("YS", SystemValue.deviceId);
		assertEquals(null, shadowOf(host.app).peekNextStartedActivity());
		assertFalse(shadowOf(host.app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void getOffPicNameNamesTheOffPictureOfAnOnPicture() {
		// Only the ony ending maps to off; other names, including one ending in _on, come back
		// unchanged.
		assertEquals("lamp_off.png", MainActivity.GetOffPicName("lamp_ony.png"));
		assertEquals("tv.png", MainActivity.GetOffPicName("tv.png"));
		assertEquals("a_b_on.png", MainActivity.GetOffPicName("a_b_on.png"));
	}

	private ComponentName app(String pkg) throws Exception {
		// Registers pkg.Main as a launcher activity in the shadow package manager, so a query for
		// launchable apps finds the package.
		ComponentName c = new ComponentName(pkg, pkg + ".Main");
		ShadowPackageManager pm = shadowOf(host.app.getPackageManager());
		pm.addActivityIfNotPresent(c);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(c, f);
		return c;
	}

	private GridView appLinks(MainActivity main, int count) {
		sel(main, 6);
		GridView apps = (GridView) popup(R.id.applinkview_gv);
		// The adapter may still be null at first, so the wait checks for it before comparing the
		// count.
		assertTrue(host.waitFor(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == count, 5000));
		return apps;
	}

	@Test
	public void appLinksShowTheTickedAppsAndLaunchOne() throws Exception {
		ComponentName notes = app("org.example.notes");
		MainActivity main = LoginTest.login(host, "admin", "admin");
		appLinks(main, 0);
		popup(R.id.applinkview_edit).performClick();
		ShowAppActivity edit = (ShowAppActivity) host.follow(main);
		GridView all = (GridView) edit.findViewById(R.id.appview_gv);
		int i = 0;
		while (!((AppInfo) all.getAdapter().getItem(i)).getPackagename().equals(notes.getPackageName()))
			i++;
		// The checkbox is reached through a fresh item view from the adapter; clicking it writes
		// the package, followed by #, to Packagenames.
		all.getAdapter().getView(i, null, all).findViewById(R.id.gvitemcheck_ck).performClick();
		assertEquals("org.example.notes#", host.prefs().getString("Packagenames", ""));
		edit.findViewById(R.id.appview_exit).performClick();
		host.end(edit);

		appLinks(main, 1).performItemClick(null, 0, 0);
		// The single ticked app, at position 0, launches its own package.
		assertEquals(notes.getPackageName(), shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void aTappedAppLinkLaunchesThatAppWhenAnEarlierTickedOneIsGone() throws Exception {
		app("org.example.maps");
		app("org.example.notes");
		// Packagenames is separated by #; org.example.gone is never registered, so the grid shows
		// only maps and notes.
		host.prefs().edit().putString("Packagenames", "org.example.gone#org.example.maps#org.example.notes#").commit();
		MainActivity main = host.launch(MainActivity.class);
		// Position 1 must resolve to notes, the second app shown, not to maps, the second name
		// stored.
		appLinks(main, 2).performItemClick(null, 1, 1);
		assertEquals("org.example.notes", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
	}
}

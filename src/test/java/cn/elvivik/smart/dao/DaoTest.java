/*
 * Robolectric tests that open the app's DAOs directly on the application context. They check the
 * default rows, spbox filtering of actions, room hiding by the ShowSet preference, autoID and
 * delete rules, cursor closing, and the upgrade of a version-6 database. Several asserts count
 * default rows, so each test relies on starting from the default database rather than on rows left
 * by another test.
 */
package cn.elvivik.smart.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import cn.elvivik.smart.tools.SystemValue;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Keeps the order in which the DAO returned the actions, so list comparisons also check that
	 * order.
	 */
	private static List<Integer> ids(List<Tb_action> list) {
		List<Integer> r = new ArrayList<Integer>();
		for (Tb_action a : list)
			r.add(a.getID());
		return r;
	}

	@Test
	public void defaultDatabaseReadsBackAsTheScreensReadIt() {
		assertEquals("一楼", new FloorDAO(ctx).getScrolldata().get(0).getName());
		List<Tb_room> rooms = new RoomDAO(ctx).getScrolldata(1);
		assertEquals(4, rooms.size());
		assertEquals("N", rooms.get(0).getdiyName());
		Tb_device ac = new DeviceDAO(ctx).Find(2);
		assertEquals("空调", ac.getName());
		assertEquals(1, ac.getroomID());
		Tb_action lamp = new ActionDAO(ctx).Find(50);
		assertEquals("D433", lamp.getrftype());
		assertEquals("lamp_ony.png", lamp.getpicName());
		assertEquals("CAMERA_UID", new CameraDAO(ctx).find(1).getUID());
		assertEquals(2, new TimerDAO(ctx).find(1).getSenceID());
		Tb_account admin = new AccountDAO(ctx).findUser("admin");
		assertEquals(1, admin.getRight());
		assertEquals("", admin.getRstr());
		assertEquals(4, new SenceDAO(ctx).getScrolldata().size());
		assertEquals(2, new LinkageDAO(ctx).getScrolldata(1).size());
	}

	@Test
	public void actionModesFilterBySpbox() {
		ActionDAO dao = new ActionDAO(ctx);
		// Adds action 90 on device 2 with HS in its filter fields, so the HS query can be shown to
		// return exactly it.
		dao.Add(new Tb_action(90, 2, "风速", 0, 0, 0, 0, "", 9, 0, "0", "HS", "0001", "0", "HS", 0, 0, 0, 0));
		// Each second argument filters device 2 differently: M puts 27 first, S27 gives 15 rows,
		// HS only 90, and N 10 rows. NHS keeps 28 and 17 but drops 27 and 90, and ALL keeps 90 and
		// 17 but drops 27 and 28.
		assertEquals(27, dao.getScrolldata(2, "M").get(0).getID());
		assertEquals(15, dao.getScrolldata(2, "S27").size());
		assertEquals(List.of(90), ids(dao.getScrolldata(2, "HS")));
		List<Integer> nhs = ids(dao.getScrolldata(2, "NHS"));
		assertFalse(nhs.contains(27) || nhs.contains(90));
		assertTrue(nhs.contains(28) && nhs.contains(17));
		List<Integer> all = ids(dao.getScrolldata(2, "ALL"));
		assertTrue(all.contains(90) && all.contains(17));
		assertFalse(all.contains(27) || all.contains(28));
		assertEquals(10, dao.getScrolldata(2, "N").size());
		// Device 0 with N gives 64 rows, more than the 10 found for device 2 alone.
		int every = dao.getScrolldata(0, "N").size();
		assertEquals(64, every);
		// The second argument also takes an rf type: D433 with device 0 returns actions 50, 51, 52
		// and 54, in that order.
		assertEquals(List.of(50, 51, 52, 54), ids(dao.getScrolldata(0, "D433")));
	}

	@Test
	public void showSetHidesRoomsWithNonZeroValue() {
		// Rooms 2 and 4 have non-zero flags and are hidden, leaving rooms 1 and 3; the last record
		// counts even without a closing '#'.
		ctx.getSharedPreferences("smarthome", Context.MODE_PRIVATE).edit().putString("ShowSet", "2*1#3*0#4*1").commit();
		List<Tb_room> rooms = new RoomDAO(ctx).getScrolldataEX(0);
		assertEquals(2, rooms.size());
		assertEquals(1, rooms.get(0).getID());
		assertEquals(3, rooms.get(1).getID());
	}

	@Test
	public void autoIdAndDeleteRules() {
		TimerDAO timers = new TimerDAO(ctx);
		// With the default timers autoID gives 5. After detele(2) three timers remain,
		// deteleAll(3) leaves one, and once deteleAll(0) empties the table autoID starts again at
		// 1.
		assertEquals(5, timers.autoID());
		timers.detele(2);
		assertNull(timers.find(2));
		assertEquals(3, timers.getScrolldata().size());
		timers.deteleAll(3);
		assertEquals(1, timers.getScrolldata().size());
		timers.deteleAll(0);
		assertEquals(1, timers.autoID());
		AccountDAO accounts = new AccountDAO(ctx);
		accounts.deteleAll(0);
		assertTrue(accounts.getScrolldata().isEmpty());
	}

	@Test
	public void lookupsCloseTheirCursors() {
		// The reset clears CloseGuard errors from before, so only leaks from these lookups count;
		// findUser with an unknown name covers the lookup that finds no row.
		ShadowCloseGuard.reset();
		AccountDAO accounts = new AccountDAO(ctx);
		accounts.getScrolldata();
		accounts.find(1);
		accounts.findUser("nobody");
		ActionDAO actions = new ActionDAO(ctx);
		actions.getScrolldata(2, "N");
		actions.Find(50);
		CameraDAO cameras = new CameraDAO(ctx);
		cameras.getScrolldata();
		cameras.find(1);
		CbuttonDAO buttons = new CbuttonDAO(ctx);
		buttons.getScrolldata();
		buttons.Find(1);
		// Only errors whose message mentions Cursor fail the test; other CloseGuard reports are
		// ignored.
		for (Throwable t : ShadowCloseGuard.getErrors())
			assertFalse(t.getMessage(), t.getMessage().contains("Cursor"));
	}

	@Test
	public void upgradeFromVersion6KeepsAccountOne() {
		// Creates the database file before any DAO opens it, with only a bare tb_account table and
		// version 6. Because no row is inserted, account 1 named admin can only come from the
		// DAO's upgrade path.
		File f = ctx.getDatabasePath(SystemValue.dbName);
		f.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(f, null);
		old.execSQL("create table tb_account (_id integer primary key,name varchar(30), password varchar(30),right integer)");
		old.setVersion(6);
		old.close();
		assertEquals("admin", new AccountDAO(ctx).find(1).getName());
	}
}

/*
 * Reads and writes tb_device rows as Tb_device objects through a DBOpenHelper built per instance.
 * Each method first stores the helper's database in the shared db field, and closedb closes
 * whatever the last call left there, so one closedb after a batch of calls closes it.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceDAO {
	private DBOpenHelper helper;
	/**
	 * Null until the first method call, so closedb before any call does nothing.
	 */
	private SQLiteDatabase db;

	public DeviceDAO(Context context) {
		helper = new DBOpenHelper(context);
	}

	// 增加
	public void Add(Tb_device device) {
		db = helper.getWritableDatabase();// 以写的方法打开数据库
		// The caller supplies _id. An _id already present violates the primary key, and execSQL
		// throws SQLException.
		db.execSQL("insert into tb_device (_id,roomid,name,picname,sort) values (?,?,?,?,?)",
				new Object[] { device.getID(), device.getroomID(),
						device.getName(), device.getpicName(),device.getSort() });
	}

	// 返回房间内的设备信息
	public List<Tb_device> getScrolldata(int id) {
		List<Tb_device> Tdevices = new ArrayList<Tb_device>();
		db = helper.getReadableDatabase();
		Cursor cursor = null;
		// Any id of 0 or less selects all devices instead of one room.
		if (id > 0)
			cursor = db.rawQuery("select * from tb_device where roomid = " + id
					+ " order by sort ", null);
		
		else
			//不大于0 则返回所有设备并排序
			cursor = db.rawQuery("select * from tb_device order by sort ", null);
		while (cursor.moveToNext()) {
			Tdevices.add(new Tb_device(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getInt(cursor
					.getColumnIndex("roomid")), cursor.getString(cursor
					.getColumnIndex("name")), cursor.getString(cursor
					.getColumnIndex("picname")), cursor.getInt(cursor
							.getColumnIndex("sort"))));
		}
		cursor.close();
		return Tdevices;
	}

	// 返回设备信息
	public Tb_device Find(int id) {
		Tb_device tb_device;
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from tb_device where _id = " + id
				+ " ", null);
		// _id is the primary key, so at most one row matches. The method returns null when none
		// does.
		if (cursor.moveToNext()) {
			tb_device = new Tb_device(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getInt(cursor
					.getColumnIndex("roomid")), cursor.getString(cursor
					.getColumnIndex("name")), cursor.getString(cursor
					.getColumnIndex("picname")), cursor.getInt(cursor
							.getColumnIndex("sort")));

		} else {
			tb_device = null;
		}
		cursor.close();
		return tb_device;
	}

	public void detele(int id) {
		db = helper.getWritableDatabase();// 以写的方法打开数据库
		// Deletes every row whose _id differs from id, keeping at most that one. For example,
		// detele(3) on ids 1 to 7 leaves only device 3, and an id not in the table empties it.
		db.execSQL("delete from tb_device where _id <> " + id);
	}

	public void closedb() {
		if (db != null)
			db.close();
	}

}

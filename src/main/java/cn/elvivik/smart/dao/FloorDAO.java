/*
 * Reads and writes tb_floor rows as Tb_floor objects, following the same pattern as DeviceDAO.
 * Each method stores its database in the shared db field for closedb to close.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FloorDAO {
	private DBOpenHelper helper;
	private SQLiteDatabase db;

	public FloorDAO(Context context) {
		helper = new DBOpenHelper(context);
	}

	// 增加
	public void Add(Tb_floor floor) {
		db = helper.getWritableDatabase();// 以写的方法打开数据库
		// The caller supplies _id, and a duplicate makes execSQL throw SQLException.
		db.execSQL("insert into tb_floor (_id,name) values (?,?)",
				new Object[] { floor.getID(), floor.getName() });
	}

	// 返回楼层滚动里面的信息
	public List<Tb_floor> getScrolldata() {
		List<Tb_floor> Tfloors = new ArrayList<Tb_floor>();
		db = helper.getReadableDatabase();
		// There is no ORDER BY, so SQLite guarantees no order for this list.
		Cursor cursor = db.rawQuery("select * from tb_floor", null);
		while (cursor.moveToNext()) {
			Tfloors.add(new Tb_floor(cursor.getInt(cursor
					.getColumnIndex("_id")), cursor.getString(cursor
					.getColumnIndex("name"))));
		}
		cursor.close();
		return Tfloors;
	}

	// 返回楼层信息
	public Tb_floor Find(int id) {
		Tb_floor tb_floor;
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from tb_floor  where _id = " + id
				+ " ", null);
		// At most one row matches the primary key, and null is returned when none does.
		if (cursor.moveToNext()) {
			tb_floor = new Tb_floor(cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getString(cursor.getColumnIndex("name")));

		} else {
			tb_floor = null;
		}
		cursor.close();
		return tb_floor;
	}

	public void detele(int id) {
		db = helper.getWritableDatabase();// 以写的方法打开数据库
		// Keeps only the floor with this id: detele(1) on floors 1 to 3 leaves floor 1. An unknown
		// id deletes all floors.
		db.execSQL("delete from tb_floor where _id <> " + id);
	}

	public void closedb() {
		if (db != null)
			db.close();
	}

}

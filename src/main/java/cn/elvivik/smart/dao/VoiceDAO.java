/*
 * Stores and reads voice records in the tb_voice SQLite table through DBOpenHelper, mapping each
 * row to a Tb_voice. Every method opens the database from the helper and keeps it in the shared db
 * field, so closedb closes only the handle from the latest call. Rows are inserted with an
 * explicit _id, which callers can take from autoID before calling Add.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class VoiceDAO {

	private DBOpenHelper helper;
	private SQLiteDatabase db;

	public VoiceDAO(Context context) {
		helper = new DBOpenHelper(context);
	}

	/**
	 * 添加语音记录
	 * 
	 * @param tb_voice
	 */
	public void Add(Tb_voice tb_voice) {
		db = helper.getWritableDatabase();
		db.execSQL(
				"insert into tb_voice (_id,room,device,attribute,actionid,actions,ret) values (?,?,?,?,?,?,?)",
				new Object[] { tb_voice.getID(), tb_voice.getRoom(),
						tb_voice.getDevice(), tb_voice.getAttribute(),
						tb_voice.getActionid(), tb_voice.getActions(),
						tb_voice.getRet() });
	}

	/**
	 * 按id顺序获取所有语音记录
	 * 
	 * @return List<Tb_voice>
	 */
	public List<Tb_voice> getScrolldata() {

		List<Tb_voice> tb_voices = new ArrayList<Tb_voice>();
		db = helper.getReadableDatabase();
		// Rows come back in ascending _id order and each column is matched by name rather than
		// position; an empty table yields an empty list.
		Cursor c = db.rawQuery("select * from tb_voice order by _id ", null);
		while (c.moveToNext()) {

			tb_voices.add(new Tb_voice(c.getInt(c.getColumnIndex("_id")),
					c.getString(c.getColumnIndex("room")),
					c.getString(c.getColumnIndex("device")),
					c.getString(c.getColumnIndex("attribute")),
					c.getString(c.getColumnIndex("actionid")),
					c.getString(c.getColumnIndex("actions")),
					c.getString(c.getColumnIndex("ret"))));

		}
		c.close();
		return tb_voices;
	}

	/**
	 * 根据id查找语音记录
	 * 
	 * @param id
	 */
	public Tb_voice Find(int id) {
		db = helper.getReadableDatabase();
		// Only the first matching row is used; when no row has this _id the cursor is still closed
		// and null is returned.
		Cursor c = db.rawQuery("select * from tb_voice where _id = " + id
				+ " ", null);
		if (c.moveToNext()) {
			Tb_voice tb_voice = new Tb_voice(c.getInt(c.getColumnIndex("_id")),
					c.getString(c.getColumnIndex("room")),
					c.getString(c.getColumnIndex("device")),
					c.getString(c.getColumnIndex("attribute")),
					c.getString(c.getColumnIndex("actionid")),
					c.getString(c.getColumnIndex("actions")),
					c.getString(c.getColumnIndex("ret")));
			c.close();
			return tb_voice;
		}
		c.close();
		return null;
	}

	/**
	 * 修改语音记录
	 * 
	 * @param tb_voice
	 */
	public void update(Tb_voice tb_voice) {
		db = helper.getWritableDatabase();
		// Only room, device, attribute and ret are written; actionid and actions keep their stored
		// values, and an _id with no row changes nothing.
		db.execSQL(
				"update tb_voice set room = ?,device = ?,attribute = ? ,ret = ? where _id = ?",
				new Object[] { tb_voice.getRoom(), tb_voice.getDevice(),
						tb_voice.getAttribute(), tb_voice.getRet(),
						tb_voice.getID() });

	}

	/**
	 * 获取自增id
	 */
	public int autoID() {
		db = helper.getReadableDatabase();
		// The first row of a descending sort holds the largest _id, so for stored ids 1, 3 and 7
		// this returns 8, and an empty table gives 1.
		Cursor cursor = db.rawQuery("select * from tb_voice order by _id desc ",
				null);
		// 获取第一个 即 最大的id
		if (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id")) + 1;
			cursor.close();
			return id;
		} else {
			cursor.close();
			return 1;
		}
	}

	/**
	 * 删除除指定id以外的所有语音记录
	 */

	public void deteleAll(int id) {
		db = helper.getWritableDatabase();
		// Leaves at most the one row whose _id equals id; if no row matches, the table is emptied.
		db.execSQL("delete from tb_voice where _id <> " + id);
	}

	/**
	 * 根据id删除语音记录
	 * 
	 * @param id
	 */
	public void detele(int id) {
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_voice where _id = " + id);
	}

	/**
	 * 关闭数据库
	 */
	public void closedb() {
		if (db != null)
			db.close();
	}
}

/*
 * Manages timer rows in tb_timer through Tb_timer objects: insert, edit, toggle status, list, look
 * up, find the next id, and delete. Add stores the id it is given, and autoID supplies one above
 * the current largest _id. Each call stores the database it opened in db, which closedb closes if
 * it is set.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TimerDAO {
	
	private DBOpenHelper helper;
	private SQLiteDatabase db;
	
	public TimerDAO(Context context) {
		this.helper = new DBOpenHelper(context);
	}

	public void Add(Tb_timer tb_timer){
		db = helper.getWritableDatabase();
		db.execSQL("insert into tb_timer (_id,loop,time,senceid,status) values (?,?,?,?,?)", 
				new Object[]{tb_timer.getID(),tb_timer.getLoop(),tb_timer.getTime(),
				tb_timer.getSenceID(),tb_timer.getStatus()});
	}
	
	public void update(Tb_timer tb_timer){
		db = helper.getWritableDatabase();
		// status is left untouched here; updateonof changes it separately.
		db.execSQL("update tb_timer set loop = ?,time = ?,senceid = ? where _id = ?", 
				new Object[]{tb_timer.getLoop(),tb_timer.getTime(),tb_timer.getSenceID(),tb_timer.getID()});
	}
	
	public void updateonof(int id,String status){
		db = helper.getWritableDatabase();
		db.execSQL("update tb_timer set status = ? where _id = ?", new Object[]{status,id});
	}
	
	public List<Tb_timer> getScrolldata(){
		List<Tb_timer> tb_timers = new ArrayList<Tb_timer>();
		db = helper.getReadableDatabase();
		Cursor c;
		c = db.rawQuery("select * from tb_timer", null);
		while(c.moveToNext()){
			// senceid is read as an int and status as a String, matching the Tb_timer constructor
			// order.
			Tb_timer p = new Tb_timer(c.getInt(c.getColumnIndex("_id")),c.getString(c.getColumnIndex("loop")), 
					c.getString(c.getColumnIndex("time")),c.getInt(c.getColumnIndex("senceid")),
					c.getString(c.getColumnIndex("status")));
			tb_timers.add(p);
		}
		c.close();
		return tb_timers;
	}
	
	public Tb_timer find(int id){
		db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from tb_timer where _id = ?", new String[]{String.valueOf(id)});
		if(c.moveToNext()){
			Tb_timer p = new Tb_timer(c.getInt(c.getColumnIndex("_id")),c.getString(c.getColumnIndex("loop")), 
					c.getString(c.getColumnIndex("time")),c.getInt(c.getColumnIndex("senceid")),
					c.getString(c.getColumnIndex("status")));
			c.close();
			return p;
		}
		c.close();
		return null;
	}
	
	/**
	 * Reads rows in descending _id order and takes the first. With ids 1, 4 and 7 it returns 8,
	 * and an empty table returns 1. The id is not reserved, so two calls before an Add return the
	 * same value.
	 */
	public int autoID(){
		db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from tb_timer order by _id desc ", null);
		if(c.moveToNext()){
			int id = c.getInt(c.getColumnIndex("_id"))+1;	
			c.close();
			return id;
		}
		c.close();
		return 1;
	}
	
	public void deteleAll(int id){
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_timer where _id <> "+id);//删除除id外的所有记录
	}
	
	/**
	 * Removes exactly the row with this id; deteleAll does the opposite and keeps only that row.
	 */
	public void detele(int id){
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_timer where _id = "+id);
	}
	
	public void closedb(){
		// Skipped when no call has opened a database yet.
		if(db != null)
			db.close();
	}
}

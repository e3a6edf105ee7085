/*
 * Saves Tb_sence objects in tb_sence and reads them back, with list results ordered by the Sort
 * column. update changes only the actions text of an existing row, matched by id. As in the other
 * DAOs, every call assigns the shared db field that closedb later closes.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SenceDAO {
	
	private DBOpenHelper helper;
	private SQLiteDatabase db;
	
	public SenceDAO(Context context) {
		this.helper = new DBOpenHelper(context);
	}

	public void Add(Tb_sence tb_sence){
		db = helper.getWritableDatabase();
		db.execSQL("insert into tb_sence (_id,name,inv,actions,picname,Sort) " +
				"values (?,?,?,?,?,?)", 
				new Object[]{tb_sence.getID(),tb_sence.getName(),tb_sence.getinv(),
				tb_sence.getactions(),tb_sence.getpicName(),tb_sence.getSort()});
	}
	
	public void update(Tb_sence tb_sence){
		db = helper.getWritableDatabase();
		// Only actions is written; name, inv, picname and Sort keep their stored values.
		db.execSQL("update tb_sence set actions = ? where _id = ?", 
				new Object[]{tb_sence.getactions(),tb_sence.getID()});
	}
	
	public List<Tb_sence> getScrolldata(){
		List<Tb_sence> tb_sences = new ArrayList<Tb_sence>();
		db = helper.getReadableDatabase();
		// Ascending Sort values decide each scene's position in the returned list, and an empty
		// table gives an empty list.
		Cursor c = db.rawQuery("select * from tb_sence order by Sort", null);
		while(c.moveToNext()){
			// inv is read as a double to match the Tb_sence field and constructor.
			Tb_sence p = new Tb_sence(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")), 
					c.getDouble(c.getColumnIndex("inv")),c.getString(c.getColumnIndex("actions")),
					c.getString(c.getColumnIndex("picname")), c.getInt(c.getColumnIndex("Sort")));
			tb_sences.add(p);
		}
		c.close();
		return tb_sences;
	}
	
	public Tb_sence Find(int ID){
		db = helper.getReadableDatabase();
		// Returns null when no row has this id; otherwise only the first match is mapped.
		Cursor c = db.rawQuery("select * from tb_sence where _id = "+ID+" ", null);
		if(c.moveToNext()){
			Tb_sence p = new Tb_sence(c.getInt(c.getColumnIndex("_id")), c.getString(c.getColumnIndex("name")), 
					c.getDouble(c.getColumnIndex("inv")),c.getString(c.getColumnIndex("actions")),
					c.getString(c.getColumnIndex("picname")), c.getInt(c.getColumnIndex("Sort")));
			c.close();
			return p;
		}
		c.close();
		return null;
	}
	
	public void deteleAll(int id){
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_sence where _id <> "+id);//删除除id外的所有记录
	}
	
	public void closedb(){
		db.close();
	}
}

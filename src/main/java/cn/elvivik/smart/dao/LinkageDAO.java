/*
 * Reads and writes rows of the tb_linkage table, converting each one to and from a Tb_linkage
 * object. Every method first gets a database from the helper and stores it in the shared db field,
 * so closedb closes whichever handle the latest call opened. Queries read each Cursor column by
 * name and close the cursor before returning. Single-row lookups return the first match or null.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class LinkageDAO {
	
	/**
	 * Created once per DAO, while db is reassigned on every call.
	 */
	private DBOpenHelper helper;
	private SQLiteDatabase db;

	public LinkageDAO(Context context) {
		this.helper = new DBOpenHelper(context);
	}

	/**
	 * The column list and the Object array are in the same order. The caller-supplied _id is
	 * stored exactly as given rather than generated.
	 */
	public void Add(Tb_linkage tb_linkage){
		db = helper.getWritableDatabase();
		db.execSQL("insert into tb_linkage (_id,checkid,senceid,status,picname,ltype,checkname) " +
				"values (?,?,?,?,?,?,?)", 
				new Object[]{tb_linkage.getID(),tb_linkage.getCheckid(),tb_linkage.getSenceid(),
				tb_linkage.getStatus(),tb_linkage.getPicname(),tb_linkage.getLtype(),tb_linkage.getCheckname()});
	}
	
	/**
	 * status arrives as a String and is bound that way, while getScrolldata and find read the same
	 * column back with getInt.
	 */
	public void updateonof(int id,String status){
		db = helper.getWritableDatabase();
		db.execSQL("update tb_linkage set status = ? where _id = ?", new Object[]{status,id});
	}
	
	public List<Tb_linkage> getScrolldata(int ltype){
		List<Tb_linkage> tb_linkages = new ArrayList<Tb_linkage>();
		db = helper.getReadableDatabase();
		Cursor c;
		// An ltype of 2 selects every row regardless of type. Any other value, for example 0 or 1,
		// keeps only rows whose ltype equals it. When nothing matches, the result is an empty
		// list.
		if(ltype == 2)
			c = db.rawQuery("select * from tb_linkage", null);
		else
			c = db.rawQuery("select * from tb_linkage where ltype="+ltype, null);
		while(c.moveToNext()){
			Tb_linkage p = new Tb_linkage(c.getInt(c.getColumnIndex("_id")),c.getInt(c.getColumnIndex("checkid")), 
					c.getString(c.getColumnIndex("senceid")),c.getInt(c.getColumnIndex("status")),
					c.getString(c.getColumnIndex("picname")),c.getInt(c.getColumnIndex("ltype")),
					c.getString(c.getColumnIndex("checkname")));
			tb_linkages.add(p);
		}
		c.close();
		return tb_linkages;
	}

	public Tb_linkage find(int id){
		db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from tb_linkage where _id = ?", new String[]{String.valueOf(id)});
		// Only the first row the cursor yields is used.
		if(c.moveToNext()){
			Tb_linkage p = new Tb_linkage(c.getInt(c.getColumnIndex("_id")),c.getInt(c.getColumnIndex("checkid")), 
					c.getString(c.getColumnIndex("senceid")),c.getInt(c.getColumnIndex("status")),
					c.getString(c.getColumnIndex("picname")),c.getInt(c.getColumnIndex("ltype")),
					c.getString(c.getColumnIndex("checkname")));
			c.close();
			return p;
		}
		c.close();
		return null;
	}
	
	public Tb_linkage findcheck(int checkid){
		db = helper.getReadableDatabase();
		// Several linkages can share a checkid. Only the first row returned is mapped, and null
		// means no linkage refers to that checkid.
		Cursor c = db.rawQuery("select * from tb_linkage where checkid = ?", new String[]{String.valueOf(checkid)});
		if(c.moveToNext()){
			Tb_linkage p = new Tb_linkage(c.getInt(c.getColumnIndex("_id")),c.getInt(c.getColumnIndex("checkid")), 
					c.getString(c.getColumnIndex("senceid")),c.getInt(c.getColumnIndex("status")),
					c.getString(c.getColumnIndex("picname")),c.getInt(c.getColumnIndex("ltype")),
					c.getString(c.getColumnIndex("checkname")));
			c.close();
			return p;
		}
		c.close();
		return null;
	}
	
	public void deteleAll(int id){
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_linkage where _id <> "+id);//删除除id外的所有记录
	}
	
	/**
	 * Relies on an earlier data call, since db is assigned only inside those methods.
	 */
	public void closedb(){
		db.close();
	}
}

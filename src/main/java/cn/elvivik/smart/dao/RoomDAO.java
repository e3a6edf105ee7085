/*
 * Stores and lists rooms in tb_room, mapping rows to Tb_room objects. getScrolldataEX also reads a
 * "ShowSet" string from the "smarthome" shared preferences and parses it into the Sinfo map of
 * room id to value. SelStatus then checks that map to drop rooms from the result. Because of this,
 * SelStatus depends on getScrolldataEX having built Sinfo first. As in the other DAOs, each call
 * replaces the shared db field with the handle it opened.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoomDAO {
	
	private DBOpenHelper helper;
	private SQLiteDatabase db;
	/**
	 * Maps room id to its ShowSet value and is rebuilt from scratch on each getScrolldataEX call.
	 */
	private HashMap<Integer,String> Sinfo;
	/**
	 * Kept only so getScrolldataEX can reach shared preferences.
	 */
	private Context mContext;
	
	public RoomDAO(Context context) {
		this.helper = new DBOpenHelper(context);
		this.mContext = context;
	}

	public void Add(Tb_room tb_room){
		db = helper.getWritableDatabase();
		db.execSQL("insert into tb_room (_id,floorid,name,picname,diyname) " +
				"values (?,?,?,?,?)", 
				new Object[]{tb_room.getID(),tb_room.getfloorID(),tb_room.getName(),
				tb_room.getpicName(),tb_room.getdiyName()});
	}
	
	public List<Tb_room> getScrolldata(int parentID){
		List<Tb_room> tb_rooms = new ArrayList<Tb_room>();
		db = helper.getReadableDatabase();
		Cursor c;
		// A positive parentID keeps only rooms with that floorid. Zero or a negative value returns
		// every room.
		if(parentID>0)
			c = db.rawQuery("select * from tb_room where floorid = "+parentID+" ", null);
		else
			c = db.rawQuery("select * from tb_room", null);
		while(c.moveToNext()){
			Tb_room p = new Tb_room(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("floorid")), 
					c.getString(c.getColumnIndex("name")),c.getString(c.getColumnIndex("picname")),
					c.getString(c.getColumnIndex("diyname")));
			tb_rooms.add(p);
		}
		c.close();
		return tb_rooms;
	}

	public List<Tb_room> getScrolldataEX(int parentID){
		List<Tb_room> tb_rooms = new ArrayList<Tb_room>();
		db = helper.getReadableDatabase();
		Cursor c;
		if(parentID>0)
			c = db.rawQuery("select * from tb_room where floorid = "+parentID+" ", null);
		else
			c = db.rawQuery("select * from tb_room", null);
		
		/*ShowSet 格式为 id*值#id*值，值不为"0"的房间不返回*/
		String showroom = mContext.getSharedPreferences("smarthome", Context.MODE_PRIVATE).getString("ShowSet", "");
		
		// A fresh map is built each time, so entries removed from the preference stop hiding
		// rooms.
		Sinfo = new HashMap<Integer,String>();	
		// An empty or missing preference leaves the map empty, so no room is filtered out.
		if(!showroom.equals("")){

			// For example, "3*1#5*0" splits into "3*1" and "5*0", giving entries 3→"1" and 5→"0".
			// Room 3 is then hidden and room 5 kept. The star is escaped because split takes a
			// regular expression.
			String[] sp1 = showroom.split("#");
			for(int i=0;i<sp1.length;i++){
				String[] sp2 = sp1[i].split("\\*");
				Sinfo.put(Integer.valueOf(sp2[0]), sp2[1]);
			}
		}
		
		while(c.moveToNext()){
			// A row is skipped whenever SelStatus reports true for its _id.
			if(!SelStatus(c.getInt(c.getColumnIndex("_id")))){
				Tb_room p = new Tb_room(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("floorid")), 
						c.getString(c.getColumnIndex("name")),c.getString(c.getColumnIndex("picname")),
						c.getString(c.getColumnIndex("diyname")));
				tb_rooms.add(p);
			}
		}
		c.close();
		return tb_rooms;
	}
	
	public Tb_room find(int id){
		db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from tb_room where _id = ?", new String[]{String.valueOf(id)});
		if(c.moveToNext()){
			Tb_room p = new Tb_room(c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("floorid")), 
					c.getString(c.getColumnIndex("name")),c.getString(c.getColumnIndex("picname")),
					c.getString(c.getColumnIndex("diyname")));
			c.close();
			return p;
		}
		c.close();
		return null;
	}
	
	/**
	 * The value passed as picname is written to the diyname column, and the picname column is left
	 * as it was.
	 */
	public void updatePicName(int id,String picname){
		db = helper.getWritableDatabase();
		db.execSQL("UPDATE tb_room SET diyname = ? where _id = ?", new Object[]{picname,id});
	}
	
	public void detele(int id){
		db = helper.getWritableDatabase();
		db.execSQL("delete from tb_room where _id <> "+id);//删除除id外的所有记录
	}
	
	public void closedb(){
		// Closing is skipped when no call has opened a database yet.
		if(db != null)
			db.close();
	}
	
	/**
	 * Returns true only for ids present in Sinfo whose value is not "0". Unknown ids return false,
	 * so rooms missing from ShowSet stay visible. Sinfo must already have been built by
	 * getScrolldataEX.
	 */
	public boolean SelStatus(int id){
		if(Sinfo.get(id)!=null)
			return !Sinfo.get(id).equals("0");
		else
			return false;
	}
}

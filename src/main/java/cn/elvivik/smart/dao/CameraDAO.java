/*
 * Stores tb_camera rows (name, uid, account and password) and reads them back as Tb_camera
 * objects, either all at once or by _id. Each method reopens the database into the shared db
 * field, and closedb closes that handle.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CameraDAO {
	
    private DBOpenHelper helper;
    private SQLiteDatabase db;

    public CameraDAO(Context context)
    {
    	helper=new DBOpenHelper(context);
    }
    
    public void Add(Tb_camera tb_camera)
    {
    	db=helper.getWritableDatabase();
    	db.execSQL("insert into tb_camera (_id,name,uid,account,password) values (?,?,?,?,?)",new Object[]{tb_camera.getID(),tb_camera.getName(),tb_camera.getUID(),tb_camera.getAccount(),tb_camera.getPassword()});
    }

    /**
     * Returns all camera rows, or an empty list if there are none.
     */
    public List<Tb_camera>  getScrolldata(){
	    List<Tb_camera> tb_cameras=new ArrayList<Tb_camera>();
    	db=helper.getReadableDatabase();
    	Cursor c=db.rawQuery("select * from tb_camera",null);
    	while(c.moveToNext()){
    		Tb_camera tb_camera=new Tb_camera(c.getInt(c.getColumnIndex("_id")),c.getString(c.getColumnIndex("name")),c.getString(c.getColumnIndex("uid")),
    				c.getString(c.getColumnIndex("account")),c.getString(c.getColumnIndex("password")));
    		tb_cameras.add(tb_camera);
    	}
    	c.close();
    	return tb_cameras;
    }

	/**
	 * Binds the id as a string argument and returns the first matching camera, or null.
	 */
	public Tb_camera find(int id) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from tb_camera where _id = ?",new String[] { String.valueOf(id) });
		if (cursor.moveToNext()) {
			Tb_camera tb_camera = new Tb_camera(cursor.getInt(cursor.getColumnIndex("_id")),cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("uid")),cursor.getString(cursor.getColumnIndex("account")),
					cursor.getString(cursor.getColumnIndex("password")));
			cursor.close();
			return tb_camera;
		} else {
			cursor.close();
			return null;
		}
	}
    /**
     * Deletes every camera except the one whose _id equals id.
     */
    public void deteleAll(int id)
    {
    	db=helper.getWritableDatabase();
    	db.execSQL("delete from tb_camera where _id <> "+id);
    }
	/**
	 * Must follow at least one other call on this object, because only those calls assign db.
	 */
	public void closedb()
	{
		db.close();
	}

}

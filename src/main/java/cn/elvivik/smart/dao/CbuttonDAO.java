/*
 * Manages tb_cbutton rows, each pairing an _id with an actions string. It supports insert, update
 * of actions by _id, listing, lookup and bulk delete. Every call reopens the database into the db
 * field, which closedb closes if set.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CbuttonDAO {
	
    private DBOpenHelper helper;
    private SQLiteDatabase db;

    public CbuttonDAO(Context context)
    {
    	helper=new DBOpenHelper(context);
    }
    
    public void Add(Tb_cbutton tb_cbutton)
    {
    	db=helper.getWritableDatabase();
    	db.execSQL("insert into tb_cbutton (_id,actions) values (?,?)",new Object[]{tb_cbutton.getID(),tb_cbutton.getActions()});
    }
    
    public void update(Tb_cbutton tb_cbutton)
    {
    	db=helper.getWritableDatabase();
    	// Only the actions column changes; an _id with no row updates nothing.
    	db.execSQL("update tb_cbutton set actions = ? where _id = ?",new Object[]{tb_cbutton.getActions(),tb_cbutton.getID()});
    }
   
    /**
     * Returns every button row, or an empty list when there are none.
     */
    public List<Tb_cbutton>  getScrolldata(){
	    List<Tb_cbutton> tb_cbuttons=new ArrayList<Tb_cbutton>();
    	db=helper.getReadableDatabase();
    	Cursor c=db.rawQuery("select * from tb_cbutton",null);
    	while(c.moveToNext()){
    		Tb_cbutton tb_cbutton=new Tb_cbutton(c.getInt(c.getColumnIndex("_id")),c.getString(c.getColumnIndex("actions")));
    		tb_cbuttons.add(tb_cbutton);
    	}
    	c.close();
    	return tb_cbuttons;
    }
	
    /**
     * Returns the button with this _id, or null when no row has it.
     */
    public Tb_cbutton Find(int id)
    {
    	db=helper.getReadableDatabase();
    	Cursor c=db.rawQuery("select * from tb_cbutton  where _id = "+id+" ",null);
    	if(c.moveToNext()){
       	  Tb_cbutton tb_cbutton=new Tb_cbutton(c.getInt(c.getColumnIndex("_id")),c.getString(c.getColumnIndex("actions")));
       	  c.close();
       	  return tb_cbutton;
    	}else{
    		c.close();
    		return null;
    	}
    }

    /**
     * Deletes every button whose _id is not id, keeping at most one row.
     */
    public void detele(int id)
    {
    	db=helper.getWritableDatabase();
    	db.execSQL("delete from tb_cbutton where _id <> "+id);
    }
    
	public void closedb()
	{
		if(db!=null)
		{
			db.close();
		}
	}

}

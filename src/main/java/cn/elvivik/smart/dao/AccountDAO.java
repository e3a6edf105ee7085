/*
 * Reads and writes rows of the tb_account table, mapping each row to a Tb_account by column name.
 * Each method opens the database through the helper and keeps the handle in the db field, which
 * closedb later closes. Cursors are closed before any return.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AccountDAO {
	
    private DBOpenHelper helper;
    private SQLiteDatabase db;

    public AccountDAO(Context context)
    {
    	helper=new DBOpenHelper(context);
    }
    
    public void Add(Tb_account tb_account)
    {
    	db=helper.getWritableDatabase();
    	db.execSQL("insert into tb_account (_id,name,password,right,Rstr) values (?,?,?,?,?)",new Object[]{tb_account.getID(),tb_account.getName(),tb_account.getPassword(),tb_account.getRight(),tb_account.getRstr()});
    }

    /**
     * Returns every account row in query order, or an empty list when the table has none.
     */
    public List<Tb_account>  getScrolldata(){
	    List<Tb_account> tb_accounts=new ArrayList<Tb_account>();
    	db=helper.getReadableDatabase();
    	Cursor c=db.rawQuery("select * from tb_account",null);
    	while(c.moveToNext()){
    		Tb_account tb_account=new Tb_account(c.getInt(c.getColumnIndex("_id")),c.getString(c.getColumnIndex("name")),c.getString(c.getColumnIndex("password")),
    				c.getInt(c.getColumnIndex("right")),c.getString(c.getColumnIndex("Rstr")));
    		tb_accounts.add(tb_account);
    	}
    	c.close();
    	return tb_accounts;
    }

	/**
	 * Binds the id as a string argument and returns the first matching account, or null when no
	 * row matches.
	 */
	public Tb_account find(int id) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from tb_account where _id = ?",new String[] { String.valueOf(id) });
		if (cursor.moveToNext()) {
			Tb_account tb_account = new Tb_account(cursor.getInt(cursor.getColumnIndex("_id")),cursor.getString(cursor.getColumnIndex("name")),
					cursor.getString(cursor.getColumnIndex("password")),cursor.getInt(cursor.getColumnIndex("right")),
					cursor.getString(cursor.getColumnIndex("Rstr")));
			cursor.close();
			return tb_account;
		} else {
			cursor.close();
			return null;
		}
	}
	/**
	 * Matches the name exactly. When several rows share it, only the first row the query yields is
	 * returned, and null means no match.
	 */
	public Tb_account findUser(String name) {
		db = helper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from tb_account where name = ?",new String[] { name });
		if (cursor.moveToNext()) {
			Tb_account tb_account = new Tb_account(cursor.getInt(cursor.getColumnIndex("_id")),cursor.getString(cursor.getColumnIndex("name")),cursor.getString(cursor.getColumnIndex("password")),
					cursor.getInt(cursor.getColumnIndex("right")),cursor.getString(cursor.getColumnIndex("Rstr")));
			cursor.close();
			return tb_account;
		} else {
			cursor.close();
			return null;
		}
	}
	 /**
	  * Deletes every account whose _id differs from id; 3 leaves only row 3, or no rows if 3 does
	  * not exist.
	  */
	 public void deteleAll(int id)
	    {
	    	db=helper.getWritableDatabase();
	    	db.execSQL("delete from tb_account where _id <> "+id);
	    }
	 /**
	  * Closes only the handle from the most recent call; the null check covers the case where no
	  * method has run yet.
	  */
	 public void closedb()
		{
			if(db!=null)
			{
				db.close();
			}
		}

}

/*
 * Stores and queries tb_action rows. Each row holds a device id, on-screen geometry (left, top,
 * width, height and the h-prefixed set), a picture, font size, alignment, code, RF type, address,
 * data and an spbox tag. Listing filters by device id and spbox mode, lookup is by _id, and update
 * rewrites only the data column. Each call reopens the database into the db field, which closedb
 * closes.
 */
package cn.elvivik.smart.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ActionDAO{
	
    private DBOpenHelper helper;
    private SQLiteDatabase db;

    public ActionDAO(Context context)
    {
    	helper=new DBOpenHelper(context);
    }
    
    public void Add(Tb_action tb_action)
    {
    	db=helper.getWritableDatabase();
    	// The nineteen placeholders follow the column list order, so the getter array must keep
    	// that same order.
    	db.execSQL("insert into tb_action (_id,deviceid,name,left,top,width,height,picname,fontsize,align,code,rftype,address,data,spbox,hleft,htop,hwidth,hheight) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
    			   new Object[]{tb_action.getID(),tb_action.getdeviceID(),tb_action.getName(),tb_action.getleft(),tb_action.gettop(),
    			tb_action.getwidth(),tb_action.getheight(),tb_action.getpicName(),tb_action.getfontsize(),tb_action.getalign(),
                tb_action.getcode(),tb_action.getrftype(),tb_action.getaddress(),tb_action.getdata(),tb_action.getspbox(),tb_action.getHleft(),
           		tb_action.getHtop(),tb_action.getHwidth(),tb_action.getHheight()});
    }

    /**
     * With a nonzero parentID, mode picks the spbox filter. "NHS" excludes M and HS, "ALL" keeps
     * only N and HS, and any other value must equal spbox exactly, such as "M". With parentID 0
     * the device filter is dropped. Mode "N" then returns every row, and any other mode returns
     * rows whose RFtype is D433 or D485, ordered by _id.
     */
    public List<Tb_action>  getScrolldata(int parentID,String mode){
	    List<Tb_action> tb_actions=new ArrayList<Tb_action>();
    	db=helper.getReadableDatabase();
    	Cursor c;
    	if(parentID!=0){
    		// Maps the two named modes to switch cases; any other mode stays 0 and falls to the
    		// default branch.
    		int id=0;
    		if(mode.equals("NHS"))id=1;
    		if(mode.equals("ALL"))id=2;
    		switch (id) {
			case 1:
				c=db.rawQuery("select * from tb_action where deviceid = "+parentID+" and (spbox<>'M'AND spbox<>'HS') ",null);
				break;
			case 2:
				c=db.rawQuery("select * from tb_action where deviceid = "+parentID+" and (spbox='N'OR spbox='HS') ",null);
				break;
			default:
				c=db.rawQuery("select * from tb_action where deviceid = "+parentID+" and spbox=? ",new String[]{mode});
				break;
			}
    	}else{
    		if(mode.equals("N"))
    			c=db.rawQuery("select * from tb_action ",null);
    		else
    			c=db.rawQuery("select * from tb_action where RFtype='D433' or RFtype='D485' order by _id ",null);
    	}
       	// Leaves the list empty when no row matches.
       	while(c.moveToNext()){
       		Tb_action tb_action=new Tb_action(c.getInt(c.getColumnIndex("_id")),c.getInt(c.getColumnIndex("deviceid")),
       				c.getString(c.getColumnIndex("name")),c.getInt(c.getColumnIndex("left")),c.getInt(c.getColumnIndex("top")),
       				c.getInt(c.getColumnIndex("width")),c.getInt(c.getColumnIndex("height")),c.getString(c.getColumnIndex("picname")),
       				c.getInt(c.getColumnIndex("fontsize")),c.getInt(c.getColumnIndex("align")),c.getString(c.getColumnIndex("code")),
       				c.getString(c.getColumnIndex("rftype")),c.getString(c.getColumnIndex("address")),c.getString(c.getColumnIndex("data")),
       				c.getString(c.getColumnIndex("spbox")),c.getInt(c.getColumnIndex("hleft")),c.getInt(c.getColumnIndex("htop")),
       				c.getInt(c.getColumnIndex("hwidth")),c.getInt(c.getColumnIndex("hheight")));
       		tb_actions.add(tb_action);
       	}
       	c.close();
       	return tb_actions;
    }
	
    /**
     * Returns the action with this _id, or null if none exists.
     */
    public Tb_action Find(int id)
    {
    	db=helper.getReadableDatabase();
    	Cursor c=db.rawQuery("select * from tb_action where _id = "+id+"  ",null);
    	if(c.moveToNext()){
       	  Tb_action tb_action=new Tb_action(c.getInt(c.getColumnIndex("_id")),c.getInt(c.getColumnIndex("deviceid")),
   				c.getString(c.getColumnIndex("name")),c.getInt(c.getColumnIndex("left")),c.getInt(c.getColumnIndex("top")),
   				c.getInt(c.getColumnIndex("width")),c.getInt(c.getColumnIndex("height")),c.getString(c.getColumnIndex("picname")),
   				c.getInt(c.getColumnIndex("fontsize")),c.getInt(c.getColumnIndex("align")),c.getString(c.getColumnIndex("code")),
   				c.getString(c.getColumnIndex("rftype")),c.getString(c.getColumnIndex("address")),c.getString(c.getColumnIndex("data")),
   				c.getString(c.getColumnIndex("spbox")),c.getInt(c.getColumnIndex("hleft")),c.getInt(c.getColumnIndex("htop")),
   				c.getInt(c.getColumnIndex("hwidth")),c.getInt(c.getColumnIndex("hheight")));
       	  c.close();
       	  return tb_action;
    	}else{
    		c.close();
    		return null;
    	}
    }
    
    public void update(Tb_action tb_action)
    {
    	db=helper.getWritableDatabase();
    	// Only data is written back; the other fields of tb_action are not stored.
    	db.execSQL("update tb_action set data = ? where _id = ?",new Object[]{tb_action.getdata(),tb_action.getID()});
    }
    
    /**
     * Deletes every action whose _id differs from id, leaving at most that one row.
     */
    public void detele(int id)
    {
    	db=helper.getWritableDatabase();
    	db.execSQL("delete from tb_action where _id <> "+id);
    }
    
	public void closedb()
	{
		if(db!=null)
		{
			db.close();
		}
	}

}

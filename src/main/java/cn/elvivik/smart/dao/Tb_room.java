/*
 * Value object for one tb_room row as read and written by RoomDAO. It holds an id, the owning
 * floor id, a name, an image name and a custom name. diyname is the column that
 * RoomDAO.updatePicName changes.
 */
package cn.elvivik.smart.dao;

public class Tb_room {
	
	private int _id;
	private int floorid;
	private String name;
	private String picname;
	private String diyname;

	public Tb_room(){}
	
	/**
	 * Argument order matches the order in which RoomDAO reads the cursor columns.
	 */
	public Tb_room(int _id,int floorid, String name,String picname,String diyname) {
		super();
		this._id = _id;
		this.floorid = floorid;
		this.name = name;
		this.picname = picname;
		this.diyname = diyname;
	}

	public int getID() {
		return _id;
	}

	public void setID(int ID) {
		this._id = ID;
	}
	
	public int getfloorID() {
		return floorid;
	}

	public void setfloorID(int floorid) {
		this.floorid = floorid;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getpicName() {
		return picname;
	}

	public void setpicName(String picname) {
		this.picname = picname;
	}
	
	public String getdiyName() {
		return diyname;
	}

	public void setdiyName(String diyname) {
		this.diyname = diyname;
	}
}

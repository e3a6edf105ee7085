/*
 * Holds one device row, with getters that return the fields as stored. The no-argument constructor
 * leaves the ints at 0 and the strings null, so callers must not expect a name or picture from it.
 */
package cn.elvivik.smart.dao;

/**
 * One tb_device row.
 */
public class Tb_device {

	private int _id;
	private int roomid;
	private String name;
	private String picname;
	private int sort;

	public Tb_device(){}

	/**
	 * Order must match DeviceDAO: _id, roomid, name, picname, sort.
	 */
	public Tb_device(int _id, int roomid, String name, String picname, int sort) {
		super();
		this._id = _id;
		this.roomid = roomid;
		this.name = name;
		this.picname = picname;
		this.sort = sort;
	}

	public int getID() {
		return _id;
	}

	public int getroomID() {
		return roomid;
	}

	public String getName() {
		return name;
	}

	public String getpicName() {
		return picname;
	}

	public int getSort() {
		return sort;
	}
}

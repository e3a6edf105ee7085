/*
 * Carries one floor, room and device grouping as plain values: the three numeric ids, their names,
 * and a device count and action count. Each getter and setter only reads or writes its matching
 * field, with no checks, and any field never set stays 0 or null.
 */
package cn.elvivik.smart.tools;

public class FloorRoomMsg {
	private int floorid;
	private int roomid;
	private int deviceid;
	private int devicecount;
	private int actioncount;
	private String floorname;
	private String roomname;
	private String devicename;
	public void setFloorID(int val)
	{
		this.floorid = val;
	}
	public void setFloorName(String val)
	{
		this.floorname = val;
	}
	public void setRoomID(int val)
	{
		this.roomid = val;
	}
	public void setRoomName(String val)
	{
		this.roomname = val;
	}
	public void setDeviceID(int val)
	{
		this.deviceid = val;
	}
	public void setDeviceName(String val)
	{
		this.devicename = val;
	}	
	public void setDeviceCount(int val)
	{
		this.devicecount = val;
	}
	public void setActionCount(int val)
	{
		this.actioncount = val;
	}
	public int getFloorID()
	{
		return this.floorid;
	}
	public int getRoomID()
	{
		return this.roomid;
	}
	public int getDeviceID()
	{
		return this.deviceid;
	}
	public int getDeviceCount()
	{
		return this.devicecount;
	}
	public int getActionCount()
	{
		return this.actioncount;
	}
	public String getFloorName()
	{
		return this.floorname;
	}
	public String getRoomName()
	{
		return this.roomname;
	}
	public String getDeviceName()
	{
		return this.devicename;
	}
}

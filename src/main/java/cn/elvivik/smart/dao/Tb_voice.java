/*
 * Holds one voice record in seven fields: an int id, plus Strings for room, device, attribute,
 * action id, actions and ret. Its accessors only read or replace fields, with no validation or
 * conversion.
 */
package cn.elvivik.smart.dao;

public class Tb_voice {
	
	private int _id;
	private String room;
	private String device;
	private String attribute;
	private String actionid;
	private String actions;
	private String ret;

	/**
	 * Leaves every String null and the id at zero.
	 */
	public Tb_voice(){}
	
	/**
	 * Every argument after the id is a String, including actionid, and each is assigned unchanged.
	 */
	public Tb_voice(int _id, String room,String device,String attribute,String actionid,String actions,String ret) {
		super();
		this._id = _id;
		this.room = room;
		this.device = device;
		this.attribute = attribute;
		this.actionid = actionid;
		this.actions = actions;
		this.ret = ret;
	}

	public int getID() {
		return _id;
	}

	public void setID(int ID) {
		this._id = ID;
	}
	
	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}
	
	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	
	public String getActionid() {
		return actionid;
	}

	public void setActionid(String actionid) {
		this.actionid = actionid;
	}

	public String getActions() {
		return actions;
	}
	
	public void setActions(String actions) {
		this.actions = actions;
	}
	
	public String getRet() {
		return ret;
	}

	public void setRet(String ret) {
		this.ret = ret;
	}
	
	public String getDevice(){
		return device;
	}
	
	public void setDevice(String device){
		this.device = device;
	}
}

/*
 * Pairs an id with an actions string; the no-argument constructor leaves actions null until
 * setActions is called.
 */
package cn.elvivik.smart.dao;

public class Tb_cbutton {
	
	private int _id;
	private String actions;

	public Tb_cbutton(){}
	
	public Tb_cbutton(int _id, String actions) {
		super();
		this._id = _id;
		this.actions = actions;
	}

	public int getID() {
		return _id;
	}

	public void setID(int ID) {
		this._id = ID;
	}
	
	public String getActions() {
		return actions;
	}

	public void setActions(String actions) {
		this.actions = actions;
	}
}

/*
 * Holds one camera row, set only through the constructor; CameraActivity shows its name and UID in
 * the title.
 */
package cn.elvivik.smart.dao;

/**
 * One tb_camera row.
 */
public class Tb_camera {

	private int _id;
	private String name;
	/**
	 * Shown after the name in the camera screen's title.
	 */
	private String uid;
	private String account;
	private String password;

	/**
	 * Order must match CameraDAO: _id, name, uid, account, password.
	 */
	public Tb_camera(int _id, String name, String uid, String account, String password) {
		super();
		this._id = _id;
		this.name = name;
		this.uid = uid;
		this.account = account;
		this.password = password;
	}

	public int getID() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public String getUID() {
		return uid;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}
}

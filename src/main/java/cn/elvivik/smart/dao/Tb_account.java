package cn.elvivik.smart.dao;

/**
 * One tb_account row. Rstr lists what the account may not operate.
 */
public class Tb_account {

	private int _id;
	private String name;
	private String password;
	private int right;
	private String Rstr;

	public Tb_account(){}

	/**
	 * Order must match AccountDAO: _id, name, password, right, Rstr.
	 */
	public Tb_account(int _id, String name, String password, int right, String Rstr) {
		super();
		this._id = _id;
		this.name = name;
		this.password = password;
		this.right = right;
		this.Rstr = Rstr;
	}

	public int getID() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public int getRight() {
		return right;
	}

	public String getRstr() {
		return Rstr;
	}
}

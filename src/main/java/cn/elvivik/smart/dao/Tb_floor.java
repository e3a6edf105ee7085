/*
 * Pairs a floor's row id with its name, both set once in the constructor.
 */
package cn.elvivik.smart.dao;

/**
 * One tb_floor row.
 */
public class Tb_floor {

	private int _id;
	private String name;

	public Tb_floor(int _id, String name) {
		super();
		this._id = _id;
		this.name = name;
	}

	public int getID() {
		return _id;
	}

	public String getName() {
		return name;
	}
}

/*
 * Value object for one tb_sence row as used by SenceDAO. Sort sets the listing order in
 * SenceDAO.getScrolldata, and actions is the only field SenceDAO.update writes back.
 */
package cn.elvivik.smart.dao;

public class Tb_sence {
	
	private int _id;
	/**
	 * Read from the database with getDouble.
	 */
	private double inv;
	private String name;
	private String actions;
	private String picname;
	private int Sort;

	public Tb_sence(){}
	
	/**
	 * name comes before inv here, although the fields are declared the other way round; pass the
	 * arguments in this order.
	 */
	public Tb_sence(int _id, String name,double inv,String actions,String picname,int Sort) {
		super();
		this._id = _id;
		this.inv = inv;
		this.name = name;
		this.actions = actions;
		this.picname = picname;
		this.Sort = Sort;
	}
	
	public int getSort() {
		return Sort;
	}

	public void setSort(int Sort) {
		this.Sort = Sort;
	}

	public int getID() {
		return _id;
	}

	public void setID(int ID) {
		this._id = ID;
	}
	
	public double getinv() {
		return inv;
	}

	public void setinv(double inv) {
		this.inv = inv;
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
	
	public String getactions() {
		return actions;
	}

	public void setactions(String actions) {
		this.actions = actions;
	}
}

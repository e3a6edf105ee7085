/*
 * Value object for one tb_linkage row, built by LinkageDAO from cursor columns and read back field
 * by field when inserting. checkid, status and ltype are ints, while senceid and checkname are
 * Strings, matching how LinkageDAO reads each column.
 */
package cn.elvivik.smart.dao;

public class Tb_linkage {
	
	private int _id;
	private int checkid;
	private String senceid;
	/**
	 * Held as an int, while LinkageDAO.updateonof binds a String for this column.
	 */
	private int status;
	private String picname;
	private int ltype;
	private String checkname;
	
	public Tb_linkage(){}

	/**
	 * Arguments follow the column order LinkageDAO reads. The last one, spelled chekname, fills
	 * checkname.
	 */
	public Tb_linkage(int _id,int checkid, String senceid,int status,String picname,int ltype,String chekname) {
		super();
		this._id = _id;
		this.picname = picname;
		this.status = status;
		this.checkid = checkid;
		this.senceid = senceid;
		this.ltype = ltype;
		this.checkname = chekname;
	}
	
	public String getCheckname() {
		return checkname;
	}

	public void setCheckname(String checkname) {
		this.checkname = checkname;
	}
	
	public int getID() {
		return _id;
	}

	public void setID(int ID) {
		this._id = ID;
	}

	public String getPicname() {
		return picname;
	}

	public void setPicname(String picname) {
		this.picname = picname;
	}
	
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
	
	public int getLtype() {
		return ltype;
	}

	public void setLtype(int ltype) {
		this.ltype = ltype;
	}
	
	public int getCheckid() {
		return checkid;
	}

	public void setCheckid(int checkid) {
		this.checkid = checkid;
	}
	
	public String getSenceid() {
		return senceid;
	}

	public void setSenceid(String senceid) {
		this.senceid = senceid;
	}
}

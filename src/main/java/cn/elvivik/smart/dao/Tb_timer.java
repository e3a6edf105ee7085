package cn.elvivik.smart.dao;

/**
 * One tb_timer row: loop holds the seven day ticks, time is HH:mm, status "1" is on.
 */
public class Tb_timer {

	private int _id;
	private String loop;
	private String time;
	private int senceid;
	private String status;

	/**
	 * Order must match TimerDAO: _id, loop, time, senceid, status.
	 */
	public Tb_timer(int _id, String loop, String time, int senceid, String status) {
		super();
		this._id = _id;
		this.loop = loop;
		this.time = time;
		this.senceid = senceid;
		this.status = status;
	}

	public int getID() {
		return _id;
	}

	public String getLoop() {
		return loop;
	}

	public String getTime() {
		return time;
	}

	public int getSenceID() {
		return senceid;
	}

	public String getStatus() {
		return status;
	}
}

/*
 * Plain data holder for one action. It holds an id, the owning deviceid, a name, and a position
 * and size given by left, top, width and height. It also holds text alignment and font size, an
 * image name, code and rftype strings, the learned-code address and data, a spinner record, and a
 * second rectangle made of hleft, htop, hwidth and hheight. Getters and setters read or replace
 * each field with no checks or conversion.
 */
package cn.elvivik.smart.dao;

public class Tb_action {
	
	/**
	 * Record id, exposed through getID and setID.
	 */
	private int _id;
	/**
	 * Id of the device this action belongs to, exposed through getdeviceID and setdeviceID.
	 */
	private int deviceid;
	private String name;
	/**
	 * left, top, width and height are stored as given, with no bounds or sign checks.
	 */
	private int left;
	private int top;
	private int width;
	private int height;
	private String code;
	private int align;//文本对齐
	private int fontsize;//文本大小
	private String picname;
	private String rftype;
	private String address;//对应学习码的地址
	private String data;//学习码记录
	private String spbox;//Spinner框记录
	private int hleft;//隐藏按键部分
	private int htop;
	private int hwidth;
	private int hheight;
	
	/**
	 * Leaves all ints at zero and all Strings null, for the setters to fill in.
	 */
	public Tb_action(){}

	/**
	 * The parameter order differs from the field order. picname, fontsize and align come before
	 * code, so callers must follow this signature, for example (id, dev, name, l, t, w, h, pic,
	 * size, align, code, rftype, address, data, spbox, hl, ht, hw, hh).
	 */
	public Tb_action(int _id, int deviceid, String name, int left, int top, int width, int height, 
			String picname,int fontsize,int align,String code,String rftype,String address,String data,
			String spbox,int hleft,int htop,int hwidth,int hheight) {
		super();
		this._id = _id;
		this.deviceid = deviceid;
		this.name = name;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.code = code;
		this.align = align;
		this.fontsize = fontsize;
		this.picname = picname;
		this.rftype = rftype;
		this.address = address;
		this.data = data;
		this.spbox = spbox;
		this.hleft = hleft;
		this.htop = htop;
		this.hwidth = hwidth;
		this.hheight = hheight;
	}

	public int getID() {
		return _id;
	}

	public void setID(int ID) {
		this._id = ID;
	}
	
	public int getdeviceID() {
		return deviceid;
	}

	public void setdeviceID(int ID) {
		this.deviceid = ID;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getleft() {
		return left;
	}

	public void setleft(int left) {
		this.left = left;
	}

	public int gettop() {
		return top;
	}
	
	public void settop(int top) {
		this.top = top;
	}

	public int getwidth() {
		return width;
	}
	
	public void setwidth(int width) {
		this.width = width;
	}

	public int getheight() {
		return height;
	}
	
	public void setheight(int height) {
		this.height = height;
	}
	
	public String getpicName() {
		return picname;
	}

	public void setpicName(String picname) {
		this.picname = picname;
	}
	
	public int getfontsize() {
		return fontsize;
	}

	public void setfontsize(int fontsize) {
		this.fontsize = fontsize;
	}
	
	public int getalign() {
		return align;
	}

	public void setalign(int align) {
		this.align = align;
	}
	
	public String getaddress() {
		return address;
	}

	public void setaddress(String address) {
		this.address = address;
	}
	
	public String getcode() {
		return code;
	}

	public void setcode(String code) {
		this.code = code;
	}
	
	public String getrftype() {
		return rftype;
	}

	public void setrftype(String rftype) {
		this.rftype = rftype;
	}
	
	public String getdata() {
		return data;
	}

	public void setdata(String data) {
		this.data = data;
	}
	
	public String getspbox() {
		return spbox;
	}

	public void setspbox(String spbox) {
		this.spbox = spbox;
	}
	
	public int getHleft() {
		return hleft;
	}

	public void setHleft(int hleft) {
		this.hleft = hleft;
	}

	public int getHtop() {
		return htop;
	}
	
	public void setHtop(int htop) {
		this.htop = htop;
	}

	public int getHwidth() {
		return hwidth;
	}
	
	public void setHwidth(int hwidth) {
		this.hwidth = hwidth;
	}

	public int getHheight() {
		return hheight;
	}
	
	public void setHheight(int hheight) {
		this.hheight = hheight;
	}
}

/*
 * Holds process-wide static settings that other classes read and write, such as ShareMode and
 * ShareRoomID, which the file-sharing receiver sets from an incoming header. It also provides
 * small helpers: mapping a color name to an Android color, an MD5-based string transform chain,
 * hex-to-binary text and measuring a view's natural size.
 */
package cn.elvivik.smart.tools;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SystemValue
{
	public static String LTpath="";  //网站路径变量
	public static String Sysbkpicture="";   //系统背景图片名称
	public static String deviceName=null; //设备用户名
	public static String devicePass=null; //设备密码
	public static String deviceId=null;	//设备SN号
	public static String MIP=null;
	public static int MPORT=0;
	public static String SIPA="203.0.113.1";
	public static String SIPB="203.0.113.2";
	public static String LanIP="";
	public static String encryp_user;
	public static String encryp_psw;
	public static String ispad="0";//判断设备是否为平板
	public static String isHosts="0";//大屏查看设备网关
	public static String dbName="smart.db";
	public static int LanPort=0;
	public static int AB=0;
	public static String HostID="LT123456789";   //网关ID
	public static String lastHostid="";
	public static String AtuoLogin="OFF";
	public static int noreConnect=0;
	public static int isLan=0;
	public static int limit=0;//登录权限，管理员为0
	public static int ConnectMode=0;//跟随最后的一次登录权限
	public static int LoginStart=0;//开机时登录过程中不执行屏幕旋转
	public static int FristConnect=0;//第一次连接
	public static int LastFloorid=0;
	public static int LastRoomid=0;
	public static int LastDeviceid=0;
	public static int CammerOpen=0;
	public static int ShareMode=0;  //0：本地分享，1：局域级联分享，2：广域级联分享
	public static int ShareRoomID=0;  //房间ID
	public static int CameraID=0;  //监控ID
	public static int Landscape=0;
	public static int SmartBar=0;//状态栏
	public static int Aver=0;//非递归版本
	public static int Sver=0;//场景版本
	public static int Tver=0;//定时器版本
	public static int Lver=0;//灯光版本
	public static int Cver=0;//窗帘版本
	public static int Downcolor=Color.WHITE;//台灯颜色
	public static int Midcolor=Color.WHITE;//中灯颜色
	public static int Theme=0;
	public static boolean CameraShow=false;
	public static boolean Needupdate=false;
	public static boolean ForceUpdate=false;
	public static MediaPlayer mp=null;
	/**
	 * Names are compared exactly, and an unknown name keeps the default of white.
	 */
	public static int GetColor(String cstr)
	{
		int c=Color.WHITE;
		if(cstr.equals("白色"))c=Color.WHITE;
		if(cstr.equals("黑色"))c=Color.BLACK;
		if(cstr.equals("红色"))c=Color.RED;
		if(cstr.equals("青色"))c=Color.CYAN;
		if(cstr.equals("黄色"))c=Color.YELLOW;
		if(cstr.equals("绿色"))c=Color.GREEN;
		if(cstr.equals("蓝色"))c=Color.BLUE;
		if(cstr.equals("灰色"))c=Color.GRAY;
		if(cstr.equals("紫色"))c=Color.MAGENTA;
		return c;
	}
	/**
	 * Takes the 16-character MD5 of str, shifts its characters with diyKey and applies count+1
	 * further MD5 rounds. It then wraps the result in LT...LT and applies count+1 more rounds.
	 * With count 0 that is one round on each side, and the result is always 16 uppercase hex
	 * characters.
	 */
	public static String Encryp(String str,int count)
	{
		 String str1=SystemValue.diyKey(SystemValue.makeMD5(str,16));
		 for (int i=0;i<=count;i++)
		 {
			str1=SystemValue.makeMD5(str1,16);
		 }
		 str1="LT"+str1+"LT";
		 for (int i=0;i<=count;i++)
		 {
			str1=SystemValue.makeMD5(str1,16);
		 }
		return str1;
	}
	
	/**
	 * Shifts character codes: 1 to 9 down by one, A to X up by one, c to z down by two, and
	 * everything else unchanged. On the uppercase hex from makeMD5 this turns 5 into 4 and F into
	 * G, and leaves 0 as it is.
	 */
	public static String diyKey(String str)
	{
		int i;
		int key=0;
		String keystr="";
		for (i=0;i<str.length();i++)
		{
			key=SystemValue.getAsc(str.substring(i, i+1));
			if (key > 48 && key <= 57)
			{
				key--;
			}
			if (key >= 65 && key <= 88)
			{
				key++;
			}
			if (key >= 99 && key <= 122)
			{
				key-=2;
			}
			keystr=keystr+(char)key;
		}
		return keystr;
	}
	
	/**
	 * Returns the first byte of the default-charset encoding as a signed int, so it matches the
	 * character code only for ASCII characters.
	 */
	public static int getAsc(String st)
	{
		byte[] gc=st.getBytes();
		int asnum=gc[0];
		return asnum;
	}
	
	public static String makeMD5(String password,int type) 
	{
		 String psw="";
		 try
		 {
	      	   MessageDigest md = MessageDigest.getInstance("MD5");  
	      	   md.update(password.getBytes());  
	      	   StringBuffer buf = new StringBuffer("");  
	      	   byte[] b=md.digest();
	      	   int i;
	      	   for(int offset=0;offset<b.length;offset++)
	      	   {      
	      		  i=b[offset];  
	      		  // Java bytes are signed, so a value such as -1 becomes 255 here before it is
	      		  // formatted as hex.
	      		  if(i<0)
	      		   i+=256;
	      		  // Pads single-digit values so each byte adds two hex digits, e.g. 10 gives 0a,
	      		  // making 32 characters in all.
	      		  if(i<16)  
	      			   buf.append("0");      
	      		  buf.append(Integer.toHexString(i));    
	      	    } 
	      	   psw=buf.toString().toUpperCase();
	      	    //32位MD5加密算法    
	         } 
		 catch (NoSuchAlgorithmException e)
		 {  
	      	   e.printStackTrace();  
	        } 
		 if(type==16)
		 {
			 //16位：取第9位到第24位
			 psw=psw.substring(8,24);
		 }
		 else 
		 {
		    psw=psw.toString();
		 }
		return psw;
	}
	/**
	 * Expands each hex digit to four bits, using the 0000 prefix as padding, e.g. A3 gives
	 * 10100011. A null or odd-length input gives null, and a non-hex digit throws
	 * NumberFormatException.
	 */
	public static String hextobin( String hexString) 
	{ 
	   if (hexString == null || hexString.length() % 2 != 0)    return null; 
	   String bString = ""; 
	   for (int i = 0; i < hexString.length(); i++) 
	   { 
		   String tmp = "0000" 
		       + Integer.toBinaryString(Integer.parseInt(hexString 
		       .substring(i, i + 1), 16)); 
		   bString += tmp.substring(tmp.length() - 4); 
	   } 
	   return bString; 
	 }
	public static boolean isDbAction(String st)
	{
		if(st.equals("D433")||st.equals("D485"))return true;
		else return false;
	}
	/**
	 * 返回view的高或宽度<br/>
	 * view为null时返回0
	 * 参数isHeight:是否是高度
	 * */
	public static int getViewHeight(View view,boolean isHeight) {
	  int height=0;
	  if(view!=null){
	    if(isHeight){
	      //获取view的高度
	      int size=View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	      view.measure(size, View.MeasureSpec.UNSPECIFIED);
	      height=view.getMeasuredHeight();
	    }else{
	      int size=View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	      view.measure(View.MeasureSpec.UNSPECIFIED, size);
	      height=view.getMeasuredWidth();
	    }
	  }
	  return height;
	}
}

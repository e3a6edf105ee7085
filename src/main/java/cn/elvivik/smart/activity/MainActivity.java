/*
 * Main screen of a home-control client. It builds floor, room, device and action controls from the
 * local SQLite tables and sends text commands such as SA_, SS_, HSGET_ and SYS_SW_STATUS through a
 * bound UdpService. It repaints those controls from status strings that arrive in the
 * "action.mainshow" broadcast. onCreate reads preferences and the screen size into scale factors,
 * starts and binds the service and builds the popups; LoadFloor then cascades into LoadRoom,
 * LoadDevice and LoadAction, each picking a saved or first entry. State is shared through static
 * SystemValue fields and the static rf433action on/off table, which D433Status and HSvalueShow
 * write and GetActionState reads; background runnables poll status, and a second UDP socket sends
 * a proof message and waits for its verdict.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvivik.smart.appinfo.AppInfo;
import cn.elvivik.smart.appinfo.AppInfoService;
import cn.elvivik.smart.appinfo.AppshowAdapter;
import cn.elvivik.smart.appinfo.ShowAppActivity;
import cn.elvivik.smart.dao.AccountDAO;
import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.CameraDAO;
import cn.elvivik.smart.dao.DBOpenHelper;
import cn.elvivik.smart.dao.DeviceDAO;
import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.SenceDAO;
import cn.elvivik.smart.dao.Tb_account;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart.dao.Tb_camera;
import cn.elvivik.smart.dao.Tb_device;
import cn.elvivik.smart.dao.Tb_floor;
import cn.elvivik.smart.dao.Tb_room;
import cn.elvivik.smart.dao.Tb_sence;
import cn.elvivik.smart.tools.FloorRoomMsg;
import cn.elvivik.smart.tools.MyACbox;
import cn.elvivik.smart.tools.MyButton;
import cn.elvivik.smart.tools.MySeekBar;
import cn.elvivik.smart.tools.PictureAdapter;
import cn.elvivik.smart.tools.PicwithTitleAdapter;
import cn.elvivik.smart.tools.ShareFile;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import com.videogo.openapi.EZOpenSDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implementing Maininterface lets UdpService, once handed this instance by setMaininterface, push
 * raw reply strings into UdpReceive.
 */
public class MainActivity extends Activity implements UdpService.Maininterface {
	/**
	 * Filled once in onCreate; its pixel sizes feed the scale factors, the landscape selector
	 * spacing and the settings popup width.
	 */
	DisplayMetrics dm;
	private static final int NOTIFICATION_ID_ICON=10;
	/**
	 * Request codes for onActivityResult: a photo or a gallery picture goes on to the crop step,
	 * and the crop result is applied by setBigPicToView.
	 */
	private static final int PHOTO_REQUEST_TAKEPHOTO=1;
	private static final int PHOTO_REQUEST_GALLERY=2;
	private static final int PHOTO_REQUEST_CUT=3;
	/**
	 * Dynamic control arrays sized in onCreate (10 floors, 100 devices, 100 actions, 10 AC boxes,
	 * 20 seek bars). Loaders fill them from index 0 in query order, and listeners find an entry
	 * again from its view id minus a fixed base.
	 */
	private MyButton[] floorbutton;
	private MyButton[] devbutton;
	private MyButton[] actionbutton;
	private MyACbox[] acbox;
	private MySeekBar[] seek;
	/**
	 * Seven selector buttons built by IniShow with view ids 100 to 106; one shared click listener
	 * branches on that id.
	 */
	private Button[] selbt;
	private LinearLayout floorlayout;
	private RelativeLayout bklayout;
	private RelativeLayout mainlayout;
	/**
	 * Each popup is built once, in onCreate or a Load helper, and afterwards is only shown or
	 * dismissed.
	 */
	PopupWindow popuproom;
	PopupWindow popupsence;
	PopupWindow popupcamera;
	PopupWindow popupip;
	PopupWindow popupset;
	PopupWindow popupSysset;
	PopupWindow popupAPP;
	PopupWindow popupPsw;
	private TextView Showtite;
	private LinearLayout searchliner;
	Spinner sp_colordown;
	Spinner sp_colormiddle;
	private GridView gridroom;
	private GridView gridsence;
	private GridView gridapp;
	private ListView cameralv;
	private ListView iplv;
	private Button exitstudy;
	/**
	 * Peer addresses from the last "iparray" broadcast; a click in the address list indexes this
	 * array by position.
	 */
	private String iparray[];
	/**
	 * Database ids parallel to adapter positions, rebuilt whenever the matching list is loaded, so
	 * a click position maps straight to a row id.
	 */
	private int [] cameraID;
	private AppshowAdapter AppAdapter;
	private List<AppInfo> appInfos;
	private int [] roomID;
	private int [] senceID;
	private SQLiteDatabase db;
	private DBOpenHelper helper;
	private FloorRoomMsg frmsg;
	/**
	 * Parts of the title shown as floor/room/device. Each loader sets its part only when the
	 * lookup finds a row, so a missing row leaves the previous name in place.
	 */
	private String NowFname="";
	private String NowRname="";
	private String NowDname="";
	/**
	 * Rights string of the last logged-in account. Codes such as QJ, CA, TI, AF or D<device id> in
	 * it block the matching feature, and an empty string blocks nothing.
	 */
	private String RightStr="";
	/**
	 * Static so other screens can see it; when it is 1, action taps send STUDY_ commands instead
	 * of SA_ commands.
	 */
	public static int ISstudy=0;
	/**
	 * Set to 1 when the service connects; onDestroy unbinds only while it is 1.
	 */
	private int bound=0;
	/**
	 * Number of seek bars created by the last LoadAction; TimerHS sends one query per bar.
	 */
	private int seekcount=0;
	/**
	 * Counts background taps; the first tap starts Timer2, which resets the count after four
	 * seconds.
	 */
	private int ClickCount=0;
	/**
	 * Stays 0 until LoadDevice first shows a room with devices. That first time the saved
	 * LastDeviceid is kept; later loads select the room's first device.
	 */
	private int fristShow=0;
	/**
	 * Index of the lock button being blinked and the number of toggles done so far.
	 */
	private int NowLockIndex=0;
	private int LShowCount=0;
	/**
	 * The last touched action's index, id and four-digit id text. They are kept so the password
	 * popup can send the same command once the password is accepted.
	 */
	private int clickindex;
	private String ids;
	private int clickid;
	/**
	 * True when RightStr forbids the current device; action taps then only show the no-permission
	 * toast.
	 */
	private boolean ActionRight;
	/**
	 * Lets onResume skip the reconnect broadcast on the resume that directly follows onCreate.
	 */
	private boolean justCreate;
	/**
	 * Color names shown in both color spinners. A spinner position is an index into this array,
	 * and SystemValue.GetColor turns a name into a color value.
	 */
	private String[] color={"白色","黑色","红色","青色","黄色","绿色","蓝色","灰色","紫色"};
	private String NowDownColor="白色";
	private String NowMidColor="白色";	
	private String[] packagenames;
	/**
	 * Set when a mode-2 seek bar is loaded; TimerHS then sends only one query and clears the flag.
	 */
	private boolean seekOne;
	
	/**
	 * Action ids that Timer4 queries for status, gathered by LoadAction for S485/T433 actions
	 * whose address starts with 1. There is room for 20, and saidcount says how many are valid.
	 */
	private int[] Said=new int[20];
	private int saidcount=0;
	private int snowcount=0;
	/**
	 * Number of action buttons made by the last LoadAction; ShowLockOpen scans only this many.
	 */
	private int Actioncount=0;
	/**
	 * Service intent, used only when this activity started UdpService itself (LoginStart 0);
	 * onDestroy stops the service with the same intent.
	 */
	private Intent Mintent;
	/**
	 * Visibility flags parsed from the ShowSet preference and keyed by feature id (1000 to 1003
	 * for the selector features); SelStatus reads them.
	 */
	private Map<Integer, String> Sinfo; 
	/**
	 * Scale factors against a 480 by 800 base layout. pwh is whichever of the two suits the
	 * screen's aspect, and it sizes square images.
	 */
	private double pwidth;
	private double pheight;
	private double pwh;
	/**
	 * File in LTpath that receives camera and crop output, named by newPhotoName.
	 */
	private File tempFile;
	private ShareFile sharefile;
	/**
	 * Sharemode 0 targets the system background and 1 targets the picture of room ShareRoomID; the
	 * change, share and reset actions all read it.
	 */
	private int ShareRoomID;
	private int Sharemode;
	private String newPhotoName;
	/**
	 * Installed apps are listed once; later openings only refilter the cached list.
	 */
	private boolean Isappshow=false;
	/**
	 * Runs on a worker thread. It builds the app list once, then keeps the apps whose package
	 * names appear in the "#"-joined Packagenames preference, in that order. It posts "appshow" to
	 * mainhander because the popup must be shown on the main thread. For "a#b" the grid shows a
	 * then b; an empty preference splits to one empty name, which matches nothing.
	 */
	Runnable Applink=new Runnable(){
		@Override
		public void run() {
			if(Isappshow==false)
			{
				AppInfoService apps=new AppInfoService(MainActivity.this);
				appInfos=apps.getAppInfos();
				Isappshow=true;
			}			
			List<AppInfo> appInfos2=new ArrayList<AppInfo>();			
			SharedPreferences preferences = getSharedPreferences("smarthome", MODE_PRIVATE);
			packagenames=preferences.getString("Packagenames","").split("#");
			for(int i=0;i<packagenames.length;i++)
			{
				for(AppInfo appinfo:appInfos)
				{
					if(appinfo.getPackagename().equals(packagenames[i]))
					{
						appInfos2.add(appinfo);
					}
				}
			}
			
			AppAdapter=new AppshowAdapter(MainActivity.this,appInfos2,pwidth);
			Message msg=new Message();
			msg.obj="appshow";			
			mainhander.sendMessage(msg);
		}
		
	};
	/**
	 * Portrait height of the room and scene popups in base units, multiplied by pheight; for
	 * example 570 × 1.6 gives 912 pixels.
	 */
	private static final int pop_height = 570;
	/**
	 * Decoded feedback values. Slot i belongs to the device's i-th SHOW action; Fedbackshow fills
	 * the slots and FindDevice applies them.
	 */
	private boolean[] Rsonoff=new boolean[100];
	private double[] RsVal=new double[100];
	
	/**
	 * Receives UdpReceive strings on the main thread; any reply containing OK shows a success
	 * toast.
	 */
	Handler rechander=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rec=(String)msg.obj;
			if(rec.contains("OK"))
			{
				
				Toast.makeText(MainActivity.this, "通讯成功", 500).show();
			}
			super.handleMessage(msg);
		}		
	};
	public static RF433action rf433action;
	/**
	 * udps is set only here, after bindService returns, so code that may run earlier checks it for
	 * null.
	 */
	private ServiceConnection sc=new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			bound=0;
			
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UdpService.UdpBinder binder=(UdpService.UdpBinder)service;
			udps=binder.getService();
			bound=1;
			
		}
	};
	
	/**
	 * Main-thread dispatcher for string messages from worker threads. "barhide" hides the progress
	 * bar, "appshow" opens the app popup, and "avisable" toggles the blinking lock button.
	 */
	Handler mainhander=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rec=(String)msg.obj;
			if(rec.equals("barhide"))
			{
				searchliner.setVisibility(View.INVISIBLE);
			}
			if(rec.equals("appshow"))
			{
				popupAPP.showAtLocation(parent, Gravity.CENTER, 0, 0);
				gridapp.setAdapter(AppAdapter);
				searchliner.setVisibility(View.INVISIBLE);
			}
			if(rec.equals("avisable")) {
				if(actionbutton[NowLockIndex].getVisibility()==View.VISIBLE) {
					actionbutton[NowLockIndex].setVisibility(View.INVISIBLE);
					Log.w("lock", "ainvisable");
				}
				else {
					actionbutton[NowLockIndex].setVisibility(View.VISIBLE);
					Log.w("lock", "avisable");
				}
			}
			
			
			super.handleMessage(msg);
		}		
	};
	/**
	 * Handles "action.mainshow" broadcasts. The data extra is matched by prefix first, and each
	 * matching prefix returns before the msg extra is examined.
	 */
	BroadcastReceiver bcr=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {

			if(intent.getAction().equals("action.mainshow"))
			{
				String str=intent.getExtras().getString("data");
				if(str!=null)
				{
					// Switch bitmap reply: decode it into rf433action, redraw the current device's
					// actions with the new pictures, and set swsRetrun so Timer3 stops repeating
					// the request.
					if(str.contains("SWS_"))
					{
						D433Status(str);
						LoadAction(SystemValue.LastDeviceid);
						swsRetrun=1;
						return;
					}
					if(str.contains("HS_"))
					{
						HSvalueShow(str);
						return;
					}
					if(str.contains("LOCK_"))
					{
						ShowLockOpen(str);
						return;
					}
					// The five-character prefix is dropped and the rest lowercased so Fedbackshow
					// compares hex in lower case; "S485_7E01..." becomes "7e01...".
					if(str.contains("S485_")||str.contains("T433_"))
					{
						Fedbackshow(str.substring(5).toLowerCase());
						return;
					}
				}
				if(intent.getExtras().getString("msg")!=null)
				{
					if(intent.getExtras().getString("msg").equals("iparray"))
					{
						iparray=intent.getExtras().getStringArray("iparray");
						ShowIPList(iparray);
						popupip.showAtLocation(parent, Gravity.CENTER, 0, 0);
					}
					else if(intent.getExtras().getString("msg").equals("good"))
					{
						String filename=intent.getExtras().getString("filename");
						String path=SystemValue.LTpath+filename;
						Bitmap photo = BitmapFactory.decodeFile(path);
			            Drawable drawable= new BitmapDrawable(photo);
			            if(SystemValue.ShareMode==0)
			            {
			            	bklayout.setBackgroundDrawable(drawable);
			            	SystemValue.Sysbkpicture=filename;
    						save("Sysbkpicture",filename);
			            }
			            else
			            {
			            	RoomDAO roomdao=new RoomDAO(MainActivity.this);
    						roomdao.updatePicName(SystemValue.ShareRoomID,filename);
    						roomdao.closedb();
    						LoadRoom(SystemValue.LastFloorid);
			            }
					}
				}
			}			
		}
	};
	
	/**
	 * Started once from onCreate on its own thread. It waits two seconds so the service has time
	 * to bind, asks for the switch bitmap and schedules Timer3. It starts the proof sender when
	 * LoginStart is 1 and posts a login-mode text, which hander toasts only in that case.
	 */
	Runnable Timer1=new Runnable(){
		public void run() {
			try {
				Message msg=new Message();
				Thread.sleep(2000);
				if(udps!=null)
				udps.SendUdpdata("SYS_SW_STATUS", SystemValue.MIP, SystemValue.MPORT);
				// hander belongs to the main thread, so Timer3 and its re-posts run there even
				// though this call comes from a worker thread.
				hander.postDelayed(Timer3, 1000);
				if(SystemValue.LoginStart==1)
				{
					new Thread(Sendable).start();
				}
				if(SystemValue.isLan==0)
				{
					if(SystemValue.ConnectMode==0)
					msg.obj="外网登录";
					else
					msg.obj="外网登录2";
				}
				else
				{
					msg.obj="内网登录";
				}
				hander.sendMessage(msg);
				
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Bounds the five-tap gesture: ClickCount is cleared four seconds after the first tap.
	 */
	Runnable Timer2=new Runnable(){
		public void run() {
			try {
				
				Thread.sleep(4000);
				ClickCount=0;
			} catch (InterruptedException e) {
				e.printStackTrace();}
		}
	};
	
	/**
	 * Blinks a lock button. Each run posts "avisable" and reschedules itself 150 ms later, six
	 * toggles in all; the run after the sixth forces the button visible and resets the counter for
	 * the next blink.
	 */
	Runnable TimerLock=new Runnable(){
		public void run() {
			if(LShowCount<6)
			{
				Message msg=new Message();
				msg.obj="avisable";
				mainhander.sendMessage(msg);
				hander.postDelayed(TimerLock, 150);
				LShowCount++;
			}
			else{
				actionbutton[NowLockIndex].setVisibility(View.VISIBLE);
				LShowCount=0;
			}
		}
	};
	
	int swsRetrun=0;
	int swsrepeatcount=0;
	/**
	 * Repeats the switch bitmap request every 500 ms until the SWS_ reply sets swsRetrun, with at
	 * most three sends in all.
	 */
	Runnable Timer3=new Runnable(){
		public void run() {
			if(swsRetrun==0&&swsrepeatcount<3)
			{
				hander.postDelayed(Timer3, 500);
				if(udps!=null)
				udps.SendUdpdata("SYS_SW_STATUS", SystemValue.MIP, SystemValue.MPORT);
				swsrepeatcount++;
			}
		}
	};
	/**
	 * Queries each queued action with SA_<id>_00, 500 ms apart; %04d pads the id, so 12 becomes
	 * 0012.
	 */
	Runnable Timer4=new Runnable(){
		public void run() {
			try {
				Log.d("saidcount", "saidc=" + saidcount);
				for(int i=0;i<saidcount;i++)
				{
					Thread.sleep(500);
					if(udps!=null)
					udps.SendUdpdata("SA_"+String.format("%04d", Said[i])+"_00", SystemValue.MIP, SystemValue.MPORT);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();}
		}
	};
	/**
	 * Asks for each seek bar's value with HSGET_<type>_<uid>, 300 ms apart, after first waiting
	 * two seconds if the service is not yet bound. The uid is left-padded with zeros to four
	 * characters, so 1A becomes 001A.
	 */
	Runnable TimerHS=new Runnable(){
		public void run() {
			try {
				if(udps==null)
				Thread.sleep(2000);
				Log.d("saidcount", "saidc=" + seekcount);
				for(int i=0;i<seekcount;i++)
				{
					Thread.sleep(300);
					String uid=seek[i].getUid();
					for(int t=0;t<4-seek[i].getUid().length();t++)
					{
						uid="0"+uid;
					}
					if(udps!=null)
					udps.SendUdpdata("HSGET_"+seek[i].getType()+"_"+uid, SystemValue.MIP, SystemValue.MPORT);
					if(seekOne)
					{
						// Setting i to seekcount ends the loop after the first send, and clearing
						// seekOne makes the flag apply to one run only.
						i=seekcount;
						seekOne=false;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();}
		}
	};
	/**
	 * Shows worker messages as toasts only when LoginStart is 1; it also serves as the main-thread
	 * poster for Timer3 and TimerLock.
	 */
	Handler hander=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rec=(String)msg.obj;
			if(SystemValue.LoginStart==1)
			Toast.makeText(MainActivity.this, rec, 500).show(); 
			super.handleMessage(msg);
		}		
	};
	
	/**
	 * Shows an exit dialog for the ERR and ILLEGAL verdicts that Recevie passes on.
	 */
	Handler Proofhander=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rec=(String)msg.obj;
			if(rec.equals("ERR"))
			{
				new AlertDialog.Builder(MainActivity.this).setTitle("系统提示").setIcon(R.drawable.icon)
				.setMessage("验证出错,软件将退出!")
				.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
						}
					}).show();
				
			}
			if(rec.equals("ILLEGAL"))
			{
				new AlertDialog.Builder(MainActivity.this).setTitle("系统提示").setIcon(R.drawable.icon)
				.setMessage("主机非法验证,软件将退出!")
				.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
						}
					}).show();
			}
			super.handleMessage(msg);
		}	
	};
	/**
	 * Socket bound by Recevie and also used by Sendable. Setting exit to 0 stops the receive loop,
	 * and proof set to 1 stops further sends.
	 */
	private DatagramSocket searchsocket;
	private int exit=1;
	private int proof=0;
	UdpService udps;
	/**
	 * Order matters here. Preferences and scale factors come first because every layout size uses
	 * them. The service is started and bound and the receiver registered, and the popups and
	 * control arrays are built before LoadFloor fills them; Timer1 starts last.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Landscape mode forces the orientation and uses the landscape layouts; portrait keeps the
		// default.
		if(SystemValue.Landscape==1)
		{
			if(this.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.mainh);
		}
		else
		{
			setContentView(R.layout.main);
		}
		SharedPreferences preferences = getSharedPreferences("smarthome",MODE_PRIVATE);
		// ShowSet holds "#"-separated id*flag pairs; "1000*0#1001*1" gives {1000:"0", 1001:"1"},
		// so feature 1001 counts as hidden.
		String str=preferences.getString("ShowSet", "");
		Sinfo=new HashMap<Integer,String>();
		if(!str.equals(""))
		{
			String[] sp=str.split("#");			
			for(int i=0;i<sp.length;i++)
			{
				String[] sp1=sp[i].split("\\*");
				Sinfo.put(Integer.valueOf(sp1[0]),sp1[1]);
			}
		}
		// With ishosts set, the database name comes from preferences (default smart.db); otherwise
		// it is fixed.
		if(SystemValue.isHosts.equals("1"))
		{
			SystemValue.dbName=preferences.getString("dbName", "smart.db");
		}
		else
		{
			SystemValue.dbName="smart.db";
		}
		SystemValue.HostID=this.getPreferences().get("HostID");
		SystemValue.SmartBar=Integer.valueOf(this.getPreferences().get("smartbar"));
		Log.i("hw","h"+dm.heightPixels+"w"+dm.widthPixels);
		// Worked example for 720 × 1280 portrait without the bar: pwidth is 1.5 and pheight 1.6,
		// both ratios are under 1.5, and height/width is 1.78 > 1.63, so pwh = 1.5. For 1280 × 720
		// the ratio 2.96 swaps the axes: pheight becomes 1280/800 = 1.6, pwidth 720/480 = 1.5, and
		// 0.56 ≤ 1.63 picks pwh = 1.6.
		pwidth=(float)dm.widthPixels/480;
		double p=1;
		// SmartBar mode scales heights by 0.9, leaving a tenth of the screen height out of the
		// layout.
		if(SystemValue.SmartBar==1)
		{
			p=0.9;
		}
		pheight=(float)dm.heightPixels/800*p;
		if(pwidth/pheight>1.5||pheight/pwidth>1.5)
		{
			pheight=(float)dm.widthPixels/800;
			pwidth=(float)dm.heightPixels/480;
		}
		if((float)dm.heightPixels*p/dm.widthPixels>1.63)
		{
			pwh=pwidth;
		}
		else
		{
			pwh=pheight;
		}
		// Custom pictures, cropped photos and received shared files all live in this folder on
		// external storage, which is created when missing.
		SystemValue.LTpath= Environment.getExternalStorageDirectory()+"/ltsmart/";
		File dir=new File(SystemValue.LTpath);
		if(!dir.exists())
		{
			dir.mkdirs();
			Log.i("file","create" );
		}		
		
		// With LoginStart 1 the service was started elsewhere, and onDestroy stops
		// LoginActivity.Sintent instead.
		if(SystemValue.LoginStart==0)
		{
			Mintent=new Intent();
			Mintent.setClass(this, UdpService.class);
			startService(Mintent);
		}
		
		// Empty preferences leave the SystemValue ids as they are; onStop writes them back.
		String strtemp=this.getPreferences().get("LastFloorid");
		if(!strtemp.equals(""))
		{
			SystemValue.LastFloorid=Integer.valueOf(strtemp);
		}
		String strtemp1=this.getPreferences().get("LastRoomid");
		if(!strtemp1.equals(""))
		{
			SystemValue.LastRoomid=Integer.valueOf(strtemp1);
		}
		String strtemp2=this.getPreferences().get("LastDeviceid");
		if(!strtemp2.equals(""))
		{
			SystemValue.LastDeviceid=Integer.valueOf(strtemp2);
		}
		String strtemp3=this.getPreferences().get("DownColor");
		if(!strtemp3.equals(""))
		{
			NowDownColor=strtemp3;
			SystemValue.Downcolor=SystemValue.GetColor(strtemp3);
		}
		String strtemp4=this.getPreferences().get("MidColor");
		if(!strtemp4.equals(""))
		{
			NowMidColor=strtemp4;
			SystemValue.Midcolor=SystemValue.GetColor(strtemp4);
		}
		String strtemp5=this.getPreferences().get("Theme");
		// Theme defaults to "0" in getPreferences, so this parse has a value on first start.
		SystemValue.Theme=Integer.valueOf(strtemp5);
		Log.i("smart","main创建");
		Log.i("smart","主机IP"+SystemValue.MIP);
		justCreate=true;
		// Starts the proof listener on its fixed port before Timer1 can start the proof sender.
		new Thread(Recevie).start();
		
		addIconToStatusbar(R.drawable.icon);
		// Registers this instance statically so the service can call UdpReceive.
		UdpService.setMaininterface(this);
		Intent intent=new Intent(this,UdpService.class);
		intent.setAction("cn.elvivik.udp");
		bindService(intent,sc,Context.BIND_AUTO_CREATE);
		IntentFilter filter=new IntentFilter();
		filter.addAction("action.mainshow");
		registerReceiver(bcr,filter);
		sharefile=new ShareFile(this);
		// Begins receiving shared pictures; onDestroy closes the receiver with CloseUdp.
		sharefile.StartReceive();
		
		Showtite=(TextView)findViewById(R.id.main_tv_showtitle);
		searchliner=(LinearLayout)findViewById(R.id.main_linearprogress);
		mainlayout=(RelativeLayout)findViewById(R.id.mainlayout);
		bklayout=(RelativeLayout)findViewById(R.id.relat);
		// five taps within four seconds open the display settings
		bklayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickCount++;
				if(ClickCount==1)
				{
					new Thread(Timer2).start();
				}
				if(ClickCount>=5)
				{
					ClickCount=0;
					MenuOP(5);
				}
				
			}
			
		});
		exitstudy=(Button)findViewById(R.id.main_bt_exitstudy);
		// Leaving learning mode restores the saved background and hides this button.
		exitstudy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ISstudy=0;
				ShowBK();
				exitstudy.setVisibility(View.GONE);
			}
		});
		
		// Long-pressing the background opens the menu built in onCreateContextMenu.
		registerForContextMenu(bklayout);	
		SystemValue.Sysbkpicture=this.getPreferences().get("Sysbkpicture");
		ShowBK();

		IniShow();
		LoadSysset();
		LoadPswSet();
		frmsg=new FloorRoomMsg();
		// These arrays must exist before LoadFloor, which fills floor, device and action buttons
		// in one cascade.
		floorbutton=new MyButton[10];		
		devbutton=new MyButton[100];
		actionbutton=new MyButton[100];
		acbox=new MyACbox[10];
		seek=new MySeekBar[20];
		View contentView;
		if(SystemValue.Landscape==1) {
			
			contentView =getLayoutInflater().inflate(R.layout.roomh, null);
			popuproom = new PopupWindow(contentView,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		}
		else {
			contentView =getLayoutInflater().inflate(R.layout.room, null);
			popuproom = new PopupWindow(contentView,LayoutParams.FILL_PARENT,(int)(pop_height*pheight));
		}
		RelativeLayout mainroom=(RelativeLayout)contentView.findViewById(R.id.poproom);
		if(SystemValue.Theme==0)
		{
		mainroom.setBackgroundResource(R.drawable.sencebk);
		}
		else
		{
			mainroom.setBackgroundResource(R.drawable.zsencebk);
		}
		
		parent=findViewById(R.id.relat);
		
		// The same drawable backs several popups; giving a PopupWindow a background lets it close
		// on outside touches and on the back key.
		Bitmap bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.img_state);
		Drawable draw=new BitmapDrawable(bitmap);
		
		floorlayout=(LinearLayout)contentView.findViewById(R.id.floorlayout);
		popuproom.setFocusable(true);			
		popuproom.setBackgroundDrawable(draw);

		gridroom=(GridView)contentView.findViewById(R.id.gridroom);
		// RightStr and the rf433action table must be ready before LoadFloor, because LoadAction
		// tests the rights string and asks GetActionState for each action's picture.
		AccountDAO accountdao=new AccountDAO(this);
		Tb_account account=accountdao.findUser(this.getPreferences().get("lastuser"));
		if(account!=null)
		{
			RightStr=account.getRstr();
		}
		accountdao.closedb();
		Load433action();
		LoadFloor();
		
		View contentViewc=getLayoutInflater().inflate(R.layout.cameralist, null);
		popupcamera = new PopupWindow(contentViewc,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		popupcamera.setFocusable(true);			
		popupcamera.setBackgroundDrawable(draw);
		cameralv=(ListView)contentViewc.findViewById(R.id.camera_lv);
		ShowCameraList();
		// Copies the chosen camera's account, UID and password into SystemValue. A UID of "YS"
		// opens the SDK login page; any other UID opens CameraActivity.
		cameralv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				SystemValue.CameraID=cameraID[position];
				CameraDAO dao=new CameraDAO(MainActivity.this);
				Tb_camera tb=dao.find(cameraID[position]);
				SystemValue.deviceName=tb.getAccount();
				SystemValue.deviceId=tb.getUID();
				SystemValue.devicePass=tb.getPassword();
   				dao.closedb();
   				if(SystemValue.deviceId.equals("YS"))
   				{
   					EZOpenSDK mEZOpenSDK=EZOpenSDK.getInstance();
   					Log.d("open", "open");
   					mEZOpenSDK.openLoginPage();
   				}
   				else
   				{
   					Intent intent=new Intent(MainActivity.this,CameraActivity.class);
   					startActivity(intent);
   				}
				popupcamera.dismiss();
			}
		});
		// A long press opens the camera's button setup screen.
		cameralv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				SystemValue.CameraID=cameraID[position];
				Intent intent=new Intent(MainActivity.this,CameraButton.class);
				startActivity(intent);
				popupcamera.dismiss();
				return false;
			}
		});

		View contentViewip=getLayoutInflater().inflate(R.layout.iplist, null);
		popupip = new PopupWindow(contentViewip,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		popupip.setFocusable(true);			
		popupip.setBackgroundDrawable(draw);
		iplv=(ListView)contentViewip.findViewById(R.id.ip_lv);
		// Sends either the system background (mode 0) or the long-pressed room's picture (mode 1)
		// to the chosen peer through ShareFile.
		iplv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {		
				if(Sharemode==0)
				{
					sharefile.BeginSend(SystemValue.Sysbkpicture,iparray[position],0,0);
				}
				else
				{
					RoomDAO roomdao=new RoomDAO(MainActivity.this);
					Tb_room room=roomdao.find(ShareRoomID);
					sharefile.BeginSend(room.getdiyName(),iparray[position],1,ShareRoomID);
					roomdao.closedb();
				}
				popupip.dismiss();
			}
		});
		View contentViews;
		if(SystemValue.Landscape==1) {
			contentViews =getLayoutInflater().inflate(R.layout.senceh, null);
			popupsence = new PopupWindow(contentViews,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		}
		else {
			contentViews =getLayoutInflater().inflate(R.layout.sence, null);
			popupsence = new PopupWindow(contentViews,LayoutParams.FILL_PARENT,(int)(pop_height*pheight));
		}

		popupsence.setFocusable(true);			
		popupsence.setBackgroundDrawable(draw);
		
		LinearLayout mainsence=(LinearLayout)contentViews.findViewById(R.id.mainsence);
		if(SystemValue.Theme==0)
		{
			mainsence.setBackgroundResource(R.drawable.sencebk);
		}
		else
		{
			mainsence.setBackgroundResource(R.drawable.zsencebk);			
		}
		
		gridsence=(GridView)contentViews.findViewById(R.id.gridsence);
		LinearLayout.LayoutParams lps=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lps.topMargin=10;
		gridsence.setLayoutParams(lps);
		LoadSence();
		// Triggers the scene with SS_<id>_00; id 7 is sent as SS_0007_00.
		gridsence.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				String ids=String.format("%04d", senceID[position]);
				udps.SendUdpdata("SS_"+ids+"_00", SystemValue.MIP, SystemValue.MPORT);
				}
		});
		// A long press opens SenceActivity for that scene and consumes the event.
		gridsence.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent=new Intent(MainActivity.this,SenceActivity.class);
				intent.putExtra("ID", senceID[position]);
				startActivity(intent);
				return true;
			}
		});
		
		// LastRoomid changes only when the room has devices; an empty room keeps the old device
		// view and just shows a toast.
		gridroom.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?>arg0,View arg1,int position,long id){
				if(LoadDevice(roomID[position])>0)
				SystemValue.LastRoomid=roomID[position];
				popuproom.dismiss();
			}
		});
		// A long press targets this room for the picture menu: it sets Sharemode 1 and the room
		// id, then shows the three-item popup.
		gridroom.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					Sharemode=1;
					ShareRoomID=roomID[position];
					popupset.showAtLocation(parent, Gravity.CENTER, 0, 0);
				
				return true;
			}
		});
		
		
		View contentViewset=getLayoutInflater().inflate(R.layout.mainset, null);
		// The popup is 70 % of the screen width.
		popupset = new PopupWindow(contentViewset,(int)(dm.widthPixels*0.7),LayoutParams.WRAP_CONTENT);
		popupset.setFocusable(true);			
		popupset.setBackgroundDrawable(draw);
		String[] strInfo={"更换背景","分享背景","默认背景"};
		ListView RoomSet=(ListView)contentViewset.findViewById(R.id.mainset_lv);
		ArrayAdapter<String> stringarray=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,strInfo);
		RoomSet.setAdapter(stringarray);
		RoomSet.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				Sharemode=1;
				// Positions 0, 1 and 2 map to MenuOP 1 (change), 2 (share) and 3 (reset) for the
				// room.
				MenuOP(position+1);	
				popupset.dismiss();
			}
		});

		new Thread(Timer1).start();
		// Only builds the app popup; the app list loads when the selector button opens it.
		LoadApplink();
	}
	
	/**
	 * Central menu action: 1 new picture, 2 share, 3 reset to default, 4 learning mode, 5 display
	 * settings screen, 6 system settings popup. The context menu passes its item id minus 1, the
	 * room popup passes 1 to 3 with Sharemode 1, and five background taps pass 5.
	 */
	private void MenuOP(int id)
	{
		switch (id) {
		case 1:
			// A fresh timestamp name on each change means a new picture does not overwrite the
			// previous one.
			newPhotoName=getPhotoFileName();
			tempFile = new File(SystemValue.LTpath, newPhotoName);
			showPhotoDialog();
			break;
		case 2:
			// a becomes true only when there is a custom picture to share. A room picture of "N",
			// or an empty system picture name, means a built-in image.
			boolean a=false;
			if(Sharemode==1)
			{
				RoomDAO roomdao=new RoomDAO(MainActivity.this);
				Tb_room room=roomdao.find(ShareRoomID);
				if(room.getdiyName().equals("N"))
				{
					Toast.makeText(MainActivity.this,"当前背景为系统图片，无需分享", Toast.LENGTH_LONG).show();
				}
				else
				{
					a=true;
				}
				roomdao.closedb();
				popuproom.dismiss();
			}
			else
			{
				if(SystemValue.Sysbkpicture.equals(""))
				{
					Toast.makeText(MainActivity.this,"当前背景为系统图片，无需分享", Toast.LENGTH_LONG).show();
				}
				else
				{
					a=true;
				}
			}
			if(a)
			{
					// The search runs on a worker thread while the progress bar shows. When it
					// finishes, barhide hides the bar, and a later iparray broadcast fills and
					// opens the address list.
					searchliner.setVisibility(View.VISIBLE);
					new Thread(){
						@Override
						public void run() {
							sharefile.BroadcastUDP();
							Message msg=new Message();
							msg.obj="barhide";
							mainhander.sendMessage(msg);
						}	
					}.start();
			}
			break;
		case 3:
			// Mode 0 resets the system background to the theme image and clears the saved name;
			// mode 1 sets the room's picture name to "N" and reloads the rooms.
			if(Sharemode==0)
			{
				if(SystemValue.Theme==0)
					bklayout.setBackgroundResource(R.drawable.bkblue);
				else
					bklayout.setBackgroundResource(R.drawable.bkwhite);
				SystemValue.Sysbkpicture="";
				save("Sysbkpicture","");				
			}
			
			else{
				RoomDAO roomdao=new RoomDAO(MainActivity.this);
				roomdao.updatePicName(ShareRoomID,"N");
				roomdao.closedb();
					LoadRoom(SystemValue.LastFloorid);
			}			
			break;		
		case 4:	
			// A magenta background marks learning mode; the exit button clears it.
			ISstudy=1;
			exitstudy.setVisibility(View.VISIBLE);
			bklayout.setBackgroundColor(0xffff00ff);
			break;
		case 5:
			
			Intent intent=new Intent(this,ShowSetActivity.class);
			startActivity(intent);
			break;
		case 6:			
			// Selecting a different entry fires the spinner listeners, which save the color and
			// reload the current floor's rooms.
			popupSysset.showAtLocation(parent, Gravity.TOP, 0, 0);
			for(int i=0;i<color.length;i++)
			{
				if(color[i].equals(NowDownColor))
				{
					sp_colordown.setSelection(i);
					break;
				}
			}
			for(int i=0;i<color.length;i++)
			{
				if(color[i].equals(NowMidColor))
				{
					sp_colormiddle.setSelection(i);
					break;
				}
			}
			break;
		default:
			break;
		}
	}
	/**
	 * An empty Sysbkpicture selects the theme's built-in background; otherwise the named file is
	 * decoded from LTpath.
	 */
	private void ShowBK()
	{
		if(SystemValue.Sysbkpicture.equals(""))
		{
			if(SystemValue.Theme==0)
				bklayout.setBackgroundResource(R.drawable.bkblue);
			else
				bklayout.setBackgroundResource(R.drawable.bkwhite);

		}
		else
		{
			Bitmap photo = BitmapFactory.decodeFile(SystemValue.LTpath+SystemValue.Sysbkpicture);
            Drawable drawable= new BitmapDrawable(photo);
			bklayout.setBackgroundDrawable(drawable);
		}
	}
	
	
	private View parent;
	/**
	 * Floor buttons take their attributes from the mybutton XML. Each gets its list index as view
	 * id and the floor id as tag, so the touch listener can recover both from the view. Every
	 * button except the last gets a right margin of 40 base units.
	 */
	private void LoadFloor()
	{
		XmlPullParser parser=getResources().getXml(R.layout.mybutton);
		FloorDAO floor=new FloorDAO(this);
		List<Tb_floor> listfloor=floor.getScrolldata();
		int i=0;
		floorlayout.removeAllViews();
		for(Tb_floor tb_floor:listfloor)
		{	
			floorbutton[i]=new MyButton(this,Xml.asAttributeSet(parser));
			floorbutton[i].setId(i);
			floorbutton[i].setTag(tb_floor.getID());
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			if(i<listfloor.size()-1)
			{
				lp.rightMargin=(int)(40*pwidth);
			}
			floorbutton[i].setLayoutParams(lp);
			floorbutton[i].SetImageSize((int)(70*pwidth), (int)(67*pwidth));
			floorbutton[i].Setmytext(tb_floor.getName());
			floorbutton[i].SetmytextSize(16);
			if(SystemValue.Theme==0)
		    floorbutton[i].SetImage(R.drawable.floor);
			else
			floorbutton[i].SetImage(R.drawable.zfloor);
			// Touch down dims the button and loads that floor's rooms. Returning true consumes the
			// gesture, so the up event restores full opacity.
			floorbutton[i].setOnTouchListener(new View.OnTouchListener(){
			
				public boolean onTouch(View v, MotionEvent event) {
					int a=v.getId();
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							floorbutton[a].setAlpha(0.5f);
							SystemValue.LastFloorid=(Integer)floorbutton[a].getTag();
							SystemValue.LastRoomid=0;// 换楼层后显示该楼层的房间
							LoadRoom(SystemValue.LastFloorid);
							break;
							
						case MotionEvent.ACTION_UP:
							floorbutton[a].setAlpha(1f);
							break;
					}
					return true;
				}
			});
			
			floorlayout.addView(floorbutton[i]);
			i++;
		}
		floor.closedb();
		// Reopens the saved floor when one is recorded, otherwise the first floor; with no floors,
		// nothing further loads.
		if(listfloor.size()>0)
		{
			if(SystemValue.LastFloorid>0)
			LoadRoom(SystemValue.LastFloorid);
			else
			LoadRoom((Integer)floorbutton[0].getTag());
		}
	}	
	/**
	 * Builds the seven selector buttons, ids 100 to 106. Landscape adds only the first five, each
	 * with a text label, in a column; portrait adds all seven in a row. One click listener serves
	 * all of them.
	 */
	private void IniShow()
	{
		LinearLayout layoutsel=(LinearLayout)findViewById(R.id.linearsel);
		selbt=new Button[7];
		TextView[] seltv=new TextView[7];
		for(int i=0;i<7;i++){
			if(SystemValue.Landscape==1) {
				seltv[i]=new TextView(this);
				seltv[i].setTextSize(14);
				if(SystemValue.Theme==1) {
					seltv[i].setTextColor(0xff000000);
				}
				else {
					seltv[i].setTextColor(SystemValue.Downcolor);
				}					
				switch (i) {
				case 0:
					seltv[i].setText("房间");
					break;
				case 1:
					seltv[i].setText("情景");
					break;
				case 2:
					seltv[i].setText("摄像头");
					break;
				case 3:
					seltv[i].setText("定时器");
					break;
				case 4:
					seltv[i].setText("安防");
					break;
				default:
					break;
				}
				int th=SystemValue.getViewHeight(seltv[i],true);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(60*pwh),(int)(55*pwh));
				int nowH;
				if(dm.widthPixels<dm.heightPixels) {
					nowH=dm.widthPixels;
				}
				else {
					nowH=dm.heightPixels;
				}
				// Spreads five buttons and labels over the short screen side: a = (side − 15·pwh −
				// (60·pwh + labelHeight)·5) / 4. For side 720, pwh 1.6 and label height 20 that is
				// (720 − 24 − 580) / 4 = 29 pixels between items; the first item gets only 5 base
				// units on top.
				int a=((int) (nowH-15*pwh-(60*pwh+th)*5))/4;
				Log.i("dm","w"+nowH+"w"+85*pwh+"w"+15*pwh+"+a"+a);
				if(i<5) lp.topMargin=a;
				if(i==0) lp.topMargin=(int) (5*pwidth);
				selbt[i]=new Button(this);
				selbt[i].setLayoutParams(lp);
				selbt[i].setId(i+100);
				if(i<=4) layoutsel.addView(selbt[i]);

				LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				lp1.gravity=Gravity.CENTER;
				seltv[i].setLayoutParams(lp1);
				if(i<=4) layoutsel.addView(seltv[i]);	
				
			}
			else {
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(65*pwidth),(int)(60*pheight));
				if(i<7) lp.rightMargin=(int)(35*pwidth);
				if(i==0) lp.rightMargin=(int)(35*pwidth);
				selbt[i]=new Button(this);
				selbt[i].setLayoutParams(lp);
				selbt[i].setId(i+100);
				layoutsel.addView(selbt[i]);
			}
				// Ids 101 to 104 pass two checks. A code in RightStr (QJ, CA, TI, AF) refuses with
				// a toast, and SelStatus(1000 to 1003) returning true means the feature was set to
				// be hidden. Ids 100, 105 and 106 have no checks.
				selbt[i].setOnClickListener(new View.OnClickListener(){					
					public void onClick(View v) {
						int a=v.getId();
						if(a==100){
							popuproom.showAtLocation(parent, Gravity.TOP, 0, 0);
						}
						if(a==101)
						{
								if(RightStr.contains("QJ"))
								{
									Toast.makeText(MainActivity.this, "无操作权限", Toast.LENGTH_SHORT).show();
								}
								else
								{
									if(SelStatus(1000))
									{
										Toast.makeText(MainActivity.this, "已设定为不显示", Toast.LENGTH_SHORT).show();
									}
									else
									{
										popupsence.showAtLocation(parent, Gravity.TOP, 0, 0);
									}
								}
						}
						if(a==102)
						{
								if(RightStr.contains("CA"))
								{
									Toast.makeText(MainActivity.this, "无操作权限", Toast.LENGTH_SHORT).show();
								}
								else
								{
									if(SelStatus(1001))
									{
										Toast.makeText(MainActivity.this, "已设定为不显示", Toast.LENGTH_SHORT).show();
									}
									else
									{
										Log.i("ppcam",SystemValue.CammerOpen+"");
										// CammerOpen 0 shows the camera list; any other value goes
										// straight to PlayActivity.
										if(SystemValue.CammerOpen==0)
										{										
											popupcamera.showAtLocation(MainActivity.this.parent, Gravity.CENTER, 0, 0);
										}
										else 
										{										
											Intent intent=new Intent(MainActivity.this,PlayActivity.class);
											startActivity(intent);
										}
									}
									
								}
									
						}
						if(a==103)
						{
								if(RightStr.contains("TI"))
								{
									Toast.makeText(MainActivity.this, "无操作权限", Toast.LENGTH_SHORT).show();
								}
								else
								{
									if(SelStatus(1002))
									{
										Toast.makeText(MainActivity.this, "已设定为不显示", Toast.LENGTH_SHORT).show();
									}
									else
									{
										Intent intent=new Intent(MainActivity.this,TimerActivity.class);
										startActivity(intent);
									}
								}
								
						}
						if(a==104)
						{
								if(RightStr.contains("AF"))
								{
									Toast.makeText(MainActivity.this, "无操作权限", Toast.LENGTH_SHORT).show();
								}
								else
								{
									if(SelStatus(1003))
									{
										Toast.makeText(MainActivity.this, "已设定为不显示", Toast.LENGTH_SHORT).show();
									}
									else
									{
										Intent intent=new Intent(MainActivity.this,LinkageActivity.class);
										startActivity(intent);									
									}
								}
								
						}
						if(a==105)
						{
							
								Intent intent=new Intent(MainActivity.this,VoiceSetActivity.class);
								startActivity(intent);	
							
						}
						if(a==106)
						{
							
							ShowApplink();
						}
						
						
					}
				});
			}
		// Theme 0 uses the blue image set; theme 1 uses the z-prefixed set on a white strip.
		if(SystemValue.Theme==0)
		{
			layoutsel.setBackgroundColor(0x00000fff);
			selbt[0].setBackgroundResource(R.drawable.room);
			selbt[1].setBackgroundResource(R.drawable.qj);
			selbt[2].setBackgroundResource(R.drawable.cammer);
			selbt[3].setBackgroundResource(R.drawable.timer);
			selbt[4].setBackgroundResource(R.drawable.af);	
			selbt[5].setBackgroundResource(R.drawable.voice);
			selbt[6].setBackgroundResource(R.drawable.superlink);
		}
		else
		{
			ColorDrawable draw=new ColorDrawable(0xffffffff);
			layoutsel.setBackgroundDrawable(draw);
			selbt[0].setBackgroundResource(R.drawable.zroom);
			selbt[1].setBackgroundResource(R.drawable.zqj);
			selbt[2].setBackgroundResource(R.drawable.zcammer);
			selbt[3].setBackgroundResource(R.drawable.ztimer);
			selbt[4].setBackgroundResource(R.drawable.zaf);
			selbt[5].setBackgroundResource(R.drawable.zvoice);
			selbt[6].setBackgroundResource(R.drawable.zsuperlink);
		}
		
	}


	
	/**
	 * Sets the floor name and rebuilds the room grid from parallel arrays of ids, titles, picture
	 * names and custom picture names. It then loads the saved room's devices, or the first room's
	 * when LastRoomid is 0. The color and theme listeners also call it to redraw everything.
	 */
	private void LoadRoom(int pid)
	{
		FloorDAO dao=new FloorDAO(this);
		Tb_floor tb=dao.Find(pid);
		if(tb!=null)
		NowFname=tb.getName();
		dao.closedb();
		RoomDAO room=new RoomDAO(this);
		List<Tb_room> listroom=room.getScrolldataEX(pid);
		int i=0;
		String[] titles=new String[listroom.size()];
		String[] images=new String[listroom.size()];
		String[] diys=new String[listroom.size()];
		roomID=new int[listroom.size()];
		for(Tb_room tb_room:listroom)
		{
			roomID[i]=tb_room.getID();
			titles[i]=tb_room.getName();
			images[i]=tb_room.getpicName();
			diys[i]=tb_room.getdiyName();
			i++;
		}
		// PictureAdapter scales tiles from a 200 × 130 base by pwidth.
		PictureAdapter picadapter=new PictureAdapter(titles,images,diys,this,pwidth,200,130);	
		gridroom.setAdapter(picadapter);
		room.closedb();	
		if(listroom.size()>0)
		{
			if(SystemValue.LastRoomid>0)
			LoadDevice(SystemValue.LastRoomid);
			else
			LoadDevice(roomID[0]);
		}
			
	}
	
	
	
	/**
	 * Scene pictures resolve by drawable name: the extension is dropped and theme 1 adds "z", so
	 * light.png becomes zlight in the white theme. A name with no matching resource gets id 0.
	 */
	private void LoadSence() {
		SenceDAO sence=new SenceDAO(this);
		List<Tb_sence> listsence=sence.getScrolldata();
		int i=0;
		String[] titles=new String[listsence.size()];
		int[] images=new int[listsence.size()];
		senceID=new int[listsence.size()];
		for(Tb_sence tb_sence:listsence) {
			senceID[i]=tb_sence.getID();
			titles[i]=tb_sence.getName();
			String pname=tb_sence.getpicName().split("\\.")[0];
			if(SystemValue.Theme==1)
			{
				pname="z"+pname;
			}
			int resid=getResources().getIdentifier(pname, "drawable",getString(R.string.pagename));
			images[i]=resid;
			i++;
		}
		PicwithTitleAdapter picadapter=new PicwithTitleAdapter(titles,images,this,pwidth,150,120);
		gridsence.setAdapter(picadapter);
		sence.closedb();
	}
	/**
	 * Returns 1 when the room has devices and shows them; otherwise it shows a toast, returns 0
	 * and leaves the current controls untouched. Device buttons use ids 100+i and carry the device
	 * id as tag.
	 */
	private int LoadDevice(int pid)
	{
		XmlPullParser parser=getResources().getXml(R.layout.mybutton);
		LinearLayout layoutdev=(LinearLayout)findViewById(R.id.lineardevice);
		LinearLayout layoutfrist=(LinearLayout)findViewById(R.id.linearfrist);
		DeviceDAO device=new DeviceDAO(this);
		List<Tb_device> listdevice=device.getScrolldata(pid);
		device.closedb();
		if(listdevice.size()>=1)
		{
			RoomDAO dao=new RoomDAO(this);
			Tb_room tb=dao.find(pid);
			if(tb!=null)
			NowRname=tb.getName();
			dao.closedb();
			int i=0;
			layoutdev.removeAllViews();
			for(Tb_device tb_device:listdevice)
			{
				devbutton[i]=new MyButton(this,Xml.asAttributeSet(parser));
				devbutton[i].setId(i+100);
				devbutton[i].setTag(tb_device.getID());
				LinearLayout.LayoutParams lp;
				if(SystemValue.Landscape==1) {
					if(SystemValue.Theme==0)
					layoutfrist.setBackgroundResource(R.drawable.hm);
					else
					layoutfrist.setBackgroundResource(R.drawable.zhm);					
					lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					lp.bottomMargin=(int)(10*pwidth);
					lp.topMargin=(int)(7*pwidth);
					devbutton[i].SetImageSize((int)(90*pwh), (int)(90*pwh));
					devbutton[i].setLayoutParams(lp);

				}
				else {
					if(SystemValue.Theme==0)
					layoutfrist.setBackgroundResource(R.drawable.bk);
					else
					layoutfrist.setBackgroundResource(R.drawable.zbk);
					lp=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
					if(SystemValue.SmartBar==0)
					lp.rightMargin=(int)(25*pwidth);
					else
					lp.rightMargin=(int)(25*pwidth*1.5);
					devbutton[i].SetImageSize((int)(90*pwh), (int)(90*pwh));
					devbutton[i].setLayoutParams(lp);
				}
				 
				
				
				devbutton[i].Setmytext(tb_device.getName());
				devbutton[i].SetmytextSize(16);
				devbutton[i].SetmytextColor(SystemValue.Downcolor);
				if(SystemValue.Theme==1)
				{
					devbutton[i].SetmytextColor(0xff888888);
				}
				String pname=tb_device.getpicName().split("\\.")[0];
				if(SystemValue.Theme==1)
				{
					pname="z"+pname;
				}
				int resid=getResources().getIdentifier(pname, "drawable",getString(R.string.pagename));
				devbutton[i].SetImage(resid);
				
				// A tap first checks tb_action for a D485 or D433 action on that device. If there
				// is one, a fresh switch bitmap is requested so the pictures update; then the
				// device's actions are loaded and its seek bars queried.
				devbutton[i].setOnClickListener(new View.OnClickListener(){
					
					public void onClick(View v) {
							int a=v.getId()-100;
							boolean istype=false;
							helper=new DBOpenHelper(MainActivity.this);
		            		db=helper.getReadableDatabase();
		            		Cursor c=db.rawQuery("select * from tb_action where deviceid="+(Integer)devbutton[a].getTag()+" and (rftype='D485'or rftype='D433')",null);
		            		while(c.moveToNext()){
		            			istype=true;
		            		}
		            		c.close();
		            		if(istype)
		            		{
		            			udps.SendUdpdata("SYS_SW_STATUS", SystemValue.MIP, SystemValue.MPORT);
		            		}
		            		db.close();
						
						SystemValue.LastDeviceid=(Integer)devbutton[a].getTag();
						LoadAction(SystemValue.LastDeviceid);
						if(seekcount>0)new Thread(TimerHS).start();
					}
				});
				layoutdev.addView(devbutton[i]);
				i++;
			}
			if(listdevice.size()>0)
			{
				// Only the first room shown restores the saved device (or the first device when
				// none is saved); later room changes select the first device.
				if(fristShow==0)
				{
					if(SystemValue.LastDeviceid<1)
					{
						
						SystemValue.LastDeviceid=(Integer)devbutton[0].getTag();
					}
					LoadAction(SystemValue.LastDeviceid);
				}	
				else							
				{
					SystemValue.LastDeviceid=(Integer)devbutton[0].getTag();
					LoadAction(SystemValue.LastDeviceid);
				}
				fristShow=1;

			}
			else
			{
				LoadAction(-1);
			}
			// Queries the seek bars of the device just loaded.
			if(seekcount>0)new Thread(TimerHS).start();
			return 1;
		}
		else
		{
			Toast.makeText(this, "该房间没有设备", 1000).show();
		}
		return 0;
	}
	/**
	 * Clears the action area and rebuilds it for device pid. Rows of kind N become buttons, M
	 * become AC boxes and HS become seek bars, all placed at stored coordinates scaled to the
	 * screen. A negative pid only clears the area and the counters.
	 */
	private void LoadAction(int pid)
	{
		// The pattern must match the whole rights string. With pid 12, "QJD12CA" matches and
		// blocks, while "D123" does not because a digit follows the 12.
		ActionRight=false;
		if(RightStr.matches(".*D"+String.valueOf(pid)+"(\\D.*)?")&&!RightStr.equals(""))// D后的编号须完整
		ActionRight=true;
		DeviceDAO dao=new DeviceDAO(this);
		Tb_device tb=dao.Find(pid);
		if(tb!=null)
		NowDname=tb.getName();
		dao.closedb();
		Showtite.setText(NowFname+"/"+NowRname+"/"+NowDname);
		// Removing the old views and zeroing saidcount and snowcount keeps queues from the
		// previous device from carrying over.
		mainlayout.removeAllViews();
		saidcount=0;
		snowcount=0;
		if(pid>=0)
		{
		XmlPullParser parser=getResources().getXml(R.layout.mybutton);
		ActionDAO action=new ActionDAO(this);
		List<Tb_action> listaction=action.getScrolldata(pid,"N");
		frmsg.setActionCount(listaction.size());
		int i=0;
		Actioncount=listaction.size();
		for(Tb_action tb_action:listaction)
		{
			actionbutton[i]=new MyButton(this,Xml.asAttributeSet(parser));
			actionbutton[i].setId(i+200);
			actionbutton[i].setTag(tb_action.getID());
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// Stored positions are in base units, and landscape uses the H-prefixed fields. For
			// example, left 100 with pwidth 1.5 gives 100 × 1.5 × 1.15 = 172 pixels.
			if(SystemValue.Landscape==1) {
				lp.leftMargin=(int)(tb_action.getHleft()*pwidth*1.15);
				lp.topMargin=(int)(tb_action.getHtop()*pheight*1.1);
				actionbutton[i].SetImageSize((int)(tb_action.getHwidth()*pwh*1.15),(int)(tb_action.getHheight()*pwh*1.15));
			}
			else {
				lp.leftMargin=(int)(tb_action.getleft()*pwidth*1.15);
				lp.topMargin=(int)(tb_action.gettop()*pheight*1.15);
				actionbutton[i].SetImageSize((int)(tb_action.getwidth()*pwh*1.15),(int)(tb_action.getheight()*pwh*1.15));
			}
			actionbutton[i].setLayoutParams(lp);
			actionbutton[i].SetmytextColor(SystemValue.Downcolor);
			actionbutton[i].Setmytextalign(tb_action.getalign());
			actionbutton[i].setName(tb_action.getName());
			// Align 0 puts the name in the caption text and clears the button text; any other
			// value writes the name on the button in Midcolor.
			if(tb_action.getalign()==0)
			{
			actionbutton[i].Setmytext(tb_action.getName());
			actionbutton[i].Setmybuttontext("");
			}
			else
			{
			actionbutton[i].Setmybuttontext(tb_action.getName());
			actionbutton[i].SetmytextColor(SystemValue.Midcolor);
			}
			
			actionbutton[i].SetmytextSize(tb_action.getfontsize()+2);
			actionbutton[i].setAddress(tb_action.getaddress());
			actionbutton[i].setRFtype(tb_action.getrftype());
			// For S485/T433 actions the address characters act as flags. A second character of 1
			// hides the button, and a first character of 1 queues its id for Timer4 status
			// queries; an address starting "11" does both.
			if((tb_action.getrftype().equals("S485")||tb_action.getrftype().equals("T433"))&&tb_action.getaddress().substring(1, 2).equals("1"))
			{
				actionbutton[i].setVisibility(View.INVISIBLE);
			}
			if((tb_action.getrftype().equals("S485")||tb_action.getrftype().equals("T433"))&&tb_action.getaddress().substring(0, 1).equals("1"))
			{
				Said[saidcount]=tb_action.getID();
				saidcount++;
			}
			
			String picName=tb_action.getpicName();
			actionbutton[i].setPicname(picName);
			// For actions tracked in rf433action that are off, the off picture replaces the stored
			// one, so lamp_on.png becomes lamp_off.png.
			if(SystemValue.isDbAction(tb_action.getrftype())&&!GetActionState(tb_action.getID()))
			{
				picName=GetOffPicName(tb_action.getpicName());
			}
			String pname=picName.split("\\.")[0];
			if(SystemValue.Theme==1)
			{
				pname="z"+pname;
			}
			int resid=getResources().getIdentifier(pname, "drawable",getString(R.string.pagename));
			actionbutton[i].SetImage(resid);
			
			// Down dims the button and vibrates for 100 ms. Up restores it and, unless the device
			// is forbidden, either opens the password popup or sends the command.
			actionbutton[i].setOnTouchListener(new View.OnTouchListener(){
			
				public boolean onTouch(View v, MotionEvent event) {
					int a=v.getId()-200;
					clickindex=a;
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							actionbutton[a].setAlpha(0.5f);
							Vibrator vibrator = (Vibrator) MainActivity.this.getSystemService(MainActivity.VIBRATOR_SERVICE);
							long [] pattern = {0,100};
							vibrator.vibrate(pattern,-1);
							break;
						
						case MotionEvent.ACTION_UP:	
							actionbutton[a].setAlpha(1f);
							if(ActionRight==true)
							{
								Toast.makeText(MainActivity.this, "无操作权限", Toast.LENGTH_SHORT).show();							
							}
							else
							{
							clickid=(Integer)actionbutton[a].getTag();
							ids=String.format("%04d", clickid);
							// names containing a question mark require the password first
							if(actionbutton[a].getName().contains("?")||actionbutton[a].getName().contains("？"))
							{
								popupPsw.showAtLocation(parent, Gravity.CENTER, 0, 0);
							}
							else
							{
								if(ISstudy==0)
								{
									// Tracked actions toggle: an action that is on sends
									// SA_<id>_OF, one that is off sends SA_<id>_ON, and other
									// actions send SA_<id>_00. Id 7 while off sends SA_0007_ON.
									if(SystemValue.isDbAction(actionbutton[a].getRFtype()))
									{
										if(GetActionState(clickid))
										udps.SendUdpdata("SA_"+ids+"_OF", SystemValue.MIP, SystemValue.MPORT);
										else
										udps.SendUdpdata("SA_"+ids+"_ON", SystemValue.MIP, SystemValue.MPORT);
									}
									else
									udps.SendUdpdata("SA_"+ids+"_00", SystemValue.MIP, SystemValue.MPORT);

								}
								else
								{
									udps.SendUdpdata("STUDY_"+ids, SystemValue.MIP, SystemValue.MPORT);
								}
								// Re-queries the feedback actions so their state follows the
								// command.
								if(saidcount>0)new Thread(Timer4).start();
							}
							}
							break;
					}
					return true;
				}
			});
			mainlayout.addView(actionbutton[i]);
			i++;
			}
		// Also queries them once, right after the load.
		if(saidcount>0) new Thread(Timer4).start();
		List<Tb_action> listacbox=action.getScrolldata(pid,"M");
		i=0;
		for(Tb_action tb_action:listacbox){
			acbox[i]=new MyACbox(this,Xml.asAttributeSet(parser));
			acbox[i].SetMode("");
			acbox[i].SetSpeed("");
			acbox[i].SetLight("");
			
			// The box's view id is the action id, and its target comes from the data column. The
			// rftype of M rows must be numeric because it is parsed as a number.
			acbox[i].setId(tb_action.getID());
			acbox[i].SetTarget(tb_action.getdata());
			
			RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			if(SystemValue.Landscape==1) {
				lp1.leftMargin=(int)(tb_action.getHleft()*pwidth*1.15);
				lp1.topMargin=(int)(tb_action.getHtop()*pheight*1.1);
				acbox[i].SetImageSize((int)(tb_action.getHwidth()*pwidth*1.15),(int)(tb_action.getHheight()*pheight*1.15), pid, tb_action.getID());
			}
			else {
				lp1.leftMargin=(int)(tb_action.getleft()*pwidth*1.15);
				lp1.topMargin=(int)(tb_action.gettop()*pheight*1.15);
				acbox[i].SetImageSize((int)(tb_action.getwidth()*pwidth*1.15),(int)(tb_action.getheight()*pheight*1.15), pid, tb_action.getID());
			}
			
			
			acbox[i].setSptype(Integer.valueOf(tb_action.getrftype()));
			acbox[i].setLayoutParams(lp1);
			mainlayout.addView(acbox[i]);
			i++;
		}
		List<Tb_action> listseek=action.getScrolldata(pid,"HS");
		i=0;
		for(Tb_action tb_action:listseek){
			// Seek bars are reused across loads and only updated, since the array slot survives
			// removeAllViews.
			if(seek[i]==null)
				seek[i]=new MySeekBar(this,Xml.asAttributeSet(parser));
			seek[i].setUid(tb_action.getdata());
			// A six-character address carries the type in its last two characters, so "000102"
			// gives 2; otherwise the whole address is the type.
			if(tb_action.getaddress().length()==6)
			{
				seek[i].setType(Integer.valueOf(tb_action.getaddress().substring(4)));
			}
				
			else
			seek[i].setType(Integer.valueOf(tb_action.getaddress()));
			// Mode is the code's first digit; mode 2 limits TimerHS to one query.
			seek[i].setMode(Integer.valueOf(tb_action.getcode().substring(0,1)));
			seek[i].setId(tb_action.getID());
			seek[i].Setmytext(tb_action.getName());
			seek[i].SetmytextColor(SystemValue.Downcolor);
			seek[i].SetmytextSize(tb_action.getfontsize()+2);
			if(seek[i].getMode()==2)
			{
				seekOne=true;
			}
			RelativeLayout.LayoutParams lp1=new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			if(SystemValue.Landscape==1) {
				lp1.leftMargin=(int)(tb_action.getHleft()*pwidth*1.15);
				// Bars sit 30 base units above the stored top and are 35 base units high.
				lp1.topMargin=(int)((tb_action.getHtop()-30)*pheight*1.1);
				seek[i].SetSeekSize((int)(tb_action.getHwidth()*pwidth*1.15),(int)(35*pheight*1.15));
			}
			else {
				lp1.leftMargin=(int)(tb_action.getleft()*pwidth*1.15);
				lp1.topMargin=(int)((tb_action.gettop()-30)*pheight*1.15);
				seek[i].SetSeekSize((int)(tb_action.getwidth()*pwidth*1.15),(int)(35*pheight*1.15));
			}
			seek[i].setLayoutParams(lp1);
			mainlayout.addView(seek[i]);
			i++;
		}
		seekcount=i;
		action.closedb();
		}
	}



	
	
	/**
	 * Posts an ongoing, non-clearable notification that reopens this screen with its starting
	 * intent; the fixed id lets deleteIconToStatusbar cancel it.
	 */
	private void addIconToStatusbar(int resId) {
		NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n=new Notification(resId,"智能家居正在运行",System.currentTimeMillis());
		n.flags|=Notification.FLAG_ONGOING_EVENT;
		n.flags|=Notification.FLAG_NO_CLEAR;
		PendingIntent pi=PendingIntent.getActivity(this, 0, getIntent(), 0);
		n.contentIntent=pi;
		n.setLatestEventInfo(this, "智能家居","正在运行", pi);
		nm.notify(NOTIFICATION_ID_ICON,n);
	}
	private void deleteIconToStatusbar() {
		NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(NOTIFICATION_ID_ICON);		
	}	
	
	

	
	/**
	 * Fills the camera list with names, keeping each camera's id in cameraID at the same position.
	 */
	private void ShowCameraList()
	{
		CameraDAO dao=new CameraDAO(this);
		List<Tb_camera> lists=dao.getScrolldata();
		String[] strInfo=new String[lists.size()];
		cameraID=new int[lists.size()];
		int i=0;
		for(Tb_camera tb_camera:lists)
		{
			cameraID[i]=tb_camera.getID();
			strInfo[i]=tb_camera.getName();
			i++;
		}
		ArrayAdapter<String> stringarray=new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo);
		cameralv.setAdapter(stringarray);
		dao.closedb();
	}
	/**
	 * Builds the app popup once; its grid gets an adapter later, from the "appshow" message. A
	 * click launches the package's launch intent and does nothing when the package has none.
	 */
	private void LoadApplink()
	{
		View contentView =getLayoutInflater().inflate(R.layout.applinkview, null);
		popupAPP = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		popupAPP.setFocusable(true);
		ColorDrawable draw=new ColorDrawable(0xff000000);
		popupAPP.setBackgroundDrawable(draw);
		gridapp=(GridView)contentView.findViewById(R.id.applinkview_gv);
		Button edit=(Button)contentView.findViewById(R.id.applinkview_edit);
		edit.setOnClickListener(new View.OnClickListener(){	
			public void onClick(View v){		
				popupAPP.dismiss();
				Intent intent=new Intent(MainActivity.this,ShowAppActivity.class);
				startActivity(intent);
			}
		});
		Button exit=(Button)contentView.findViewById(R.id.applinkview_exit);
		exit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				popupAPP.dismiss();
				
			}			
		});
		
		gridapp.setOnItemClickListener(new AdapterView.OnItemClickListener(){
             @Override
             public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PackageManager packageManager = getPackageManager();
 			Intent intent = new Intent();
 			intent= packageManager.getLaunchIntentForPackage(((AppInfo)parent.getItemAtPosition(position)).getPackagename());
 			if(intent!=null){ 
 			startActivity(intent);  
 			}
 			} 
 		}); 
	}
	/**
	 * Shows the progress bar while Applink loads on a worker thread; the "appshow" message hides
	 * it again.
	 */
	private void ShowApplink()
	{
		searchliner.setVisibility(View.VISIBLE);
		new Thread(Applink).start();
	}
	/**
	 * Password popup for actions whose names contain a question mark. The typed text, trimmed, is
	 * compared with the lastpsw preference (default "0"). On a match it sends the same command the
	 * touch handler would, using clickindex, clickid and ids saved at touch time.
	 */
	private void LoadPswSet()
	{
		ColorDrawable draw=new ColorDrawable(0xff000000);
		View Viewset=getLayoutInflater().inflate(R.layout.inpassword, null);
		popupPsw= new PopupWindow(Viewset,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		popupPsw.setFocusable(true);	
		popupPsw.setBackgroundDrawable(draw);
		final EditText inpsw=(EditText)Viewset.findViewById(R.id.inpassword__et1);
		Button sure=(Button)Viewset.findViewById(R.id.inpassword__ok);
		Button exit=(Button)Viewset.findViewById(R.id.inpassword__exit);
		
		sure.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String lastpsw=getPreferences().get("lastpsw");
				if(lastpsw.equals(inpsw.getText().toString().trim()))
				{
					popupPsw.dismiss();
					// Clearing only on success keeps the typed text for another try after a wrong
					// password.
					inpsw.setText("");
					int a=clickindex;
					if(ISstudy==0)
					{
						if(SystemValue.isDbAction(actionbutton[a].getRFtype()))
						{
							if(GetActionState(clickid))
							udps.SendUdpdata("SA_"+ids+"_OF", SystemValue.MIP, SystemValue.MPORT);
							else
							udps.SendUdpdata("SA_"+ids+"_ON", SystemValue.MIP, SystemValue.MPORT);
						}
						else
						udps.SendUdpdata("SA_"+ids+"_00", SystemValue.MIP, SystemValue.MPORT);
					}
					else
					{
						udps.SendUdpdata("STUDY_"+ids, SystemValue.MIP, SystemValue.MPORT);
					}
					if(saidcount>0)new Thread(Timer4).start();
				}
				else
				{
					Toast.makeText(MainActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
				}
			}			
		});

		
		exit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				popupPsw.dismiss();
			}			
		});
	}
	
	/**
	 * Replaces the address list adapter with the received addresses.
	 */
	private void ShowIPList(String[] strInfo)
	{
		
		ArrayAdapter<String> stringarray=new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,strInfo);
		iplv.setAdapter(stringarray);

	}
	/**
	 * Full-screen settings popup whose theme, colors and check boxes show the current SystemValue
	 * state. The color and theme handlers apply at once; the check boxes only write preferences,
	 * which later starts read.
	 */
	private void LoadSysset()
	{		
		ColorDrawable draw=new ColorDrawable(0xff000000);
		View Viewset=getLayoutInflater().inflate(R.layout.sysset, null);
		popupSysset= new PopupWindow(Viewset,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		popupSysset.setFocusable(true);	
		popupSysset.setBackgroundDrawable(draw);
		popupSysset.setAnimationStyle(R.style.timer_animation);
		RadioGroup group=(RadioGroup)Viewset.findViewById(R.id.syssetGroup1);
		RadioButton rdblue=(RadioButton)Viewset.findViewById(R.id.sysset_blue);
		RadioButton rdwhite=(RadioButton)Viewset.findViewById(R.id.sysset_white);
		if(SystemValue.Theme==0)
		{
			rdblue.setChecked(true);
		}
		if(SystemValue.Theme==1)
		{
			rdwhite.setChecked(true);
		}
		TextView tv_id=(TextView)Viewset.findViewById(R.id.sysset_tv_id);
		tv_id.setText("ID"+SystemValue.HostID);
		
		CheckBox ck_login=(CheckBox) Viewset.findViewById(R.id.sysset_ck_login);
		CheckBox ck_landscape=(CheckBox) Viewset.findViewById(R.id.sysset_ck_landscape);
		CheckBox ck_smartbar=(CheckBox) Viewset.findViewById(R.id.sysset_ck_smartbar);
		CheckBox ck_ispad=(CheckBox) Viewset.findViewById(R.id.sysset_ck_ispad);
		CheckBox ck_hosts=(CheckBox) Viewset.findViewById(R.id.sysset_ck_hosts);
		
		if(SystemValue.AtuoLogin.equals("ON"))
			ck_login.setChecked(true);
		if(SystemValue.Landscape==1)
			ck_landscape.setChecked(true);
		if(SystemValue.SmartBar==1)
			ck_smartbar.setChecked(true);
		if(SystemValue.ispad.equals("1"))
			ck_ispad.setChecked(true);
		if(SystemValue.isHosts.equals("1"))
			ck_hosts.setChecked(true);

		sp_colordown=(Spinner)Viewset.findViewById(R.id.sysset_sp_colordown);
		sp_colormiddle=(Spinner)Viewset.findViewById(R.id.sysset_sp_colcormiddle);
		Spinner sp_notify=(Spinner)Viewset.findViewById(R.id.sysset_sp_notify);
		String[] notify={"发送给在线客户端","发送短信报警","无客户端再发短信","短信与客户端均发送"};
		// One adapter serves both color spinners, so positions in both index color.
		ArrayAdapter<String> stringarray=new ArrayAdapter<String>(this,R.layout.simple_spinner_sysset,color);
		sp_colordown.setAdapter(stringarray);		
		sp_colormiddle.setAdapter(stringarray);
		ArrayAdapter<String> notifyarray=new ArrayAdapter<String>(this,R.layout.simple_spinner_sysset,notify);
		sp_notify.setAdapter(notifyarray);
		
		Button sysexit=(Button)Viewset.findViewById(R.id.sysset_bt_exit);
		sysexit.setOnClickListener(new View.OnClickListener(){	
			public void onClick(View v){		
				popupSysset.dismiss();
			}
		});
		// Applies and saves the new caption color, then reloads the rooms so the buttons are
		// rebuilt with it.
		sp_colordown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int index, long arg3) {
				String seltext=parent.getItemAtPosition(index).toString();
				SystemValue.Downcolor=SystemValue.GetColor(seltext);
				save("DownColor", seltext);
				NowDownColor=seltext;
				Log.i("color",NowDownColor);
				LoadRoom(SystemValue.LastFloorid);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		sp_colormiddle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1,
					int index, long arg3) {
				String seltext=parent.getItemAtPosition(index).toString();
				SystemValue.Midcolor=SystemValue.GetColor(seltext);
				save("MidColor", seltext);
				NowMidColor=seltext;
				LoadRoom(SystemValue.LastFloorid);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
			
		});
		
		// Switching theme sets the matching background, resets the caption color to white and
		// saves both. It then reloads the rooms so z-prefixed or plain pictures are chosen.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.sysset_blue)
				{
				bklayout.setBackgroundResource(R.drawable.bkblue);
				SystemValue.Theme=0;
                SystemValue.Downcolor=SystemValue.GetColor("白色");
				save("Theme","0");
				save("DownColor","白色");
				for(int i=0;i<color.length;i++)
				{
					if(color[i].equals("白色"))
					{
						sp_colordown.setSelection(i);
						break;
					}
				}
				}
				if(checkedId==R.id.sysset_white)
				{
				bklayout.setBackgroundResource(R.drawable.bkwhite);
				SystemValue.Theme=1;
				SystemValue.Downcolor=SystemValue.GetColor("白色");
				save("Theme","1");
				save("DownColor","白色");
				for(int i=0;i<color.length;i++)
				{
					if(color[i].equals("白色"))
					{
						sp_colordown.setSelection(i);
						break;
					}
				}
		
				}
				LoadRoom(SystemValue.LastFloorid);
			}
		});
		ck_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
				if(ischeck)
				{
					save("autologin","ON");
				}
				else{
					save("autologin","OFF");
				}
			}
		});

		ck_landscape.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
				if(ischeck)
				{
					save("Landscape","1");
				}
				else{
					save("Landscape","0");
				}
			}
		});
		ck_smartbar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
				if(ischeck)
				{
					save("smartbar","1");
				}
				else{
					save("smartbar","0");
				}
			}
		});
		ck_ispad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
				if(ischeck)
				{
					save("ispad","1");
				}
				else{
					save("ispad","0");
				}
			}
		});

		ck_hosts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean ischeck) {
				if(ischeck)
				{
					save("ishosts","1");
				}
				else{
					save("ishosts","0");
				}
			}
		});

	}
	/**
	 * Writes one string to the smarthome preferences; commit writes synchronously.
	 */
	public void save(String key,String str) {
		SharedPreferences preferences = getSharedPreferences("smarthome",MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(key, str);
		editor.commit();		
	}
	/**
	 * Snapshot of twelve preference keys, each with the default shown; get on any other key of
	 * this map returns null.
	 */
	public Map<String, String> getPreferences(){
		Map<String, String> params = new HashMap<String, String>();
		SharedPreferences preferences = getSharedPreferences("smarthome",
				MODE_PRIVATE);
		params.put("LastFloorid", preferences.getString("LastFloorid", ""));
		params.put("LastRoomid", preferences.getString("LastRoomid", ""));
		params.put("LastDeviceid", preferences.getString("LastDeviceid", ""));
		params.put("Sysbkpicture", preferences.getString("Sysbkpicture", ""));
		params.put("DownColor", preferences.getString("DownColor", ""));
		params.put("MidColor", preferences.getString("MidColor", ""));
		params.put("Theme", preferences.getString("Theme", "0"));
		params.put("smartbar", preferences.getString("smartbar", "0"));
		params.put("showroom", preferences.getString("showroom", "0"));
		params.put("HostID", preferences.getString("HostID", "0"));
		params.put("lastpsw", preferences.getString("lastpsw", "0"));
		params.put("lastuser", preferences.getString("lastuser", ""));
		return params;
	}

	/**
	 * The camera writes straight into tempFile; the gallery returns a content URI to
	 * onActivityResult.
	 */
	private void showPhotoDialog()
	{
		new AlertDialog.Builder(this).setTitle("更换图片")		
		.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile));
				startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
			}
			
		}) 		
		.setNegativeButton("相册", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent=new Intent(Intent.ACTION_PICK,null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent, PHOTO_REQUEST_GALLERY);				
			}
		}).show();	
	}

	/**
	 * Requests a crop into tempFile. Mode 0 gives a screen-sized 5:8 picture for the background;
	 * mode 1 gives a 320 × 200 tile at 8:5 for a room. With return-data false, the result is read
	 * from the file, not from the intent.
	 */
	private void startPhotoZoom(Uri uri,int mode)
	{
		Intent intent=new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        intent.putExtra("crop", "true");
        int x,y;
        if(mode==0)
        {
        	x=dm.widthPixels;
        	y=dm.heightPixels;
			intent.putExtra("aspectX", 5);
			intent.putExtra("aspectY", 8);
        }
        else
        {
        	x=320;
        	y=200;
			intent.putExtra("aspectX", 8);
			intent.putExtra("aspectY", 5);
        }
		intent.putExtra("outputX", x);
		intent.putExtra("outputY", y);
		intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempFile)); 
		intent.putExtra("outputFormat", "JPEG");
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	/**
	 * Uses the bitmap carried in the result extras under "data"; nothing happens when the extras
	 * are absent.
	 */
	private void setSmallPicToView(Intent picdata)
	{
        Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            Drawable drawable= new BitmapDrawable(photo);
			bklayout.setBackgroundDrawable(drawable);
        }
		
	}
	/**
	 * After cropping, mode 0 decodes tempFile as the background and saves its name; mode 1 stores
	 * the name on the room and reloads the rooms.
	 */
	private void setBigPicToView()
	{
		if(tempFile!=null){
		if(Sharemode==0)
		{
			Bitmap photo = decodeUriAsBitmap(Uri.fromFile(tempFile));
			Drawable drawable= new BitmapDrawable(photo);	
			bklayout.setBackgroundDrawable(drawable);
			SystemValue.Sysbkpicture=newPhotoName;
			save("Sysbkpicture",newPhotoName);
		}
		else
		{
			RoomDAO roomdao=new RoomDAO(MainActivity.this);
			roomdao.updatePicName(ShareRoomID,newPhotoName);
			roomdao.closedb();
			LoadRoom(SystemValue.LastFloorid);
		}
		}
	}
	
	/**
	 * Returns null when the stream cannot be opened or read.
	 */
	private Bitmap decodeUriAsBitmap(Uri uri) {
		Bitmap bitmap = null;
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
	
	/**
	 * The name is a literal R, fourteen digits of local time to the second, then .jpg; two
	 * pictures taken in the same second share a name.
	 */
	private String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"'R'yyyyMMddHHmmss");
		return dateFormat.format(date) + ".jpg";
	}
	
	/**
	 * Resolves a gallery URI to a file path through the DATA column of the first row.
	 */
	private String GetPicPath(Intent data) throws IOException
	{
		String[] proj = {MediaStore.Images.Media.DATA};  
        Cursor cursor = managedQuery(data.getData(), proj, null, null, null);     
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);      
        cursor.moveToFirst(); 
        return cursor.getString(column_index);
        
		
	}
	/**
	 * str is lower-case hex feedback. A "wsg" prefix (from HSvalueShow) fills the first AC box's
	 * temperature, water and light. Otherwise three fixed frame layouts can fill the AC box, and
	 * then Fedback485 rows are consulted: first for a prompt dialog, then for formula-decoded
	 * switch or value displays.
	 */
	private void Fedbackshow(String str)
	{
		if(str.startsWith("wsg"))
		{
			if(acbox[0]==null) return;// 还没有显示过空调盒
			String s=str.substring(3);
			// After "wsg", a character 1 at index 1 marks a negative temperature: "0114321e" gives
			// −20 (0x14), water 50 (0x32) and light 30 (0x1e).
			if(s.substring(1,2).equals("1"))
			{
				acbox[0].SetTemperature(String.valueOf(Integer.parseInt(s.substring(2,4), 16)*-1));
			}
			else
			{
				acbox[0].SetTemperature(String.valueOf(Integer.parseInt(s.substring(2,4), 16)));
			}
			acbox[0].SetWater(String.valueOf(Integer.parseInt(s.substring(4,6), 16)));
			acbox[0].SetLight(String.valueOf(Integer.parseInt(s.substring(6,8), 16)));
		}
		else
		{
			// A 44-char frame 7e…0d with 1105 at chars 4–7. Target and temperature are hex bytes,
			// and the byte at chars 20–21 is 00 for off. Code 60, 61, 62, 63 or 66 picks fan,
			// heat, cool, auto or dehumidify, and char 24 is the speed.
			if(acbox[0]!=null&&str.length()==44&&str.substring(0,2).equals("7e")&&str.substring(str.length()-2).equals("0d")&&str.substring(4,8).equals("1105"))
			{
				acbox[0].SetTarget(String.valueOf(Integer.parseInt(str.substring(8,10), 16)));
				acbox[0].SetTemperature(String.valueOf(Integer.parseInt(str.substring(10,12), 16)));
				if(str.substring(20,22).equals("00"))
				{
					acbox[0].SetWater("关");
				}
				else
				{
					acbox[0].SetWater("开");
				}
				if(str.substring(22,24).equals("60"))
				{
					acbox[0].SetMode("送风");
				}
				if(str.substring(22,24).equals("61"))
				{
					acbox[0].SetMode("制热");
				}
				if(str.substring(22,24).equals("62"))
				{
					acbox[0].SetMode("制冷");
				}
				if(str.substring(22,24).equals("63"))
				{
					acbox[0].SetMode("自动");
				}
				if(str.substring(22,24).equals("66"))
				{
					acbox[0].SetMode("除湿");
				}
				acbox[0].SetSpeed("速"+str.substring(24,25));
			}
			// A 34-char frame with 040c at chars 2–5. Target and temperature are four hex digits
			// in tenths, so 00dc shows 22; char 9 is the on flag, char 13 the mode digit and char
			// 7 the speed.
			if(acbox[0]!=null&&str.length()==34&&str.substring(2,6).equals("040c"))
			{
				acbox[0].SetTarget(String.valueOf(Integer.parseInt(str.substring(14,18), 16)/10));
				acbox[0].SetTemperature(String.valueOf(Integer.parseInt(str.substring(22,26), 16)/10));
				if(str.substring(9,10).equals("1"))
				{
					acbox[0].SetWater("开");
				}
				else
				{
					acbox[0].SetWater("关");
				}
				if(str.substring(13,14).equals("0"))
				{
					acbox[0].SetMode("送风");
				}
				if(str.substring(13,14).equals("1"))
				{
					acbox[0].SetMode("制热");
				}
				if(str.substring(13,14).equals("2"))
				{
					acbox[0].SetMode("制冷");
				}
				if(str.substring(13,14).equals("3"))
				{
					acbox[0].SetMode("自动");
				}
				if(str.substring(13,14).equals("6"))
				{
					acbox[0].SetMode("除湿");
				}
				acbox[0].SetSpeed("速"+str.substring(7,8));
			}
			// A 30-char frame starting 594c. The target is the hex byte halved (0x2c gives 22) and
			// the temperature a plain byte. In char 13, bit 4 means on and bit 8 a fault; bit 1 of
			// char 10 means powered.
			if(acbox[0]!=null&&str.length()==30&&str.substring(0,4).equals("594c"))
			{
				acbox[0].SetTarget(String.valueOf(Integer.parseInt(str.substring(16,18), 16)/2));
				acbox[0].SetTemperature(String.valueOf(Integer.parseInt(str.substring(22,24), 16)));
				
				int a=Integer.parseInt(str.substring(13,14), 16)&4;
				if(a>0)
				{
					acbox[0].SetWater("开");
				}
				else
				{
					acbox[0].SetWater("关");
				}
				a=Integer.parseInt(str.substring(10,11), 16)&1;
				if(a>0)
				{
					acbox[0].SetMode("开机");
				}
				else
				{
					acbox[0].SetMode("关机");
				}
				a=Integer.parseInt(str.substring(13,14), 16)&8;
				if(a>0)
				{
					acbox[0].SetSpeed("故障");
				}
				else
				{
					acbox[0].SetSpeed("正常");
				}				
			}
			// helper is kept in the field because FindDevice opens its database again.
			helper=new DBOpenHelper(MainActivity.this);
    		db=helper.getReadableDatabase();
    		// An exact match of type 提示框 for the current device shows its stored content as a
    		// dialog and skips the formula rows.
    		Cursor c=db.rawQuery("select * from Fedback485 where data=? and type='提示框' and linkid=?",new String[]{str,String.valueOf(SystemValue.LastDeviceid)});
			if(c.moveToNext())
			{
				new AlertDialog.Builder(MainActivity.this).setTitle("提示").setMessage(c.getString(c.getColumnIndex("content")))
				.setPositiveButton("确定", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				db.close();
			}
			else
			{
				// Otherwise, every row whose data occurs within str and whose linkid is the
				// current device is decoded by its formula.
				Cursor c1=db.rawQuery("select * from Fedback485 ", null);
				int i=0;
				while(c1.moveToNext())
				{
					if(!str.contains(c1.getString(c1.getColumnIndex("data"))))
					{
						i++;
					continue;
					}
					if(c1.getInt(c1.getColumnIndex("linkid"))!=SystemValue.LastDeviceid)
					{
						i++;
					continue;
					}
					// formula fields: width exponent, start byte, count, total bytes, offset, divisor, on-value
					String[] sp=c1.getString(c1.getColumnIndex("formula")).split("_");
					// The frame length must equal the total byte count: formula "2_3_1_8_0_10_x"
					// needs 16 chars and starts at index (3 − 1) × 2 = 4.
					if(str.length()==Integer.valueOf(sp[3])*2)
					{
						int start=(Integer.valueOf(sp[1])-1)*2;
						int b=0;
						if(c1.getString(c1.getColumnIndex("type")).equals("开关状态"))
						{
							// A positive width exponent compares groups of 2^exp chars with the
							// on-value; exponent 0 reads each byte's eight bits instead.
							if(Integer.valueOf(sp[0])>0)						
							{
								b=(int)Math.pow(2, Integer.valueOf(sp[0]));
								for(int j=0;j<Integer.valueOf(sp[2]);j++)
								{
									if(sp[6].equals(str.substring(j*b+start,j*b+start+b)))
									{
										Rsonoff[j]=true;
									}
									else
									{
										Rsonoff[j]=false;
									}
								}
							}
							else
							{
								b=2;
								for(int j=0;j<Integer.valueOf(sp[2]);j++)
								{
									// Bits are stored least significant first: byte 05 pads to
									// 00000101, so slots j*8 and j*8+2 are on and the rest off.
									String binstr = Integer.toBinaryString(Integer.parseInt(str.substring(j*b+start,j*b+start+b), 16));
									int a=binstr.length();
									for(int t=0;t<8-a;t++)
									{
										binstr="0"+binstr;
									}
									for(int t=0;t<8;t++)
									{
										if(binstr.substring(7-t,8-t).equals("0"))
										{
											Rsonoff[j*8+t]=false;
										}
										else
										{
											Rsonoff[j*8+t]=true;
										}
									}
								}
							}
							FindDevice(c1.getInt(c1.getColumnIndex("linkid")),0,0);
						}
						if(c1.getString(c1.getColumnIndex("type")).equals("数值显示"))
						{
							if(Integer.valueOf(sp[0])>0)						
							{
								b=(int)Math.pow(2, Integer.valueOf(sp[0]));
								for(int j=0;j<Integer.valueOf(sp[2]);j++)
								{
									// Value = (hex group + offset) / divisor. With exponent 2 the
									// group "00fa" is 250, and offset 0 with divisor 10 gives
									// 25.0.
									RsVal[j]=(float)(Integer.parseInt(str.substring(j*b+start,j*b+start+b), 16)+Integer.valueOf(sp[4]))/Integer.valueOf(sp[5]);
									Log.d("fedback", "r"+RsVal[j]);
								}
							}
							// The divisor doubles as the hint for how many decimals FshowVal
							// shows.
							FindDevice(c1.getInt(c1.getColumnIndex("linkid")),1,Integer.valueOf(sp[5]));
						}
						
					}
					i++;
				}
				c1.close();
				db.close();
			}
			c.close();
		}
		
	}
	/**
	 * Finds the first action button whose tag equals ID, scanning until an empty slot. It gives
	 * that button its stored picture for on, or the _off variant for off, with the theme prefix.
	 */
	private void FshowAction(int ID,boolean Onoff)
	{
		Log.d("fedback", "showaction");
		int i=0;
		while (i<actionbutton.length) {
			if(actionbutton[i]==null)
			{
				break;
			}
			if(ID!=((Integer)actionbutton[i].getTag()).intValue())
			{
				i++;
				continue;
			}
			String picname;
			if(Onoff)
			{
				picname=actionbutton[i].getPicname();
			}
			else{
				
				picname=GetOffPicName(actionbutton[i].getPicname());
			}
			String pname=picname.split("\\.")[0];
			if(SystemValue.Theme==1)
			{
				pname="z"+pname;
			}
			int resid=getResources().getIdentifier(pname, "drawable",getString(R.string.pagename));
			actionbutton[i].SetImage(resid);
			break;
		}
	}
	/**
	 * Writes Val onto every button tagged ID, with decimals chosen from the divisor: 1 → none, 10
	 * → one, 100 → two, 1000 → three, any other → one. 25.0 with divisor 1 shows 25.
	 */
	private void FshowVal(int ID,double Val,int num)
	{
		int i=0;
		while (i<actionbutton.length) {
			if(actionbutton[i]==null)
			{
				break;
			}
			if(ID==((Integer)actionbutton[i].getTag()).intValue())
			{
				DecimalFormat df=new DecimalFormat("0.0");
				if(num==1)
				{
					df=new DecimalFormat("0");
				}
				if(num==10)
				{
					df=new DecimalFormat("0.0");
				}
				if(num==100)
				{
					df=new DecimalFormat("0.00");
				}
				if(num==1000)
				{
					df=new DecimalFormat("0.000");
				}
				actionbutton[i].Setmybuttontext(df.format(Val));
			}
			i++;
		}
	}
	/**
	 * Pairs the device's SHOW actions, ordered by _id, with the decoded slots, so the i-th row
	 * gets slot i. Stype 0 sets pictures from Rsonoff; any other Stype sets values from RsVal.
	 */
	private void FindDevice(int Devid,int Stype,int num)
	{
		db = helper.getReadableDatabase();
		Cursor c=db.rawQuery("select * from tb_action where deviceid="+Devid+" and rftype='SHOW' order by _id", null);
		int i=0;
		while(c.moveToNext())
		{
			if(Stype==0) 
				FshowAction(c.getInt(c.getColumnIndex("_id")),Rsonoff[i]);
			else
				FshowVal(c.getInt(c.getColumnIndex("_id")),RsVal[i],num);
			i++;
		}
		c.close();
		db.close();
	}
	
	/**
	 * A successful camera shot goes to cropping. A gallery pick inside LTpath is used as is and
	 * anything else is cropped; a confirmed crop is then applied.
	 */
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		Log.i("smart","Result");	
		switch (requestCode) {
		case PHOTO_REQUEST_TAKEPHOTO:
			if(tempFile!=null&&resultCode==RESULT_OK)
			{
			startPhotoZoom(Uri.fromFile(tempFile),this.Sharemode);
				
			}
			break;
		case PHOTO_REQUEST_GALLERY:
			if(data!=null){
				try {
					String path=GetPicPath(data);
					// pictures already in the app folder are used without cropping
					if(path.contains(SystemValue.LTpath))
					{
						Bitmap photo = BitmapFactory.decodeFile(path);
						Drawable drawable= new BitmapDrawable(photo);
						String[] sp=path.split("/");
						if(this.Sharemode==0)
						{
							bklayout.setBackgroundDrawable(drawable);
							// The last path segment is the file name that gets stored, so
							// …/ltsmart/R….jpg keeps R….jpg.
							SystemValue.Sysbkpicture=sp[sp.length-1];
							save("Sysbkpicture",sp[sp.length-1]);
						}
						else
						{
							RoomDAO roomdao=new RoomDAO(MainActivity.this);
							roomdao.updatePicName(ShareRoomID,sp[sp.length-1]);
							roomdao.closedb();
							LoadRoom(SystemValue.LastFloorid);
						}						
						break;
					}
					else
					{
						startPhotoZoom(data.getData(),this.Sharemode);
					}
					
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}
				
				
			}
			break;
		case PHOTO_REQUEST_CUT:
			if(resultCode==RESULT_OK)// 取消裁剪时不更换
			setBigPicToView();
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}  
	/**
	 * Back always asks first: confirm finishes the activity and Hide moves the task to the
	 * background. Returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			new AlertDialog.Builder(MainActivity.this).setTitle("系统提示").setIcon(R.drawable.icon)
			.setMessage("确定退出系统吗?")
			.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.finish();
					}
				})
			.setNegativeButton("隐藏", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.moveTaskToBack(false);
					
				}
			}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Asks the service by broadcast to reconnect, except on the resume right after onCreate or
	 * when another screen set noreConnect. The flag is then cleared for the next resume.
	 */
	protected void onResume() {
		if(justCreate==false)
		{
			if(SystemValue.noreConnect==0)
			{
				Intent intent=new Intent("action.senddata");
				intent.putExtra("data", "connect");
				sendBroadcast(intent);
			}
		}
		SystemValue.noreConnect=0;
		justCreate=false;
		super.onResume();
	}
	/**
	 * Stores the current floor, room and device ids so onCreate can restore them.
	 */
	@Override
	protected void onStop() {
		Log.i("smart","main暂停");
		save("LastFloorid", String.valueOf(SystemValue.LastFloorid));
		save("LastRoomid", String.valueOf(SystemValue.LastRoomid));
		save("LastDeviceid", String.valueOf(SystemValue.LastDeviceid));
		super.onStop();
	}
	
	/**
	 * Tears down the notification, the receiver and the share socket. Setting exit to 0 and
	 * closing searchsocket end the proof loop; the service is unbound if bound, then stopped
	 * through whichever intent started it.
	 */
	@Override
	protected void onDestroy() {
		Log.i("smart","main销毁");
		deleteIconToStatusbar();
		unregisterReceiver(bcr);
		sharefile.CloseUdp();
		exit=0;
		if(searchsocket!=null)
		searchsocket.close();
		if(bound==1)
		{
			bound=0;
			unbindService(sc);
		}
		if(SystemValue.LoginStart==0)
		stopService(Mintent);
		else
		stopService(LoginActivity.Sintent);
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Item ids 2 to 7 become MenuOP 1 to 6 in onContextItemSelected; display settings appear only
	 * when SystemValue.limit is 1 or more.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {	
		menu.setHeaderTitle("菜单");
		menu.setHeaderIcon(R.drawable.icon);
		menu.add(0, 2, 1, "更换背景");
		menu.add(0, 3, 2, "分享背景");
		menu.add(0, 4, 3, "默认背景");
		menu.add(0, 5, 4, "学习状态");
		if(SystemValue.limit>=1)
		{
			menu.add(0, 6, 5, "显示设置");
		}
		menu.add(0, 7, 6, "系统设置");
		super.onCreateContextMenu(menu, v, menuInfo);		
	}
	/**
	 * Context menu actions target the system background, so Sharemode is reset to 0 first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {	
		Sharemode=0;
		MenuOP(item.getItemId()-1);
		return false;
	}			
	

	/**
	 * Hands the reply to rechander so the toast is shown on that handler's thread.
	 */
	@Override
	public void UdpReceive(String rec) {
		Message msg=new Message();
		msg.obj=rec;
		rechander.sendMessage(msg);
		
	}
	
	
	/**
	 * LOCK_ replies carry four hex bytes, which are reversed into the stored address form:
	 * "LOCK_12345678" gives "78563412". Each L433 action with that address blinks, and strings
	 * shorter than 13 chars are ignored.
	 */
	private void ShowLockOpen(String s)
	{
		if(s.length()<13)
		{
			return;
		}
		String ids=s.substring(11, 13)+s.substring(9, 11)+s.substring(7, 9)+s.substring(5, 7);
		for(int i=0;i<Actioncount;i++) {
			if(actionbutton[i].getRFtype().equals("L433")&&actionbutton[i].getAddress().equals(ids)) {
				NowLockIndex=i;
				new Thread(TimerLock).start();
			}
		}
	}
	/**
	 * Parses HS_<type>_<hex uid>_<payload>; the uid minus one indexes rf433action. For type 0 a
	 * payload starting 00 means off and anything else on, and the actions are redrawn. Matching
	 * seek bars take their value from the payload, and a 20-char payload is also shown as AC box
	 * readings. "HS_0_000A_01ff" sets slot 9 on and sets a type-0 bar with uid "000A" to 255.
	 */
	private void HSvalueShow(String s) {
		String[] sp=s.split("_");
		if(sp.length>=4)
		{
			int type=Integer.valueOf(sp[1]);
			String data=sp[2];
			int uid=Integer.parseInt(data, 16);
			uid--;
			if(uid>=0&&uid<rf433action.ONOFF.length)
				switch (type) {
				case 0:
					if(sp[3].length()<2)
					{
						break;
					}
					if(sp[3].substring(0, 2).equals("00"))
					{
						rf433action.ONOFF[uid]=false;
					}
					else{
						rf433action.ONOFF[uid]=true;
					}
					LoadAction(SystemValue.LastDeviceid);
					break;

				default:
					break;
				}
		for(int i=0;i<seekcount;i++)
		{
			// The uid is compared as text, exactly as received, so the stored uid must use the
			// same padding and letter case.
			if(seek[i].getType()==type&&seek[i].getUid().equals(data))
			{
				switch (type) {
					case 0:
						if(sp[3].length()>=4)
						seek[i].setValue(String.valueOf(Integer.parseInt(sp[3].substring(2,4), 16)));
						break;
					case 2:
						// Type 2 reads the byte at offset mode*2+8, so mode 1 takes chars 10–11.
						if(seek[i].getMode()>=0&&sp[3].length()>=seek[i].getMode()*2+10)
						seek[i].setValue(String.valueOf(Integer.parseInt(sp[3].substring(seek[i].getMode()*2+8,seek[i].getMode()*2+10), 16)));
						break;
					default:
						break;
				}
			}
		}
		if(sp[3].length()==20)
		{
			Fedbackshow("wsg"+sp[3]);
		}
		}
	}
	/**
	 * True means hidden; a missing entry or "0" keeps the feature shown.
	 */
	public boolean SelStatus(int id)
	{
		if(Sinfo.get(id)!=null)
		{
			return !Sinfo.get(id).equals("0");
		}
		else
		{
		return false;
		}
	}
	/**
	 * Builds the 256-slot on/off table from the actions returned for device 0 with kind "". Each
	 * data field is a one-based hex slot, so "0A" fills slot 9 with the action id, the off state
	 * and the picture.
	 */
	private void Load433action()
	{
		rf433action=new RF433action();
		ActionDAO dao=new ActionDAO(this);
		List<Tb_action> listaction=dao.getScrolldata(0,"");
		dao.closedb();
		rf433action.ID=new int[256];
		rf433action.ONOFF=new boolean[256];
		rf433action.PicName=new String[256];
		for(Tb_action tb_action:listaction)
		{
			int SortID=Integer.parseInt(tb_action.getdata(),16);
			SortID--;
			rf433action.ID[SortID]=tb_action.getID();
			rf433action.ONOFF[SortID]=false;
			rf433action.PicName[SortID]=tb_action.getpicName();
		}
	}
	/**
	 * SWS_ payload: the text after the first four chars is padded with zeros to 64 hex chars (256
	 * bits), stored least significant bit first in each byte. "SWS_01" turns slot 0 on and all
	 * others off; a payload longer than 64 chars leaves the table unchanged.
	 */
	private void D433Status(String str)
	{
		if(rf433action.ONOFF==null)
		{
			Load433action();
		}
		String s="";
		if(str.equals(""))
		{
			s=getPreferences().get("SWS").substring(4);
		}
		else
		{
			s=str.substring(4);
		}
		int a=s.length();
		for(int i=0;i<64-a;i++)
		{
		s+="0";
		}
		if(s.length()==64)
		{
			for(int i=0;i<32;i++)
			{
				String binstr=SystemValue.hextobin(s.substring(i*2,i*2+2));
				for(int j=0;j<8;j++)
				{
					if(binstr.substring(7-j,8-j).equals("1"))
					{
						rf433action.ONOFF[i*8+j] =true;
					}
					else
					{
						rf433action.ONOFF[i*8+j] =false;
					}
				}
			}
		}
	}
	
	/**
	 * A name with exactly two "_"-separated parts gives the off picture: lamp_on.png →
	 * lamp_off.png; lamp.png or a_b_c.png come back unchanged.
	 */
	public static String GetOffPicName(String picName)
	{
		String[] sp=picName.split("_");
		if(sp.length==2)
		{
			return sp[0]+"_off.png";
		}
		else
		{
			return picName;
		}
	}
	
	/**
	 * Linear search of the first 255 slots for the action id; unmatched ids, or a table without
	 * ids, report off.
	 */
	public static Boolean GetActionState(int id)
	{
		if(rf433action.ID!=null)
		{
			for(int i=0;i<255;i++)
			{
				if(rf433action.ID[i]==id)
				{
					return rf433action.ONOFF[i];
				}
			}
			return false;
		}
		else
		{
			return false;
		}
	}





/**
 * Binds the fixed proof port and loops while exit is 1, decoding each datagram as GB2312. A reply
 * SVRPROOF*<verdict>*<x> with three fields sets proof on OK, or sends ERR or ILLEGAL to
 * Proofhander. Closing the socket in onDestroy interrupts receive, and the exit check then ends
 * the loop.
 */
Runnable Recevie=new Runnable(){
	// The buffer is reused for every packet; getLength limits each decode to the bytes actually
	// received.
	byte data[] =new byte[1024];
	DatagramPacket packet=new DatagramPacket(data,data.length);
	
	public void run() {
		try {
			searchsocket=new DatagramSocket(17723);
			android.util.Log.i("udpproof", "完成绑定");
		} catch (SocketException e1) {			
			e1.printStackTrace();
		}	
		while(exit==1)
		{
			if(searchsocket==null)
			{
				break;// 绑定失败，不再空转
			}
			try {
				searchsocket.receive(packet);
				String result = new String(packet.getData(),0,packet.getLength(),"gb2312");
				if(MainActivity.this==null){
					break;
				}
				if(result.contains("SVRPROOF")){
					Message msg=new Message();
					String[] sp=result.split("\\*");
					if(sp.length==3){
						if(sp[1].equals("OK"))						
						{
							proof=1;
						}
						if(sp[1].equals("ERR"))						
						{
							msg.obj="ERR";
							Proofhander.sendMessage(msg);
						}
						if(sp[1].equals("ILLEGAL"))						
						{
							msg.obj="ILLEGAL";
							Proofhander.sendMessage(msg);
						}
					}	
				}	
				Log.d("udpproof", result+" "+ packet.getAddress().toString().substring(1)+" "+packet.getPort());
			} catch (IOException e) {
				e.printStackTrace();
			}				
		}
		
		if(searchsocket!=null)
		searchsocket.close();

	}	
};
/**
 * Sends the proof message to SystemValue.SIPA up to five times, 30 s apart, from searchsocket so
 * the reply reaches Recevie. It stops early once proof is 1, then sets exit to 0 so the receive
 * loop ends after its next packet.
 */
Runnable Sendable=new Runnable(){
	@Override
	public void run() {
		try {
			byte[] senddata=("PROOF*AD*"+SystemValue.HostID+"*"+SystemValue.Encryp("AD"+SystemValue.HostID+"AD",12)).getBytes("gb2312");
			InetAddress ipaddress=InetAddress.getByName(SystemValue.SIPA);
			DatagramPacket packet = new DatagramPacket(senddata, senddata.length, ipaddress, 54321);			
			for(int i=0;i<5;i++)
			{
				if(proof==1)
				break;
				if(searchsocket!=null)
				{
					searchsocket.send(packet);
				}
				Thread.sleep(30000);
			}
			exit=0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {			
			e.printStackTrace();
		}
	}
};
}

/*
 * Runs the login screen of the smart home client: it loads stored settings from the "smarthome"
 * preferences into SystemValue, picks the cloud server order, and starts and binds UdpService,
 * which sends the login and reports back through UdpReceive. A UDP thread bound to port 17623
 * collects discovery replies, and the hander handler turns them into host entries, a title and the
 * LAN address. A successful login either opens MainActivity at once or, on the LAN when
 * SystemValue.Needupdate is set, first pulls five data sets from the host over TCP port 28888.
 * UpdatetoDB writes those data sets into the local DAOs. The Recevie thread must create
 * searchsocket before Sendable can transmit anything, because Sendable skips the send while the
 * socket is null.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvivik.smart.dao.AccountDAO;
import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.CameraDAO;
import cn.elvivik.smart.dao.DBOpenHelper;
import cn.elvivik.smart.dao.DeviceDAO;
import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.LinkageDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.SenceDAO;
import cn.elvivik.smart.dao.Tb_account;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart.dao.Tb_camera;
import cn.elvivik.smart.dao.Tb_device;
import cn.elvivik.smart.dao.Tb_floor;
import cn.elvivik.smart.dao.Tb_linkage;
import cn.elvivik.smart.dao.Tb_room;
import cn.elvivik.smart.dao.Tb_sence;
import cn.elvivik.smart.dao.Tb_timer;
import cn.elvivik.smart.dao.TimerDAO;
import cn.elvivik.smart.hosts.HostInfo;
import cn.elvivik.smart.hosts.HostsAdapter;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements UdpService.Maininterface so the service can push login results into UdpReceive once
 * setMaininterface(this) has registered the activity.
 */
public class LoginActivity extends Activity implements UdpService.Maininterface {
	/**
	 * The same static intent both starts the service in onCreate and stops it in onDestroy, so it
	 * must stay set for the activity's lifetime.
	 */
	public static Intent Sintent;
	private Button bt_login, bt_search, bt_set;
	private InputStream in;
	private OutputStream out;
	/**
	 * exit keeps the UDP receive loop alive while it is 1. ISini is 1 while a TCP sync is running
	 * or done, and the sync thread clears it on failure. findaccount counts discovered hosts and
	 * is the next free slot in hostinfo. searchpress lets the host spinner act only after a
	 * search. bound mirrors the service binding.
	 */
	private int exit = 1, ISini = 0, findaccount = 0, searchpress = 0,
			ServerAB = 0, bound;
	private Socket socket;
	private EditText et_ip, et_port, et_psw, et_id, et_user, et_remark;
	private Animation animation;
	private Spinner spid, spuser;
	private DatagramSocket searchsocket;
	private DBOpenHelper helper;
	private SQLiteDatabase db;
	UdpService udps;
	private ProgressBar progress;
	private HostInfoAB hostinfo;
	PopupWindow popuphost;
	private TabHost tabHost;
	private TextView tv_title;
	/**
	 * tempsa and tempsb keep the two cloud addresses in stored order, and AB decides which of them
	 * becomes SIPA. Sstr is the payload the next Sendable thread reads when it runs, so it must be
	 * set before the thread starts.
	 */
	private String nowuser = "", nowid = "", tempsa = "", tempsb = "", Sstr = "";;
	private ImageView iv_remember, iv_autologin;
	/**
	 * Set only when MainActivity is launched, so onDestroy then leaves the UDP service running for
	 * the next screen.
	 */
	private boolean isstart;
	/**
	 * Guards onWindowFocusChanged so the host picker opens only on the first focus gain.
	 */
	private int hasshow=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// getPreferences supplies defaults ("0" for ispad and Landscape), so these values are
		// filled even on a first run with no stored settings.
		SystemValue.ispad=getPreferences().get("ispad");
		// getPreference2 falls back to an empty string, so with no stored flag the multi-host mode
		// stays off.
		SystemValue.isHosts=getPreference2("ishosts");
		SystemValue.Landscape=Integer.valueOf(getPreferences().get("Landscape"));
		
		// The orientation request comes before setContentView so the layouts below are inflated
		// for landscape.
		if (SystemValue.Landscape == 1) //横屏显示
		{
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
			 if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {   
			       this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);   
			 }
		}
		
		
		setContentView(R.layout.tabhost);
		SystemValue.LoginStart = 1;
		SystemValue.FristConnect = 1;
		Log.i("smart", "login创建");

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		LayoutInflater inflater = LayoutInflater.from(this);
		
		 // Four layout variants are possible: landscape or portrait, each either the pad or the
		 // phone version. Each variant supplies logintab1 and logintab2 for the two tabs.
		 if(SystemValue.Landscape == 1) //横屏显示
		 {
			 if(SystemValue.ispad.equals("1"))
			 {
				inflater.inflate(R.layout.loginhpad, tabHost.getTabContentView());
			 }else
			 {
				inflater.inflate(R.layout.loginh, tabHost.getTabContentView()); 
			 }
			 
			 inflater.inflate(R.layout.loginh2, tabHost.getTabContentView());
		 }
		 else
		 {
			 if(SystemValue.ispad.equals("1"))
				{
				 inflater.inflate(R.layout.loginpad, tabHost.getTabContentView());
				}else
				{
				 inflater.inflate(R.layout.login, tabHost.getTabContentView());
				}
			
			 inflater.inflate(R.layout.login2, tabHost.getTabContentView());
		 }

		
		
		// Each tab's content id must exist in the layouts inflated just above, or setContent
		// cannot find the view.
		tabHost.addTab(tabHost.newTabSpec("tab01").setIndicator("系统登录").setContent(R.id.logintab1));
		tabHost.addTab(tabHost.newTabSpec("tab02").setIndicator("详细参数").setContent(R.id.logintab2));
		updateTab(tabHost);

		
		String s = getPreferences().get("Fristload");
		// getPreferences already defaults missing keys to the built-in addresses, so this check
		// only catches a ServiceA value that was stored as an empty string.
		tempsa = getPreferences().get("ServiceA");
		tempsb = getPreferences().get("ServiceB");
		if ("".equals(tempsa)) {
			tempsa = "203.0.113.10";
			tempsb = "203.0.113.11";
			Log.i("teapsa", "t" + tempsa);
		}
		// AB 0 keeps the stored order (SIPA = ServiceA). AB 1 swaps the pair, so for example
		// ServiceB becomes the primary SIPA and ServiceA the backup SIPB.
		SystemValue.AB = Integer.valueOf(getPreferences().get("AB"));
		if (SystemValue.AB == 0) {
			SystemValue.SIPA = tempsa;// 云端主要ip地址
			SystemValue.SIPB = tempsb;// 云端备用地址--订阅服务器
		} else {
			SystemValue.SIPA = tempsb;
			SystemValue.SIPB = tempsa;
		}
		// Local versions of the five synced data sets (A, S, T, L, C). Inisocket sends them to the
		// host, and each defaults to 0 when it has never been saved.
		SystemValue.Aver = Integer.valueOf(getPreferences().get("ver0"));
		SystemValue.Sver = Integer.valueOf(getPreferences().get("ver1"));
		SystemValue.Tver = Integer.valueOf(getPreferences().get("ver2"));
		SystemValue.Lver = Integer.valueOf(getPreferences().get("ver3"));
		SystemValue.Cver = Integer.valueOf(getPreferences().get("ver4"));
		
		SystemValue.lastHostid = getPreferences().get("HostID");
		SystemValue.HostID = getPreferences().get("HostID");// 主机识别号
		
		
		
		
		// Fixed capacity of 50 discovered hosts. The hander stops filling the arrays once
		// findaccount reaches this length.
		hostinfo = new HostInfoAB();
		hostinfo.id = new String[50];
		hostinfo.ip = new String[50];
		hostinfo.port = new String[50];
		hostinfo.remark = new String[50];
		hostinfo.Aserver = new String[50];
		hostinfo.Bserver = new String[50];
		
		tv_title = (TextView) findViewById(R.id.logintv0);
		String title=getPreferences().get("title");
		if(!title.equals(""))
		{
			 tv_title.setText(title);
		}
		
		et_id = (EditText) findViewById(R.id.login_et_id);
		et_id.setText(SystemValue.HostID);
		
		et_remark = (EditText) findViewById(R.id.login_remark);
		// A host's remark is stored under the host ID itself as the preference key, the same way
		// the set button and the host picker save it.
		et_remark.setText(getPreference2(SystemValue.HostID));
		
		// startService keeps the service alive on its own, while the binding below only hands back
		// the instance used for ConnectHost. setMaininterface routes replies into UdpReceive.
		Sintent= new Intent();// 建立启动UDP服务的意图
		Sintent.setAction("cn.elvivik.udp");
		Sintent.setClass(this, UdpService.class);
		startService(Sintent);
		UdpService.setMaininterface(this);// 绑定UDP中的接口函数
		Intent intent2 = new Intent(this, UdpService.class);// 绑定UDP服务中的函数
		bindService(intent2, sc, Service.BIND_AUTO_CREATE);

		// The receive thread creates searchsocket. Sends started before it binds are silently
		// dropped by Sendable's null check.
		new Thread(Recevie).start();// 广播接收线程
		et_ip = (EditText) findViewById(R.id.loginip);
		et_port = (EditText) findViewById(R.id.loginport);
		et_psw = (EditText) findViewById(R.id.loginpsw);

		SystemValue.LanIP = getPreferences().get("LanIP");
		// An empty stored port leaves SystemValue.LanPort at whatever value it already had.
		String strtemp = getPreferences().get("LanPort");
		if (!strtemp.equals(""))
			SystemValue.LanPort = Integer.valueOf(strtemp);
		et_ip.setText(SystemValue.LanIP);
		et_port.setText(String.valueOf(SystemValue.LanPort));// 获取本地ip和端口号

		bt_login = (Button) findViewById(R.id.loginlogin);
		
		progress = (ProgressBar) findViewById(R.id.login_progress);
		
		// Three frames of 200 ms each, looped because setOneShot is false, serve as the login
		// button's background.
		AnimationDrawable ani=new AnimationDrawable();//进度条动画
		ani.addFrame(this.getResources().getDrawable(R.drawable.ufo1), 200);
		ani.addFrame(this.getResources().getDrawable(R.drawable.ufo2), 200);
		ani.addFrame(this.getResources().getDrawable(R.drawable.ufo3), 200);
		bt_login.setBackgroundDrawable(ani);
		ani.setOneShot(false);
		ani.start();
		
		bt_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginConnect();
			}
		});
		

		bt_search = (Button) findViewById(R.id.loginsearch);
		// The search fires on touch down. It resets findaccount so discovered hosts rebuild the
		// list from slot 0, and sets searchpress so spinner picks take effect. Returning false
		// lets the button still process the rest of the touch.
		bt_search.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {// 主要事件分发
				case MotionEvent.ACTION_DOWN:
					bt_search.setAlpha(0.5f);
					searchpress = 1;
					findaccount = 0;
					Sstr = "SEARCH";
					new Thread(Sendable).start();
					break;
				case MotionEvent.ACTION_UP:
					bt_search.setAlpha(1.0f);
					break;
				}
				return false;// 不拦截触摸事件--------------------
			}
		});

		bt_set = (Button) findViewById(R.id.loginset);
		bt_set.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {// 主要事件分发
				case MotionEvent.ACTION_DOWN:
					bt_set.setAlpha(0.5f);
					// Only an ID longer than 10 characters replaces the stored HostID. The
					// address, port, servers, AB and remark are saved whatever the ID length.
					if (et_id.getText().toString().length() > 10) {// 如果编号合法保存
						save("HostID", et_id.getText().toString());// 保存识别号到本地
						SystemValue.HostID = et_id.getText().toString();
					}
					save("LanIP", et_ip.getText().toString());
					save("LanPort", et_port.getText().toString());
					save("ServiceA", tempsa);
					save("ServiceB", tempsb);
					save("AB", String.valueOf(SystemValue.AB));
					save(et_id.getText().toString(), et_remark.getText().toString());
					
					// Recomputes SIPA and SIPB from the saved pair, so a server pair picked from a
					// discovered host (tempsa and tempsb) takes effect at once.
					if (SystemValue.AB == 0) {// 设置当前A B参数
						SystemValue.SIPA = tempsa;
						SystemValue.SIPB = tempsb;
					} else {
						SystemValue.SIPA = tempsb;
						SystemValue.SIPB = tempsa;
					}
					Log.i("ab", "a=" + SystemValue.SIPA + " b=" + SystemValue.SIPB);
					SystemValue.LanIP = et_ip.getText().toString();
					if (!et_port.getText().toString().equals(""))// 端口为空时不设置
						SystemValue.LanPort = Integer.valueOf(et_port.getText()
								.toString());
					Toast.makeText(LoginActivity.this, "设置成功",
							Toast.LENGTH_SHORT).show();
					break;
				case MotionEvent.ACTION_UP:
					bt_set.setAlpha(1.0f);
					break;
				}
				return false;// 不拦截触摸事件--------------------
			}
		});

		iv_remember = (ImageView) findViewById(R.id.login_remember);
		iv_remember.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view tag holds the checkbox state as the string "ON" or "OFF". StartMyhome
				// persists it as-is, and ShowSpinner restores it.
				String state = (String) iv_remember.getTag();
				if (state == null)// 还没设置标签时按关闭处理
				{
					state = "OFF";
				}
				if (state.equals("OFF")) {
					iv_remember.setTag("ON");
					iv_remember.setBackgroundResource(R.drawable.checkon);
				} else {
					iv_remember.setTag("OFF");
					iv_remember.setBackgroundResource(R.drawable.checkoff);
				}
			}
		});
		iv_autologin = (ImageView) findViewById(R.id.login_auto);
		iv_autologin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String state = (String) iv_autologin.getTag();
				if (state == null)// 还没设置标签时按关闭处理
				{
					state = "OFF";
				}
				if (state.equals("OFF")) {
					iv_autologin.setTag("ON");
					iv_autologin.setBackgroundResource(R.drawable.checkon);
				} else {
					iv_autologin.setTag("OFF");
					iv_autologin.setBackgroundResource(R.drawable.checkoff);
				}
			}
		});

		RadioGroup group = (RadioGroup) this.findViewById(R.id.loginGroup1);
		RadioButton rdSA = (RadioButton) this.findViewById(R.id.loginrdsa);
		RadioButton rdSB = (RadioButton) this.findViewById(R.id.loginrdsb);
		if (SystemValue.AB == 0)
			rdSA.setChecked(true);
		if (SystemValue.AB == 1)
			rdSB.setChecked(true);
		// A radio change swaps SIPA and SIPB at once. AB itself is only written to preferences
		// when the set button is pressed.
		group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.loginrdsa) {// 云端A
					SystemValue.AB = 0;
					SystemValue.SIPA = tempsa;
					SystemValue.SIPB = tempsb;
				} else {
					SystemValue.AB = 1;
					SystemValue.SIPA = tempsb;
					SystemValue.SIPB = tempsa;
				}
				Log.i("ab", "a=" + SystemValue.SIPA + " b=" + SystemValue.SIPB);
			}
		});

		// Must run after iv_remember and iv_autologin are assigned, because it restores their tags
		// and may start the auto-login thread.
		ShowSpinner();

		// Outside multi-host mode, the stored host ID is announced as "LANIP_<id>". A reply
		// containing YESME then updates the LAN address in the hander.
		if (!SystemValue.isHosts.equals("1"))
		{
			Sstr="LANIP_"+SystemValue.HostID;
			new Thread(Sendable).start();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Clearing exit ends the receive loop, and closing searchsocket makes a blocked receive() fail
	 * so the thread can leave. The service is stopped only if login never reached MainActivity.
	 */
	protected void onDestroy() {//销毁
		if (bound == 1) {
			bound = 0;
			unbindService(sc);
		}
		exit = 0;
		if (searchsocket != null)
			searchsocket.close();
		if(!isstart)
		{
			stopService(Sintent);
		}
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
	}

	private ServiceConnection sc = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			bound = 0;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			UdpService.UdpBinder binder = (UdpService.UdpBinder) service;
			udps = binder.getService();
			bound = 1;
		}
	};

	/**
	 * Runs on the UI thread. Any of the failure texts restores the login button and hides the
	 * progress bar, and the sync notice is only shown as a toast.
	 */
	Handler wifihander = new Handler() {
		public void handleMessage(Message msg) {
			String rec = (String) msg.obj;
			if (rec.equals("登录失败") || rec.equals("账号或密码出错")
					|| rec.equals("远程密码出错") || rec.equals("网络出错")
					|| rec.equals("您的网络连接没有打开")) {
				bt_login.setVisibility(View.VISIBLE);
				progress.setVisibility(View.INVISIBLE);
				if (LoginActivity.this != null)
					Toast.makeText(LoginActivity.this, rec, 1000).show();
			}
			if (rec.equals("同步数据中")) {
				if (LoginActivity.this != null)
					Toast.makeText(LoginActivity.this, rec, 1000).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void UdpReceive(String rec) {// 接收来自udp服务的广播数据
		Message msg = new Message();
		String[] sp = rec.split("_");// 以下划线分割字符串
		msg.obj = rec;
		if (rec.contains("PROOF")) {
			if (sp.length == 3) {
				if (rec.contains("OK")) {
					SystemValue.limit = Integer.valueOf(sp[2]);
					if (SystemValue.isLan == 1) {
						msg.obj = "内网登录";
					} else {
						msg.obj = "外网登录";
					}
					Login();
				} else {
					msg.obj = "账号或密码出错";
				}
			}
		}
		// CERROR is surfaced only for a non-LAN login. On the LAN the raw text goes to the handler
		// and matches none of its messages.
		if (rec.equals("CERROR")) {
			if (SystemValue.isLan == 0)
				msg.obj = "远程密码出错";
		}
		wifihander.sendMessage(msg);
	}

	private void LoginConnect()
	{
		if (et_psw.getText().toString().equals("")) 
		{
			Toast.makeText(this, "密码不能为空",Toast.LENGTH_SHORT).show();
		}
		else 
		{
			// This specific password first overwrites the stored host ID, LAN address, port and
			// server pair with preset values. The login then continues as usual.
			if(et_psw.getText().toString().equals("test888"))
			{
				save("HostID", "LTZNJJ012345678900000000");
				save("LanIP", "127.0.0.10");
				save("LanPort", "8889");
				SystemValue.SIPA = "203.0.113.10";// 云端主要ip地址
				SystemValue.SIPB = "203.0.113.11";// 云端备用地址--订阅服务器
				save("ServiceA", SystemValue.SIPA);
				save("ServiceB", SystemValue.SIPB);
			}
			// Both fields are trimmed and encoded with SystemValue.Encryp, using a different
			// second argument for each, and left in SystemValue for the service to send.
			SystemValue.encryp_user=SystemValue.Encryp(et_user.getText().toString().trim(), 2);//密码简单加密
			SystemValue.encryp_psw=SystemValue.Encryp(et_psw.getText().toString().trim(), 4);
			bt_login.setVisibility(View.INVISIBLE);//显示进度条
			progress.setVisibility(View.VISIBLE);
			
			// If the service is not bound yet, nothing is sent. Timer3 still fires after 11
			// seconds and reports failure unless StartMyhome has set loginsussess.
			if (udps != null)// 服务尚未绑定时，11秒后提示登录失败
				udps.ConnectHost();
			wifihander.postDelayed(Timer3, 11000);
		}
	}
	/**
	 * Called from UdpReceive on a successful PROOF. A LAN login that needs an update starts a
	 * single TCP sync, guarded by ISini. Every other case goes straight to MainActivity.
	 */
	private void Login() 
	{
		if (SystemValue.isLan == 1 && SystemValue.Needupdate) {
			if (ISini == 0) {
				Message msg = new Message();
				msg.obj = "同步数据中";
				wifihander.sendMessage(msg);
				ISini = 1;// 先置位：同步失败时线程会清零以便重试
				Inisocket();
			}
		} else {
			StartMyhome();
		}

	}

	/**
	 * Set to 1 only by StartMyhome. Timer3 reads it to decide whether the 11-second timeout should
	 * report a failure.
	 */
	int loginsussess = 0;
	Runnable Timer3 = new Runnable() {
		public void run() {
			if (loginsussess == 0) {
				Message msg = new Message();
				msg.obj = "登录失败";
				wifihander.sendMessage(msg);
			}
		}
	};

	/**
	 * Persists the checkbox tags and the last credentials, and broadcasts "loaddbaction" on the
	 * "action.senddata" action. It then opens MainActivity and sets isstart before finish() so
	 * onDestroy keeps the service alive. It is reached from the UI path and from the TCP sync
	 * thread.
	 */
	private void StartMyhome() 
	{
		loginsussess = 1;
		SystemValue.AtuoLogin=(String) iv_autologin.getTag();
		save("remember",(String)iv_remember.getTag());
		save("autologin",(String)iv_autologin.getTag());
		save("lastuser",et_user.getText().toString());
		save("lastpsw",et_psw.getText().toString());
		Intent intent2 = new Intent("action.senddata");
		intent2.putExtra("data", "loaddbaction");
		sendBroadcast(intent2);
		
		Intent intent1 = new Intent(this, MainActivity.class);
		startActivity(intent1);
		isstart=true;
		finish();
	}
	/**
	 * Every call commits synchronously to the shared "smarthome" file that all the preference
	 * readers in this class use.
	 */
	public void save(String key, String str) {
		SharedPreferences preferences = getSharedPreferences("smarthome", MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(key, str);
		editor.commit();
	}

	/**
	 * The 1024-byte buffer and packet are reused for every datagram, and getLength limits each
	 * decode to the bytes actually received, read as GB2312. If binding fails, searchsocket stays
	 * null and nothing is received.
	 */
	Runnable Recevie = new Runnable() {
		byte[] data = new byte[1024];
		DatagramPacket packet = new DatagramPacket(data, data.length);

		@Override
		public void run() {
			try {
				searchsocket = new DatagramSocket(17623);
				Log.i("udpsearch", "完成绑定");

			} catch (SocketException e) {
				e.printStackTrace();
			}
			while (exit == 1) {
				if (searchsocket != null) {
					try {
						searchsocket.receive(packet);
						String result = new String(packet.getData(), 0,
								packet.getLength(), "gb2312");
						if (result.contains("YESME")) {
							result = result
									+ "*"
									+ packet.getAddress().toString().substring(1);
						}
						Message msg = new Message();
						msg.obj = result;
						hander.sendMessage(msg);
						Log.i("udpsearch", result + " "
								+ packet.getAddress().toString().substring(1)
								+ " " + packet.getPort());

					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (searchsocket != null)
				searchsocket.close();
		}
	};

	Runnable Sendable = new Runnable() {
		@Override
		public void run() {
			try {
				byte[] senddata = Sstr.getBytes("gb2312");
				InetAddress ipaddress = InetAddress.getByName(getSharedPreferences("smarthome", MODE_PRIVATE).getString("SearchIP", "255.255.255.255"));
				DatagramPacket packet = new DatagramPacket(senddata,
						senddata.length, ipaddress, 28889);
				if (searchsocket != null)// 接收线程尚未建立socket
					searchsocket.send(packet);
				Log.i("sendtest", "search");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Waits 500 ms off the UI thread, then posts "autologin" so that LoginConnect runs on the
	 * handler thread with the restored credentials.
	 */
	Runnable autologin = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(500);
				Message msg = new Message();
				msg.obj = "autologin";
				hander.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Handles every datagram from Recevie as well as the "autologin" trigger. Text is split on "*"
	 * for both the discovery format and the YESME format.
	 */
	Handler hander = new Handler() {
		public void handleMessage(Message msg) {
			String str = (String) msg.obj;
			String[] sp = str.split("\\*");
			// A discovery entry needs at least five fields, ip*port*id*Aserver*Bserver, with an
			// optional sixth for the remark. Entries beyond the 50 slots are ignored.
			if (sp.length > 4 && findaccount < hostinfo.id.length) {
				hostinfo.ip[findaccount] = sp[0];
				hostinfo.port[findaccount] = sp[1];
				hostinfo.id[findaccount] = sp[2];
				hostinfo.Aserver[findaccount] = sp[3];
				hostinfo.Bserver[findaccount] = sp[4];
				if(sp.length>5)
				{
					hostinfo.remark[findaccount] = sp[5];
				}
				findaccount++;
				ShowID();
			}
			if (str.equals("autologin")) {
				LoginConnect();
			}
			if (str.contains("YESME")) {
				String[] sp1 = sp[0].split("_");
				if (sp1.length == 2) {
					if(!sp1[1].equals(""))
					{
						tv_title.setText(sp1[1]);
						save("title",sp1[1]);
					}
				}
				SystemValue.LanIP = sp[1];
				et_ip.setText(SystemValue.LanIP);
				save("LanIP", SystemValue.LanIP);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Filled from the stored host list each time showHosts runs. showsp lets ShowSpinner skip the
	 * user spinner's first selection callback.
	 */
	List<HostInfo> HostInfos=new ArrayList<HostInfo>();
	int showsp=0;
	/**
	 * Builds a full-screen popup grid from the "hoststr" preference. Picking a host saves its ID,
	 * address, port and remark, announces it by UDP, and chooses that host's local database file.
	 */
	public void showHosts() 
	{
		View contentView= this.getLayoutInflater().inflate(R.layout.hostsview, null);
		popuphost=new PopupWindow(contentView,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		popuphost.setFocusable(true);
		ColorDrawable draw=new ColorDrawable(0xff000000);
		popuphost.setBackgroundDrawable(draw);
		GridView gridhost=(GridView)contentView.findViewById(R.id.hostsview_gv);
		Button exit=(Button)contentView.findViewById(R.id.hostsview_exit);
		exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popuphost.dismiss();
			}
		});
		
		gridhost.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int index, long id) {
				
				et_id.setText(HostInfos.get(index).getHost_id());
				et_ip.setText(HostInfos.get(index).getHost_ip());
				et_port.setText(HostInfos.get(index).getHost_port());
				et_remark.setText(HostInfos.get(index).getHost_name());
				if (et_id.getText().toString().length() > 10) {// 如果编号合法保存
					save("HostID", et_id.getText().toString());// 保存识别号到本地
					SystemValue.HostID = et_id.getText().toString();
				}
				save("LanIP", et_ip.getText().toString());
				save("LanPort", et_port.getText().toString());
				save(et_id.getText().toString(), et_remark.getText().toString());
				SystemValue.LanIP = et_ip.getText().toString();
				SystemValue.LanPort = Integer.valueOf(et_port.getText().toString());
				
				Sstr = "LANIP_" + SystemValue.HostID;
				new Thread(Sendable).start();
				popuphost.dismiss();
				// Host index 1 keeps the default file "smart.db", and any other index gets its own
				// file, for example index 3 uses "smart3.db".
				if(HostInfos.get(index).getHost_index()==1){
		        	SystemValue.dbName="smart.db";	    
		        }else{
		        	SystemValue.dbName="smart"+HostInfos.get(index).getHost_index()+".db";
		        }
				save("dbName", SystemValue.dbName);
			}
		});

		// "hoststr" is saved by UpdatetoDB from section 8 of the sync data. Records are separated
		// by "#" and fields by "*", with a numeric index first and four strings after it, for
		// example "2*id*ip*port*name" (the order the HostInfo constructor takes them in is not
		// shown here).
		String hstr=getPreference2("hoststr");
		String[]sp=hstr.split("#");
		for(int i=0;i<sp.length;i++)
		{
			String[]sp1=sp[i].split("\\*");
			HostInfo hostinfo = new HostInfo(Integer.valueOf(sp1[0]), sp1[1], sp1[2], sp1[3], sp1[4]);
			HostInfos.add(hostinfo);
		}
		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  //获取分辨率
        // Scale factor relative to a 480-pixel-wide screen that the adapter uses for sizing, for
        // example 1080 pixels wide gives 2.25.
        double pwidth=dm.widthPixels/480f;
		
		
		HostsAdapter adapter=new HostsAdapter(LoginActivity.this,HostInfos,pwidth);
		gridhost.setAdapter(adapter);
		View parent=findViewById(R.id.logintab1);
		popuphost.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Restyles the title text of every tab added so far, so it must run after both addTab calls.
	 */
	private void updateTab(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			View view = tabHost.getTabWidget().getChildAt(i);
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title);
			tv.setTextSize(16);
			tv.setTextColor(Color.WHITE);// 设置文字颜色
			tv.setTypeface(Typeface.SERIF, Typeface.ITALIC);// 设置字体和风格
		}
	}

	/**
	 * Fills the user spinner with account names from AccountDAO, then restores the remember and
	 * auto-login states. When both are ON, auto-login starts. It also looks up et_user, which
	 * LoginConnect and StartMyhome depend on.
	 */
	private void ShowSpinner() {
		et_user = (EditText) findViewById(R.id.login_et_user);
		spuser = (Spinner) findViewById(R.id.loginuser);
		AccountDAO accountdao = new AccountDAO(this);
		List<Tb_account> listaccount = accountdao.getScrolldata();
		if (listaccount != null) {
			String[] strInfo = new String[listaccount.size()];
			int i = 0;
			for (Tb_account tb_account : listaccount) {
				strInfo[i] = tb_account.getName();
				i++;
			}
			ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, strInfo);
			spuser.setAdapter(stringarray);
		}
		accountdao.closedb();
		spuser.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position,
					long arg3) {
				// The first callback, which a Spinner reports when it is first shown, is ignored
				// so that restored credentials are not replaced by the first account name.
				if(showsp==0)
				{
					showsp=1;
				}
				else
				{
					et_user.setText(parent.getItemAtPosition(position).toString());
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	
	
		String st = getPreferences().get("remember");
		if (st.equals("ON")) {
			iv_remember.setTag("ON");
			iv_remember.setBackgroundResource(R.drawable.checkon);
			et_user.setText(getPreferences().get("lastuser"));
			et_psw.setText(getPreferences().get("lastpsw"));
			Log.i("re", et_user.getText().toString());
		} else
			iv_remember.setTag("OFF");

		// Auto-login only starts when the saved password was remembered as well, because
		// LoginConnect rejects an empty password.
		st = getPreferences().get("autologin");
		if (st.equals("ON")) {
			iv_autologin.setTag("ON");
			iv_autologin.setBackgroundResource(R.drawable.checkon);
			String isr=getPreferences().get("remember");
			if(isr.equals("ON"))//只有记住登录才能自动登录
			{
				new Thread(autologin).start();
			}
		} else
			iv_autologin.setTag("OFF");

	}

	/**
	 * Rebuilt each time a host is discovered, from slots 0 to findaccount-1 of hostinfo, so the
	 * spinner always lists every host found by the current search.
	 */
	private void ShowID() {
		spid = (Spinner) findViewById(R.id.loginid);
		String[] strInfo = new String[findaccount];
		for (int i = 0; i < findaccount; i++) {
			strInfo[i] = hostinfo.id[i];
		}
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, strInfo);
		spid.setAdapter(stringarray);

		spid.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int position,
					long arg3) {
				// Ignores selections until the search button has been pressed, so setting the
				// adapter alone does not overwrite the fields.
				if (searchpress == 0)
					return;
				nowid = parent.getItemAtPosition(position).toString();
				for (int i = 0; i < findaccount; i++) // 遍历所有主机
				{
					// The first host whose ID matches fills the fields and the server pair. The
					// new pair only becomes active after the set button is pressed or the radio
					// group is changed.
					if (hostinfo.id[i].equals(nowid)) {
						et_id.setText(hostinfo.id[i]);
						et_ip.setText(hostinfo.ip[i]);
						et_port.setText(hostinfo.port[i]);
						et_remark.setText(hostinfo.remark[i]);
						tempsa = hostinfo.Aserver[i];
						tempsb = hostinfo.Bserver[i];
						return;
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Every key gets a default, for example "0" for Landscape, AB and the versions, so the
	 * Integer.valueOf calls in onCreate parse a real number when nothing has been stored.
	 */
	public Map<String, String> getPreferences() {
		Map<String, String> params = new HashMap<String, String>();
		SharedPreferences preferences = getSharedPreferences("smarthome", MODE_PRIVATE);
		params.put("LanIP", preferences.getString("LanIP", ""));
		params.put("LanPort", preferences.getString("LanPort", ""));
		params.put("Fristload", preferences.getString("Fristload", ""));
		params.put("remember", preferences.getString("remember", "OFF"));
		params.put("autologin", preferences.getString("autologin", "OFF"));
		params.put("Landscape", preferences.getString("Landscape", "0"));
		params.put("lastuser", preferences.getString("lastuser", ""));
		params.put("lastpsw", preferences.getString("lastpsw", ""));
		params.put("HostID", preferences.getString("HostID", ""));
		params.put("ServiceA",
				preferences.getString("ServiceA", "203.0.113.10"));
		params.put("ServiceB",
				preferences.getString("ServiceB", "203.0.113.11"));
		params.put("AB", preferences.getString("AB", "0"));
		params.put("title", preferences.getString("title", ""));
		params.put("ispad", preferences.getString("ispad", "0"));
		// Keys ver0 to ver4 match the slots 0 to 4 that UpdatetoDB saves after a sync.
		for (int i = 0; i <= 4; i++)
			params.put("ver" + i, preferences.getString("ver" + i, "0"));
		return params;
	}
	public String getPreference2(String key)
	{
		SharedPreferences preferences = getSharedPreferences("smarthome", MODE_PRIVATE);
		return preferences.getString(key,"");
	}

	/**
	 * Sync state shared between the TCP thread and UpdatetoDB. UpdataIndex picks the data-set
	 * slot, BAbuffer gathers its chunks, UpdataStr holds the finished text per slot, UpVer holds
	 * the announced versions, and tcp turns 1 after NEWEST.
	 */
	private int UpdataIndex;
	private String[] UpdataStr = new String[5];
	private ByteArrayBuffer BAbuffer = new ByteArrayBuffer(0);
	private int[] UpVer = new int[5];
	private int tcp = 0;

	/**
	 * Connects to the LAN host on port 28888, sends the local versions, then serves the host's
	 * update dialogue. It ends either on NEWEST, which writes the database and opens MainActivity,
	 * or on disconnect, which clears ISini so a later login retries.
	 */
	private void Inisocket() {
		new Thread() {
			byte[] buffer = new byte[4096];
			int temp;
			String recstr;

			@Override
			public void run() {
				try {
					socket = new Socket(SystemValue.LanIP, 28888);
					in = socket.getInputStream();
					out = socket.getOutputStream();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (socket != null) {
					Log.i("tcp", "连接状态" + SystemValue.LanIP + socket.isConnected());
					// Each version is zero-padded to five digits, for example Aver 12 with the
					// others 0 gives "UPDATE/A00012*S00000*T00000*L00000*C00000".
					String upstr = "UPDATE/A"
							+ String.format("%05d", SystemValue.Aver) + "*S"
							+ String.format("%05d", SystemValue.Sver) + "*T"
							+ String.format("%05d", SystemValue.Tver) + "*L"
							+ String.format("%05d", SystemValue.Lver) + "*C"
							+ String.format("%05d", SystemValue.Cver);
					// A forced update reports every version as zero so the host resends all five
					// data sets.
					if(SystemValue.ForceUpdate)
					{
						upstr="UPDATE/A"
								+ String.format("%05d", 0) + "*S"
								+ String.format("%05d", 0) + "*T"
								+ String.format("%05d", 0) + "*L"
								+ String.format("%05d", 0) + "*C"
								+ String.format("%05d", 0);;
					}
					Log.i("tcp", upstr);
					try {
						out.write(upstr.getBytes());
						out.flush();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					while (tcp == 0) {
						if (socket.isConnected()) {
							try {
								// Each read is handled as one message, so the checks below assume
								// the host sends one command or chunk per read.
								while ((temp = in.read(buffer)) != -1) {
									String result = new String(buffer, 0, temp,
											"gb2312");
									// Ends the dialogue: stored data sets are written to the
									// database, then the socket is closed and the main screen
									// opened from this thread.
									if (result.equals("NEWEST")) {
										UpdatetoDB();
										tcp = 1;
										socket.close();
										StartMyhome();
									}
									// A chunk whose first three bytes are each 17 is acknowledged
									// with "OK", and its payload from the fourth byte on is
									// appended to BAbuffer.
									if (buffer[0] == 17 && buffer[1] == 17
											&& buffer[2] == 17) {
										out.write("OK".getBytes());
										out.flush();
										BAbuffer.append(buffer, 3, temp - 3);
									}
									// Acknowledges the end of a data set and decodes the gathered
									// bytes as GB2312 into the current slot, then empties the
									// buffer for the next one.
									if (result.equals("UPDATE_FINISH")) {
										out.write("UPDATE_GOOD".getBytes());
										out.flush();
										UpdataStr[UpdataIndex] = new String(
												BAbuffer.buffer(), "gb2312")
												.trim();
										BAbuffer.setLength(0);
										Log.i("socket", UpdataStr[UpdataIndex]);
									}
									// A header names the data set by letter, followed by its
									// version. For example "UPDATE*T00005" selects slot 2, stores
									// version 5 and answers "READY*2".
									if (result.contains("UPDATE*")) {
										Log.i("tcp", result);
										BAbuffer = new ByteArrayBuffer(0);
										String[] sp = result.split("\\*");
										if (sp[1].contains("A")) {
											UpdataIndex = 0;
											UpVer[0] = Integer.valueOf(sp[1]
													.substring(1).trim());
											out.write("READY*0".getBytes());
											out.flush();
										}
										if (sp[1].contains("S")) {
											UpdataIndex = 1;
											UpVer[1] = Integer.valueOf(sp[1]
													.substring(1).trim());
											out.write("READY*1".getBytes());
											out.flush();
										}
										if (sp[1].contains("T")) {
											UpdataIndex = 2;
											UpVer[2] = Integer.valueOf(sp[1]
													.substring(1).trim());
											out.write("READY*2".getBytes());
											out.flush();
										}
										if (sp[1].contains("L")) {
											UpdataIndex = 3;
											UpVer[3] = Integer.valueOf(sp[1]
													.substring(1).trim());
											out.write("READY*3".getBytes());
											out.flush();
										}
										if (sp[1].contains("C")) {
											UpdataIndex = 4;
											UpVer[4] = Integer.valueOf(sp[1]
													.substring(1).trim());
											out.write("READY*4".getBytes());
											out.flush();
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (tcp == 0) {// 未收到NEWEST连接已断开：关闭，下次登录重新同步
								try {
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								ISini = 0;
								break;
							}
						}
					}
				} else
					ISini = 0;// 连接失败，下次登录重新同步
			}

		}.start();
	}

	/**
	 * Visits slots 0 to 4. Only slots filled during this sync are written, and each such slot
	 * saves its version before its tables are replaced.
	 */
	private void UpdatetoDB() {
		for (int i = 0; i < 5; i++) {
			if (UpdataStr[i] != null) {
				save("ver" + i, String.valueOf(UpVer[i]));
				switch (i) {
				// Slot A holds several "@" sections: 0 floors, 1 rooms, 2 devices, 3 actions, 4
				// cameras, 6 status rows and 7 the host list. Sections 4, 6 and 7 are optional.
				case 0:
					// 解析内容 楼层@房间@设备@动作@摄像头@...@状态@主机列表
					String[] sp2 = UpdataStr[i].split("@");
					// [楼层数据]
					FloorDAO floordao = new FloorDAO(this);
					floordao.detele(0);
					String[] sp1 = sp2[0].split("#");
					for (int j = 0; j < sp1.length; j++) {
						String[] sp = sp1[j].split("\\*");
						Tb_floor tb_floor = new Tb_floor(
								Integer.valueOf(sp[0]), sp[1]);
						floordao.Add(tb_floor);
					}
					floordao.closedb();

					//房间排序说明，在此读取DIY房间名，添加后再覆盖
					RoomDAO roomdao = new RoomDAO(this);
					// Room custom names survive the resync. They are read by room ID before the
					// delete and put back on matching rooms, so for example a room with ID 5 that
					// was named "Study" keeps that name, while new rooms get "N".
					int ri=0;
					List<Tb_room> listroom = roomdao.getScrolldata(0);
					String[]diys = new String[listroom.size()];
					int[]Rid=new int[listroom.size()];
					for (Tb_room tb_room : listroom) 
					{
						Rid[ri] = tb_room.getID();
						diys[ri] = tb_room.getdiyName();
						ri++;
					}
					roomdao.detele(0);
					//房间添加
					sp1 = sp2[1].split("#");
					for (int j = 0; j < sp1.length; j++) 
					{
						String[] sp = sp1[j].split("\\*");
						String diyname="N";
						for(int k=0;k<ri;k++)
						{
							if(Rid[k]==Integer.valueOf(sp[0]))
							{
								diyname=diys[k];
								break;
							}
						}
						Tb_room tb_room = new Tb_room(Integer.valueOf(sp[0]),Integer.valueOf(sp[1]), sp[2], sp[3],diyname);
						roomdao.Add(tb_room);
					}
					roomdao.closedb();

					// 设备
					DeviceDAO devicedao = new DeviceDAO(this);
					devicedao.detele(0);
					sp1 = sp2[2].split("#");
					for (int j = 0; j < sp1.length; j++) {
						String[] sp = sp1[j].split("\\*");
						int sort;
						// A fifth field sets the device's sort order. Without it, the device's
						// position in the list is used.
						if(sp.length>4)
						{
							sort = Integer.valueOf(sp[4]);
						}
						else
						{
							sort = j;
						}
						Tb_device tb_device = new Tb_device(
								Integer.valueOf(sp[0]),
								Integer.valueOf(sp[1]), sp[2], sp[3],sort);
						devicedao.Add(tb_device);
					}
					devicedao.closedb();

					// 动作
					ActionDAO actiondao = new ActionDAO(this);
					actiondao.detele(0);
					sp1 = sp2[3].split("#");
					for (int j = 0; j < sp1.length; j++) {
						String[] sp = sp1[j].split("\\*");
						// Every action record must carry 19 "*"-separated fields in this exact
						// order.
						Tb_action tb_action = new Tb_action(
								Integer.valueOf(sp[0]),
								Integer.valueOf(sp[1]), sp[2],
								Integer.valueOf(sp[3]),
								Integer.valueOf(sp[4]),
								Integer.valueOf(sp[5]),
								Integer.valueOf(sp[6]), sp[7],
								Integer.valueOf(sp[8]),
								Integer.valueOf(sp[9]), sp[10], sp[11], sp[12],
								sp[13], sp[14], Integer.valueOf(sp[15]),
								Integer.valueOf(sp[16]),
								Integer.valueOf(sp[17]),
								Integer.valueOf(sp[18]));
						actiondao.Add(tb_action);
						Log.i("smart", sp[0]);
					}
					actiondao.closedb();

					// 摄像头 
					CameraDAO cameradao = new CameraDAO(this);
					cameradao.deteleAll(0);
					// Camera records are read only when section 4 is present, and entries without
					// a "*" are skipped.
					if(sp2.length>4)
					{
						sp1 = sp2[4].split("#");
						for(int j = 0; j < sp1.length; j++) {
							if(sp1[j].contains("*"))
							{
								String[] sp = sp1[j].split("\\*");
								Tb_camera tb_camera = new Tb_camera(
										Integer.valueOf(sp[0]), sp[1],sp[2],sp[3],sp[4]);
								cameradao.Add(tb_camera);
							}
						}
					}
					cameradao.closedb();
					//状态存储
					if(sp2.length>6)
					{
						// Status rows go straight into the Fedback485 table through SQL. Every row
						// except _id '0' is cleared first, then each record's seven fields are
						// inserted.
						helper=new DBOpenHelper(this);
						db= helper.getWritableDatabase();
						db.execSQL("delete from Fedback485 where _id <>'0'");	
						sp1 = sp2[6].split("#");
						Log.d("长度", "长" + sp2[6]);
						for(int j = 0; j < sp1.length; j++) {
							if (sp1[j].contains("*")) {
								String[] sp = sp1[j].split("\\*");
								db.execSQL("insert into Fedback485 (_id,"+
										  "data,"+
										  "content,"+
										  "type,"+
										  "linkid,"+
										  "formula,"+
										  "temp) values (?,?,?,?,?,?,?)",
          new Object[] {Integer.valueOf(sp[0]),sp[1],sp[2],sp[3],sp[4],sp[5],sp[6]});
							}
						}
						db.close();
					}
					if(sp2.length>7)
					{
						save("hoststr",sp2[7]);
						Log.i("sp7",sp2[7]);
					}
					break;
					
				case 1:
					// 场景者模式
					SenceDAO sencedao = new SenceDAO(this);
					// Each slot's table is emptied before its records are added, and pieces
					// without a "*" are skipped.
					sencedao.deteleAll(0);
					sp1 = UpdataStr[i].split("#");
					for (int j = 0; j < sp1.length; j++) {
						if (sp1[j].contains("*")) {
							String[] sp = sp1[j].split("\\*");							
							Tb_sence tb_sence = new Tb_sence(Integer.valueOf(sp[0]),sp[1],Double.valueOf(sp[2]), sp[3],sp[4],Integer.valueOf(sp[5]));
							sencedao.Add(tb_sence);
						}
					}

					sencedao.closedb();
					break;
				case 2:
					// 定时者模式
					TimerDAO timerdao = new TimerDAO(this);
					timerdao.deteleAll(0);
					sp1 = UpdataStr[i].split("#");
					for (int j = 0; j < sp1.length; j++) {
						if (sp1[j].contains("*")) {
							String[] sp = sp1[j].split("\\*");
							Tb_timer tb_timer = new Tb_timer(
									Integer.valueOf(sp[0]),
									sp[1],
									sp[2],
									Integer.valueOf(sp[3]),
									sp[4]);
							timerdao.Add(tb_timer);
						}
					}
					timerdao.closedb();
					break;
				case 3:
					// 联动者模式
					LinkageDAO linkagedao = new LinkageDAO(this);
					linkagedao.deteleAll(0);
					sp1 = UpdataStr[i].split("#");
					for (int j = 0; j < sp1.length; j++) {
						if (sp1[j].contains("*")) {
							String[] sp = sp1[j].split("\\*");
							Tb_linkage tb_linkage = new Tb_linkage(
									Integer.valueOf(sp[0]),
									Integer.valueOf(sp[1]), sp[2],
									Integer.valueOf(sp[3]), sp[4],
									Integer.valueOf(sp[5]), sp[6]);
							linkagedao.Add(tb_linkage);
						}
					}
					linkagedao.closedb();
					break;
				case 4:
					// 账号者模式
					AccountDAO accountdao = new AccountDAO(this);
					accountdao.deteleAll(0);
					sp1 = UpdataStr[i].split("#");
					for (int j = 0; j < sp1.length; j++) {
						if (sp1[j].contains("*")) {
							String[] sp = sp1[j].split("\\*");
							// Accounts are built from fields 4, 5, 6 and 3 of each record, plus an
							// optional seventh field that defaults to an empty string.
							String S6 = "";
							if (sp.length > 6)
								S6 = sp[6];
							Tb_account tb_account = new Tb_account(
									Integer.valueOf(sp[3]), sp[4], sp[5],
									Integer.valueOf(sp[2]), S6);
							accountdao.Add(tb_account);
						}
					}
					accountdao.closedb();
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {//转屏监听
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{//侦听窗口是否获取到焦点
		super.onWindowFocusChanged(hasFocus);
		// Waits for the first focus gain so the activity's window is in place before the popup is
		// attached to logintab1. hasshow keeps later focus changes from reopening it.
		if(hasFocus&&hasshow==0)
		{
			if(SystemValue.isHosts.equals("1"))
			{
				showHosts();
			}
			hasshow=1;
		}
	}
	/**
	 * Parallel arrays that hold one discovered host per index, written by the hander at slot
	 * findaccount and read by ShowID.
	 */
	class HostInfoAB {
		String[] id;
		String[] ip;
		String[] port;
		String[] remark;
		String[] Aserver;
		String[] Bserver;
	}
}

/*
 * Keeps a UDP link between the app and a home controller, either sent directly to a LAN host or
 * relayed through one of two cloud servers (SystemValue.SIPA/SIPB) on port 8621. Each start
 * command loads settings, opens a receive thread bound to port 6003 and calls ConnectHost, which
 * probes the cloud over mobile data or the LAN host plus cloud over Wi-Fi. Replies parsed on the
 * receive thread set SystemValue.MIP/MPORT and start the Timer1 heartbeat, while AutoCheckNetWork
 * polls every 3 s and reconnects after a network change or missed replies. Counters such as exit,
 * tinv, loginok, sg and NoReturn, plus static SystemValue fields, are read and written by several
 * threads. Other components send data through "action.senddata" broadcasts; received packets go
 * out as broadcasts and through the static Maininterface callback.
 */
package cn.elvivik.smart.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import cn.elvivik.smart.dao.AccountDAO;
import cn.elvivik.smart.dao.LinkageDAO;
import cn.elvivik.smart.dao.Tb_account;
import cn.elvivik.smart.dao.TimerDAO;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UdpService extends Service {
	private String IP, Sendstr;
	private int Port;
	/**
	 * exit==1 keeps the receive loop and sends alive; t1 turns 0 once Timer1 has run; tinv is the
	 * Timer1 period, 1000 ms until a reply confirms the link and TIMER_HEART after; loginok goes 0
	 * (none), 1 (account sent after hello), 2 (LAN confirmed); sg is 1 while cloud probing runs;
	 * sgcon and wificon count probe rounds.
	 */
	private int exit = 1, t1 = 1, tinv = 1000, failcount = 0, JO = 0, loginok = 0,
			sg = 1, sgcon = 0, wificon = 0;
	private DatagramSocket udpsocket;
	/**
	 * WIFICON_MAX caps wifiTimer rounds at 8; TIMER_HEART is the 30 s heartbeat period.
	 */
	private static int WIFICON_MAX = 8, TIMER_HEART = 30000;
	/**
	 * Static, so setMaininterface works before the service exists; it holds one listener, and a
	 * later call replaces the earlier one.
	 */
	private static Maininterface maininterface;
	/**
	 * NowSIP is the cloud server address that last sent a valid LT frame and is the relay target
	 * in SendUdpdata.
	 */
	private String NowSIP = "", lastHostid = "";
	private Thread thread1;
	private PowerManager.WakeLock mWakeLock;
	private String mobilestate = "", wifistate = "", AccountPsw = "";
	private int AlarmID = 11;
	private boolean canhello = false, ProofReturn = false;

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("smart", "udp服务绑定");
		return new UdpBinder();
	}

	/**
	 * A partial wake lock keeps the CPU running so the receive thread and timers go on with the
	 * screen off; it is created only once until releaseWakeLock clears it.
	 */
	private void acquireWakeLock() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE, "");
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}
	}

	private void releaseWakeLock() {
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started once per service creation, whereas the receive thread is started on each start
		// command.
		new Thread(AutoCheckNetWork).start();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// 取回已存的密码
		AccountDAO accountdao = new AccountDAO(this);
		Tb_account account = new Tb_account();
		account = accountdao.find(1);
		accountdao.closedb();
		if (account != null) {
			// The stored password is passed through SystemValue.Encryp and later sent inside every
			// LT*CONNECT probe.
			AccountPsw = SystemValue.Encryp(account.getPassword(), 4);
		}
		// getPreferences yields "" when no port is stored, so the default 8888 is used and the
		// user is told nothing is configured.
		String strtemp = getPreferences().get("LanPort");
		if (!strtemp.equals("")) {
			SystemValue.LanPort = Integer.valueOf(strtemp);
		} else {
			SystemValue.LanPort = 8888;
			if ((null != this)) {
				Toast.makeText(this, "未设置IP和端口", 1000).show();
			}
		}
		// 建立socket
		exit = 1;
		if (udpsocket != null) {
			udpsocket.close();
			udpsocket = null;
		}
		new Thread(Recevie).start();
		acquireWakeLock();
		// 开始登陆
		if (SystemValue.LoginStart == 0) {
			ConnectHost();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.senddata");
		// 只接收本应用的广播（API 33 起）
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(bcr, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(bcr, filter);
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	@Override
	public void onDestroy() {// 关闭服务
		// t1 is 0 only after Timer1 has run, so only then can callbacks be queued.
		if (t1 == 0) {
			handler.removeCallbacks(Timer1);
		}
		// exit=0 stops the receive loop and any send; atuonet=0 stops AutoCheckNetWork within one
		// 3 s sleep.
		exit = 0;
		atuonet = 0;
		unregisterReceiver(bcr);
		if (udpsocket != null) {
			udpsocket.close();
		}
		releaseWakeLock();
		Log.i("smart", "closeservice");
		super.onDestroy();
	}

	class UdpBinder extends Binder {
		public UdpService getService() {
			return UdpService.this;
		}
	}

	public void SendUdpdata(String data, String SendIP, int SendPort) {
		String Sendstr, IP;// 局部变量，并发发送互不覆盖
		int Port;
		if (SystemValue.ConnectMode == 0) { // 直连
			Sendstr = data;
			IP = SendIP;
			Port = SendPort;
		} else { // 让服务器转发
			Sendstr = "T*" + data + "*" + SystemValue.MIP + "*"
					+ SystemValue.MPORT + "*" + SystemValue.HostID + "*T";
			IP = NowSIP;
			Port = 8621;
		}
		new Thread(new Sendable(Sendstr, IP, Port)).start();
	}

	Runnable Recevie = new Runnable() {
		// The 1024-byte buffer is reused for every packet, so longer datagrams are cut to 1024
		// bytes.
		byte data[] = new byte[1024];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		String receive;

		public void run() {
			DatagramSocket mysocket = null;// 服务重新启动后，旧线程随旧socket结束
			try {
				// Binds the fixed local port 6003; if binding fails, exit=0 ends this loop and
				// blocks all sends.
				udpsocket = mysocket = new DatagramSocket(6003);
				Log.i("udptest", "完成绑定");
			} catch (SocketException e1) {
				e1.printStackTrace();
				exit = 0;
			}
			while (exit == 1 && udpsocket == mysocket) {
				if (udpsocket != null) {
					try {
						// 在接收到信息之前将一直停留在此处（阻塞）
						NoReturn = 0;
						packet = new DatagramPacket(data, data.length);
						udpsocket.receive(packet);

						receive = new String(packet.getData(), 0,
								packet.getLength(), "gb2312").trim();
						// Every packet reaches the Maininterface listener raw, before any
						// filtering below.
						ReceiveData(receive);
						if (packet.getAddress() != null) {
							// InetAddress.toString puts a "/" before the address when no host name
							// is set; substring(1) strips it.
							String ip = packet.getAddress().toString()
									.substring(1);
							int port = packet.getPort();
							Log.d("receivetest", receive + " "
									+ packet.getAddress().toString().substring(1)
									+ " " + packet.getPort());
							// 数据分段，*是分隔符
							String[] sp = receive.split("\\*");
							// Packets containing "SA_" skip all handling below; the listener has
							// already received them.
							if (!receive.contains("SA_")) {
								if (sp.length > 1) {
									if (sp[0].equals("LT")
											&& sp[sp.length - 1].equals("LT")
											&& (ip.equals(InetAddress.getByName(SystemValue.SIPA).getHostAddress())
											|| ip.equals(InetAddress.getByName(SystemValue.SIPB).getHostAddress()))) {// 只认云端服务器
										NowSIP = ip;
										// Skipped once on LAN so a LAN address is not overwritten
										// by the cloud's answer.
										if (sp[1].equals("HOST")
												&& SystemValue.isLan == 0) {
											SystemValue.MIP = sp[2];
											SystemValue.MPORT = Integer
													.valueOf(sp[3]);
											tinv = 1000;
											failcount = 0;
											sg = 0;
											if (thread1 == null) {
												thread1 = new Thread(Timer1);
												thread1.start();
											}
										}
									}
								}

								// A LAN host answered: traffic switches to LanIP/LanPort, Wi-Fi
								// probing stops (callbacks removed, wificon at max) and the
								// heartbeat slows to 30 s.
								if (receive.contains("LA/")) {
									SystemValue.MIP = SystemValue.LanIP;
									SystemValue.MPORT = SystemValue.LanPort;
									SystemValue.isLan = 1;
									wifihander.removeCallbacks(wifiTimer);
									wificon = WIFICON_MAX;
									tinv = TIMER_HEART;
									// 处理版本信息
									if (loginok == 0) {
										String[] spLA = receive.trim()
												.split("/");
										loginok = 2;
										// A stored "yes" zeroes Sver or Tver so the version sum
										// differs from the host's and an update is flagged; the
										// flag is then cleared.
										if (getPreferences().get("SenceUpdate")
												.equals("yes")) {
											SystemValue.Sver = 0;
											save("SenceUpdate", "no");
										}
										if (getPreferences().get("TimerUpdate")
												.equals("yes")) {
											SystemValue.Tver = 0;
											save("TimerUpdate", "no");
										}
										int vers = SystemValue.Aver
												+ SystemValue.Sver
												+ SystemValue.Tver
												+ SystemValue.Lver
												+ SystemValue.Cver;
										Log.i("ver", "求和" + vers);
										// Reply form is LA/<sum>/<hostid>; e.g. Aver 3, Sver 2,
										// others 0 gives vers 5: "LA/5/h1" with lastHostid h1
										// needs no update, "LA/6/h1" needs one, and another host
										// id also forces it.
										if (spLA[2].equals(SystemValue.lastHostid)) {// 此主机更新过
											if (Integer.valueOf(spLA[1]) == vers) {// 已经是最新的
												SystemValue.Needupdate = false;
											} else
												SystemValue.Needupdate = true;
										} else {
											SystemValue.Needupdate = true;
											SystemValue.ForceUpdate = true;
										}
										SendUdpdata("ACCOUNT_"
												+ SystemValue.encryp_user + "_"
												+ SystemValue.encryp_psw,
												SystemValue.MIP,
												SystemValue.MPORT);
										if (thread1 == null) {
											thread1 = new Thread(Timer1);
											thread1.start();
										}
									}
									// The hello path already sent the account, so LA only
									// completes the login.
									if (loginok == 1) {
										loginok = 2;
									}
								}
								// Accepted only from the current peer: MIP in direct mode, NowSIP
								// when relayed; "wlan" counts only while not on LAN.
								if ((receive.equals("hello")
										|| (receive.equals("wlan") && SystemValue.isLan == 0))
										&& ip.equals(SystemValue.ConnectMode == 0 ? SystemValue.MIP : NowSIP)) {// 只认正在连接的主机
									canhello = true;
									// In direct mode the sender's address and port become the
									// target, following whatever port the reply came from.
									if (SystemValue.ConnectMode == 0) {
										SystemValue.MIP = ip;
										SystemValue.MPORT = port;
									}
									tinv = TIMER_HEART;
									// The account is sent once per connect; TimerProof resends it
									// after 2 s unless a PROOF reply has arrived.
									if (loginok == 0) {
										loginok = 1;// 确认连接到服务器，发送用户信息给服务器
										SendUdpdata(
												"ACCOUNT_"
														+ SystemValue.encryp_user
														+ "_"
														+ SystemValue.encryp_psw,
												SystemValue.MIP,
												SystemValue.MPORT);
										handler.postDelayed(TimerProof, 2000);
									}
								}
								if (receive.contains("PROOF")) {
									ProofReturn = true;

								}
								if (receive.contains("GET_UNIXTIME")) {
									SendUdpdata(UnixTime(), SystemValue.MIP,
											SystemValue.MPORT);
								}
								// 报警跳转页面
								if (receive.contains("ALARM")) {
									AlarmNotify(R.drawable.icon,
											receive.substring(6));
									playmedia();
								}
								// 激活定时器开关状态
								if (receive.contains("ST_")) {
									String[] spt = receive.split("_");
									if (spt.length == 3) {
										TimerDAO timerdao = new TimerDAO(
												UdpService.this);
										timerdao.updateonof(
												Integer.valueOf(spt[1]),
												spt[2].substring(1));
										timerdao.closedb();
									}
								}
								// 激活联动开关状态
								if (receive.contains("SL_")) {
									String[] spt = receive.split("_");
									if (spt.length == 3) {
										LinkageDAO dao = new LinkageDAO(
												UdpService.this);
										dao.updateonof(Integer.valueOf(spt[1]),
												spt[2].substring(1));

										dao.closedb();
									}
								}
								// 联动的返回，需要交给页面显示
								if (receive.contains("AF")) {
									Intent intent = new Intent(
											"cn.elvivik.linkage");
									intent.putExtra("data", receive);
									sendBroadcast(intent);
								}
								if (receive.contains("TIMES_")) {
									Intent intent = new Intent("cn.elvivik.timer");
									intent.putExtra("data", receive);
									sendBroadcast(intent);
								}
								// 转给主页面（除特殊情况）以及广播
								if (receive.contains("SWS_")) {
									Intent intent = new Intent(
											"action.mainshow");
									intent.putExtra("data", receive);
									sendBroadcast(intent);
									if (SystemValue.CameraShow) {
										intent = new Intent("drop");
										intent.putExtra("data", "SWS");
										sendBroadcast(intent);
									}

								}
								if (receive.contains("HS_")) {
									Intent intent = new Intent(
											"action.mainshow");
									intent.putExtra("data", receive);
									sendBroadcast(intent);
									if (SystemValue.CameraShow) {
										intent = new Intent("drop");
										intent.putExtra("data", "SWS");
										sendBroadcast(intent);
									}

								}
								if (receive.contains("LOCK_")) {
									Intent intent = new Intent(
											"action.mainshow");
									intent.putExtra("data", receive);
									sendBroadcast(intent);
								}
								if (receive.contains("S485_")) {
									if (!receive.equals("S485_BAD")) {
										Intent intent = new Intent(
												"action.mainshow");
										intent.putExtra("data", receive);
										sendBroadcast(intent);
									}
								}
								if (receive.contains("T433_")) {
									if (!receive.equals("T433_BAD")) {
										Intent intent = new Intent(
												"action.mainshow");
										intent.putExtra("data", receive);
										sendBroadcast(intent);
									}
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	// 每次发送带上自己的数据，连续发送时不会被后一次覆盖
	class Sendable implements Runnable {
		private String Sendstr, IP;
		private int Port;

		Sendable(String Sendstr, String IP, int Port) {
			this.Sendstr = Sendstr;
			this.IP = IP;
			this.Port = Port;
		}

		public void run() {
			try {
				// Encoded as GB2312 to match the receive side; the packet is silently dropped when
				// exit is 0 or no socket is open.
				byte senddata[] = Sendstr.getBytes("gb2312");
				InetAddress ipaddress = InetAddress.getByName(IP);
				DatagramPacket packet = new DatagramPacket(senddata,
						senddata.length, ipaddress, Port);
				if (exit == 1) {
					if (udpsocket != null) {
						udpsocket.send(packet);
						Log.i("sendtest", IP + " " + Port);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	public interface Maininterface {
		void UdpReceive(String data);
	}

	/**
	 * Created with the service, so its posted runnables run on the main thread's looper.
	 */
	Handler handler = new Handler();
	/**
	 * While tinv is 1000 each tick counts a failure: at 3 the link switches to relay mode, at 8 it
	 * slows to 30 s and reports "登录失败"; after confirmation NoReturn rises by one per tick up to 51
	 * once a hello was seen, so three silent 30 s heartbeats trigger a reconnect.
	 */
	Runnable Timer1 = new Runnable() {
		public void run() {
			t1 = 0;
			if (tinv == 1000) {
				failcount++;

				if (failcount >= 3)
					SystemValue.ConnectMode = 1;// 大于3次失败说明要经过转发
				if (failcount >= 8) {// 大于8次失败说明用户没输或是密码已改变
					tinv = TIMER_HEART;
					ReceiveData("登录失败");
				}
			} else {
				if ((NoReturn <= 50) && canhello) {
					NoReturn++;
				}
			}
			if (SystemValue.isLan == 0)// 如果目前是wifi，高频发送wlan
				SendUdpdata("wlan", SystemValue.MIP, SystemValue.MPORT);
			else
				SendUdpdata("lan", SystemValue.LanIP, SystemValue.LanPort);
			handler.postDelayed(Timer1, tinv);
		}
	};
	/**
	 * One-shot account resend scheduled 2 s after the first hello.
	 */
	Runnable TimerProof = new Runnable() {
		public void run() {
			Log.v("prooff", "proof");
			if (!ProofReturn)
				SendUdpdata(
						"ACCOUNT_" + SystemValue.encryp_user + "_"
								+ SystemValue.encryp_psw, SystemValue.MIP,
						SystemValue.MPORT);
		}
	};

	public static void setMaininterface(Maininterface face) {
		maininterface = face;
	}

	private void ReceiveData(String data) {
		if (maininterface != null) {
			maininterface.UdpReceive(data);
		}
	}

	/**
	 * Cancels the heartbeat and clears thread1 so the next HOST or LA reply starts a fresh Timer1,
	 * resets to direct non-LAN mode with sg=1, then probes the cloud if mobile data is connected,
	 * else Wi-Fi, else reports no network.
	 */
	public void ConnectHost() {
		if (t1 == 0) {
			handler.removeCallbacks(Timer1);
			thread1 = null;
		}
		checkNetworkInfo();
		loginok = 0;
		SystemValue.ConnectMode = 0;
		SystemValue.isLan = 0;
		sg = 1;
		failcount = 0;
		SystemValue.LanIP = getPreferences().get("LanIP");
		SystemValue.HostID = getPreferences().get("HostID");
		String strtemp = getPreferences().get("LanPort");
		if (!strtemp.equals("")) {
			SystemValue.LanPort = Integer.valueOf(strtemp);

		}
		if (mobilestate.equals("CONNECTED")) {
			sgcon = 0;
			SendUdpdata("LT*CONNECT*" + SystemValue.HostID + "*" + AccountPsw
					+ "*LT", SystemValue.SIPA, 8621);
			new Thread(SGTimer).start();
		} else if (wifistate.equals("CONNECTED")) {
			wificon = 0;
			wifihander.post(wifiTimer);
		}else{
			ReceiveData("您的网络连接没有打开");
		}
	}

	/**
	 * Shows msg.obj as a toast; it also carries wifiTimer, so that runs on the main thread.
	 */
	Handler wifihander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String rec = (String) msg.obj;
			Toast.makeText(UdpService.this, rec, 1000).show();
			super.handleMessage(msg);
		}
	};
	/**
	 * Each round sends LANCONNECT in direct mode, waits 500 ms, then, if neither LAN nor cloud has
	 * answered, probes SIPA for rounds 0-3 and SIPB for 4-7, repeating every 800 ms; in relay mode
	 * wificon jumps to 8 so only one round runs.
	 */
	Runnable wifiTimer = new Runnable() {
		public void run() {

			try {
				 
					SystemValue.isLan = 0;
					if (SystemValue.ConnectMode == 0) { // 直连模式
						UdpService.this.SendUdpdata("LANCONNECT",
								SystemValue.LanIP, SystemValue.LanPort);
					} else {
						wificon = WIFICON_MAX;
					}

				
					Thread.sleep(500);
				
				if (sg == 1 && SystemValue.isLan == 0) {
					if (wificon < 4) {
						UdpService.this.SendUdpdata("LT*CONNECT*"
								+ SystemValue.HostID + "*" + AccountPsw
								+ "*LT", SystemValue.SIPA,
								8621);
					} else {
						UdpService.this.SendUdpdata("LT*CONNECT*"
								+ SystemValue.HostID + "*" + AccountPsw
								+ "*LT", SystemValue.SIPB,
								8621);
					}
				}
				wificon++;
				if (wificon < WIFICON_MAX) {
					wifihander.postDelayed(wifiTimer, 800);
				} else if (sg == 1 && SystemValue.isLan == 0) {

					ReceiveData("网络出错");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

	};

	/**
	 * Probes every 1.5 s while sg is 1: sgcon 0-3 go to SIPA, 4-6 to SIPB, and at 7 probing stops
	 * with "网络出错"; a HOST reply ends it early by clearing sg.
	 */
	Runnable SGTimer = new Runnable() {
		public void run() {
			while (sg == 1) {
				try {
					Thread.sleep(1500);
					if (sg == 1) {
						if (sgcon < 4) {
							UdpService.this.SendUdpdata("LT*CONNECT*"
									+ SystemValue.HostID + "*" + AccountPsw
									+ "*LT", SystemValue.SIPA, 8621);
						} else
							UdpService.this.SendUdpdata("LT*CONNECT*"
									+ SystemValue.HostID + "*" + AccountPsw
									+ "*LT", SystemValue.SIPB, 8621);
					}
					sgcon++;
					if (sgcon >= 7) {
						sg = 0;
						ReceiveData("网络出错");
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 检测当前WIFI状态 返回值-1，表示无法预知结果 更多请参考WifiManager
	 */

	private int GetWifistate() {
		int wifistate = -1;
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifistate = wifiManager.getWifiState();
		}
		return wifistate;
	}

	/**
	 * 检测网络信息
	 */
	private void checkNetworkInfo() {
		// The states become NetworkInfo.State names such as "CONNECTED"; mobilestate is left
		// unchanged when the device reports no mobile network.
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// mobile 3G Data Network
		NetworkInfo ninfo = conMan
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ninfo != null) {
			NetworkInfo.State mobile = ninfo.getState();
			mobilestate = mobile.toString();
		}
		// wifi
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		wifistate = wifi.toString();

	}

	private boolean StateChange = false;
	private int NetState = 0, LastState = 0, atuonet = 1, NoReturn = 0;
	/**
	 * NetState is 1 for mobile, 2 for Wi-Fi, 3 for none; the first reading only sets LastState,
	 * and a change to none keeps StateChange set so a reconnect happens once a network returns.
	 */
	Runnable AutoCheckNetWork = new Runnable() {
		public void run() {
			while (atuonet == 1) {
				try {
					Thread.sleep(3000);
					if (atuonet == 0)
						break;// 服务已销毁，不再重连

					checkNetworkInfo();
					if (mobilestate.equals("CONNECTED"))
						NetState = 1;
					else {
						if (wifistate.equals("CONNECTED"))
							NetState = 2;
						else
							NetState = 3;
					}
					if (NetState != LastState) {
						if (LastState != 0)
							StateChange = true;
						LastState = NetState;
					}
					if ((NoReturn >= 3) || (StateChange && (NetState != 3))) {
						ConnectHost();
						NoReturn = 0;
						StateChange = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	/**
	 * Run on a new thread when a "connect" broadcast arrives.
	 */
	Runnable Autoconnect = new Runnable() {
		public void run() {
			Log.d("autoc", "1");
			ConnectHost();
			NoReturn = 0;
		}
	};

	/**
	 * "loaddbaction" is ignored, "connect" reconnects, and any other text is sent to the current
	 * MIP/MPORT.
	 */
	BroadcastReceiver bcr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("action.senddata")) {
				String data = intent.getExtras().getString("data");
				if (!data.equals("loaddbaction")) {
					if (data.equals("connect"))
						new Thread(Autoconnect).start();
					else
						SendUdpdata(data, SystemValue.MIP, SystemValue.MPORT);
				}
			}
		}
	};

	/*
	 * 网络参数设置（java）
	 */
	public Map<String, String> getPreferences() {
		Map<String, String> params = new HashMap<String, String>();

		SharedPreferences preferences = getSharedPreferences("smarthome",
				android.content.Context.MODE_PRIVATE);
		params.put("LanIP", preferences.getString("LanIP", ""));
		params.put("LanPort", preferences.getString("LanPort", ""));
		params.put("DNS", preferences.getString("DNS", ""));
		params.put("TimerUpdate", preferences.getString("TimerUpdate", "no"));
		params.put("SenceUpdate", preferences.getString("SenceUpdate", "no"));
		params.put("HostID", preferences.getString("HostID", "a"));
		params.put("SWS", preferences.getString("SWS", "SWS_0"));
		return params;
	}

	/**
	 * commit writes synchronously, so the value is stored before the method returns.
	 */
	public void save(String key, String value) {
		SharedPreferences preferences = getSharedPreferences("smarthome",
				android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Any previous shared player is stopped and released first so alarms do not play over each
	 * other.
	 */
	private void playmedia() {
		if (SystemValue.mp != null) {
			SystemValue.mp.stop();
			SystemValue.mp.release();
		}
		MediaPlayer mp = new MediaPlayer();
		mp.release();
		SystemValue.mp = MediaPlayer.create(this, R.raw.alarm);
		try {
			SystemValue.mp.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SystemValue.mp.start();

	}

	/**
	 * The epoch is parsed in the device's default time zone, so in UTC+8 it is -28800 s and the
	 * result is local-time seconds; the count is returned as hex, or "" if parsing fails.
	 */
	private String UnixTime() {// 将java时间转化成linux时间
		Date nowdate = new Date();
		String s = "";
		try {
			Date setdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse("1970-1-1 0:00:00");
			long between = (nowdate.getTime() - setdate.getTime()) / 1000;
			s = Long.toHexString(between);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * AlarmID starts at 11 and grows per alarm, so each alarm gets its own notification instead of
	 * replacing the last.
	 */
	private void AlarmNotify(int resId, String message) {
		String ns = Context.NOTIFICATION_SERVICE; // 取得应用级的系统服务
		NotificationManager nm = (NotificationManager) getSystemService(ns); // 获取通知管理器

		long when = System.currentTimeMillis(); // 取得系统当前时间
		// 创建通知对象 ，其中有三个参数分别为 图标，提示文字，时间
		Notification n = new Notification(resId, "智能家居报警触发", when);
		Intent intent = new Intent(this, MainActivity.class); // 打开MainActivity 的Intent
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0); // 创建PendingIntent
		n.flags |= Notification.FLAG_ONLY_ALERT_ONCE; // 只提醒一次
		n.flags |= Notification.FLAG_AUTO_CANCEL; // 此通知被点击后,从状态栏自动删除
		n.flags |= Notification.FLAG_SHOW_LIGHTS; // 显示指示灯
		n.defaults = Notification.DEFAULT_SOUND; // 默认声音
		n.ledARGB = 0xffff00ff;
		n.ledOnMS = 1000;
		n.ledOffMS = 500;
		n.contentIntent = pi;
		n.setLatestEventInfo(this, "智能家居", message + ",请注意是否小偷入户", pi);
		nm.notify(AlarmID, n);
		AlarmID++;
	}
}

/*
 * Sends a picture file to another device on the local Wi-Fi network over UDP, and receives one,
 * through a single socket bound to port 17880. StartReceive must run first, because its thread
 * creates the socket that every other send uses. BroadcastUDP probes hosts on the local subnet for
 * ONLINE replies. BeginSend announces a file with a SHARE_FILE header, and each OK reply then
 * makes the receive loop start SendChunk for the next block. Timer1 resends the last block every
 * 500 ms until an answer arrives.
 */
package cn.elvivik.smart.tools;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ShareFile {
	private List<String> iplist;
	private String localip,sIP,SendStr;
	private DatagramSocket sharesocket;
	private DatagramPacket chunkpacket;
	private BufferedInputStream FileReadBuff;
	private WifiManager.MulticastLock multicastLock;
	private Context context;
	private File sFile;
	private byte[] sfiledata;
	/**
	 * running keeps the receive loop alive while it is 1. JO is the alternating chunk bit: on the
	 * sender it is the bit the next chunk will carry, and on the receiver it is the bit of the
	 * last chunk written.
	 */
	private int running = 1,JO = 0;
	private long mFileSize = 0,sFileSize=0;
	/**
	 * sComplete is 0 while a file is being sent and becomes 1 once end of file is read; it gates
	 * OK handling and Timer1 resends. One datagram holds 3 header bytes plus up to 4093 file
	 * bytes.
	 */
	private int sComplete=0,sBuffSize = 4096;
	private long mCurrentReceived=0;
	private String mCurrentFileName;
	BufferedOutputStream mCurrentFileStream = null;//接收文件流
	/**
	 * Sends SendStr to sIP on port 18888 from the shared socket; BroadcastUDP runs it inline,
	 * while BeginSend runs it on a new thread.
	 */
	Runnable ShareSend = new Runnable() 
	{
		public void run() 
		{
			try 
			{
				InetAddress sadder = InetAddress.getByName(sIP);
				byte[] senddata = SendStr.getBytes();
				Log.i("Share", sIP+" "+SendStr);
				DatagramPacket sendpacket = new DatagramPacket(senddata,
						senddata.length, sadder, 18888);
				sharesocket.send(sendpacket);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	//接收线程
	Runnable ShareRev = new Runnable()
	{
		byte[] data = new byte[sBuffSize];
		DatagramPacket packet = new DatagramPacket(data, data.length);		
		@Override
		public void run()
		{
			try
			{
				// The socket exists only after this thread starts; if binding fails, running is
				// cleared and the loop below never runs.
				sharesocket = new DatagramSocket(17880);
				Log.i("shareudp", "完成绑定");
			} 
			catch (SocketException e)
			{
				e.printStackTrace();
				running = 0;
			}
			while (running == 1)
			{
				if (sharesocket != null)
				{
					try
					{
						boolean isrev = false;
						// A fresh packet is built for each receive so the full buffer length is
						// offered again, since receive shrinks a packet's length to the size of
						// the last datagram.
						packet = new DatagramPacket(data, data.length);
						sharesocket.receive(packet);// receive函数一直占线
						int dataLength = packet.getLength();
						// Drops the slash that InetAddress.toString puts before the numeric
						// address.
						String temp = packet.getAddress().toString()
								.substring(1);
						String  SRC_IP= temp;
						String res;
						res = new String(packet.getData(), 0, dataLength,
								"gb2312");
						// The scan can also reach the local address and answer itself, so localip
						// is kept out of the peer list.
						if ((res.equals("ONLINE"))
								&& (!SRC_IP.equals(localip))) 
						{
							iplist.add(SRC_IP);
						}
						if (res.equals(("SHARE"))) 
						{
							byte[] data1 = "ONLINE".getBytes("gb2312");
							DatagramPacket packet1 = new DatagramPacket(data1,
									data1.length, packet.getAddress(), packet.getPort());
							sharesocket.send(packet1);
						}
						// Sender side: the peer acknowledged the header or the last chunk, so
						// pending resends are cancelled, the next chunk goes out on its own thread
						// and the resend timer starts again.
						if ((res.equals("OK")) && (sComplete == 0)) 
						{
							handler.removeCallbacks(Timer1);
							new Thread(SendChunk).start();
							handler.postDelayed(Timer1, 500);
						} 
						if (res.contains("GOOD")) 
						{
							Message msg=new Message();
							msg.obj="分享成功";
							handler.sendMessage(msg);
						} 
						
							// Receiver side, header SHARE_FILE*name*size*mode*room: e.g.
							// SHARE_FILE*a.jpg*5000*1*3 writes ltsmart/a.jpg, expects 5000 bytes
							// and sets ShareMode 1 and ShareRoomID 3. If checkInShareDir throws,
							// the catch below drops the packet before any state changes.
							if (res.contains("SHARE_FILE"))
							{
								String[] sp = res.split("\\*");
								File newfile = new File(	Environment.getExternalStorageDirectory()+"/ltsmart/"+ sp[1]);
								checkInShareDir(newfile);
								// JO starts at 1, so the first chunk, which the sender marks 0,
								// counts as new.
								JO = 1;
								mCurrentFileName = sp[1];
								mFileSize = Long.valueOf(sp[2]);
								SystemValue.ShareMode=Integer.valueOf(sp[3]);
								SystemValue.ShareRoomID=Integer.valueOf(sp[4]);
								mCurrentReceived = 0;
								Log.v("share","获得文件名："+mCurrentFileName);
								if (mCurrentFileStream != null) 
								{
									mCurrentFileStream.close();
								}
								if (!newfile.exists()) 
								{
									newfile.getParentFile().mkdirs();
									newfile.createNewFile();
								}
								mCurrentFileStream = new BufferedOutputStream(new FileOutputStream(newfile));
								byte[] data1 = "OK".getBytes("gb2312");
								DatagramPacket packet1 = new DatagramPacket(data1,data1.length, packet.getAddress(), packet.getPort());
								sharesocket.send(packet1);
							}
							
							// A chunk is two 0x11 bytes, the sender's alternating bit, then
							// payload. A bit equal to JO means a resent chunk that was already
							// written, so it is only acknowledged again; a new bit writes the
							// payload and then acknowledges.
							if ((data[0] == 17) && (data[1] == 17) && (mCurrentFileStream != null)) 
							{
								byte[] data1 = "OK".getBytes("gb2312");
								DatagramPacket packet1 = new DatagramPacket(data1,
										data1.length, packet.getAddress(), packet.getPort());
								if (data[2] == JO) 
								{
									sharesocket.send(packet1);
								} 
								else
								{
									JO = data[2];
									mCurrentFileStream.write(data, 3, dataLength - 3);
									Log.v("trans", "获得文件内容："+dataLength);
									mCurrentReceived += (dataLength - 3);
									sharesocket.send(packet1);
									isrev=true;
								}
							}

							// Success needs the bytes written to equal the size from the header.
							// Either way the stream is closed, and GOOD or ERROR goes back to the
							// sender, whose loop shows a toast on GOOD.
							if (res.equals("SHARE_FINISH")) 
							{
								String str;
								if (mFileSize == mCurrentReceived) 
								{
									if (mCurrentFileStream != null) 
									{
										mCurrentFileStream.flush();
										mCurrentFileStream.close();
									}
									str = "GOOD";
									Intent intent1 = new Intent("action.mainshow");
									intent1.putExtra("msg", "good");
									intent1.putExtra("filename", mCurrentFileName);
									context.sendBroadcast(intent1);
									
								} 
								else 
								{
									str = "ERROR";
									if (mCurrentFileStream != null) mCurrentFileStream.close();
								}
								byte[] data1 = str.getBytes("gb2312");
								DatagramPacket packet1 = new DatagramPacket(
										data1, data1.length, packet.getAddress(),
										packet.getPort());
								sharesocket.send(packet1);
							}
						if(!isrev)
						{
							Log.d("sharetest",res + " " + temp + " " + packet.getPort());
						}
					} 
					catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) 
					{
						// Malformed headers and I/O errors, including the one a closed socket
						// raises in receive, are only logged, and the loop carries on until
						// running is 0.
						e.printStackTrace();
					}
				}
			}

		}

	};

	// 发送文件线程
	Runnable SendChunk = new Runnable()
	{
		public void run()
		{
			int sLen;
			try 
			{
				sfiledata = new byte[sBuffSize];				
				sfiledata[0] = 0x11;
				sfiledata[1] = 0x11;
				sfiledata[2] = (byte) JO;
				// The header is two 0x11 bytes and the current JO; file bytes fill the buffer from
				// index 3, up to sBuffSize-3 = 4093 bytes.
				sLen = FileReadBuff.read(sfiledata, 3,	sBuffSize-3);
				InetAddress sadder = InetAddress.getByName(sIP);
				// flipped before sending: the answer can start the next chunk before send returns
				if (JO == 0) 
				{
					JO = 1;
				} 
				else 
				{
					JO = 0;
				}
				// read returns -1 at end of file, which ends the transfer: resends stop, the file
				// is closed and SHARE_FINISH is sent once.
				if (sLen > 0) 
				{
					Log.i("shareudp", "发送长度"+sLen+" "+JO);
					chunkpacket = new DatagramPacket(sfiledata, sLen+3,	sadder, 18888);
					sharesocket.send(chunkpacket);
				}
				else
				{
					sComplete = 1;
					handler.removeCallbacks(Timer1);
					FileReadBuff.close();
					DatagramPacket packet1 = new DatagramPacket(
							"SHARE_FINISH".getBytes(),
							"SHARE_FINISH".getBytes().length, sadder, 18888);
					sharesocket.send(packet1);
				}
			} 
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	};
	/**
	 * Created without a looper argument, so it runs on the looper of the thread that constructs
	 * ShareFile. It shows msg.obj as a toast and also runs Timer1.
	 */
	Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(context, (String) msg.obj, 1000).show();
			super.handleMessage(msg);
		}
	};
	/**
	 * Runs on the handler's thread and hands the send to a new thread. While sComplete is 0 it
	 * resends the last chunk and reschedules itself every 500 ms, until an OK removes the pending
	 * callback.
	 */
	Runnable Timer1 = new Runnable() 
	{
		public void run() 
		{
			new Thread() 
			{
				public void run() 
				{
					try 
					{
						Log.v("share", "补发");
						if (sComplete == 0) 
						{
							sharesocket.send(chunkpacket);
							handler.postDelayed(Timer1, 500);
						}
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}.start();
		}
	};
	
	public ShareFile(Context context)
	{
		this.context=context;
	}
	public void StartReceive()
	{
		new Thread(ShareRev).start();
	}
	/**
	 * Does nothing without the socket from StartReceive. For a local address a.b.c.d it probes
	 * a.b.c.2 through a.b.c.254, 5 ms apart, while the receive thread collects ONLINE replies into
	 * iplist.
	 */
	public void BroadcastUDP()
	{
		if (GetWifiState().equals("CONNECTED"))
		{
			Log.v("share", GetWifiState());
			if (sharesocket != null)
			{
				SendStr = "SHARE";
				iplist = new ArrayList<String>();
				localip = getlocalip();
				for (int i = 2; i < 255; i++)
				{
					sIP = localip.substring(0, localip.lastIndexOf(".") + 1) + i;
					ShareSend.run();
					try 
					{
						Thread.sleep(5);
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				// Only replies received before the scan loop ends are counted; the peers found are
				// passed on in an action.mainshow broadcast.
				if (iplist.size() > 0)
				{
					String[] iparray = new String[iplist.size()];
					int j = 0;
					for (String string : iplist) 
					{
						iparray[j++]=string;
						Log.v("share", string);
					}
					Intent intent1 = new Intent("action.mainshow");
					intent1.putExtra("msg", "iparray");
					intent1.putExtra("iparray", iparray);
					context.sendBroadcast(intent1);
					
				} 
				else
				{
					Message msg=new Message();
					msg.obj="局域网内没有其他在线的客户端";
					handler.sendMessage(msg);
				}
			}
		} 
		else 
		{
			Message msg=new Message();
			msg.obj="当前wifi环境不可用";
			handler.sendMessage(msg);
		}
	}
	/**
	 * Announces picname from the ltsmart folder to sip; a missing file, or a file of 0 or 1 bytes,
	 * is ignored. Chunks start only when the peer answers OK.
	 */
	public void BeginSend(String picname,String sip,int mode,int id) 
	{
		sIP = sip;
		sFile = new File(Environment.getExternalStorageDirectory()+"/ltsmart/"+ picname);
		if (sFile.exists()) 
		{
			sFileSize = sFile.length();
			if (sFileSize > 1) 
			{
				if (FileReadBuff != null) 
				{
					try { FileReadBuff.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				try 
				{
					FileReadBuff = new BufferedInputStream(new FileInputStream(sFile));
				} 
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
					return;
				}
				// Resets the transfer state so the first chunk carries bit 0 and OK replies are
				// acted on again.
				JO = 0;
				sComplete = 0;
				SendStr = "SHARE_FILE*" + picname + "*" + sFileSize + "*"+ mode+ "*"+ id;//附带模式和房间ID
				new Thread(ShareSend).start();
			}
		} 
	}
	/**
	 * Both paths are resolved canonically, so names with .. that lead out of the ltsmart folder
	 * fail the prefix test. The trailing separator stops a sibling folder whose name merely starts
	 * with ltsmart from matching.
	 */
	private void checkInShareDir(File file) throws IOException
	{
		String base = new File(Environment.getExternalStorageDirectory()+"/ltsmart/").getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base))
		{
			throw new IOException("invalid file name: " + file.getPath());
		}
	}
	private String getlocalip() 
	{
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		Log.d("getLocalIP", "int ip " + ipAddress);
		if (ipAddress == 0)
			return null;
		return ((ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
				+ ((ipAddress >> 16) & 0xff) + "." + (ipAddress >> 24 & 0xff));
		
	}
	private String GetWifiState() 
	{
		ConnectivityManager conMan = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		// Returns the NetworkInfo.State name, which BroadcastUDP compares with CONNECTED.
		return wifi.toString();
	}
	public void CloseUdp()
	{
		// running is cleared first, so when close makes the blocked receive throw, the loop exits
		// instead of waiting again.
		running=0;
		if(sharesocket!=null)
		{
			sharesocket.close();
		}
	}
}

/*
 * Lists, edits and syncs the voice command records kept by VoiceDAO. init_data reads every record
 * into the maps that MyAdapter shows. Two popups let the user pick a target (a floor, room, device
 * and action, a scene, or the arm/disarm pair) and then save it as a new or changed record. The
 * upload and download buttons both go through Inisocket, which starts one background thread per
 * transfer on TCP port 8001. The downing flag picks the direction, and shared fields hold the
 * chunk position, the received bytes and whether a transfer is running; results come back through
 * hander as a toast and a list reload.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.DeviceDAO;
import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.SenceDAO;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart.dao.Tb_device;
import cn.elvivik.smart.dao.Tb_floor;
import cn.elvivik.smart.dao.Tb_room;
import cn.elvivik.smart.dao.Tb_sence;
import cn.elvivik.smart.dao.Tb_voice;
import cn.elvivik.smart.dao.VoiceDAO;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.ByteArrayBuffer;

public class VoiceSetActivity extends Activity{
	ListView mListView;
	MyAdapter adapter;
	/**
	 * One map per voice record, in the order getScrolldata returns them; a list position indexes
	 * it in every list listener and in MyAdapter.
	 */
	ArrayList<HashMap> data;
	HashMap map;
	private Button bt_add,bt_up,bt_down,bt_exit;
	
	private View contentView,parentview;
	PopupWindow popupadd;
	private Button add_ok,add_exit;
	ViewHolder holder;
	private TextView et_room,et_device,et_attribute,et_actions,et_retrun;
	
	PopupWindow popupaction;
	ListView actionlv;
	private Spinner floors,rooms,devices;
	/**
	 * Scene keys, index-matched to the rows LoadSence puts in actionlv.
	 */
	String[] SenceIDs;
	
	/**
	 * Holds ID arrays index-matched to the floor, room and device spinner entries and to the
	 * action list rows, so a selected position maps straight to an ID or key.
	 */
	SenceInfo senceinfo;
    HashMap<Integer, String> Sinfo;
    HashMap<Integer, Boolean> isSelected;
    
    /**
     * True after an action is picked, so add_ok inserts a record; false after a list row is
     * tapped, so add_ok updates the record selID.
     */
    private boolean isAdd=false;
    private int selID=0;
    /**
     * Key of the last picked action, stored as the action id of a newly added record.
     */
    String selkey;
    
    Thread tcpthread;  
    
    /**
     * Built while the activity is constructed, so handleMessage runs on the UI thread's looper;
     * the transfer thread uses it to show its result text and reload the list from the database.
     */
    Handler hander=new Handler(){
    	public void handleMessage(Message msg) {
    		String rec=(String)msg.obj;
    		Toast.makeText(VoiceSetActivity.this, rec, Toast.LENGTH_SHORT).show();
    		super.handleMessage(msg);
    		init_data();
    	}
    };
	 
    /**
     * Frame being sent: three 0x11 header bytes followed by up to SendSize bytes of TotalBuffer.
     */
    private byte[] SendBB;
    private byte[] TotalBuffer;
    /**
     * Payload per frame, so a full frame with its 3-byte header is 1024 bytes.
     */
    private static final int SendSize=1021; //一包大小 
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Payload bytes of a download, without the frame headers; cleared at UP_READY and after
     * DOWN_FINISH.
     */
    private ByteArrayBuffer BAbuffer=new ByteArrayBuffer(0); //接收到的文件或命令

    /**
     * True for a download, false for an upload; read by the transfer thread to choose its opening
     * command and which replies it handles.
     */
    private boolean downing=false;
	/**
	 * Nowcount is the index of the chunk just sent; Filecount is the number of whole SendSize
	 * chunks in TotalBuffer.
	 */
	private int Nowcount=0,Filecount=0;
	/**
	 * 1 while a transfer thread is in its exchange, 0 once a final reply ends it; onDestroy only
	 * closes the socket while it is not 0.
	 */
	private int tcp=0;
	/**
	 * Set to 1 once the last chunk has been sent, so the next OK is answered with DOWN_FINISH
	 * instead of another chunk.
	 */
	private int sendend=0;
	private int Tlen=0;
	/**
	 * Byte count the server announces in UP_READY, or -1 if it is missing or not a number; a
	 * download is saved only when it equals the received count.
	 */
	private int getSize=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SystemValue.Landscape==1) { //横屏
			if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {  
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
			}
		}
		setContentView(R.layout.voiceset);
		
		mListView=(ListView)findViewById(R.id.voiceset_listview);
		// The list listeners set here use popup views that init_popa builds at the end of
		// onCreate; they can only fire after onCreate returns, so those views exist by then.
		init_data();
		
		bt_add=(Button)findViewById(R.id.voiceset_add);
		bt_add.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				popupaction.showAtLocation(parentview, Gravity.CENTER, 0, 0);
			}
		});
		
		bt_up=(Button)findViewById(R.id.voiceset_up);
		bt_up.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Uploads are refused when SystemValue.isLan is 0.
				if(SystemValue.isLan==0){
					Toast.makeText(VoiceSetActivity.this, "只有内网才允许上传", Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// All records are sent as one GB2312-encoded string; for example a 2500-byte
					// string gives Filecount 2500 / 1021 = 2 whole chunks plus a 458-byte tail.
					TotalBuffer=GetVoicestr().getBytes("GB2312");
					Tlen=TotalBuffer.length;
					Filecount=Tlen / SendSize;
					Nowcount=0;
					sendend=0;
					// The string always has its fixed prefix, so Tlen is above 0 here unless
					// encoding fails, in which case the exception is printed and nothing is sent.
					if(Tlen>0){
						downing=false;
						Inisocket();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
		
		bt_down=(Button)findViewById(R.id.voiceset_down);
		bt_down.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				downing=true;
				Inisocket();
			}
		});
		
		bt_exit=(Button)findViewById(R.id.voiceset_exit);
		bt_exit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		init_popa();
	}
	
	/**
	 * Rebuilds data and a new adapter from the database each time; called after every add, change,
	 * delete and finished transfer so the list matches the stored records.
	 */
	public void init_data(){  //初始化数据
		data = new ArrayList<HashMap> ();
		VoiceDAO dao=new VoiceDAO(this);
		
		List<Tb_voice> listvoice=dao.getScrolldata();
		for (Tb_voice tb_voice : listvoice) {
			map=new HashMap();
			// content and action are the two display lines; the raw fields kept below fill the
			// edit popup and id selects the record to change or delete.
			map.put("content","房间:"+tb_voice.getRoom()+" 设备:"+tb_voice.getDevice()+" 动作:"+tb_voice.getAttribute()+" 回复:"+tb_voice.getRet());
			map.put("action", "执行:"+tb_voice.getActions());
			
			map.put("room", tb_voice.getRoom());
			map.put("device", tb_voice.getDevice());
			map.put("attribute", tb_voice.getAttribute());
			map.put("return", tb_voice.getRet());
			
			map.put("id",tb_voice.getID());
			data.add(map);
		}
		
		dao.closedb();
		init_listview();
	}
	
	public void init_listview(){
		adapter = new MyAdapter(this,data);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Fills the edit popup from the tapped row; the actions field gets the row's
				// display text, which begins with the 执行: prefix.
				et_room.setText(data.get(position).get("room").toString());
				et_device.setText(data.get(position).get("device").toString());
				et_attribute.setText(data.get(position).get("attribute").toString());
				et_actions.setText(data.get(position).get("action").toString());
				et_retrun.setText(data.get(position).get("return").toString());
				
				selID=Integer.valueOf(data.get(position).get("id").toString());
				isAdd=false;
				add_ok.setText("修改");
				popupadd.showAtLocation(parentview, Gravity.CENTER, 0, 0);
			}
		});
		
		mListView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int index, long id) {
				new AlertDialog.Builder(VoiceSetActivity.this).setTitle("系统提示")//设置对话框标题
				.setIcon(R.drawable.icon)//设置对话框图标
				.setMessage("确定删除该条目吗?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮
					@Override
					public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
						// The row's id is read when the user confirms, and the list is then
						// rebuilt from the database.
						selID=Integer.valueOf(data.get(index).get("id").toString());
						VoiceDAO dao=new VoiceDAO(VoiceSetActivity.this);
						dao.detele(selID);
						dao.closedb();
						
						init_data();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();//在按键响应事件中显示此对话框

				// Returning true consumes the long press so the short-click listener does not also
				// open the edit popup.
				return true;
			}
		});
	}
	
	/**
	 * Stores one string in the private smarthome preferences; commit writes it before returning.
	 */
	public void save(String key,String value) {
		SharedPreferences pref=getSharedPreferences("smarthome",Context.MODE_PRIVATE); 
		Editor edit=pref.edit();
		edit.putString(key,value);
		edit.commit();
	}
	
	private void Inisocket(){  
		// Closing the earlier socket makes any read blocked on it throw, so that thread leaves its
		// loop before this one takes over the shared fields.
		if (tcpthread != null) {  
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			tcpthread = null;  
		}  

		tcpthread = new Thread() {  
			byte[] buffer = new byte[4096];  
			int temp;
			
			public void run() {  
				String upstr;
				// The opening command is UP*HostID when downloading and DOWN*HostID*Tlen when
				// uploading; the server answers DOWN_READY or UP_READY to start the exchange.
				if(downing){
					upstr="UP*"+SystemValue.HostID;
				}else{
					upstr="DOWN*"+SystemValue.HostID+"*"+Tlen; 
				}
				tcp=1;
				// Connection errors are only printed; if no socket was ever made, the null check
				// below skips the exchange.
				try {
					socket = new Socket(SystemValue.SIPA, 8001);
					in = socket.getInputStream();
					out = socket.getOutputStream();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(socket!=null){
					Log.i("tcp", upstr);
					try {
						out.write(upstr.getBytes());
						out.flush();
					} catch (IOException e1) {
						e1.printStackTrace();
					}   
					
					// Runs until a final reply (DOWN_GOOD, DOWN_ERROR, VER_ERROR or DOWN_FINISH)
					// sets tcp to 0, or the connection ends.
					while(tcp==1) {
						if (socket.isConnected()) {  
							try {
								// Each read is taken as one whole server message and compared as a
								// GB2312 string, while chunk frames are recognised by their header
								// bytes in buffer.
								while ((temp = in.read(buffer)) != -1) {  
									String result = new String(buffer, 0, temp,"gb2312");  
									Log.w("tcp", result);
									
									if(!downing){ //上传模式
										// First chunk: bytes 0 to 1020 when Tlen exceeds SendSize,
										// else the whole buffer, which is then also the last
										// chunk; for Tlen 500 one 503-byte frame is sent.
										if(result.equals("DOWN_READY")){
											if(Tlen>SendSize){
												SendBB=new byte[SendSize+3];
												SendBB[0] = 0x11;
												SendBB[1] = 0x11;
												SendBB[2] = 0x11;
												System.arraycopy(TotalBuffer, 0, SendBB, 3,SendSize);
											}else{
												SendBB=new byte[Tlen + 3];
												SendBB[0] = 0x11;
												SendBB[1] = 0x11;
												SendBB[2] = 0x11;
												System.arraycopy(TotalBuffer, 0, SendBB, 3, Tlen);
												sendend=1;
											}
											out.write(SendBB);
											out.flush();
										}
										
										// Each OK sends the next chunk. For Tlen 2500: Nowcount 1
										// sends bytes 1021 to 2041; Nowcount 2 is not below
										// Filecount 2, so the 458-byte tail from 2042 is sent and
										// sendend becomes 1; the following OK sends DOWN_FINISH.
										if(result.equals("OK")){
											if(sendend==1){
												out.write("DOWN_FINISH".getBytes());
												out.flush();
											}else{
												Nowcount++;
												if(Nowcount<Filecount){
													SendBB=new byte[SendSize + 3];
													SendBB[0] = 0x11;
													SendBB[1] = 0x11;
													SendBB[2] = 0x11;
													System.arraycopy(TotalBuffer, Nowcount*SendSize, SendBB, 3,SendSize);
												}else{
													if(Tlen>SendSize){
														SendBB=new byte[Tlen - Nowcount * SendSize + 3];
														SendBB[0] = 0x11;
														SendBB[1] = 0x11;
														SendBB[2] = 0x11;
														System.arraycopy(TotalBuffer, Nowcount*SendSize, SendBB, 3, Tlen - Nowcount * SendSize);
														sendend=1;
													}
												}	
												
												out.write(SendBB);
												out.flush();
											}
										}
										
										// Each final reply ends the loop with tcp 0, closes the
										// socket and hands a message to hander; the closed socket
										// makes the next read throw, which leads to the break
										// below.
										if(result.equals("DOWN_GOOD")){
											tcp=0;
											socket.close();
											Message msg = new Message();
											msg.obj = "上传成功";
											hander.sendMessage(msg);
										}
										
										if(result.equals("DOWN_ERROR")){
											tcp=0;
											socket.close();
											Message msg = new Message();
											msg.obj = "上传出错";
											hander.sendMessage(msg);
										}
										
										if(result.equals("VER_ERROR")){
											tcp=0;
											socket.close();
											Message msg = new Message();
											msg.obj = "版本出错，请更新APP";
											hander.sendMessage(msg);
										}
										
									}else{ //下载模式
										// The server announces the size after the star, e.g.
										// UP_READY*2500 gives getSize 2500; the buffer is cleared
										// and UPGO asks for the first frame.
										if(result.contains("UP_READY")){
											String[] sp=result.split("\\*");
											getSize=-1;
											if(sp.length>1){
												try {
													getSize=Integer.valueOf(sp[1]);
												} catch (NumberFormatException e) {
													e.printStackTrace();
												}
											}
											BAbuffer.setLength(0); 
											out.write("UPGO".getBytes());
											out.flush();
										}
										
										// A frame starts with three 0x11 bytes; it is acknowledged
										// with OK before its payload, after the header, is
										// appended.
										if(temp>=3&&buffer[0]==0x11&&buffer[1]==0x11&&buffer[2]==0x11){  //文件从这里接收                			
											out.write("OK".getBytes());
							        		out.flush();
											BAbuffer.append(buffer, 3, temp-3);
										}
										
										// The server ends the download; it is acknowledged with
										// DOWN_GOOD, and the records are replaced only when the
										// received byte count equals the announced size.
										if(result.equals("DOWN_FINISH")){
											
											out.write("DOWN_GOOD".getBytes());
											out.flush();
											
											// buffer() returns the whole backing array, which can
											// be larger than length() and still hold the bytes of an
											// earlier, longer download, so only length() bytes are read.
											String UpdataStr=new String(BAbuffer.buffer(), 0, BAbuffer.length(), "gb2312").trim();
											Log.w("长度", "g="+getSize+"b="+BAbuffer.length());
											if(getSize==BAbuffer.length()){
												uptoDB(UpdataStr);
												Message msg = new Message();
												msg.obj = "下载成功";
												hander.sendMessage(msg);
											}else{
												Message msg = new Message();
												msg.obj = "下载出错";
												hander.sendMessage(msg);
											}
											
											BAbuffer.setLength(0);
											tcp=0;
											socket.close();  
											Log.w("socket", UpdataStr);
										}
									}
								}  
							} catch (IOException e) {
								e.printStackTrace();  
							}  
							// The server closed the connection, or the socket was closed here: this
							// transfer ends and leaves the fields to any newer one.
							break;
						}
					}	
				} 
			}  
		}; 
		tcpthread.start();
	}  
	
	/**
	 * Joins every record as id*room*device*attribute*actionid*actions*ret, ending each with #,
	 * after a fixed prefix whose fields are split by @; uptoDB reads the same field order.
	 */
	private String GetVoicestr(){
		VoiceDAO dao=new VoiceDAO(this);
		List<Tb_voice> listvoice=dao.getScrolldata();
		String Tstr="";
		for (Tb_voice tb_voice : listvoice) {
			Tstr+=tb_voice.getID()+"*"
					+tb_voice.getRoom()+"*"
					+tb_voice.getDevice()+"*"
					+tb_voice.getAttribute()+"*"
					+tb_voice.getActionid()+"*"
					+tb_voice.getActions()+"*"
					+tb_voice.getRet()+"#";
		}
		Tstr="0@203.0.113.10@"+"admin@"+Tstr;
		dao.closedb();
		Log.i("tstr", Tstr);
   	 	return Tstr;
	}

	/**
	 * Replaces all records with the ones parsed from recvStr; records are split on # and fields on
	 * *.
	 */
	private void uptoDB(String recvStr){
		List<Tb_voice> voices=new ArrayList<Tb_voice>();
		String[] sp=recvStr.split("#");
		for(int i=0;i<sp.length;i++){
			String[] sp1=sp[i].split("\\*");
			// A record needs at least six fields; the seventh (the reply) is optional and becomes
			// empty when absent, e.g. 3*Room*Lamp*On*SA_0005_ON*path gives an empty reply.
			if(sp1.length<6){
				continue;
			}
			String s6;
			if(sp1.length<=6){
				s6="";
			}else{
				s6=sp1[6];
			}
			
			int vid;
			try {
				// Records whose first field is not a number are skipped.
				vid=Integer.valueOf(sp1[0]);
			} catch (NumberFormatException e) {
				continue;
			}
			voices.add(new Tb_voice(vid,sp1[1],sp1[2],sp1[3],sp1[4],sp1[5],s6));
		}
		VoiceDAO dao=new VoiceDAO(this);
		// Old records are deleted only after the whole string is parsed, and then every parsed
		// record is added.
		dao.deteleAll(0);
		for(Tb_voice tv : voices){
			dao.Add(tv);
		}
		dao.closedb();
	} 
	
	/**
	 * Builds the target-picking popup: the floor spinner drives the room spinner, which drives the
	 * device spinner, which fills actionlv with actions; tapping an action opens the edit popup
	 * prefilled.
	 */
	public void init_popa() {//创建动作选择弹窗
		contentView = getLayoutInflater().inflate(R.layout.voice_edit, null);   
		popupaction = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT);
		// parentview is the anchor used by both popups when they are shown.
		parentview=findViewById(R.id.voiceset_Linear);    

		popupaction.setFocusable(true); // 使其聚集
		ColorDrawable draw = new ColorDrawable(Color.BLACK);
		popupaction.setBackgroundDrawable(draw); //设置背景部分可点击关闭
		popupaction.setAnimationStyle(R.style.timer_animation);
		
		actionlv=(ListView)contentView.findViewById(R.id.voiceedit_lv2);	
		floors=(Spinner)contentView.findViewById(R.id.voiceedit_splc);  
		rooms=(Spinner)contentView.findViewById(R.id.voiceedit_spfj);
		devices=(Spinner)contentView.findViewById(R.id.voiceedit_spsb); 

		senceinfo=new SenceInfo();
		 //初始化 楼层
		FloorDAO floordao=new FloorDAO(this);
		List<Tb_floor> listfloor=floordao.getScrolldata();
		String[] strInfo;
		// Two extra entries follow the stored floors, with IDs 1000 (情景) and 1001 (安防); their
		// listener fills actionlv with scenes or the arm/disarm pair instead of loading rooms.
		strInfo = new String[listfloor.size()+2]; //长度+2
		senceinfo.floorID=new int[listfloor.size()+2];
		int i=0;
		for(Tb_floor tb_floor : listfloor){
			senceinfo.floorID[i]=tb_floor.getID();
			strInfo[i]=tb_floor.getName();
			i++;
		}
		senceinfo.floorID[i]=1000;strInfo[i]="情景";i++;
		senceinfo.floorID[i]=1001;strInfo[i]="安防";i++;
		
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,  
			R.layout.simple_spinner_item, strInfo);  
		floors.setAdapter(stringarray); 
		// Rooms are loaded up front only when a stored floor exists; otherwise index 0 is the 情景
		// entry.
		if(listfloor.size()>0){
			LoadRoom(senceinfo.floorID[0]);
		}
		
		floors.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int index, long id) {
				if(senceinfo.floorID[index]==1000){ //选中 情景
					LoadSence();
				}else if(senceinfo.floorID[index]==1001){
					String[] ids={"AF_OPEN","AF_CLOSE"};
					senceinfo.actionID=ids;
					
					String[] strInfo={"布防","撤防"};
					ArrayAdapter<String> stringarray = new ArrayAdapter<String>(VoiceSetActivity.this,  
							android.R.layout.simple_list_item_1, strInfo);  
					actionlv.setAdapter(stringarray);
				}else{
					LoadRoom(senceinfo.floorID[index]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { 

			}
		});	
		
		rooms.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int index, long id) {
				// roomID is index-matched to the rooms spinner entries set by LoadRoom.
				LoadDevice(senceinfo.roomID[index]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { 

			}
		});	
		
		devices.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int index, long id) {
				LoadAction(senceinfo.deviceID[index]); //显示动作列表
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) { 

			}
		});	
		
		actionlv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A picked action always leads to an insert; the branch taken depends on the label
				// of the selected floor entry.
				isAdd=true;
				add_ok.setText("添加");
				String selaction=parent.getItemAtPosition(position).toString();  //动作里的名称
				
				if(floors.getSelectedItem().toString().equals("情景")){  //情景模式
					// The key comes from SenceIDs, which LoadSence filled in the same order as the
					// rows.
					selkey=SenceIDs[position]; //获得key
					String str="情景模式"+"\\"+selaction;
					et_device.setText(selaction);
					et_attribute.setText("情景");
					et_actions.setText(str);
					popupaction.dismiss();
					popupadd.showAtLocation(parentview, Gravity.CENTER, 0, 0);
					Toast.makeText(VoiceSetActivity.this, selkey, Toast.LENGTH_LONG).show();
				}else if(floors.getSelectedItem().toString().equals("安防")){
					String str="安防"+"\\"+selaction;
					// 布防 stores attribute 开 with key AF_OPEN; the other row stores 关 with
					// AF_CLOSE.
					if(selaction.equals("布防")){
						et_attribute.setText("开");
						selkey="AF_OPEN";
					}else{
						et_attribute.setText("关");
						selkey="AF_CLOSE";
					}
					
					et_device.setText(selaction);
					et_actions.setText(str);
					popupaction.dismiss();
					popupadd.showAtLocation(parentview, Gravity.CENTER, 0, 0);
				}else{
					// The path is built as floor\room\device\action, using the spinner labels.
					selkey=senceinfo.actionID[position]; //获得key
					String str=floors.getSelectedItem().toString() +"\\"
							+rooms.getSelectedItem().toString()+"\\"
							+devices.getSelectedItem().toString() +"\\"
							+selaction;

					et_room.setText(rooms.getSelectedItem().toString());  //房间
					et_device.setText(devices.getSelectedItem().toString());  //设备
					et_attribute.setText(selaction);  //属性
					et_actions.setText(str);
					popupaction.dismiss();
					popupadd.showAtLocation(parentview, Gravity.CENTER, 0, 0);
				}
				
			}
		});
		init_popadd();
	}
	
	/**
	 * Builds the edit popup; contentView is reassigned here, after init_popa has already taken its
	 * views from the earlier layout.
	 */
	public void init_popadd() {//创建
		contentView = getLayoutInflater().inflate(R.layout.voice_add, null);   
		popupadd = new PopupWindow(contentView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		popupadd.setFocusable(true); // 使其聚集
		ColorDrawable draw = new ColorDrawable(Color.BLACK);
		popupadd.setBackgroundDrawable(draw); //设置背景部分可点击关闭
		popupadd.setAnimationStyle(R.style.timer_animation);
		
		et_room=(EditText)contentView.findViewById(R.id.voiceadd_et_room);
		et_device=(EditText)contentView.findViewById(R.id.voiceadd_et_device);
		et_attribute=(EditText)contentView.findViewById(R.id.voiceadd_et_attribute);
		et_actions=(EditText)contentView.findViewById(R.id.voiceadd_et_actions);
		et_retrun=(EditText)contentView.findViewById(R.id.voiceadd_et_return);
		
		add_ok=(Button)contentView.findViewById(R.id.voiceadd_ok);
		add_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				VoiceDAO dao=new VoiceDAO(VoiceSetActivity.this);
				// An insert takes a fresh id from dao.autoID and selkey as its action id; a change
				// keeps selID and takes both action fields from the actions text.
				if(isAdd){ //添加
					Tb_voice tv=new Tb_voice(dao.autoID(), et_room.getText().toString(),
							et_device.getText().toString(),et_attribute.getText().toString(),selkey,
							et_actions.getText().toString(), et_retrun.getText().toString());
					
					dao.Add(tv);
				}else{ //修改
					Tb_voice tv=new Tb_voice(selID, et_room.getText().toString(),
							et_device.getText().toString(),et_attribute.getText().toString(),et_actions.getText().toString(),
							et_actions.getText().toString(), et_retrun.getText().toString());	
					
					dao.update(tv);
				}
				
				dao.closedb();
				popupadd.dismiss();
				init_data();
			}
		});
		
		add_exit=(Button)contentView.findViewById(R.id.voiceadd_exit);
		add_exit.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				popupadd.dismiss();
			}
		});

	}
	

	/**
	 * Scene keys are SS_ plus the scene id zero-padded to four digits plus _00, e.g. id 7 gives
	 * SS_0007_00.
	 */
	private void LoadSence(){  //初始化情景
		SenceDAO scenedao=new SenceDAO(this);
		List<Tb_sence> listsence=scenedao.getScrolldata();
		String[] strInfo;
		strInfo = new String[listsence.size()]; 
		SenceIDs=new String[listsence.size()];
		int i=0;
		for(Tb_sence tb_sence : listsence){
			SenceIDs[i]="SS_"+String.format("%04d",tb_sence.getID())+"_00";
			strInfo[i]=tb_sence.getName();
			
			i++;
		}
		
		scenedao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,  
				android.R.layout.simple_list_item_1, strInfo);  
		actionlv.setAdapter(stringarray);
	}
	
	/**
	 * Fills the room spinner for one floor ID and keeps roomID index-matched to it.
	 */
	private void LoadRoom(int ID){  //初始化房间
		RoomDAO roomdao=new RoomDAO(this);
		List<Tb_room> listroom=roomdao.getScrolldata(ID);
		String[] strInfo;
		strInfo = new String[listroom.size()]; 
		senceinfo.roomID=new int[listroom.size()];
		int i=0;
		for(Tb_room tb_room : listroom){
			senceinfo.roomID[i]=tb_room.getID();
			strInfo[i]=tb_room.getName();
			i++;
		}
		
		roomdao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,  
			R.layout.simple_spinner_item, strInfo);  
		rooms.setAdapter(stringarray); 
		// A floor with no rooms keeps no devices or actions of the floor shown before.
		if(listroom.size()==0){
			devices.setAdapter(new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo));
			LoadAction(0);
		}
		Log.i("samrt", "loadroom");
	}
	
	/**
	 * Fills the device spinner for one room ID, then loads the actions of its first device, or an
	 * empty action list when there are none.
	 */
	private void LoadDevice(int ID){  //初始化设备
		DeviceDAO devicedao=new DeviceDAO(this);
		List<Tb_device> listdevice=devicedao.getScrolldata(ID);
		String[] strInfo;
		strInfo = new String[listdevice.size()]; 
		senceinfo.deviceID=new int[listdevice.size()];
		int i=0;
		for(Tb_device tb_device : listdevice){
			senceinfo.deviceID[i]=tb_device.getID();
			strInfo[i]=tb_device.getName();
			i++;
		}

		devicedao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,  
			R.layout.simple_spinner_item, strInfo);  
		devices.setAdapter(stringarray); 
		
		if(listdevice.size()>0){
			LoadAction(senceinfo.deviceID[0]); //显示动作列表
		}else{
			LoadAction(0); //显示动作列表
		}
		
		Log.i("samrt", "loaddevice"+listdevice.size());
	}
	
	/**
	 * An ID of 0 is passed to the DAO as -1; the DAO is also given the NHS filter.
	 */
	private void LoadAction(int ID){  //初始化
		if(ID==0){
			ID=-1;
		}
		
		ActionDAO actiondao=new ActionDAO(this);
		List<Tb_action> listaction=actiondao.getScrolldata(ID,"NHS");
		List<String> listName = new ArrayList<String>();
		List<String> listID = new ArrayList<String>();
		
		for(Tb_action tb_action : listaction){
			// Action keys use the id zero-padded to four digits; an action for which
			// SystemValue.isDbAction is true adds two rows, e.g. id 12 gives SA_0012_ON and
			// SA_0012_OF, otherwise one row ends in _00.
			String ids=String.format("%04d", tb_action.getID());
			String str=tb_action.getName();
			String sname;
			// An action with an empty name is labelled from its picture name instead.
			if(str.equals("")){
				sname=GetotherName(tb_action.getpicName()); //后台自定义
			}else{
				sname=tb_action.getName(); //前台自定义		
			}
			
			if(SystemValue.isDbAction(tb_action.getrftype())){
				listName.add(sname+"开");	
				listID.add("SA_"+ids+"_ON");
				listName.add(sname+"关");
				listID.add("SA_"+ids+"_OF");
			}else{
				listName.add(sname);
				listID.add("SA_"+ids+"_00");
			}
		}
		
		// actionID stays index-matched to the rows shown, so a row position picks its key in the
		// action list listener.
		senceinfo.actionID=listID.toArray(new String[listID.size()]);  //添加好动作ID
		String[] strInfo = listName.toArray(new String[ listName.size()]);
		
		actiondao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,  
				android.R.layout.simple_list_item_1, strInfo);  
		actionlv.setAdapter(stringarray);
	
		Log.i("samrt", "loadaction"+ID);
	}
	
	/**
	 * Later checks override earlier ones, so a name containing both left and up gives 向上, and
	 * center wins over all; a name with none of these gives an empty label.
	 */
	private String GetotherName(String picname){
		String str="";
		if(picname.contains("left")){
			str="向左";
		}
		if(picname.contains("right")){
			str="向右";
		}
		if(picname.contains("up")){
			str="向上";
		}
		if(picname.contains("down")){
			str="向下";
		}
		if(picname.contains("center")){
			str="OK";
		}
		
		return str;
	}
		
	@Override
	protected void onDestroy() { //释放资源
		// The socket is closed only while a transfer runs, which makes that thread's blocked read
		// throw and end the thread.
		if(tcp!=0){
			if(socket!=null){
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}
			tcpthread=null;
		}
		super.onDestroy();	
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		Log.i("smart", "kedown");
		switch (keyCode) {  
		case KeyEvent.KEYCODE_BACK:  
			Log.i("smart", "keyback");
			break;
		}  
		return super.onKeyDown(keyCode, event);  
	}   
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}  
	
	/**
	 * Rows show the content and action lines of each map; getItem and getItemId both return the
	 * position, and getView reads the activity's data list.
	 */
	class MyAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;
		ArrayList<HashMap> mData;
		
		public MyAdapter(Context context, ArrayList<HashMap> data){
			mContext = context;
			mData = data;
			mInflater = (LayoutInflater)mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated only when no recycled one is given; the holder stored in
			// its tag saves the two lookups on reuse.
			if(convertView == null){
				//装载布局资源文件(adapter性能提升关键点)
				convertView = mInflater.inflate(R.layout.voice_item_listview, null);
				//创建组件的引用并保存到Tag属性
				
				holder = new ViewHolder();
				holder.content = (TextView)convertView.findViewById(R.id.voice_item_gjc);
				holder.action = (TextView)convertView.findViewById(R.id.voice_item_action);
				convertView.setTag(holder);
			}else{
				//重新从Tag属性取出组件的引用
				holder = (ViewHolder)convertView.getTag();
			}
			holder.content.setText(data.get(position).get("content").toString());
			holder.action.setText(data.get(position).get("action").toString());

			return convertView;
		}

	}
	
	class ViewHolder{
		TextView content;
		TextView action;
	}

}

/*
 * Shows the stored timers as a list and lets the user add, edit, enable or delete them. An add
 * button or a row click opens a popup with hour and minute steppers, seven weekday checkboxes and
 * a scene spinner, and the OK button writes the result through TimerDAO. After a save or a delete,
 * Inisocket serializes every timer and uploads it over TCP to port 28888 on SystemValue.LanIP in
 * 256-byte chunks. Enable states arrive as "TIMES_" broadcasts: they are decoded into TimeS,
 * written to the database by UpdateStatus through the handler, and the list is then rebuilt. The
 * fields id, isAdd and selid carry the popup's target between the click handlers and the OK
 * handler.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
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
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvivik.smart.dao.SenceDAO;
import cn.elvivik.smart.dao.Tb_sence;
import cn.elvivik.smart.dao.Tb_timer;
import cn.elvivik.smart.dao.TimerDAO;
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

public class TimerActivity extends Activity {
	private Button bt_exit,bt_ok,bt_hdown,bt_hup,bt_mdown,bt_mup;
	private ImageView bt_close,bt_add;
	private TextView tv_hour,tv_minute;
	ListView mListView;
	int scroll_num = 10;
	ArrayList<HashMap> data;
	ViewHolder holder;
	HashMap map;
	/**
	 * Maps each row position to its enabled flag; init_data rebuilds it and the adapter's checkbox
	 * handler flips it.
	 */
	HashMap<Integer,Boolean> isSelected;
	PopupWindow popuptimer;
	MyAdapter adapter;
	private View contentView,parentview;
	private Spinner spinner;
	private CheckBox[] ck;
	private String[] strInfo = null;
	/**
	 * Runs parallel to strInfo, so spinner position i holds the scene whose id is senceID[i].
	 */
	private int[] senceID;
	/**
	 * selid is the scene id last picked in the spinner, and the OK handler treats 0 as no scene
	 * chosen; id is the timer being edited or deleted, set by a row click or long click.
	 */
	private int selid = 0,id;
	/**
	 * Maps row position to timer id, in the same order as data and isSelected.
	 */
	private int[] tID;
	/**
	 * Set to 1 by the add button and to 0 by a row click; the OK handler uses it to choose between
	 * Add and update.
	 */
	private int isAdd = 0;
	/**
	 * Holds one enable bit per timer id, and TimerStatus fills all 128 entries. UpdateStatus
	 * indexes it by timer id, so it assumes every id is below 128.
	 */
	private int[] TimeS;
	
	/**
	 * The handler is built while the activity is constructed, so it binds to that thread's looper;
	 * UpdateStatus therefore runs on the UI thread and can rebuild the list.
	 */
	Handler hander= new Handler(){
		@Override
		public void handleMessage(Message msg){
			String str=(String)msg.obj; 
			if(str.equals("status")){
				UpdateStatus();
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Only "cn.elvivik.timer" intents whose data contains "TIMES_" are handled; the status is
	 * decoded into TimeS first, and only then is the refresh queued.
	 */
	BroadcastReceiver bcr = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context arg0, Intent intent) {
			if(intent.getAction().equals("cn.elvivik.timer")){
				String data= intent.getExtras().getString("data");				
				if(data.contains("TIMES_")){					
					// Drops the six characters of "TIMES_". Because contains matches anywhere in
					// the string, this is correct only when the prefix starts the string.
					TimerStatus(data.substring(6));
					Message msg = new Message();
					String str= "status";   
					msg.obj=str; 
					hander.sendMessage(msg);
				}
			}
		}
	};
	

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Picks the landscape popup layout variant when SystemValue.Landscape is 1 and forces the
		// screen into landscape.
		if(SystemValue.Landscape == 1){
			if(this.getRequestedOrientation()!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
		        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}       
	        contentView = LayoutInflater.from(this).inflate(R.layout.timer_edith, null);
			popuptimer = new PopupWindow(contentView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		}else{			
	        contentView = LayoutInflater.from(this).inflate(R.layout.timer_edit, null);
			popuptimer = new PopupWindow(contentView,LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		}
		SystemValue.noreConnect = 1;
		setContentView(R.layout.timer);
		mListView = (ListView) this.findViewById(R.id.timer_listview);
		if(SystemValue.Theme == 0){
			mListView.setBackgroundResource(R.drawable.bktimer);
		}else{
			mListView.setBackgroundResource(R.drawable.zbktimer);
		}
		IntentFilter filter=new IntentFilter();
		filter.addAction("cn.elvivik.timer");
		// API 33 and later accept an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps away from bcr.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			registerReceiver(bcr, filter, Context.RECEIVER_NOT_EXPORTED);
		}else{
			registerReceiver(bcr, filter);
		}
		// Asks for the current timer states. The reply comes back through bcr, which writes into
		// TimeS, so TimeS must be allocated before any reply is processed.
		SendData("TIME_STATUS");
		TimeS = new int[128];
		
		parentview = findViewById(R.id.timer_Linear);
		// Focusable lets the popup take key and touch input, and the background drawable lets
		// touches outside it dismiss it.
		popuptimer.setFocusable(true);
		ColorDrawable draw = new ColorDrawable(Color.BLACK);
		popuptimer.setBackgroundDrawable(draw);
		popuptimer.setAnimationStyle(R.style.timer_animation);
		// Must run before any row click, because the click handler searches strInfo to restore the
		// spinner selection.
		ShowSpinner();
		// Index j of ck matches character j of a timer's loop string, which GetWeekStr shows as
		// Monday (一) through Sunday (日).
		ck = new CheckBox[7];
		ck[0] = (CheckBox) contentView.findViewById(R.id.timer_edit_ck1);
		ck[1] = (CheckBox) contentView.findViewById(R.id.timer_edit_ck2);
		ck[2] = (CheckBox) contentView.findViewById(R.id.timer_edit_ck3);
		ck[3] = (CheckBox) contentView.findViewById(R.id.timer_edit_ck4);
		ck[4] = (CheckBox) contentView.findViewById(R.id.timer_edit_ck5);
		ck[5] = (CheckBox) contentView.findViewById(R.id.timer_edit_ck6);
		ck[6] = (CheckBox) contentView.findViewById(R.id.timer_edit_ck7);
		tv_hour = (TextView) contentView.findViewById(R.id.timer_edit_hourtv);
		tv_minute = (TextView) contentView.findViewById(R.id.timer_edit_minuetv);
		bt_hup = (Button) contentView.findViewById(R.id.timer_edit_hourup);
		bt_hup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The hour wraps from 23 up to 0. Integer.valueOf parses the displayed text, so
				// non-numeric text would throw NumberFormatException.
				int a = Integer.valueOf(tv_hour.getText().toString());
				if(a < 23){
					a++;
				}else{
					a = 0;
				}
				tv_hour.setText(String.valueOf(a));
			}
		});
		bt_hdown = (Button) contentView.findViewById(R.id.timer_edit_hourdown);
		bt_hdown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The hour wraps from 0 down to 23.
				int a = Integer.valueOf(tv_hour.getText().toString());
				if(a > 0){
					a--;
				}else{
					a = 23;
				}
				tv_hour.setText(String.valueOf(a));
			}
		});
		bt_mup = (Button) contentView.findViewById(R.id.timer_edit_minuteup);
		bt_mup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The minute wraps from 59 up to 0.
				int a = Integer.valueOf(tv_minute.getText().toString());
				if(a < 59){
					a++;
				}else{
					a = 0;
				}
				tv_minute.setText(String.valueOf(a));
			}
		});
		bt_mdown = (Button) contentView.findViewById(R.id.timer_edit_minutedown);
		bt_mdown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The minute wraps from 0 down to 59.
				int a = Integer.valueOf(tv_minute.getText().toString());
				if(a > 0){
					a--;
				}else{
					a = 59;
				}
				tv_minute.setText(String.valueOf(a));
			}
		});
		bt_ok = (Button) contentView.findViewById(R.id.timer_edit_ok);
		bt_ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving requires a LAN login (isLan not 0) and a permission level (limit) of at
				// least 1; the long-click delete applies the same two checks.
				if(SystemValue.isLan==0){
					Toast.makeText(TimerActivity.this, "内网登录才可操作", Toast.LENGTH_SHORT).show();
				}else{
					if(SystemValue.limit>=1){
						// Builds a zero-padded "HH:MM" string; for example, hour 7 and minute 5
						// give "07:05".
						String time = String.format("%02d", Integer.valueOf(tv_hour.getText().toString()))+":"+String.format("%02d", Integer.valueOf(tv_minute.getText().toString()));
						String loop = "";
						// Builds a seven-character mask; for example, with Monday and Wednesday
						// checked it is "1010000".
						for(int j=0;j<=6;j++){
							if(ck[j].isChecked()){
								loop = loop + "1"; 
							}else{
								loop = loop + "0";
							}
						}
						if(loop.contains("1")==false){
							Toast.makeText(TimerActivity.this, "请至少选择选择一天", Toast.LENGTH_SHORT).show();
							return;
						}
						if(selid == 0){
							Toast.makeText(TimerActivity.this, "情景不能为空", Toast.LENGTH_SHORT).show();
							return;
						}
						TimerDAO timerdao = new TimerDAO(TimerActivity.this);
						// Edit mode overwrites the timer whose id was set by the row click, and
						// add mode takes a fresh id from autoID(). Both store status "0".
						if(isAdd==0){
							Tb_timer tb_timer=new Tb_timer(id, loop, time, selid,"0");
							timerdao.update(tb_timer);
						}else{
							int newid = timerdao.autoID();
							Tb_timer tb_timer=new Tb_timer(newid, loop, time, selid,"0");
							timerdao.Add(tb_timer);
						}
						// Marks the timer table as changed; Inisocket stores "no" under the same
						// key once the server answers FINISH.
						save("TimerUpdate","yes");
						timerdao.closedb();
						popuptimer.dismiss();
						// Starts the upload on a background thread; it reads the timers again from
						// the database through GetTimerstr.
						Inisocket();
						init_data();
						init_listview();
					}else{
						Toast.makeText(TimerActivity.this, "权限不够", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		bt_exit = (Button) contentView.findViewById(R.id.timer_edit_exit);
		bt_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popuptimer.dismiss();		
			}
		});

		bt_add = (ImageView) this.findViewById(R.id.timer_add);
		if(SystemValue.Theme == 0){
			bt_add.setImageResource(R.drawable.timer_add);
		}else{
			bt_add.setImageResource(R.drawable.ztimer_add);
		}
		bt_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isAdd = 1;
				popuptimer.showAtLocation(parentview, Gravity.CENTER, 0, 0);			
			}
		});
		
		bt_close = (ImageView) this.findViewById(R.id.timer_exit);
		if(SystemValue.Theme == 0){
			bt_close.setImageResource(R.drawable.exit);
		}else{
			bt_close.setImageResource(R.drawable.zexit);
		}
		bt_close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		init_data();
		init_listview();
	}
	
	/**
	 * Rebuilds the row texts, enabled flags and id table from getScrolldata in one pass, so
	 * position i lines up across data, isSelected and tID. A status of "1" means enabled.
	 */
	public void init_data(){
		TimerDAO timerdao = new TimerDAO(this);
		List<Tb_timer> listtimer = timerdao.getScrolldata();
		int i = 0;
		isSelected = new HashMap<Integer, Boolean>();
		tID = new int[listtimer.size()];
		data = new ArrayList<HashMap>();
		for(Tb_timer tb_timer:listtimer){
			map = new HashMap();
			map.put("title", GetWeekStr(tb_timer.getLoop()));
			map.put("content", tb_timer.getTime() +" " + GetSenceName(tb_timer.getSenceID()));
			data.add(map);
			if(tb_timer.getStatus().equals("1")){
				isSelected.put(i, true);
			}else{
				isSelected.put(i, false);
			}
			tID[i] = tb_timer.getID();
			i++;
		}	
		timerdao.closedb();
	}
	
    public void init_listview(){
	    adapter=new MyAdapter(this,data);
	    mListView.setAdapter(adapter);
	    mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			// Loads the timer from the database rather than from the row text, then fills the
			// popup with its values.
			TimerActivity.this.id = tID[position];
			TimerDAO td = new TimerDAO(TimerActivity.this);
			Tb_timer tt = td.find(tID[position]);
			td.closedb();
			String loop = tt.getLoop();
			for(int j = 0;j<=6;j++){
				ck[j].setChecked(false);
			}
			// Each '1' at index i checks ck[i], so a loop string longer than seven characters
			// would run past the ck array.
			for(int i=0;i<loop.length();i++){
				if(loop.substring(i, i+1).equals("1")){
					ck[i].setChecked(true);
				}
			}
			// "07:05" splits into "07" and "05"; the padded text is shown as is, and the steppers
			// parse it back to int.
			String[] sp = tt.getTime().split(":");
			if(sp.length>0){
				tv_hour.setText(sp[0]);
				tv_minute.setText(sp[1]);
			}
			// Matches the scene by name, not by id. With duplicate names the first one wins, and
			// if nothing matches the spinner keeps its previous selection.
			for(int i=0;i<strInfo.length;i++){
				if(strInfo[i].equals(GetSenceName(tt.getSenceID()))){
					spinner.setSelection(i);
					break;
				}
			}
			isAdd = 0;
			popuptimer.showAtLocation(parentview, Gravity.CENTER, 0, 0);
			}
	    	
	    });
	    mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if(SystemValue.isLan==0){
					Toast.makeText(TimerActivity.this, "内网登录才可操作", Toast.LENGTH_SHORT).show();
				}else{
					if(SystemValue.limit<1){
						Toast.makeText(TimerActivity.this, "权限不够", Toast.LENGTH_SHORT).show();
					}else{
						// Remembers the pressed timer's id so the confirm dialog knows which one
						// to delete.
						id = tID[arg2];
						showDelDialog();
					}
				}
				return true;
			}
			
		});
    }
    
    /**
     * Sends the command as a broadcast limited to this app's own package, under the action
     * "action.senddata".
     */
    private void SendData(String str){
		
		Intent intent = new Intent("action.senddata");
		intent.setPackage(getPackageName());
		intent.putExtra("data", str);
		sendBroadcast(intent);
	}
    
    /**
     * For example, "1010000" becomes "一、三", with the last separator cut off. A loop string with no
     * '1' leaves str empty, and substring(0,-1) then throws; the OK handler refuses to save such a
     * loop.
     */
    private String GetWeekStr(String loop){
    	String str = "";
    	for(int i =0;i<loop.length();i++){
    		if(loop.substring(i, i+1).equals("1")){
    			str = str + GetWeekDay(i+1) + "、";
    		}
    	}
    	return str.substring(0,str.length()-1);
    }
    
    /**
     * Maps 1 to 7 onto Monday to Sunday; any other value falls through and returns "一".
     */
    private String GetWeekDay(int day){
    	String find = "一";
    	switch (day) {
		case 1:
			find = "一";
			break;
		case 2:
			find = "二";
			break;
		case 3:
			find = "三";
			break;
		case 4:
			find = "四";
			break;
		case 5:
			find = "五";
			break;
		case 6:
			find = "六";
			break;
		case 7:
			find = "日";
			break;

		default:
			break;
		}
    	return find;
    }
    
    /**
     * Returns an empty string when no scene has the given id.
     */
    private String GetSenceName(int id){
    	SenceDAO sencedao=new SenceDAO(this);
		Tb_sence sence=new Tb_sence();
		sence=sencedao.Find(id);
		sencedao.closedb();
    	return sence!=null?sence.getName():"";
    }
    
    /**
     * The listener is attached before the adapter, so the spinner's first selection sets selid to
     * senceID[0]. With no scenes, selid stays 0 and the OK handler refuses to save.
     */
    private void ShowSpinner(){
    	
	    spinner = (Spinner) contentView.findViewById(R.id.timer_edit_sp1);   
	    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {  
			@Override  
			public void onItemSelected(AdapterView<?> arg0, View arg1,  
					int arg2, long arg3) {
				selid = senceID[arg2];
			}
			@Override  
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});   
	    
		SenceDAO sencedao=new SenceDAO(this);
		List<Tb_sence> listsence=sencedao.getScrolldata();
		strInfo = new String[listsence.size()];
		senceID = new int[listsence.size()];
		int i=0;
		for(Tb_sence tb_sence:listsence){
			strInfo[i]=tb_sence.getName();
			senceID[i]=tb_sence.getID();
			i++;
		}
		sencedao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,  R.layout.simple_spinner_item, strInfo);    
		spinner.setAdapter(stringarray);
    }
    
    /**
     * A 32-character payload is 16 hex pairs, which gives 128 bits; any other length leaves TimeS
     * unchanged. Each pair's binary string is read with its last character as bit 0, so bit j
     * lands in TimeS[i*8+j]. For example, pair 0 with binary "00000101" sets TimeS[0]=1,
     * TimeS[1]=0 and TimeS[2]=1.
     */
    private void TimerStatus(String str){
    	if(str.length() ==32){
			for(int i=0;i<16;i++){
				String binstr = SystemValue.hextobin(str.substring(i*2, i*2+2));
				for(int j=0;j<8;j++){
					TimeS[i*8+j] = Integer.valueOf(binstr.substring(7-j, 8-j));
				}
			} 
		}
    }
    
    /**
     * Copies each timer's bit from TimeS into its stored status, then rebuilds the data and the
     * list so the checkboxes match.
     */
    private void UpdateStatus(){
    	TimerDAO timerdao = new TimerDAO(this);
    	List<Tb_timer> listtimer = timerdao.getScrolldata();
    	for(Tb_timer tb_timer:listtimer){
    		timerdao.updateonof(tb_timer.getID(), String.valueOf(TimeS[tb_timer.getID()]));
    	}
    	timerdao.closedb();
    	init_data();
    	init_listview();
    }
    
	/**
	 * Writes to the private "smarthome" preferences; commit() saves synchronously.
	 */
	public void save(String key,String str)
	{
		SharedPreferences preferences = getSharedPreferences("smarthome", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, str);
		editor.commit();
	}
	
	public void showDelDialog(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("定时器");
    	builder.setMessage("删除");
    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
		    	TimerDAO td = new TimerDAO(TimerActivity.this);
		    	// Deletes the timer whose id was set by the long click, then uploads the changed
		    	// table and refreshes the list.
		    	td.detele(id);
		    	td.closedb();
				Inisocket();
				init_data();
				init_listview();
			}
		});
    	builder.setNegativeButton("取消", null);
    	builder.show();
    }
	
	/**
	 * The size of each upload chunk in bytes.
	 */
	private static final int SendSize = 256;
    private byte[] TotalBuffer,SendBB;
    /**
     * Nowcount is the index of the last chunk sent; Filecount is the number of full 256-byte
     * chunks.
     */
    private int Nowcount=0,Filecount=0;
    private InputStream in;
    private OutputStream out;
    /**
     * tcp becomes 1 when the server answers FINISH; sendend becomes 1 once the last chunk has been
     * written.
     */
    private int tcp=0,sendend=0;
    private Socket socket;
    
    /**
     * The upload runs as an exchange: the client sends "FILE_DOWN/<length>/T"; "DOWN_READY"
     * triggers the first chunk; each "OK" triggers the next chunk, or "FILE_FINISH" after the last
     * one; "FINISH/..." stores the version and closes the socket.
     */
    private void Inisocket() {
		new Thread(){
			byte[] buffer = new byte[4096];
			int temp;
			public void run(){
		    	try {
					// Encodes the text as GB2312, so the length in the header counts bytes, not
					// characters.
					TotalBuffer =  GetTimerstr().getBytes("GB2312");
				} catch (UnsupportedEncodingException e2) {
					e2.printStackTrace();
				}
		        int Tlen = TotalBuffer.length;
		        
		        // No timers means an empty string, and nothing is uploaded.
		        if(Tlen<1){
			        return;
			    }
		        
		        // For 600 bytes, Filecount is 2. DOWN_READY sends bytes 0-255, the first OK sends
		        // 256-511, and the second OK sends the remaining 88 bytes and sets sendend.
		        Filecount=(Tlen/SendSize);
		        Nowcount=0;
		        sendend=0;
		        tcp=0; 
		        socket=null;
				try {
					socket = new Socket(SystemValue.LanIP, 28888);
					in = socket.getInputStream();
					out = socket.getOutputStream();	
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If the connection failed, socket stays null and nothing is sent.
				if(socket!=null){
					String upstr = "FILE_DOWN/" + TotalBuffer.length + "/T" ;
					Log.i("tcp", upstr);
					try {
						out.write(upstr.getBytes());
						out.flush();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					while(tcp==0){
						if(socket.isConnected()){
							try {
								// Each read is matched as one whole reply, so "OK" and
								// "DOWN_READY" are recognised only when they arrive alone in a
								// single read.
								while ((temp = in.read(buffer)) != -1) {              			
									String result = new String(buffer,0,temp,"gb2312");
									Log.d("tcp", result);
									if(result.contains("FINISH/")){
										String[] sp = result.split("\\/");
										save("TimerUpdate","no");
										// Keeps the field after "FINISH/" minus its first
										// character; for example, "FINISH/x5" stores "5" under
										// "ver2".
										save("ver2",sp[1].substring(1));
										tcp=1;
										// Closing the socket ends the read loop, either through an
										// exception or through end of stream.
										socket.close();
									} 
									if(result.equals("DOWN_READY")){
										// A payload of at most 256 bytes goes out in full as the
										// only chunk, and it is marked as the last one.
										if (Tlen > SendSize) {
						                    SendBB = new byte[SendSize]; 
						                    System.arraycopy(TotalBuffer, 0 ,SendBB, 0, SendSize);
						                } else {
						                	SendBB = new byte[Tlen]; 
						                    System.arraycopy(TotalBuffer, 0 ,SendBB, 0, Tlen);
						                    sendend = 1;
						                    new Thread(Timer1).start();
						                }
										out.write(SendBB);
										out.flush();
									}
									if(result.equals("OK")){
										if(sendend==1){
											out.write("FILE_FINISH".getBytes());
											out.flush();	
										}else{
											Nowcount++;
											// When Tlen is an exact multiple of 256, this branch
											// ends by sending a zero-length chunk before sendend
											// is set.
											if (Nowcount<Filecount) {
							                    SendBB = new byte[SendSize]; 
							                    System.arraycopy(TotalBuffer, Nowcount*SendSize ,SendBB, 0, SendSize);
							                } else if(Tlen>SendSize) {
							                    SendBB = new byte[Tlen-(Nowcount)*SendSize];
							                    System.arraycopy(TotalBuffer, Nowcount*SendSize ,SendBB, 0, Tlen-(Nowcount)*SendSize);
							                    sendend=1;
							                    new Thread(Timer1).start();
							                } 
											out.write(SendBB);
											out.flush();										
										}
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// The server closed the connection or a read failed: the upload ends.
							break;
						}
					}
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
    }
    
    /**
     * Produces one "id*loop*time*scene*status#" record per timer; for example,
     * "3*1010000*07:05*2*1#".
     */
    public String GetTimerstr(){
    	TimerDAO timerdao = new TimerDAO(this);
    	List<Tb_timer> listtimer = timerdao.getScrolldata();
    	String Tstr = "";
    	for(Tb_timer tb_timer:listtimer){
    		Tstr = Tstr + String.valueOf(tb_timer.getID()) + "*" + tb_timer.getLoop() + "*" + tb_timer.getTime() + "*" + tb_timer.getSenceID() + "*" + tb_timer.getStatus() +"#";
    	}
    	timerdao.closedb();
    	Log.i("tstr", Tstr);
    	return Tstr;
    }
    
	/**
	 * One second after the last chunk, it sends "FILE_FINISH" unless FINISH has already been
	 * received; this can overlap with the OK handler sending the same command.
	 */
	Runnable Timer1=new Runnable() {
        public void run() {
            try {
                Thread.sleep(1000);
                if (tcp==0){
                    out.write("FILE_FINISH".getBytes());
                    out.flush();
                }
            } catch (InterruptedException e) {                
                e.printStackTrace();
            } catch (IOException e1) {
				e1.printStackTrace();
			}   
        }
    };
    
	@Override
	protected void onDestroy() {
		if(popuptimer.isShowing()){
			popuptimer.dismiss();
		}
		// Matches the registerReceiver call in onCreate.
		unregisterReceiver(bcr);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		Log.i("smart", "kedown");
	    switch (keyCode)
	    {
	        case KeyEvent.KEYCODE_BACK:
	        	Log.i("smart", "keyback");
	        	// Closes the popup, and the key still passes to super for normal back handling.
	        	popuptimer.dismiss();
	            break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Builds one row per entry in data, with its checkbox state taken from isSelected and its
	 * timer id from tID.
	 */
	class MyAdapter extends BaseAdapter {
		// 列表项个数上限
		int count = scroll_num;
		// 填充数据的list
		ArrayList<HashMap> mData;
		// 上下文
		Context mContext;
		// 界面布局装载器
		LayoutInflater mInflater;

		public MyAdapter(Context context, ArrayList<HashMap> data) {
			this.mContext = context;
			this.mData = data;
			mInflater = (LayoutInflater)mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (count > mData.size()) {
				count = mData.size();
			}
		}

		// ListView Item个数
		@Override
		public int getCount() {
			return mData.size();
		}

		// ListView Item
		@Override
		public Object getItem(int position) {
			return position;
		}

		// ListView Item Id
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.timer_item_listview, null);
				holder = new ViewHolder();
		
				
				holder.content = (TextView) convertView.findViewById(R.id.item_listview_content2);
				holder.title = (TextView) convertView.findViewById(R.id.item_listview_title);
				
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.item_listview_checkbox);
				holder.relalayout = (RelativeLayout) convertView.findViewById(R.id.timer_list_rela);
				if(SystemValue.Theme == 0){
					holder.relalayout.setBackgroundResource(R.drawable.inputboxf);
				}else{
					holder.relalayout.setBackgroundResource(R.drawable.zinputboxf);
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			
			if(SystemValue.Theme == 0){
				holder.relalayout.setBackgroundResource(R.drawable.inputboxf);
			}else{
				holder.relalayout.setBackgroundResource(R.drawable.zinputboxf);
			}
			// Reads the outer data list, which is the same list passed to the constructor by
			// init_listview.
			holder.content.setText(data.get(position).get("content").toString());
			holder.title.setText(data.get(position).get("title").toString());
			
			// 根据isSelected来设置checkbox的选中状况
			holder.checkBox.setChecked(isSelected.get(position));
			holder.checkBox.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// For example, timer id 7 sends "ST_0007_01" to enable and "ST_0007_00" to
					// disable. Only isSelected changes here, and the stored status is written
					// later by UpdateStatus.
					String ids = String.format("%04d", tID[position]); 
					if (isSelected.get(position)) {
						isSelected.put(position, false);
						SendData("ST_"+ids+"_00"); 
					} else {
						isSelected.put(position, true);
						SendData("ST_"+ids+"_01"); 
					}
					MyAdapter.this.notifyDataSetChanged();				
				}
			});
			
			return convertView;
		}

	}
	

	class ViewHolder {
		TextView content;
		TextView title;
		CheckBox checkBox;
		RelativeLayout relalayout;
	}

	
}

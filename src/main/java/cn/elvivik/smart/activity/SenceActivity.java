/*
 * Edits the ordered action list of one stored scene, whose ID comes in with the launching intent,
 * and uploads every scene to a host at SystemValue.LanIP after saving. Three chained spinners
 * (floor, room, device) fill a list of candidate actions. Long-pressing a candidate appends it,
 * and the scene list's context menu moves, copies or deletes rows. Row labels and encoded action
 * IDs live in two parallel arrays in senceinfo, and the ID array is one slot longer because slot 0
 * holds the part before the first "$" of the stored string. Saving writes the "$"-joined IDs back
 * through SenceDAO and starts a thread that sends the serialised scene table over TCP in 256-byte
 * chunks.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.DeviceDAO;
import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.LinkageDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.SenceDAO;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart.dao.Tb_device;
import cn.elvivik.smart.dao.Tb_floor;
import cn.elvivik.smart.dao.Tb_linkage;
import cn.elvivik.smart.dao.Tb_room;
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
import java.util.List;

public class SenceActivity extends Activity {

	private EditText et_value;
	private View contentView;
	private View parentview;
	private Spinner floors,rooms,devices;
	private ListView sencelv,actionlv;
	/**
	 * Holds the state shared by the spinners and lists: ID arrays in step with each spinner's
	 * entries, actionID in step with the candidate list, and actions/actionIDstr for the scene,
	 * where actions[k] pairs with actionIDstr[k+1].
	 */
	SenceInfo senceinfo;
	/**
	 * Scene being edited, read from the int extra "ID"; Bundle.getInt yields 0 when the key is
	 * absent.
	 */
	private int senceid=0;
	/**
	 * Scene-list row that the context menu and the popup act on; set by a long press, or by a
	 * click on an editable row.
	 */
	private int selectedPosition;
	private AdapterView<?> lastParent;
	/**
	 * Pending H action ID and its path label, held while the popup asks for its value in mode 2.
	 */
	private String HSid,HSstr;
	PopupWindow popuptimer;
	/**
	 * Tells the popup's OK button what to do: 0 edits the row at selectedPosition, 1 appends a
	 * delay entry, 2 appends the pending H action with the typed value; any other value only
	 * refreshes the list.
	 */
	private int Ptimeradd=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call comes first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		if(SystemValue.Landscape==1){
			if(this.getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 
			    { 
			    	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
			    } 
			this.setContentView(R.layout.sence_edith); 
		}else{
			this.setContentView(R.layout.sence_edit);  
		}
		
		Bundle bundle = this.getIntent().getExtras(); 
		senceid=bundle.getInt("ID");

		// LoadSenceEdit assigns sencelv, so it has to run before registerForContextMenu, which
		// would otherwise get null.
		LoadSenceEdit(senceid);
		this.registerForContextMenu(sencelv);
		/******************************************************输入框弹窗*************************************************/
		parentview=this.findViewById(R.id.senceedit_relat);
		// One popup serves every numeric entry. Its buttons read et_value and Ptimeradd only when
		// clicked, so building it after LoadSenceEdit is enough.
		contentView = getLayoutInflater().inflate(R.layout.inputbox, null);
		popuptimer = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		// Focusable lets the popup's EditText take keyboard input.
		popuptimer.setFocusable(true);
		ColorDrawable draw = new ColorDrawable(0xff000000);
		popuptimer.setBackgroundDrawable(draw);
		et_value=(EditText)contentView.findViewById(R.id.inputbox_et1);		
	
        /*********************************************************保存场景按钮事件***********************************************/ 
        Button bt_save = (Button)this.findViewById(R.id.senceedit_save);  
        bt_save.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			// Saving is refused unless SystemValue.isLan is nonzero and SystemValue.limit is
    			// at least 1. Each refusal shows a toast and keeps the activity open.
    			if(SystemValue.isLan==0){
    				Toast toast = Toast.makeText(SenceActivity.this, "内网登录才可操作", Toast.LENGTH_SHORT);
    			    toast.show();
    			}else{
    				if(SystemValue.limit>=1){
    					String actions="";
    					SenceDAO sencedao=new SenceDAO(SenceActivity.this); 
    					  
    					Tb_sence sence=sencedao.Find(senceid);
    					// Rebuilds the stored string by prefixing every ID from slot 1 with "$",
    					// so IDs ["", "A12_1", "STA5"] give "$A12_1$STA5". Slot 0 is left out, and
    					// an empty list gives an empty string.
    					for(int i=1;i<senceinfo.actionIDstr.length;i++){
    						actions=actions+"$"+senceinfo.actionIDstr[i]; 
    					}
    					// If Find returns null, nothing is written or uploaded, but the activity
    					// still closes.
    					if(sence!=null){ 
    						sence.setactions(actions);      						
    						sencedao.update(sence);
    						// The upload reads the whole scene table, so it starts only after
    						// update has written this scene. The flag set next goes back to "no"
    						// on the upload thread once the host answers FINISH.
    						Inisocket();
    						save("SenceUpdate","yes");	
    					}         		       		
    		    		sencedao.closedb();		    	  	
    		    		// finish does not wait for the upload thread; that thread keeps running
    		    		// after the activity closes.
    		    		finish();
    				}else{
        				Toast toast = Toast.makeText(SenceActivity.this, "权限不够", Toast.LENGTH_SHORT);
        			    toast.show();
        			}				 				
    			}
    		}	    		
    	});
    
        /********************************************************************退出按钮*******************************************/
        Button bt_exit = (Button)this.findViewById(R.id.senceedit_exit);  
        bt_exit.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    		    finish();
    		}	    		
    	});
        
        /***************************************************输入框确定按钮事件****************************************************/ 
        Button bt_inputok = (Button)contentView.findViewById(R.id.inputbox_ok); 
        bt_inputok.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			String str;
    			popuptimer.dismiss();
    			switch(Ptimeradd){
    				case 0:   
    					// Mode 0 rewrites the row at selectedPosition in place, and the ID prefix
    					// decides how. Delay (STA) and countdown (STB) rows take the typed text
    					// after the prefix without checking it.
    					if(senceinfo.actionIDstr[selectedPosition+1].contains("STA")){
    						senceinfo.actions[selectedPosition]="系统工具/延时器/"+et_value.getText().toString()+"秒";
    						senceinfo.actionIDstr[selectedPosition+1]="STA"+et_value.getText().toString();
    					}
    					if(senceinfo.actionIDstr[selectedPosition+1].contains("STB")){
    						senceinfo.actions[selectedPosition]="系统工具/倒计时/"+et_value.getText().toString()+"秒";
    						senceinfo.actionIDstr[selectedPosition+1]="STB"+et_value.getText().toString();
    					}
    					// An H row takes the value only if it has 1 to 9 digits, which also keeps
    					// Integer.valueOf within int range. The label loses its last "/" segment
    					// and gets the new number. The ID keeps the part before "_" plus the value
    					// in lowercase hex, padded to two digits: "H12_28" with input 75 becomes
    					// "H12_4b", and input 5 gives "H12_05".
    					if(senceinfo.actionIDstr[selectedPosition+1].substring(0,1).equals("H")&&et_value.getText().toString().matches("\\d{1,9}")){
    						String s="";
    						String[] SP=senceinfo.actions[selectedPosition].split("/");    						
    						for(int i=0;i<SP.length-1;i++){
    							s=s+SP[i]+"/";    							
    						}
    						senceinfo.actions[selectedPosition]=s+et_value.getText().toString(); 
    						SP=senceinfo.actionIDstr[selectedPosition+1].split("_");
    						s=Integer.toHexString(Integer.valueOf(et_value.getText().toString())); 
    	    				if(s.length()==1)s="0"+s;
    						senceinfo.actionIDstr[selectedPosition+1]=SP[0]+"_"+s;
    					}
    					 break; 
    				// Mode 1 appends a delay entry; for example, input 3 gives the ID "STA3". The
    				// text is not checked.
    				case 1:
    					str="系统工具/延时器/"+et_value.getText().toString()+"秒";
    					addAction(str,"STA"+et_value.getText().toString()); 
    					break;
    				case 2:
    					// Mode 2 appends the H action picked from the candidate list. A
    					// non-numeric value cancels the append, though the list is still rebuilt
    					// below.
    					if(!et_value.getText().toString().matches("\\d{1,9}"))break;
    					String s=Integer.toHexString(Integer.valueOf(et_value.getText().toString())); 
    					if(s.length()==1)s="0"+s;
    		    		addAction(HSstr+"/"+et_value.getText().toString(),HSid+"_"+s);    		    			
    		    		break;
    		    	default:
    		    		break; 
    			} 
    			// Rebuilding the adapter from senceinfo.actions shows the edit. addAction has
    			// already set one, so in modes 1 and 2 this sets it again.
    			String[] strInfo=senceinfo.actions;
    			ArrayAdapter<String> stringarray = new ArrayAdapter<String>(SenceActivity.this,   
    	         		android.R.layout.simple_list_item_1,strInfo);                 	
    			sencelv.setAdapter(stringarray);  			
    		}	    		
    	});
        
        /*****************************************************输入框退出按钮*****************************************************/ 
        Button bt_inputexit = (Button)contentView.findViewById(R.id.inputbox_exit); 
        bt_inputexit.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			popuptimer.dismiss();    			
    		}	    		
    	});
        
	}
	
	/**
	 * Binds the views, fills the floor spinner, wires every list and spinner listener, then
	 * decodes the stored action string of scene ID into the scene list. The spinners form a chain:
	 * each selection reloads the next level's entries and ID array, ending in LoadSenceAction.
	 */
	private void LoadSenceEdit(int ID){
		String[] strInfo ;
		senceinfo=new SenceInfo(); 
		sencelv=(ListView)this.findViewById(R.id.senceedit_lv1);
		actionlv=(ListView)this.findViewById(R.id.senceedit_lv2); 
		
		floors=(Spinner)this.findViewById(R.id.senceedit_splc);
		rooms=(Spinner)this.findViewById(R.id.senceedit_spfj);
		devices=(Spinner)this.findViewById(R.id.senceedit_spsb);
    	FloorDAO floordao=new FloorDAO(this);
    	ActionDAO actiondao=new ActionDAO(this);
    	DeviceDAO devicedao=new DeviceDAO(this);
    	RoomDAO roomdao=new RoomDAO(this);    	
    	
    	List<Tb_floor> listfloor = floordao.getScrolldata();
    	// Two slots past the real floors hold pseudo-entries, tagged by the IDs 1000 and 1001 that
    	// the selection listener tests for.
    	strInfo = new String[listfloor.size()+2];
    	senceinfo.floorID=new int[listfloor.size()+2];
    	int i=0;
    	for (Tb_floor tb_floor: listfloor) {
    		senceinfo.floorID[i]=tb_floor.getID();
			strInfo[i]=tb_floor.getName(); 
			i++;
		}
    	senceinfo.floorID[i]=1000;
    	strInfo[i++]="延时器";
    	senceinfo.floorID[i]=1001;
    	strInfo[i++]="安防";
    	ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo); 
		floors.setAdapter(stringarray);
		// With no real floors, index 0 is the first pseudo-entry, so no room lookup runs here.
		if(listfloor.size()>0)LoadSenceRoom(senceinfo.floorID[0]);
		
		/**********************************************楼层切换事件**********************************************/ 
		floors.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
	   		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	   			// The pseudo-entries replace the candidate list directly and leave the room and
	   			// device spinners as they were. The first one sets a single marker ID that the
	   			// long-press handler checks for instead of an action ID.
	   			if(senceinfo.floorID[position]==1000){
	   				senceinfo.actionID=new String[]{"延时器"};
	   				String[] strInfo={"长按添加"};
	   				ArrayAdapter<String> stringarray = new ArrayAdapter<String>(SenceActivity.this,   
	   		         		android.R.layout.simple_list_item_1,strInfo);                 	
	   				actionlv.setAdapter(stringarray); 
	   				
	   			}else if(senceinfo.floorID[position]==1001){
	   				String[] strInfo={"布防","撤防"};
	   				senceinfo.actionID=new String[]{"AF1","AF0"};
	   				ArrayAdapter<String> stringarray = new ArrayAdapter<String>(SenceActivity.this,   
	   		         		android.R.layout.simple_list_item_1,strInfo);                 	
	   				actionlv.setAdapter(stringarray); 
	   			}else{
	   				LoadSenceRoom(senceinfo.floorID[position]);	 
	   			}
	   			 
	   		}
    		public void onNothingSelected(AdapterView<?> parent) {    			
    		}	    		
    	});
		/********************************************房间切换事件*********************************************/
		rooms.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
	   		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	    		LoadSenceDevice(senceinfo.roomID[position]);	
	   		}
    		public void onNothingSelected(AdapterView<?> parent) {   			
    		}	    		
    	});
		/********************************************设备切换事件*********************************************/
		devices.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
	   		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	   			 LoadSenceAction(senceinfo.deviceID[position]);	   			 
	   		}
    		public void onNothingSelected(AdapterView<?> parent) {    			
    		}	    		
    	});
		/********************************************长按添加动作事件*********************************************/
		actionlv.setOnItemLongClickListener(new OnItemLongClickListener(){
	        // position indexes senceinfo.actionID, which every loader sets together with the
	        // adapter on actionlv.
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
	        	if(senceinfo.actionID[position].equals("延时器")){
	        		// The marker row opens the popup in mode 1, so the typed number becomes a new
	        		// delay entry.
	        		Ptimeradd=1;
					popuptimer.showAtLocation(parentview, Gravity.CENTER, 0, 0);
	        	}else{
	        		if(senceinfo.actionID[position].equals("AF0")||senceinfo.actionID[position].equals("AF1")){
		        		String str;
		        		if(senceinfo.actionID[position].equals("AF0")){
		        			str="撤防";
		        		} else{
		        			str="布防";
		        		}
		        		addAction(str,senceinfo.actionID[position]);
		        	}else{
		        		// The label is the path of the three spinner selections plus the
		        		// candidate's own text, as floor/room/device/name.
		        		String Ts=floors.getSelectedItem().toString()+"/"+rooms.getSelectedItem().toString()+"/"+devices.getSelectedItem().toString()+"/";
		        		Ts=Ts+parent.getItemAtPosition(position).toString();
		        		// H candidates still need a value, so the ID and label wait in HSid and
		        		// HSstr until the popup's OK button appends them in mode 2.
		        		if(senceinfo.actionID[position].substring(0,1).equals("H")){
		        			Ptimeradd=2;
		        			HSid=senceinfo.actionID[position];
		        			HSstr=Ts;
		        			popuptimer.showAtLocation(parentview, Gravity.CENTER, 0, 0);
		        		}else{
		        			addAction(Ts,senceinfo.actionID[position]);
		        		}
		        		
		        	}
	        	}
	        	
	        	return false;
	        } 
        }); 
		/*********************************************长按sence列表事件*********************************************/	
		sencelv.setOnItemLongClickListener(new OnItemLongClickListener(){
	        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
	           
	        	Log.i("sence", position+"");               
	        	lastParent=parent;
	        	selectedPosition=position;           
	            
	            // Returning false leaves the long press unconsumed, so the context menu registered
	            // on sencelv still opens, and MenuOP then uses the position stored here.
	            return false;
	        } 
        });
		/*********************************************sence列表中的项目单击事件*********************************************/	
		sencelv.setOnItemClickListener(new OnItemClickListener(){
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
	            
	            Log.i("sence", senceinfo.actionIDstr[position+1]);
	            // A click always selects edit mode 0. Only delay, countdown and H rows open the
	            // popup, preset with their current value; other rows leave selectedPosition
	            // unchanged.
	            Ptimeradd=0;
	            if(senceinfo.actionIDstr[position+1].contains("STA")||senceinfo.actionIDstr[position+1].contains("STB")){
	            	
	            	selectedPosition=position;
	            	et_value.setText(senceinfo.actionIDstr[position+1].substring(3));
	            	popuptimer.showAtLocation(parentview, Gravity.CENTER, 0, 0);
	            }  
	            if(senceinfo.actionIDstr[position+1].substring(0,1).equals("H")){
	            	
	            	selectedPosition=position;
	            	String[] sp=senceinfo.actionIDstr[position+1].split("_");
	            	// The stored hex is shown in decimal, so "H12_4b" presets 75.
	            	et_value.setText(String.valueOf(Integer.parseInt(sp[1],16)));
	            	popuptimer.showAtLocation(parentview, Gravity.CENTER, 0, 0);
	            } 
	        } 
       }); 
        
		SenceDAO sencedao=new SenceDAO(this); 
		Tb_sence sence=sencedao.Find(ID);
   	    sencedao.closedb();
   	    Log.i("samrt", sence.getactions());
		// Strings saved by this activity start with "$", so sp[0] is the empty part before it, and
		// list row k comes from sp[k+1]. actionIDstr takes sp itself, which keeps that offset.
		String[] sp=sence.getactions().split("\\$");
		String onoff="";
		strInfo = new String[sp.length-1];
		senceinfo.actions=new String[sp.length-1];
		senceinfo.actionIDstr=new String[sp.length-1];
		senceinfo.actionIDstr=sp;     					
		for(i=1;i<sp.length;i++){
			// Each row starts with a fixed label and keeps it when no branch below matches or a
			// lookup in the chain comes back null.
			strInfo[i-1]="无-请删除";
			// An empty entry returns at once, before the DAOs are closed and before sencelv gets
			// an adapter.
			if(!sp[i].equals("")){
				// A and H entries name a stored action by the number after the first letter; AF
				// entries also start with A and are excluded here. H values are hex, so "H7_1e"
				// appends "/30". A values 1 and 0 append the on and off labels, and 2 appends
				// nothing.
				if((sp[i].subSequence(0,1).equals("A")||sp[i].subSequence(0,1).equals("H"))&&!sp[i].contains("AF")){
					String sp1[]=sp[i].split("_");
					Tb_action action;
					if(sp[i].subSequence(0,1).equals("H")){
						action=actiondao.Find(Integer.valueOf(sp1[0].substring(1)));
						onoff="/"+String.valueOf(Integer.parseInt(sp1[1],16));
					}else{
						action=actiondao.Find(Integer.valueOf(sp1[0].substring(1)));
						if(sp1[1].equals("0")){
							onoff="关";
						}
						if(sp1[1].equals("1")){
							onoff="开";
						}
						if(sp1[1].equals("2")){
							onoff="";
						}
					}					
		      	    if(action!=null){		      	    	
		      	    	
		      	    	// The label is resolved through action, device, room and floor in turn.
		      	    	// Any null stops the chain and keeps the starting label.
		      	    	Tb_device device=devicedao.Find(action.getdeviceID());		      	    	
		      	    	if(device!=null){
		      	    		Tb_room room=roomdao.find(device.getroomID());		      	    		
		      	    		if(room!=null){
		      	    			Tb_floor floor = floordao.Find(room.getfloorID());		      	    			
		      	    			if(floor!=null){
		      	    				String str=action.getName();
		      	    				// Unnamed actions take a direction label derived from their
		      	    				// picture name.
		      	    				if(action.getName().equals("")){
		      	    					str=GetotherName(action.getpicName()); 
		      	    				}
		      	    				strInfo[i-1]=floor.getName()+"/"+room.getName()+"/"+device.getName()+"/"+str+onoff;
		      	    				
		      	    			}
		      	    		}
		      	    	}
		      	    	 
		      	    }
				} 
				// These checks test containment, not the prefix, and run after the A/H branch, so
				// a later match overwrites an earlier label.
				if(sp[i].contains("STA")){
					strInfo[i-1]="系统工具/延时器/"+sp[i].substring(3)+"秒";
				}
				if(sp[i].contains("STB")){
					strInfo[i-1]="系统工具/倒计时/"+sp[i].substring(3)+"秒";
				}
				if(sp[i].contains("STL")){
					strInfo[i-1]="系统工具/循环/"+sp[i].substring(3)+"次";
				}
				if(sp[i].contains("AF1")){
					strInfo[i-1]="布防";				
				}
				if(sp[i].contains("AF0")){
					strInfo[i-1]="撤防";				
				}
				// RF entries carry a linkage ID after two letters and a state where "0" means off
				// and anything else on; TT entries carry a timer ID. Both open and close their own
				// DAO for each entry.
				if(sp[i].contains("RF")){
					String sp1[]=sp[i].split("_");
					LinkageDAO dao=new LinkageDAO(this);
					Tb_linkage linkage=dao.findcheck(Integer.valueOf(sp1[0].substring(2)));						
					dao.closedb();
					if(sp1[1].equals("0")){
						strInfo[i-1]="信号输入/"+linkage.getCheckname()+"关闭";
					}else{
						strInfo[i-1]="信号输入/"+linkage.getCheckname()+"开启";
					}					
				} 
				if(sp[i].contains("TT")){
					String sp1[]=sp[i].split("_");
					TimerDAO dao=new TimerDAO(this);
					Tb_timer timer=dao.find(Integer.valueOf(sp1[0].substring(2)));
					dao.closedb();
					strInfo[i-1]="定时器/"+timer.getTime();
				} 
				senceinfo.actions[i-1]=strInfo[i-1];
			}else{
				return;
			}
		}
	    actiondao.closedb(); 
	    devicedao.closedb();
	    roomdao.closedb();
	    floordao.closedb();
		ArrayAdapter<String> stringarray1 = new ArrayAdapter<String>(this,   
         		android.R.layout.simple_list_item_1,strInfo);                 	
		sencelv.setAdapter(stringarray1);
		
	}
	
	/**
	 * Replaces the room spinner's entries and senceinfo.roomID with the rooms of floor ID, in the
	 * same order, so a selected position maps to its room ID.
	 */
	private void LoadSenceRoom(int ID){
    	RoomDAO roomdao=new RoomDAO(this); 
    	List<Tb_room> listroom = roomdao.getScrolldata(ID);
    	String[] strInfo = new String[listroom.size()];
    	senceinfo.roomID=new int[listroom.size()];
    	int i=0;
    	for (Tb_room tb_room: listroom) {
    		senceinfo.roomID[i]=tb_room.getID();
			strInfo[i]=tb_room.getName(); 
			i++;
		}
    	roomdao.closedb();
    	ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo); 
		rooms.setAdapter(stringarray);
		// A floor with no rooms keeps no devices or actions of the floor shown before.
		if(listroom.size()==0){
			devices.setAdapter(new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo));
			LoadSenceAction(0);
		}
		Log.i("samrt", "loadroom");
		
    }
	
	/**
	 * Does the same for the devices of room ID. It also loads the first device's candidates at
	 * once, or calls LoadSenceAction(0) when the room has no devices.
	 */
	private void LoadSenceDevice(int ID){
    	DeviceDAO devicedao=new DeviceDAO(this);    	 	
    	List<Tb_device> listdevice = devicedao.getScrolldata(ID);
    	String[] strInfo = new String[listdevice.size()];
    	senceinfo.deviceID=new int[listdevice.size()];
    	int i=0;
    	for (Tb_device tb_device: listdevice) {
    		senceinfo.deviceID[i]=tb_device.getID();
			strInfo[i]=tb_device.getName(); 
			i++;
		}
    	devicedao.closedb();
    	ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo); 
		devices.setAdapter(stringarray);
		if(listdevice.size()>0){
			LoadSenceAction(senceinfo.deviceID[0]);
		}else{
			LoadSenceAction(0);
		}
		
		Log.i("samrt", "loaddevice"+listdevice.size());
    }
	
	/**
	 * Builds the candidate list for device ID, together with its encoded IDs in senceinfo.actionID
	 * at matching positions.
	 */
	private void LoadSenceAction(int ID){
		// 0 comes from callers that have no room or device, and it is passed to the query as -1.
		if(ID==0)ID=-1;
		ActionDAO actiondao=new ActionDAO(this);
		List<Tb_action> listaction=actiondao.getScrolldata(ID, "ALL");
		List<String> listName=new ArrayList<String>();   	
    	List<String> listID=new ArrayList<String>();
    	for (Tb_action tb_action: listaction) {
    		String ids=String.valueOf(tb_action.getID());
    		String str;
    		if(tb_action.getName().equals("")){
    			str=GetotherName(tb_action.getpicName()); 
			}else{
				str=tb_action.getName();
			}
    		// Actions whose rftype SystemValue.isDbAction accepts give two candidates. For action
    		// 4 these are its name with the on label as "A4_1", then with the off label as "A4_0".
    		if(SystemValue.isDbAction(tb_action.getrftype())){    			
    			listName.add(str+"开");
    			listID.add("A"+ids+"_1");	
    			listName.add(str+"关");
    			listID.add("A"+ids+"_0");
    			
    		}else{
    			listName.add(str);
    			// spbox "HS" gives a bare "H<id>" that gets its value later from the popup. Every
    			// other action gets "_2", which LoadSenceEdit decodes to no suffix.
    			if(tb_action.getspbox().equals("HS")){
    				listID.add("H"+ids);
    			}else{
    				listID.add("A"+ids+"_2");
    			}   			
    		} 
    		
    	}
    	senceinfo.actionID=listID.toArray(new String[listID.size()]);
    	String[] strInfo=listName.toArray(new String[listName.size()]);
    	actiondao.closedb(); 
    	
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,   
         		android.R.layout.simple_list_item_1,strInfo);                 	
		actionlv.setAdapter(stringarray);
		Log.i("samrt", "loadaction"+ID);
	}
	
	/**
	 * Maps a picture name to a direction or OK label by substring. The checks run in order and the
	 * last match wins, so a name containing both "up" and "center" gives OK; a name matching none
	 * gives an empty string.
	 */
	private String GetotherName(String picname){
		String str="";
		if(picname.contains("left"))str="向左";
		if(picname.contains("right"))str="向右";
		if(picname.contains("up"))str="向上";
		if(picname.contains("down"))str="向下";
		if(picname.contains("center"))str="OK";		
		return str;
	}
	
	/**
	 * Appends a label and its ID to the parallel arrays and shows the new list. Both arrays grow
	 * by one, so actionIDstr stays one slot longer than actions.
	 */
	private void addAction(String str,String ids){
		String[] strInfo=new String[senceinfo.actions.length+1];
    	System.arraycopy(senceinfo.actions, 0, strInfo, 0, senceinfo.actions.length);
    	strInfo[senceinfo.actions.length]=str;
    	ArrayAdapter<String> stringarray = new ArrayAdapter<String>(SenceActivity.this,   
         		android.R.layout.simple_list_item_1,strInfo);                 	
		sencelv.setAdapter(stringarray); 
		
		senceinfo.actions=new String[strInfo.length];
		senceinfo.actions=strInfo;		
		String[] temp=senceinfo.actionIDstr;
		senceinfo.actionIDstr=new String[senceinfo.actionIDstr.length+1];
		System.arraycopy(temp, 0, senceinfo.actionIDstr, 0, temp.length);
		senceinfo.actionIDstr[temp.length]=ids;				
	}
	
	public void onConfigurationChanged(Configuration newConfig){  
		  super.onConfigurationChanged(newConfig);
		 }
	
	/**
	 * Built for sencelv, the only view registered here. Item IDs Menu.FIRST+1 to +4 let
	 * onContextItemSelected pass 1 to 4 to MenuOP.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

	    menu.setHeaderTitle("菜单");
	    menu.setHeaderIcon(R.drawable.icon);
	    menu.add(0, Menu.FIRST + 1, 1, "上移");
	    menu.add(0, Menu.FIRST + 2, 2, "下移");
	    menu.add(0, Menu.FIRST + 3, 3, "复制");
	    menu.add(0, Menu.FIRST + 4, 4, "删除");	    
   	    
	    super.onCreateContextMenu(menu, v, menuInfo);
	}

	public boolean onContextItemSelected(MenuItem item) {

		MenuOP(item.getItemId()-Menu.FIRST);

	    	return false;
	}
	
	/**
	 * Applies menu choice id to the row at selectedPosition: 1 moves it up, 2 moves it down, 3
	 * duplicates it, 4 deletes it. Every branch changes actions[k] together with actionIDstr[k+1].
	 */
	private void MenuOP(int id){		
		switch (id){
		case 1:
			// Row 0 cannot move up; otherwise rows k-1 and k swap in both arrays.
			if(selectedPosition>0){   				    				
				String tempname=senceinfo.actions[selectedPosition];
				String tempid=senceinfo.actionIDstr[selectedPosition+1];
				senceinfo.actions[selectedPosition]=senceinfo.actions[selectedPosition-1];
				senceinfo.actionIDstr[selectedPosition+1]=senceinfo.actionIDstr[selectedPosition];
				senceinfo.actions[selectedPosition-1]=tempname;
				senceinfo.actionIDstr[selectedPosition]=tempid;
				String[] strInfo=senceinfo.actions;
    			ArrayAdapter<String> stringarray = new ArrayAdapter<String>(SenceActivity.this,   
    	         		android.R.layout.simple_list_item_1,strInfo);                 	
    				sencelv.setAdapter(stringarray);  			
    		}
			break;
		case 2:
			// The last row cannot move down; otherwise rows k and k+1 swap, which in actionIDstr
			// are slots k+1 and k+2.
			if(selectedPosition<senceinfo.actions.length-1){   				    				
				String tempname=senceinfo.actions[selectedPosition];
				String tempid=senceinfo.actionIDstr[selectedPosition+1];
				senceinfo.actions[selectedPosition]=senceinfo.actions[selectedPosition+1];
				senceinfo.actionIDstr[selectedPosition+1]=senceinfo.actionIDstr[selectedPosition+2];
				senceinfo.actions[selectedPosition+1]=tempname;
				senceinfo.actionIDstr[selectedPosition+2]=tempid;
				String[] strInfo=senceinfo.actions;
    			ArrayAdapter<String> stringarray = new ArrayAdapter<String>(SenceActivity.this,   
    	         		android.R.layout.simple_list_item_1,strInfo);                 	
    				sencelv.setAdapter(stringarray);  			
    		}
			break;
		case 3:
			// The copy goes to the end of the list, not next to the original.
			addAction(senceinfo.actions[selectedPosition],senceinfo.actionIDstr[selectedPosition+1]);		
			break;
		case 4:
			// Removes row k from actions. For example, with length 3 and k=1, rows 0 and 2 remain.
			String[] strInfo=new String[senceinfo.actions.length-1];
			if(selectedPosition>0)
				System.arraycopy(senceinfo.actions, 0, strInfo, 0, selectedPosition);				    			
			System.arraycopy(senceinfo.actions, selectedPosition+1, strInfo, selectedPosition, senceinfo.actions.length-selectedPosition-1); 
	    	ArrayAdapter<String> stringarray = new ArrayAdapter<String>(SenceActivity.this,   
	         		android.R.layout.simple_list_item_1,strInfo);                 	
			sencelv.setAdapter(stringarray); 				
			senceinfo.actions=new String[strInfo.length];
			senceinfo.actions=strInfo;
			String[] temp=senceinfo.actionIDstr;
			senceinfo.actionIDstr=new String[temp.length-1];
			// Incrementing turns k into k+1, the slot of the matching ID, before the same removal
			// is applied to actionIDstr. From k=1 with four IDs, slots 0 and 1 are kept and slot 3
			// moves to 2. After deleting row 0, slot 0 of the new array stays null, and every
			// reader starts at slot 1. selectedPosition stays incremented until the next long
			// press or click sets it.
			selectedPosition++;
			if(selectedPosition>1)
				System.arraycopy(temp, 0, senceinfo.actionIDstr, 0, selectedPosition);
			System.arraycopy(temp, selectedPosition+1, senceinfo.actionIDstr, selectedPosition, temp.length-selectedPosition-1); 
			System.out.println(temp.length);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Writes one string to the "smarthome" preferences; commit writes synchronously. It is called
	 * from both the UI thread and the upload thread.
	 */
	private void save(String key,String str){
        SharedPreferences mySharedPreferences= getSharedPreferences("smarthome", MODE_PRIVATE); 
        SharedPreferences.Editor editor = mySharedPreferences.edit(); 
        editor.putString(key,str); 
        editor.commit(); 
    }
	
	/**
	 * Hands str to any receiver of the "action.senddata" broadcast, as extra "data".
	 */
	private void SendData(String str){
        Intent intent=new Intent("action.senddata");
        intent.putExtra("data",str);
        sendBroadcast(intent);        
    }
	
	/*********************************************************TCP发送***********************************/
	private Socket socket;
	private InputStream in;
	private OutputStream out;
	/**
	 * The whole serialised scene table being uploaded.
	 */
	private byte[] TotalBuffer;
	private byte[] SendBB;
	/**
	 * Filecount is the number of full 256-byte chunks, and Nowcount is the index of the chunk last
	 * sent.
	 */
	private int Filecount=0;
	private int Nowcount=0;
	private static final int SendSize = 256;
	/**
	 * Becomes 1 once the host reports FINISH. This ends the outer loop and stops Timer1 from
	 * sending, since Timer1 reads it from another thread.
	 */
	private int tcp = 0;
	/**
	 * Becomes 1 when the chunk just written is the last, so the next OK is answered with
	 * FILE_FINISH.
	 */
	private int sendend=0;	
	
	/**
	 * Uploads the output of GetSencestr to SystemValue.LanIP on port 28888, on a new thread. The
	 * host drives the exchange: after the FILE_DOWN header with the byte length, DOWN_READY asks
	 * for the first chunk, each OK asks for the next, and a reply containing FINISH/ ends it.
	 */
	private void Inisocket(){        
        Thread socketCThread = new Thread() { 
        	int temp;
        	byte[] buffer = new byte[4096]; 
            public void run() {        
            	try {
					// The length in the header and every chunk boundary are counted in GB2312
					// bytes, not characters.
					TotalBuffer = GetSencestr().getBytes("GB2312");
				} catch (UnsupportedEncodingException e2) {					
					e2.printStackTrace();
				}
            	int Tlen=TotalBuffer.length;
                // An empty table sends nothing and opens no socket.
                if (Tlen>=1) { 
                    // Integer division: 600 bytes give Filecount 2, meaning two full chunks plus
                    // 88 bytes.
                    Filecount = Tlen / SendSize;
                    Nowcount = 0;
                    sendend=0;
                    tcp=0;          				    
    				try {
    					socket = new Socket(SystemValue.LanIP,28888);
    					in = socket.getInputStream();
    					out = socket.getOutputStream();
    				} catch (UnknownHostException e1) {
    					e1.printStackTrace();
    				} catch (IOException e1) {
    					e1.printStackTrace();
    				}
    				
    				// If the connect threw, socket was never assigned and the exchange is skipped.
    				if (socket != null) {
    					String upstr = "FILE_DOWN" + "/" + TotalBuffer.length + "/S";
    					Log.i("tcp", upstr);            					
    					try {
    						out.write(upstr.getBytes());
    						out.flush();
    					} catch (IOException e) {							
    						e.printStackTrace();
    					}
    					
                    	while(tcp==0){               		
    						if (socket.isConnected()) {                							
    							try { 
    								// Each read is decoded and compared as a whole, so a reply
    								// must arrive in a single read to equal DOWN_READY or OK.
    								while ((temp=in.read(buffer))!=-1) {
        		            			String result = new String(buffer, 0, temp, "gb2312");                                    
        		                        Log.d("tcp",result); 
        		                        // The part after the first "/", minus its first character,
        		                        // is stored as "ver1", and SenceUpdate goes back to "no".
        		                        // Closing the socket makes the next read throw, which
        		                        // reaches the break below.
        		                        if (result.contains("FINISH/")) {
        		                        	String[] sp = result.split("\\/");            		                 
        		                            save("SenceUpdate","no");
        		                            save("ver1",sp[1].substring(1));
        		                            tcp=1;
        		                            socket.close();
        		                        }
        		                        if(result.equals("DOWN_READY")){
        		                        	// A table of at most 256 bytes goes out as one chunk
        		                        	// that is also the last, so sendend is set and Timer1
        		                        	// starts at once.
        		                        	if (Tlen > SendSize) {
        		                        		SendBB = new byte[SendSize];  
        		                        		System.arraycopy(TotalBuffer, 0, SendBB, 0, SendSize);
        		                        	}else{
        		                        		SendBB = new byte[Tlen];  
        		                        		System.arraycopy(TotalBuffer, 0, SendBB, 0, Tlen);
        		                        		sendend=1;
        		                        		new Thread(Timer1).start();
        		                        	}
        		                        	out.write(SendBB);
    		                                out.flush();
        		                        };
        		                        if(result.equals("OK")){
        		                        	
        		                        	if(sendend==1){
        		                        		out.write("FILE_FINISH".getBytes());		                	
	        									out.flush();
	        								}else{
	        									// Trace for 600 bytes: DOWN_READY sends bytes 0-255.
	        									// The first OK makes Nowcount 1 and sends 256-511.
	        									// The second makes it 2, which is not below
	        									// Filecount, so the last 88 bytes from 512 go out
	        									// and sendend is set. The third OK sends
	        									// FILE_FINISH. For exactly 512 bytes, the last chunk
	        									// has zero bytes.
	        									Nowcount++;
	        									if (Nowcount < Filecount) {	        										
	        										SendBB = new byte[SendSize];  
	        										System.arraycopy(TotalBuffer, Nowcount * SendSize, SendBB, 0,
	        												SendSize);
	        									}else {
	        										if (Tlen > SendSize) {
	        											SendBB = new byte[Tlen - Nowcount * SendSize];  
	        											System.arraycopy(TotalBuffer, Nowcount * SendSize, SendBB, 0,
	        													Tlen - Nowcount * SendSize);	        																									
	        											sendend=1;
	        											new Thread(Timer1).start();
	        										}
	        									}
	        									out.write(SendBB);
	        									out.flush();	
        		                        	}	
        		                        	
        		                                
        		                        };
        		            			
        		            		}            						
    							} catch (IOException e) {
    								e.printStackTrace();
    							}            					  
    							// The host closed the connection or a read failed: the upload ends.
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
            }   
        };
        socketCThread.start();						
	}
		
		/**
		 * Started after the last chunk is sent. It waits one second, then sends FILE_FINISH unless
		 * the host has already answered FINISH, so the end marker goes out even if no OK follows.
		 * It can also follow the marker sent on that OK.
		 */
		Runnable Timer1 = new Runnable() { 
    		 
            @Override 
            public void run() { 
            	try {
					Thread.sleep(1000);
					 if(tcp==0){
	               		out.write("FILE_FINISH".getBytes());		                	
						out.flush(); 
					 }
				} catch (InterruptedException e) { 
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	              
            } 
        };
        
        /**
         * Serialises every scene row as ID*name*inv*actions*picName*sort followed by "#", in the
         * order getScrolldata returns. The actions field keeps its "$" separators, for example
         * "3*Home*0*$A12_1$STA5*pic*1#".
         */
        public String GetSencestr(){      	
        	
    		SenceDAO sencedao=new SenceDAO(this);
    		List<Tb_sence> listsence = sencedao.getScrolldata();
    		String Tstr = "";

    		for (Tb_sence tb_sence : listsence) {
    			Tstr=Tstr+String.valueOf(tb_sence.getID())+"*"+tb_sence.getName()+"*"+tb_sence.getinv()+"*"+tb_sence.getactions()+"*"+tb_sence.getpicName()+"*"+tb_sence.getSort()+"#";
    		}
    		sencedao.closedb(); 
    		Log.i("tstr", Tstr);
    		return Tstr;
    		
    	}
		
}

/*
 * Lets the user edit the ordered list of actions stored for the camera button whose ID is in
 * SystemValue.CameraID. Cascading floor, room and device spinners fill an action list;
 * long-pressing an action appends it to the button's list, and long-pressing a list entry removes
 * it. The shared SenceInfo holds the parallel arrays all listeners rely on: spinner IDs in
 * on-screen order, display strings in actions, and actionIDstr, whose slot 0 is unused so
 * actions[i] pairs with actionIDstr[i+1]. Saving joins the IDs with "$" and adds or updates the
 * Tb_cbutton row.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.CbuttonDAO;
import cn.elvivik.smart.dao.DeviceDAO;
import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart.dao.Tb_cbutton;
import cn.elvivik.smart.dao.Tb_device;
import cn.elvivik.smart.dao.Tb_floor;
import cn.elvivik.smart.dao.Tb_room;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.util.List;

//一键编辑界面
public class CameraButton extends Activity{
	/**
	 * The three spinners form a chain: each selection rebuilds the adapter of the next one and the
	 * ID array that the next listener indexes by position.
	 */
	private Spinner floors;//楼层列表
	private Spinner rooms;//房间列表
	private Spinner devices;//设备列表
	private ListView actionlv;//手机可操作动作列表
	/**
	 * Created in LoadSenceEdit before any listener can fire; the listeners swap its arrays for new
	 * ones rather than editing them in place.
	 */
	SenceInfo senceinfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		//在进入时判断是否为横屏或竖屏
		if(SystemValue.Landscape == 1)//横屏
		{
			 // In landscape mode the activity forces landscape orientation and uses the landscape
			 // layout; otherwise it requests no orientation and uses the portrait layout.
			 if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) 
	         {  
	        	 this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
	         }
			 setContentView(R.layout.camera_button_edith);
		}
		else
		{
			setContentView(R.layout.camera_button_edit);	
		}
		//加载一键编辑界面
		LoadSenceEdit(SystemValue.CameraID);
		//保存按钮
        Button bt_save = (Button)findViewById(R.id.camerabutton_save);
        bt_save.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each ID gets a leading "$", so IDs 5 and 9 give "$5$9"; on load, splitting that
				// gives ["", "5", "9"], which restores the unused slot 0.
				String actions = "";
				CbuttonDAO cbuttondao = new CbuttonDAO(CameraButton.this);
				Tb_cbutton cbutton = cbuttondao.Find(SystemValue.CameraID);//根据图片ID查找数据			
				// Starts at 1 to skip the unused slot 0, which holds null for a new list or the
				// empty leading piece after a load.
				for(int i = 1;i < senceinfo.actionIDstr.length;i ++)
				{
					//此处对动作ID进行编号，将ID存储起来
					actions = actions + "$" + senceinfo.actionIDstr[i];
				}
				//如果不存在则添加否则更新
				if(cbutton == null)
				{
					// No row exists yet for this picture ID, so a new one is inserted with the
					// joined action IDs.
					cbutton = new Tb_cbutton(SystemValue.CameraID,actions);
					cbuttondao.Add(cbutton);
				}
				else
				{
					cbutton.setActions(actions);
					cbuttondao.update(cbutton);
				}
				cbuttondao.closedb();
				Log.i("samrt", "动作" + actions);
				CameraButton.this.finish();
			}
		});
        //退出按钮
        Button bt_exit = (Button)findViewById(R.id.camerabutton_exit);
        bt_exit.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				CameraButton.this.finish();
			}
		});
	}
	//加载一键编辑界面
	private void LoadSenceEdit(int ID)
	{
		senceinfo = new SenceInfo();
		ListView sencelv = (ListView)findViewById(R.id.camerabutton_lv1);
		//动作列表
		actionlv = (ListView)findViewById(R.id.camerabutton_lv2);
		floors = (Spinner)findViewById(R.id.camerabutton_splc);//楼层
		rooms = (Spinner)findViewById(R.id.camerabutton_spfj);//房间
		devices = (Spinner)findViewById(R.id.camerabutton_spsb);//设备
		FloorDAO floordao = new FloorDAO(this);
		ActionDAO actiondao = new ActionDAO(this);
		DeviceDAO devicedao = new DeviceDAO(this);
		RoomDAO roomdao = new RoomDAO(this);
		List<Tb_floor> listfloor = floordao.getScrolldata();//获取所有楼层信息
		String strInfo[] = new String[listfloor.size()];//楼层名
		senceinfo.floorID = new int[listfloor.size()];//楼层ID
		int I = 0;
		for(Tb_floor tb_floor:listfloor)
		{
			senceinfo.floorID[I] = tb_floor.getID();
			strInfo[I] = tb_floor.getName();
			I++;
		}
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo);//绑定楼层到相应的区域
		floors.setAdapter(stringarray);
		if(listfloor.size() > 0)
		{
			LoadSenceRoom(senceinfo.floorID[0]);//加载房间
		}
		//楼层选项改变是执行相应的操作
		floors.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes floorID directly, because the adapter names and the IDs
				// were filled in the same order.
				LoadSenceRoom(senceinfo.floorID[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//房间选项改变是执行相应的操作
		rooms.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LoadSenceDevice(senceinfo.roomID[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//设备选项改变是执行相应的操作
		devices.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LoadSenceAction(senceinfo.deviceID[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		//添加动作
		actionlv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Builds a copy one entry longer and puts the new entry at the end, shown as
				// floor/room/device/action from the current spinner selections.
				String strInfo[] = new String[senceinfo.actions.length + 1];
				System.arraycopy(senceinfo.actions, 0, strInfo, 0, senceinfo.actions.length);
				strInfo[senceinfo.actions.length] = floors.getSelectedItem().toString() + "/" 
				+ rooms.getSelectedItem().toString() + "/"
				+ devices.getSelectedItem().toString() + "/"
				+ parent.getItemAtPosition(position).toString();
				ArrayAdapter<String> stringarray = new ArrayAdapter<String>(CameraButton.this,android.R.layout.simple_list_item_1 , strInfo);
				sencelv.setAdapter(stringarray);
				senceinfo.actions = new String[strInfo.length];
				senceinfo.actions = strInfo;
				// The ID array grows in step with actions. With 2 actions it has 3 slots, so the
				// new action goes to actions[2] and its ID to actionIDstr[3].
				String temp[] = senceinfo.actionIDstr;
				senceinfo.actionIDstr = new String[senceinfo.actionIDstr.length + 1];
				System.arraycopy(temp, 0, senceinfo.actionIDstr, 0, temp.length);
				senceinfo.actionIDstr[temp.length] = senceinfo.actionID[position];
				System.out.println(temp.length);
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		//删除动作
		sencelv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Removes the pressed entry by copying the part before it and then the part after
				// it. For [A,B,C] at position 1, this copies A and then C into index 1, giving
				// [A,C].
				String strInfo[] = new String[senceinfo.actions.length - 1];
				if(position > 0)
				{
					System.arraycopy(senceinfo.actions, 0, strInfo, 0, position);
				}
				System.arraycopy(senceinfo.actions, position + 1, strInfo, position, senceinfo.actions.length - position - 1);
				ArrayAdapter<String> stringarray = new ArrayAdapter<String>(CameraButton.this,android.R.layout.simple_list_item_1 , strInfo);
				sencelv.setAdapter(stringarray);
				senceinfo.actions = new String[strInfo.length];
				senceinfo.actions = strInfo;
				String temp[] = senceinfo.actionIDstr;
				// The ID index is one higher than the list position. For temp [x,a,b,c] and
				// position 1, slots 0 to 1 (x,a) are copied, then temp[3] goes to slot 2, giving
				// [x,a,c].
				senceinfo.actionIDstr = new String[temp.length - 1];
				//将原来的数组拷贝到新的数组（ID数组首位不用，下标比动作列表大1）
				if(position + 1 > 1)
				{
					// When position is 0 this copy is skipped and slot 0 stays null, which the
					// save loop never reads.
					System.arraycopy(temp, 0, senceinfo.actionIDstr, 0, position + 1);
				}
				System.arraycopy(temp, position + 1 + 1, senceinfo.actionIDstr, position + 1, temp.length - (position + 1) - 1);
				System.out.println(temp.length);
				return false;
			}
		});				
		//根据ID加载已保存的动作
		CbuttonDAO cbuttondao = new CbuttonDAO(this);
		Tb_cbutton cbutton = cbuttondao.Find(ID);		
		cbuttondao.closedb();
		if(cbutton != null)
		{
			Log.i("samrt", cbutton.getActions());
			//将动作分割开来
			String sp[] = cbutton.getActions().split("\\$");
			strInfo = new String[sp.length - 1];
			senceinfo.actions = new String[sp.length - 1];
			senceinfo.actionIDstr = new String[sp.length - 1];
			// The split result itself becomes the ID array, so slot 0 already holds the unused
			// empty piece.
			senceinfo.actionIDstr = sp;
			for(I = 1;I < sp.length;I ++)
			{
				if(sp[I].equals(""))
				{
					return;
				}
				// This placeholder stays unless the action, its device, its room and its floor are
				// all found.
				strInfo[I - 1] = "无-请删除";
				senceinfo.actions[I - 1] = strInfo[I - 1];
				Tb_action action = actiondao.Find(Integer.valueOf(sp[I]));				
				if(action != null)
				{
					Tb_device device = devicedao.Find(action.getdeviceID());
					if(device != null)
					{
						Tb_room room = roomdao.find(device.getroomID());
						if(room != null)
						{
							Tb_floor floor = floordao.Find(room.getfloorID());//查找楼层
							if(floor != null)
							{
								String str = action.getName();//动作名称
								if(action.getName().equals(""))
								{
									// An action with an empty name is labelled from its picture
									// name through GetotherName.
									str = GetotherName(action.getpicName());//通过图片获取动作名称
								}
								strInfo[I - 1] = floor.getName() + "/" + room.getName() + "/" + device.getName() + "/" + str;
								senceinfo.actions[I - 1] = strInfo[I - 1];
							}
						}
					}
				}
			}
			actiondao.closedb();
			devicedao.closedb();
			roomdao.closedb();
			floordao.closedb();
			ArrayAdapter<String> stringarray1 = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1 , strInfo);
			//动作列表
			sencelv.setAdapter(stringarray1);			
			// Returns early because all four DAOs were closed just above, which also skips the
			// floordao.closedb call at the end.
			return;
		}
		else
		{
			// With no saved row, the list starts empty, and the ID array gets only the unused slot
			// 0.
			senceinfo.actions = new String[0];
			senceinfo.actionIDstr = new String[1];
		}
		floordao.closedb();
	}
	//加载房间
	private void LoadSenceRoom(int ID)
	{
		RoomDAO roomdao = new RoomDAO(this);
		List<Tb_room> listroom = roomdao.getScrolldata(ID);
		String strInfo[] = new String[listroom.size()];//名字
		// Replaced on every floor change, so the room listener always indexes the current floor's
		// rooms.
		senceinfo.roomID = new int[listroom.size()];//ID
		int I = 0;
		for(Tb_room tb_room:listroom)
		{
			senceinfo.roomID[I] = tb_room.getID();
			strInfo[I] = tb_room.getName();
			I++;
		}		
		roomdao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo);//设置到相应区域
		rooms.setAdapter(stringarray);
		// A floor with no rooms keeps no devices or actions of the floor shown before.
		if(listroom.size() == 0)
		{
			devices.setAdapter(new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo));
			// Clears the action list by querying with device 0, which LoadSenceAction turns into
			// -1.
			LoadSenceAction(0);
		}
		Log.i("samrt", "loadroom");
	}
	//加载设备
	private void LoadSenceDevice(int ID)
	{
		DeviceDAO devicedao = new DeviceDAO(this);
		List<Tb_device> listdevice = devicedao.getScrolldata(ID);//获取设备信息
		String strInfo[] = new String[listdevice.size()];//名称
		// Replaced on every room change, matching the new device adapter's order.
		senceinfo.deviceID = new int[listdevice.size()];//ID
		int I = 0;
		for(Tb_device tb_device:listdevice)
		{
			senceinfo.deviceID[I] = tb_device.getID();
			strInfo[I] = tb_device.getName();
			I++;
		}
		devicedao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,R.layout.simple_spinner_item,strInfo);//设置到相应区域
		devices.setAdapter(stringarray);		
		// The first device's actions are shown at once; an empty room clears the action list
		// through ID 0.
		if(listdevice.size() > 0)
		{
			LoadSenceAction(senceinfo.deviceID[0]);//加载动作
		}
		else
		{
			LoadSenceAction(0);
		}
		Log.i("samrt", "loaddevice" + listdevice.size());
	}
	//加载动作
	private void LoadSenceAction(int ID)
	{
		//没有设备时改用-1查询
		if(ID == 0)
		{
			ID = -1;
		}
		ActionDAO actiondao = new ActionDAO(this);
		List<Tb_action> listaction = actiondao.getScrolldata(ID,"N");//获取动作信息
		String strInfo[] = new String[listaction.size()];
		// String IDs in list order, so the add listener can copy actionID[position] straight into
		// actionIDstr.
		senceinfo.actionID = new String[listaction.size()];
		int I = 0;		
		for(Tb_action tb_action:listaction)
		{
			senceinfo.actionID[I] = String.valueOf(tb_action.getID());
			// An empty action name falls back to a label derived from the picture name.
			if(tb_action.getName().equals(""))//为空通过图片获取动作名称
			{
				strInfo[I] = GetotherName(tb_action.getpicName());
			}
			else
			{
				strInfo[I] = tb_action.getName();
			}
			I++;
		}
		actiondao.closedb();
		ArrayAdapter<String> stringarray = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1 , strInfo);
		//动作列表
		actionlv.setAdapter(stringarray);
		Log.i("samrt", "loadaction" + ID);
	}
	//动作列表中的名称
	static String GetotherName(String picname)
	{
		// The checks run in sequence and a later match overwrites an earlier one: "upleft"
		// contains both "left" and "up", so it yields "向上". A name with no match returns "".
		String str = "";
		if(picname.contains("left"))
		{
			str = "向左";
		}
		if(picname.contains("right"))
		{
			str = "向右";
		}
		if(picname.contains("up"))
		{
			str = "向上";
		}
		if(picname.contains("down"))
		{
			str = "向下";
		}
		if(picname.contains("center"))
		{
			str = "OK";
		}
		return str;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}

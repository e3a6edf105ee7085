/*
 * Lets the user tick floor/room rows and four fixed entries, and stores the choice in the
 * smarthome preferences under ShowSet. onCreate parses the saved string into Sinfo before
 * init_data runs, because init_data asks SelStatus for each row's starting state. data, isSelected
 * and rID stay aligned by position. OK walks rID to write id*flag# entries back before finishing.
 * Select-all, clear and the checkboxes change only isSelected, so nothing is saved unless OK is
 * pressed.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvivik.smart.dao.FloorDAO;
import cn.elvivik.smart.dao.RoomDAO;
import cn.elvivik.smart.dao.Tb_floor;
import cn.elvivik.smart.dao.Tb_room;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ShowSetActivity extends Activity {

	int scroll_num = 10;
	MyAdapter adapter;
	ViewHolder holder;
	HashMap map;
	/**
	 * Room ids come first, in display order, followed by 1000 to 1003 for the fixed entries.
	 */
	ArrayList<Integer> rID;
	HashMap<Integer, Boolean> isSelected;
	/**
	 * Saved flag text per id, parsed from ShowSet; only SelStatus reads it.
	 */
	HashMap<Integer, String> Sinfo;
	ArrayList<HashMap> data;
	ListView mListView;

	PopupWindow popuptimer;
	private View contentView;

	private Button bt_ok;// 确定按钮
	private Button bt_all;// 全选按钮
	private Button bt_clear;// 全清除按钮
	private Button bt_exit;// 退出按钮

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SystemValue.Landscape == 1) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)// landscape横屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.showset);
		mListView = (ListView) findViewById(R.id.showset_listview);
		// 获取保存
		SharedPreferences settings = getSharedPreferences("smarthome",
				Activity.MODE_PRIVATE);
		// Entries are id*flag, each ended by #. For example, "5*1#1000*0#" becomes {5:"1",
		// 1000:"0"}. split drops the trailing empty piece, so the final # adds no entry.
		String str = settings.getString("ShowSet", "");
		Sinfo = new HashMap<Integer, String>();
		if (!str.equals("")) {
			String[] sp = str.split("#");
			for (int i = 0; i < sp.length; i++) {
				String[] sp1 = sp[i].split("\\*");
				Sinfo.put(Integer.valueOf(sp1[0]), sp1[1]);
			}
		}

		// Sinfo must already be filled here, since init_data reads it through SelStatus.
		init_data();
		init_listview();// 更新ui

		bt_ok = (Button) findViewById(R.id.showset_ok);
		// 监听
		bt_ok.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 把每一项的选中状态拼成字符串后保存
				SharedPreferences settings = getSharedPreferences(
						"smarthome", Activity.MODE_PRIVATE);
				SharedPreferences.Editor preferences = settings.edit();
				String str1 = "";
				// Indexes here match rID. For example, room 5 ticked and entry 1000 not gives
				// "5*1#1000*0#". commit writes synchronously before finish.
				for (int i = 0; i < rID.size(); i++) {
					if (isSelected.get(i)) {
						str1 += rID.get(i) + "*" + "1" + "#";
					} else {
						str1 += rID.get(i) + "*" + "0" + "#";
					}
				}
				preferences.putString("ShowSet", str1);
				preferences.commit();
				finish();
			}
		});
		bt_all = (Button) findViewById(R.id.showset_all);
		bt_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 全选
				// isSelected keys run 0..size-1 with no gaps, so this loop covers every row.
				for (int i = 0; i < isSelected.size(); i++) {
					isSelected.put(i, true);
					init_listview();// 更新ui
				}

			}
		});
		bt_clear = (Button) findViewById(R.id.showset_clear);
		bt_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 清除
				for (int i = 0; i < isSelected.size(); i++) {
					isSelected.put(i, false);
					init_listview();// 更新ui
				}
			}
		});
		bt_exit = (Button) findViewById(R.id.showset_exit);
		bt_exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 退出
				finish();
			}
		});

	}

	/**
	 * Adds one row per room under each floor, labelled floor/room, then four fixed entries with
	 * ids 1000 to 1003. The shared index i keeps isSelected keys and rID positions in line with
	 * data; with two rooms, the fixed entries take positions 2 to 5.
	 */
	public void init_data() {

		int i = 0;
		isSelected = new HashMap<Integer, Boolean>();
		data = new ArrayList<HashMap>();
		rID = new ArrayList<Integer>();
		FloorDAO dao = new FloorDAO(this);
		List<Tb_floor> listfloor = dao.getScrolldata();
		RoomDAO room = new RoomDAO(this);
		for (Tb_floor tb_floor : listfloor) {
			int pid = tb_floor.getID();
			// Rooms are fetched by floor id; both DAOs stay open through the loop and are closed
			// after it.
			List<Tb_room> listroom = room.getScrolldata(pid);
			for (Tb_room tb_room : listroom) {
				map = new HashMap<String, String>();
				map.put("content", tb_floor.getName() + "/" + tb_room.getName());
				data.add(map);
				if (SelStatus(tb_room.getID()))
					isSelected.put(i, true);
				else {
					isSelected.put(i, false);
				}
				rID.add(tb_room.getID());
				i++;
			}
		}

		dao.closedb();
		room.closedb();
		map = new HashMap<String, String>();
		map.put("content", "情景界面");
		data.add(map);
		rID.add(1000);
		if (SelStatus(1000)) {
			isSelected.put(i, true);
		} else
			isSelected.put(i, false);
		i++;
		map = new HashMap<String, String>();
		map.put("content", "摄像头界面");
		data.add(map);
		rID.add(1001);
		if (SelStatus(1001)) {
			isSelected.put(i, true);
		} else
			isSelected.put(i, false);
		i++;
		map = new HashMap<String, String>();
		map.put("content", "定时器界面");
		data.add(map);
		rID.add(1002);
		if (SelStatus(1002)) {
			isSelected.put(i, true);
		} else
			isSelected.put(i, false);
		i++;
		map = new HashMap<String, String>();
		map.put("content", "安防界面");
		data.add(map);
		rID.add(1003);
		if (SelStatus(1003)) {
			isSelected.put(i, true);
		} else
			isSelected.put(i, false);
		i++;
	}

	/**
	 * An id counts as selected when its saved flag is anything but "0"; an id never saved starts
	 * unticked.
	 */
	public boolean SelStatus(int id) {
		if (Sinfo.get(id) != null)
			return !Sinfo.get(id).equals("0");
		else
			return false;
	}

	/**
	 * A new adapter on each call resets the list and redraws every checkbox from isSelected.
	 */
	public void init_listview() {
		adapter = new MyAdapter(this, data);
		mListView.setAdapter(adapter);
	}

	/**
	 * getView reads the outer data and isSelected rather than mData, so both must come from the
	 * same init_data run.
	 */
	class MyAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater mInflater;
		ArrayList<HashMap> mData;
		int count = scroll_num;

		public MyAdapter(Context context, ArrayList<HashMap> data) {
			mContext = context;
			mData = data;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (count > mData.size())
				count = mData.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.showset_item_listview,
						null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView
						.findViewById(R.id.showset_item__content);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.showset_item_checkbox);
				holder.relalayout = (RelativeLayout) convertView
						.findViewById(R.id.showset_list_rela);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.content.setText(data.get(position).get("content")
					.toString());
			holder.checkBox.setChecked(isSelected.get(position));
			// Attached again on each bind because a recycled view may show another position. A
			// click only flips isSelected, which OK saves later.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSelected.get(position)) {
						isSelected.put(position, false);
					} else {
						isSelected.put(position, true);
					}
					notifyDataSetChanged();

				}
			});

			return convertView;
		}
	}

	class ViewHolder {
		TextView content;
		CheckBox checkBox;
		RelativeLayout relalayout;
	}

	/**
	 * Writes one string under key into the smarthome preferences, the same file that holds
	 * ShowSet, and commits it synchronously.
	 */
	public void save(String key, String str1) {
		SharedPreferences settings = getSharedPreferences("smarthome",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor preferences = settings.edit();
		preferences.putString(key, str1);
		preferences.commit();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 某个按键事件监听
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is only logged and then passed on unchanged to the default handling.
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

	// 更新UI
	Handler hander = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String rec = (String) msg.obj;
			if (rec.equals("status")) {
			}
			super.handleMessage(msg);
		};
	};

}

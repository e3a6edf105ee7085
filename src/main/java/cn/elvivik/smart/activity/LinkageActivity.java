/*
 * Shows the linkage rows stored for the current mode, tracks the armed or disarmed state and 128
 * status flags, and talks to the rest of the app only through broadcasts. onCreate registers the
 * receiver before asking for AF_STATUS, then loads mode 1 with init_data and binds it with
 * init_listview. That order matters because the adapter reads the data, isSelected and lID fields
 * that init_data replaces. Replies reach bcr, which parses status text into AFS and posts a word
 * to hander. hander updates the icon and, for a status reply, writes AFS back to the database and
 * rebuilds the list.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.DeviceDAO;
import cn.elvivik.smart.dao.LinkageDAO;
import cn.elvivik.smart.dao.SenceDAO;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart.dao.Tb_device;
import cn.elvivik.smart.dao.Tb_linkage;
import cn.elvivik.smart.dao.Tb_sence;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists linkage rows and sends on/off commands as "action.senddata" broadcasts. Replies arrive as
 * "cn.elvivik.linkage" broadcasts and drive the armed icon and the checkboxes.
 */
public class LinkageActivity extends Activity {

	int scroll_num = 10;
	MyAdapter adapter;
	ViewHolder holder;
	HashMap<String, String> map;
	/**
	 * Checked state per row, keyed by list position from 0 to n-1; init_data rebuilds it and
	 * checkbox clicks flip it in place.
	 */
	HashMap<Integer, Boolean> isSelected;
	ArrayList<HashMap> data;
	ListView mListView;

	PopupWindow popuplinkage;

	private ImageButton Img_afopen;// 布防状态
	private Button bt_afmode;// 安防模式 布防/撤防 按钮
	private ImageView bt_afopen;// 安防 布防/撤防 按钮
	private Button bt_exit;// 退出按钮
	private Animation animation;
	private int afopen;// 安防状态0是撤防 1是布防
	private int afmode;// 安防模式 0连动 1布防

	/**
	 * Check id of each row, at the same position as in data and isSelected; the SL command sends
	 * it as four digits.
	 */
	private int[] lID;
	/**
	 * One 0 or 1 flag per status bit from an AFS_ reply; UpdateStatus indexes it by check id, so
	 * those ids must lie in 0..127.
	 */
	private int[] AFS;

	private TextView tv1;// 状态显示

	private String[] strInfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (SystemValue.Landscape == 1) {
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)// landscape横屏
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.linkageh);
		} else {
			setContentView(R.layout.linkage);
		}
		SystemValue.noreConnect = 1;// 禁止断线重连
		// The receiver is registered before the AF_STATUS request below so the reply is not
		// missed. The reply is handled on the main thread after onCreate returns, and by then AFS
		// has been allocated.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.elvivik.linkage");
		// On Android 13 and later the flag marks the receiver as not exported, so only broadcasts
		// from this app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(bcr, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(bcr, filter);
		// 先获取布防状态
		SendData("AF_STATUS");
		// 128个安防状态
		AFS = new int[128];
		afmode = 1;// 启动以后默认为安防模式 1

		tv1 = (TextView) findViewById(R.id.link_textView1);

		mListView = (ListView) findViewById(R.id.linkage_listview);
		if (SystemValue.Theme == 0)
			mListView.setBackgroundResource(R.drawable.bktimer);
		else
			mListView.setBackgroundResource(R.drawable.zbktimer);

		Img_afopen = (ImageButton) findViewById(R.id.link_afopen);
		animation = AnimationUtils.loadAnimation(this,
				R.anim.roate);

		// 安防图标布防/撤防 点击事件
		bt_afopen = (ImageView) findViewById(R.id.link_imageView1);
		// A tap asks for the opposite of the current afopen state. afopen changes only when hander
		// sees the reply, so a tap alone never flips the icon.
		bt_afopen.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 设置布防状态
				if (afopen == 0) {// 撤防
					SendData("AF_OPEN");
				} else {
					SendData("AF_CLOSE");
				}
			}
		});
		// 模式切换
		bt_afmode = (Button) findViewById(R.id.link_afmode);
		if (SystemValue.Theme == 0)
			bt_afmode.setBackgroundResource(R.drawable.afmode);
		else
			bt_afmode.setBackgroundResource(R.drawable.zafmode);
		// 监听
		bt_afmode.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// afmode is set before the reload because getView reads it to colour the rows.
				if (afmode == 0) {
					afmode = 1;
					if (SystemValue.Theme == 0)
						bt_afmode.setBackgroundResource(R.drawable.afmode);
					else
						bt_afmode.setBackgroundResource(R.drawable.zafmode);
					init_data(1);
					init_listview();// 更新listview
				} else {
					afmode = 0;
					if (SystemValue.Theme == 0)
						bt_afmode.setBackgroundResource(R.drawable.ldmode);
					else
						bt_afmode.setBackgroundResource(R.drawable.zldmode);
					init_data(0);
					init_listview();// 更新listview
				}

			}
		});
		// 退出
		bt_exit = (Button) findViewById(R.id.link_bt_exit);
		if (SystemValue.Theme == 0)
			bt_exit.setBackgroundResource(R.drawable.exit);
		else
			bt_exit.setBackgroundResource(R.drawable.zexit);
		// 监听
		bt_exit.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		init_data(1);
		init_listview();// 更新ui

	}

	/**
	 * Fills data, isSelected and lID as new objects, all indexed by the same position, from the
	 * rows LinkageDAO returns for mode. A row is checked only when its status is 1. An empty
	 * result leaves the list blank. init_listview must follow, because an adapter's getCount keeps
	 * reading the list it was built with.
	 */
	public void init_data(int mode) {
		LinkageDAO linkagedao = new LinkageDAO(this);
		List<Tb_linkage> listlinkage = linkagedao.getScrolldata(mode);
		// data
		int i = 0;
		isSelected = new HashMap<Integer, Boolean>();
		lID = new int[listlinkage.size()];
		data = new ArrayList<HashMap>();
		for (Tb_linkage tb_linkage : listlinkage) {
			map = new HashMap<String, String>();
			map.put("content", GetSenceName(tb_linkage.getSenceid()));
			map.put("title", tb_linkage.getCheckname());
			map.put("picname", tb_linkage.getPicname());
			data.add(map);
			if (tb_linkage.getStatus() == 1)
				isSelected.put(i, true);
			else
				isSelected.put(i, false);
			lID[i] = tb_linkage.getCheckid();
			i++;
		}

		linkagedao.closedb();

	}

	/**
	 * Makes a new adapter over the current data on each call. Item clicks do nothing; rows respond
	 * only through their checkboxes.
	 */
	public void init_listview() {
		adapter = new MyAdapter(this, data);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});

	}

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
			// A row is inflated and its child views cached in a ViewHolder only when no recycled
			// view is offered; otherwise the cached holder is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.linkage_item_listview, null);
				holder = new ViewHolder();
				holder.content = (TextView) convertView
						.findViewById(R.id.link_listview_content2);
				holder.title = (TextView) convertView
						.findViewById(R.id.link_listview_title);
				holder.image = (ImageView) convertView
						.findViewById(R.id.link_item_image1);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.link_listview_checkbox);
				holder.relalayout = (RelativeLayout) convertView
						.findViewById(R.id.link_rela);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Colours and background are chosen again on every bind, so recycled rows always match
			// the current mode.
			if (afmode == 0) {// 连动
				holder.content.setTextColor(Color.BLUE);
				if (SystemValue.Theme == 0)
					holder.relalayout
							.setBackgroundResource(R.drawable.inputboxhs);
				else
					holder.relalayout
							.setBackgroundResource(R.drawable.zinputboxhs);
			} else {
				holder.content.setTextColor(Color.YELLOW);
				if (SystemValue.Theme == 0)
					holder.relalayout
							.setBackgroundResource(R.drawable.inputboxzs);
				else
					holder.relalayout
							.setBackgroundResource(R.drawable.zinputboxzs);

			}
			holder.content.setText(data.get(position).get("content")
					.toString());
			holder.title.setText(data.get(position).get("title").toString());
			// Only the part of picname before the first dot is used as the drawable name, e.g.
			// "door.png" gives "door". If no drawable matches, getIdentifier returns 0 and the row
			// shows no image.
			String[] sp = data.get(position).get("picname").toString()
					.split("\\.");
			int resid = getResources().getIdentifier(sp[0], "drawable",
					getString(R.string.pagename));
			holder.image.setBackgroundResource(resid);
			holder.checkBox.setChecked(isSelected.get(position));
			// The listener is set again on each bind because the view may have served another
			// position. A click flips the stored state and sends SL_, then the id padded to four
			// digits, then _01 for on or _00 for off. For example, check id 7 turned on sends
			// SL_0007_01.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String ids = String.format("%04d", lID[position]);// 传送4位
					if (isSelected.get(position)) {
						isSelected.put(position, false);
						SendData("SL_" + ids + "_00");
					} else {
						isSelected.put(position, true);
						SendData("SL_" + ids + "_01");
					}
					notifyDataSetChanged();
				}
			});

			return convertView;
		}
	}

	class ViewHolder {
		TextView content;
		ImageView image;
		TextView title;
		CheckBox checkBox;
		RelativeLayout relalayout;
	}

	/**
	 * Sorts each reply into one word for hander. Text containing AFS_ is parsed as status from its
	 * fifth character on, exactly AF_OPEN means armed, and any other reply counts as disarmed.
	 */
	BroadcastReceiver bcr = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("cn.elvivik.linkage")) {
				String data = intent.getExtras().getString("data");
				String str;
				if (data.contains("AFS_")) {
					AFstatus(data.substring(4));
					str = "status";
				} else if (data.equals("AF_OPEN")) {
					str = "on";
				} else {
					str = "off";
				}
				Message msg = new Message();
				msg.obj = str;
				hander.sendMessage(msg);
			}
		}
	};
	// 更新UI
	Handler hander = new Handler() {
		// For status, the icon follows AFS[0] and then the database and list are synced; on and
		// off set the icon directly.
		public void handleMessage(android.os.Message msg) {
			String rec = (String) msg.obj;
			if (rec.equals("status")) {
				// 处理设备状态
				AFONOFF(AFS[0]);
				UpdateStatus();
			}
			if (rec.equals("on")) {// 布防
				AFONOFF(1);
			}
			if (rec.equals("off")) {// 撤防
				AFONOFF(0);
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Every command leaves as an action.senddata broadcast with the text in the data extra.
	 * Nothing here waits for the answer, which arrives through bcr.
	 */
	private void SendData(String str) {
		Intent intent = new Intent("action.senddata");// 发送命令
		intent.putExtra("data", str);
		sendBroadcast(intent);
	}

	/**
	 * Ids containing A or B name an action, numbered by the rest of the id. For example, "B12" is
	 * action 12, shown as device name/action name, with 开 added for B or 关 otherwise when
	 * SystemValue.isDbAction accepts its rf type. Any other id is parsed whole as a scene number
	 * and shown as 情景 plus the scene name. A missing action, device or scene gives an empty
	 * string.
	 */
	private String GetSenceName(String ids) {
		String str = "";
		int id;
		if (ids.contains("A") || ids.contains("B")) {// 功能
			id = Integer.valueOf(ids.substring(1));
			ActionDAO dao = new ActionDAO(this);
			Tb_action action = new Tb_action();
			action = dao.Find(id);
			dao.closedb();
			if (action == null)
				return str;
			else {
				String str1;
				if (SystemValue.isDbAction(action.getrftype())) {
					if (ids.contains("B"))
						str1 = action.getName() + "开";
					else
						str1 = action.getName() + "关";
				} else
					str1 = action.getName();
				// 查名字
				DeviceDAO ddao = new DeviceDAO(this);
				Tb_device device = new Tb_device();
				device = ddao.Find(action.getdeviceID());
				ddao.closedb();
				if (device == null) {
					return str;
				} else {
					str = device.getName() + "/" + str1;
				}
			}
		} else {
			id = Integer.valueOf(ids);
			SenceDAO sencedao = new SenceDAO(this);
			Tb_sence sence = new Tb_sence();
			sence = sencedao.Find(id);
			sencedao.closedb();
			if (sence != null) {
				str = "情景 " + sence.getName();
			}
		}
		return str;
	}

	/**
	 * AFS changes only when str has exactly 32 characters. Each pair i is converted by
	 * SystemValue.hextobin and read from its right end, so the j-th digit from the end lands in
	 * AFS[i*8+j]. For example, a first pair read as 00000101 sets AFS[0] and AFS[2] to 1 and the
	 * other six to 0.
	 */
	private void AFstatus(String str) {
		int i, j;
		String str1;
		if (str.length() == 32) {// 32个十六进制字符 共128个状态
			for (i = 0; i < 16; i++) {
				str1 = SystemValue.hextobin(str.substring(i * 2, i * 2 + 2));
				for (j = 0; j < 8; j++) {
					AFS[i * 8 + j] = Integer
							.valueOf(str1.substring(7 - j, 8 - j));
				}
			}
		}

	}

	// 布防/撤防 图片改变
	private void AFONOFF(int status) {
		// Any status other than 1 counts as disarmed. afopen set here is what the icon tap reads
		// next.
		if (status == 1) // 布防
		{
			afopen = 1;
			Img_afopen.setVisibility(View.INVISIBLE);
			Img_afopen.setAnimation(animation);
			Img_afopen.setVisibility(View.VISIBLE);
			tv1.setText("布防");
		} else {
			afopen = 0;
			Img_afopen.clearAnimation();
			Img_afopen.refreshDrawableState();
			tv1.setText("撤防");
		}
	}

	// 更新安防状态
	private void UpdateStatus() {
		// Writes the AFS flag of each returned row, taken at its check id, into that row as "0" or
		// "1". It then reloads the current afmode so the checkboxes show the new state.
		LinkageDAO linkagedao = new LinkageDAO(this);
		List<Tb_linkage> listlinkage = linkagedao.getScrolldata(2);
		for (Tb_linkage tb_linkage : listlinkage) {
			linkagedao.updateonof(tb_linkage.getID(),
					String.valueOf(AFS[tb_linkage.getCheckid()]));
		}
		linkagedao.closedb();
		init_data(afmode);// 更新数据
		init_listview();// 更新listview
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so bcr gets no replies once the activity is
		// gone.
		unregisterReceiver(bcr);
		super.onDestroy();
	}
}

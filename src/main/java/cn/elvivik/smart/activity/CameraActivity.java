/*
 * Shows the camera chosen by SystemValue.CameraID, its name and UID in the title, and adds one
 * button per action saved for that camera. onCreate reads the camera, then LoadButtons builds the
 * buttons under the title and ShowState paints them. The "drop" receiver repaints on each
 * broadcast until onDestroy unregisters it. A tap broadcasts an "action.senddata" command built
 * from the action's ID and on/off state. SystemValue.CameraShow is true only between onResume and
 * onPause.
 */
package cn.elvivik.smart.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.CameraDAO;
import cn.elvivik.smart.dao.CbuttonDAO;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart.dao.Tb_camera;
import cn.elvivik.smart.dao.Tb_cbutton;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import java.util.ArrayList;
import java.util.List;

//监控界面：摄像头名称、视频区（无P2P库，仅占位）与一键动作按钮
public class CameraActivity extends Activity {
	/**
	 * Parallel to buttons: index i of each list is the same action, which ShowState relies on.
	 */
	private List<Tb_action> actions = new ArrayList<Tb_action>();
	private List<Button> buttons = new ArrayList<Button>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(getLayout());
		CameraDAO cameradao = new CameraDAO(this);
		// If no row matches, camera is null and the title keeps the layout's own text.
		Tb_camera camera = cameradao.find(SystemValue.CameraID);
		cameradao.closedb();
		TextView title = (TextView) findViewById(R.id.cameratv1);
		if (camera != null)
			title.setText(camera.getName() + " " + camera.getUID());
		// Buttons are appended to the title's parent, so that parent must be a LinearLayout in
		// every layout getLayout returns.
		LoadButtons((LinearLayout) title.getParent());
		registerReceiver(drop, new IntentFilter("drop"));
	}

	/**
	 * Subclasses swap the layout here; it must still hold cameratv1.
	 */
	protected int getLayout() {
		return R.layout.camera;
	}

	//按CameraButton保存的"$id$id"加载一键动作
	private void LoadButtons(LinearLayout layout) {
		CbuttonDAO cbuttondao = new CbuttonDAO(this);
		// With no saved row the method returns before ActionDAO is opened, so nothing is left to
		// close.
		Tb_cbutton cbutton = cbuttondao.Find(SystemValue.CameraID);
		cbuttondao.closedb();
		if (cbutton == null)
			return;
		ActionDAO actiondao = new ActionDAO(this);
		// The stored string starts with the separator, so "$3$7" splits into "", "3" and "7"; the
		// empty piece is skipped below.
		for (String id : cbutton.getActions().split("\\$")) {
			Tb_action action = id.equals("") ? null : actiondao.Find(Integer.valueOf(id));
			// IDs whose action no longer exists are skipped, so they get no button.
			if (action == null)
				continue;
			final Button bt = new Button(this);
			// An action with an empty name is captioned from its picture name.
			bt.setText(action.getName().equals("") ? CameraButton.GetotherName(action.getpicName()) : action.getName());
			bt.setTag(action);
			bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tb_action a = (Tb_action) v.getTag();
					String end = "_00";
					if (SystemValue.isDbAction(a.getrftype()))
						end = MainActivity.GetActionState(a.getID()) ? "_OF" : "_ON";
					Intent intent = new Intent("action.senddata");
					// The ID is zero-padded to four digits: action 12 off gives "SA_0012_ON".
					intent.putExtra("data", "SA_" + String.format("%04d", a.getID()) + end);
					sendBroadcast(intent);
				}
			});
			actions.add(action);
			buttons.add(bt);
			layout.addView(bt);
		}
		actiondao.closedb();
		ShowState();
	}

	//开关类动作按状态显示开/关图片
	private void ShowState() {
		for (int i = 0; i < buttons.size(); i++) {
			Tb_action a = actions.get(i);
			String pic = a.getpicName();
			// Only switch actions that are off show the off picture; all others keep their own.
			if (SystemValue.isDbAction(a.getrftype()) && !MainActivity.GetActionState(a.getID()))
				pic = MainActivity.GetOffPicName(pic);
			// The drawable name is the picture name before its first dot, prefixed "z" under theme
			// 1: "light.png" gives "light" or "zlight".
			String pname = (SystemValue.Theme == 1 ? "z" : "") + pic.split("\\.")[0];
			buttons.get(i).setBackgroundResource(getResources().getIdentifier(pname, "drawable", getString(R.string.pagename)));
		}
	}

	/**
	 * Repaints every button from the current action states when a "drop" broadcast arrives.
	 */
	private BroadcastReceiver drop = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ShowState();
		}
	};

	@Override
	protected void onResume() {
		SystemValue.CameraShow = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		SystemValue.CameraShow = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(drop);
		super.onDestroy();
	}
}

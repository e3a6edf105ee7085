/*
 * Compound view that lays text readouts and plus and minus buttons over a themed background, the
 * buttons stepping a numeric target within 16 to 32. Each step takes the action id for the new
 * target from sid, broadcasts it on action.senddata and saves the new value into this panel's
 * action row through ActionDAO. SetImageSize must run before any tap, since it lays out the
 * children and fills sid.
 */
package cn.elvivik.smart.tools;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvivik.smart.activity.MainActivity;
import cn.elvivik.smart.dao.ActionDAO;
import cn.elvivik.smart.dao.Tb_action;
import cn.elvivik.smart3.R;

import java.util.List;

public class MyACbox extends RelativeLayout {
	private Context ctext;
	private ImageView add;
	private ImageView dec;
	private ImageView bkg;
	private TextView tmp;
	private TextView water;
	private TextView light;
	private TextView speed;
	private TextView mode;
	private TextView target;
	/**
	 * Id of the action row that each tap updates; set through the overridden setId, which stores
	 * it here and does not pass it to the base view.
	 */
	private int id;

	public int getSptype() {
		return sptype;
	}
	private int sptype;
	/**
	 * Only type 1 changes the view: it picks the spbox2 background for the current theme, hides
	 * both buttons and the target, and shows light. SetImageSize sets the background again, so
	 * call this afterwards for the change to stick.
	 */
	public void setSptype(int sp) {
		this.sptype = sp;
		if(sptype==1)
		{
			if (SystemValue.Theme==0)
			{
				this.bkg.setImageResource(R.drawable.ac_spbox2);
			}
			else
			{
				this.bkg.setImageResource(R.drawable.zac_spbox2);
			}
			this.add.setVisibility(View.INVISIBLE);
			this.dec.setVisibility(View.INVISIBLE);
			this.target.setVisibility(View.INVISIBLE);
			this.light.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Action ids indexed by target minus 16: slot 0 serves target 16 and slot 16 serves target 32.
	 */
	private int[] sid;
	/**
	 * Inflates nothing, so every child field stays null; only the two-argument constructor gives a
	 * working panel.
	 */
	public MyACbox(Context context) {
		super(context);
	}

	public MyACbox(final Context context, AttributeSet attrs) {
		super(context, attrs);
		ctext= context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.myacbox, this);
		add = (ImageView) this.findViewById(R.id.acbox_add);
		dec = (ImageView) this.findViewById(R.id.acbox_dec);
		bkg = (ImageView) this.findViewById(R.id.acbox_bkg);
		tmp = (TextView) this.findViewById(R.id.acbox_tmp);
		water = (TextView) this.findViewById(R.id.acbox_water);
		light = (TextView) this.findViewById(R.id.acbox_light);
		speed = (TextView) this.findViewById(R.id.acbox_speed);
		mode = (TextView) this.findViewById(R.id.acbox_mode);
		target = (TextView) this.findViewById(R.id.acbox_target);
		dec.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int val = Integer.valueOf(target.getText().toString());
				// Steps down only while above 16, so the lowest value sent is 16 with sid[0]; from
				// 20 it sends 19 with sid[3].
				if (val >16) {
					val = val - 1;
					target.setText(String.valueOf(val));
					// The id is zero-padded to four digits, so 7 becomes 0007.
					String ids = String.format("%04d", sid[val-16]);
					Intent intent = new Intent();
					// Normal mode sends SA_ plus the id plus _00, learning mode sends STUDY_ plus
					// the id.
					if(MainActivity.ISstudy==0)
					{
						intent.putExtra("data", "SA_"+ ids + "_00");
					}
					else
					{
						intent.putExtra("data", "STUDY_" + ids);
					}
					intent.setAction("action.senddata");
					ctext.sendBroadcast(intent);
					ActionDAO actiondao = new ActionDAO(ctext);
					Tb_action tb_action = actiondao.Find(id);
					tb_action.setdata(String.valueOf(val));
					actiondao.update(tb_action);
					actiondao.closedb();
				}
			}
		});
		add.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				int val = Integer.valueOf(target.getText().toString());
				// Text below 16 is treated as 16 before stepping, so that tap lands on 17; at 32
				// nothing happens, and the highest value sent is 32 with sid[16].
				if (val < 16)val=16;
				if (val < 32) {
					val = val + 1;
					target.setText(String.valueOf(val));
					String ids = String.format("%04d", sid[val-16]);
					Intent intent = new Intent();
					if(MainActivity.ISstudy==0)
					{
						intent.putExtra("data", "SA_"+ ids + "_00");
					}
					else
					{
						intent.putExtra("data", "STUDY_" + ids);
					}
					intent.setAction("action.senddata");
					ctext.sendBroadcast(intent);
					ActionDAO actiondao = new ActionDAO(ctext);
					Tb_action tb_action = actiondao.Find(id);
					tb_action.setdata(String.valueOf(val));
					actiondao.update(tb_action);
					actiondao.closedb();
				}

			}

		});

	}
	@Override
	public int getId() {
		return this.id;
	}
	@Override
	public void setId(int id) {
		this.id = id;
	}
	public void SetTemperature(String tm) {
		this.tmp.setText(tm);
	}
	public String GetTemperature() {
		return this.tmp.getText().toString();
	}
	public void SetWater(String tm) {
		this.water.setText(tm);
	}
	public void SetSpeed(String tm) {
		this.speed.setText(tm);
	}
	public void SetLight(String tm) {
		this.light.setText(tm);
	}
	public void SetMode(String tm) {
		this.mode.setText(tm);
	}
	public void SetTarget(String tm) {
		this.target.setText(tm);
	}
	/**
	 * Only tmp, water and target are resized; light, speed and mode keep their size.
	 */
	public void SetmytextSize(Float size) {
		this.tmp.setTextSize(size);
		this.water.setTextSize(size);
		this.target.setTextSize(size);
	}
	public void SetImageSize(int w, int h, int pid, int mid) {
		if (SystemValue.Theme ==0) {
			this.bkg.setImageResource(R.drawable.ac_spbox);
			this.add.setImageResource(R.drawable.sp_add);
			this.dec.setImageResource(R.drawable.sp_dec);
		} else {
			this.bkg.setImageResource(R.drawable.zac_spbox);
			this.add.setImageResource(R.drawable.zsp_add);
			this.dec.setImageResource(R.drawable.zsp_dec);
		}
		// Sizes and offsets below are given for a 363 by 182 layout and scaled to w and h: with w
		// 726 and h 364 both factors are 2, so dec becomes 144 by 144 at left 40, top 214.
		double mult1 = w / 363.0F;
		double mult2 = h / 182.0F;
		
		Log.i("acbox", "w" + w + "h" + h);
		android.widget.RelativeLayout.LayoutParams lp1 = new android.widget.RelativeLayout.LayoutParams(
				w, h);
		this.bkg.setLayoutParams(lp1);
		  lp1 = new android.widget.RelativeLayout.LayoutParams((int)(72 *mult1), (int)(72 * mult2));
		lp1.leftMargin=(int)(20*mult1);
		lp1.topMargin=(int)(107*mult2);
		this.dec.setLayoutParams(lp1);
			lp1 = new android.widget.RelativeLayout.LayoutParams((int)(72 *mult1), (int)(72 * mult2));
			lp1.leftMargin=(int)(110*mult1);
			lp1.topMargin=(int)(107*mult2);
		this.add.setLayoutParams(lp1);
			lp1 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.leftMargin=(int)(77*mult1);
			lp1.topMargin=(int)(30*mult2);
		this.tmp.setLayoutParams(lp1);
			lp1 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.leftMargin=(int)(247*mult1);
			lp1.topMargin=(int)(30*mult2);
		this.water.setLayoutParams(lp1);
			lp1 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.leftMargin=(int)(165*mult1);
			lp1.topMargin=(int)(100*mult2);
		this.light.setLayoutParams(lp1);
			lp1 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.leftMargin=(int)(310*mult1);
			lp1.topMargin=(int)(64*mult2);
		this.speed.setLayoutParams(lp1);
			lp1 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.leftMargin=(int)(310*mult1);
			lp1.topMargin=(int)(44*mult2);
		this.mode.setLayoutParams(lp1);
			lp1 = new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.leftMargin=(int)(206*mult1);
			lp1.topMargin=(int)(115*mult2);
		this.target.setLayoutParams(lp1);
		SetmytextSize((float) 36);
		//初始化温度sid列表
		ActionDAO actiondao = new ActionDAO(ctext);
		// The k-th action returned for pid and S plus mid becomes the id for target 16 plus k.
		List<Tb_action> tb_actions = actiondao.getScrolldata(pid,"S"+mid);
		int   k = 0;
		sid = new int[17];
		for (Tb_action tb_action : tb_actions) {
			sid[k] = tb_action.getID();
			k++;
		}
		actiondao.closedb();
	}

}

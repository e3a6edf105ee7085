/*
 * Compound view with a caption, a value label and a SeekBar. The label follows the bar on every
 * progress change, and when the user lets go of the thumb the progress is broadcast on
 * action.senddata as HS_ plus the four-digit id plus the progress in hex. uid, type and mode are
 * only stored for callers.
 */
package cn.elvivik.smart.tools;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.elvivik.smart3.R;

public class MySeekBar extends LinearLayout {
	private TextView mytext;
	private TextView myvalue;
	public SeekBar myseek;
	private String uid;
	/**
	 * Defaults to 0 and goes into every broadcast; set through the overridden setId, which does
	 * not set the base view id.
	 */
	private int id=0;
	private int type=0;
	private int mode=0;
	public MySeekBar(Context context) {
		super(context);
	}


	public MySeekBar(final Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.myseek, this);
		this.mytext = (TextView) this.findViewById(R.id.myseek_caption);
		this.myvalue = (TextView) this.findViewById(R.id.myseek_value);
		this.myseek = (SeekBar) this.findViewById(R.id.myseek_seekBar1);
		myseek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			//SeekBar进度改变的时候调用  
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				myvalue.setText(String.valueOf(seekBar.getProgress()));
			}
			//SeekBar开始拖动的时候调用  
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			//SeekBar停止拖动的时候调用  
			@Override  
			public void onStopTrackingTouch(SeekBar seekBar) {
				Intent intent = new Intent("action.senddata");

				String ids = String.format("%04d", id);
				// The hex text is padded only when it is a single digit: progress 10 gives 0a, so
				// id 12 sends HS_0012_0a.
				String vs= Integer.toHexString(seekBar.getProgress());
				if(vs.length()==1)
				{
					vs = "0"+vs;
				}
				intent.putExtra("data", "HS_"+ ids+"_"+vs);
				context.sendBroadcast(intent);


			}
		});		
	}
	@Override
	public int getId() {
		return id;
	}
	@Override
	public void setId(int id) {
		this.id = id;
	}
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public void Setmytext(String str) {
		this.mytext.setText(str);
	}

	public String Getmytext() {
		return this.mytext.getText().toString();
	}

	public String getValue()
	{
		return myvalue.getText().toString();
	}

	/**
	 * Integer.valueOf parses val as decimal and throws NumberFormatException on other text; moving
	 * the bar from code sends no broadcast, since only onStopTrackingTouch does.
	 */
	public void setValue(String val) {
		this.myvalue.setText(val);
		this.myseek.setProgress(Integer.valueOf(val));
	}

	public void SetmytextColor(int color) {
		this.mytext.setTextColor(color);
		this.myvalue.setTextColor(color);
	}

	public void SetmytextSize(float size) {
		this.mytext.setTextSize(size);
		this.myvalue.setTextSize(size);
	}

	public void SetSeekSize(int w, int h) {
		android.widget.LinearLayout.LayoutParams lp1 = new android.widget.LinearLayout.LayoutParams(
				w, h);
		myseek.setLayoutParams(lp1);
	}

}

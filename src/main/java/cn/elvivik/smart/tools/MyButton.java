/*
 * Compound view pairing a Button used as an image with a caption TextView, plus stored strings
 * (picture name, name, RF type, address) that callers read back but that never change what is
 * shown. Only the two-argument constructor inflates mybutton and binds the two views; after the
 * one-argument constructor the view methods have nothing to act on.
 */
package cn.elvivik.smart.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvivik.smart3.R;

public class MyButton extends LinearLayout {
	private Button myimage;
	private TextView mytext;
	private String Picname;
	private String Name;
	private String RFtype;
	private String Address;
	public String getRFtype() {
		return RFtype;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public void setRFtype(String rFtype) {
		RFtype = rFtype;
	}


	public MyButton(Context context) {
		super(context);
	}


	public MyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.mybutton, this);
		myimage = (Button) this.findViewById(R.id.myimage);
		mytext = (TextView) this.findViewById(R.id.mytext);
	}


	public void Setmytext(String str) {
		this.mytext.setText(str);
	}

	public String Getmytext() {
		return this.mytext.getText().toString();
	}

	public void Setmybuttontext(String str) {
		myimage.setText(str);
	}

	/**
	 * Colour and size apply to both the caption and the button's own text.
	 */
	public void SetmytextColor(int color) {
		this.mytext.setTextColor(color);
		this.myimage.setTextColor(color);
	}

	public void SetmytextSize(float size) {
		this.mytext.setTextSize(size);
		myimage.setTextSize(size);
	}

	public void Setmytextalign(int align) {
		// 0 shows the caption; any other value uses GONE, so the caption also stops taking space
		// in the layout.
		if(align==0)
		{
			this.mytext.setVisibility(View.VISIBLE);
		}
		else
		{
			this.mytext.setVisibility(View.GONE);
		}
	}

	public void SetImage(int image) {
		// The image is the button's background, so it stretches to whatever size SetImageSize
		// gives the button.
		myimage.setBackgroundResource(image);
	}

	public void SetImageSize(int w, int h) {
		// Replaces the button's layout params with a fixed w by h size in pixels.
		android.widget.LinearLayout.LayoutParams lp1 = new android.widget.LinearLayout.LayoutParams(
				w, h);
		myimage.setLayoutParams(lp1);
	}

	public String getPicname() {
		return Picname;
	}

	public void setPicname(String picname) {
		Picname = picname;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
}

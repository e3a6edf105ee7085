/*
 * Keeps AppManagerAdapter's item source and overrides only getView, which fills the gvitem layout
 * with the app's icon and label.
 */
package cn.elvivik.smart.appinfo;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvivik.smart3.R;

import java.util.List;

/**
 * Grid adapter of the app-links popup: icon and name per app, as AppManagerAdapter without the
 * tick box.
 */
public class AppshowAdapter extends AppManagerAdapter {
	private LayoutInflater mInflater;
	/**
	 * Scale factor for the icon: its side is 70 * pwidth pixels.
	 */
	private double pwidth;

	public AppshowAdapter(Context context, List<AppInfo> appInfos, double pwidth) {
		super(context, appInfos, pwidth);
		this.pwidth = pwidth;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when given one; the icon size and contents below are set again
		// either way.
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.gvitem, null);
		ImageView iv_appicon = (ImageView) view.findViewById(R.id.gvitemimage);
		TextView tv_appname = (TextView) view.findViewById(R.id.gvtext);
		// The cast truncates: pwidth 1.33 gives 93.1, so a 93-pixel icon.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int) (70 * pwidth), (int) (70 * pwidth));
		lp1.gravity = Gravity.CENTER;
		iv_appicon.setLayoutParams(lp1);
		AppInfo appInfo = (AppInfo) getItem(position);
		iv_appicon.setImageDrawable(appInfo.getApp_icon());
		tv_appname.setText(appInfo.getApp_name());
		return view;
	}
}

/*
 * Feeds a list of HostInfo entries to an Android list or grid view. getView reuses the recycled
 * view when one is given, otherwise inflates gvitem, then shows the same floor image for every
 * host with its name, sizing the icon from the scale passed to the constructor.
 */
package cn.elvivik.smart.hosts;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvivik.smart3.R;

import java.util.List;

public class HostsAdapter extends BaseAdapter  {

	private Context context;

	private List<HostInfo> hostInfos;

	private boolean[] isSelect;

	/**
	 * getCount and getView read this list on every call, so they see the new entries from then on.
	 */
	public void setHostInfos(List<HostInfo> hostInfos) {
		this.hostInfos = hostInfos;
	}
	private LayoutInflater mInflater;
	private double pwidth;
	private double pheight;

	public HostsAdapter(Context context, List<HostInfo> hostInfos, double pwidth)
	{
		this.context = context;
		this.hostInfos = hostInfos;
		this.pwidth = pwidth;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return hostInfos.size();
	}

	@Override
	public Object getItem(int position) {

		return hostInfos.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}



	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null)
		{
			view = convertView;
		} else {
			view = mInflater.inflate(R.layout.gvitem, null);
		}
		ImageView iv_hosticon = (ImageView) view.findViewById(R.id.gvitemimage);
		TextView tv_name = (TextView) view.findViewById(R.id.gvtext);

		// The icon is a square of pwidth times 100 pixels, truncated: a scale of 1.5 gives 150 by
		// 150.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int) (pwidth*100), (int) (pwidth*100));
		lp1.gravity = Gravity.CENTER;
		iv_hosticon.setLayoutParams(lp1);

		HostInfo hostInfo = hostInfos.get(position);

		iv_hosticon.setBackgroundResource(R.drawable.floor);

		tv_name.setText(hostInfo.getHost_name());

		return view;
	}




}

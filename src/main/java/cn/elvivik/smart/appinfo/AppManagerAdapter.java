/*
 * Backs a grid of installed apps, each cell showing an icon, a name and a check box, and saves
 * which apps are checked. The owner builds it with the app list and a width scale. It then calls
 * ShowCheck with the saved '#'-joined package names before the grid draws, because getView reads
 * the isSelect array that ShowCheck allocates. Each check box click rewrites the whole selection
 * into the "Packagenames" preference.
 */
package cn.elvivik.smart.appinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvivik.smart3.R;

import java.util.List;

public class AppManagerAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<AppInfo> appInfos;
	private double pwidth;
	private Context context;
	/**
	 * One flag per entry of appInfos, by position. Only ShowCheck sizes it, so ShowCheck must run
	 * again after setAppInfos changes the list length.
	 */
	private boolean[] isSelect;

	public void setAppInfos(List<AppInfo> appInfos) {
		this.appInfos = appInfos;
	}

	public AppManagerAdapter(Context context, List<AppInfo> appInfos, double pwidth) {
		this.context = context;
		this.appInfos = appInfos;
		this.pwidth = pwidth;
		this.mInflater = LayoutInflater.from(context);
	}
	/**
	 * Marks every position whose package name appears in the '#'-separated string: "a#b#" splits
	 * to a and b, since split drops the trailing empty piece. An empty string leaves all
	 * unchecked, and if several entries share a listed name, all of them are marked.
	 */
	public void ShowCheck(String Packagenames) {
		isSelect = new boolean[appInfos.size()];
		if (!Packagenames.equals("")) {
			String[] ps = Packagenames.split("#");
			for (int j = 0; j < ps.length; j++) {
				for (int i = 0; i < appInfos.size(); i++) {
					if (appInfos.get(i).getPackagename().equals(ps[j])) {
						isSelect[i] = true;
					}
				}
			}
		}
	}

	@Override
	public int getCount() {
		return appInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return appInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView != null)
			view = convertView;
		else {
			view = mInflater.inflate(R.layout.gvitemcheck, null);
		}
		final ImageView iv_appicon = (ImageView) view.findViewById(R.id.gvitemimage);
		final TextView tv_appname = (TextView) view.findViewById(R.id.gvtext);
		final CheckBox ck = (CheckBox) view.findViewById(R.id.gvitemcheck_ck);
		// Icon size scales with pwidth; 1.5 gives a 105-pixel square.
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams((int) (70 * pwidth), (int) (70 * pwidth));
		lp1.gravity = Gravity.CENTER;
		iv_appicon.setLayoutParams(lp1);

		AppInfo appInfo = appInfos.get(position);
		if (isSelect[position]) {
			ck.setChecked(true);
		} else {
			ck.setChecked(false);
		}
		iv_appicon.setImageDrawable(appInfo.getApp_icon());
		tv_appname.setText(appInfo.getApp_name());
		ck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rebuilds the full selection instead of editing the stored string. The result is
				// each checked package followed by '#', or an empty string when none are checked.
				isSelect[position] = ck.isChecked();
				String ps = "";
				for (int i = 0; i < appInfos.size(); i++) {
					if (isSelect[i]) {
						ps += appInfos.get(i).getPackagename() + "#";
					}
				}
				save("Packagenames", ps);
			}
		});

		return view;
	}
	public void save(String key, String str) {
		SharedPreferences preferences = context.getSharedPreferences("smarthome", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, str);
		editor.commit();
	}
}

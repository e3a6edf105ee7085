/*
 * Shows the app picker. It loads the app infos, builds the adapter, restores saved check states
 * from the "smarthome" preferences and finishes when the exit button is pressed.
 */
package cn.elvivik.smart.appinfo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import cn.elvivik.smart3.R;

import java.util.List;

public class ShowAppActivity extends Activity {
	private GridView gridapp;
	private List<AppInfo> appInfos;
	private AppManagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appview);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Scale against a 480-pixel-wide screen; 720 pixels gives 1.5, which the adapter uses to
		// size icons.
		double pwidth = dm.widthPixels * 1f / 480;
		SharedPreferences preferences = getSharedPreferences("smarthome",Context.MODE_PRIVATE);
		AppInfoService apps = new AppInfoService(this);
		appInfos = apps.getAppInfos();
		adapter = new AppManagerAdapter(this, appInfos, pwidth);
		Log.i("psss", preferences.getString("Packagenames", ""));
		// Must come before setAdapter so the selection array exists when the grid first asks for
		// views.
		adapter.ShowCheck(preferences.getString("Packagenames", ""));
		gridapp = (GridView) findViewById(R.id.appview_gv);
		gridapp.setAdapter(adapter);
		Button exit = (Button) findViewById(R.id.appview_exit);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}

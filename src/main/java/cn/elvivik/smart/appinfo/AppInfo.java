/*
 * Filled once by AppInfoService and read by the grid adapters; every field is set only in the
 * constructor, with no setters.
 */
package cn.elvivik.smart.appinfo;

import android.graphics.drawable.Drawable;

/**
 * One launchable app: its icon, name and package.
 */
public class AppInfo {
	private Drawable app_icon;
	private String app_name;
	private String packagename;

	public AppInfo(Drawable app_icon, String app_name, String packagename) {
		this.app_icon = app_icon;
		this.app_name = app_name;
		this.packagename = packagename;
	}

	public Drawable getApp_icon() {
		return app_icon;
	}

	public String getApp_name() {
		return app_name;
	}

	public String getPackagename() {
		return packagename;
	}
}

/*
 * Builds one AppInfo per activity that answers a MAIN intent in the LAUNCHER category, loading its
 * icon, label and package name.
 */
package cn.elvivik.smart.appinfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps that PackageManager reports as launchable.
 */
public class AppInfoService {
	private PackageManager pm;

	public AppInfoService(Context context) {
		pm = context.getPackageManager();
	}

	public List<AppInfo> getAppInfos() {
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// One entry per resolved activity, so an app with two launcher activities appears twice;
		// the list is new on each call and empty when nothing matches.
		for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
			appInfos.add(new AppInfo(info.loadIcon(pm), info.loadLabel(pm).toString(),
					info.activityInfo.packageName));
		}
		return appInfos;
	}
}

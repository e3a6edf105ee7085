package cn.elvivik.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvivik.smart.activity.CameraActivity;
import cn.elvivik.smart.activity.CameraButton;
import cn.elvivik.smart.activity.LinkageActivity;
import cn.elvivik.smart.activity.LoginActivity;
import cn.elvivik.smart.activity.MainActivity;
import cn.elvivik.smart.activity.PlayActivity;
import cn.elvivik.smart.activity.SenceActivity;
import cn.elvivik.smart.activity.ShowSetActivity;
import cn.elvivik.smart.activity.TimerActivity;
import cn.elvivik.smart.activity.VoiceSetActivity;
import cn.elvivik.smart.appinfo.ShowAppActivity;
import cn.elvivik.smart.tools.SystemValue;
import cn.elvivik.smart3.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * A new host per test instance, on port 18889.
	 */
	private final AppHost host = new AppHost(18889);

	@After
	public void end() {
		host.close();
	}

	/**
	 * Fails with the screen's class name when the view is missing.
	 */
	private static void shown(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(a.getClass().getSimpleName(), v);
		assertEquals(View.VISIBLE, v.getVisibility());
	}

	@Test
	public void everyScreenOpensOnTheDefaultDatabase() {
		LoginActivity login = host.launch(LoginActivity.class);
		shown(login, R.id.loginlogin);
		assertEquals("127.0.0.1", ((TextView) login.findViewById(R.id.loginip)).getText().toString());
		host.end(login);

		// Set to 1 only while MainActivity is launched, then back to 0, so later screens see the
		// value AppHost set.
		SystemValue.LoginStart = 1;
		MainActivity main = host.launch(MainActivity.class);
		shown(main, R.id.relat);
		shown(main, R.id.mainlayout);
		SystemValue.LoginStart = 0;

		// SenceActivity is opened for scene 1.
		Intent sence = new Intent(host.app, SenceActivity.class).putExtra("ID", 1);
		shown(host.launch(SenceActivity.class, sence), R.id.senceedit_save);
		Activity timer = host.launch(TimerActivity.class);
		// The default database lists four timers.
		assertEquals(4, ((ListView) timer.findViewById(R.id.timer_listview)).getAdapter().getCount());
		shown(host.launch(LinkageActivity.class), R.id.linkage_listview);
		shown(host.launch(VoiceSetActivity.class), R.id.voiceset_listview);
		Activity showset = host.launch(ShowSetActivity.class);
		assertTrue(((ListView) showset.findViewById(R.id.showset_listview)).getAdapter().getCount() >= 4);
		shown(host.launch(CameraButton.class), R.id.camerabutton_lv2);
		// Both camera screens read the camera and its buttons by this ID, so it is set before they
		// launch.
		SystemValue.CameraID = 1;
		shown(host.launch(CameraActivity.class), R.id.cameratv1);
		// PlayActivity keeps the cameratv1 title in its own layout.
		shown(host.launch(PlayActivity.class), R.id.cameratv1);
		shown(host.launch(ShowAppActivity.class), R.id.appview_gv);
	}
}

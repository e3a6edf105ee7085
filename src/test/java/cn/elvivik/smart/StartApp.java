package cn.elvivik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvivik.smart.activity.LoginActivity;
import cn.elvivik.smart3.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;
import standin.HostCheck;
import standin.Relay;
import standin.ShareClient;
import standin.VoiceServer;

/**
 * The start: runs the stand-ins and the app in Robolectric from the login screen. -Duser and -Dpsw
 * log in; -Dsteps="tap:客厅;long:回家模式;gw:lock;wait:2000;back" then acts as a person would;
 * -Dhostcheck=1 also runs the host-check stand-in. Each screen's texts and toasts are printed and
 * its screenshot saved under target/screens/. More steps: bar:<0..6> taps a button of the main
 * screen's bar; menu:<item> picks from the background's context menu; dialog:<button>; answer plays
 * the camera app or crop screen (writes a picture where asked, returns OK); share:<name>*<mode>*<room>
 * has the other LAN client share a picture to the app; tick:<text> ticks the box in that row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final int PORT = 8889;
	private AppHost host;
	private int shot;

	@Test
	public void start() throws Exception {
		Gateway gateway = new Gateway(PORT);
		Relay relay = new Relay();
		relay.addHost(gateway.hostId(), "127.0.0.1", PORT);
		VoiceServer voice = new VoiceServer();
		HostCheck check = new HostCheck();
		ShareClient client = new ShareClient();
		gateway.start();
		client.start();
		relay.start();
		voice.start();
		if ("1".equals(System.getProperty("hostcheck")))
			check.start();
		host = new AppHost(PORT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device's part: another app that the launcher lists
		ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.Main");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(notes).nonLocalizedLabel = "记事本";
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
		try {
			Activity screen = host.launch(LoginActivity.class);
			// Robolectric's TabHost keeps both pages shown: show the first, as a device does
			screen.findViewById(R.id.logintab2).setVisibility(View.GONE);
			host.waitFor(() -> false, 1500);
			show(screen);
			String user = System.getProperty("user", "");
			if (!user.isEmpty()) {
				((TextView) screen.findViewById(R.id.login_et_user)).setText(user);
				((TextView) screen.findViewById(R.id.loginpsw)).setText(System.getProperty("psw", ""));
				screen.findViewById(R.id.loginlogin).performClick();
				Activity from = screen;
				host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 15000);
				screen = next(screen);
				if (screen != from)
					host.waitFor(() -> false, 4000);
				show(screen);
			}
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.isEmpty())
					continue;
				String arg = step.substring(step.indexOf(':') + 1);
				if (step.startsWith("tap:") || step.startsWith("long:")) {
					View v = find(screen, arg);
					if (v == null) {
						System.out.println("[start] nothing shows " + arg);
						continue;
					}
					if (step.startsWith("tap:"))
						tap(v);
					else if (v.getParent() instanceof android.widget.AdapterView)
						longTap(v); // a row's performLongClick would also call the list's listener
					else
						v.performLongClick();
				} else if (step.startsWith("gw:")) {
					gateway.command(arg);
				} else if (step.startsWith("wait:")) {
					host.waitFor(() -> false, Long.parseLong(arg));
				} else if (step.equals("back")) {
					screen.onBackPressed();
				} else if (step.startsWith("bar:")) {
					tap(screen.findViewById(R.id.linearsel).findViewById(100 + Integer.parseInt(arg)));
				} else if (step.startsWith("menu:")) {
					screen.findViewById(R.id.relat).performLongClick();
					ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
					for (int i = 0; i < items.getAdapter().getCount(); i++)
						if (items.getAdapter().getItem(i).toString().equals(arg))
							items.performItemClick(null, i, i);
				} else if (step.startsWith("dialog:")) {
					AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
					for (int b = -3; b <= -1; b++)
						if (d.getButton(b) != null && arg.equals(d.getButton(b).getText().toString()))
							d.getButton(b).performClick();
				} else if (step.equals("answer")) {
					Intent request = shadowOf(screen).getNextStartedActivityForResult().intent; // the latest request
					System.out.println("[start] answering " + request);
					try (FileOutputStream out = new FileOutputStream(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
						picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
					}
					shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
				} else if (step.startsWith("share:")) {
					String[] f = arg.split("\\*");
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					picture().compress(Bitmap.CompressFormat.JPEG, 90, b);
					System.out.println("[start] shared " + f[0] + ": " + client.shareTo("127.0.0.1", ShareClient.APP_PORT,
							f[0], b.toByteArray(), Integer.parseInt(f[1]), Integer.parseInt(f[2])));
				} else if (step.startsWith("tick:")) {
					View row = find(screen, arg);
					for (View v : row == null ? new ArrayList<View>() : row.getTouchables())
						if (v instanceof android.widget.CheckBox)
							v.performClick();
				}
				host.waitFor(() -> false, 1500);
				screen = next(screen);
				show(screen);
			}
		} finally {
			host.close();
			gateway.close();
			relay.close();
			voice.close();
			check.close();
			client.close();
		}
	}

	private int pictures;

	/** A picture, as the camera app, the crop screen or the other client has one. */
	private Bitmap picture() {
		Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		int[] colors = { 0xff2e7d32, 0xffc62828, 0xff6a1b9a };
		b.eraseColor(colors[pictures++ % colors.length]);
		return b;
	}

	private final Deque<Activity> back = new ArrayDeque<>();

	/** The screen a step leads to: one it started, or the one under it once it finishes. */
	private Activity next(Activity screen) {
		Intent n = shadowOf(host.app).peekNextStartedActivity();
		if (n != null && (n.getComponent() == null || !host.app.getPackageName().equals(n.getComponent().getPackageName()))) {
			System.out.println("[start] started another program: " + shadowOf(host.app).getNextStartedActivity());
			n = null;
		}
		Activity a = n == null ? null : host.follow(screen);
		if (a != null) {
			if (!screen.isFinishing())
				back.push(screen);
			host.waitFor(() -> false, 1500);
			return a;
		}
		if (screen.isFinishing() && !back.isEmpty()) {
			host.end(screen);
			return back.pop();
		}
		return screen;
	}

	private static void tap(View v) {
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int i = list.getPositionForView(v);
			list.performItemClick(v, i, list.getItemIdAtPosition(i));
			return;
		}
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		if (!v.hasOnClickListeners() || v instanceof android.widget.CompoundButton)
			return;
		v.performClick();
	}

	private static void longTap(View v) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
		int i = list.getPositionForView(v);
		android.widget.AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		if (l != null)
			l.onItemLongClick(list, v, i, list.getItemIdAtPosition(i));
	}

	/** The views a person sees: the screen's popups that show, top first, then the screen. */
	private View[] roots(Activity screen) {
		ArrayList<View> views = new ArrayList<>();
		View top = screen.getWindow().getDecorView();
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		for (String name : wm.getViewRootNames()) {
			View v = wm.getRootView(name);
			if (v.getClass().getName().endsWith("PopupDecorView") && v.isShown() && v.getApplicationWindowToken() == top.getWindowToken())
				views.add(0, v);
		}
		views.add(top);
		return views.toArray(new View[0]);
	}

	private View find(Activity screen, String text) {
		for (View root : roots(screen)) {
			View v = find(root, text);
			if (v != null)
				return v;
		}
		return null;
	}

	private static View find(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return clickable(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** A caption stands for the control it labels: its clickable parent, or a list row. */
	private static View clickable(View v) {
		for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.getParent() instanceof android.widget.AdapterView || p.hasOnClickListeners())
				return p;
			if (p instanceof ViewGroup && p.getClass().getName().startsWith("cn.elvivik") && ((ViewGroup) p).getChildCount() > 0)
				return ((ViewGroup) p).getChildAt(0);
		}
		return v;
	}

	private void show(Activity screen) throws Exception {
		StringBuilder texts = new StringBuilder();
		for (View root : roots(screen))
			texts(root, texts);
		System.out.println("[start] screen " + screen.getClass().getSimpleName() + ":" + texts);
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		new File("target/screens").mkdirs();
		View[] roots = roots(screen);
		View root = roots[roots.length - 1];
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		root.draw(canvas);
		for (int i = roots.length - 2; i >= 0; i--)
			if (roots[i].getWidth() > 0)
				roots[i].draw(canvas);
		String name = String.format("target/screens/%02d-%s.png", ++shot, screen.getClass().getSimpleName());
		try (FileOutputStream out = new FileOutputStream(name)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] screenshot " + name);
	}

	private static void texts(View v, StringBuilder out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}
}

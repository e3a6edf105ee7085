package cn.elvivik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.elvivik.smart.activity.LoginActivity;
import cn.elvivik.smart3.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;
import standin.HostCheck;
import standin.Relay;
import standin.VoiceServer;

/**
 * The start: runs the stand-ins and the app in Robolectric from the login screen. -Duser and -Dpsw
 * log in; -Dsteps="tap:客厅;long:回家模式;gw:lock;wait:2000;back" then acts as a person would
 * (tap:@name and long:@name find a view by its id's or its picture's name, type:text fills the
 * first text box shown);
 * -Dhostcheck=1 also runs the host-check stand-in. Each screen's texts and toasts are printed and
 * its screenshot saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final int PORT = 8889;
	private AppHost host;
	private int shot;

	@Test
	public void start() throws Exception {
		Gateway.verbose = true;
		Gateway gateway = new Gateway(PORT);
		Relay relay = new Relay();
		relay.addHost(gateway.hostId(), "127.0.0.1", PORT);
		VoiceServer voice = new VoiceServer();
		HostCheck check = new HostCheck();
		gateway.start();
		relay.start();
		voice.start();
		if ("1".equals(System.getProperty("hostcheck")))
			check.start();
		host = new AppHost(PORT);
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
					else if (!v.performLongClick() && v.getParent() instanceof android.widget.AdapterView)
						longTap(v);
				} else if (step.startsWith("type:")) {
					View box = find(screen, "@EditText");
					if (box != null)
						((TextView) box).setText(arg);
				} else if (step.startsWith("gw:")) {
					gateway.command(arg);
				} else if (step.startsWith("wait:")) {
					host.waitFor(() -> false, Long.parseLong(arg));
				} else if (step.equals("back")) {
					screen.onBackPressed();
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
		}
	}

	private Activity next(Activity screen) {
		Activity a = shadowOf(host.app).peekNextStartedActivity() == null ? null : host.follow(screen);
		if (a != null)
			host.waitFor(() -> false, 1500);
		return a == null ? screen : a;
	}

	private static void tap(View v) {
		if (v.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
			int i = list.getPositionForView(v);
			list.performItemClick(v, i, list.getItemIdAtPosition(i));
			return;
		}
		// a touch on a view with a click listener clicks it once; other views get the touch itself
		if (v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton)) {
			v.performClick();
			return;
		}
		long t = android.os.SystemClock.uptimeMillis();
		float x = Math.max(v.getWidth() / 2, 1), y = Math.max(v.getHeight() / 2, 1);
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void longTap(View v) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
		int i = list.getPositionForView(v);
		android.widget.AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		if (l != null)
			l.onItemLongClick(list, v, i, list.getItemIdAtPosition(i));
	}

	/** The views a person sees: the screen, and the popup or dialog over it if one shows. */
	private View[] roots(Activity screen) {
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View top = screen.getWindow().getDecorView();
		if (dialog != null && dialog.isShowing())
			return new View[] { dialog.getWindow().getDecorView(), top };
		boolean over = popup != null && popup.isShowing() && popup.getContentView().getContext() == screen;
		return over ? new View[] { popup.getContentView(), top } : new View[] { top };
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
		if (text.startsWith("@") && named(v, text.substring(1)))
			return v;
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

	/** Its id's name, its picture's name, or (for EditText) its class. */
	private static boolean named(View v, String name) {
		android.content.res.Resources r = v.getResources();
		if (name.equals("EditText"))
			return v instanceof android.widget.EditText;
		if ((v.getId() >>> 24) == 0x7f && name.equals(r.getResourceEntryName(v.getId())))
			return true;
		android.graphics.drawable.Drawable image = v instanceof android.widget.ImageView ? ((android.widget.ImageView) v).getDrawable() : null;
		for (android.graphics.drawable.Drawable d : new android.graphics.drawable.Drawable[] { v.getBackground(), image }) {
			int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
			if ((id >>> 24) == 0x7f && name.equals(r.getResourceEntryName(id)))
				return true;
		}
		return false;
	}

	/** A caption stands for the control it labels: its clickable parent, a list row, or the app's compound view. */
	private static View clickable(View v) {
		for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.getParent() instanceof android.widget.AdapterView || p.hasOnClickListeners())
				return p;
			if (p instanceof ViewGroup && p.getClass().getName().startsWith("cn.elvivik"))
				return p;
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
		if (roots.length > 1 && roots[0].getWidth() > 0)
			roots[0].draw(canvas);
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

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
 * log in; -Dsteps="tap:客厅;long:回家模式;gw:lock;wait:2000;back" then acts as a person would;
 * -Dhostcheck=1 also runs the host-check stand-in. Each screen's texts and toasts are printed and
 * its screenshot saved under target/screens/. Steps also name a view by id (tap:#linearsel/3 is the
 * bottom bar's timer button), pick:<spinner item>, type:<text> or type:#<id>=<text>, tick:<row text>,
 * and held (what the gateway and the voice server hold); -Dqualifiers=h1000dp gives a taller screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private static final int PORT = 8889;
	private AppHost host;
	private int shot;
	private final java.util.Deque<Activity> behind = new java.util.ArrayDeque<>();

	@Test
	public void start() throws Exception {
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
		if (!System.getProperty("qualifiers", "").isEmpty()) // e.g. -Dqualifiers=h1000dp for a taller screen
			org.robolectric.RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
		// frames only as the clock moves: an endless animation (the armed icon) would keep idling from ending
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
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
					else if (!v.performLongClick() && v.getParent() instanceof android.widget.AdapterView
							&& !(v.getParent() instanceof android.widget.AbsListView)) // a list row's long click reaches the list's listener
						longTap(v);
				} else if (step.startsWith("pick:") || step.startsWith("type:") || step.startsWith("tick:")) {
					if (!edit(screen, step.substring(0, 4), arg))
						System.out.println("[start] nothing shows " + step);
				} else if (step.equals("held")) { // what the gateway and the voice server hold now
					System.out.println("[start] gateway holds S" + gateway.version('S') + " " + gateway.table('S') + " T"
							+ gateway.version('T') + " " + gateway.table('T') + " L " + gateway.table('L') + " armed " + gateway.isArmed());
					System.out.println("[start] voice server holds " + voice.records(cn.elvivik.smart.tools.SystemValue.HostID));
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

	/** The screen a started activity opens, or the one behind a screen that has finished. */
	private Activity next(Activity screen) {
		Activity a = shadowOf(host.app).peekNextStartedActivity() == null ? null : host.follow(screen);
		if (a != null) {
			if (!screen.isFinishing())
				behind.push(screen);
			host.waitFor(() -> false, 1500);
			return a;
		}
		if (screen.isFinishing() && !behind.isEmpty()) {
			host.end(screen);
			return behind.pop();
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
		v.cancelPendingInputEvents(); // the click the touch has posted: click once
		v.performClick();
	}

	private static void longTap(View v) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
		int i = list.getPositionForView(v);
		android.widget.AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		if (l != null)
			l.onItemLongClick(list, v, i, list.getItemIdAtPosition(i));
	}

	/** The views a person sees: the screen, and the popup over it if one shows. */
	private View[] roots(Activity screen) {
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		View top = screen.getWindow().getDecorView();
		if (dialog != null && dialog.isShowing())
			return new View[] { dialog.getWindow().getDecorView(), top };
		boolean own = popup != null && popup.isShowing() && popup.getContentView().getContext() == screen;
		return own ? new View[] { popup.getContentView(), top } : new View[] { top };
	}

	private View find(Activity screen, String text) {
		for (View root : roots(screen)) {
			View v = text.startsWith("#") ? byId(root, text.substring(1)) : find(root, text);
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

	/** #name, or #name/k for its child k (the main screen's bottom bar is #linearsel/0..6). */
	private static View byId(View root, String name) {
		String[] p = name.split("/");
		View v = root.findViewById(root.getResources().getIdentifier(p[0], "id", "cn.elvivik.smart3"));
		if (v != null && p.length > 1)
			v = ((ViewGroup) v).getChildAt(Integer.parseInt(p[1]));
		return v != null && v.isShown() ? v : null;
	}

	/** pick: chooses a spinner's item, type: fills the first text field (or #id=text), tick: the check box in the row showing the text. */
	private boolean edit(Activity screen, String how, String text) {
		for (View root : roots(screen)) {
			java.util.List<View> all = new java.util.ArrayList<>();
			all(root, all);
			for (View v : all) {
				if (how.equals("type") && text.startsWith("#") && text.contains("=")) { // type:#field_id=text
					View f = byId(root, text.substring(1, text.indexOf('=')));
					if (f instanceof TextView) {
						((TextView) f).setText(text.substring(text.indexOf('=') + 1));
						return true;
					}
				} else if (how.equals("type") && v instanceof android.widget.EditText) {
					((TextView) v).setText(text);
					return true;
				}
				if (how.equals("pick") && v instanceof android.widget.Spinner) {
					android.widget.Spinner s = (android.widget.Spinner) v;
					for (int i = 0; i < s.getCount(); i++)
						if (text.equals(String.valueOf(s.getItemAtPosition(i)))) {
							s.setSelection(i);
							return true;
						}
				}
				if (how.equals("tick") && v instanceof android.widget.CheckBox && v.getParent() instanceof ViewGroup
						&& find((View) v.getParent(), text) != null) {
					v.performClick();
					return true;
				}
			}
		}
		return false;
	}

	private static void all(View v, java.util.List<View> out) {
		if (!v.isShown())
			return;
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), out);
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

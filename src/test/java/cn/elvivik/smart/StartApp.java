package cn.elvivik.smart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.elvivik.smart.activity.LoginActivity;
import cn.elvivik.smart3.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
 * log in; -Dsteps="tap:客厅;long:回家模式;gw:lock;wait:2000;back" then acts as a person would. A target
 * is a text, #id[/child] (#relat, #linearsel/1) or @name (a view by its id's or its picture's name);
 * tap:#relat*5 taps five times in a row; tap:详细参数 switches to that tab; tick:<row text> ticks that
 * row's box (or the box that the text captions); type:text fills the first text box shown, and
 * type:#<id>=text that box; net:lan or net:mobile switches the network; restart ends the app and
 * starts it again on the same network, logging in as at first; pick:<item> chooses a spinner's item;
 * held prints what the gateway and the voice server hold. -Dnet=mobile starts on a mobile network;
 * -Dhostcheck=1 also runs the host-check stand-in; -Dgwlog=1 prints what the gateway hears and says, and what the relay hears;
 * -Dqualifiers=h1000dp gives a taller screen. Each screen's texts, toasts and notifications are printed
 * and its screenshot saved under target/screens/. More steps: bar:<0..6> taps a button of the main
 * screen's bar; menu:<item> picks from the background's context menu; dialog:<button>; answer plays
 * the camera app, the gallery or the crop screen (writes a picture where asked, or gives one that the
 * gallery lists, and returns OK); share:<name>*<mode>*<room> has the other LAN client share a picture
 * to the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { AppHost.DeviceTabHost.class, AppHost.DeviceTabSpec.class })
public class StartApp {
	private static final int PORT = 8889;
	private AppHost host;
	private int shot;
	private final java.util.ArrayDeque<Activity> below = new java.util.ArrayDeque<>();
	private final java.util.List<PopupWindow> popups = new java.util.ArrayList<>();
	private int notes;
	private boolean lan = !"mobile".equals(System.getProperty("net"));

	@Test
	public void start() throws Exception {
		Gateway gateway = new Gateway(PORT);
		Relay relay = new Relay();
		// the gateway's LAN address can't be reached from a mobile network: the app goes through the relay
		relay.addHost(gateway.hostId(), "127.0.0.1", PORT, "127.0.0.1", PORT + 7);
		VoiceServer voice = new VoiceServer();
		HostCheck check = new HostCheck();
		ShareClient client = new ShareClient();
		gateway.start();
		client.start();
		relay.start();
		voice.start();
		if ("1".equals(System.getProperty("hostcheck")))
			check.start();
		Gateway.verbose = "1".equals(System.getProperty("gwlog"));
		if (!System.getProperty("qualifiers", "").isEmpty())
			org.robolectric.RuntimeEnvironment.setQualifiers("+" + System.getProperty("qualifiers"));
		// frames only as the clock moves: an endless animation (the armed icon) would keep idling from ending
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		host = new AppHost(PORT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device's part: another app that the launcher lists
		ComponentName notesApp = new ComponentName("org.example.notes", "org.example.notes.Main");
		shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(notesApp).nonLocalizedLabel = "记事本";
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(notesApp, launcher);
		AppHost.Gallery gallery = Robolectric.setupContentProvider(AppHost.Gallery.class, "media");
		try {
			Activity screen = open();
			for (String step : System.getProperty("steps", "").split(";")) {
				if (step.isEmpty())
					continue;
				String arg = step.substring(step.indexOf(':') + 1);
				int times = step.startsWith("tap:") && arg.matches(".*\\*[0-9]+") ? Integer.parseInt(arg.substring(arg.lastIndexOf('*') + 1)) : 1;
				if (times > 1)
					arg = arg.substring(0, arg.lastIndexOf('*'));
				if (step.startsWith("tap:") || step.startsWith("long:") || step.startsWith("tick:")) {
					View v = find(screen, arg);
					if (v == null) {
						System.out.println("[start] nothing shows " + arg);
						continue;
					}
					if (step.startsWith("tap:"))
						for (int i = 0; i < times; i++)
							tap(v);
					else if (step.startsWith("tick:"))
						tick(v);
					else if (v.getParent() instanceof android.widget.AdapterView)
						longTap(v); // a row's performLongClick would also call the list's listener
					else
						v.performLongClick();
				} else if (step.startsWith("type:")) {
					int eq = arg.startsWith("#") ? arg.indexOf('=') : -1;
					View box = find(screen, eq > 0 ? arg.substring(0, eq) : "@EditText");
					if (box != null)
						((TextView) box).setText(arg.substring(eq + 1));
				} else if (step.startsWith("pick:")) {
					if (!pick(screen, arg))
						System.out.println("[start] nothing shows " + step);
				} else if (step.equals("held")) {
					System.out.println("[start] gateway holds S" + gateway.version('S') + " " + gateway.table('S') + " T"
							+ gateway.version('T') + " " + gateway.table('T') + " L " + gateway.table('L') + " armed " + gateway.isArmed());
					System.out.println("[start] voice server holds " + voice.records(cn.elvivik.smart.tools.SystemValue.HostID));
				} else if (step.startsWith("gw:")) {
					gateway.command(arg);
				} else if (step.startsWith("net:")) {
					lan = arg.equals("lan");
					host.network(lan);
				} else if (step.startsWith("wait:")) {
					host.waitFor(() -> false, Long.parseLong(arg));
				} else if (step.equals("back")) {
					screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
					screen.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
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
					Uri asked = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
					// the camera app and the crop screen write where asked; the gallery lists the newest picture and gives it
					File file = asked != null ? new File(asked.getPath()) : new File(host.app.getCacheDir(), "IMG_" + pictures + ".jpg");
					try (FileOutputStream out = new FileOutputStream(file)) {
						picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
					}
					gallery.path = file.getPath();
					shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
							asked != null ? null : new Intent().setData(Uri.parse("content://media/external/images/media/1")));
				} else if (step.startsWith("share:")) {
					String[] f = arg.split("\\*");
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					picture().compress(Bitmap.CompressFormat.JPEG, 90, b);
					System.out.println("[start] shared " + f[0] + ": " + client.shareTo("127.0.0.1", ShareClient.APP_PORT,
							f[0], b.toByteArray(), Integer.parseInt(f[1]), Integer.parseInt(f[2])));
				} else if (step.equals("restart")) {
					host.close();
					below.clear();
					notes = 0;
					host = new AppHost(PORT);
					screen = open();
					continue;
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

	/** The login screen, and with -Duser the main screen it opens. */
	private Activity open() throws Exception {
		host.network(lan);
		Activity screen = host.launch(LoginActivity.class);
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
		return screen;
	}

	private int pictures;

	/** A picture, as the camera app, the crop screen or the other client has one. */
	private Bitmap picture() {
		Bitmap b = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		int[] colors = { 0xff2e7d32, 0xffc62828, 0xff6a1b9a };
		b.eraseColor(colors[pictures++ % colors.length]);
		return b;
	}

	private Activity next(Activity screen) {
		Intent n = shadowOf(host.app).peekNextStartedActivity();
		if (n != null && (n.getComponent() == null || !host.app.getPackageName().equals(n.getComponent().getPackageName()))) {
			System.out.println("[start] started another program: " + shadowOf(host.app).getNextStartedActivity());
			n = null;
		}
		Activity a = n == null ? null : host.follow(screen);
		if (a != null) {
			host.waitFor(() -> false, 1500);
			if (!screen.isFinishing())
				below.push(screen);
			return a;
		}
		if (screen.isFinishing() && !below.isEmpty()) { // back to the screen below, as a device shows it
			host.end(screen);
			return below.pop();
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

	/** Ticks v if it is a box, else the box in the row that shows v. */
	private static void tick(View v) {
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
			View box = box(p);
			if (box != null) {
				box.performClick();
				return;
			}
		}
	}

	private static View box(View v) {
		if (v instanceof android.widget.CompoundButton)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View b = box(((ViewGroup) v).getChildAt(i));
			if (b != null)
				return b;
		}
		return null;
	}

	/** Chooses the item of a shown spinner that reads text. */
	private boolean pick(Activity screen, String text) {
		for (View root : roots(screen)) {
			java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>(java.util.List.of(root));
			while (!todo.isEmpty()) {
				View v = todo.pop();
				if (!v.isShown())
					continue;
				if (v instanceof android.widget.Spinner) {
					android.widget.Spinner sp = (android.widget.Spinner) v;
					for (int i = 0; i < sp.getCount(); i++)
						if (text.equals(String.valueOf(sp.getItemAtPosition(i)))) {
							sp.setSelection(i);
							return true;
						}
				} else if (v instanceof ViewGroup)
					for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
						todo.add(((ViewGroup) v).getChildAt(i));
			}
		}
		return false;
	}

	private static void longTap(View v) {
		android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
		int i = list.getPositionForView(v);
		android.widget.AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
		if (l != null)
			l.onItemLongClick(list, v, i, list.getItemIdAtPosition(i));
	}

	/** The views a person sees: the dialog and the popups over the screen that show, newest first, and the screen. */
	private View[] roots(Activity screen) {
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		if (popup != null && !popups.contains(popup))
			popups.add(0, popup);
		android.app.Dialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		java.util.List<View> roots = new java.util.ArrayList<>();
		if (dialog != null && dialog.isShowing() && owner(dialog.getContext()) == screen)
			roots.add(dialog.getWindow().getDecorView());
		for (PopupWindow p : popups)
			if (p.isShowing() && owner(p.getContentView().getContext()) == screen)
				roots.add(p.getContentView());
		roots.add(screen.getWindow().getDecorView());
		return roots.toArray(new View[0]);
	}

	private static Context owner(Context c) {
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper)
			c = ((android.content.ContextWrapper) c).getBaseContext();
		return c;
	}

	private View find(Activity screen, String text) {
		if (text.startsWith("#")) {
			String[] id = text.substring(1).split("/");
			int res = screen.getResources().getIdentifier(id[0], "id", screen.getPackageName());
			View v = null;
			for (View root : roots(screen))
				if (v == null)
					v = root.findViewById(res);
			return id.length > 1 && v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(Integer.parseInt(id[1])) : v;
		}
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

	/** A caption stands for the control it labels: a box or radio button for its own text, else its clickable parent, a list row, or the app's compound view. */
	private static View clickable(View v) {
		if (v instanceof android.widget.CompoundButton)
			return v;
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
		System.out.println("[start] screen " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (closed)" : "") + ":" + texts);
		if (ShadowToast.shownToastCount() > 0)
			System.out.println("[start] toast: " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		java.util.List<android.app.Notification> posted = shadowOf((android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notes < posted.size(); notes++)
			System.out.println("[start] notification: " + posted.get(notes).extras.get(android.app.Notification.EXTRA_TITLE) + ": "
					+ posted.get(notes).extras.get(android.app.Notification.EXTRA_TEXT));
		if (cn.elvivik.smart.tools.SystemValue.mp != null && cn.elvivik.smart.tools.SystemValue.mp.isPlaying())
			System.out.println("[start] sound playing");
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

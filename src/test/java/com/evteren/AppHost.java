package com.evteren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part, as Android would do it: starts the backend stand-in (stubs/server) once, runs the main looper in
 * real time, creates each activity and service of the app that is started, hands results back, and draws screens.
 */
public class AppHost {

	public static final int PORT = 8080;
	private static Process backend;
	public static File backendData;

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Intent> requests = new ArrayList<>();
	public final List<Intent> external = new ArrayList<>();

	/** Starts the backend stand-in as a child process on a copy of its sample data, unless it already answers. */
	public static synchronized void startBackend() throws Exception {
		if (backend != null) return;
		if (answers()) {
			// one already runs (started by hand with -Dbackend.data=<its data folder>)
			String given = System.getProperty("backend.data", "");
			if (given.length() > 0) backendData = new File(given);
			return;
		}
		Path data = Files.createTempDirectory("backend");
		Path from = Path.of("stubs/server/data");
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		backendData = data.toFile();
		backend = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Backend.java",
				String.valueOf(PORT), data.toString()).redirectErrorStream(true)
				.redirectOutput(new File(data + ".log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
		for (int i = 0; i < 300 && !answers(); i++) Thread.sleep(100);
	}

	private static boolean answers() {
		try (Socket s = new Socket("localhost", PORT)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The backend's request log (stdout of the stand-in). */
	public static String backendLog() throws IOException {
		return new String(Files.readAllBytes(Path.of(backendData + ".log")), StandardCharsets.UTF_8);
	}

	/** Starts the app from its launcher, AppsBuilderSplash. */
	public static AppHost launch(Intent intent) throws Exception {
		startBackend();
		System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
		AppHost host = new AppHost();
		host.open(intent == null ? new Intent(RuntimeEnvironment.getApplication(), AppsBuilderSplash.class) : intent);
		return host;
	}

	/** Android's SAX parser (Expat) reports namespaces (localName) by default; the JVM's only when asked. */
	public static class AndroidSaxParserFactory extends SAXParserFactory {
		private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

		public AndroidSaxParserFactory() {
			jvm.setNamespaceAware(true);
		}

		@Override
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
			return jvm.newSAXParser();
		}

		@Override
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			jvm.setFeature(name, value);
		}

		@Override
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
			return jvm.getFeature(name);
		}
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public int depth() {
		return stack.size();
	}

	/** Runs the main looper in real time for ms milliseconds, following started activities and services. */
	public void pump(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Pumps until the condition holds; fails after ms milliseconds. */
	public void until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out on " + describe());
			pump(20);
		}
	}

	public <T extends Activity> T until(Class<T> cls, long ms) {
		until(() -> cls.isInstance(top()), ms);
		return cls.cast(top());
	}

	private void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) startService(next);
		while ((next = shadowOf(app).getNextStartedActivity()) != null) open(next);
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (a.isFinishing()) close(i);
		}
	}

	@SuppressWarnings("unchecked")
	private Class<?> ownClass(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null || !c.getPackageName().equals(app.getPackageName())) return null;
		try {
			return Class.forName(c.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		Class<?> cls = ownClass(intent);
		if (cls == null) {
			external.add(intent);
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (cls.isInstance(stack.get(i).get())) {
					while (stack.size() > i) close(stack.size() - 1);
					break;
				}
			}
		}
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
		stack.add(c);
		requests.add(intent);
		c.setup();
	}

	private void close(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		Intent request = requests.remove(i);
		ShadowActivity child = shadowOf(c.get());
		c.pause().stop().destroy();
		if (i > 0 && i == stack.size()) {
			ActivityController<? extends Activity> parent = stack.get(i - 1);
			try {
				shadowOf(parent.get()).receiveResult(request, child.getResultCode(), child.getResultIntent());
			} catch (RuntimeException e) {
				// not started for a result; a fault of the parent's onActivityResult is the app's own
				if (!String.valueOf(e.getMessage()).startsWith("No intent matches")) throw e;
			}
			parent.restart().resume();
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		Class<?> cls = ownClass(intent);
		if (cls == null || !Service.class.isAssignableFrom(cls)) {
			external.add(intent);
			return;
		}
		if (Activity.class.isAssignableFrom(cls)) return;
		Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
	}

	/** Presses a button of the shown dialog. */
	public void press(int which) {
		((android.app.AlertDialog) dialog()).getButton(which).performClick();
		pump(50);
	}

	/** The preview start: types the login into the login dialog, then the app id when asked for one. */
	public void login(String user, String password) {
		until(() -> dialog() != null, 20000);
		type(dialog(), user, password);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
	}

	public void appId(String id) {
		until(() -> dialog() != null && texts(dialog().getWindow().getDecorView()).contains("Insert App ID:"), 20000);
		type(dialog(), id);
		press(android.content.DialogInterface.BUTTON_POSITIVE);
	}

	/** The user leaves the app and comes back to the top activity. */
	public void leaveAndReturn() {
		stack.get(stack.size() - 1).pause().stop().restart().resume();
		pump(100);
	}

	/** Recreates the top activity from its saved state, as a rotation does. */
	public void recreate() {
		stack.get(stack.size() - 1).recreate();
		pump(100);
	}

	/** Goes back as the back key does. */
	public void back() {
		top().onBackPressed();
		pump(100);
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root) && root.isShown()) return type.cast(root);
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Types text into the first shown EditText of the dialog. */
	public void type(Dialog d, String... values) {
		List<EditText> fields = new ArrayList<>();
		collect(d.getWindow().getDecorView(), EditText.class, fields);
		for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
	}

	private static <T extends View> void collect(View root, Class<T> type, List<T> out) {
		if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
		}
	}

	/** The texts shown in the view tree, one per line. */
	public static String texts(View root) {
		StringBuilder b = new StringBuilder();
		List<TextView> views = new ArrayList<>();
		collect(root, TextView.class, views);
		for (TextView t : views) {
			CharSequence s = t.getText();
			if (s != null && s.toString().trim().length() > 0) b.append(s.toString().trim()).append('\n');
		}
		return b.toString();
	}

	public String screenTexts() {
		Dialog d = dialog();
		return texts(top().getWindow().getDecorView()) + (d == null ? "" : texts(d.getWindow().getDecorView()));
	}

	public String describe() {
		Activity a = top();
		Dialog d = dialog();
		return (a == null ? "no activity" : a.getClass().getSimpleName()) + " " + (a == null ? "" : screenTexts())
				+ (d == null ? "" : " [dialog]");
	}

	/** Writes a PNG of the top screen (and of a shown dialog) and the visible texts under dir. */
	public void shoot(File dir, String name) throws IOException {
		dir.mkdirs();
		draw(top().getWindow().getDecorView(), new File(dir, name + ".png"));
		Dialog d = dialog();
		if (d != null) draw(d.getWindow().getDecorView(), new File(dir, name + "-dialog.png"));
		Files.write(new File(dir, name + ".txt").toPath(), screenTexts().getBytes(StandardCharsets.UTF_8));
	}

	private static void draw(View v, File file) throws IOException {
		if (v.getWidth() == 0 || v.getHeight() == 0) return;
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		v.draw(c);
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}

/*
 * Runs the whole app under Robolectric and prints what each screen shows as an indented text
 * outline. start clears state left by earlier runs, copies the server's data folder into a fresh
 * temporary directory so the server only ever changes the copy, and starts the server. It then
 * builds the launcher activity, polls for the activity it hands off to, and builds that activity
 * from the captured intent. The main looper then runs for a while before the screen is printed.
 * show hands each screen's decor view to print, which walks the view tree recursively and alone
 * decides which views produce output.
 */
package telnedex.videotones.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telnedex.videotones.android.settings.MainActivity;

/**
 * The start command (README): launches the app from its launcher activity under Robolectric, with
 * the stand-in server of stubs/server serving a copy of stubs/server/data, and prints what the
 * screens show. Not a test: surefire leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Stops any server still bound to the proxy port and clears the app's statics, so this run
		// starts like a fresh install even in a JVM that already ran other code.
		TestSupport.reset();
		Path data = Files.createTempDirectory("appserver");
		Path from = new File("stubs/server/data").toPath();
		// Files.walk yields each directory before its contents, so Files.copy first creates every
		// subfolder empty and then copies its files into it. The root is skipped because the
		// temporary directory already exists.
		try (var files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(from)) Files.copy(p, data.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		TestSupport.startServer(data.toFile());

		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		show("Splash (" + splash.getClass().getSimpleName() + ")", splash);
		Intent next = null;
		// Polls up to 50 times at 100 ms, about 5 seconds, for the splash screen to start its
		// successor. If nothing starts, next stays null and building the home screen throws.
		for (int i = 0; i < 50 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		// The class comes from the component name in the intent the splash started, and that same
		// intent is passed in, so the new screen sees its extras.
		Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// On a first launch the home screen starts another screen at once; that screen is only
		// reported and is never built.
		Intent form = shadowOf(home).getNextStartedActivity();
		if (form != null) System.out.println("First launch: " + home.getClass().getSimpleName() + " opened " + form.getComponent().getShortClassName());
		// Sleeps and idles the main looper 30 times, about 3 seconds, so work finished in the
		// background can post its results into the home screen's views before they are printed.
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		show("Home screen (" + home.getClass().getSimpleName() + ")", home);
		TestSupport.stopServer();
	}

	private static void show(String title, Activity activity) {
		System.out.println("== " + title);
		print(activity.getWindow().getDecorView(), "  ");
	}

	/**
	 * A view that is not VISIBLE stops the recursion, so none of its children are printed.
	 * CompoundButton is tested before TextView because it is a TextView subclass and would
	 * otherwise print without its check mark. A failed resource-name lookup leaves the name empty.
	 * Children keep the parent's indent, so the output is a flat list in tree order.
	 */
	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		String name = "";
		if (v.getId() != View.NO_ID)
		try {
			name = v.getResources().getResourceEntryName(v.getId());
		} catch (Exception e) {}
		if (v instanceof CompoundButton)
			System.out.println(indent + "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText() + " (" + name + ")");
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText() + (name.isEmpty() ? "" : " (" + name + ")"));
		else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
			System.out.println(indent + "<image " + name + ">");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
	}
}

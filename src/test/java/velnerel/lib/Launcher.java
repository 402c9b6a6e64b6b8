package velnerel.lib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import velnerel.game.ms3.Google.MainActivity;

/**
 * Starts the app under Robolectric, which stands in for Android here (not a test: Surefire skips
 * this name). Usage: Launcher [x,y ...] taps the screen at those pixels of a 480x800 surface.
 * It plays the part of the host the game view lacks here: a surface for its renderer and frames
 * drawn with a GL10 that does nothing, then writes the last frame as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (p, m, a) -> m.getReturnType() == boolean.class ? false
					: m.getReturnType() == int.class ? 0 : null);

	public static void main(String[] args) {
		System.setProperty("launcher.args", String.join(" ", args));
		Result r = new JUnitCore().run(Launcher.class);
		r.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		GameView view = MainActivity.mGameView;
		System.out.println("started " + act.getClass().getName() + " with " + view.getClass().getName());
		view.renderer.onSurfaceCreated(gl, null);
		view.renderer.onSurfaceChanged(gl, 480, 800);
		frames(view, 30);
		for (String arg : System.getProperty("launcher.args", "").split(" ")) {
			if (arg.isEmpty())
				continue;
			String[] xy = arg.split(",");
			float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
			long t = SystemClock.uptimeMillis();
			view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			frames(view, 2);
			view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			frames(view, 30);
			System.out.println("tapped " + x + "," + y);
		}
		File png = new File("target/start.png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			GameView.mGameCanvas._bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("last frame written to " + png);
	}

	static void frames(GameView view, int n) {
		for (int i = 0; i < n; i++) {
			view.renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(40));
		}
	}
}

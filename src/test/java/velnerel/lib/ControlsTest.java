/*
 * Checks the game's UI controls inside a running MainActivity under Robolectric. Before each test,
 * start() gives the renderer a 480x800 surface and takes the view's private root control, so new
 * controls sit on top of the menu already there. Each test adds controls with add() and drives
 * them with tap() or drag(). Those build MotionEvents at screen pixels and draw one frame after
 * each event. Callbacks append to got, and each test compares got with the values it expects, in
 * order.
 */
package velnerel.lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import velnerel.game.ms3.Google.MainActivity;

/** Controls in the running game: added to its screen (on top of its menu) and fed touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
	MainActivity act;
	GameView view;
	CtrlBase screen;
	/**
	 * Callback results in the order they arrived; JUnit makes a new instance for each test, so
	 * this list starts empty every time.
	 */
	List<Object> got = new ArrayList<Object>();

	@Before
	public void start() throws Exception {
		act = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The activity sets this static reference when it starts; the tests read the view through
		// it rather than through the activity.
		view = MainActivity.mGameView;
		view.renderer.onSurfaceCreated(Launcher.gl, null);
		// The tests give touch positions as pixels of this 480x800 surface.
		view.renderer.onSurfaceChanged(Launcher.gl, 480, 800);
		// The root control is private, so it is read by reflection; the cast fails unless it is a
		// CtrlBase.
		Field f = view.getClass().getDeclaredField("screen");
		f.setAccessible(true);
		screen = (CtrlBase) f.get(view);
	}

	<T extends CtrlBase> T add(T c) {
		screen.addChild(c);
		// Two frames, so the new control has been laid out and drawn before any touch reaches it.
		Launcher.frames(view, 2);
		return c;
	}

	void touch(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same, with no meta state; the frame drawn after each
		// event lets the view handle it before the next one arrives.
		view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		Launcher.frames(view, 1);
	}

	/** Presses at (x, y) of c, moves by (dx, dy) and releases there. */
	void drag(CtrlBase c, float x, float y, float dx, float dy) {
		// Makes the control-relative point absolute, using the control's position on screen.
		x += c.getScreenX();
		y += c.getScreenY();
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Moves halfway first, then to the end, so a control tracking the drag sees one step in
		// between.
		touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy);
	}

	void tap(CtrlBase c) {
		drag(c, c.width / 2, c.height / 2, 0, 0);
	}

	@Test
	public void menuItemPickedByPressAndReleaseOnIt() {
		CtrlMenu m = add(new CtrlMenu("A/B//", 2, CtrlMenu.TYPE_BUTTON, 0, 400, 480, 64) {
			public boolean OnSelChange(int i) {
				got.add(i);
				return true;
			}
		});
		// Each of the two items is 240 px wide, so x 360 lies on B (index 1); pressing and
		// releasing there picks it.
		drag(m, 360, 30, 0, 0);
		assertEquals(List.of(1), got);
		drag(m, 360, 30, -240, 0);	// pressed on B, released on A
		drag(m, 360, 30, 0, 100);	// slid off the menu
		assertEquals(List.of(1), got);
		// After every release no control is left holding the drag.
		assertNull(GameView.DraggingAnchor);
	}

	@Test
	public void messageDlgOkCancelAndInput() {
		CtrlMessageDlg d = new CtrlMessageDlg("Your name?", "ab", 5, CtrlMessageDlg.BTN_OKCANCEL) {
			public boolean OnOK() {
				// List.add returns true, which the callbacks pass on as their result.
				return got.add("ok " + getInputString());
			}

			public boolean OnCancel() {
				return got.add("cancel");
			}
		};
		d.setBounds(40, 350, 400, 200);
		add(d);
		// Tapping the field opens a platform AlertDialog that holds an EditText for typing.
		tap(d.edit);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText("Velnerel");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// One frame lets the dialog's answer reach the control.
		Launcher.frames(view, 1);
		tap(d.getChildByID(CtrlMessageDlg.BTN_OK));
		tap(d.getChildByID(CtrlMessageDlg.BTN_CANCEL));
		// The input is held to 5 characters, so the typed "Velnerel" becomes "Velne".
		assertEquals(List.of("ok Velne", "cancel"), got);
	}

	/**
	 * Counts the pixels in rows top to bottom-1, across the full 480 px width, that equal rgb made
	 * opaque.
	 */
	int count(int rgb, int top, int bottom) {
		int n = 0;
		for (int y = top; y < bottom; y++)
			for (int x = 0; x < 480; x++)
				n += GameView.mGameCanvas._bmp.getPixel(x, y) == (rgb | 0xff000000) ? 1 : 0;
		return n;
	}

	@Test
	public void richTextColoursScrollAndClicks() {
		CtrlRichTextBox r = new CtrlRichTextBox(true) {
			public boolean OnSelChange(int i) {
				return got.add(i);
			}
		};
		r.setBounds(0, 320, 480, 300);
		// The first line holds red and blue text, then come a menu entry with key 7, a blank line
		// and a link. The 40 plain lines make the text much taller than the 300 px box, so it can
		// scroll.
		String text = "&F11&Red &F9&Blue\n&m7&Menu\n\n&\"http://x.org/a\"&Link\n" + "line\n".repeat(40);
		r.setText(text);
		add(r);
		int l = CtrlRichTextBox.LINE_HEIGHT;
		// Both colours show on the first line, at the top of the box.
		assertTrue(count(0xff0000, 320, 320 + l) > 20);
		assertTrue(count(0x0000ff, 320, 320 + l) > 20);
		tap(r.getChildByID(CtrlRichTextBox.BTN_ID));
		assertEquals(List.of(0), got);
		// Tapping the menu entry reports index 0 and sets the current key from its &m7& tag.
		assertEquals(7, r.nCurrentKey);
		tap(r.getChildByID(CtrlRichTextBox.BTN_URL_ID));
		// With no onPathClicked handler, the link opens a view activity for its URL.
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://x.org/a", i.getAction() + " " + i.getDataString());
		r.onPathClicked = got::add;
		// The text is set again and redrawn, then the link is tapped once more with the handler in
		// place.
		r.setText(text);
		Launcher.frames(view, 2);
		tap(r.getChildByID(CtrlRichTextBox.BTN_URL_ID));
		// This time the handler receives the URL string.
		assertEquals(List.of(0, "http://x.org/a"), got);
		drag(r, 200, 250, 0, -200);
		// 20 frames, 800 ms of looper time, let the scroll motion settle.
		Launcher.frames(view, 20);
		// A 200 px upward drag scrolls the red first line out of the whole box.
		assertEquals(0, count(0xff0000, 320, 620));
		assertTrue(r.scroll.getScrollPosMotion() > 150);
	}

	@Test
	public void inputGoesToTopmostEnabledVisibleChildInItsPlace() {
		CtrlBase box = new CtrlBase();
		box.setBounds(100, 400, 200, 200);
		CtrlButton[] b = new CtrlButton[2];
		for (int i = 0; i < 2; i++) {
			// A final copy of i for the lambda.
			int n = i;
			b[i] = ((CtrlButton) box.addChild(new CtrlButton())).registerClickHandler(c -> got.add(n));
			// Both buttons cover the same square; b[1] is added later and takes the input while it
			// is enabled and visible.
			b[i].setBounds(50, 50, 100, 100);
		}
		add(box);
		tap(b[0]);
		// The release lands 150 px down, outside the 100 px button, so no click is made.
		drag(b[0], 50, 50, 0, 150);	// slid off: no click
		b[1].setEnable(false);
		tap(b[0]);
		b[1].setEnable(true);
		b[1].setVisible(false);
		tap(b[0]);
		assertEquals(List.of(1, 0, 0), got);
		assertNull(GameView.DraggingAnchor);
	}

	@Test
	public void treeLookupAtDepth() {
		CtrlBase a = new CtrlBase(), c = new CtrlBase();
		// addChild returns the child it added, so this chain puts c, with id 5, two levels below
		// a.
		a.addChild(new CtrlBase()).addChild(c).id = 5;
		assertSame(c, a.seekChildByID(5));
		// getChildByID looks only at direct children, while seekChildByID searches deeper.
		assertNull(a.getChildByID(5));
	}

	@Test
	public void dragBarStepsInsideItsViewPort() {
		CtrlDragBar bar = add(new CtrlDragBar(0, 100, 10, 30) {
			public void OnSelChange(int v) {
				super.OnSelChange(v);
				got.add(v);
			}
		});
		bar.setBounds(40, 400, 416, 56);	// value v at x = 8 + 4v
		bar.setViewPort(30, 60);
		// First drag: from value 30, a pull to the right stops at 60, the viewport's end.
		drag(bar, 128, 28, 300, 0);
		drag(bar, 248, 28, -50, 0);
		bar.setViewPort(30, 200);	// past its maximum: the value still stops at 100
		drag(bar, 248, 28, 300, 0);
		// The second drag ends at x 198, about value 47.5, which lands on 50. The third press at x
		// 248 sets 60, and the pull to the right stops at 100.
		assertEquals(List.of(60, 50, 60, 100), got);
	}

	@Test
	public void listPicksTappedRowAndScrollsInItsRange() {
		CtrlList l = new CtrlList(480, 200) {
			public boolean OnSelChange(int i) {
				return got.add(i);
			}
		};
		for (int i = 0; i < 10; i++)
			l.addLine(0xffffff, null, "row " + i, null);	// 40 px each
		l.setBounds(0, 400, 480, 200);
		add(l);
		// y 100 falls in row 2 (rows 80 to 120).
		drag(l, 100, 100, 0, 0);
		drag(l, 100, 190, 0, -400);	// scrolls to its end (200 px), picks nothing
		Launcher.frames(view, 20);
		// After scrolling 200 px, y 10 in the box is content y 210, which is row 5.
		drag(l, 100, 10, 0, 0);
		assertEquals(List.of(2, 5), got);
	}
}

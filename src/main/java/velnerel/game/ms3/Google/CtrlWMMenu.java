/*
 * A grid menu built from a tree of text scenes, where each node holds its grid size and its child
 * items. loadTree reads the whole tree once in the constructor. loadInfo turns one node into a
 * grid of CtrlWMButtons. A click only queues MENU_CHANGE, and OnPaint then steps a state machine.
 * It goes from change to fade-out with buttons growing to the full area, then loads the new level,
 * then fades in with buttons shrinking into their cells, then idles. The handler can veto an open
 * and filter items. A press on a non-root level returns to the parent.
 */
package velnerel.game.ms3.Google;

import android.os.SystemClock;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;

public class CtrlWMMenu extends CtrlBase {
	static final int MENU_IDLE = 0;
	static final int MENU_FI = 1;
	static final int MENU_FO = 2;
	static final int MENU_CHANGE = 3;
	static final int MENU_RETURN = 4;
	static final int MENU_SET = 5;
	static final int MENU_SET_IDLE = 6;
	static final int MENU_MARGIN = 5;

	/**
	 * The ID of the node now shown; clicking the same ID again does nothing.
	 */
	int KEY_SCENE = -1;
	/**
	 * Zero switches levels at once, with no fade and no speech.
	 */
	int MOTION_TIME = 350;

	/**
	 * nStep counts frames since the last doAction; step uses its zero value to fix the start time.
	 */
	int nAction = MENU_IDLE, nStep, nParam;
	long tOld;
	
	public interface MenuHandler {
		public boolean onPreOpen(CtrlWMMenu classGW, int idx);
		public void onPostOpen(CtrlWMMenu classGW, int idx);
		public boolean isThisAvail(CtrlWMMenu classGW, MenuItem u);
	}
	protected MenuHandler Handler = null;

	/**
	 * A data-only tree node, never painted. Its width and height hold column and row counts, not
	 * pixels.
	 */
	static class MenuItem extends CtrlBase {
		@Override
		public void OnPaint(Graphics g) { }
	}

	CtrlButton.ClickHandler defaultClickHandler = new CtrlButton.ClickHandler() {
		@Override
		public boolean onClick(CtrlBase c) {
			doAction(MENU_CHANGE, c.id);
			if (MOTION_TIME> 0) {
				GameView.stopSpeech();
				GameView.doSpeech(c.strTitle, true);
			}
			return true;
		}
	};

	private MenuItem Tree = new MenuItem();
	private MenuItem posTree = null;

	CtrlWMMenu(MenuHandler menuHandler, int idText, int idImage) {
		Handler = menuHandler;
		png = mGameView.png;
		MSTextFile txt = new MSTextFile();
		txt.read(MSTextFile.TYPE_MISC, idText);
		loadTree(MS3.MENU_ROOT, Tree, txt, idImage);
		posTree = Tree;
	}

	/**
	 * A missing scene makes the node a leaf. Each following scene gives an item: arg 0 is its ID,
	 * arg 1 its image slot, arg 2 a colour index and the next line its title. Children are then
	 * loaded depth-first by ID.
	 */
	void loadTree(int idRoot, MenuItem posTree, MSTextFile txt, int idImage) {
		posTree.id = idRoot;
		if (!txt.readScene(idRoot)) return;
		posTree.width = txt.getIntArg(0);
		posTree.height = txt.getIntArg(1);
		while (txt.readNextScene()) {
			MenuItem u = new MenuItem();
			posTree.addChild(u);
			u.imgBackground = png.prepareNonDisposableImage(idImage, txt.getIntArg(1));
			u.rgbBase = CtrlRichTextBox.registerdColor[txt.getIntArg(2)];
			u.setText(txt.readNextLine());
			u.id = txt.getIntArg(0);
		}
		MenuItem c = null;
		int i = -1;
		while ((c = (MenuItem) posTree.getChildByIndex(++i)) != null)
			loadTree(c.id, c, txt, idImage);
		return;
	}

	public boolean isRoot() { return posTree.getParent() == null; }
	
	@Override
	public void OnPaint(Graphics g) {
		g.clearA(0);
		g.drawGradientHLine(0, 0, (int) width, 4, 0, 0xff000000);
		switch (nAction) {
		case MENU_IDLE: menuidle(g); break;
		case MENU_FI: menuFI(g); break;
		case MENU_FO: menuFO(g); break;
		case MENU_CHANGE: menuchange(g); break;
		case MENU_SET: loadInfo(nParam); doAction(MENU_IDLE, 0); break;
		case MENU_SET_IDLE: doAction(MENU_IDLE, 0); break;
		}
		// Keeps repainting until the state machine returns to idle.
		if (nAction != MENU_IDLE) invalidate();
	}

	void menuidle(Graphics g) {
		++nStep;
	}

	/**
	 * Advances every button by the time since the first frame. With t buttons, a fade-in goes from
	 * 255/t to 255 and a fade-out from 255 down to 255/t; four buttons start at 63.
	 */
	boolean step(Graphics g, boolean bFI) {
		long tNow = SystemClock.uptimeMillis();
		if (nStep == 0) tOld = tNow;
		CtrlWMButton c = (CtrlWMButton) child;
		float t = 0, r = 0;
		while (c != null) {
			t += 1;
			r = c.step(tNow - tOld);
			c = (CtrlWMButton) c.getNext();
		}
		if (bFI) {
			float a = 0xff / t;
			g.setAlpha((int) (a + (0xff - a) * r));
		} else {
			g.setAlpha((int) (0xff - (0xff - 0xff / t) * r));
		}
		++nStep;
		return (tNow - tOld < MOTION_TIME);
	}

	void menuFI(Graphics g) {
		if (!step(g, true)) {
			g.setAlpha(0xff);
			doAction(MENU_IDLE, 0);
		}
	}
	void menuFO(Graphics g) {
		// On the first fade-out frame every button is retargeted to the whole menu area.
		if (nStep == 0) {
			CtrlWMButton c = (CtrlWMButton) child;
			while (c != null) {
				c.setRect(false, 0, 0, width, height);
				c = (CtrlWMButton) c.getNext();
			}
		}
		if (!step(g, false)) {
			// A positive target loads the new level and starts its fade-in in this same frame.
			if (nParam > 0) {
				loadInfo(nParam);
				doAction(MENU_FI, 0);
				menuFI(g);
			} else {
				doAction(MENU_IDLE, 0);
			}
		}
	}
	void menuchange(Graphics g) {
		if (Handler != null && !Handler.onPreOpen(this, nParam)) {
			// After a veto, the next paint returns to idle.
			doAction(MENU_SET_IDLE, 0);
			return;
		}
		if (KEY_SCENE > 0 && KEY_SCENE == nParam) {
			doAction(MENU_IDLE, 0);
			return;
		}
		if (MOTION_TIME == 0) {
			loadInfo(nParam);
			doAction(MENU_IDLE, 0);
		} else {
			doAction(MENU_FO, nParam);
		}
	}

	void doAction(int _nAction, int _nTreePosID) {
		nStep = 0;
		nAction =_nAction;
		nParam = _nTreePosID;
		switch (_nAction) {
		case MENU_IDLE: setEnable(true); break;
		case MENU_RETURN:
			// At the root, a return just goes idle; otherwise it plays a click and fades out
			// toward the parent.
			if (posTree.getParent() == null) {
				doAction(MENU_IDLE, 0);
				return;
			}
			mGameView.playEffect(R.raw.fx_click);
			nAction = MENU_FO;
			nParam = (posTree.getParent() != null) ? posTree.getParent().id : MS3.MENU_ROOT;
			break;
		}
		invalidate();
	}

	void loadInfo(int treePosID) {
		posTree = (MenuItem) Tree.seekChildByID(treePosID);
		KEY_SCENE = treePosID;
		removeChildren();
		if (Handler != null)
			Handler.isThisAvail(this, posTree);
		int fx= (int) posTree.width;
		int fy= (int) posTree.height;
		int x = 0, y = 0;
		int i = -1;
		MenuItem p = null;
		while ((p = (MenuItem) posTree.getChildByIndex(++i)) != null) {
			if (Handler != null && !Handler.isThisAvail(this, p)) 
				continue;
			CtrlWMButton u = new CtrlWMButton(p.imgBackground, p.strTitle);
			addChild(u);
			u.setID(p.id);
			u.rgbBase = p.rgbBase;
			u.setButtonStyle(fSubStyle);
			u.MOTION_TIME = MOTION_TIME;
			u.registerClickHandler(defaultClickHandler);
			// With a 5-pixel margin, width 305 and 3 columns give 95-pixel cells at x = 5, 105 and
			// 205. Skipped items leave no gap in the grid.
			u.setBounds(0, 0, (width - MENU_MARGIN) / fx - MENU_MARGIN, (height - MENU_MARGIN) / fy - MENU_MARGIN);
			u.align( x * (width - MENU_MARGIN) / fx + MENU_MARGIN, (y) * (height - MENU_MARGIN) / fy + MENU_MARGIN, Graphics.TOP | Graphics.LEFT);
			// Each button starts from the full area and shrinks into its cell during the fade-in.
			u.setRect(true, 0, 0, width, height);
			x++;
			if (x == fx) {
				x = 0;
				y++;
			}
		}
		// let GameView's function run after every object is loaded.
		if (Handler != null)
			Handler.onPostOpen(this, treePosID);
	}

	@Override
	protected boolean pointerPressed(int sX, int sY) {
		// A press anywhere on a non-root level goes up one level and is consumed.
		if (!isRoot()) {
			doAction(MENU_RETURN, 0);
			return true;
		}
		return false;
	}

	@Override
	protected boolean pointerDragged(int sX, int sY) {
		return false;
	}

	@Override
	protected boolean pointerReleased(int sX, int sY) {
		return true;
	}
}

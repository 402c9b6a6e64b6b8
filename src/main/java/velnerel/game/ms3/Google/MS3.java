package velnerel.game.ms3.Google;

import android.content.Context;
import android.os.Handler;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;

/**
 * The game view: the main menu and the nation status panel on one screen of ASW x ASH.
 */
public class MS3 extends GameView {
	/** Shows the status panel's figures and help buttons. */
	static boolean bBackInfo = true;
	/** Set when ads are removed; nothing here removes them. */
	static boolean bBlockAds = false;

	/** txtMisc/1.txt holds the main menu's tree. */
	static final int TXT_MENU = 1;
	static final int MENU_ROOT = 1000;
	/** The status panel's help pages are 1000 to 1005. */
	static final int HELP_BASE = 1000;

	CtrlCanvas2GL screen = new CtrlCanvas2GL();
	CtrlWMMenu menu;

	public MS3(Context context, Handler handler) {
		super(context, handler);
		// The controls read both in their constructors.
		CtrlBase.png = png;
		CtrlBase.mGameView = this;
		// The menu speaks the title of a chosen item.
		initVoiceEngine();
		screen.setBounds(0, 0, ASW, ASH);
		screen.addChild(new CtrlLeft(new BattleNet(), HELP_BASE)).setBounds(5, 5, 200, 300);
		menu = new CtrlWMMenu(null, TXT_MENU, PNGList.IMG_MENU);
		screen.addChild(menu).setBounds(0, 315, ASW, ASH - 315);
		menu.loadInfo(MENU_ROOT);
		menu.doAction(CtrlWMMenu.MENU_FI, 0);
	}

	@Override
	public synchronized void OnDraw(Graphics g) {
		g.clear(0);
		screen.paint(g);
	}

	@Override
	public synchronized void keyPressed(int key) {
		screen.onInput(key);
	}

	/** Goes up one menu level; at the top the back key is not used. */
	@Override
	public synchronized boolean onBackPressed() {
		if (menu.isRoot())
			return false;
		menu.doAction(CtrlWMMenu.MENU_RETURN, 0);
		return true;
	}
}

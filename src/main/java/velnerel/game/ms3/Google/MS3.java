package velnerel.game.ms3.Google;

import android.content.Context;
import android.os.Handler;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;

/**
 * The game view: the main menu and the nation status panel on one screen of ASW x ASH, with the
 * news ticker and the info buttons beside the panel. A leaf of the menu opens its panel over the
 * menu's area.
 */
public class MS3 extends GameView implements CtrlWMMenu.MenuHandler {
	/** Shows the status panel's figures and help buttons. */
	static boolean bBackInfo = true;
	/** Set when ads are removed; nothing here removes them. */
	static boolean bBlockAds = false;

	/** txtMisc/1.txt holds the main menu's tree. */
	static final int TXT_MENU = 1;
	static final int MENU_ROOT = 1000;
	/** The menu, and a panel in its place, fill the screen below this. */
	static final int MENU_TOP = 315;
	/** The status panel's help pages are 1000 to 1005. */
	static final int HELP_BASE = 1000;
	/** The menu's leaves, each opening its panel. */
	static final int PANEL_BUILD = 1101, PANEL_DEMOLISH = 1102, PANEL_BATTLE = 1201, PANEL_HEROES = 1401,
			PANEL_HELP = 1403;
	/**
	 * txtMisc/2.txt holds, in this build, what the game's server would send. Its scenes: the
	 * nation's figures, CtrlBuild's arguments, the hero rows, the news lines, the info buttons and
	 * the battle report (scene 20, the one CtrlTextShow reads).
	 */
	static final int TXT_DATA = 2;
	static final int DATA_NATION = 1, DATA_BUILD = 2, DATA_HEROES = 3, DATA_NEWS = 4, DATA_INFO = 5,
			DATA_BATTLE = 20;
	/** The info buttons' ids; CtrlNotification moves them down while news shows. */
	static final int ID_INFO = 4096;

	CtrlCanvas2GL screen = new CtrlCanvas2GL();
	CtrlWMMenu menu;
	CtrlNotification news = new CtrlNotification();
	/** The open panel's plate, or null. */
	CtrlBase panel;

	public MS3(Context context, Handler handler) {
		super(context, handler);
		// The controls read both in their constructors.
		CtrlBase.png = png;
		CtrlBase.mGameView = this;
		// The menu speaks the title of a chosen item.
		initVoiceEngine();
		// showWaitCursor spins it; a placeholder shape.
		imgWait = png.prepareNonDisposableImage("imgCommon", 22);
		NationInfo.load(data(DATA_NATION));
		screen.setBounds(0, 0, ASW, ASH);
		screen.addChild(new CtrlLeft(new BattleNet(), HELP_BASE)).setBounds(5, 5, 200, 300);
		screen.addChild(news).setBounds(210, 5, ASW - 215, 40);
		news.setVisiblePosition(50, 5);
		MSTextFile txt = data(DATA_INFO);
		// Each button: edge colour, end turn and seconds left, then its title and help text.
		for (int i = 0; txt.readNextScene(); i++) {
			CtrlInfoButton b = new CtrlInfoButton(txt.readNextLine());
			b.strHelp = txt.readNextLine();
			screen.addChild(b).setBounds(210 + i * 135, 5, 130, 90);
			b.UpdateData(ID_INFO + i, 0, txt.getIntArg(0), txt.getIntArg(1), 0,
					NationInfo.getServerTime() / 1000 + txt.getIntArg(2));
		}
		menu = new CtrlWMMenu(this, TXT_MENU, PNGList.IMG_MENU);
		screen.addChild(menu).setBounds(0, MENU_TOP, ASW, ASH - MENU_TOP);
		menu.loadInfo(MENU_ROOT);
		menu.doAction(CtrlWMMenu.MENU_FI, 0);
	}

	static MSTextFile data(int scene) {
		MSTextFile txt = new MSTextFile();
		txt.read(MSTextFile.TYPE_MISC, TXT_DATA);
		txt.readScene(scene);
		return txt;
	}

	/** The ticker measures its lines on the game canvas, which is made just before this. */
	@Override
	public void recalcLayout(boolean bKeepRatio) {
		super.recalcLayout(bKeepRatio);
		if (news.news.isEmpty()) {
			MSTextFile txt = data(DATA_NEWS);
			for (String s; (s = txt.readNextLine()) != null;)
				news.addNews(s);
		}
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

	/** Closes the open panel, else goes up one menu level; at the top the back key is not used. */
	@Override
	public synchronized boolean onBackPressed() {
		if (panel != null) {
			panel.close();
			panel = null;
			menu.setVisible(true);
			return true;
		}
		if (menu.isRoot())
			return false;
		menu.doAction(CtrlWMMenu.MENU_RETURN, 0);
		return true;
	}

	/** Puts a plate for a panel over the menu's area, in the menu's place. */
	CtrlBase openPanel() {
		menu.setVisible(false);
		return panel = screen.addChild(new CtrlCanvas2GL()).setBounds(0, MENU_TOP, ASW, ASH - MENU_TOP);
	}

	/** A leaf opens its panel and the menu stays; an item with a level of its own opens it. */
	@Override
	public boolean onPreOpen(CtrlWMMenu classGW, int idx) {
		switch (idx) {
		case PANEL_BUILD:
		case PANEL_DEMOLISH:
			openPanel().addChild(new CtrlBuild(data(DATA_BUILD), ASW, 0, idx == PANEL_BUILD))
					.setBounds(0, 0, ASW, ASH - MENU_TOP);
			return false;
		case PANEL_BATTLE:
			CtrlImageShow cis = new CtrlImageShow();
			openPanel().addChild(cis).setBounds(0, 0, ASW, 240);
			CtrlTextShow ts = new CtrlTextShow(data(DATA_BATTLE));
			panel.addChild(ts).setBounds(0, 240, ASW, ASH - MENU_TOP - 240);
			ts.setImageHandler(cis);
			ts.addScrollPan();
			ts.setSpeed(false);
			return false;
		case PANEL_HEROES:
			CtrlRTBList list = new CtrlRTBList(ASW, ASH - MENU_TOP);
			openPanel().addChild(list).setBounds(0, 0, ASW, ASH - MENU_TOP);
			MSTextFile txt = data(DATA_HEROES);
			// A row, then the rich text it opens to.
			for (String row; (row = txt.readNextLine()) != null;)
				list.addLine(row, txt.readNextLine());
			return false;
		case PANEL_HELP:
			new BattleNet().linkPage("//" + idx);
			return false;
		}
		return true;
	}

	@Override
	public void onPostOpen(CtrlWMMenu classGW, int idx) {
	}

	@Override
	public boolean isThisAvail(CtrlWMMenu classGW, CtrlWMMenu.MenuItem u) {
		return true;
	}
}

/*
 * Shows battle-scene text that scrolls upward line by line and swaps pictures in a linked
 * CtrlImageShow as image tags in the text go by. setBounds loads and wraps the text and sizes a
 * pool of StringLine controls. addScrollPan adds that pool to the parent as siblings with
 * consecutive IDs. On each paint, OnPaint turns elapsed time and speed into a scroll distance and
 * pans every pooled line. Each time a line-height boundary is crossed, it refills the next pooled
 * slot, round-robin. Touching the control pauses the scroll, and setSpeed starts it or changes its
 * speed.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlCanvas2GL;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MSTextFile;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public  class CtrlTextShow extends CtrlBase {
	MSTextFile txt;
	/**
	 * Pooled lines use IDs from this base up to base + nMAX_LINE - 1; scrollLines, addNextLine and
	 * finalize all find them by that range.
	 */
	final static int CTRLTEXTSHOW_ID_LINES = 0x30000;

	/**
	 * The index picks the image group: entry i uses slots i*3 to i*3+2 of group 15, so the order
	 * must match the image data.
	 */
	final String strTactics[] = new String[] {
		"낙뢰", "매복", "수계", "야습", "유인", "일기", "전쟁", "직궁", "천변", "허병", "혼란", "화계"
	};

	/**
	 * Entry i uses slots i*2 and i*2+1 of group 13; the first six entries also set a cover image.
	 */
	final String strEvent[] = new String[] {
		"현령", "태수", "목", "왕", "승상", "황제", "전면전", "공성전", "전장전"
	};

	public CtrlTextShow(MSTextFile txt) {
		super();
		this.txt = txt;
	}

	/**
	 * The pooled lines are children of the parent, not of this control, so they are closed here by
	 * ID.
	 */
	public void finalize() {
		if (getParent() != null)
			for (int i = 0; i < nMAX_LINE; ++i) {
				CtrlBase c = getParent().getChildByID(CTRLTEXTSHOW_ID_LINES + i);
				if (c != null) c.close();
			}
		super.finalize();
	}

	boolean bPaused = false;
	int LINE_HEIGHT = 32;
	CtrlImageShow cis = null;
	public void setImageHandler(CtrlImageShow cis) { this.cis = cis; }

	float fOrgPos, fScrollPos;
	/**
	 * Once the text runs out, each further boundary decrements this; from 5 it returns true four
	 * more times and stops the scroll on the fifth.
	 */
	int nScrollMore = 5;
	int nLastLine = 0;
	int nMAX_LINE = 0;

	@Override
	public void OnPaint(Graphics g) {
		long tmNow = System.currentTimeMillis();
		g.clear(0);
		if (imgBackground != null) {
			imgBackground.ensureSize(width, height);
			g.drawImage(imgBackground, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
		// While paused, the time origin keeps moving with the clock, so resuming does not jump
		// ahead.
		if (bPaused) {
			tmStart = tmNow;
			fOrgPos = fScrollPos;
			invalidate();
			return;
		}
		if (fVelocity != 0) {
			float fDelta = 1f / g.rY;

			invalidate();

			// Target is fVelocity lines per second; e.g. velocity 1, LINE_HEIGHT 32, 500 ms
			// elapsed gives 16 units past fOrgPos.
			float v = fOrgPos + (tmNow - tmStart) * fVelocity * LINE_HEIGHT / 1000 - fScrollPos;
			for (float i = 0; i < v; i += fDelta) {
				scrollLines(-fDelta);
				fScrollPos += fDelta;
				// Crossing a multiple of LINE_HEIGHT means one pooled slot has scrolled out and is
				// reused for the next text line.
				if (nLastLine != (int) (fScrollPos / LINE_HEIGHT)) {
					if (!addNextLine(g, height - fScrollPos % LINE_HEIGHT)) {
						fVelocity = 0;
					}
					nLastLine = (int) (fScrollPos / LINE_HEIGHT);
				}
			}
		}
	}

	void scrollLines(float fDelta) {
		CtrlCanvas2GL p = (CtrlCanvas2GL) getParent();
		if (p == null) return;
		CtrlBase u = p.getChildByID(CTRLTEXTSHOW_ID_LINES);
		while (u != null) {
			if (u.id >= CTRLTEXTSHOW_ID_LINES
					&& u.id < CTRLTEXTSHOW_ID_LINES + nMAX_LINE) {
				// The pan accumulates, with yTobe - yOrg as the offset so far; a negative delta
				// moves the line up.
				u.setPan(0, u.yTobe - u.yOrg  + fDelta);
				u.doPan(false);
			}
			u = u.getNext();
		}
	}

	@Override
	public CtrlBase setBounds(float x, float y, float w, float h) {
		// LINE_HEIGHT becomes 1.5 × font size (font 20 gives 30). The pool holds enough lines to
		// fill h plus one, so a fresh slot is always waiting below.
		nMAX_LINE = MathExt.intMost(h / (LINE_HEIGHT = (int) (defkey.FONT_SIZE * 1.5f))) + 1;
		txt.readScene(MS3.DATA_BATTLE);
		// Wraps at 80% of the width to match the 10% left margin used when drawing.
		txt.doAutoLineFeed(GameView.mGameCanvas.fnt_paint, (int) (w * .8f), GameView.FNT_HEIGHT, 0, true, true);
		return super.setBounds(x, y, w, h);
	}

	void addScrollPan() {
		for (int i = 0; i < nMAX_LINE; ++i) {
			CtrlBase c = getParent().addChild(new StringLine(0, ""));
			// New lines start just below this control, out of view, and scroll in from there.
			c.setBounds(0, y + height, width, LINE_HEIGHT);
			c.setID(CTRLTEXTSHOW_ID_LINES + i);
			c.setStyle(Integer.MIN_VALUE);
		}
	}

	/**
	 * Carries the font colour across lines, so a colour set inside one line continues into the
	 * next; it is read back after each draw.
	 */
	int nLastFG = 0xffffff;
	boolean addNextLine(Graphics g, float fY) {
		CtrlBase p = getParent().getChildByID(CTRLTEXTSHOW_ID_LINES + (nLastLine % nMAX_LINE));
		if (p == null) return (--nScrollMore > 0);
		// Resetting the pan returns the reused slot to its start position below the control.
		p.resetPan();
		p.setText("");
		String l = txt.readNextLine();
		if (l == null) return (--nScrollMore > 0);
		if (l.length() == 0) return true;
		// "&e...&" tags carry image commands and are stripped from the shown text
		for (;;) {
			int nStart = l.indexOf("&e");
			if (nStart == -1) break;
			// An unterminated tag shows a message and leaves the rest of the line unchanged.
			int nEnd = l.indexOf('&', nStart + 2);
			if (nEnd == -1) {
				GameView.showBriefMsg("text corrupted");
				break;
			}
			OnNextImage(l.substring(nStart + 2, nEnd));
			l = l.substring(0, nStart) + l.substring(nEnd + 1);
		}
		p.rgbBase = nLastFG;
		p.setText(l);
		g.setFontColor(nLastFG, -1);
		CtrlRichTextBox.drawColorString(g, l, width * .1f, height, Graphics.TOP | Graphics.LEFT);
		nLastFG = g.getFontFgColor();
		return true;
	}

	public void OnNextImage(String szCmd) {
		if (cis == null) return;
		int i;
		for (i = 0; i < strTactics.length; ++i) {
			if (szCmd.contains(strTactics[i])) {
				int nBase = i * 3;
				int nNext;
				if (szCmd.contains("성공")) {
					nNext = nBase + 1;
				} else {
					nNext = nBase + 2;
				}
				// For example, the third tactic uses base 6, then 7 when the marker is present and
				// 8 otherwise.
				cis.setNextImage(png.prepareImages(15, nBase), png.prepareImages(15, nNext));
				cis.imgCover = png.prepareImages(4, 6);
				return;
			}
		}
		for (i = 0; i < strEvent.length; ++i) {
			if (szCmd.contains(strEvent[i])) {
				int nBase = i * 2;
				cis.setNextImage(png.prepareImages(13, nBase), png.prepareImages(13, nBase + 1));
				if (i < 6) {
					cis.imgCover = png.prepareImages(4, 7);
				}
			}
		}
	}

	long tmStart = 0;
	float fVelocity = 0;
	public void OnDone() { }
	public void setSpeed(boolean bFast) {
		// Fast is four times the base speed; the time origin restarts from the current position so
		// the scroll does not jump.
		fVelocity = GameView.rY * (bFast ? 4f : 1f);
		fOrgPos = fScrollPos;
		tmStart = System.currentTimeMillis();
	}
	
	@Override
	protected boolean pointerPressed(int sX, int sY) {
		if (inRect(sX, sY))
			bPaused = true;
		return super.pointerPressed(sX, sY);
	}

	@Override
	protected boolean pointerReleased(int sX, int sY) {
		// Release anywhere resumes, even when the press started outside.
		bPaused = false;
		return super.pointerReleased(sX, sY);
	}

	class StringLine extends CtrlBase {
		public StringLine(int rgbBase, String strTitle) {
			super();
			this.strTitle = strTitle;
			this.rgbBase = rgbBase;
		}

		@Override
		public void OnPaint(Graphics g) {
			g.clearA();
			g.setFontSize(defkey.FONT_SIZE);
			g.fnt_paint.setFakeBoldText(true);
			g.setFontColor(rgbBase, -1);
			CtrlRichTextBox.drawColorString(g, strTitle, width * .1f, height / 2, Graphics.VCENTER | Graphics.LEFT);
		}
	}
}

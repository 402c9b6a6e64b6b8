/*
 * Runs a horizontally scrolling news ticker. addNews appends an article with a 180-second expiry
 * and its measured pixel width plus a 64 px spacing. OnPaint prunes expired off-screen articles,
 * draws the rest at positions derived from the scroll offset sc, advances sc and invalidates to
 * keep animating. Both methods lock the news list. While news exists, showInfo pans the plates of
 * the info controls (MS3.ID_INFO to +4) by yShow-yHide, and it resets them when the list empties.
 */
package velnerel.game.ms3.Google;

import java.util.Iterator;
import java.util.LinkedList;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.defkey;

public class CtrlNotification extends CtrlBase {
	float sc = 0.0f, ow = 0.0f;
	float yShow, yHide;
	
	static final int INTER_MARGIN = 64;
	
	LinkedList<article> news = new LinkedList<article>();
	
	@Override
	public void OnPaint(Graphics g) {
		g.clearA(0);
		g.setAlpha(128);
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		g.setAlpha(255);
		
		g.drawGradientVLine(width / 2, 0, width / 2, 1.0f, 0xFFFFD900, 0);
		g.drawGradientVLine(0, 0, width / 2, 1.0f, 0, 0xFFFFD900 );
		
		synchronized (news) {
			if ( !news.isEmpty() ) {
				g.setFontSize(defkey.FONT_SIZE);
				g.setFontColor(0xffffff, -1);
				int i = 0;
				float mx = 0.0f;
				float tmp = 0.0f;
				// drop expired articles that have scrolled out of view
				while ( i < news.size() ) {
					article a = news.get(i);
					// Removed widths accumulate in tmp, so the remaining articles keep their
					// screen positions instead of jumping left.
					if ( a.tmExpired < System.currentTimeMillis() && !a.bShow ) {
						tmp += a.width;
						news.remove(i);
						continue;
					}
					i++;
					mx += a.width;
				}
				
				// sc is wrapped by the previous cycle length before the new total replaces ow.
				if ( ow > 0.0f )
					sc %= ow + width - INTER_MARGIN;
				
				ow = mx;
				mx += width - INTER_MARGIN;
				
				Iterator<article> it = news.iterator();
				while ( it.hasNext() ) {
					article a = it.next();
					// Articles enter at the right edge and move left as sc grows. For width 800
					// and one 200 px article, the cycle is 936. At sc=300 the article is at x=500.
					float x = tmp - sc % mx + width;
					a.bShow = false;
					// bShow marks an article whose drawn text still reaches past the left edge,
					// which protects it from pruning.
					if ( x >= -a.width && x < width )
						a.bShow = x + CtrlRichTextBox.drawColorString(g, a.str, x, height/2, 6) - 5 > 0.0f;
					tmp += a.width;
				}
				
				invalidate();
				// Speed grows with queue length. 936 px of content on an 800 px bar advances about
				// 0.62 px per paint.
				sc += (mx / width + 5) * 0.1f;
				showInfo(true);
			} else {
				showInfo(false);
			}
		}
	}
	
	void setVisiblePosition(float y1, float y2) {
		yShow = y1;
		yHide = y2;
	}
	
	class article {
		String	str;
		long	tmExpired;
		float	width;
		boolean	bShow;
		public article(String s, long ut, float w) {
			str = s;
			tmExpired = ut;
			width = w;
			
			bShow = true;
		}
	}
	
	void addNews(String s) {
		setVisible( true );
		GameView.mGameCanvas.setFontSize(defkey.FONT_SIZE);
		// The canvas font is set to the size OnPaint uses, so the measured width matches the drawn
		// width.
		long tmExpired = System.currentTimeMillis() + 180000;
		synchronized (news) {
			news.add( new article(s, tmExpired, CtrlRichTextBox.getLinePixelWidth(s, 0, false) + INTER_MARGIN) );
		}
		invalidate();
	}
	
	/**
	 * Stops at the first missing parent; controls without a plate are skipped.
	 */
	void showInfo(boolean bShow) {
		for ( int i = 0; i < 5; i++ ) {
			if ( parent == null ) return;
			CtrlBase c = parent.getChildByID(MS3.ID_INFO + i);
			if ( c != null )
				c = c.getPlate();
			if ( c != null ) {
				if ( bShow )
					c.setPan(0.0f, yShow - yHide);
				else
					c.setPan(0.0f, 0.0f);
			}
		}
	}
}

/*
 * Shows a button whose label can carry a live countdown or remaining-turn count under its title.
 * UpdateData stores the timing values and picks the info mode, and checkType turns the mode,
 * server time and used turns into strInfo and bOnEffect. OnPaint calls checkType on every paint,
 * so the text stays current. It draws either an image (when nSelect > 0) or the plain frame, then
 * a fading dark overlay after a press, then the title and info text.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.GameView;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;

public class CtrlInfoButton extends CtrlWMButton {
	public boolean	bOnEffect = false;
	
	static final int	TURN = 0, NONE = 1, TIME = 2;
	int		nInfoType = -1;
	int		nEndTurn = 0, nEdge = 12;
	long	tmStart=0, tmEnd=0;
	long	tmAlpha = 0;
	String	strInfo = "";
	
	CtrlInfoButton(String str) {
		super(null, str);
	}
	
	/**
	 * A positive turn limit selects TURN; any non-zero time then overrides it with TIME. If
	 * neither holds, the previous mode is kept.
	 */
	public void	UpdateData(int wid, int sid, int edge, int nEnd, long start, long end) {
		if ( nEnd > 0 )
			nInfoType = TURN;
		if ( start != 0 || end != 0 )
			nInfoType = TIME;
		
		id = wid;
		nSelect = sid;
		nEndTurn = nEnd;
		tmStart = start;
		tmEnd = end;
		nEdge = edge;
		
		checkType();
		
		invalidate();
	}
	
	void checkType() {
		bOnEffect = false;
		switch ( nInfoType ) {
		case TIME :
			// Server time is divided by 1000 so that it compares in seconds with tmStart and
			// tmEnd. Before the start, the difference is negative, which gives the "-" or "D-"
			// countdown forms.
			long now = NationInfo.getServerTime() / 1000L;
			if ( tmStart > now ) {
				strInfo = getTimeString( now - tmStart );
			} else if ( tmEnd > now ) {
				strInfo = getTimeString( tmEnd - now );
				bOnEffect = true;
			} else {
				nInfoType = NONE;
			}
			// Once the time window has passed, a turn limit still counts. The recursive call runs
			// the TURN case once, and that case does not recurse.
			if ( nInfoType == NONE && nEndTurn > 0 ) {
				nInfoType = TURN;
				checkType();
			}
			break;
			
		case TURN :
			if ( NationInfo.nUsedTurn >= nEndTurn ) {
				nInfoType = NONE;
			} else {
				// For example, nEndTurn 10 with 7 turns used gives "3 " followed by the turn
				// label.
				strInfo = (nEndTurn - NationInfo.nUsedTurn) + " " + GameView.getString(R.string.BTN_Turn);
				bOnEffect = true;
			}
			break;
		}
		// The alternate base colour is used only while info is active and no image is selected.
		rgbBase = nInfoType != NONE && nSelect == 0 ? -R.array.ms_msg_NetworkError : 0;
	}
	
	@Override
	public void OnPaint(Graphics g) {
		float y = height / 2.0f;
		
		if ( imgRender != null )
			g.clearA(0);

		// Re-evaluated on every paint so the countdown text advances without new data.
		checkType();
		
		if ( bPushed )
			tmAlpha = System.currentTimeMillis();
		// tmAlpha is refreshed while pushed, so alpha counts down from 4096 over the 4096 ms after
		// release.
		long	alpha = tmAlpha - System.currentTimeMillis() + 4096L;

		if ( bPushed && imgFrame != null )
			g.translate(2, 2);
		if ( nSelect > 0 ) {
			png.drawGeneralImage(g, nSelect/100, nSelect%100, 1, 1, width-2, height-2, 20);
		} else {
			drawFrame(g);
		}
		
		if ( nSelect == 0 || (alpha > 0 && nSelect > 0) ) {
			g.setFontSize(20.0f);
			g.setFontColor(0xffffff, -7);
			
			if ( nSelect > 0 ) {
				// fade-out overlay after the button was pushed
				int a = (int)Math.min(0xff, alpha>>2);
				// a = min(255, alpha>>2). At 3500 ms after release alpha is 596, so a is 149.
				// Repaints continue until a reaches 0.
				g.setAlpha(a / 2);
				g.setColor(0);
				g.fillRect(0.0f, 0.0f, width, height);
				g.setAlpha(a);
				if ( a > 0 )
					invalidate();
			}
			
			if ( nInfoType != NONE ) {
				// With info shown, the title moves to a quarter of the height, a divider is drawn
				// at half and the info text sits at three quarters.
				y *= 0.5f;
				g.setColor( 0xFFFFFF );
				g.drawLine( 5, y * 2.0f, width - 5, y * 2.0f );
				
				float strWidth = g.getStringPixelLength( strInfo );
				// The font shrinks so the text fits 90% of the width. For example, width 100 and
				// text 120 px wide give a font size of 15.
				if ( strWidth > 0.9f * width )
					g.setFontSize( width * 20.0f * 0.9f / strWidth );
				g.drawString(strInfo, width/2.0f, y * 3, 3);
				
				g.setFontSize(20.0f);
				
				rgbBase = -R.array.ms_msg_NetworkError;
			} else {
				rgbBase = 0;
			}
			
			float strWidth = g.getStringPixelLength(strTitle);
			if ( strWidth > 0.9f * width )
				g.setFontSize( width * 20.0f * 0.9f / strWidth );
			
			g.drawString(strTitle, width/2.0f, y, 3);
			g.setAlpha(0xff);
		}
		
		if ( nSelect > 0 ) {
			g.setColor(CtrlRichTextBox.registerdColor[nEdge]);
			g.line_paint.setStrokeWidth(2.0f);
			g.drawRoundRect(1, 1, width-2, height-2);
		}
		if ( bPushed && imgFrame != null )
			g.translate(-2, -2);
	}
	
	/**
	 * Positive values: 129600 gives "1.5" plus the day label, 36000 gives "10" plus the hour
	 * label, and 3725 gives "1:02:05". Negative values are mirrored with a leading "-" or "D-".
	 */
	String getTimeString(long sec) {
		if ( sec < 0 ) {
			sec = -sec;
			if ( sec >= 24L*3600L )
				return "D-" + MathExt.intMost( sec / (24 * 3600.0f) ) + GameView.getString(R.string.BTN_Day);
			else if ( sec >= 3600L )
				return "-" + (sec / 3600) + GameView.getString(R.string.BTN_Hour);
			else
				return String.format("-%02d:%02d", (sec % 3600) / 60L, sec % 60L);
		}
		
		if ( sec >= 86400L )
			return String.format("%.1f" + GameView.getString(R.string.BTN_Day), sec / (24 * 3600.0f));
		else if ( sec >= 10 * 3600L )
			return String.format("%d" + GameView.getString(R.string.BTN_Hour), (int) (sec / 3600L));
		return String.format("%d:%02d:%02d", sec / 3600L, (sec % 3600) / 60L, sec % 60L);
	}
	
	@Override
	public boolean pointerPressed(int x, int y) {
		boolean bClicked = super.pointerPressed(x, y);
		
		if ( bPushed && strHelp != null )
			GameView.showBriefMsg(strHelp);
		
		return bClicked;
	}
}

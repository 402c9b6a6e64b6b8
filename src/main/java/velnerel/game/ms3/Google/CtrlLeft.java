/*
 * Paints a side panel of nation statistics read from NationInfo: population, loyalty, army,
 * morale, fame and heroes. The rows sit in three shaded boxes, and each value is coloured by
 * threshold. Each box owns two help-button slots, which drawBox positions and OnPaint shows when a
 * value is in a warning range. Clicking a button asks BattleNet to link to "//" plus the button
 * id. When MS3.bBackInfo is off, the panel clears itself and hides every button.
 */
package velnerel.game.ms3.Google;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MSNetwork;

public class CtrlLeft extends CtrlBase {
	BattleNet BN = null;
	float yMargin = 0.0f;
	static Image imgIcon = null;
	public CtrlLeft( BattleNet bn, int nHelpBase )
	{
		BN = bn;
		// The icon is static, so it is loaded and sized once and shared by all instances.
		if ( imgIcon == null ) {
			imgIcon = png.prepareNonDisposableImage(2, 37);
			imgIcon.ensureSize(40.0f, 40.0f);
		}
		CreateHelpButton( nHelpBase );
	}

	CtrlButton HelpButton[] = new CtrlButton[6];

	CtrlButton.ClickHandler HelpHandler = new CtrlButton.ClickHandler() {
		@Override
		public boolean onClick(CtrlBase c) {
			BN.linkPage("//" + c.id );
			return false;
		}
	};

	void CreateHelpButton( int nBase ) {
		for ( int i = 0; i < 6; i++ ) {
			int nID = nBase + i;
			// These ids get no button, which leaves a null slot. For example, with nBase 1000 slot
			// 4 stays null, and every later use checks for null.
			if ( nID == 1004 || nID == 1100 || nID == 1102 || nID == 1104 )
				continue;
			HelpButton[i] = new CtrlButton( 0, 0, imgIcon );
			HelpButton[i].registerClickHandler( HelpHandler );
			HelpButton[i].setVisible(false);
			HelpButton[i].setEnable(false);
			HelpButton[i].setID( nBase + i );
			addChild( HelpButton[i] );
		}
	}

	/**
	 * Visibility and enabled state move together, so a hidden button cannot take clicks.
	 */
	public void ShowButton( int nIndex, boolean bVisible ) {
		// Slots whose help id is skipped in CreateHelpButton have no button.
		if ( HelpButton[ nIndex ] == null ) return;
		HelpButton[ nIndex ].setVisible( bVisible );
		HelpButton[ nIndex ].setEnable( bVisible );
	}
	
	@Override
	public void OnPaint( Graphics g ) {
		g.clearA(0);
		if ( !MS3.bBackInfo ) {
			for ( int i = 0; i < HelpButton.length; i++ )
				if ( HelpButton[i] != null )
					ShowButton(i, false);
			return;
		}
		// Layout for height 300: h 50, gap about 16.7, box height about 83.3. Rows alternate steps
		// of h-gap inside a box and h+gap/2 between boxes. yMargin must be set before drawBox and
		// drawString read it.
		float h = height / 6.0f;
		float gap = h / 3.0f;
		float boxHeight = h * 2.0f - gap;
		float x = 4;
		float y = 5;
		
		yMargin = h * 0.5f;
		
		g.setFontSize( width / 7.4f );
		g.setFontColor(0xFFFFFF, -6);
		
		drawBox(g, 0, y, boxHeight, 0);
		int color = 0xA0F3;
		if ( NationInfo.lPopulation > 0 ) {
			float usePS = 0;
			// usePS = ln(4*rice/population)*0.003. When rice equals population/4 it is 0 (white).
			// It exceeds 0.005 (green) only when rice is above about 1.32 times population.
			// Negative values mean rice is below population/4 and raise help button 0. With no
			// rice the value is forced to -1 (red).
			if ( NationInfo.ldRice == 0 )
				usePS = -1.0f;
			else
				usePS= ((float)Math.log(NationInfo.ldRice * 4.0 / NationInfo.lPopulation)) * 0.003f;
			
			ShowButton(0, false);
			if ( usePS > 0.05f ) {
				color = 0xA0F3;
			} else if ( usePS > 0.005f ) {
				color = 0x00FF00;
			} else if ( usePS >= 0.0f ) {
				color = 0xffffff;
			} else if ( usePS >= -0.005f ) {
				color = 0xFFD900;
				ShowButton(0, true);
			} else {
				color = 0xFF0000;
				ShowButton(0, true);
			}
		} else {
			color = 0x404040;
		}
		drawString(g, MS3.getString(R.string.LEFT_Population) + ": " + Misc.MakeLiteralNumber( NationInfo.lPopulation, false ), x, y, color);
		y += h - gap;
		
		if ( NationInfo.nRoyalty < 50 ) {
			color = 0xFF0000;
		} else if ( NationInfo.nRoyalty > 80 ) {
			color = 0xffffff;
		} else {
			color = 0xFFD900;
		}
		ShowButton(1, color == 0xffffff ? false : true);
		drawString(g, MS3.getString(R.string.LEFT_Loyalty) + ": " + NationInfo.nRoyalty, x, y, color);
		y += h + gap * 0.5f;
		
		float nMustArmy;
		// Required army is 2.5% of population in game 69, and otherwise 20% for nType 0 and 10%
		// for other types. For population 10000 and nType 0, 2000 are needed, and 1000 soldiers
		// give power 0.5: yellow, with help shown.
		if ( MSNetwork.nGameID == 69 )
			nMustArmy = NationInfo.lPopulation * 0.025f;
		else
			nMustArmy = (NationInfo.lPopulation * (NationInfo.nType == 0? 0.2f : 0.1f) );
		// Later checks override earlier ones. Power 2 or more is blue, above 1 green, up to 1
		// white, below 0.6 yellow and below 0.3 red.
		if ( nMustArmy > 0 ) {
			float power = NationInfo.lArmy / nMustArmy;
			color = power < 2 ? 0x00ff00 : 0xA0F3;
			if ( power <= 1.0f )
				color = 0xffffff;
			if ( power < 0.6f ) {
				ShowButton(2, true);
				color = 0xFFD900;
			} else {
				ShowButton(2, false);
			}
			if ( power < 0.3f )
				color = 0xFF0000;
		} else {
			color = 0xFF0000;
		}
		drawBox(g, 0, y, boxHeight, 1);
		drawString(g, MS3.getString(R.string.LEFT_Army) + ": " + Misc.MakeLiteralNumber( NationInfo.lArmy, false ), x, y, color);
		y += h - gap;
		
		color = 0xA0F3;
		// Morale above 100 keeps the initial blue. Without an army, morale is grey and its help
		// stays hidden.
		if ( NationInfo.lArmy > 0 ) {
			if ( NationInfo.nMorale < 80 )
				color = 0xFF0000;
			else if ( NationInfo.nMorale < 100 )
				color = 0xFFD900;
			else if ( NationInfo.nMorale == 100 )
				color = 0xffffff;
			ShowButton(3, NationInfo.nMorale < 100 );
		} else {
			color = 0x808080;
			ShowButton(3, false);
		}
		drawString(g, MS3.getString(R.string.LEFT_Morale) + ": " + NationInfo.nMorale, x, y, color);
		y += h + gap * 0.5f;
		drawBox(g, 0, y, boxHeight, 2);
		drawString(g, MS3.getString(R.string.LEFT_Fame) + ": " + Misc.MakeLiteralNumber( NationInfo.nNF,false), x, y, 0xFFFFFF);
		y += h - gap;
		
		int maxGen;
		// Hero cap: in game 69 it is 21 above title 3 and otherwise 18. In other games it is
		// title*3+3, capped at 18, so title 2 gives 9.
		if ( MSNetwork.nGameID == 69 )
			maxGen = NationInfo.nSirTitle > 3 ? 21 : 18;
		else
			maxGen = Math.min(18, NationInfo.nSirTitle * 3 + 3);
		if ( NationInfo.nGen <= 3 ) {
			color = 0xFF0000;
		} else if ( NationInfo.nGen < maxGen ) {
			color = 0xFFD900;
		} else {
			color = 0xffffff;
		}
		ShowButton(5, color == 0xffffff ? false : true);
		drawString(g, MS3.getString(R.string.LEFT_Hero) + ": " + NationInfo.nGen, x, y, color);
	}
	
	void drawBox(Graphics g, float x, float y, float h, int nID) {
		g.setAlpha( 64 );
		g.fillRoundRect(x, y, width - x, h, 5, 5);
		g.setAlpha( 255 );
		// Box nID owns slots 2*nID and 2*nID+1, placed at the right edge at a quarter and three
		// quarters of the box height. Their size grows with both the box and yMargin.
		float l = h * 0.5f + yMargin;
		if ( HelpButton[nID*2] != null ) {
			HelpButton[nID*2].setBounds(0, 0, l, l);
			HelpButton[nID*2].align(width + x - h * 0.25f, y + h * 0.25f, 3);
		}
		if ( HelpButton[nID*2+1] != null ) {
			HelpButton[nID*2+1].setBounds(0, 0, l, l);
			HelpButton[nID*2+1].align(x + width - h * 0.25f, y + h * 0.75f, 3);
		}
	}
	
	void drawString(Graphics g, String s, float x, float y, int color) {
		g.setFontColor(color, -7);
		// Text is inset by yMargin so it lines up with the box layout computed in OnPaint.
		g.drawString(s, x + 0.168f * yMargin, y + yMargin, 6);
	}
}

/*
 * Shows a list whose rows have a title bar and optional rich text contents. The selected row
 * expands to show its contents through one shared CtrlRichTextBox. _paintLine measures each row's
 * collapsed and expanded heights while painting and sets bRecalcLayout when they change.
 * getActualHeight sums those heights, using the expanded height only for the selected row.
 * OnSelChange toggles the selection, so tapping the open row collapses it.
 */
package velnerel.game.ms3.Google;

import java.util.Iterator;

import velnerel.lib.CtrlBase;
import velnerel.lib.CtrlList;
import velnerel.lib.CtrlRichTextBox;
import velnerel.lib.Graphics;
import velnerel.lib.MathExt;
import velnerel.lib.defkey;

public class CtrlRTBList extends CtrlList {
	CtrlRichTextBox RTB;
	
	public CtrlRTBList(int w, int h) {
		super(w, h);
		
		RTB = new CtrlRichTextBox(true);
		// -1 means no row's text is loaded, so the first selection forces setText.
		RTB.nSelect = -1;
		RTB.setProperty(false, true);
	}
	
	public void	addLine(String title, String contents) {
		addLine(0, null, title, contents);
	}
	
	public void addTitle( int nColor, String title, Object contents ) {
		addLine(nColor, null, title, contents);
	}
	
	/**
	 * The text box reloads only when the selected index changes. New contents for the currently
	 * open row appear after reselecting it.
	 */
	public void setContents(int index, String text) {
		setObject(index, text);
	}
	
	@Override
	public CtrlBase setBounds( float x, float y, float _width, float _height ) {
		// The 8 px reduction matches the 4 px inset used on each side when drawing.
		RTB.setBounds(0, 0, _width - 8.0f, _height);
		return super.setBounds( x, y, _width, _height);
	}
	
	@Override
	public synchronized float getActualHeight() {
		yTotal = 0;
		int i = 0;
		Iterator<RowElement> it = line.iterator();
		while ( it.hasNext() ) {
			RowElement e = it.next();
			// The total must match the heights _paintLine stores, or scrolling ranges drift.
			yTotal += i != nSelect ? e.nMinHeight : e.nMaxHeight;
			i++;
		}
		return yTotal;
	}
	
	@Override
	protected void _paintLine( Graphics g, RowElement tr, int line, int x, int y ) {
		if ( line != nSelect )
			tr._height = tr.nMinHeight;
		else {
			// The selected row grows toward its full height over several paints, and invalidation
			// continues until it arrives. Unselected rows snap shut.
			tr._height = MathExt.approach( tr._height, tr.nMaxHeight, 0.5f, 1.0f );
			if ( tr._height != tr.nMaxHeight ) {
				invalidate();
				bRecalcLayout = true;
			}
		}
		g.save();
		g.setFontFgColor( 0xffffff );
		g.setFontSize(defkey.FONT_SIZE);
		
		// Clipping to the animated height hides contents that have not yet been revealed.
		g.clipRect(x, y, width, tr._height);
		int imgHeight = 0;
		float paintedHeight = 0.0f;
		if ( tr.str != null ) {
			if ( line == nSelect ) {
				g.setColor( 0xA0A0A0 );
				g.setFontColor(0xffffff, -7);
				g.fillRoundRect(x + 4, y + 4, width - 8.0f, nCellHeight - 8);
			} else {
				g.setFontColor(0, -1);
				g.fillTitleRect(x + 4, y + 4, width - 8.0f, nCellHeight - 8, 0xA0A0A0);
			}
			CtrlRichTextBox.drawColorString(g, tr.str, x + 20, y + nCellHeight/2, 6);
			paintedHeight += nCellHeight;
		}
		
		// the selected row expands to show its rich text contents
		if ( line == nSelect && tr.obj != null ) {
			// Row contents are cast to String, so a selectable row's object must be a String.
			if ( RTB.nSelect != nSelect ) {
				RTB.setText( (String) tr.obj );
				RTB.nSelect = nSelect;
				RTB.setBounds(0, 0, width - 8.0f, RTB.getActualHeight());
			}
			
			RTB.OnEmbededDraw(g, x + 4, y + paintedHeight);
			imgHeight = (int) RTB.height + 10;
		}
		
		paintedHeight = Math.max( paintedHeight, nCellHeight );
		if ( tr.nMinHeight != paintedHeight ) {
			bRecalcLayout = true;
			tr.nMinHeight = paintedHeight;
		}
		// For a cell height of 40 and text 120 px tall, the expanded height becomes 40+130=170.
		if ( tr.nMaxHeight != tr.nMinHeight + imgHeight ) {
			bRecalcLayout = true;
			tr.nMaxHeight = tr.nMinHeight + imgHeight;
		}
		g.restore();
	}
	
	@Override
	public boolean OnSelChange( int sel ) {
		// Returns true only when a new row became selected; reselecting clears to -1 and returns
		// false.
		if ( nSelect == sel )
			nSelect = -1;
		else
			nSelect = sel;
		
		return nSelect == sel;
	}
}

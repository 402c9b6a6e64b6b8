/*
 * Lays out and draws a menu of text, button or icon items that flow left to right and wrap into
 * rows, and turns touch presses, drags and releases into a selection. A setMenu call builds
 * parallel per-item arrays through _setMenu, then adjustWidth sizes each item from the align type
 * and counts the wrapped rows. OnPaint and getHotItem walk the items with the same wrapping rule,
 * so the drawn cell and the touched cell match. Bounds should be set before setMenu, because width
 * and height feed the item widths and LINE_HEIGHT. A press selects and pushes an item, dragging
 * off clears the pushed look, and releasing on the same item calls OnSelChange.
 */
package velnerel.lib;

import android.graphics.RectF;

@SuppressWarnings("unused")
public class CtrlMenu extends CtrlBase {

	/**
	 * Align types use the low four bits and display types bits 4 to 7, so a caller ORs one of
	 * each; for example TYPE_BUTTON|ONE_ROW is 0x14.
	 */
	public static final int FIXED_VLIST	= 0x0001;
	public static final int FIXED_HLIST	= 0x0002;
	public static final	int FIXED_ICON	= 0x0003;
	
	public static final int ONE_ROW		= 0x0004;
	public static final int ONE_COLUMN	= 0x0005;
	public static final int FIXED_GOLDEN = 0x0006;
	
	/**
	 * Zero is also the default align, under which adjustWidth keeps each item's measured text
	 * width.
	 */
	public static final int VARIABLE_TEXT_WIDTH = 0x0000;
	
	public static final int TYPE_TEXT	= 0x0000;
	public static final int TYPE_BUTTON = 0x0010;
	public static final int TYPE_ICON	= 0x0020;
	public static final int TYPE_TEXTICON= 0x0030;
	
	/**
	 * wMenu, strMenu, iMenu and bEnabled are parallel arrays indexed by item, each nMax long, and
	 * are reallocated by every _setMenu call.
	 */
	public float[] wMenu;
	String[] strMenu;
	Image iMenu[];
	public boolean[] bEnabled;
	
	/**
	 * Shown by getHotItem when a disabled item is hit and help is requested.
	 */
	public String strHelpOnDisabled = null;
	
	public int nMax = 0;
	/**
	 * A nonzero nCol makes every item width/nCol wide; a nonzero nRow makes LINE_HEIGHT
	 * height/nRow.
	 */
	public int nCol = 0;
	public int nRow = 0;
	
	int fDisplayType = TYPE_TEXT;
	int fAlignType = VARIABLE_TEXT_WIDTH;
	/**
	 * Row count expected by adjustWidth; getActualHeight multiplies it by LINE_HEIGHT.
	 */
	int nMaxLine;
	
	int LeftMargin = 0;
	float LINE_HEIGHT = 64;
	/**
	 * True while the finger is held on the selected item, so OnPaint draws that button pressed.
	 */
	boolean bPushed = false;

	public CtrlMenu(int type) {
		setType(type);
	}

	public CtrlMenu(final int type, float x, float y, float w, float h) {
		
		fDisplayType = type & 0xf0;
		fAlignType = type & 0x0f;
		setBounds(x, y, w, h);
	}

	public CtrlMenu(String szItems, int maxItems, float x, float y, float w, float h) 
	{
		setBounds(x, y, w, h);
		setMenu(szItems, maxItems, 0, 0);
	}
	public CtrlMenu(String szItems, int maxItems, int type, float x, float y, float w, float h) 
	{
		setBounds(x, y, w, h);
		setType(type);
		setMenu(szItems, maxItems, 0, 0);
	}

	public void setType(final int type) 
	{
		fDisplayType = type & 0xf0;
		fAlignType = type & 0x0f;
	}
	
	/**
	 * iMenu exists only after a setMenu call, so this must follow one; item i gets image index
	 * nBaseIndex + i.
	 */
	public void registerIcons(final int nImage, final int nBaseIndex) {
		for (int i = 0; i < nMax; i++)
			iMenu[i] = png.prepareImages(nImage, nBaseIndex + i);
	}

	public Image registerIcon(final int menu, final int nImage, final int nBaseIndex) {
		iMenu[menu] = png.prepareImages(nImage,	nBaseIndex);
		return iMenu[menu];
	}

	public Image registerIcon(final int menu, final Image img) 
	{
		iMenu[menu] = img;
		return img;
	}
	
	public void EnableIcon(final int nIndex, boolean bEnabled) {
		this.bEnabled[nIndex] = bEnabled;
	}

	/**
	 * Keeps the nCol and nRow from earlier calls.
	 */
	public CtrlMenu setMenu(final int maxPages, final int nSelect)
	{
		_setMenu(maxPages, nSelect);
		adjustWidth();
		return this;
	}

	public CtrlMenu setMenu(final int maxPages, final int nCol, final int nRow, final int nSelect)
	{
		this.nCol = nCol;
		this.nRow = nRow;
		
		_setMenu(maxPages, nSelect);
		adjustWidth();
		
		return this;
	}

	/**
	 * Labels stay null here; only the string form of setMenu fills them. With height 200 and nRow
	 * 4, LINE_HEIGHT ends at 50 whatever the display type chose.
	 */
	public void _setMenu(final int maxPages, final int nSelect)
	{
		strMenu = null;
		wMenu = null;
		iMenu = null;
		bEnabled = null;
		LeftMargin = 0;
		
		this.nSelect = nSelect;
		
		nMax = maxPages;
		_pos = 0;
		

		strMenu = new String[nMax];
		wMenu = new float[nMax];
		iMenu = new Image[nMax];
		bEnabled = new boolean[nMax];
		
		for (int i = 0; i < nMax; i++)
		{
			bEnabled[i] = true;
		}
		
		switch (fDisplayType)
		{
		case TYPE_TEXT:			LINE_HEIGHT = 64;		break;
		case TYPE_ICON:
		// Icon rows hold a 42 px icon area plus one line of text.
		case TYPE_TEXTICON:		LINE_HEIGHT = 42 + GameView.FNT_HEIGHT;	break;
		case TYPE_BUTTON:		LINE_HEIGHT = 65;		break;
		}
		
		if (nRow != 0)
			LINE_HEIGHT = height / nRow;
		invalidate();
	}
	
	/**
	 * Makes two passes over the slash-separated list: the first counts items so the arrays can be
	 * sized, then _pos is reset and each label is cut out. The list must end with an empty item,
	 * i.e. two slashes in a row, which is what stops both loops; "Yes/No//" gives the labels "Yes"
	 * and "No".
	 */
	public CtrlMenu setMenu(final String szMenu, final int nCol, final int nRow, final int nSelect)
	{
		this.nCol = nCol;
		this.nRow = nRow;
		_pos = 0;
		
		int count = 0;
		while (getNextMenu(szMenu)) count++;
		
		_setMenu(count ,nSelect);

		// Set menu
		int i = 0;
		_pos = 0;
		while (true)
		{
			int pos = _pos;
			if (!getNextMenu(szMenu)) break;

			strMenu[i] = szMenu.substring(pos, _pos-1);
			// The measured pixel width plus 6, cut to an int; adjustWidth may replace it.
			wMenu[i] = (int)CtrlRichTextBox.getLinePixelWidth(strMenu[i], 0, false) + 6;
			i++;
		}
		adjustWidth();
		
		return this;
	}

	/**
	 * A nonzero nCol overrides the align type; for example, width 300 with nCol 3 gives every item
	 * 100 px.
	 */
	private void adjustWidth()
	{
		nMaxLine = 1;
		float availableWidth = width;

		if (nCol != 0)
		{
			for (int i = 0; i < wMenu.length; i++)
			{
				wMenu[i] = availableWidth / nCol;
			}
		}
		else
		{
			switch (fAlignType)
			{
			case FIXED_VLIST:
				for (int i = 0; i < wMenu.length; i++)
					wMenu[i] = availableWidth;
				// A vertical list puts one item on each row, so the row count is the item count.
				nMaxLine = wMenu.length;
				break;
				
			case FIXED_ICON:
				for (int i = 0; i < wMenu.length; i++)
					wMenu[i] = 50;
				break;
				
			case ONE_COLUMN:
				for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = availableWidth-1;
				break;

			case ONE_ROW:
				for (int i = 0; i < wMenu.length; i++)
					wMenu[i] = availableWidth / wMenu.length;
				// A single row takes the whole control height.
				LINE_HEIGHT = height;
				break;

			case FIXED_HLIST:
				for (int i = 0; i < wMenu.length; i++)
					wMenu[i] = availableWidth / wMenu.length;
				break;

			case FIXED_GOLDEN:
				for (int i = 0; i < wMenu.length; i++)
				wMenu[i] = LINE_HEIGHT * 4/3;
				break;
			}
		}
		finalize();

		// Counts wrapped lines for getActualHeight as OnPaint wraps them, starting from one line.
		// For example, width 300 with five 120 px items runs 120, 240, then the third item would
		// reach 360 > 300 and starts a new line, so nMaxLine ends at 3.
		if (fAlignType == VARIABLE_TEXT_WIDTH || fAlignType == FIXED_ICON)
		{
			// This local shadows the width field; availableWidth holds the control width.
			int width = 0;
			for (int i = 0; i < wMenu.length; i++)
			{
				if (width != 0 && width + wMenu[i] > availableWidth)
				{
					nMaxLine++;
					width = 0;
				}
				width += wMenu[i];
			}
		}
	}
	
	public float getActualHeight() {
		return nMaxLine * LINE_HEIGHT;
	}

	/**
	 * Scan cursor shared by getNextMenu and the string form of setMenu.
	 */
	protected int _pos;
	public String getSelectedMenuText()
	{
		return this.strMenu[nSelect];
	}

	public int getMenuCount() 
	{
		return nMax;
	}

	/**
	 * Advances _pos past the next slash and returns false when the character at _pos is itself a
	 * slash, which marks the end of the list.
	 */
	boolean getNextMenu(final String szMenu) {
		if (szMenu == null)
			throw new RuntimeException("Menu item does NOT completed or missing.");

		final int pos = szMenu.indexOf('/', _pos);
		if (pos == _pos)
			return false;

		_pos = pos + 1;
		return true;
	}

	/**
	 * Wraps items with the same rule as adjustWidth and getHotItem and stops once a new row would
	 * not fit whole. With height 150 and LINE_HEIGHT 64, the second row at 64 leaves 86 px and is
	 * drawn, but the third row at 128 leaves 22 px, so painting returns.
	 */
	public void OnPaint(Graphics g) {
		int nXPos = LeftMargin;
		int	nYPos = 0;
		float SCR_WIDTH = width;

		if (this.imgRender != null)
		{
			// When drawing into an offscreen image, it is first cleared to opaque black.
			g.clearA(0xff000000);
		}

		for (int i = 0; i < this.nMax; i++) {
			if (nXPos != 0 && (nXPos + wMenu[i] > SCR_WIDTH)) {
				nYPos += LINE_HEIGHT;

				// Check overflow
				if (height - nYPos < LINE_HEIGHT) {
					// No more space.
					return;
				}
				nXPos = 0;
			}
			
			switch (fDisplayType)
			{
			case TYPE_BUTTON:
			case TYPE_TEXTICON:
			case TYPE_TEXT:
				int fillColor = 0;
				
				if (fDisplayType != TYPE_TEXT)
				{
					// A label containing '!' gets a purple fill; the selected item is orange
					// either way.
					if (strMenu[i].indexOf('!') >= 0)
						fillColor = 0x80419d;
						
					drawFlatButton(g, strMenu[i], 
							nXPos + 2, nYPos, wMenu[i] - 4, LINE_HEIGHT - 4, 
							(this.nSelect == i ? 0xff942b : fillColor), 
							this.bPushed && this.nSelect == i);
				}
				else
				{
					g.drawString(strMenu[i], nXPos, nYPos, Graphics.LEFT|Graphics.TOP);

					if (this.nSelect == i)
					{
						// The selected text item gets a yellow mark under its text drawn by
						// drawHFlow; the others get a 1 px line in the font background colour.
						g.drawHFlow(nXPos, nYPos + g.FNT_HEIGHT, wMenu[i] - 5, 0, 0, 0xffff00);
					}
					else
					{
						g.setColor(g.getFontBgColor());
						g.fillRect(nXPos, nYPos + g.FNT_HEIGHT, wMenu[i] - 5, 1);
					}
				}
				break;
				
			case TYPE_ICON:
				if (iMenu[i] != null)
				{
					if (this.nSelect != i)
					{
						// Unselected icons get one colour filter when enabled and another when
						// disabled; the selected icon is drawn unfiltered.
						g.setImageColorFilter(this.bEnabled[i] ? 0x80000000 : 0xffa0a0a0);
					}
					
					g.drawImage(iMenu[i], nXPos + 19, nYPos + 19, Graphics.CENTER | Graphics.VCENTER);
					// Reset straight away so the filter does not carry over to later drawing.
					g.resetImageColorFilter();
					
					g.setFontColor( 0xffffff, 0xffffffff);					
					
					if (strMenu[i] != null)
						g.drawString(strMenu[i], nXPos + 19, nYPos + LINE_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM);
				}
				else
				{
					// Without an icon, a 38 px square is filled yellow when selected and black
					// otherwise, and the label is drawn over it in black or white to contrast.
					g.setColor(nSelect == i ? 0xffd900 : 0);
					g.fillRect(nXPos, nYPos, 38, 38);
					
					int color = 0xffffff;
					
					if (this.nSelect == i)
					{
						color = 0;
					}
					
					g.setFontColor(color, 0xffffffff);
					g.drawString(strMenu[i], nXPos+24, nYPos+24, Graphics.HCENTER | Graphics.VCENTER);
				}
				break;
			}
			
			nXPos += wMenu[i];
		}
	}
	
	/**
	 * Draw Text with multiple lines
	 * @return total height of the drawn lines
	 */
	int drawTextBox(Graphics g, String szMsg, int LEFT_MARGIN, int nYPos, int MAX_WIDTH) 
	{

		float width;
		int nFrom = 0;
		int nTo = 1;
		int nHeight = 0;
		int size = szMsg.length();
		
		while (size != nFrom)
		{
			String szLine = szMsg.substring(nFrom, nTo);
			width = g.getStringPixelLength(szLine);
			
			if (width >= MAX_WIDTH || nTo == size || szMsg.charAt(nTo - 1) == '\n')
			{
				if (width >= MAX_WIDTH)
					--nTo;
				
				g.drawString(szMsg.substring(nFrom, nTo), LEFT_MARGIN, nYPos + nHeight, Graphics.LEFT|Graphics.TOP);
				
				nHeight += 16;
				nFrom = nTo;
			}
			
			nTo++;
		}

		return nHeight;
	}

	/**
	 * Draw Flat Button
	 */
	public static void drawFlatButton(Graphics g, String szText, float x, float y, float w, float h, int color, boolean bPushed)
	{
		// The save and restore pair keeps the font size changes below local to this button.
		g.save();
		if (bPushed)
		{
			g.fillTitleRect(x, y, w, h, 0xa0a0a0);
			g.drawGradientRect(x+2, y+2, w-4, h-4, 0xff808080, 0xffa0a0a0);
		}
		else
			g.fillTitleRect(x, y, w, h, 0xa0a0a0);
		g.setColor(0x808080);
		g.drawRoundRect(x+2, y+2, w-3, h-3);
			
		if (szText != null)
		{
			g.setFontColor(0xffffff, -7);
			g.setFontSize(defkey.FONT_SIZE);
			
			int nLine = szText.indexOf('\n');
			if (nLine < 0)
			{
				float sw = CtrlRichTextBox.getLinePixelWidth(szText, 0, false);
								
				// Text wider than 90% of the button shrinks the font in proportion; with w 100 and
				// sw 120 the size is scaled by 90/120 = 0.75.
				if (sw > w * .9f)
				{
					float adj = w * .9f;
					g.setFontSize(defkey.FONT_SIZE * adj / sw);
				}
				
				CtrlRichTextBox.drawColorString(g, szText, x + w/2, y + h/2, Graphics.HCENTER | Graphics.VCENTER);
			}
			else
			{
				y += h/2;
				int from = 0;
				int lineCount = 1;
				
				// "a\nb" gives a lineCount of 2.
				while (nLine >= 0)
				{
					nLine = szText.indexOf('\n', nLine + 1);
					lineCount++;
				}
					
				// Moves up from the centre by half the total text height, so the block of lines is
				// centred vertically.
				y = y - (g.FNT_HEIGHT * lineCount / 2);
				do
				{
					// The counting loop leaves nLine at -1, so this first search starts at index
					// 0.
					nLine = szText.indexOf('\n', nLine + 1);
					if (nLine == -1)
						g.drawString(szText.substring(from), x + w/2, y, Graphics.HCENTER | Graphics.TOP);
					else
						g.drawString(szText.substring(from, nLine), x + w/2, y, Graphics.HCENTER | Graphics.TOP);
					from = nLine + 1;
					y += g.FNT_HEIGHT;
				} while (nLine >= 0);
			}
		}
		
		g.restore();
	}
	
	/**
	 * Chooses the enabled item whose cell overlaps the finger square most, laid out as OnPaint
	 * lays it out, and returns -1 if none overlaps. Disabled items are skipped, and they show
	 * strHelpOnDisabled when bHelp is set.
	 */
	int getHotItem(final int x, final int y, final boolean bHelp)
	{
		float SCR_WIDTH = width;
		float nXPos = 0;
		float nYPos = 0;
		float max = 0;
		int iItem = -1;


		for (int i = 0; i < nMax; i++) 
		{
			if (nXPos != 0 && (nXPos + wMenu[i] > SCR_WIDTH)) 
			{
				nYPos += LINE_HEIGHT;

				// Check overflow
				if (height - nYPos < LINE_HEIGHT) 
				{
					// No more space.
					break;
				}
				nXPos = 0;
			}

			float	fp = inFingerRect(nXPos, nYPos, wMenu[i], LINE_HEIGHT, x, y);
			// Since max starts at 0, a cell with no overlap is never chosen.
			if (fp > max)
			{
				if (bEnabled[i])
				{
					iItem = i;
					max = fp;
				}
				else if (bHelp)
				{
					if (this.strHelpOnDisabled != null)
						GameView.showBriefMsg(this.strHelpOnDisabled);
				}
			}
			
			nXPos += wMenu[i];
		}
		
		return iItem;
	}

	/**
	 * Returns the overlap area of a cell and a square reaching FINGER_POINT_SIZE from the touch
	 * point each way. For example, a cell of 0..100 by 0..64 and a size of 10 at (95, 30) give a
	 * square of 85..105 by 20..40, which overlaps 15 by 20, an area of 300.
	 */
	public static float inFingerRect(float nXPos, float nYPos, float w, float h, int x, int y)
	{
		RectF deviceRect = new RectF(nXPos, nYPos, nXPos+w, nYPos+h);
		RectF fp = new RectF(x - defkey.FINGER_POINT_SIZE, y - defkey.FINGER_POINT_SIZE, x + defkey.FINGER_POINT_SIZE, y + defkey.FINGER_POINT_SIZE);
		
		if (!deviceRect.setIntersect(deviceRect, fp))
			return 0;
		
		return deviceRect.width() * deviceRect.height();
	}

	//=============================================================================================
	//
	//----------- Callback section for user interaction ------------
	//

	@Override
	public boolean pointerPressed(int x, int y) {
		{
			if (inRect(x, y))
			{
				int item = getHotItem(x, y, true);
				
				if (item >= 0) 
				{
					// Taking the drag anchor routes later drag and release events to this menu.
					GameView.setDraggingAnchor(this);
					this.nSelect = item;
					this.bPushed = true;
					invalidate();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean pointerDragged(int x, int y)
	{
		if (GameView.IsDragging(this))
		{
			int item = getHotItem(x, y, false);
			
			// The pushed look stays only while the finger is over the item that was pressed.
			this.bPushed = item == this.nSelect;
			
			invalidate();
		}
		return false;
	}

	@Override
	public boolean pointerReleased(int x, int y)
	{
		if (GameView.IsDragging(this))
		{
			{
				GameView.setDraggingAnchor(null);
				
				int item = getHotItem(x, y, false);
				this.bPushed = false;

				invalidate();
				
				// A selection is confirmed only when the release lands on the item that was
				// pressed.
				if (item >= 0 && item == this.nSelect)
				{
					this.OnSelChange(item);
				}
			}
			return true;
		}
		return false;
	}

	
	/**
	 * Hook for subclasses; here it only stores the index.
	 */
	public boolean OnSelChange(final int nIndex) 
	{
		this.nSelect = nIndex;
		return true;
	}

}

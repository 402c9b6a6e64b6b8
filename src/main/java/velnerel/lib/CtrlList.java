package velnerel.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of rows painted one under another by _paintLine. A tap on a row calls OnSelChange with
 * its index; when the rows are taller than the list, dragging scrolls them. A subclass that
 * changes row heights sets bRecalcLayout so the scroll range is measured again.
 */
public class CtrlList extends CtrlBase {
	public static class RowElement {
		public String str;
		public Object obj;
		public Image img;
		public int rgb;
		public float _height, nMinHeight, nMaxHeight;
	}

	protected List<RowElement> line = new ArrayList<RowElement>();
	protected boolean bRecalcLayout = true;
	protected int nCellHeight = defkey.FONT_SIZE * 2;
	protected float yTotal;
	CtrlScrollBar scroll = new CtrlScrollBar(true, 0xa0a0a0);
	int yPressed;
	boolean bMoved;

	public CtrlList(int w, int h) {
		width = w;
		height = h;
		nSelect = -1;
		addChild(scroll);
	}

	protected void addLine(int nColor, Image img, String s, Object o) {
		RowElement e = new RowElement();
		e.rgb = nColor;
		e.img = img;
		e.str = s;
		e.obj = o;
		e._height = e.nMinHeight = e.nMaxHeight = nCellHeight;
		line.add(e);
		bRecalcLayout = true;
		invalidate();
	}

	protected void setObject(int index, Object obj) {
		line.get(index).obj = obj;
		bRecalcLayout = true;
		invalidate();
	}

	/** The row picked by a tap; the base version selects it. */
	public boolean OnSelChange(int sel) {
		nSelect = sel;
		invalidate();
		return true;
	}

	@Override
	public CtrlBase setBounds(float x, float y, float w, float h) {
		bRecalcLayout = true;
		return super.setBounds(x, y, w, h);
	}

	@Override
	public float getActualHeight() {
		yTotal = 0;
		for(RowElement e : line) yTotal += e._height;
		return yTotal;
	}

	/** Paints row number `line` at (x, y): its image and its text in its colour. */
	protected void _paintLine(Graphics g, RowElement tr, int line, int x, int y) {
		if(tr.img != null) {
			g.drawImage(tr.img, x + 4, y + tr._height / 2, Graphics.LEFT | Graphics.VCENTER);
			x += tr.img.width + 4;
		}
		g.setFontFgColor(tr.rgb);
		if(tr.str != null) g.drawString(tr.str, x + 4, y + tr._height / 2, Graphics.LEFT | Graphics.VCENTER);
	}

	@Override
	public void OnPaint(Graphics g) {
		float y = -scroll.getScrollPosMotion();
		for(int i = 0;i < line.size();i ++) {
			RowElement e = line.get(i);
			_paintLine(g, e, i, 0, (int)y);
			y += e._height;
		}
		if(bRecalcLayout) {
			bRecalcLayout = false;
			scroll.setScrollInfo(height, getActualHeight(), nCellHeight);
		}
	}

	int rowAt(int y) {
		float top = -scroll.fMotion;
		for(int i = 0;i < line.size();i ++) {
			top += line.get(i)._height;
			if(y < top) return i;
		}
		return -1;
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		if(!inRect(x, y)) return false;
		GameView.setDraggingAnchor(this);
		yPressed = y;
		bMoved = false;
		if(scroll.isScrollNeed()) scroll.hold(true, y);
		return true;
	}

	@Override
	protected boolean pointerDragged(int x, int y) {
		if(!GameView.IsDragging(this)) return false;
		if(Math.abs(y - yPressed) > defkey.FINGER_POINT_SIZE) bMoved = true;
		if(scroll.isScrollNeed()) scroll.setScrollPosMotion(y);
		return true;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		if(!GameView.IsDragging(this)) return false;
		GameView.setDraggingAnchor(null);
		if(scroll.isScrollNeed()) scroll.hold(false, y);
		int row = rowAt(y);
		if(!bMoved && row >= 0) {
			OnSelChange(row);
			bRecalcLayout = true;
		}
		invalidate();
		return true;
	}
}

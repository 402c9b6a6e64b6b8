package velnerel.lib;

import java.util.ArrayList;

/**
 * A node of the control tree. Bounds are in the parent's coordinates. paint() draws OnPaint on a
 * Graphics moved to the control's place and clipped to it, then the visible children in the order
 * they were added. onInput() takes GameView's packed keys in screen coordinates and hands them to
 * the topmost enabled, visible child under the point before the control itself.
 */
public class CtrlBase {
	/** Key types packed by GameView.onTouchEvent: type << 16 | y << 12 | x. */
	static final int KEY_DOWN = 0x0200 << 16;
	static final int KEY_MOVE = 0x0400 << 16;
	static final int KEY_UP = 0x0800 << 16;

	public static ImagePool png;
	public static GameView mGameView;

	protected CtrlBase parent, child;
	CtrlBase next;

	public int id;
	protected float x, y;
	public float width, height;
	/** The place given by setBounds and the place a pan moves to. */
	public float xOrg, yOrg, xTobe, yTobe;
	boolean bPanning;

	boolean bVisible = true;
	boolean bDisabled;
	/** False when the owner draws the control itself through OnEmbededDraw. */
	boolean bAutoPaint = true;
	/** Drawn over its owner's content without a background of its own. */
	boolean bTransparent;

	public String strTitle;
	public int nSelect;
	public int rgbBase;
	protected int fStyle, fSubStyle;
	public Image imgBackground;
	protected Image imgRender;

	public void OnPaint(Graphics g) {
	}

	public void paint(Graphics g) {
		if (bPanning)
			doPan(true);
		g.save();
		g.translate(x, y);
		g.clipRect(0, 0, width, height);
		OnPaint(g);
		for (CtrlBase c = child; c != null; c = c.next)
			if (c.bVisible && c.bAutoPaint)
				c.paint(g);
		g.restore();
	}

	/**
	 * Paints the control at (x, y) of its owner's Graphics, inside a rich text for example, and
	 * says whether any of it lies inside the parent. From then on its owner paints it, not the
	 * parent's child loop.
	 */
	public boolean OnEmbededDraw(Graphics g, float x, float y) {
		bAutoPaint = false;
		this.x = x;
		this.y = y;
		bVisible = parent == null || (x < parent.width && y < parent.height && x + width > 0 && y + height > 0);
		if (bVisible)
			paint(g);
		return bVisible;
	}

	/** Asks the game view for another frame. */
	public void invalidate() {
		float sx = getScreenX(), sy = getScreenY();
		GameView.rcDirty.union((int) (sx / GameView.rX), (int) (sy / GameView.rY),
				(int) ((sx + width) / GameView.rX) + 1, (int) ((sy + height) / GameView.rY) + 1);
	}

	float getScreenX() {
		return parent == null ? x : x + parent.getScreenX();
	}

	float getScreenY() {
		return parent == null ? y : y + parent.getScreenY();
	}

	// ---------------------------------------------------------------------------------------
	// Input
	// ---------------------------------------------------------------------------------------

	public boolean onInput(int key) {
		final int type = key & 0xfe000000;
		final int lx = (int) ((key & 0xfff) - getScreenX());
		final int ly = (int) (((key >> 12) & 0x1fff) - getScreenY());
		// The control holding the dragging anchor gets the moves and the release wherever they are.
		if (GameView.IsDragging(this) && (type == KEY_MOVE || type == KEY_UP)) {
			if (type == KEY_MOVE)
				pointerDragged(lx, ly);
			else
				pointerReleased(lx, ly);
			return true;
		}
		if (!bVisible || bDisabled || (type != KEY_DOWN && type != KEY_MOVE && type != KEY_UP))
			return false;
		ArrayList<CtrlBase> hits = new ArrayList<CtrlBase>();
		for (CtrlBase c = child; c != null; c = c.next)
			if (c.bVisible && !c.bDisabled && c.inRect(lx - (int) c.x, ly - (int) c.y))
				hits.add(c);
		// Children painted later lie on top, so they are asked first.
		for (int i = hits.size() - 1; i >= 0; i--)
			if (hits.get(i).onInput(key))
				return true;
		switch (type) {
		case KEY_DOWN: return pointerPressed(lx, ly);
		case KEY_MOVE: return pointerDragged(lx, ly);
		default: return pointerReleased(lx, ly);
		}
	}

	/** The pointer hooks take coordinates relative to the control and return true when consumed. */
	protected boolean pointerPressed(int x, int y) {
		return false;
	}

	protected boolean pointerDragged(int x, int y) {
		return false;
	}

	protected boolean pointerReleased(int x, int y) {
		return false;
	}

	protected boolean inRect(int x, int y) {
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	// ---------------------------------------------------------------------------------------
	// Tree
	// ---------------------------------------------------------------------------------------

	public CtrlBase addChild(CtrlBase c) {
		c.parent = this;
		c.next = null;
		if (child == null)
			child = c;
		else {
			CtrlBase last = child;
			while (last.next != null)
				last = last.next;
			last.next = c;
		}
		return c;
	}

	public CtrlBase getParent() {
		return parent;
	}

	public CtrlBase getNext() {
		return next;
	}

	public CtrlBase getChildByID(int id) {
		for (CtrlBase c = child; c != null; c = c.next)
			if (c.id == id)
				return c;
		return null;
	}

	public CtrlBase getChildByIndex(int index) {
		CtrlBase c = child;
		while (c != null && index-- > 0)
			c = c.next;
		return c;
	}

	/** Finds this control or a descendant at any depth by id. */
	public CtrlBase seekChildByID(int id) {
		if (this.id == id)
			return this;
		for (CtrlBase c = child; c != null; c = c.next) {
			CtrlBase found = c.seekChildByID(id);
			if (found != null)
				return found;
		}
		return null;
	}

	int countChild() {
		int n = 0;
		for (CtrlBase c = child; c != null; c = c.next)
			n++;
		return n;
	}

	protected void removeChildren() {
		for (CtrlBase c = child; c != null; c = c.next)
			c.parent = null;
		child = null;
		invalidate();
	}

	/**
	 * Ids are numbered in groups by their top byte (CtrlRichTextBox numbers its menu and link
	 * buttons from BTN_ID and BTN_URL_ID in one group), so this removes every child whose group
	 * lies from idFrom's group to idTo's group.
	 */
	void removeChildren(int idFrom, int idTo) {
		CtrlBase prev = null;
		for (CtrlBase c = child; c != null; c = c.next) {
			if ((c.id >>> 24) >= (idFrom >>> 24) && (c.id >>> 24) <= (idTo >>> 24)) {
				if (prev == null)
					child = c.next;
				else
					prev.next = c.next;
				c.parent = null;
			} else
				prev = c;
		}
		invalidate();
	}

	/** Takes the control out of its parent and frees what it holds. */
	public void close() {
		if (parent != null) {
			if (parent.child == this)
				parent.child = next;
			else
				for (CtrlBase c = parent.child; c != null; c = c.next)
					if (c.next == this) {
						c.next = next;
						break;
					}
			parent.invalidate();
			parent = null;
		}
		finalize();
	}

	/** Frees the render image; it is made again when needed. */
	public void finalize() {
		imgRender = null;
	}

	// ---------------------------------------------------------------------------------------
	// Place and properties
	// ---------------------------------------------------------------------------------------

	public CtrlBase setBounds(float x, float y, float w, float h) {
		this.x = xOrg = xTobe = x;
		this.y = yOrg = yTobe = y;
		width = w;
		height = h;
		bPanning = false;
		recalcLayout();
		return this;
	}

	/** Moves the control so that its anchor point (Graphics anchors) lands at (x, y). */
	public void align(float x, float y, int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= width / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= width;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		setBounds(x, y, width, height);
	}

	public void recalcLayout() {
		invalidate();
	}

	public float getActualHeight() {
		return height;
	}

	/** Sets where the control pans to, relative to the place setBounds gave it. */
	public void setPan(float dx, float dy) {
		xTobe = xOrg + dx;
		yTobe = yOrg + dy;
		bPanning = true;
		invalidate();
	}

	/** Moves one step toward the pan target while painting, or straight to it. */
	public void doPan(boolean bSmooth) {
		x = bSmooth ? MathExt.approach(x, xTobe, .2f, .5f) : xTobe;
		y = bSmooth ? MathExt.approach(y, yTobe, .2f, .5f) : yTobe;
		bPanning = x != xTobe || y != yTobe;
		invalidate();
	}

	public void resetPan() {
		x = xTobe = xOrg;
		y = yTobe = yOrg;
		bPanning = false;
		invalidate();
	}

	/** The top-level panel of a CtrlCanvas2GL that holds this control, or null. */
	public CtrlBase getPlate() {
		CtrlBase c = this;
		while (c.parent != null && !(c.parent instanceof CtrlCanvas2GL))
			c = c.parent;
		return c.parent != null ? c : null;
	}

	public void setVisible(boolean b) {
		bVisible = b;
		invalidate();
	}

	public void setEnable(boolean b) {
		bDisabled = !b;
		invalidate();
	}

	public void setID(int id) {
		this.id = id;
	}

	public CtrlBase setText(String s) {
		strTitle = s;
		invalidate();
		return this;
	}

	public void setStyle(int style) {
		fStyle = style;
	}

	public void setProperty(boolean bAutoPaint, boolean bTransparent) {
		this.bAutoPaint = bAutoPaint;
		this.bTransparent = bTransparent;
	}
}

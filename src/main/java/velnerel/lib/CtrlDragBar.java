package velnerel.lib;

/**
 * Horizontal slider from nMin to nMax by nStep; the value is nSelect. Dragging stays inside the
 * range given by setViewPort. The track is drawn in rgbOld up to the starting value and in rgbNew
 * between the starting value and the current one.
 */
public class CtrlDragBar extends CtrlBase {
	static final int KNOB_SIZE = 16;
	public int nMin, nMax, rgbOld, rgbNew;
	int nStep, nOld, nFrom, nTo;

	public CtrlDragBar(int min, int max, int step, int current) {
		nMin = nFrom = min;
		nMax = nTo = max;
		nStep = step;
		nSelect = nOld = current;
	}

	/** Limits dragging to the values from..to. */
	public void setViewPort(int from, int to) {
		nFrom = from;
		nTo = to;
		invalidate();
	}

	/** Called with each new value; stores it in nSelect. */
	public void OnSelChange(int current) {
		nSelect = current;
		invalidate();
	}

	float xOf(int value) {
		return KNOB_SIZE / 2 + (value - nMin) * (width - KNOB_SIZE) / (nMax - nMin);
	}

	void dragTo(int x) {
		float at = (x - KNOB_SIZE / 2) * (nMax - nMin) / (width - KNOB_SIZE);
		int value = nMin + Math.round(at / nStep) * nStep;
		value = Math.max(Math.max(nFrom, nMin), Math.min(value, Math.min(nTo, nMax)));
		if(value != nSelect) OnSelChange(value);
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		if(!inRect(x, y)) return false;
		GameView.setDraggingAnchor(this);
		dragTo(x);
		return true;
	}

	@Override
	protected boolean pointerDragged(int x, int y) {
		if(!GameView.IsDragging(this)) return false;
		dragTo(x);
		return true;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		if(!GameView.IsDragging(this)) return false;
		GameView.setDraggingAnchor(null);
		return true;
	}

	@Override
	public void OnPaint(Graphics g) {
		float yTrack = height / 2 - 4, xOld = xOf(nOld), xSel = xOf(nSelect);
		g.setColor(0x404040);
		g.fillRect(0, yTrack, width, 8);
		g.setColor(rgbOld);
		g.fillRect(0, yTrack, xOld, 8);
		g.setColor(rgbNew);
		g.fillRect(Math.min(xOld, xSel), yTrack, Math.abs(xSel - xOld), 8);
		g.setColor(0xffffff);
		g.fillRoundRect(xSel - KNOB_SIZE / 2, 4, KNOB_SIZE, height - 8);
	}
}

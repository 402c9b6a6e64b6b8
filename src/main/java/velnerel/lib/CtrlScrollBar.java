package velnerel.lib;

/**
 * Scroll state of a parent control: the parent drives it (hold, drag, auto scroll) and paints its
 * content at -getScrollPosMotion(). Placed along the parent's right (or bottom) edge and drawn as
 * a bar only when the content is longer than the view.
 */
public class CtrlScrollBar extends CtrlBase {
	static final int BAR_SIZE = 6;
	boolean bVertical;
	int rgbBar;
	float viewSize, contentSize;
	int lineSize = 1;
	float fPos, fMotion;		// target position and the shown (animated) position
	float fHoldPos;
	int nHoldPointer;

	public CtrlScrollBar(boolean bVertical, int rgb) {
		this.bVertical = bVertical;
		rgbBar = rgb;
	}

	float clamp(float pos) {
		return Math.max(0, Math.min(pos, contentSize - viewSize));
	}

	public void setScrollInfo(float viewSize, float contentSize, int lineSize) {
		this.viewSize = viewSize;
		this.contentSize = contentSize;
		this.lineSize = lineSize;
		fPos = clamp(fPos);
		fMotion = clamp(fMotion);
		if(bVertical) setBounds(parent.width - BAR_SIZE, 0, BAR_SIZE, viewSize);
		else setBounds(0, parent.height - BAR_SIZE, viewSize, BAR_SIZE);
	}

	public boolean isScrollNeed() {
		return contentSize > viewSize;
	}

	/** Jumps to pos at once. */
	public void setScrollPos(int pos) {
		fPos = fMotion = clamp(pos);
		invalidate();
	}

	/** Scrolls smoothly to pos. */
	public void AutoScrollTo(int pos) {
		fPos = clamp(pos);
		invalidate();
	}

	/** Press (bHold true) and release of the finger at pointer; on release it settles on a whole line. */
	public void hold(boolean bHold, int pointer) {
		if(bHold) {
			fPos = fMotion;
			fHoldPos = fMotion;
			nHoldPointer = pointer;
		}
		else {
			setScrollPosMotion(pointer);
			AutoScrollTo(Math.round(fPos / lineSize) * lineSize);
		}
	}

	/** Drags the content with the finger held since hold(true, ...). */
	public void setScrollPosMotion(int pointer) {
		fPos = fMotion = clamp(fHoldPos - (pointer - nHoldPointer));
		invalidate();
	}

	/** The shown position; each call moves it a step toward the target. */
	public float getScrollPosMotion() {
		if(fMotion != fPos) {
			fMotion = MathExt.approach(fMotion, fPos, 0.3f, 1f);
			invalidate();
		}
		return fMotion;
	}

	/** -1 at the top, 1 at the end, 0 in between. */
	public int getScrolledPosition() {
		if(fMotion >= contentSize - viewSize) return 1;
		return fMotion <= 0 ? -1 : 0;
	}

	@Override
	public void OnPaint(Graphics g) {
		if(!isScrollNeed()) return;
		float len = Math.max(BAR_SIZE * 4, viewSize * viewSize / contentSize);
		float at = fMotion * (viewSize - len) / (contentSize - viewSize);
		g.setColor(rgbBar);
		if(bVertical) g.fillRoundRect(0, at, width, len);
		else g.fillRoundRect(at, 0, len, height);
	}
}

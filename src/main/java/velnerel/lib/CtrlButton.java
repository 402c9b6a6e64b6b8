package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * A button: a press inside pushes it and takes the dragging anchor, it stays pushed while the
 * finger is over it, and a release inside runs its ClickHandler.
 */
public class CtrlButton extends CtrlBase {
	public interface ClickHandler {
		boolean onClick(CtrlBase c);
	}

	protected boolean bPushed;
	protected Image imgSrc;
	int nDefaultKey;
	ClickHandler clickHandler;

	public CtrlButton() {
	}

	public CtrlButton(int x, int y, Image img) {
		imgSrc = img;
		setBounds(x, y, img.width, img.height);
	}

	CtrlButton(Drawable img, String title, boolean bTransparent) {
		Bitmap bmp = ((BitmapDrawable) img).getBitmap();
		imgSrc = new Image();
		imgSrc.bmp = bmp;
		imgSrc.width = imgSrc.bmpWidth = bmp.getWidth();
		imgSrc.height = imgSrc.bmpHeight = bmp.getHeight();
		imgSrc.bHasAlpha = bmp.hasAlpha();
		strTitle = title;
		this.bTransparent = bTransparent;
	}

	public CtrlButton registerClickHandler(ClickHandler h) {
		clickHandler = h;
		return this;
	}

	public void setButtonStyle(int style) {
		fSubStyle = style;
		invalidate();
	}

	/** A glow behind the image while the button is pushed. */
	public void drawAura(Graphics g, Image imgSpark, float cx, float cy) {
		float r = Math.max(imgSpark.width, imgSpark.height) / 2 + 4;
		g.drawGradientOval(cx - r, cy - r, r * 2, r * 2, 0xffffffff, 0x00ffffff);
	}

	@Override
	public void OnPaint(Graphics g) {
		if (bDisabled)
			g.setAlpha(128);
		if (!bTransparent)
			CtrlMenu.drawFlatButton(g, strTitle, 0, 0, width, height, rgbBase, bPushed);
		else if (fSubStyle == 1) {
			// a bar behind lines of rich text
			g.setColor(rgbBase);
			g.fillRect(0, 0, width, height);
		}
		if (imgSrc != null) {
			// The image sits in the middle, or at the left of a title.
			float cx = strTitle == null ? width / 2 : height / 2;
			imgSrc.ensureSize(height * .8f, height * .8f);
			if (bPushed)
				drawAura(g, imgSrc, cx, height / 2);
			g.drawImage(imgSrc, cx, height / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (bTransparent && strTitle != null)
			CtrlRichTextBox.drawColorString(g, strTitle, 4, height / 2, Graphics.LEFT | Graphics.VCENTER);
		if (bTransparent && bPushed) {
			g.setAlpha(64);
			g.setColor(0xffffff);
			g.fillRect(0, 0, width, height);
		}
		if (bDisabled || bTransparent && bPushed)
			g.setAlpha(255);
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		if (!inRect(x, y))
			return false;
		bPushed = true;
		GameView.setDraggingAnchor(this);
		invalidate();
		return true;
	}

	@Override
	protected boolean pointerDragged(int x, int y) {
		if (!GameView.IsDragging(this))
			return false;
		bPushed = inRect(x, y);
		invalidate();
		return true;
	}

	@Override
	protected boolean pointerReleased(int x, int y) {
		if (!GameView.IsDragging(this))
			return false;
		GameView.setDraggingAnchor(null);
		bPushed = false;
		invalidate();
		// Sliding off the button before the release cancels the click.
		if (inRect(x, y))
			click();
		return true;
	}

	boolean click() {
		return clickHandler != null && clickHandler.onClick(this);
	}
}

/*
 * A menu button that draws a tinted frame or a touch glow, an optional icon, a title shrunk to fit
 * and a small count badge. It also animates its own bounds between two rectangles. setRect stores
 * a start and a target, and each step call interpolates between them with ease-in and returns the
 * progress, which CtrlWMMenu uses to drive fades.
 */
package velnerel.game.ms3.Google;

import android.graphics.Bitmap;
import android.graphics.RectF;

import velnerel.lib.CtrlButton;
import velnerel.lib.Graphics;
import velnerel.lib.Image;
import velnerel.lib.MathExt;

public class CtrlWMButton extends CtrlButton {
	CtrlWMButton(Image imgSrc, String strTitle) {
		super();
		this.imgSrc = imgSrc;
		this.strTitle = strTitle;

		fStyle = Integer.MIN_VALUE;
	}

	Image imgFrame = null;
	public CtrlWMButton setFrameImage(Image imgFrame) {
		this.imgFrame = imgFrame;
		return this;
	}

	String strHelp = null;
	
	public float MOTION_TIME = 350;
	/**
	 * Rows hold the start rectangle (0), the target (1) and the current one (2), each as x, y,
	 * width, height.
	 */
	float[][] mRect = new float[3][4];
	/**
	 * When bOrgTarget is true, the current bounds become the target and the given rectangle the
	 * start, so the button moves in from it; when false, the reverse. Row 2 starts equal to the
	 * target.
	 */
	public void setRect(boolean bOrgTarget, float x, float y, float w, float h) {
		mRect[(bOrgTarget) ? 1 : 0][0] = this.x;
		mRect[(bOrgTarget) ? 1 : 0][1] = this.y;
		mRect[(bOrgTarget) ? 1 : 0][2] = this.width;
		mRect[(bOrgTarget) ? 1 : 0][3] = this.height;
		mRect[(bOrgTarget) ? 0 : 1][0] = x;
		mRect[(bOrgTarget) ? 0 : 1][1] = y;
		mRect[(bOrgTarget) ? 0 : 1][2] = w;
		mRect[(bOrgTarget) ? 0 : 1][3] = h;
		for (int i = 0; i < 4; i++) {
			mRect[2][i] = mRect[1][i];
		}
	}

	RectF _rc = new RectF();
	public float step(long nDeltaT) {
		// Progress is clamped to 1 and squared. With MOTION_TIME 350, 175 ms gives r = 0.5, so the
		// button is only 25% of the way there.
		float r = (nDeltaT >= MOTION_TIME) ? 1f : (nDeltaT / MOTION_TIME);
		for (int i = 0; i < 4; i++) {
			mRect[2][i] = mRect[0][i] + (mRect[1][i] - mRect[0][i]) * r * r;
		}
		this.x = mRect[2][0];
		this.y = mRect[2][1];
		this.width = mRect[2][2];
		this.height = mRect[2][3];
		return r;
	}

	@Override
	public void drawAura(Graphics g, Image imgSpark, float cx, float cy) {
		Bitmap bmp = imgSpark.extractAlpha();
		float w = imgSpark.width;
		float h = imgSpark.height;
		float x = cx - w / 2;
		float y = cy - h / 2;

		// The alpha mask is drawn blurred twice, lighter offset by +1 and darker by -1, for a
		// raised glow around (cx, cy).
		g.setBlurDrawFilter(8);

		g.default_paint.setColor(0x80ffffff);
		_rc.set(x + 1, y + 1, w + x + 1, h + y + 1);
		g.drawBitmap(bmp, null, _rc, g.default_paint);

		g.default_paint.setColor(0x80000000);
		_rc.set(x - 1, y - 1, w + x - 1, h + y - 1);
		g.drawBitmap(bmp, null, _rc, g.default_paint);

		g.resetBlurFilter();
	}

	void drawFrame(Graphics g) {
		g.setColor(bPushed ? Graphics.getRGB(50, 0x292e32, rgbBase) : rgbBase);
		// The colour filter is applied only for a nonzero rgbBase and is reset at the end so later
		// drawing is not tinted.
		if (rgbBase != 0 ) g.setImageColorFilter(rgbBase);
		if (bPushed) {
			if (imgFrame != null) {
				imgFrame.forceSize(width - 2, height - 2);
				g.drawImage(imgFrame, 2, 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.fillRoundRect(1, 1, width - 2, height - 2);
			}
		} else {
			if (imgFrame != null) {
				imgFrame.forceSize(width - 2, height - 2);
				g.drawImage(imgFrame, 2, 2, Graphics.TOP | Graphics.LEFT);
			} else {
				g.fillTitleRect(0, 0, width - 1, height - 1, rgbBase);
			}
		}
		if (rgbBase != 0 ) g.resetImageColorFilter();
	}

	float rTouch = 0;
	void drawVoidFrame(Graphics g) {
		if (bPushed) {
			// While pressed, the glow radius eases toward half the smaller side, and it shrinks
			// back to 0 after release. invalidate keeps repainting until it reaches 0.
			rTouch = MathExt.approach(rTouch, Math.min(width / 2, height / 2), .1f, 1.f);
		} else {
			rTouch = MathExt.approach(rTouch, 0, .1f, 1.f);
		}
		if (rTouch > 0) {
			float x = (width / 2) - rTouch;
			float y = (height / 2) - rTouch;
			g.drawGradientOval(x, y, rTouch * 2, rTouch * 2, 0xffffffff, 0x00000000);
			invalidate();
		}
	}

	@Override
	public void OnPaint(Graphics g) {
		// The pressed shift must be undone on every exit, including the early return for icon-only
		// buttons.
		if (bPushed && imgFrame != null)
			g.translate(2f, 2f);
		switch (fSubStyle) {
		case 0: drawFrame(g); break;
		case 1: drawVoidFrame(g); break;
		}

		float cX = width / 2;
		float cY = height / 2;
		if (imgSrc != null) {
			imgSrc.ensureSize(width * 0.681f, height * 0.681f);
			if (strTitle == null) {
				g.drawImage(imgSrc, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
				if (bPushed && imgFrame != null)
					g.translate(-2f, -2f);
				return;
			}
			// With a title, the icon sits at 38% of the height and the title at 84%.
			g.drawImage(imgSrc, width/ 2, height * 0.381f, Graphics.VCENTER | Graphics.HCENTER);
			cY = height * 0.84f;
		}
		g.setFontSize(20f);
		g.setFontColor(0xffffff, -7);
		float w = g.getStringPixelLength(strTitle);
		// Scales the font so the title fits 90% of the width; width 100 with a 120-pixel title at
		// size 20 gives 20 × 90 / 120 = 15.
		if (w > width * .9f)
			g.setFontSize(width * 20f * .9f / w);
		g.drawString(strTitle, cX, cY, Graphics.VCENTER | Graphics.HCENTER);
		g.setFontSize(20f);
		if (nSelect > 0) {
			g.setFontSize(15f);
			g.setFontColor(0xffffff, -1);
			cX = width * .831f;
			cY = g.FNT_HEIGHT / 2 + 5;
			g.setColor(0xffffff);
			g.drawArc(cX, cY, 8);
			g.setColor(0xea4c06);
			g.fillArc(cX, cY, 8.2f);
			// Counts 1 to 9 show as digits and 10 or more as "!".
			g.drawString(nSelect < 10 ? Integer.toString(nSelect) : "!", cX, cY, Graphics.VCENTER | Graphics.HCENTER);
		}
		if (bPushed && imgFrame != null)
			g.translate(-2f, -2f);
	}
}

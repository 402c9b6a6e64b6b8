package velnerel.lib;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;

import java.util.ArrayDeque;

/**
 * A Canvas on a Bitmap, in virtual units: rX and rY are virtual units per bitmap pixel, and
 * orgX, orgY are minus the translation in bitmap pixels, so a virtual x lies at the pixel
 * x / rX - orgX (Image.createImage(Graphics, ...)).
 * setColor colours fills (default_paint) and lines (line_paint); setAlpha applies to all
 * drawing, text and images included. Strings use the font size and colours: a font background
 * of -1 means none, another negative value a dark shadow, any other value an outline.
 */
public class Graphics extends Canvas {
	public static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
	public static final int CENTER = HCENTER;
	/** Radius of the corners of drawRoundRect, fillRoundRect and fillTitleRect. */
	private static final float ROUND = 5f;

	public Bitmap _bmp;
	public float rX = 1f, rY = 1f;
	public float orgX, orgY;
	public Paint default_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint line_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint fnt_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public float defStroke = 1f;
	public int FNT_HEIGHT, HANFONT_WIDTH, ENGFONT_WIDTH;

	private final Paint img_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private int alpha = 255, fgColor = 0xffffff, bgColor = -1;
	/** Save count to go back to when resetClip undoes clipPath, 0 if there is none. */
	private int nClipSave;
	private final ArrayDeque<State> states = new ArrayDeque<State>();

	/** What save() keeps besides the matrix and clip. */
	private record State(float size, int fg, int bg, boolean bold, float orgX, float orgY) {}

	public Graphics(Bitmap bmp) {
		super(bmp);
		_bmp = bmp;
		line_paint.setStyle(Paint.Style.STROKE);
		line_paint.setStrokeWidth(defStroke);
		setFontSize(defkey.FONT_SIZE);
	}

	/** Mixes rgb2 into rgb1 by percent, channel by channel: 0 gives rgb1, 100 gives rgb2. */
	public static int getRGB(int percent, int rgb1, int rgb2) {
		int r = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int a = (rgb1 >>> shift) & 0xff, b = (rgb2 >>> shift) & 0xff;
			r |= (a + (b - a) * percent / 100) << shift;
		}
		return r;
	}

	// ---- state -----------------------------------------------------------------------------

	/** Saves the matrix and clip, and the font size, colours and boldness. */
	@Override
	public int save() {
		states.push(new State(getFontSize(), fgColor, bgColor, fnt_paint.isFakeBoldText(), orgX, orgY));
		return super.save();
	}

	@Override
	public void restore() {
		super.restore();
		State s = states.poll();
		if (s == null)
			return;
		setFontSize(s.size);
		setFontColor(s.fg, s.bg);
		fnt_paint.setFakeBoldText(s.bold);
		orgX = s.orgX;
		orgY = s.orgY;
	}

	@Override
	public void translate(float dx, float dy) {
		super.translate(dx, dy);
		orgX -= dx / rX;
		orgY -= dy / rY;
	}

	/** Narrows the clip to the rectangle x, y, w, h. */
	@Override
	public boolean clipRect(float x, float y, float w, float h) {
		return super.clipRect(x, y, x + w, y + h);
	}

	public void reserveClip() {
		super.save();
	}

	public void recoverClip() {
		super.restore();
	}

	/** Narrows the clip to path until resetClip. */
	@Override
	public boolean clipPath(Path path) {
		if (nClipSave == 0)
			nClipSave = super.save();
		return super.clipPath(path);
	}

	public void resetClip() {
		if (nClipSave != 0)
			restoreToCount(nClipSave);
		nClipSave = 0;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
		default_paint.setAlpha(alpha);
		line_paint.setAlpha(alpha);
		img_paint.setAlpha(alpha);
	}

	/** Colour for fills and lines, at the current alpha. */
	public void setColor(int rgb) {
		default_paint.setColor(rgb);
		line_paint.setColor(rgb);
		default_paint.setAlpha(alpha);
		line_paint.setAlpha(alpha);
	}

	/** Colour for fills and lines with its own alpha. */
	public void setColorA(int argb) {
		default_paint.setColor(argb);
		line_paint.setColor(argb);
	}

	/**
	 * Images are drawn with argb laid over their opaque parts, by its alpha: a << 24 darkens by a,
	 * 0xffa0a0a0 makes a grey shape. An rgb without alpha colours them fully.
	 */
	public void setImageColorFilter(int argb) {
		if ((argb >>> 24) == 0)
			argb |= 0xff000000;
		img_paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_ATOP));
	}

	public void resetImageColorFilter() {
		img_paint.setColorFilter(null);
	}

	public void setBlurDrawFilter(int radius) {
		default_paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
	}

	public void resetBlurFilter() {
		default_paint.setMaskFilter(null);
	}

	/** Fills erase to transparent until resetMode. */
	public void setClearMode() {
		default_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	/** Fills replace the pixels, alpha included, until resetMode. */
	public void setReplaceMode() {
		default_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	public void resetMode() {
		default_paint.setXfermode(null);
	}

	// ---- font ------------------------------------------------------------------------------

	/** Sets the font size in virtual units; FNT_HEIGHT, HANFONT_WIDTH and ENGFONT_WIDTH follow it. */
	public void setFontSize(float size) {
		fnt_paint.setTextSize(size);
		FNT_HEIGHT = (int) Math.ceil(fnt_paint.descent() - fnt_paint.ascent());
		// A full-width (Hangul) glyph is one em wide.
		HANFONT_WIDTH = (int) Math.ceil(size);
		ENGFONT_WIDTH = (int) Math.ceil(fnt_paint.measureText("0"));
	}

	public float getFontSize() {
		return fnt_paint.getTextSize();
	}

	public void setFontColor(int fg, int bg) {
		fgColor = fg;
		bgColor = bg;
	}

	public void setFontFgColor(int rgb) {
		fgColor = rgb;
	}

	public void setFontBgColor(int rgb) {
		bgColor = rgb;
	}

	public int getFontFgColor() {
		return fgColor;
	}

	public int getFontBgColor() {
		return bgColor;
	}

	public float getCharPixelLength(char c) {
		return fnt_paint.measureText(String.valueOf(c));
	}

	public float getStringPixelLength(String s) {
		return fnt_paint.measureText(s);
	}

	// ---- anchors ---------------------------------------------------------------------------

	private static float alignX(float x, float w, int anchor) {
		if ((anchor & RIGHT) != 0)
			return x - w;
		if ((anchor & HCENTER) != 0)
			return x - w / 2;
		return x;
	}

	private static float alignY(float y, float h, int anchor) {
		if ((anchor & BOTTOM) != 0)
			return y - h;
		if ((anchor & VCENTER) != 0)
			return y - h / 2;
		return y;
	}

	/**
	 * Draws s with its anchor point at x, y; vertically the text is a line FNT_HEIGHT high.
	 * @return the width drawn
	 */
	public float drawString(String s, float x, float y, int anchor) {
		float w = fnt_paint.measureText(s);
		x = alignX(x, w, anchor);
		y = alignY(y, FNT_HEIGHT, anchor) - fnt_paint.ascent();
		if (bgColor >= 0) {
			fnt_paint.setStyle(Paint.Style.STROKE);
			fnt_paint.setStrokeWidth(getFontSize() / 8);
			fnt_paint.setColor(bgColor);
			fnt_paint.setAlpha(alpha);
			drawText(s, x, y, fnt_paint);
			fnt_paint.setStyle(Paint.Style.FILL);
		} else if (bgColor != -1) {
			fnt_paint.setColor(0xff000000);
			fnt_paint.setAlpha(alpha / 2);
			drawText(s, x + 1, y + 1, fnt_paint);
		}
		fnt_paint.setColor(fgColor);
		fnt_paint.setAlpha(alpha);
		drawText(s, x, y, fnt_paint);
		return w;
	}

	/** Draws img at its display size (width, height) with its anchor point at x, y. */
	public void drawImage(Image img, float x, float y, int anchor) {
		x = alignX(x, img.width, anchor);
		y = alignY(y, img.height, anchor);
		drawBitmap(img.bmp, null, new RectF(x, y, x + img.width, y + img.height), img_paint);
	}

	/** Draws img inside a circle of ratio times half its smaller side, about its centre. */
	public void drawImageCircle(Image img, float cx, float cy, float ratio, int anchor) {
		float x = alignX(cx, img.width, anchor), y = alignY(cy, img.height, anchor);
		Path circle = new Path();
		circle.addCircle(x + img.width / 2, y + img.height / 2, Math.min(img.width, img.height) / 2 * ratio, Path.Direction.CW);
		super.save();
		super.clipPath(circle);
		drawImage(img, x, y, TOP | LEFT);
		super.restore();
	}

	// ---- shapes ----------------------------------------------------------------------------

	/** Fills the clip with the opaque colour rgb. */
	public void clear(int rgb) {
		drawColor(0xff000000 | rgb);
	}

	/** Replaces the clip's pixels with argb, alpha included. */
	public void clearA(int argb) {
		drawColor(argb, PorterDuff.Mode.SRC);
	}

	public void clearA() {
		clearA(0);
	}

	public void fillRect(float x, float y, float w, float h) {
		drawRect(x, y, x + w, y + h, default_paint);
	}

	public void fillRoundRect(float x, float y, float w, float h) {
		fillRoundRect(x, y, w, h, ROUND, ROUND);
	}

	public void fillRoundRect(float x, float y, float w, float h, float rx, float ry) {
		drawRoundRect(x, y, x + w, y + h, rx, ry, default_paint);
	}

	public void drawRoundRect(float x, float y, float w, float h) {
		drawRoundRect(x, y, w, h, ROUND, ROUND);
	}

	public void drawRoundRect(float x, float y, float w, float h, float rx, float ry) {
		drawRoundRect(x, y, x + w, y + h, rx, ry, line_paint);
	}

	/** Fills a round rect with argb without changing the current colour. */
	public void fillColorRoundRect(float x, float y, float w, float h, int argb) {
		int old = default_paint.getColor();
		default_paint.setColor(argb);
		fillRoundRect(x, y, w, h);
		default_paint.setColor(old);
	}

	/** A title-bar look: a round rect shaded from a lighter rgb at the top to rgb at the bottom. */
	public void fillTitleRect(float x, float y, float w, float h, int rgb) {
		fillShaded(new LinearGradient(0, y, 0, y + h, 0xff000000 | getRGB(50, rgb, 0xffffff), 0xff000000 | rgb,
				Shader.TileMode.CLAMP), new RectF(x, y, x + w, y + h), ROUND);
	}

	/** Fills the rect with a vertical gradient from argbFrom at the top to argbTo at the bottom. */
	public void drawGradientRect(float x, float y, float w, float h, int argbFrom, int argbTo) {
		fillShaded(new LinearGradient(0, y, 0, y + h, argbFrom, argbTo, Shader.TileMode.CLAMP),
				new RectF(x, y, x + w, y + h), 0);
	}

	/** A horizontal band h high, shaded from argbFrom at its top to argbTo at its bottom. */
	public void drawGradientHLine(float x, float y, float w, float h, int argbFrom, int argbTo) {
		drawGradientRect(x, y, w, h, argbFrom, argbTo);
	}

	/** A horizontal line from x to x + w, thickness wide (0: one pixel), shaded from argbFrom to argbTo along it. */
	public void drawGradientVLine(float x, float y, float w, float thickness, int argbFrom, int argbTo) {
		strokeShaded(new LinearGradient(x, 0, x + w, 0, argbFrom, argbTo, Shader.TileMode.CLAMP), thickness, x, y, x + w, y);
	}

	/** Fills the oval with a radial gradient from argbFrom at the centre to argbTo at the edge. */
	public void drawGradientOval(float x, float y, float w, float h, int argbFrom, int argbTo) {
		RectF rc = new RectF(x, y, x + w, y + h);
		default_paint.setShader(new RadialGradient(rc.centerX(), rc.centerY(), Math.max(w, h) / 2, argbFrom, argbTo,
				Shader.TileMode.CLAMP));
		drawOval(rc, default_paint);
		default_paint.setShader(null);
	}

	/**
	 * A flowing underline from x to x + w: bands of rgb that move along it over time. The caller
	 * passes 0 for p4 and p5, and nothing tells what they mean, so they are not used.
	 */
	public void drawHFlow(float x, float y, float w, int p4, int p5, int rgb) {
		float phase = SystemClock.uptimeMillis() % 1000 * w / 1000;
		strokeShaded(new LinearGradient(x + phase, 0, x + phase + w / 4, 0, 0xff000000 | rgb, rgb & 0xffffff,
				Shader.TileMode.MIRROR), line_paint.getStrokeWidth(), x, y, x + w, y);
	}

	private void fillShaded(Shader shader, RectF rc, float round) {
		default_paint.setShader(shader);
		drawRoundRect(rc, round, round, default_paint);
		default_paint.setShader(null);
	}

	private void strokeShaded(Shader shader, float thickness, float x1, float y1, float x2, float y2) {
		float old = line_paint.getStrokeWidth();
		line_paint.setStrokeWidth(thickness);
		line_paint.setShader(shader);
		drawLine(x1, y1, x2, y2, line_paint);
		line_paint.setShader(null);
		line_paint.setStrokeWidth(old);
	}

	public void drawLine(float x1, float y1, float x2, float y2) {
		drawLine(x1, y1, x2, y2, line_paint);
	}

	public void drawDotLine(float x1, float y1, float x2, float y2) {
		line_paint.setPathEffect(new DashPathEffect(new float[] { 2, 2 }, 0));
		drawLine(x1, y1, x2, y2, line_paint);
		line_paint.setPathEffect(null);
	}

	/** Outlines the circle of radius r about cx, cy. */
	public void drawArc(float cx, float cy, float r) {
		drawCircle(cx, cy, r, line_paint);
	}

	/** Fills the circle of radius r about cx, cy. */
	public void fillArc(float cx, float cy, float r) {
		drawCircle(cx, cy, r, default_paint);
	}

	/** Blurs what is already drawn in the rect (draw the content first). */
	public void drawBlurRect(float x, float y, float w, float h) {
		Rect rc = new Rect(Math.round(x / rX - orgX), Math.round(y / rY - orgY), Math.round((x + w) / rX - orgX),
				Math.round((y + h) / rY - orgY));
		if (!rc.intersect(0, 0, _bmp.getWidth(), _bmp.getHeight()))
			return;
		// Shrinking to an eighth and stretching back with filtering smears each pixel over its neighbours.
		Bitmap part = Bitmap.createBitmap(_bmp, rc.left, rc.top, rc.width(), rc.height());
		Bitmap small = Bitmap.createScaledBitmap(part, Math.max(1, rc.width() / 8), Math.max(1, rc.height() / 8), true);
		super.save();
		setMatrix(null);
		drawBitmap(small, null, rc, img_paint);
		super.restore();
	}
}

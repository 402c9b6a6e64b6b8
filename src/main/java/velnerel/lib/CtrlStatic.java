package velnerel.lib;

/**
 * An image at the left with a text of one or more lines beside it in rgbFont.
 */
public class CtrlStatic extends CtrlBase {
	public int rgbFont = 0xffffff;

	public CtrlStatic(Image img, String text) {
		imgBackground = img;
		strTitle = text;
	}

	@Override
	public void OnPaint(Graphics g) {
		float left = 0;
		if (imgBackground != null) {
			imgBackground.ensureSize(height, height);
			g.drawImage(imgBackground, height / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
			left = height;
		}
		if (strTitle == null)
			return;
		g.setFontSize(defkey.FONT_SIZE);
		g.setFontColor(rgbFont, -1);
		String[] lines = strTitle.split("\n");
		float y = (height - lines.length * g.FNT_HEIGHT) / 2;
		for (String s : lines) {
			g.drawString(s, left + 4, y, Graphics.LEFT | Graphics.TOP);
			y += g.FNT_HEIGHT;
		}
	}
}

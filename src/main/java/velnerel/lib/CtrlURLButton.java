package velnerel.lib;

/**
 * A menu item or link inside a rich text. A link (strURL set) is handed to the
 * InternalLinkHandler when one is registered, and otherwise opened through GameView.goURL.
 */
public class CtrlURLButton extends CtrlButton {
	public interface InternalLinkHandler {
		void onLinkClicked(String strURL);
	}

	String strURL;
	InternalLinkHandler linkHandler;

	void registerInternalLinkHandler(InternalLinkHandler h) {
		linkHandler = h;
	}

	@Override
	public boolean OnEmbededDraw(Graphics g, float x, float y) {
		// An item whose width the text does not give (&m) takes the width of its title.
		if (width == 0 && strTitle != null) {
			width = g.getStringPixelLength(strTitle) + 8;
			invalidate();
		}
		return super.OnEmbededDraw(g, x, y);
	}

	@Override
	boolean click() {
		if (strURL == null)
			return super.click();
		if (linkHandler != null)
			linkHandler.onLinkClicked(strURL);
		else
			GameView.goURL(strURL);
		return true;
	}
}

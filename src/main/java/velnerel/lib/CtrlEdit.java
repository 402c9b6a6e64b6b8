/*
 * A tap inside the field hands GameView.showKeyboard a ResultReceiver, and the field changes only
 * when that answer arrives.
 */
package velnerel.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * A text field. A tap asks for the text through GameView.showKeyboard; the answer, cut to the
 * maximum length, becomes strTitle.
 */
public class CtrlEdit extends CtrlBase {
	int nMaxLength;
	boolean bFrame;
	boolean bShadow = true;
	float fFontSize = defkey.FONT_SIZE;

	CtrlEdit(String initText, int maxLen, boolean bFrame) {
		strTitle = initText;
		nMaxLength = maxLen;
		this.bFrame = bFrame;
	}

	void setFontSize(int size) {
		fFontSize = size;
		invalidate();
	}

	@Override
	public void OnPaint(Graphics g) {
		if (bFrame) {
			g.setColor(0x808080);
			g.drawRoundRect(0, 0, width - 1, height - 1);
		}
		// Without text only the frame is drawn.
		if (strTitle == null)
			return;
		g.setFontSize(fFontSize);
		// The shadow is the same string in black, one pixel right and down, drawn under the white
		// text.
		if (bShadow) {
			g.setFontColor(0, -1);
			g.drawString(strTitle, 5, height / 2 + 1, Graphics.LEFT | Graphics.VCENTER);
		}
		g.setFontColor(0xffffff, -1);
		g.drawString(strTitle, 4, height / 2, Graphics.LEFT | Graphics.VCENTER);
	}

	@Override
	protected boolean pointerPressed(int x, int y) {
		if (!inRect(x, y))
			return false;
		GameView.showKeyboard(new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle data) {
				// A cancelled entry leaves the text as it was.
				if (resultCode != Activity.RESULT_OK)
					return;
				String s = data.getString("text");
				// With nMaxLength 8, "abcdefghij" becomes "abcdefgh"; shorter answers are kept
				// whole.
				strTitle = s.length() > nMaxLength ? s.substring(0, nMaxLength) : s;
				invalidate();
			}
		});
		return true;
	}
}

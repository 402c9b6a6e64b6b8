/*
 * Builds a dialog from a rich text message, an optional edit field and OK or Cancel buttons, added
 * as children in that order. getActualHeight and recalcLayout rely on that order, treating the
 * first child as the message, the next as the edit when one exists, and the rest as buttons along
 * the bottom. Button clicks call OnOK and OnCancel, which return false here and can be overridden.
 * getInputString reads back the edit text.
 */
package velnerel.lib;

/**
 * Message dialog with an optional text input and OK / Cancel buttons.
 */

public class CtrlMessageDlg extends CtrlBase {
	/**
	 * These are bit flags; BTN_OKCANCEL sets both bits, so both buttons are added.
	 */
	static final int	BTN_OK		= 1;
	static final int	BTN_CANCEL	= 2;
	static final int	BTN_OKCANCEL = 3;

	CtrlEdit edit;
	CtrlRichTextBox msg;
	
	public CtrlMessageDlg(String szMessage, int buttons)
	{
		addMsg(szMessage);
		addButtons(buttons);
	}

	public CtrlMessageDlg(String szMessage, String title, int maxLen, int buttons)
	{
		addMsg(szMessage);
		addInput(title, maxLen);
		addButtons(buttons);
	}

	
	private void addMsg(String szMessage)
	{
		msg = new CtrlRichTextBox(true, 310);
		msg.setText(szMessage);
		msg.setDefaultColor(0xff942b, 0x000000);
		
		addChild(msg);
	}

	private void addInput(String initText, int maxLen)
	{
		edit = new CtrlEdit(initText, maxLen, true);
		edit.setFontSize(12);
		edit.bShadow = false;
		addChild(edit);
	}

	private void addButtons(int btnArg)
	{
		if ((btnArg & BTN_OK) == BTN_OK)
		{
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon", 20), GameView.getString(android.R.string.ok), false)
				.registerClickHandler(new CtrlButton.ClickHandler()
				{
					@Override
					public boolean onClick(CtrlBase ctrl) 
					{
						return OnOK();
					}
				}))
				.setID(BTN_OK);
		}

		if ((btnArg & BTN_CANCEL) == BTN_CANCEL)
		{
			addChild(new CtrlButton(png.loadImageAsDrawable("imgCommon", 21), GameView.getString(android.R.string.cancel), false)
				.registerClickHandler(new CtrlButton.ClickHandler()
				{
					@Override
					public boolean onClick(CtrlBase ctrl) 
					{
						return OnCancel();
					}
				}))
				.setID(BTN_CANCEL);
		}
	}

	public String getInputString()
	{
		// A missing or empty input gives null, not an empty string.
		if (edit != null && edit.strTitle != null && edit.strTitle.length() != 0)
			return edit.strTitle;
		
		return null;
	}
	
	@Override
	public float getActualHeight()
	{
		// Adds 8 px of top margin, the message height plus 16, 32 px for an edit field, and 34 px
		// for the button row when any child remains after the message and edit.
		int y = 8;
		int left = countChild();
		
		y += 16 + (int)msg.getActualHeight();
		
		if (edit != null)
		{
			y += 32;
			left -= 2;
		}
		else
		{
			left--;
		}
		
		if (left > 0)
			y += 34;
		
		return y;
	}
	
	@Override
	public void recalcLayout()
	{
		final int length = countChild();
		int		childStart = 1;
		int		y = 4;

		msg.setBounds(4, 4, width-8, 16 + msg.getActualHeight());
		
		y += msg.height;
		if (edit != null) 
		{
			edit.setBounds(4, 4 + y, width - 8, 24);
			childStart++;
		}
		
		int left = length - childStart;
		if (left > 0)
		{
			float left_width = width - 6;
			int x = 0;
			// Buttons split the width evenly; with width 206 and two buttons each gets 100 px,
			// placed at x 3 and 103, 99 px wide, and 30 px high at 34 px above the bottom.
			float buttonWidth = left_width / left;
			for (int i = childStart; i < length; i++)
			{
				CtrlBase child = getChildByIndex(i);
				if (child != null)
				{
					child.setBounds(3 + x, height - 4 - 30, buttonWidth-1, 30);
					x += buttonWidth;
				}
			}
		}
		
		super.recalcLayout();
	}
	
	public void OnPaint(Graphics g) 
	{
		g.setColor(0);
		g.fillRoundRect(1, 1, width-3, height - 3, 5, 5);
		g.setColor(0xff942b);
		g.drawRoundRect(1, 1, width-3, height - 3, 5, 5);
	}
	
	public boolean OnCancel() {
		return false;
	}

	public boolean OnOK() {
		return false;
	}
}

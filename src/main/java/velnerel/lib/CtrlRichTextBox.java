/*
 * Renders a scrollable rich-text box whose content is one scene of an MSTextFile, with inline
 * commands written between '&' characters. setScene loads the scene, counts its lines (wrapping
 * them to the width when bAutoLineFeed is set), sizes the scrollbar and calls countMenu to create
 * one CtrlURLButton child for each button command. OnPaint then calls _paint, which walks the
 * scene line by line from _FilePos, runs each command and places those buttons and any embedded
 * controls. txt.nFilePos is shared with the text file and is moved by several methods, so each one
 * sets it back to _FilePos or to the position it needs before reading. The static helpers parse
 * command numbers, fill % placeholders and draw colored, boxed, squeezed or scrolling strings.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.text.TextPaint;

import java.util.Calendar;

public class CtrlRichTextBox extends CtrlBase {
	/**
	 * Scene index last given to setScene; setFontSize reloads this scene so the text is wrapped
	 * again at the new size.
	 */
	int nScene;
	/**
	 * Character offset in txt's buffer where the current scene begins; _paint and countMenu start
	 * scanning here, and setScene puts txt.nFilePos back to it after measuring.
	 */
	int _FilePos;
	/**
	 * Line count after wrapping; it sets the scroll range and feeds getActualHeight and
	 * AutoExpandHeight.
	 */
	public int nTotalLine;
	MSTextFile txt;
	/**
	 * When true, setScene wraps the text to the control width, so width must already be positive.
	 */
	boolean bAutoLineFeed;
	boolean bMenuRotate = true;
	boolean bPageScroll = true;
	public boolean bAnyKeyAsFire = false;
	/**
	 * OnPaint switches the Graphics font to this size while painting and restores the previous
	 * size afterwards.
	 */
	public int nFntSize = defkey.FONT_SIZE;

	/**
	 * Holds the nDefaultKey of the last clicked menu button, set by eventHandler.
	 */
	public int nCurrentKey = 0;
	/**
	 * Fill color for the whole box, used by _paint only while nBGColor is zero or more.
	 */
	public int rgbBackground = 0xff000000;
	private Paint fnt_paint = null;
    /**
     * Background image from the &R command; it is loaded once and cleared by setScene, so each new
     * scene can load its own.
     */
    private Image imgZero=null;
    /**
     * When true, &g, &G and &Z images are drawn even when their box lies wholly above the visible
     * area.
     */
    public boolean bForceFullDraw=false;

	/**
	 * Menu buttons (&m, &M, &a, &A, &P) get id BTN_ID+n in the order they appear; countMenu
	 * assigns the ids and _paint finds them again with a counter that advances in the same order.
	 */
	public static final int BTN_ID = 0x01000000;		// 이 값을 기준으로 번호가 이어진다.
	/**
	 * URL buttons (&") use this base with their own counter, kept apart from the menu counter.
	 */
	public static final int BTN_URL_ID = 0x01800000;	// 이 값을 기준으로 번호가 이어진다.
	/**
	 * The &X<n>& command looks up the child whose id is CTRL_ID+n.
	 */
	public static final int CTRL_ID = 0x02000000;		// 이 값을 기준으로 번호가 이어진다.

	/**
	 * Values chosen with &i: FR_CENTER fits the image with ensureSize, FR_FILL with
	 * ensureFillSize, and VR_FILL stretches it with forceSize.
	 */
	public static final int FR_CENTER = 0;
	public static final int FR_FILL = 1;
	public static final int VR_FILL = 2;

	/**
	 * Its scroll position, negated, becomes the y of the first line in OnPaint, so lines scrolled
	 * above the top get negative y.
	 */
	public CtrlScrollBar scroll = new CtrlScrollBar(true, 0xff942b);
	/**
	 * Default colors passed to setFontColor at the start of every paint; a negative nBGColor skips
	 * the background fill in _paint.
	 */
	int nFGColor = 0xffffff;
	int nBGColor = 0x00000000;

	/**
	 * Static, so setFontSize on any instance changes it for every instance; it equals font size +
	 * 3, for example 16 gives 19.
	 */
	public static int LINE_HEIGHT=13;
	public int nLinePerPage;

	/**
	 * Passes the button's index rather than its full id: a click on child BTN_ID+2 calls
	 * OnSelChange(2).
	 */
	CtrlButton.ClickHandler eventHandler = new CtrlButton.ClickHandler() {
		public boolean onClick(CtrlBase me) {
			nCurrentKey = ((CtrlButton)me).nDefaultKey;
			return OnSelChange(me.id-BTN_ID);
		}
	};

	/**
	 * Registered on each URL button when countMenu creates it, so it must be set before setScene
	 * for that scene's links to use it.
	 */
	public CtrlURLButton.InternalLinkHandler onPathClicked = null;


	int nLastSelect=0;
	/**
	 * Highest menu index created by countMenu, -1 when there are none; hideMenus walks 0 through
	 * this value, and nMaxURL works the same way for links.
	 */
	int nMaxMenu=-1;
	int nMaxURL=-1;
	/**
	 * Keeps onScroll to at most one call per press and drag; pointerPressed resets it.
	 */
	boolean bScrollTriggered=false;
	public ScrollHandler onScroll=null;

	/**
	 * Palette used by &F and &B: a parameter from 0 to 15 picks an entry, and values above 15
	 * restore the color in use when the paint began.
	 */
	public static final int[] registerdColor = {
		/*00*/ 0x00000000,
		/*01*/ 0x00007f,
		/*02*/ 0x007f00,
		/*03*/ 0x7f0000,
		/*04*/ 0xff8000,
		/*05*/ 0x007f7f,
		/*06*/ 0x7f007f,
		/*07*/ 0x292e32,
		/*08*/ 0xa0a0a0,
		/*09*/ 0x0000ff,
		/*10*/ 0x2aba60,
		/*11*/ 0xff0000,
		/*12*/ 0xffff00,
		/*13*/ 0x00a0f3,
		/*14*/ 0xff00ff,
		/*15*/ 0xffffff
	};

	/**
	 * drawBoxedMsg may break a line before any of these opening characters.
	 */
	static final String strPreDelimeter=	"“([{" ;
	/**
	 * drawBoxedMsg may break after any of these, unless the next character is one of
	 * strPostInvalid, so closing marks are not pushed onto the next line.
	 */
	static final String strPostDelimeter=	" ;.,)]}”";
	static final String strPostInvalid=		")]}”";

	/**
	 * Returns this so registration can be chained after construction.
	 */
	public CtrlRichTextBox registerScrollHandler(ScrollHandler evh){
		onScroll=evh;
		return this;
	}

	/**
	 * pointerDragged calls on(0) once per drag, when the scrollbar reports a scrolled position of
	 * 1.
	 */
	public interface ScrollHandler {
		void on(int nPos);
	}

	/**
	 * Creates no text file, so setFontSize skips the scene reload; setNewText must supply txt
	 * before the box is painted.
	 */
	public CtrlRichTextBox() {
		addChild(scroll);
        setFontSize(defkey.FONT_SIZE);
		bAutoLineFeed = true;
	}

	/**
	 * nLinePerPage is set after setBounds, so it uses the new height and the current static
	 * LINE_HEIGHT.
	 */
	public CtrlRichTextBox(int x, int y, int width, int height, boolean bAutoLineFeed) {
		addChild(scroll);
        setFontSize(defkey.FONT_SIZE);
		txt = new MSTextFile();
		txt.create();

		this.bAutoLineFeed = bAutoLineFeed;
		setBounds(x, y, width, height);

		nLinePerPage = height/LINE_HEIGHT;
	}
	/**
	 * setNewText runs setScene at once, so with bAutoLineFeed on the width given here must be
	 * positive or setScene throws.
	 */
	public CtrlRichTextBox(MSTextFile _txt,int nScene,int x,int y,int width,int height,boolean bAutoLineFeed){
		addChild(scroll);
        setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		setBounds(x, y, width, height);
		setNewText(_txt,nScene);
	}
	public CtrlRichTextBox(boolean bAutoLineFeed) {
		addChild(scroll);
        setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new MSTextFile();
		txt.create();
	}
	/**
	 * Sets width directly, so an auto-wrapping box can take text before setBounds is called.
	 */
	public CtrlRichTextBox(boolean bAutoLineFeed,int w) {
		addChild(scroll);
        setFontSize(defkey.FONT_SIZE);
		this.bAutoLineFeed = bAutoLineFeed;
		txt = new MSTextFile();
		txt.create();
        width=w;
	}
	/**
	 * The TextPaint is made once and reused; doAutoLineFeed measures with it, so wrapping follows
	 * this size. Example: size 16 gives LINE_HEIGHT 19, and a height of 190 gives nLinePerPage 10.
	 * While txt is still null, as in the constructors, nothing is reloaded.
	 */
	public CtrlRichTextBox setFontSize(int nFntSize){
		this.nFntSize = nFntSize;
		if(fnt_paint ==null) fnt_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fnt_paint.setStyle(Paint.Style.FILL);
        fnt_paint.setSubpixelText(true);
        fnt_paint.setTextSize(nFntSize);
        fnt_paint.setStrokeWidth(1.0f);

		LINE_HEIGHT = nFntSize+3;
		nLinePerPage = (int)Math.ceil(height/LINE_HEIGHT);

		// Line breaks depend on the font size, so the scene is read and wrapped again and the
		// layout recalculated.
		if(txt != null) {
			setScene(nScene, true);
			recalcLayout();
		}
		return this;
	}
	public CtrlRichTextBox setDefaultColor(int nFGColor, int nBGColor){
		this.nFGColor = nFGColor;
		this.nBGColor = nBGColor;
		return this;
	}
	/**
	 * Lines per page are taken from the new height before the parent stores the bounds and the
	 * layout is recalculated.
	 */
	@Override
	public CtrlBase setBounds(float x, float y, float width, float height) {
            nLinePerPage = (int)(height/LINE_HEIGHT);

			super.setBounds(x, y, width, height);
			recalcLayout();
		return this;
	}
	/**
	 * Height of the whole content in pixels, for example 30 lines × 19 = 570.
	 */
	public float getActualHeight(){
		return nTotalLine*LINE_HEIGHT;
	}

    /**
     * Grows the box to fit every line plus 4 pixels, so the scrollbar range equals the view and no
     * scrolling is needed; 5 lines at 19 pixels give a height of 99.
     */
    public void AutoExpandHeight(){
        height = nTotalLine*LINE_HEIGHT+4;
        nLinePerPage = (int)Math.ceil(height/LINE_HEIGHT);
        scroll.height = height;
        scroll.setScrollInfo(height, height, LINE_HEIGHT);
    }

	public void setNewText(MSTextFile _txt,int nScene){
		txt = _txt;
		setScene(nScene,true);
	}

	/**
	 * Also resets the selection to the first menu entry.
	 */
	public void return2Top() {
		scroll.AutoScrollTo(0);
		nSelect = 0;
	}

	public void move2End() {
		scroll.AutoScrollTo(nTotalLine*LINE_HEIGHT);
	}

	/**
	 * With bNewData false the scene is not read again, which setNewText with arguments relies on
	 * after it rewrites the text. doAutoLineFeed can move txt.nFilePos, so it is set back to
	 * _FilePos afterwards. Scene -1, used by addString, keeps the current scroll position; every
	 * other scene starts at the top. imgZero is cleared and countMenu rebuilds the buttons for the
	 * new text.
	 */
	public synchronized void setScene(int nScene,boolean bNewData){
		this.nScene = nScene;

		if(bNewData)txt.readScene(nScene);
		_FilePos = txt.nFilePos;
		nTotalLine = txt.countLine(txt.nFilePos);

		if(bAutoLineFeed) {
			if(width<=0)
				throw new RuntimeException("CtrlRichTextBox's width must be set before setText.");
			nTotalLine = txt.doAutoLineFeed(fnt_paint, (int)width, LINE_HEIGHT, (int)height, true, true);
		}
		txt.nFilePos = _FilePos;
		scroll.setScrollInfo(height, nTotalLine*LINE_HEIGHT,  LINE_HEIGHT);
		if(nScene!=-1) scroll.setScrollPos(0);
		nSelect = 0;
        scroll.next=null;
        imgZero=null;

		countMenu();

        invalidate();
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(txt.readWholeSceneText());
		int idx;
		while((idx = sb.indexOf("&")) >= 0){
			sb.delete(idx, sb.indexOf("&", idx+1)+1);
		}
		return sb.toString();
	}

	/**
	 * Reads the raw scene text, fills its % placeholders with makeString, writes the result over
	 * the range p1..p2 of the buffer, then calls setScene without reading again so the filled text
	 * is what gets measured and shown.
	 */
	public synchronized void setNewText(MSTextFile _txt,int nScene,int[] aArg,String[] strArg){
		txt = _txt;
		txt.readScene(nScene);
		int p1 = _FilePos = txt.nFilePos;
		String strOldString = txt.readWholeSceneText();
		int p2 = txt.nFilePos;
		String strReplace = makeString(strOldString,aArg,strArg);
		txt.replace(strReplace, p1, p2);
		txt.nFilePos = p1;
		setScene(nScene,false);
	}
	/**
	 * Moves the file position to the end of the buffer before the two-argument addString hands the
	 * text to txt.setText.
	 */
	public void addString(String strAddString){
		synchronized (this) {
			txt.nFilePos = txt.nTotalChar;
			addString(strAddString,0);
		}
	}
	@Override
	public CtrlBase setText(String s) {
		clear();
		addString(s,0);
		return this;
	}

	/**
	 * 문자열을 추가한다.
	 * @param strNewText 추가할 문자열
	 * @param nLine 이 파라미터가 0보다 크면 유지할 줄 수이다.
	 */
	public synchronized void addString(String strNewText,int nLine) {
		txt.setText(strNewText,true);
		if (nLine > 0) {
			int nl = txt.countLine(0);
			if (nl > nLine) txt.removeLine(nl - nLine);
		}
		setScene(-1, true);
	}
	/**
	 * Only empties the text and the start offset; the layout is rebuilt when text is next added.
	 */
	public void clear() {
		txt.clear();
		_FilePos=0;
	}

	/**
	 * Escapes '<' and '>' as "&,&" and "&.&", which _paint draws back as the original characters;
	 * "a<b" becomes "a&,&b".
	 */
	public static String makeSafeString(String src) {
		String dst = "";
		int len = src.length();
		char c;
		for(int i=0; i<len; i++){
			c = src.charAt(i);
			switch(c){
			case '<':
				dst += "&,&";
				break;
			case '>':
				dst += "&.&";
				break;
			default:
				dst += c;
			}
		}
		return dst;
	}

	/**
	 * Placeholders: "%%" gives '%', "%d<n>%" gives aArg[n], "%s<n>%" gives strArg[n] and "%T"
	 * gives the current time. "%E<x><y>%" picks x when the previous output character has a final
	 * consonant and y otherwise. A missing or null argument adds nothing; for example "%d1%" with
	 * aArg {5,7} gives "7".
	 */
	public static String makeString(String src,int[] aArg,String[] strArg) {
		String dst = "";
		int len = src.length();
		char c, spec;
		for(int i=0; i<len; i++){
			c = src.charAt(i);
			if(c != '%'){
				dst+=c;
				continue;
			}
			spec = src.charAt(++i);
			switch(spec){
			case '%':
				dst+="%";
				break;
			case 'd':
				int iArg=0;
				try{
					// The index is read up to the closing '%' (37); the scan then resumes past it.
					iArg = pickNumber(src.substring(0, src.indexOf(37, i+1)), i+1);
				}catch(RuntimeException e){}

				if(aArg != null && aArg.length > iArg)
					dst += aArg[iArg];
				i=src.indexOf(37, i+1);
				break;
			case 's':
				iArg=0;
				try{
					iArg = pickNumber(src.substring(0, src.indexOf(37, i+1)), i+1);
				}catch(RuntimeException e){}

				if(strArg != null && strArg.length > iArg && strArg[iArg]!=null){
					dst += strArg[iArg];
				}
				i=src.indexOf(37, i+1);
				break;
			case 'T':
				Calendar cal = Calendar.getInstance();
				// HOUR runs from 0 to 11, so 15:07 prints as "PM 03:07" and noon prints as "PM
				// 00:..".
				dst+=(cal.get(cal.AM_PM)==0 ? "AM" : "PM")+" ";
				dst+=(cal.get(cal.HOUR) < 10 ? "0" : "")+cal.get(cal.HOUR);
				dst+=":";
				dst+=(cal.get(cal.MINUTE) < 10 ? "0" : "")+cal.get(cal.MINUTE);
				i=src.indexOf(37, i+1);
				break;
			case 'E':
				// 앞 글자의 받침 유무에 따라 뒤의 글자 중 하나를 고른다.
				char front = dst.charAt(dst.length()-1);
				// A Hangul syllable's offset from U+AC00 modulo 28 is its final-consonant index:
				// '가' gives 0 and takes the second choice, '각' gives 1 and takes the first.
				if(((front - 0xac00) %28)>0) {
					dst+=src.charAt(i+1);
				}
				else {
					char d = src.charAt(i+2);
					if(d!='%')dst+=d;
				}
				i=src.indexOf(37, i+1);
				break;
			// An unknown spec keeps the '%' and steps back, so the spec character is read again as
			// plain text.
			default:
				dst+="%";
				i--;
			}
		}
		return dst;
	}

	/**
	 * Reads from idx until a '&' or the end of the string; digits build the value and other
	 * characters are skipped. A '-' seen while the value is still 0 makes the result negative.
	 * "12&" gives 12, "-5&" gives -5 and "1a2&" gives 12.
	 */
	public static int pickNumber(String src, int idx){
		int dst = 0;
		char c;
		int multiple=1;
		try{
			loop: while(true){
				c = src.charAt(idx++);
				switch(c){
				case '-':
					if(dst==0)multiple=-1;
					break;
				case '0':case '1':case '2':case '3':case '4':
				case '5':case '6':case '7':case '8':case '9':
					dst = dst*10+(c-'0');
					break;
				case '&':
					break loop;
				}
			}
		}catch(IndexOutOfBoundsException e){}
		return dst*multiple;
	}
	/**
	 * Same rules as the String version, applied directly to a text buffer.
	 */
	public static int pickNumber(StringBuffer sb, int idx){
		int dst = 0;
		char c;
		int multiple=1;
		try{
			loop: while(true){
				c = sb.charAt(idx++);
				switch(c){
				case '-':
					if(dst==0)multiple=-1;
					break;
				case '0':case '1':case '2':case '3':case '4':
				case '5':case '6':case '7':case '8':case '9':
					dst = dst*10+(c-'0');
					break;
				case '&':
					break loop;
				}
			}
		}catch(IndexOutOfBoundsException e){}
		return dst*multiple;
	}
	/**
	 * Parses hex digits up to the next '&', so "ff8000&" gives 0xff8000. With no '&' the substring
	 * fails and 0 is returned; text that is not hex throws NumberFormatException to the caller.
	 */
	public static int pickHexNumber(String src, int idx){
		int dst = 0;
		try{
			dst = Integer.parseInt(src.substring(idx,src.indexOf('&', idx)),16);
		}catch(IndexOutOfBoundsException e){}
		return dst;
	}
	/**
	 * Returns the trimmed text from idx up to the next '&', newline or end of string; an idx at or
	 * past the end throws.
	 */
	public static String pickString(String src, int idx){
		int len = src.length();
		int p;
		char c;
		p=idx;
		loop: while(true){
			c = src.charAt(p);
			switch(c){
			case '&':
			case '\n':
				break loop;
			}
			if(++p>=len) break;
		}
		return src.substring(idx,p).trim();
	}

	/**
	 * Measures only up to the first '&', '<' or newline, using the shared game canvas; URL buttons
	 * without a width use it for their size.
	 */
	float _getPixelWidth(String text){
		int l=0;
		for(;l<text.length();l++){
			char c=text.charAt(l);
			if(c=='&')
				break;
			if(c=='<')
				break;
			if(c=='\n')
				break;
		}
		return GameView.mGameCanvas.getStringPixelLength(text.substring(0,l));
	}

	public static float getLinePixelWidth(String text,int fpos,boolean bHidden){
		return getLinePixelWidth(GameView.mGameCanvas,text,fpos,text.length(),bHidden);
	}
	// bHidden이 true이면 명령어 안에서 시작한 것으로 보고 다음 '&'까지는 세지 않는다.
	public static float getLinePixelWidth(Graphics g,String text,int fpos,int msg_len,boolean bHidden){
		float maxlen=0,len=0;
		if(text==null) return 0f;
		int p=fpos;
		char c;
		if(msg_len == -1) msg_len = text.length();
		float clipWidth = g.getClipBounds().width();
		float maxWidth=99999;
		loop: for(;p<msg_len;p++){
			c = text.charAt(p);
			if(c=='&'){
				bHidden=!bHidden;
				if(!bHidden) continue;
				// Before each command the running width is raised to at least maxlen, so the width
				// reserved by a &" command is counted.
				len=Math.max(len, maxlen);
				switch(text.charAt(p+1)){
				case '"':
					p=text.indexOf(34,p+2);
					// p moves to the URL's closing quote; the width percent after it becomes both
					// the cap and a floor for the result.
					maxWidth=maxlen=pickNumber(text,p+1)*clipWidth/100+len;
					continue loop;
				case '#':
					return len+pickNumber(text,p+2)*clipWidth/100;
				case '&':
				case ',':
				case '.':
					len += g.getCharPixelLength(c);
					break;
				case '=':
					try {
						maxWidth=pickNumber(text,p+2)*clipWidth/100+len;
						// continue skips the reset at the end of this branch, so the &= cap still
						// applies to the text that follows.
						continue loop;
					} catch(RuntimeException e){}
					break;
				case 'C':
				case 'c':
				case 'e':
				case 'S':
				case 'T':
				case 't':
					break loop;
				case 'I':
					len += g.getFontSize()*1.5f;
					break;
				case '|':
					len+=2;
					break;
				case 's':
					try { len += pickNumber(text,p+2); } catch(RuntimeException e){}
					break;
				}
				// Any other command lifts the cap, so it only covers text up to the next command.
				maxWidth=99999;
			}else if(!bHidden){
				if(c=='\n') break loop;
				len = Math.min(maxWidth, len+g.getCharPixelLength(c));
			}
		}
		return Math.max(len, maxlen);
	}

	/**
	 * A selected bar is filled with the highlight color and an unselected one with 0, inset by 2
	 * pixels horizontally and 1 vertically, then outlined.
	 */
	public static void drawiBar(Graphics dc, int x, int y, int width, int height, boolean bSelect){
		int bgcolor;
		if(bSelect) bgcolor=0x292e32;
		else	bgcolor=0;
		dc.fillTitleRect(x+2, y+1, width-4, height-2, bgcolor);
		dc.setColor(0);
		dc.drawRoundRect(x+1, y+1, width-2, height-2);
		dc.setColor(bgcolor);
	}

	/**
	 * Text wider than the box slides left by 1 pixel every 20 ms over a cycle of text width plus
	 * box width. For width 300 in a box of 100, the cycle is 8000 ms, and at 2000 ms the text
	 * starts at x. Returns true while it scrolls so the caller can keep repainting.
	 */
	public static boolean drawScrollString(Graphics dc, String text, float x, float y, float width){
		float tw = dc.getStringPixelLength(text);
		dc.reserveClip();
		dc.clipRect(x, y, width, dc.getFontSize()+3);
		if(tw > width){
			dc.drawString(text, x+width-System.currentTimeMillis()%((int)(tw+width)*20)/20, y, 20);
		}else{
			dc.drawString(text,x,y,20);
		}
		dc.recoverClip();
		return tw > width;
	}

	/**
	 * Text up to twice the box width is drawn in a font shrunk to fit, so width 80 for text 100
	 * wide turns size 16 into 12.8. Wider text is drawn at half size and wrapped with
	 * drawBoxedMsg. The font size is always restored, and the width used is returned.
	 */
	public static float drawFixedString(Graphics dc, String text, float x, float y, float width){
		float tw = dc.getStringPixelLength(text);
		if(tw > width){
			float prevs = dc.getFontSize();
			float ratio = width/tw;
			if(ratio > 0.5f){
				dc.setFontSize(prevs * width / tw);
				dc.drawString(text, x, y, 6);
			}else{
				dc.setFontSize(prevs * 0.5f);
				drawBoxedMsg(dc, text, x, y-LINE_HEIGHT/2, width , false);
			}
			dc.setFontSize(prevs);
		}else{
			dc.drawString(text, x, y, 6);
		}
		return tw > width ? width : tw;
	}

	/**
	 * Draws msg wrapped to max_width, with '\\' marking forced breaks, and returns the total
	 * height used, one FNT_HEIGHT+3 per line.
	 */
	public static int drawBoxedMsg(Graphics dc, String msg, float dx, float dy, float max_width, boolean bCenter){
		if(msg == null || msg.isEmpty()) return 0;
		int p0=0;
		int cp=0;
		int ofs=0;
		while(true){
			// The search starts at p0+1 so a backslash left at the start of a segment by the
			// previous break is not found again; the replace below removes it from the drawn text.
			int p1=msg.indexOf('\\',p0+1);
			if(p1 == -1) p1 = msg.length();
			float x=0;
			int hyphen=0;
			int p=p0;
			for(;p<p1;p++){
				char c = msg.charAt(p);
				if(strPostDelimeter.indexOf(c) >= 0){
					if(p>=p1-1 || strPostInvalid.indexOf(msg.charAt(p+1)) < 0)
						cp=p+1;
				}
				if(strPreDelimeter.indexOf(c) >= 0)
					cp=p;
				// On overflow the last character is dropped. If a break point was seen within
				// 0.3*max_width/ENGFONT_WIDTH characters (3.75 for 100 and 8) the line breaks
				// there; otherwise it breaks here with a '-' appended.
				if((x+=dc.getCharPixelLength(c))>=max_width){
					p--;
					if(cp>0){ // 자를 위치가 지정되었으면
						if(p-cp<0.3f*max_width/dc.ENGFONT_WIDTH) // 자를 위치가 가까우면
							p=cp;   // 그 위치에서 개행한다.
						else // 멀다면
							hyphen='-'; // -부호를 붙여 개행한다.
					}
					cp=0;
					break;
				}
			}
            if(bCenter)
			dc.drawString((msg.substring(p0,p).trim()+(char)hyphen).replace("\\",""),max_width/2+dx,ofs+dy,17);
            else
			dc.drawString((msg.substring(p0,p).trim()+(char)hyphen).replace("\\",""),dx,ofs+dy,20);

			ofs += dc.FNT_HEIGHT+3 ;
			// A segment that ends at a backslash continues from that backslash, which is trimmed
			// away when the next line is drawn.
			if(p>=msg.length()) return ofs;
			p0=p;
		}
	}

	public static float drawColorString(Graphics dc,String msg,float dx,float dy,int nAnchor){
		float dw=0;
		if(msg==null||msg.length()==0) return 0;
		int iDefaultColor = dc.getFontFgColor(), iDefaultBgColor = dc.getFontBgColor();
		float fDefaultSize = dc.getFontSize();
		float width = getLinePixelWidth(dc,msg,0,-1,false);
		if((nAnchor&Graphics.RIGHT)==Graphics.RIGHT) dx-=width;
		else
		if((nAnchor&Graphics.HCENTER)==Graphics.HCENTER) dx-=width/2;
		if((nAnchor&Graphics.BOTTOM)==Graphics.BOTTOM) dy-=dc.FNT_HEIGHT;
		else
		if((nAnchor&Graphics.VCENTER)==Graphics.VCENTER) dy-=dc.FNT_HEIGHT/2;
		int s=0,p=0;
		loop: while(true){
			if((p=msg.indexOf('&',s))==-1){
				if(s==0)
					dw+=dc.drawString(msg,dx+dw,dy,148);
				else
					dw+=dc.drawString(msg.substring(s),dx+dw,dy,148);
				break loop;
			}
			if(p>0){
				dw+=dc.drawString(msg.substring(s,p),dx+dw,dy,148);
			}
			switch(msg.charAt(p+1)){
			case 'F':{// 글자색 설정 - Register mode
				int iColor = 0;
				try{
					iColor = pickNumber(msg,p+2);
				}catch(RuntimeException e){}
				// Values above 15 restore the color saved on entry.
				if(iColor > 15) dc.setFontFgColor(iDefaultColor);
				// A negative value sets the font size in percent, as OnPaint reads it.
				else if(iColor < 0) dc.setFontSize(fDefaultSize*Math.abs(iColor)/100);
				else dc.setFontFgColor(registerdColor[iColor]);
				break;
			}
			case 'f':{// 글자색 설정
				int iColor = 0;
				try{
					iColor = pickHexNumber(msg,p+2);
				}catch(RuntimeException e){}
				dc.setFontFgColor(iColor);
				break;
			}
			case 'b':// 배경색 설정
				// &b808080& : 배경 색상 설정
				dc.setFontBgColor(pickHexNumber(msg,p+2));
				break;

			case 'B':{// 배경색 설정 - Register mode
                int idx = pickNumber(msg,p+2);
                // A negative index is passed through as the background color value itself.
                if(idx>15) dc.setFontBgColor(iDefaultBgColor);
				else if(idx<0) dc.setFontBgColor(idx);
				else dc.setFontBgColor(registerdColor[idx]);
				break;
			}

			case 'I':// 이미지 표시
				int image = pickNumber(msg, p+2); // 뒤의 네 자리를 두 자리씩 나누어 쓴다.
				// Example: 1203 selects group 12, image 3. The image is sized to 1.5 font heights
				// and advances the pen by that much.
				Image img = png.prepareImages((image%10000)/100, image%100);
				if(img != null){
					float fh=dc.getFontSize()*1.5f;
					img.ensureSize(fh, fh);
					dc.drawImage(img, dx+dw, dy-fh/8, 148);
					dw+=fh;
				}
				break;

			case '&': // & 기호 표시
				dw+=dc.drawString("&", dx+dw, dy, 148);
				break;
			}
			// Skips to the command's closing '&'; for "&&" that is the second '&', so both are
			// used up by one '&'.
			int next=msg.indexOf('&', p+1);
			if(next!=-1) p=next;
			s=p+1;
		}
		return dw;
	}

    /**
     * Draws a box-drawing character as 3-pixel lines in the font color, centered in a cell one
     * Hangul width wide, then restores the default stroke. It returns half that width, which is
     * what _paint advances the pen by.
     */
    public float drawBox(Graphics dc,float dx,float dy,char box){
        float halfHeight=LINE_HEIGHT/2;
        float halfWidth = dc.HANFONT_WIDTH/2;
        dc.line_paint.setStrokeWidth(3);
        dc.setColor(dc.getFontFgColor());
        switch(box){
            case '│':
        float dyy=dy-halfHeight;
        float dyy2=dy+halfHeight;
        float dtx= dx + halfWidth;
                dc.drawLine(dtx, dyy, dtx, dyy2);
        break;

            case '─':
        dc.drawLine(dx, dy, dx+2*halfWidth, dy);
        break;

            case '┌':
                dtx = dx + halfWidth;
                dc.drawLine(dtx, dy, dx+2*halfWidth+1, dy);
                dc.drawLine(dtx, dy, dtx, dy+halfHeight+1);
                break;

            case '┐':
                dtx = dx + halfWidth;
                dc.drawLine(dx-1, dy, dtx, dy);
                dc.drawLine(dtx, dy+halfHeight+1, dtx, dy);
                break;

            case '└':
                dtx = dx + halfWidth;
                dc.drawLine(dtx, dy-halfHeight-1, dtx, dy);
                dc.drawLine(dtx, dy, dx+2*halfWidth+1, dy);
                break;

            case '┘':
                dtx = dx + halfWidth;
                dc.drawLine(dx-1, dy, dtx, dy);
                dc.drawLine(dtx, dy, dtx, dy-halfHeight-1);
                break;
        }
        dc.line_paint.setStrokeWidth(dc.defStroke);
        return halfWidth;
    }

    /**
     * For "&g:name&" it looks up a drawable of that name in the app package; getIdentifier returns
     * 0 when there is none, and then null is returned, as it is for any text not starting with
     * ':'.
     */
    Image loadResource(String msg,int start){
        char c=msg.charAt(start);
        Image img=null;
        switch(c){
            case ':':
                int pos=msg.indexOf('&',start);
                String szName=msg.substring(start+1,pos);
                int rid=mGameView.getResources().getIdentifier(szName,"drawable" ,GameView.mContext.getPackageName());
                if(rid!=0) img=png.prepareImages(-1,rid);
        }
        return img;
    }
	/**
	 * Painting holds the lock so the synchronized setScene and addString cannot swap the text
	 * while _paint walks it; the caller's font size is restored afterwards.
	 */
	@Override
	public void OnPaint(Graphics g) {
		float size=g.getFontSize();
		if(size!=nFntSize) g.setFontSize(nFntSize);
		g.setFontColor(nFGColor, nBGColor);

		synchronized (this){
			_paint(g, (int) -scroll.getScrollPosMotion());
		}
		if(size!=nFntSize) g.setFontSize(size);
	}

    public void _paint(Graphics g,int y){
		// Hides every button countMenu made before this pass places them again.
		if(nSelect==-1) nSelect=0;
		int oldFGColor = g.getFontFgColor();
		int oldBGColor = g.getFontBgColor();
		hideMenus();
        // Replace mode writes rgbBackground, alpha included, over the pixels instead of blending.
        if(nBGColor >= 0) {
            g.setReplaceMode();
            g.setColorA(rgbBackground);
            g.fillRect(0, 0, width, height);
            g.resetMode();
            g.setAlpha(255);
        }

        if(imgZero!=null)
                g.drawImage(imgZero,width/2,height/2,3);

        // Every paint reads again from the scene start.
        txt.nFilePos=_FilePos;

        // w and h give the box size for the next image, control or button (&h, &H, &v, &V).
        // nSideHeight is the height still taken by a floated item, and while it lasts left_ofs
        // keeps text to its right.
        int dy=LINE_HEIGHT/2;		// 줄 안에서의 세로 위치
		float w=width, h=height;
        CtrlBase cEmbededCtrl = null;
		int nSideHeight=0;			// 이미지 등이 차지하고 남은 높이
		int iAnchor=0;				// 이미지 맞춤 방식
		int aBtnStyle=2;				// &a, &A 버튼 스타일
		int nMenu=0, nURL=0;
		int left_ofs=0;
        char c=0;
		int mBtnStyle=0;				// &M, &" 버튼 스타일
		String msg=null;
		int p=0;
		float dx;
		int start_pos;
		try{
            while(true) {
				p=0;
                // A control placed by &X on the previous line is drawn only now, so a &T later on
                // that line could still set its width.
                if(cEmbededCtrl != null)
                    cEmbededCtrl.bVisible = cEmbededCtrl.OnEmbededDraw(g, cEmbededCtrl.x, cEmbededCtrl.y);
				msg = txt.readNextLine();
				if (msg==null)
					break;

				// A float that fits within one more line ends here, and text returns to the left
				// edge.
				if(nSideHeight<=LINE_HEIGHT) nSideHeight = left_ofs = 0;
				else nSideHeight-=LINE_HEIGHT;

				cEmbededCtrl = null;
				dx=0;
				start_pos=0;
				loop: while (true) {
					p = msg.indexOf('&', p);
					if (p == -1) break loop; // '&'가 없으면 나머지를 그대로 출력한다.

					// Text before the command is drawn only when the line is at least partly below
					// the top edge.
					if (p>0 && start_pos<p) {
						if(y>-LINE_HEIGHT)	dx+= g.drawString(msg.substring(start_pos, p), dx+left_ofs, y + dy, 6);
					}
					// The previous command letter is kept so &# can center its box text after &C
					// or &c.
					char prev=c;
					switch (c=msg.charAt(p+1)) {
					// "&#<pct>&text&" draws text wrapped in a box pct percent wide, 0 meaning full
					// width: &#50& in a 300-pixel box wraps at 150. h takes the height it used.
					case '#': {
						int param=pickNumber(msg,p+2);
						float bw = param==0 ? width : width*param/100;
						p = msg.indexOf('&', p+1)+1;
						int en=msg.indexOf('&',p);
						if(en<0) en=msg.length();
						h = drawBoxedMsg(g, msg.substring(p,en), dx+left_ofs, y+dy-LINE_HEIGHT/2, bw, prev=='C'||prev=='c');
						start_pos = p = en;
						continue loop;
					}

					case '=': {
						int param=pickNumber(msg,p+2);
						float bw = param==0 ? width : width*param/100;
						p = msg.indexOf('&', p+1)+1;
						start_pos=msg.indexOf('&',p);
						if(start_pos<0) start_pos=msg.length();
						dx += drawFixedString(g, msg.substring(p,start_pos), left_ofs+dx, y+dy, bw);
						p = start_pos;
						continue loop;
					}

					// A scrolling string asks for another paint so its motion continues.
					case '~': {
						int param=pickNumber(msg,p+2);
						float bw = param==0 ? width : width*param/100;
						p = msg.indexOf('&', p+1)+1;
						int en=msg.indexOf('&',p);
						if(en<0) en=msg.length();
						if(drawScrollString(g, msg.substring(p,en), left_ofs + dx, y + dy - LINE_HEIGHT / 2, bw))
							invalidate();
						start_pos = p = en;
						continue loop;
					}

					case '&': // & 기호 표시
						dx += g.drawString("&", left_ofs + dx, y + dy, 6);
						break;

					case ',':
						dx += g.drawString("<", left_ofs + dx, y + dy, 6);
						break;

					case '.':
						dx += g.drawString(">", left_ofs + dx, y + dy, 6);
						break;

					case '_': {
						int param = pickNumber(msg,p+2);
						g.setColor(g.getFontFgColor());
						// The end x is absolute: full width when the parameter is 0 or less,
						// otherwise that many Hangul widths from the left.
						g.drawLine((int)dx + left_ofs, y + LINE_HEIGHT / 2 + dy, param<=0?width:param*g.HANFONT_WIDTH, y + LINE_HEIGHT / 2 + dy);
						break;
					}

					case '|': {
						// A dotted line from this line up through param lines, at least one; the
						// pen advances 2 pixels.
						int param = Math.max(1, pickNumber(msg,p+2));
						g.setColor(g.getFontFgColor());
						float lx = (int)dx + left_ofs;
						g.drawDotLine(lx, y + dy + LINE_HEIGHT / 2, lx, y - param * LINE_HEIGHT + LINE_HEIGHT/2 - 1 + dy);
						dx+=2;
						break;
					}

					case '-': {
						// The line ends at param percent of the width; a negative value counts
						// from the right, so -20 ends at 80%, and 0 spans the whole width.
						int param=pickNumber(msg,p+2);
						float dw=width;
						if(param>0)
							dw=width*param/100;
						else if(param<0)
							dw=width*(param+100)/100;

						g.setColor(g.getFontFgColor());
						g.drawDotLine(left_ofs+dx, y + dy, dw, y + dy);
						break;
					}

					case '─':
					case '│':
					case '┌':
					case '┐':
					case '└':
					case '┘':
						dx += drawBox(g, (int)dx + left_ofs, y + dy, c);
						break;

					case '@':
						mBtnStyle = aBtnStyle = pickNumber(msg,p+2);
						break;

					case 'b':
						g.setFontBgColor(pickHexNumber(msg,p+2));
						break;

					case 'f':
						g.setFontFgColor(pickHexNumber(msg,p+2));
						break;

					case 'B': {
						int param=pickNumber(msg,p+2);
						// Values above 15 restore the color in use when this paint began;
						// negatives are passed through as a color value.
						if(param>15) g.setFontBgColor(oldBGColor);
						else if(param<0) g.setFontBgColor(param);
						else g.setFontBgColor(registerdColor[param]);
						break;
					}

					case 'F': {
						int param=pickNumber(msg,p+2);
						// A negative value is a size percent: -150 with font 16 gives 24.
						if(param>15) g.setFontFgColor(oldFGColor);
						else if(param<0) g.setFontSize((float)nFntSize*Math.abs(param)/100);
						else g.setFontFgColor(registerdColor[param]);
						break;
					}

					case 'c': {
						// Centers the following text on pixel cx, or on the current pen when cx is
						// 0; with bHidden true the measure skips the rest of this command. cx 100
						// and text 40 wide give dx = 80 - left_ofs.
						int cx = pickNumber(msg,p+2);
						if(cx==0) cx = (int)(dx + left_ofs);
						dx = cx - getLinePixelWidth(g, msg, p+2, -1, true)/2 - left_ofs;
						break;
					}

					case 'C': {
						int param = pickNumber(msg,p+2);
						// Centers the following text at param percent of the width, 50% when 0: in
						// 300 pixels, &C25& with text 40 wide starts at 55.
						dx = param==0 ? width/2-left_ofs : width*param/100-left_ofs;
						dx -= getLinePixelWidth(g, msg, p+2, -1, true)/2;
						break;
					}

					case 'e':
						// Moves the pen to param pixels short of the right edge.
						dx = width - pickNumber(msg,p+2) - left_ofs;
						break;

					case 'E':
						// Right-aligns the following text so it ends param pixels before the right
						// edge.
						dx = width - (getLinePixelWidth(g, msg, p+2, -1, true) + pickNumber(msg,p+2)) - left_ofs;
						break;

					case 'd':
						// Vertical position in the line: 0 gives half a line, the default, and 1
						// gives a full line, 19 pixels at LINE_HEIGHT 19.
						dy = LINE_HEIGHT*(pickNumber(msg,p+2)+1)/2;
						break;

					case 'h':
						w = pickNumber(msg,p+2);
						break;

					case 'H':// 출력 너비를 퍼센트로 제어한다.
						w = width*pickNumber(msg,p+2)/100;
						break;

					case 'v':
						h = pickNumber(msg,p+2);
						break;

					case 'V':
						h = height*pickNumber(msg,p+2)/100;
						break;

					case 'w':
						left_ofs = pickNumber(msg,p+2);
						break;

					case 'W':// Offset
						left_ofs = (int)(width*pickNumber(msg,p+2)/100);
						break;

					case 'y':
						// Keeps the current left offset for param more lines.
						nSideHeight = pickNumber(msg,p+2)*LINE_HEIGHT;
						break;

					case 'i':
						iAnchor = pickNumber(msg,p+2);
						break;

					case 'o':
					case 'O': {
						// The last digit gives the height in lines and the digits before it the
						// width percent, so 503 is 50% by 3 lines. A width of 0 runs to the right
						// edge; &o rounds the corners by half the height and &O does not.
						int param = Math.max(1, pickNumber(msg,p+2));
						g.setColor(g.getFontBgColor());
						float bw = width*(param/10)/100;
						float bh = LINE_HEIGHT*(param%10);
						if(bw==0) bw = width-(left_ofs+dx);
						if(c=='o') g.fillRoundRect(left_ofs + dx, y + dy - LINE_HEIGHT / 2, bw, bh-1, bh / 2, bh / 2);
						else g.fillRoundRect(left_ofs + dx, y + dy - LINE_HEIGHT / 2, bw, bh-1);
						break;
					}

					case 'I': {// 이미지 표시
						int param = pickNumber(msg,p+2);
						Image img = png.prepareImages((param%10000)/100, param%100);
						if(img != null){
							// The image is fitted to a square one line high, centered, and the pen
							// advances one line height.
							img.ensureSize(LINE_HEIGHT, LINE_HEIGHT);
							g.drawImage(img, left_ofs + dx + LINE_HEIGHT/2, y + dy, 3);
							dx += LINE_HEIGHT;
						}
						break;
					}

					case 'K':
					case 'k':
						break;

					case 'L': {
						// Same digit layout as &o: 1002 fills 100% by 2 lines, and a single digit
						// such as 5 fills the full width for 5 lines. A background of -1 clears
						// the area to transparent.
						int param = pickNumber(msg,p+2);
						float fw = width;
						float fh = LINE_HEIGHT;
						if(param>0){
							fh = param%10*LINE_HEIGHT;
							if(param>=10) fw = fw*(param/10)/100;
						}
						int bg = g.getFontBgColor();
						if(bg==-1) {
							g.setClearMode();
							g.fillRect(left_ofs + dx, y + dy - LINE_HEIGHT / 2, fw, fh);
							g.resetMode();
						}
						else {
							g.setColor(bg);
							g.fillRect(left_ofs + dx, y + dy - LINE_HEIGHT / 2, fw, fh);
						}
						break;
					}

					case 'Q': {  // Quotation Line
						// Below 10 the blur spans to the right edge for param lines; otherwise the
						// width is param/10 pixels and the height is the last digit in lines, so
						// 2003 blurs 200 by 3.
						int param = Math.max(1, pickNumber(msg,p+2));
						if(param<10)
							g.drawBlurRect(dx+left_ofs, y+dy-LINE_HEIGHT/2, width-dx-left_ofs, LINE_HEIGHT*param);
						else
							g.drawBlurRect(left_ofs+dx, y+dy-LINE_HEIGHT/2, param/10, LINE_HEIGHT*(param%10)-1);
						break;
					}

					case 'R':// 배경 화면 설정, 한번만 그린다.
						// Loaded only once per scene, because setScene clears imgZero; it is sized
						// to the box by the &i anchor set before it.
						if(this.imgZero==null){
							int param = pickNumber(msg,p+2);
							this.imgZero = png.prepareImages(param/100,param%100);
							switch(iAnchor){
								case FR_CENTER: this.imgZero.ensureSize(width,height); break;
								case FR_FILL: this.imgZero.ensureFillSize(width,height); break;
								case VR_FILL: this.imgZero.forceSize(width,height); break;
							}
							g.drawImage(this.imgZero, width/2, height/2, 3);
						}
						break;

					case 'S':
						// Absolute pen position that also ends any float and resets the pending
						// size.
						dx=pickNumber(msg,p+2);
						w=h=0;
						left_ofs=0;
						nSideHeight=0;
						break;

					case 'T':
						// Column stop at param percent of the width; a pending embedded control is
						// widened to reach it, and any float ends.
						dx=width*pickNumber(msg,p+2)/100;
						if(cEmbededCtrl!=null){
							cEmbededCtrl.setBounds(cEmbededCtrl.x,cEmbededCtrl.y,dx-cEmbededCtrl.x,cEmbededCtrl.height);
							invalidate();
						}
						cEmbededCtrl=null;
						left_ofs=0;
						nSideHeight=0;
						break;

					case 'X': {// Embeded CtrlBase
						CtrlBase cCtrl=getChildByID(pickNumber(msg,p+2)+CTRL_ID);
						if(cCtrl!=null){
							// On first sight a control without a width is placed: with no height
							// and a w×h set, it floats at that size and text flows to its right
							// for h pixels; otherwise it runs to the right edge at its own height.
							// It is then drawn at the start of the next line. Once sized, it is
							// drawn inline here.
							if(cCtrl.width==0){
								if(cCtrl.height==0 && (w!=0 && h!=0)){
									cCtrl.setBounds(dx+left_ofs,y+dy-LINE_HEIGHT/2,w,h);
									left_ofs = (int)(left_ofs+w);
									nSideHeight=(int)h;
									h=w=0;
								}else{
									cCtrl.setBounds(dx+left_ofs,y+dy-LINE_HEIGHT/2,width-dx-left_ofs,cCtrl.height);
								}
								cEmbededCtrl=cCtrl;
							}else
								cCtrl.bVisible=cCtrl.OnEmbededDraw(g,left_ofs+dx,y+dy-LINE_HEIGHT/2);
						}
						break;
					}

					case 'l':
						g.drawGradientVLine(0, y + dy, width, 0, 0x00000000, 0x00ffffff);
						break;

					case 't':
						if(msg.charAt(p+2)=='&')// 다음 탭 위치로
							dx=((int)dx/(g.HANFONT_WIDTH*4)+1)*4*g.HANFONT_WIDTH;
						else
							dx=pickNumber(msg,p+2)*g.HANFONT_WIDTH; // 지정된 글자 수 위치로
						break;

					case 's': {
						int param=pickNumber(msg,p+2);
						// 0 jumps to the right edge; any other value adds that many pixels.
						if(param==0) dx=width-1-left_ofs;
						else dx+=param;
						break;
					}

					case 'g':
					case 'Z':
					case 'G': {// 이미지 출력
						Image img;
						int param;
						// A resource name that does not resolve still reserves w×h, so the layout
						// stays the same.
						if(msg.charAt(p+2)==':'){
							img=loadResource(msg,p+2);
							if(img==null){
								left_ofs=(int)(left_ofs+w);
								nSideHeight=(int)h;
								break;
							}
							param=0;
						}
						else{
							param=pickNumber(msg,p+2);
							// With 0 there is no image: &G draws a dark gradient and &Z a
							// translucent rounded box, both reserving w×h.
							if(param==0){
								if (c=='G') g.drawGradientRect(dx+left_ofs, y, w, h, 0x00000000, 0xff000000);
								if (c=='Z') g.fillColorRoundRect(left_ofs+dx+w*.1f, y+h*.1f, w*.8f, h*.8f, 0x80000000);
								left_ofs=(int)(left_ofs+w);
								nSideHeight=(int)h;
								break;
							}
							img = png.prepareImages(param%10000/100, param%100);
							// A numbered image that cannot be prepared throws, which sends the
							// paint to the error scene.
							if(img==null)
								throw new RuntimeException("Image not preapred:"+param);
						}
						g.reserveClip();
                        // From 10000 upwards, param/10000 is the width percent and the last four
                        // digits select the image: 500203 in 300 pixels is group 2, image 3, 150
                        // wide. The height is rounded up to whole lines, so 40 at 19 per line
                        // becomes 57.
                        if(param>=10000) {// 너비를 퍼센트로 맞추고 높이는 줄 단위로 올린다.
                            img.forceWidth(width*(param/10000)/100);
                            w=img.getWidth();
                            h=((int)img.getHeight()/LINE_HEIGHT+1)*LINE_HEIGHT;
                        }else {
                            switch(iAnchor){
                                case FR_CENTER: img.ensureSize(w,h); break;
                                case FR_FILL: img.ensureFillSize(w,h); break;
                                case VR_FILL: img.forceSize(w,h); break;
                            }
                            g.clipRect(left_ofs + dx,y+dy-LINE_HEIGHT/2,w,h);
                        }

						// Drawing is skipped when the box lies wholly above the top edge, unless
						// bForceFullDraw is set.
						if (y>-h || bForceFullDraw) {
							float cx=left_ofs+dx+w/2;
							float cy=y+h/2+dy-LINE_HEIGHT/2;
							if(c=='G'){
								// &G draws the image as a circle with a ring whose stroke is 10%
								// of the radius.
								float radius = Math.min(w/2,h/2);
								g.drawImageCircle(img, cx, cy, 1, 3);
								g.setColor(g.getFontFgColor());
								g.line_paint.setStrokeWidth(radius*0.1f);
								g.drawCircle(cx, cy, radius*0.95f, g.line_paint);
								g.line_paint.setStrokeWidth(g.defStroke);
							}else if(c=='Z'){
                                g.drawImage(img, cx, cy, 3);
                                // 반드시 이미지를 먼저 그리고 blurrect 를 그다음 해야한다
                                g.drawBlurRect(cx-img.getWidth()/2,y+h/2-img.getHeight()/2+dy-LINE_HEIGHT/2,img.getWidth(),img.getHeight());
                            }else
								g.drawImage(img, cx, cy, 3);
						}
                        g.recoverClip();
                        // The item floats: the lines that follow start to its right until h pixels
                        // have passed.
                        left_ofs=(int)(left_ofs+w);
                        nSideHeight=(int)h;
						break;
					}

					case 'm':
					case 'M':
					case 'a':
					case 'A':
					case 'P': // Bar 아이템
					case '"': {// html url.
						// &m, &M, &a, &A and &P take the next menu id and &" takes the next URL
						// id, so both counters must match the order countMenu used.
						int btnKind;
						switch(c){
						case 'm': btnKind=0; break;
						case 'M': btnKind=1; break;
						case 'a': btnKind=2; break;
						case 'A': btnKind=3; break;
						case 'P': btnKind=4; break;
						default: btnKind=5;
						}
						CtrlURLButton bm;
						int param=0;

						// Form &"url"pct& then title: the URL lies between the quotes and the
						// width percent comes after the closing quote.
						if(btnKind==5){
							bm = (CtrlURLButton)getChildByID(BTN_URL_ID+nURL);
							p=msg.indexOf('"',p+1);
							int ed=msg.indexOf('"',p+1);
							bm.strURL=msg.substring(p+1,ed);
							param=pickNumber(msg,ed+1);
							p=msg.indexOf('&',ed+1)+1;
							nURL++;
						}else{
							bm = (CtrlURLButton)getChildByID(BTN_ID+nMenu);
							// nDefaultKey is the number after the command; &a and &A also read
							// their size from it.
							bm.nDefaultKey=pickNumber(msg,p+2);
							p=msg.indexOf('&',p+1)+1;
							nMenu++;
						}

						// p는 제목의 시작 위치
						int en=msg.indexOf('&',p);
						if(en<0) en = msg.length();
						int x2 = (int)dx + left_ofs;
						int y2 = y + dy - (int)(LINE_HEIGHT*0.25f);
						bm.height=(int)(LINE_HEIGHT*1.5f);
						bm.strTitle=msg.substring(p,en);
						switch(btnKind){
						case 0:
							x2 -= 4;
							break;
						case 1:
							x2=(int)(left_ofs+dx);
							y2=y+dy-LINE_HEIGHT/2;
							bm.setButtonStyle(mBtnStyle);
							bm.setBounds(x2, y2, w, h);
							if(bm.strTitle!=null)
								bm.strTitle = bm.strTitle.trim().replace('\\','\n');
							if(bm.strTitle!=null && bm.strTitle.length()==0)
								bm.strTitle= null;
							break;
						case 2:
							bm.setButtonStyle(aBtnStyle);
							// &a: key/10 gives the width in pixels and the last digit the height
							// in lines.
							bm.width=bm.nDefaultKey/10;
							bm.height=LINE_HEIGHT*(bm.nDefaultKey%10);
							x2=(int)(left_ofs+dx);
							y2=y;
							break;
						case 3:
							bm.setButtonStyle(aBtnStyle);
							// &A: key/10 times one percent of the width, so key 502 in 300 pixels
							// gives 150 wide by 2 lines. A width of 0 runs to the edge and a
							// height of 0 becomes 2 lines.
							bm.height=LINE_HEIGHT*(bm.nDefaultKey%10);
							bm.width=bm.nDefaultKey/10;
							bm.width *= width/100;
							if (bm.width==0)
								bm.width=width-(left_ofs + dx);
							if (bm.height==0)
								bm.height=LINE_HEIGHT*2;
							x2=(int)(left_ofs+dx);
							y2=y;
							break;
						case 4:
							// Full-width bar 3 lines tall, with the base color alternating on the
							// parity of nMenu.
							bm.setButtonStyle(1);
							bm.height=LINE_HEIGHT*3;
							bm.width=width-x2;
							bm.rgbBase=(nMenu&1)==0?0x292e32:0x414549;
							y2=y;
							break;
	                    case 5:
							x2=(int)(left_ofs+dx);
							y2=y+dy-(int)(LINE_HEIGHT*0.75f);
							// The width is param percent of the box, or else the title's width
							// plus 8 pixels.
							if(param>0) bm.width=param*width/100;
							else bm.width=(int)(_getPixelWidth(bm.strTitle)+8);
	                        bm.setButtonStyle(mBtnStyle);
	                        break;
						}

						// A button that is not transparent is not drawn here and does not move the
						// pen.
						if(!bm.bTransparent){
							start_pos = en;
							continue loop;
						}
						if(btnKind==4){
							bm.strTitle=null;
							en=p;
						}else
							dx+=bm.width;
						bm.OnEmbededDraw(g,x2,y2);
						start_pos = p = en;
						continue loop;
					}

					// Any other letter throws, which sends the paint to the error scene.
					default:
						throw new RuntimeException("Unknown Command\n"+
								(MSNetwork.bLocal?"문장 중에 &&가 들어 있으면 &&&&로 바꾸시오.\n\n":""));
					}

					// 명령어를 닫는 '&' 다음부터 계속한다.
					int next=msg.indexOf('&',p+1);
					if(next!=-1) p=next;
					// Text resumes after the closing '&'; with none, p stays on the opening '&',
					// so the rest is drawn from the command letter onward.
					start_pos = ++p;
				}
				if (start_pos == 0)
					g.drawString(msg, dx + left_ofs, y + dy, 6);
				else
					g.drawString(msg.substring(start_pos), dx + left_ofs, y + dy, 6);

	            // The pen moves down one line per text line; floated items only hold their space
	            // through nSideHeight.
	            y+=LINE_HEIGHT;
			}
		}catch (Exception e) {
			// Both halves of the failing line swap '&' and '<' for full-width lookalikes, so the
			// error text is not parsed as commands.
			String front = msg.substring(0, p).replace("&","\uff06").replace('<','\uff1c');
			String rear = msg.substring(p).replace("&","\uff06").replace('<','\uff1c');

	        // The text is replaced by an error scene showing the exception, the command letter and
	        // the line split at the failure point, with palette color 11 from there on. y includes
	        // the scroll offset, so the line number counts from the top of the view.
	        txt.setText("<9999>\n&_&Parsing Error \n" + e.toString()+"\nat line "+y/LINE_HEIGHT+"\ncmd="+c+"\n"+front+"&F11&"+rear,
	            false);

			setScene(9999, true);
		}
        g.setFontColor(oldFGColor,oldBGColor);
    }

	/**
	 * Relies on countMenu having created every id from 0 through nMaxMenu and nMaxURL.
	 */
	private void hideMenus(){
		CtrlBase ctrl;
		for(int i=0;i<=nMaxMenu;i++){
			ctrl=getChildByID(BTN_ID+i);
			ctrl.bVisible=false;
		}
		for(int i=0;i<=nMaxURL;i++){
			ctrl=getChildByID(BTN_URL_ID+i);
			ctrl.bVisible=false;
		}
	}

	private void countMenu(){
		countMenu(txt.nTotalChar);
	}

	/**
	 * Scans from _FilePos to stopChar or the first '<' and adds a button child for each &a, &A,
	 * &m, &M, &P and &" command. It jumps to the closing '&' of each command, so an escaped "&&"
	 * is passed over as one unit.
	 */
	private void countMenu(int stopChar){
		removeChildren(BTN_ID,BTN_ID);
		nMaxMenu=nMaxURL=-1;
		CtrlURLButton bm;
		// 여기서 메뉴 카운팅을 하도록 한다.
		int i;
		char c;

		StringBuffer sb = txt.getBuffer();

		String strAmp = String.valueOf('&');
		String strDQ = String.valueOf('"');
		loop:for(i=_FilePos;i<stopChar;i++){
			c=sb.charAt(i);
			switch(c){
			case '<':
				break loop;
			case '&':
				if((c=sb.charAt(i+1))=='a'
				 ||c=='A'
				 ||c=='m'
				 ||c=='M'
				 ||c=='P'
				 ||c=='"'
				){
					bm = (CtrlURLButton)addChild(new CtrlURLButton());
					bm.setProperty(false, true);
					if(c=='"'){
						// nMaxURL+++1 uses the old value plus one and then increments, so the
						// first link gets BTN_URL_ID+0 and nMaxURL ends at the highest index.
						bm.setID(nMaxURL+++1+BTN_URL_ID);
						bm.registerInternalLinkHandler(onPathClicked);
						// Skips to the quote that opens the URL, so the next '&' search starts
						// inside the URL.
						i=sb.indexOf(strDQ, i+2);
					}else{
						bm.registerClickHandler(eventHandler).setID(++nMaxMenu+BTN_ID);
					}
				}

				i=sb.indexOf(strAmp, i+1);
			}
			// No further '&' means no more commands.
			if(i<0) break loop;
		}
	}

	/**
	 * Cursor for getFirstXControlID and getNextXControlID; a walk must start with
	 * getFirstXControlID.
	 */
	int _xFP;
	public int getFirstXControlID(){
		_xFP=_FilePos;
		return getNextXControlID();
	}
	/**
	 * Returns the next nonzero &X number after the cursor, the value &X adds to CTRL_ID. It
	 * returns 0 at the end of the buffer or at a '<'. An &X0& is passed over rather than returned.
	 */
	public int getNextXControlID(){
		StringBuffer sb = txt.getBuffer();
		char c;
		int ctrl_id=0;
		while(_xFP<txt.nTotalChar){
			c=sb.charAt(_xFP);

			switch(c){
			case '&':
				if(sb.charAt(_xFP+1)=='X') ctrl_id=pickNumber(sb,_xFP+2); // custom control intance

				_xFP=sb.indexOf("&",_xFP+1);
				if(_xFP<0) return 0;
				_xFP++;
				if(ctrl_id!=0) return ctrl_id;
				continue;

			case '<':
				return 0;
			}
			_xFP++;
		}
		return 0;
	}

	/**
	 * nBtnID is the menu index, not the full child id.
	 */
	public void enableMenu(int nBtnID,boolean bEnable){
		getChildByID(nBtnID+BTN_ID).bDisabled = !bEnable;
	}

	/**
	 * Always reports the event as handled.
	 */
	public boolean OnSelChange(int nNewID){
		nSelect = nNewID;
		invalidate();
		return true;
	}

	@Override
	public boolean pointerPressed(int px, int py) {
		if(inRect(px, py)) {
			bScrollTriggered=false;
			GameView.setDraggingAnchor(this);
			if(scroll.isScrollNeed()) scroll.hold(true, py);
			invalidate();
			return true;
		}
		return false;
	}
	@Override
	public boolean pointerDragged(int px, int py) {
		synchronized (this) {
			if(!GameView.IsDragging(this)) return false;
			if(scroll.isScrollNeed()) scroll.setScrollPosMotion(py);
			if(onScroll!=null && !bScrollTriggered){
				bScrollTriggered=true;
				if(scroll.getScrolledPosition()==1) onScroll.on(0);
			}
			invalidate();
			return true;
		}
	}
	@Override
	public boolean pointerReleased(int px, int py) {
		synchronized (this) {
			if(!GameView.IsDragging(this)) return false;
			GameView.setDraggingAnchor(null);
			if(scroll.isScrollNeed()) scroll.hold(false, py);
			invalidate();
			return true;
		}
	}
}

/*
 * Loads a text resource into a StringBuffer and reads it through a cursor, nFilePos. Text comes
 * either from assets, tried across locale fallbacks, or from a stream that can be decrypted and
 * have its escapes replaced. Scenes are marked by '<' followed by a number and optional '+'
 * parameters. readScene finds a scene, stores its parameters in arg and puts the cursor on the
 * first body line. readNextLine, readWholeSceneText and readPlainSceneText then read the body up
 * to the next '<', and doAutoLineFeed counts or inserts wrap breaks using Paint widths. After any
 * edit, getTextInfo keeps nTotalChar and the trailing newline in step.
 */
package velnerel.lib;

import android.graphics.Paint;
import android.util.Base64;
import android.util.Log;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

public class MSTextFile
{
	// constant definition
	public static final int TYPE_DLG	= 0;
	public static final int TYPE_MISC	= 1;
	public static final int TYPE_TALK	= 2;
	public static final int TYPE_HELP	= 3;		// help에 사용할 text file save용
	
	/**
	 * Indexed by the TYPE_ constants, so read(TYPE_TALK, 7) builds "txtTalk/7.txt".
	 */
	static String[] strType = { "txtDlg/", "txtMisc/", "txtTalk/", "txtHelp/" };

	// variable declaration
	static String strNewline = String.valueOf('\n');
	static String strTagStart = String.valueOf('<');
	
	/**
	 * Cached length of strText. The scanning loops stop at this value rather than at
	 * strText.length(), so every edit must update it, either through getTextInfo or through the
	 * insert helpers.
	 */
	public int nTotalChar;	
	public int nParamCount;
	/**
	 * Cursor into strText. Each reader starts here and leaves it after what it consumed.
	 */
	int nFilePos;
	
	/**
	 * When true, findScene returns the first matching scene. When false, it gathers every match
	 * and picks one at random.
	 */
	boolean bQuickSearch = true;

	private StringBuffer strText = null;
	/**
	 * findScene clears this list. readScene then appends the header's '+' values in order, so with
	 * bQuickSearch set, getIntArg(0) is the first parameter.
	 */
	private Vector<Long>	arg = new Vector<Long>();

	// function declaration

	public void create()
	{
		// strText starts null and every method except set and the read overloads uses it directly,
		// so create or a read must come first.
		strText = new StringBuffer();
		nTotalChar = 0;
		nFilePos = 0;
	}

	private boolean read(String strFileName)
	{
		try
		{
			// Any failure here, such as no asset for this locale path, lands in the catch and
			// returns false so read(int, int) can try its next path.
			InputStream in = GameView.mContext.getAssets().open(strFileName);
			int size = in.available();
			byte[] buffer = new byte[size];
			new DataInputStream(in).readFully(buffer);
			in.close();
			strText = new StringBuffer(new String(buffer, 0, size, "utf-8"));
			// CRLF is reduced before getTextInfo so that its trailing-newline check only ever sees
			// '\n'.
			Dos2Unix();
		}
		catch (Exception e)
		{
			Log.d("TextFile", "Error openning file " + strFileName);
			return false;
		}

		getTextInfo();
		nFilePos = 0;

		return true;
	}

	private void Dos2Unix()
	{
		int pos = 0; // CRLF -> LF
		// Deleting at pos removes the '\r' and leaves the '\n' at pos, and pos++ steps past it.
		// For example, "a\r\nb" becomes "a\nb".
		while ((pos = strText.indexOf("\r\n", pos)) >= 0)
		{
			strText.deleteCharAt(pos);
			pos++;
		}
	}

	public StringBuffer getBuffer()
	{
		return strText;
	}

	
	/** assets에서 locale, 언어, en, 기본 경로 순으로 텍스트 파일을 읽음 **/
	public boolean	read(int nType, int nFileTag)
	{
		String str = strType[nType] + nFileTag + ".txt";

		// For a default locale printed as "ko_KR", the paths tried are "ko_KR/txtDlg/3.txt", then
		// "ko/txtDlg/3.txt", "en/txtDlg/3.txt" and finally "txtDlg/3.txt". The first one that
		// reads successfully wins.
		if (read(Locale.getDefault() + "/" + str) ||
			read(Locale.getDefault().getLanguage() + "/" + str) ||
			read("en/" + str) ||
			read(str))
		{
			return true;
		}

		return false;
	}
	
	/**
	*
	* is - 스트림
	*
	* bEncrypt - 암호화된 텍스트를 이 값에 따라 해독 처리 가능.
	*
	* bMiscReplace - 텍스트에 대한 치환 작업을 할것인가. ';' -> '\n' 으로 변환하고
	* "&#47&" => '/', "&#59&" => ';', "&#60&" => '<' 로 변환
	*
	*/
	public boolean	read(InputStream is, int nSize, boolean bEncrypt, boolean bMiscReplace)
	{
		byte[] buffer = new byte[nSize];
		int nRemain			= nSize;
		int nTotal			= 0;
		int nReadByte		= 0;

		// Reads until nSize bytes have arrived, the stream ends (-1) or it throws. nTotal keeps
		// the real count, so a short stream is decoded only as far as it went.
		while (nRemain > 0)
		{
			nReadByte		= 0;

			try
			{
				nReadByte		= is.read(buffer, nTotal, nRemain);
			}
			catch (Exception e)
			{
				nRemain		= 0;
			}

			if (nReadByte < 0)
			{
				break;
			}

			nRemain			-= nReadByte;
			nTotal			+= nReadByte;
		}

		if(bEncrypt)
		{
			// Decrypts in place and only over the bytes actually read.
			MSNetwork.DecryptBuffer(buffer, 0, nTotal);
		}

		try
		{
			String strOrig = new String(buffer, 0, nTotal, "utf-8");

			if(bMiscReplace)
			{
				// "\r\n" is dropped entirely rather than converted, so line breaks in this text
				// come only from ';'. For example, "a;b&#59&c" becomes "a\nb;c".
				strOrig = strOrig.replace("\r\n", "");
				// ';' becomes '\n' before "&#59&" becomes ';', so escaped semicolons stay in the
				// text.
				strOrig = strOrig.replace(";", "\n");
				strOrig = strOrig.replace("&#47&","/");
				strOrig = strOrig.replace("&#59&",";");
				strOrig = strOrig.replace("&#60&","<");
			}
			
			// If decoding throws, strText keeps its previous content, and the method still returns
			// true.
			strText = new StringBuffer(strOrig);
		}
		catch(Exception e) 
		{
		}

		nFilePos = 0;

		getTextInfo();

		return true;
	}	

	public void clear()
	{
		nTotalChar = 0;
		nFilePos = 0;
		strText.setLength(0);
	}

	/**
	 * Copies the other file's text into this buffer, reusing it when one exists, and rewinds the
	 * cursor. arg is not copied.
	 */
	public void set(MSTextFile	textFile)
	{
		nTotalChar = 0;
		nFilePos = 0;

		if(strText != null)
		{
			strText.setLength(0);
			strText.append(textFile.strText);
		}
		else
		{
			strText = new StringBuffer(textFile.strText);
		}		
		
		getTextInfo();
	}	
	
	
	/* nFlag :: false면 기존 text를 지운 뒤 삽입, true면 현재 위치에 삽입 */
	public void setText(String str, boolean nFlag)
	{
		// With nFlag false, clear() sets the cursor to 0, so the string becomes the whole text.
		// Otherwise it is inserted at the cursor.
		if(!nFlag)
		{
			clear();
		}

		strText.insert(nFilePos, str);
		getTextInfo();
	}

	public void	refresh()
	{
		nFilePos = 0;
	}

	public void getTextInfo()
	{
		// Empty text stays empty. Otherwise a final '\n' is ensured so every line-based scan finds
		// a terminator, so "ab" becomes "ab\n" with nTotalChar 3.
		nTotalChar = strText.length();

		if (nTotalChar > 0)
		{
			if (strText.lastIndexOf("\n") != nTotalChar - 1)
			{
				strText.append('\n');
				nTotalChar++;
			}
		}
	}

	public int getIntArg(int idx)
	{
		// Indexes past the stored parameters read as 0.
		return (arg.size() > idx)? arg.get(idx).intValue() : 0;
	}

	public long getLongArg(int idx)
	{
		return (arg.size() > idx)? arg.get(idx).longValue() : 0;
	}

	/* pos :: long text index */
	public long getLong(int pos)
	{
		// Sums every digit from pos until '+', '\n', '>' or '&', and leaves nFilePos on that stop
		// character. Any '-' met on the way negates the result, so "-15>" gives -15 with the
		// cursor on '>'. If no stop character is met, nFilePos is left unchanged.
		int c;
		long r = 0;
		boolean nFlag = false;

		for (int i = pos; i < nTotalChar; i++)
		{
			c = strText.charAt(i);
			if((c == '+') || (c == '\n') ||
				(c == '>') || (c == '&'))
			{
				nFilePos = i;
				break;
			}
			if(c == '-')
			{
				nFlag = true;
			}

			if ((c >= '0') && (c <= '9'))
			{
				c -= '0';
				r = (r * 10) + c;
			}
		}

		if (nFlag)
		{
			return (-r);
		}
		else
		{
			return (r);
		}
		
	}

	/* pos :: int text index */
	public int getParam(int pos)
	{
		// Reads an unsigned run of digits and stops at the first non-digit, so "30&" gives 30 and
		// "&" gives 0.
		int c, r = 0;

		for (int i = pos; i < nTotalChar; i++)
		{
			c = strText.charAt(i);
			if ((c >= '0') && (c <= '9'))
			{
				c -= '0';
				r = (r * 10) + c;
			}
			else
			{
				return (r);
			}
		}
		return (r);
	}

	boolean moveTo(char param)
	{
		char c;
		// On reaching a newline, the cursor is left on the character before it. locate(1) then
		// steps from there over that newline onto the next line.
		int i = nFilePos;

		while (i < nTotalChar)
		{
			c = strText.charAt(i);
			if (c == '\n')
			{
				nFilePos = i - 1;
				return (false);
			}

			if (c == param)
			{
				nFilePos = i + 1;
				return (true);
			}
			i++;
		}
		nFilePos = i;

		return (false);
	}

	public int findScene(int nAgentID)
	{
		arg.clear();

		int i;
		int nFound = 0;

		// An ID of -1 only inspects the next '<' after the cursor, which must carry the number 0.
		// Any other ID searches from the start of the text.
		if ((nAgentID < -1) || (strText.length() == 0))
		{
			return -1;
		}

		// -1이면 현재 위치부터 다음 scene을 찾음
		if (nAgentID == -1)
			i = nFilePos;
		else
			i = 0;

		while (true)
		{
			i = strText.indexOf("<", i);

			if (i < 0)
			{
				break;
			}

			i++;

			long n = getLong(i);

			if (nAgentID == -1)
			{
				if (n == 0)
					return (i - 1);

				return -1;
			}

			if (n == nAgentID)
			{
				if (bQuickSearch)
				{
					return (i - 1);
				}

				arg.add((long) (i - 1));
				nFound++;
			}
		}

		if (nFound > 0)
		{
			// Seeded with the current time in milliseconds. The absolute value of nextInt() %
			// nFound is always in [0, nFound), so it indexes one of the stored '<' positions.
			Random generator = new Random();
			long seed = Calendar.getInstance().getTime().getTime();
			generator.setSeed(seed);

			return arg.get(Math.abs(generator.nextInt() % nFound)).intValue();
		}
		else
		{
			return -1;
		}
	}

	private void locate(int nNum)
	{
		int count;
		int pos = 0;
		int newlineIndex = 0;

		// Moves the cursor just past the nNum-th newline after it. If there are fewer newlines,
		// the cursor stays put.
		pos = nFilePos;
		count = 0;
		while (true)
		{
			newlineIndex = strText.indexOf(strNewline, pos);

			if (newlineIndex < 0)
			{
				break;
			}

			count++;
			pos = newlineIndex+1;
			
			if(nNum <= count)
			{
				nFilePos = pos;
				break;
			}
		}
	}

	public int countLine(int nPos)
	{
		int nCount = 0;
		char c;
		int i = nPos;
		// Counts the newlines from nPos up to the next '<' or the end of the text, which is the
		// number of lines in a scene body.
		while (i < nTotalChar)
		{
			c = strText.charAt(i);
			if (c == '\n')
				nCount++;

			if (c == '<')
				break;

			i++;
		}

		return (nCount);
	}

	/* position :: newline count */
	public void removeLine(int pos)
	{
		int i;
		int newlineIndex = 0;
		int n = pos;

		// Deletes from the start of the text through the pos-th newline, so pos 2 removes the
		// first two lines and pos 0 or below removes the first line. nFilePos is not adjusted.
		i = 0;
		while (true)
		{
			newlineIndex  = strText.indexOf(strNewline, i);
			
			if (newlineIndex < 0)
			{
				break;
			}

			i = newlineIndex+1;

			n--;
			if (n <= 0)
			{
				strText.delete(0, newlineIndex + 1);
				nTotalChar = strText.length();
				break;
			}
		}
	}

	public boolean readNextScene()
	{
		return (readScene(-1));
	}

	public boolean readScene(int nAgentID)
	{
		nParamCount = 0;

		// An ID below -1 only rewinds the cursor and reports success without searching.
		if (nAgentID < -1)
		{
			nFilePos = 0;

			return (true);
		}

		nFilePos = findScene(nAgentID);
		if (nFilePos == -1)
		{
			nFilePos = 0;

			return (false);
		}

		// For "<5+2+-1>\n", the loop stores 2 and then -1 in arg, so nParamCount is 2. moveTo
		// stops on '>', and locate(1) puts the cursor just after the '\n'.
		while (moveTo('+'))
		{
			arg.add(getLong(nFilePos));
			nParamCount++;
		}

		locate(1);

		return (true);
	}

	public boolean insertLineFeed(int pos)
	{
		strText.insert(pos, '\n');

		nTotalChar++;

		return (true);
	}

	public boolean insertDash(int pos)
	{
		strText.insert(pos, '-');

		nTotalChar++;

		return (true);
	}

	public int	doAutoLineFeed(Paint paint, int nWidth, int nHeight, int nMaxNum, boolean nFlag, boolean bAPFlag)
	{
		int nDX = 0;
		int nDY = 0;
		int nAllLine = 0;
		int newPos = 0;
		int nJinLen = 0;
		int nYValue = 0;
		int nInTag = 0;
		float fIndent = 0.0f;
		boolean bFlag = false;
		float fLength = 0.0f;
		char ch[] = new char[1];

		// Walks from the cursor to the next '<' and returns the number of lines counted. With
		// nFlag true it also writes '\n' into the text at the wrap points. nDX offsets the line
		// start, fIndent narrows the line from the right, and nDY falls by nHeight per line,
		// resetting nDX once it reaches 0 or below.
		int i = nFilePos;

		while (i < nTotalChar)
		{
			ch[0] = strText.charAt(i);

			if (ch[0] == '<')
			{
				break;
			}
			if (ch[0] == '\n')
			{
				nAllLine++;
				nDY -= nHeight;
				if (nDY <= 0)
					nDX = 0;
				fLength = 0.0f;
				newPos = 0;
			}
			else if (bFlag)
			{
				// Inside an '&"' tag, characters are skipped without being measured until the next
				// '"'.
				if (ch[0] == '\"')
				{
					bFlag = false;
				}
			}
			else
			{
				if (bAPFlag)
				{ // & 로 감싼 태그 처리
					if (ch[0] == '&')
					{
						nInTag++;
						// Toggles between 1 on an opening '&' and 0 on a closing one. Only the
						// opening '&' dispatches on the next character, and everything else in the
						// tag is skipped. Uppercase tags scale their number as a percentage of
						// nWidth, except 'V', which uses nMaxNum.
						nInTag %= 2;

						if (nInTag != 0)
						{
							switch (strText.charAt(i+1))
							{
							case 'W':
								nDX = getParam(i + 2) * nWidth/100;
								break;

							case 'w':
								nDX = getParam(i + 2);
								break;

							case 'H':
								nJinLen = getParam(i + 2) * nWidth/100;
								break;

							case 'h':
								nJinLen = getParam(i + 2);
								break;

							case 'k':
								fIndent = getParam(i + 2);
								break;

							case 'K':
								fIndent = getParam(i + 2) * nWidth/100;
								break;

							case '#':
							case '=':
							case 'M':
							case '~':
								// Keeps nDX + fLength far below the width, so no wrap happens
								// until fLength is reset by a newline or another tag.
								fLength = -99999f;
								break;

							case '&':
								ch[0] = '&';
								fLength += paint.measureText(ch, 0, 1);
								break;

							case '.':
								ch[0] = '>';
								fLength += paint.measureText(ch, 0, 1);
								break;

							case ',':
								ch[0] = '<';
								fLength += paint.measureText(ch, 0, 1);
								break;

							case '"':
								bFlag = true;
								// Skips the opening '"' so it does not immediately end the quoted
								// span.
								i += 1;
								break;

							case 't':
								fLength = 0f;
								break;

							case 'T':
								fLength = 0f;
								nDX = 0;
								nDY = 0;
								break;

							case 'I':
								fLength += nHeight;
								break;

							case 's':
								fLength += getParam(i + 2);
								break;

							case 'S':
								fLength = getParam(i + 2);
								nDX = 0;
								nDY = 0;
								break;

							case 'n':
								// Removes the three characters "&n&" and puts a real '\n' in their
								// place. i-- makes the loop read that '\n' next, and nInTag is
								// reset because the closing '&' is gone.
								strText.delete(i, i + 3);
								nTotalChar -= 3;
								if (nDY > 0)
								{
									do
									{
										if (nFlag)
										{
											insertLineFeed(i); // 실제 text에 집어 넣기
											i++;
										}
										nDY -= nHeight;
										nAllLine++;
									} while (nDY > 0);

									fLength = 0;
									nDX = 0;
									nDY = 0;
									newPos = 0;
								}
								else
								{
									insertLineFeed(i); // 실제 text에 집어 넣기
								}
								i--;
								nInTag = 0;
								break;

							case 'v':
								nYValue = getParam(i + 2);
								break;

							case 'V':
								nYValue = getParam(i + 2) * nMaxNum / 100;
								break;

							case 'y':
								nDY = getParam(i + 2) * nHeight;
								break;

							case 'Z':
							case 'g':
							case 'G':
								// For a parameter under 10000, later lines start nJinLen further
								// right, for nYValue of height.
								if( getParam(i+2) < 10000 )
								{
									nDX += nJinLen;
									nDY = nYValue;
								}
								break;

							default:
								break;
							}
						}
						i++;
						continue; // 다음 문자로 진행
					}
					else if(nInTag != 0) {
						i++;
						continue;
					}
				}
				
				// 줄을 나눌 수 있는 위치 기록
				if (" ;.,)]}”".indexOf(ch[0]) >= 0)
				{
					if( (i >= nTotalChar - 1) ||
						(")]}”".indexOf(strText.charAt(i+1)) < 0) ){
						newPos = i + 1;
					}
				}

				if ("“([{".indexOf(ch[0]) >= 0)
				{
					newPos = i;
				}

				ch[0] = strText.charAt(i);
				fLength += paint.measureText(ch, 0, 1);

				// If a break point lies at most 8 characters back, the wrap moves there. Otherwise
				// a '-' is written into the text at i. With nFlag set, the inserted '\n' is read
				// next by the loop, which counts the line and resets fLength.
				if (nDX + fLength > nWidth - fIndent)	// over width
				{
					if (0 < newPos)
					{
						int nDiff = i - newPos ;
						if( nDiff <= 8 )
						{
							i = newPos;
						} else {
							insertDash(i++); // 실제 text에 집어 넣기
						}
					}

					if (nFlag)
					{
						insertLineFeed(i); // 실제 text에 집어 넣기
						i--;
					}
					else
					{
						nAllLine++;
						nDY -= nHeight;
						if (nDY <= 0)
							nDX = 0;
						i--;
						fLength = 0f;
					}

					newPos = 0;
				}
			}

			i++;
		}
		return nAllLine;
	}

	public String readWholeSceneText()
	{
		// Returns the text from the cursor up to the next '<' or the end, or null when that span
		// is empty. The cursor ends on the '<'.
		int nEndPos = nFilePos;
		String strDst = null;

		// 가장 길게 설정. 중간에 < 가 존재할 경우 문제 발생 가능
		nEndPos = strText.indexOf("<", nEndPos);

		if(nEndPos < 0)
		{
			nEndPos = strText.length();
		}

		if(nFilePos < nEndPos)
		{
			strDst = strText.substring(nFilePos, nEndPos);
		}
		else
		{
			strDst = null;
		}

		nFilePos = nEndPos;

		return strDst;
	}
	
	public byte[] readWCT64()
	{
		String strDst = readWholeSceneText();

		byte[] pBuffer = null;

		if(strDst != null)
		{
			// The scene body is trimmed and then decoded as URL-safe Base64 with no line wrapping.
			pBuffer = Base64.decode(strDst.trim(), Base64.NO_WRAP | Base64.URL_SAFE);
		}

		return pBuffer;
		
	}
	
	public void replace(String strOrig, int nStart, int nEnd)
	{
		// Runs getTextInfo again so the trailing newline and nTotalChar follow the edit. The
		// cursor is not moved.
		strText.replace( nStart, nEnd, strOrig );
		getTextInfo();
	}

	public String readPlainSceneText()
	{
		int nPos = nFilePos;
		int nEndPos = nPos;
		String strDst = "";
		boolean bFlag = false;

		nEndPos = strText.indexOf("<", nEndPos);
		if(nEndPos < 0)
		{
			nEndPos = strText.length();
		}

		// Each '&' flips bFlag, so only text outside '&' pairs is kept, and the cursor does not
		// move. For example, "ab&W50&cd<" yields "abcd".
		while(nPos < nEndPos)
		{
			int nTagStartPos = strText.indexOf("&", nPos);

			if( (nTagStartPos >= 0) && (nTagStartPos <= nEndPos))
			{
				bFlag = !bFlag;
			}
			else
			{
				nTagStartPos = nEndPos;
				bFlag = true;
			}


			if(bFlag && nTagStartPos > nPos)
			{
				strDst += strText.substring(nPos, nTagStartPos);
			}	

			nPos = nTagStartPos + 1;
		}

		return strDst;
	}

	public String readNextLine()
	{
		int nStartPos, nEndPos;

		nStartPos = nFilePos;
		if(nStartPos >= nTotalChar)
		{
			return null;
		}

		nEndPos = strText.indexOf(strNewline, nStartPos);
		
		if(nEndPos < 0)
		{
			nEndPos = nTotalChar;
		}
		
		
		if(nStartPos == nEndPos)
		{
			nFilePos ++;
			return "";
		}		
		

		String strLine =  strText.substring(nStartPos, nEndPos);					
		int nTagPos = strLine.indexOf(strTagStart);
		
		
		// A '<' inside the line ends the scene. The text before it is returned, or null if the
		// line starts with '<', and the cursor is left on the '<'.
		if(nTagPos >= 0)
		{
			nFilePos = nStartPos + nTagPos;
			if(nTagPos != 0)
			{
				return strLine.substring(0, nTagPos);
			}
			else
			{
				return null;
			}
		}
		else
		{
			nFilePos = nEndPos + 1;

			// Keeps the cursor within nTotalChar when the last line has no newline.
			if (nFilePos > nTotalChar)
			{
				nFilePos = nTotalChar;
			}

			return strLine;
		}		
	}
	
	
	@Override
	public String toString()
	{
		return strText.toString();
	}
}

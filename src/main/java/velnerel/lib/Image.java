/*
 * Pairs an Android Bitmap with a display size (width/height) kept apart from its pixel size
 * (bmpWidth/bmpHeight). It also holds optional reference points read from a "pngx" header, an
 * OpenGL texture id, and cached shadow and signature values. Static factories build instances from
 * other images, Graphics surfaces, byte arrays, streams, resources, URIs and private files. The
 * sizing methods change only the display size. getPoint and hitTest convert between bitmap pixels
 * and that display size using the ratio of the two. destroy releases the texture and recycles the
 * bitmap.
 */
package velnerel.lib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 屏幕圖形物件
 * 可載入png圖檔，或利用Graphics在其上繪圖
 */
public class Image {
	static final int DEAFULT_QUALITY=90;	//getSignature()預設輸出的壓縮比例
	
	public float width=0,height=0;		//圖像應該displayed高和寬, 決定draw時的大小
	public float bmpWidth=0,bmpHeight=0;//圖像實際的高和寬, 決定貼圖時的大小
	public float mmX=1,mmY=1;	//相對參照點的比例
	public boolean bHasAlpha=false;	//是否有透明色
 
	//Bitmap擴充資料
	private int[] xOff=null, yOff=null;	//多參照點資訊
	private int nOriginCount = 0;		//參照點數
	private int signature=0;	//Bitmap檔案特徵碼,藉以快速比較相同
	
	private int idTexture=-1;	//Opengl綁定的Texture ID, -1表示未綁定
	
	public Bitmap bmp=null;
	public Bitmap shadowBmp=null;	//影子(暫存)
		
	/**
	 * 產生一張新圖片
	 * @param img 來源的Image
	 * @param orgWidth 新圖的寬
	 * @param orgHeight 新圖的高
	 * @return image
	 */
    public static Image createSmartImage(Image img,float orgWidth, float orgHeight)
    {
    	Image imgRet = new Image();
    	// The pixel size is copied while the display size comes from the arguments. A 100x50
    	// source with orgWidth 200 is therefore drawn twice as wide as its pixels.
    	imgRet.bmp=Bitmap.createBitmap(img.bmp);
    	imgRet.bmpWidth = img.bmpWidth;
    	imgRet.width = orgWidth;
    	imgRet.bmpHeight = img.bmpHeight;
    	imgRet.height = orgHeight;
    	imgRet.bHasAlpha = imgRet.bmp.hasAlpha();
    	return imgRet;
    }
	
    
	/**
	 * 只將texture id搬移到新Image,來源Image的texture id設為-1
	 * @param img 來源的Image
	 * @return 新圖
	 */
    public static Image moveTextureOnly(Image img)
    {
    	Image imgRet = new Image();
    	// The texture id moves to the new image and the source drops to -1, so only the returned
    	// image refers to the texture. The returned image has no bitmap.
    	imgRet.idTexture = img.idTexture;
    	img.idTexture=-1;
    	imgRet.bmpWidth = img.bmpWidth;
    	imgRet.width = img.width;
    	imgRet.bmpHeight = img.bmpHeight;
    	imgRet.height = img.height;
    	imgRet.bHasAlpha = img.bHasAlpha;
    	return imgRet;
    }
	/**
	 * 由來源圖的一部分產生圖片, 高度不超過來源圖的高
	 * @param img 來源圖
	 * @return image
	 */
    public static Image createImage(Image img,int x, int y, int w, int h)
    {
    	Image imgRet = new Image();
    	// Only h is clamped, and only to the full height. x, y, w and y+h must still fall inside
    	// the source bitmap, or Bitmap.createBitmap throws IllegalArgumentException.
    	h=Math.min(h,img.bmp.getHeight());
    	imgRet.bmp=Bitmap.createBitmap(img.bmp,x,y,w,h);
    	imgRet.bmpWidth=w;
    	imgRet.width = w;
    	imgRet.bmpHeight=h;
    	imgRet.height = h;
    	imgRet.bHasAlpha = imgRet.bmp.hasAlpha();
    	return imgRet;
    }    

	/**
	 * 由Graphics的內容產生圖片
	 * @param grf
	 * @param x 來源圖的x座標(考慮translate、zoom)
	 * @param y 來源圖的y座標(考慮translate、zoom)
	 * @param desW 圖檔寬
	 * @param desH 圖檔高
	 * @return img, 範圍不在畫面內時為null
	 */
    public static Image createImage(Graphics grf,float x, float y, float desW, float desH) {
    	Image imgRet=new Image();
    	// Converts virtual coordinates to bitmap pixels by dividing by the zoom and then
    	// subtracting the origin. With rX=2, orgX=10, x=60 and desW=40, x becomes 20 and desR
    	// becomes 40. desR is computed from the unrounded x.
    	x/=grf.rX;
    	y/=grf.rY;
    	
    	//虛擬座標轉換為實體座標
    	x-=grf.orgX;
    	y-=grf.orgY;
    	
    	float desR=x+desW/grf.rX;
    	float desB=y+desH/grf.rY;
    	x=Math.round(x);
    	y=Math.round(y);	//對齊圖元
    	desR=Math.round(desR);
    	desB=Math.round(desB);//對齊圖元
    	
    	Rect rc=new Rect(Math.round(x),Math.round(y),Math.round(desR),Math.round(desB));
    	Rect rcBmp = new Rect(0,0,grf._bmp.getWidth(),grf._bmp.getHeight());
    	// intersect clips rc to the bitmap bounds, so a region partly off-screen returns a smaller
    	// image, and one wholly off-screen returns null.
    	if (!rc.intersect(rcBmp)) return null;
   	
    	imgRet.bmp=Bitmap.createBitmap(grf._bmp,rc.left,rc.top,rc.width(),rc.height());
    	// The pixel size is scaled back into virtual units, so both size fields are virtual. A
    	// 20-pixel crop with rX=2 gives 40.
    	imgRet.bmpWidth=imgRet.width = imgRet.bmp.getWidth()*grf.rX;
    	imgRet.bmpHeight=imgRet.height= imgRet.bmp.getHeight()*grf.rY;
    	return imgRet;
    } 
	/**
	 * 無來源圖下的圖片產生
	 * @param desWidth 新圖的寬
	 * @param desHeight 新圖的高
	 * @param config Bitmap配置
	 */		
	public static Image createImage(float desWidth, float desHeight, Bitmap.Config config) 
	{
		Image image=new Image();
		//建立新圖依 Bitmap.Config配置
		image.bmp=Bitmap.createBitmap((int)desWidth, (int)desHeight, config);
		image.bmpWidth=(int)desWidth;
		image.width=desWidth;
		image.bmpHeight=(int)desHeight;
		image.height =desHeight;
		
		//建立新圖的有Alpha?
		image.bHasAlpha=image.bmp.hasAlpha();
		return image;
	}

	/**
	 * 產生供OpenGL使用的透明圖, Bitmap寬高為２的次方值
	 * @param bmpWidth 圖的寬
	 * @param bmpHeight 圖的高
	 */
	public static Image createGLImage(float bmpWidth, float bmpHeight)
	{
		Image image=new Image();
		//建立新圖大小為２次方整數值
		image.bmp=Bitmap.createBitmap(GLGraphics._getPower((int)bmpWidth), GLGraphics._getPower((int)bmpHeight), Bitmap.Config.ARGB_8888);
		image.bmp.eraseColor(0);	//預設透明色
		// The size fields keep the requested size and not the enlarged bitmap size, so bmpWidth
		// can be smaller than bmp.getWidth(). eraseColor(0) makes every pixel fully transparent.
		image.bmpWidth=bmpWidth;
		image.width=bmpWidth;
		image.bmpHeight=bmpHeight;
		image.height =bmpHeight;
		image.bHasAlpha=image.bmp.hasAlpha();
		return image;
	}
	
	/**
	 * 由圖片檔資料產生，若為pngx格式則一併讀取附加的參照點資料
	 * @param bArySource 原始圖檔
	 * @param offset 資料起始位置
	 * @param length 資料長度
	 * @return image, 解碼失敗時為null
	 */
	public static Image createImage(byte[] bArySource,int offset,int length) 
	{
		Image image=new Image();
		
		try {
			if (is_pngx(bArySource,offset))
			{
				// The layout is: 4-byte magic, a little-endian count at offset+4, then one signed
				// 16-bit x,y pair per point, 4 bytes each. With a count of 2, the points occupy +8
				// to +15, decoding starts at +16, and length shrinks by 16.
				image.nOriginCount = readIntC(bArySource,offset + 4);
				if (image.nOriginCount > 0)
				{
					image.xOff = new int[image.nOriginCount];
					image.yOff = new int[image.nOriginCount];
					for (int xx = 0; xx < image.nOriginCount; xx++)
					{
						image.xOff[xx] = readShortC(bArySource, offset + 8 + xx * 4);
						image.yOff[xx] = readShortC(bArySource, offset + 8 + 2 + xx * 4);
					}
				}
				offset+=8;
				offset+=image.nOriginCount*4;
				length-=8;
				length-=image.nOriginCount*4;
			}
			// A short or malformed buffer throws inside the try. The exception is swallowed and
			// bmp stays null. decodeByteArray also returns null for undecodable data, so both
			// cases end in the null check below.
			image.bmp=BitmapFactory.decodeByteArray(bArySource, offset, length);
		} catch (Exception ex) {
		}
		if (image.bmp==null) 
		{
			Log.e("velnerel.lib", "Image decode error:hash="+Arrays.hashCode(bArySource));
			return null;
		}
		image.bmpWidth=image.width=image.bmp.getWidth();
		image.bmpHeight= image.height =image.bmp.getHeight();
		image.bHasAlpha=image.bmp.hasAlpha();
		return image;
	}
	
	public static Image createImage(MSTextFile fid)
	{
		byte[] tmp=fid.readWCT64();
		// A null result from readWCT64 yields null; otherwise the whole array is decoded, pngx
		// header included.
		if (tmp!=null) return createImage(tmp,0,tmp.length);
		else return null;
	}	
	
	/*
	 * 由內定資源檔產生，不讀取附加的參照點資料
	 */
	public static Image createImage(int id) {
		Image image=new Image();
		
		// Decodes through GameView.mContext. nOriginCount stays 0, so getPoint returns the centre
		// for every index.
		image.bmpWidth=image.width=(image.bmp=BitmapFactory.decodeResource(GameView.mContext.getResources(), id)).getWidth();
		image.bmpHeight=image.height = image.bmp.getHeight();
		image.bHasAlpha=image.bmp.hasAlpha();
		return image;
	}
	
	/**
	 * @param stream 來源的串流
	 * @param imageSize 圖檔大小, 小於等於0時回傳null
	 * @return
	 * @throws IOException
	 */
	public static Image createImage(InputStream stream, int imageSize) throws IOException 
	{
		byte[] bufIn;
		if (imageSize<=0) return null;
		bufIn = new byte[imageSize];
		// read may return fewer bytes than asked, so the loop repeats until imageSize bytes
		// arrive. An end of stream before that throws IOException.
		for (int off=0; off < imageSize;) 
		{
			int l = stream.read(bufIn, off, imageSize - off);
			if (l < 0) 
			{
				throw new IOException("Image creation failed");
			}
			off += l;
		}
		return createImage(bufIn, 0, imageSize);
	}
	
	/** 
	* 從外部資料取得圖片
	* @return
	* @see Bitmap
	*/
	public static Image createImage(Uri uri) throws IOException
	{				
		ContentResolver cr = GameView.mContext.getContentResolver();				
		// A URI that cannot be opened throws FileNotFoundException, an IOException, straight to
		// the caller.
		AssetFileDescriptor descriptor=cr.openAssetFileDescriptor(uri, "r");
		Image image=new Image();
		try {
			image.bmp = BitmapFactory.decodeStream(descriptor.createInputStream());
		}
		catch (Exception ex) {}
		finally { descriptor.close(); }	// also closes the stream made from it
		// Data that does not decode, with or without an exception, returns null.
		if (image.bmp==null)
		{
			Log.e("velnerel.lib", "Image decode decodeStream");
			return null;
		}
		image.bmpWidth=image.width =image.bmp.getWidth();
		image.bmpHeight=image.height= image.bmp.getHeight();
		image.bHasAlpha=image.bmp.hasAlpha();		
		return image;		
	}
	/**
	* 從外部資料取得圖片,將圖片縮放到短邊為height的兩倍, 並置中繪製在寬高兩倍的新圖上
	* @param uri 圖檔uri
	* @param width 欲產生的圖片寬
	* @param height 欲產生的圖片高
	* @return
	*/
	public static Image createImage(Uri uri,int width, int height) throws IOException
	{
		Image image=createImage(uri);
		if (image==null) return null;
		// Square or landscape sources get a display height of 2*height; portrait ones get a
		// display width of 2*width. The other side follows the aspect ratio.
		if (image.width>=image.height) 
			image=image.forceSize(-1, height*2);
		else 
			image=image.forceSize(width*2, -1);
		
		Image destImg = createImage(width*2,height*2,Bitmap.Config.ARGB_8888);
		Graphics grf=destImg.getGraphics();
		grf.drawImage(image, width, height, 3);	//水平及垂直置中
		
		// The bitmap stays 2*width by 2*height pixels but both size fields are set to width and
		// height. With width 100, a 200-pixel bitmap is therefore drawn at 100.
		destImg.width=width;
		destImg.bmpWidth=width;
		destImg.height=height;
		destImg.bmpHeight=height;
		destImg.bHasAlpha=destImg.bmp.hasAlpha();
		
		return destImg;
	}
    
    //檢查"pngx"標頭(little-endian)
    private static boolean is_pngx(byte[] buf, int off)
    {
    	if (readIntC(buf, off) == 0x78676E70)
    			return true;
    	else return false;
    }
    private static int readIntC(byte[] buf, int off)
    {
    	// Assembles four bytes little-endian, lowest byte first. The bytes 01 00 00 00 give 1.
    	return (0x00000000 | ((buf[off + 3] & 0xff) << 24)|((buf[off + 2] & 0xff) << 16)|((buf[off + 1] & 0xff) << 8)|(buf[off] & 0xff)) ;
    }
    private static short readShortC(byte[] buf, int off)
    {
    	// The short is sign-extended when stored into the int offset arrays, so FF FF gives -1.
    	return (short) (((buf[off + 1] & 0xff) << 8)|(buf[off] & 0xff)) ;
    }    
	
	/**
	 * 建立image實體，圖片從內存file讀取
	 * @param fileName 檔名
	 */
	public static Image createImage(String fileName)
	{
		//串流方式取得
		ContextWrapper contextWrapper = new ContextWrapper(GameView.mContext);
		Image i=null;
		try {
			// Any failure, including a missing file or a bitmap that does not decode (getWidth on
			// null), ends in the catch and returns null. bHasAlpha is not set on this path.
			FileInputStream inS = contextWrapper.openFileInput(fileName);
			
			Image image=new Image();
			image.bmp=BitmapFactory.decodeStream(inS);
			inS.close();
			image.bmpWidth=image.width=image.bmp.getWidth();
			image.bmpHeight=image.height=image.bmp.getHeight();
			i=image;
		} catch (Exception e) {
			i=null;
		}
		return i;
	}
	
	/**
	 * 依比例縮放自身的圖, 參照點一併縮放
	 * @param scale 縮放比例
	 * @return this
	 */
	public Image transformImage(float scale)
	{
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		// The scaled copy is made before the old bitmap is recycled. Display size resets to the
		// new pixel size, discarding any earlier zoom. Points truncate: with scale 0.5, xOff 15
		// becomes 7.
		Bitmap newBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
		bmp.recycle();
		bmp=newBmp;
		bmpWidth=width=newBmp.getWidth();
		bmpHeight=height=bmp.getHeight();
		for (int i=0; i<nOriginCount; i++)
		{
			xOff[i]=(int)(xOff[i]*scale);
			yOff[i]=(int)(yOff[i]*scale);
		}
		return this;
	}
	
	public boolean write2File(String fileName)
	{
		if (bmp==null) return false;
		boolean r;
		
		ContextWrapper cw = new ContextWrapper(GameView.mContext);
		
		try {
			FileOutputStream out = cw.openFileOutput(fileName, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality argument has no effect. MODE_PRIVATE overwrites an
			// existing file of that name.
			bmp.compress(Bitmap.CompressFormat.PNG,100, out);
			out.flush();
			out.close();
			r=true;
		} catch (Exception e) {
			r=false;
		}
		return r;
	}
	
	
	/**
	 * @param stream 目標串流
	 * @param quality 壓縮率
	 * @see Graphics
	 * @see GLGraphics
	 */
	public boolean write2Stream(OutputStream stream,int quality) 
	{
		if (bmp == null) return false;
		try {
			// JPEG has no alpha channel, so transparency is lost. The stream is flushed but not
			// closed; it stays with the caller.
			bmp.compress(Bitmap.CompressFormat.JPEG, quality, stream);
			stream.flush();
			return true;		    
		    } catch (Exception e) {
		    	Log.d("velnerel.lib","write2Stream error:" + e.toString());
		    	return false;
		    }	
	}
	
	/**
	 * 取得base64字串
	 * @param quality 壓縮比例,0-100
	 * @return base64 編碼字串
	 */
	public String getBase64(int quality) 
	{
	    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    // The result of write2Stream is ignored, so a null bitmap yields the encoding of an empty
	    // array. The flags give '-' and '_' and no line breaks.
	    write2Stream(byteArrayOutputStream,quality);
	    return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);		
		
	}
	/**
	 * 取得image特徵編號==Bitmap特徵編號
	 * @return signature
	 */
	public int getSignature()
	{
		// Computed lazily once, as the hash of the JPEG bytes at quality 90. Later pixel changes
		// are not reflected, and a hash that happens to be 0 is recomputed on every call.
		if (signature==0)
		{
	    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	    	write2Stream(byteArrayOutputStream,DEAFULT_QUALITY);
	    	signature=Arrays.hashCode(byteArrayOutputStream.toByteArray());
		}
		return signature;
	}

	/**
	 * @return Graphics
	 */
	public Graphics getGraphics()
	{
		// Each call wraps the same bitmap in a new Graphics, so drawing on it changes this image's
		// pixels.
		return new Graphics(bmp);
	}	
	/**
	 * 再不用了，務必呼叫此釋放記憶體
	 */
	public void destroy()
	{
		GLGraphics.releaseTexture(getTextureID());
		if (bmp!=null && !bmp.isRecycled()) bmp.recycle();
		bmp=null;
	}
	
	public int getTextureID() {return idTexture;}
	public void setTextureID(int id) { idTexture=id;}
	
    /**
     * set the image size according to zoom in/out.
     * @param x : the multiplier for the image width
     * @param y : the multiplier for the image height
     */
    public Image zoom(float x, float y)
    {
    	// Multiplies the pixel size, not the current display size, so zooms do not stack.
    	// zoom(2,2) called twice still gives twice the pixel size.
    	width = bmp.getWidth() * x;
		height = bmp.getHeight() * y;
    	return this;
    }
    
	/**
     * set the image size by its original bmp size
     */
    public Image reset() 
    {
    	return forceSize(0,0);
    }
    /**
     * 強迫變成實際畫面大小
     * @param w 像素
     * @param h 像素
     */
    public Image forceSize(float w, float h) 
    {
		// Resets to pixel size first, so the ratio kept below is the bitmap's. For a 200x100
		// bitmap, forceSize(-1,50) calls forceHeight(50) and gives width 100.
		width = bmp.getWidth();
		height= bmp.getHeight();
    	if (w<=0 && h<=0) return this;
    	if (w<=0) return forceHeight(h);
    	if (h<=0) return forceWidth(w);
    	width=w;
    	height=h;
    	return this;
    }
    
    /**
     * 強迫變成實際寬，高等比例adjust
     * @param w 新的寬
     */
    public Image forceWidth(float w ) 
    {
    	// Uses the current display ratio and must compute height before width is overwritten. At
    	// 200x100, forceWidth(50) gives a height of 25.
    	height=w/width*height;
    	width=w;
    	return this;		
    }
    /**
     * 強迫變成實際高，寬等比例adjust
     * @param w 新的高
     */
    public Image forceHeight(float w ) 
    {
    	width=w/height*width;
    	height=w;
    	return this;		
    }
	/**
	 * 調整大小成width,height限制內,會保留原寬高比
	 * @param w 像素
	 * @param h 像素
	 */
    public Image ensureSize(float w, float h) 
    {
    	// For a 200x100 bitmap and a 100x100 box, pW is 0.5 and pH is 1. The smaller factor wins,
    	// giving 100x50, which fits inside the box.
    	float pW = w / bmp.getWidth();
    	float pH = h / bmp.getHeight();
    	
    	if (pW>pH)
    		return zoom(pH,pH);
    	else
    		return zoom(pW,pW);    	
    }	
    
  	/**
	 * 調整大小成width,height<font color=red>填滿</font>,會保留原寬高比
	 * @param w 像素
	 * @param h 像素
	 */
    public Image ensureFillSize(float w, float h) 
    {
    	float pW = w / bmp.getWidth();
    	float pH = h / bmp.getHeight();
    	
    	// Same 200x100 bitmap and 100x100 box: the larger factor 1 wins, giving 200x100, which
    	// covers the box.
    	if (pW>pH)
    		return zoom(pW,pW);
    	else
    		return zoom(pH,pH);    	
    }
    
	/**
	 * @return image width
	 */
	public float getWidth()
	{
		return width;
	}
	/**
	 * @return image height
	 */
	public float getHeight()
	{
		return height;
	}



	/**
	 * 取得關鍵參照點個數
	 * @return count
	 */
	public int getPointCount()
	{
		return nOriginCount;
	}
	/**
	 * 依序取得產生圖片時的多個參照點, 無此參照點時為圖片中心
	 * @param index
	 * @param pt 參照點座標(相對位置)
	 */
	public void getPoint(int index, PointF pt)
	{
		// Indexes past the count fall back to the display centre. Stored points are bitmap pixels
		// scaled to display size: xOff 10 with a 100-pixel bitmap and width 200 gives 20.
		if (index>=nOriginCount)
			pt.set(width/2,height/2);
		else
		{
	   		pt.x=xOff[index]* width /bmp.getWidth();
	   		pt.y=yOff[index]* height/bmp.getHeight();
		}
	}
	
	
	/**
	 * 取得暫存的陰影
	 * @return Bitmap shadowBmp
	 */
	public Bitmap extractAlpha()
	{
		if (bmp!=null && shadowBmp==null)
			shadowBmp=bmp.extractAlpha();
		return shadowBmp;
	}

	// anchor: 8=右, 1=水平置中, 32=下, 2=垂直置中
	public boolean hitTest(float x, float y, int anchor)
	{
		// Shifts the anchor so that x and y become offsets from the image's top-left. With RIGHT
		// and width 100, x=-10 becomes 90, which is inside.
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT)	x+=width;
		else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER)	x+=width/2;
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM)	y+=height;
		else if ((anchor & Graphics.VCENTER) == Graphics.VCENTER)	y+=height/2;
		if (x < 0||x>=width) return false;
		if (y < 0||y>=height) return false;
		
		x=x*bmp.getWidth()/width;
		y=y*bmp.getHeight()/height;

		// The display offset is scaled to a bitmap pixel. Only a pixel whose ARGB value is exactly
		// 0 counts as a miss.
		return (bmp.getPixel((int)x, (int)y)!=0);
	}
}

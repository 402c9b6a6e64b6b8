/*
 * Caches decoded Images in an array under one int key, with the source in the upper 16 bits and
 * the chunk index in the lower 16. The source is either an index into strMSR or a chunk-file
 * name's hash code. On a lookup miss, the pool opens the chunk file on msr, loads the image
 * through loadImage, appends it and marks the array unsorted. The next Search with eight or more
 * entries then sorts by descending key before a binary search. Each cache hit raises a use counter
 * that releaseSomeImage reads to evict the least-used entry, and removing an entry recycles its
 * bitmap.
 */
package velnerel.lib;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImagePool
{
    /**
     * Starting capacity of imgCache; addElement grows it 50 slots at a time.
     */
    static int INITIAL_SIZE = 50;

	class CachedImage
	{
	    private Image image;
	
	    public int dwKey;
	    /**
	     * Raised by each getImage call; releaseSomeImage evicts the entry with the smallest count.
	     */
	    int nUsed;
	
	    CachedImage(int key, Image img)
	    {
	        image = img;
	        dwKey = key;
	        nUsed = 0;
	    }
	
	    Image getImage() 
	    { 
	    	nUsed++; 	    	
	    	return image;
	    }
	}

	/**
	 * Live entries occupy slots 0..nCacheSize-1; later slots are null.
	 */
	CachedImage[] imgCache = new CachedImage[INITIAL_SIZE];
    int nCacheSize = 0;

    public MSR msr;
    /**
     * Chunk-file names chosen by the img argument of the int-keyed methods; must be filled before
     * those methods open a file.
     */
    public String strMSR[];

    /**
     * Set on each append and cleared by Search after sorting, so several loads in a row cost one
     * sort.
     */
    boolean bSortRequired = false;
    void addElement(CachedImage obj)
    {
        // Grows one slot early: with 50 slots, the add that finds nCacheSize 49 makes a 99-slot
        // array, copies the 49 entries and stores the new one at index 49.
        if( nCacheSize == imgCache.length-1 )
        {
        	CachedImage[] old=imgCache;
            imgCache = new CachedImage [nCacheSize + 50];
            System.arraycopy( old , 0, imgCache, 0, nCacheSize);
        }
        imgCache[nCacheSize++]=obj;
    }
    
    public ImagePool( MSR msr )
    {
    	this.msr = msr;
    }    

    public ImagePool()
    {
    	this.msr = new MSR();
    }    

    public void releaseImage( int img, int index )
    {
    	// Example: img 3 and index 5 give 0x30005; index must stay below 0x10000 or its bits
    	// overlap img's.
    	int k = ( img << 16 ) | index;
    	
    	k = Search( k );
    	if( k < 0 ) return;
    	removeElementAt( k );
    }

    void removeElementAt(int idx)
    {
    	// Recycling makes the bitmap unusable, so a caller still holding this Image can no longer
    	// draw it.
    	imgCache[idx].image.bmp.recycle();
        // Shifting the tail down one slot keeps the descending key order, so removals need no
        // re-sort.
        System.arraycopy(imgCache,idx+1,imgCache,idx,imgCache.length-idx-1);
        imgCache[--nCacheSize] = null;
    }

    // three-way partition, keys end up in descending order
    private void qksort(int lo,int hi)
    {
        if(lo>=hi) return;
        int i=lo,j=hi;
        // The middle element's key is the pivot; greater keys are swapped into the prefix starting
        // at lo, and smaller keys are left behind j.
        int key = imgCache[(i+j)>>1].dwKey;
        int p = lo;
        while(i <= j)
        {
            if(imgCache[j].dwKey < key)
            {
                j--;
                continue;
            }
            CachedImage img = imgCache[i];
            imgCache[i] = imgCache[j];
            imgCache[j] = img;
            if(imgCache[i].dwKey > key)
            {
                CachedImage img2 = imgCache[p];
                imgCache[p] = imgCache[i];
                imgCache[i] = img2;
                p++;
            }
            i++;
        }
        // After the loop, lo..p-1 holds keys above the pivot and j+1..hi keys below it, with
        // pivot-equal keys between, so only the two outer ranges recurse.
        qksort(lo,p-1);
        qksort(j+1,hi);
    }

    public int Search(int key)
    {
    	// Below eight entries a linear scan is used and any pending sort is left for later.
    	if( nCacheSize < 8 )
    	{
            for (int i=0;i<nCacheSize;i++)
    		{
    	        if (imgCache[i].dwKey == key)
    			{
    				return i;
    			}
    		}
            return -1;
    	}

    	// Sorting is done here, once per batch of appends, instead of on every insert.
    	if( bSortRequired )
    	{
    		qksort( 0, nCacheSize-1 );
            bSortRequired = false;
    	}

        int lo = 0, hi = nCacheSize-1, mid;

        do
        {
            mid = (lo + hi) >> 1;
            if (imgCache[mid].dwKey == key)
            {
            	return mid;
            }
            else if (imgCache[mid].dwKey < key)
            {
            	// Keys run in descending order, so a smaller key at mid means the target lies to
            	// the left. Example with keys 9,7,4,2 searching 3: mid 1 (7) moves lo to 2, mid 2
            	// (4) moves lo to 3, mid 3 (2) moves hi to 2, and the loop ends with -1.
            	hi = mid - 1;
            }
            else
            {
            	lo = mid + 1;
            }
        } while (lo <= hi);

        return -1;
    }
    
    boolean releaseSomeImage()
    {
    	// false tells the caller there was nothing left to free.
    	if( nCacheSize == 0 ) return false;
    	// Entries counted 0xffff or more are never chosen; if all are, nothing is removed but true
    	// is still returned.
    	int MAX = 0xffff;
    	int mv = MAX;
    	int mi = -1;
    	
        for (int i=0;i<nCacheSize;i++)
        {
        	CachedImage e = imgCache[i];
        	if( mv > e.nUsed )
        	{
        		mv = e.nUsed;
        		mi = i;
        	}
        }
        
        if( mi < 0 ) return true;
        
        removeElementAt( mi );
        
    	// Asks for a collection so the recycled bitmap's memory can be reclaimed.
    	System.gc();
    	return  true;
    }
    
    protected Image loadImage(MSR msr, int msrIndex, int key) 
    { 
    	Image img; 
    	// With no MSR the image is built by Image.createImage from msrIndex alone.
    	if( msr == null )
    	{
    		img = Image.createImage( msrIndex );    		
    	}
    	else
    	{
    		img = msr.loadChunkImage(msrIndex);
    	}
		addElement(new CachedImage( key, img ));
	    // Appending breaks the descending order, so the next Search with eight or more entries
	    // re-sorts.
	    bSortRequired = true;
    	return img; 
    }
    
    public synchronized void  storeImage( int key, Image img ) 
    { 
    	int a = Search( key );
    	if( a < 0 )
    	{
    		addElement(new CachedImage( key, img ));
    	    bSortRequired = true;
    	}
    	else
    	{
    		// An existing key keeps its slot, so only the image reference changes and the order
    		// stays valid.
    		imgCache[a].image = img;
    	}
    }

    public void release( int key )
    {
    	int i = Search(key);
    	if(i>=0) removeElementAt(i);
    }
    
    public void releaseAllImage()
    {
    	// closeChunkFile also forgets the open file's name, so the next prepare or draw call
    	// reopens it.
    	msr.closeChunkFile();
    	for( int i = 0; i < nCacheSize ; i++ )
    	{
    		if( imgCache[i] != null  && imgCache[i].image  != null  && imgCache[i].image.bmp != null )
    		{
    			imgCache[i].image.bmp.recycle();
    			imgCache[i].image.bmp = null;
    		}
    		imgCache[i] = null;
    	}
		// The array keeps its capacity; only the count resets.
		nCacheSize = 0;
    	System.gc();
    }

    public void closeMSR()
    {
    	msr.closeChunkFile();
    	System.gc();
    }
    
    boolean drawCachedImage( Graphics dc, int key, float x, float y, int aLayoutFlag )
    {
    	int l = Search( key );
    	
    	if( l < 0 ) return false;

    	// getImage counts this draw as a use for eviction.
    	Image  img = imgCache[l].getImage();
        
    	dc.drawImage( img, x, y, aLayoutFlag );
    	return true;
    }

    boolean drawCachedImage( Graphics dc, int key, float x, float y, float w, float h, int aLayoutFlag )
    {
    	int l = Search( key );
    	
    	if( l < 0 ) return false;

        Image img = imgCache[l].getImage();
        // The size is forced on the cached Image itself before drawing.
        img.forceSize( w, h );

    	dc.drawImage( img, x, y, aLayoutFlag );
    	return true;
    }
    
    public Image loadCachedImage( int key )
    {
    	int l = Search( key );
    	
    	if( l < 0 ) return null;

    	CachedImage c = imgCache[l];

    	if( c != null ) return c.getImage();
    	return null;
    }
    
    /**
     * Takes a slot index such as a Search result rather than a key; it also counts a use.
     */
    public Image getCache( int l )
    {
    	if( l < 0 ) return null;

    	CachedImage c = imgCache[l];

    	if( c != null ) return c.getImage();
    	return null;
    }    
    
    public Image prepareImages( int img, int index )
    {
    	int key = ( img << 16 ) | index;

    	Image ia = loadCachedImage( key );
    	if( ia == null )
    	{
	    	// img -1 sets the key's upper 16 bits to all ones (0xFFFF0000 | index) and loads
	    	// through Image.createImage instead of a chunk file.
	    	if( img == -1 )
	    	{
	    		return loadImage( null , index , key );
	    	}
	    	
		    // openChunkFile returns at once when this file is already open, so loads from one file
		    // reuse its stream.
		    msr.openChunkFile(strMSR[ img ]);
			ia = loadImage( msr, index, key );
    	}
    	return ia;
    }

    public Image prepareImages( String strMSR, int index )
    {
    	// Only the low 16 bits of the hash code survive the shift, so names whose hashes agree
    	// there share keys.
    	int key = ( strMSR.hashCode() << 16 ) | index;
    	
    	Image ia = loadCachedImage( key );
    	if( ia == null )
    	{    			
		    msr.openChunkFile(strMSR);
			ia = loadImage( msr, index, key );
    	}
    	return ia;
    }
    
    /**
     * Loads straight from the chunk file without caching, so eviction and releaseAllImage never
     * recycle the result.
     */
    public Image prepareNonDisposableImage( String strMSR , int index )
    {
    	msr.openChunkFile( strMSR );

		return msr.loadChunkImage(index);
    }

    public Image prepareNonDisposableImage( int msrIndex , int index )
    {    	
    	msr.openChunkFile( strMSR[msrIndex] );
		return msr.loadChunkImage(index);
    }

    public Drawable loadImageAsDrawable( int img, int index )
    {
    	int key = ( img << 16 ) | index;
    	
    	// A miss loads without adding to the cache, so each miss reads the chunk again; the
    	// drawable wraps the image's bitmap.
    	Image ia = loadCachedImage( key );
    	if( ia == null )
    	{
	    	msr.openChunkFile(strMSR[ img ]);
			ia = msr.loadChunkImage(index);
    	}
		return new BitmapDrawable(ia.bmp);    	
    }
    
    public Drawable loadImageAsDrawable( String strMSR, int index )
    {
    	int key = ( strMSR.hashCode() << 16 ) | index;
    	
    	Image ia = loadCachedImage( key );
    	if( ia == null )
    	{
    		msr.openChunkFile( strMSR );
    		ia = msr.loadChunkImage(index);
    	}
   		return new BitmapDrawable(ia.bmp);
    }    
    
    public void drawGeneralImage( Graphics dc, int img, int index, float x, float y, int aLayoutFlag)
    {   	
    	int key = ( img << 16 ) | index;
    	
    	// A hit draws from the cache; a miss opens the file, loads and caches the image, then
    	// draws it.
    	if( drawCachedImage( dc, key, x, y, aLayoutFlag ) )
    	{
    		return;
    	}

    	msr.openChunkFile( strMSR[ img ] );
		Image i = loadImage( msr, index, key );
        dc.drawImage( i , x, y, aLayoutFlag);        
    }
    
    public void drawGeneralImage( Graphics dc, int img, int index, float x, float y, float w, float h, int aLayoutFlag)
    {   	
    	int key = ( img << 16 ) | index;
    	
    	if( drawCachedImage( dc, key, x, y, w, h, aLayoutFlag ) )
    	{
    		return;
    	}

    	msr.openChunkFile( strMSR[ img ] );
		Image i = loadImage( msr, index, key );
		i.forceSize( w, h );
        dc.drawImage( i , x, y, aLayoutFlag);
    }
    
    public void drawGeneralImage(Graphics dc, String strMSR, int index, float x, float y, int aLayoutFlag)
    {   	
    	int key = ( strMSR.hashCode() << 16 ) | index;

    	if( drawCachedImage( dc, key, x, y, aLayoutFlag ) )
    	{
    		return;
    	}

    	msr.openChunkFile( strMSR );

		Image i = loadImage( msr, index, key );

        dc.drawImage( i , x, y, aLayoutFlag);        
    }

    public void drawGeneralImage( Graphics dc, String strMSR, int index, float x, float y, float w, float h, int aLayoutFlag)
    {   	
    	int key = ( strMSR.hashCode() << 16 ) | index;
    	
    	if( drawCachedImage( dc, key, x, y, w, h, aLayoutFlag ) )
    	{
    		return;
    	}

    	msr.openChunkFile( strMSR );
		
		Image i = loadImage( msr, index, key );
		i.forceSize( w, h );
        dc.drawImage( i , x, y, aLayoutFlag);
    }
}

/*
 * Reads chunk archives laid out as a count, an offset table of count+1 entries, and chunks where
 * chunk i spans offset[i] up to offset[i+1]. openChunkFile searches locale-specific assets, plain
 * assets and then the app's files directory, and keeps the file open until another name or
 * closeChunkFile. loadChunk reads either from a forward-only asset stream, tracking its position
 * in lPos, or from a RandomAccessFile by seeking. The chunk loaders size a buffer from
 * neighbouring offsets and decode it, and static helpers check, remove and date archive files.
 */
package velnerel.lib;

import android.graphics.Movie;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Locale;

public class MSR
{
	InputStream is = null;
	RandomAccessFile sf = null;
    /**
     * Holds nSize entries; getSize reports nSize-1, the number of chunks.
     */
    int[] offset = null;
    /**
     * Current position of the asset stream, which can only skip forward.
     */
    int lPos = 0;
    int nSize = 0;
	String strChunkFile = "";
	String strFilePath = "";
	int LastRID = -1;

	public MSR()
	{
	}	

	public synchronized int getSize()
	{
		// One fewer than the offset count, since the last offset only closes the last chunk.
		return nSize-1;
	}
	
	public synchronized boolean openChunkFile( String chunkfile )
	{
		// Compared before the .msr suffix is added, because strChunkFile holds the name as passed.
		if( chunkfile.equals(strChunkFile) ) return true;

		if( is != null ) closeChunkFile();
		
		if( sf != null ) try { sf.close(); } catch (IOException e) {}; sf = null;
		
		strChunkFile = chunkfile;
		
		if( !strChunkFile.endsWith(".msr") ) chunkfile += ".msr";
		
		// Example with locale en_US and name ui: tries en_US/ui.msr, en/ui.msr, en/ui.msr again,
		// ui.msr in assets, then ui.msr in the files directory.
		if( _open( Locale.getDefault() + "/" + chunkfile )
		||  _open( Locale.getDefault().getLanguage() + "/" + chunkfile )
		||  _open( "en/" + chunkfile )
		||  _open( chunkfile )
		||	_openLocal( chunkfile ) ) {
            // The stream now sits right after the table, taken to be where chunk 0 starts.
            lPos = offset[0];
		} else {
			// Clearing the name lets the next call with the same name try again.
			strChunkFile = null;
			return false;
		}
		return true;
	}
	
	public boolean _open( String chunkfile ) {
		try
		{
			is = GameView.mContext.getAssets().open(chunkfile);
			// The stored count is one less than the number of offsets.
			offset = new int[ nSize = readInt() + 1 ];
			for( int i = 0 ; i < nSize ; i++ )
			{
				offset[i] = readInt();
			}
			strFilePath = chunkfile;
		}
		catch( Exception e )  {
			return false;
		}
		sf = null;
		return true;
	}

	public boolean _openLocal( String chunkfile ) {
		is = null;
		File msrf = getMSRFile( chunkfile );
		if( !msrf.exists() ) {
			return false;
		} else {
			try {
				sf = new RandomAccessFile( msrf , "r" );
				offset = new int[ nSize = MSNetwork.htonl(sf.readInt())+1 ];
				for( int i = 0 ; i < nSize ; i++ ) {
					offset[i] = MSNetwork.htonl( sf.readInt() );
				}
			
				return true;
			} catch( Exception e ) {
				Log.d( "velnerel.lib", "File load error:" + e.toString() );
			} 
		}
		return false;
	}
	
	public synchronized void loadChunk( int index , byte[] buf )
	{
		if ( is != null )
		{
			try
			{
				// Asset streams cannot seek back, so the asset is reopened and skipped from its
				// start.
				if( lPos > offset[index] )
				{
					is.close();
					is = null;					
					is = GameView.mContext.getAssets().open(strFilePath);
					is.skip(offset[index]);
				}
				else if( lPos < offset[index] )
				{
					is.skip( offset[index] - lPos );
				}
				// A packed asset may return fewer bytes a read, so read until buf is full.
				new DataInputStream(is).readFully(buf);
	
				// The read ends where the next chunk starts.
				lPos = offset[index+1];
			}
			catch( Exception e )
			{}
		}
		else if( sf != null )
		{
            try
            {
            	sf.seek( offset[index]);
            	sf.readFully(buf);
            	lPos = offset[index+1];
            }
            catch (IOException e) { Log.d( "velnerel.lib" , "MSR error in RA file" ); }
		}
	}

	public synchronized Movie loadChunkMovie( int index )
	{
		// Indexes at or past the chunk count yield null.
		if( index >= getSize() ) return null;
		int l = offset[index+1] - offset[index];

		byte[] b = new byte[l];
	
		loadChunk( index, b );
		return Movie.decodeByteArray( b , 0 , l );
	}
	
	public synchronized Image loadChunkImage( int index )
	{
		if( index >= getSize() ) return null;

		int l = offset[index+1] - offset[index];

		byte[] b = new byte[l];

		loadChunk( index, b );
		
		Image i = null;

		// An OutOfMemoryError while decoding or transforming leaves the result null.
		try
		{
			i = Image.createImage( b , 0 , l );
			
			// Example: rX 2.0 transforms the image by 0.5.
			if( GameView.rX >= 1.5f )
			{
				i.transformImage(1.0f/GameView.rX);				
			}
		}
		catch (OutOfMemoryError e)
		{}
		return i;
	}

	public synchronized byte[] loadData( int index )
	{
		if( index >= getSize() ) return null;
		byte[] b = new byte[offset[index+1] - offset[index]];
		loadChunk( index, b );
		return b;
	}
	
    public int readInt( byte[] buf , int offset )
    {
        return ( ((buf[offset + 0] & 0xFF) << 24) + ((buf[offset + 1] & 0xFF) << 16) +
        		((buf[offset + 2] & 0xFF) << 8) + (buf[offset + 3] & 0xFF) );
    } 
    
    public void writeInt( byte[] buf , int offset , int v)
    {
        buf[offset + 3] = (byte)(v & 0xFF);
        buf[offset + 2] = (byte)((v >> 8) & 0xFF);
        buf[offset + 1] = (byte)((v >> 16) & 0xFF);
        buf[offset + 0] = (byte)((v >> 24) & 0xFF);
    }
    
    public synchronized int readInt() throws Exception
    {
        // Little-endian: bytes 01 00 00 00 give 1.
        int a = is.read() << 0;
        int b = is.read() << 8;
        int c = is.read() << 16;
        int d = is.read() << 24;
    	return a|b|c|d;
    }

    public synchronized void closeChunkFile()
    {
        offset = null;
        try
        {
        	if( is != null ) is.close();
        	if( sf != null ) sf.close();
        }catch (Exception e){}
        is = null;
        sf = null;
        // Clearing the name makes the next openChunkFile reopen even the same file.
        strChunkFile = null;
    }
    
	public static boolean isExist( String chunkfile ) {
		if( chunkfile == null ) return false;
		else return ( getMSRFile(chunkfile).exists() );
	}
	public static boolean isExist(String chunkfile, int filesize) {
		if( chunkfile == null ) return false;
		else return ( getMSRFile(chunkfile).length() == filesize );
	}
	public static boolean remove(String chunkfile) {
		if( chunkfile == null ) return true;
		else return ( getMSRFile(chunkfile).delete() );
	}

	public static File getMSRFile(String chunkfile) {
		if(chunkfile == null) chunkfile = "";
		return new File( GameView.mContext.getFilesDir().getAbsolutePath(), chunkfile );
	}
	
	public static long getAvailableDiskSpace() {		
		File newDataDir = getMSRFile("pv");
		if(!newDataDir.exists()) newDataDir.mkdir();
		// Creates the pv directory when absent and returns the usable space of its volume.
		return  newDataDir.getUsableSpace();
	}
	
	public static long getModified(String chunkfile) {
		if( chunkfile == null ) return 0;
		File file = getMSRFile(chunkfile);
		// Returns 0 for a null name or a missing file.
		if( file.exists() )	return file.lastModified();
		return 0;
	}
}

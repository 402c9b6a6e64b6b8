/*
 * Stores a game record as one byte buffer in app-private storage. Writes go through big-endian
 * write methods; close() then stores a CRC-32 of the payload, scrambles the buffer and writes it
 * out. open() for reading loads the file, unscrambles it and rejects it unless the stored CRC
 * matches. The four-byte CRC sits at offset 0, so payload reads and writes start at position 4 and
 * must repeat the order and widths used when writing. SECURE_LEVEL picks the mode: 0 uses CRC seed
 * -1, 1 a fixed seed, and 2 the fixed seed plus scrambling keyed by ANDROID_ID.
 */
package velnerel.lib;

import android.content.ContextWrapper;
import android.provider.Settings;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Random;

public class MSDRMFile
{
	public static int SECURE_LEVEL = 2;
	
	/**
	 * Payload length: file length minus 4 after a read open, capacity minus 4 after a write open.
	 */
	public int nFileSize; 
	/**
	 * Initial write-buffer capacity; chksize grows past it as needed.
	 */
	public int RMS_MAX_SIZE = (4096);
    private FileInputStream hInFile;
    private FileOutputStream hOutFile;
    String strKey;
    
	private int nPosition; 
    private boolean bWriteMode; 
    
    byte[] iobuffer; 
    /**
     * 256-byte pad regenerated from otpSeed before each encrypt or decrypt.
     */
    byte[] otp; 
    private byte[] keyBytes;
    /**
     * Set by init: -1 gives the usual CRC-32, and levels above 0 use a fixed nonzero seed instead.
     */
    private int crcSeed;
    private int otpSeed;
    /**
     * Shared by all instances; reseeding before each use reproduces the same pad.
     */
    static Random rnd = new Random();
    
    public MSDRMFile( int maxSize )
    {
    	crcSeed = -1;
    	iobuffer = null;
    	otp = new byte [256];
    	crc_table = null;
    	RMS_MAX_SIZE = maxSize;
    	
    	init();
    }

    public MSDRMFile()
    {
    	crcSeed = -1;
    	iobuffer = null;
    	otp = new byte [256];
    	crc_table = null;    	
    	init();
    }
    
    public void init()
    {
        if( SECURE_LEVEL > 0 )
        	crcSeed = 0x6b637566;
        else
        	crcSeed = -1;
        
        otpSeed = 20110420;
        // cipher key taken from the device id
        
        try{
        	// The ANDROID_ID bytes key the scrambling; if the lookup throws, a fixed fallback key
        	// is used, and files written under one key fail to verify under the other.
        	keyBytes = Settings.System.getString(GameView.mContext.getContentResolver(), 
        			Settings.Secure.ANDROID_ID).getBytes();
        }catch( Exception e ){
        	
        	keyBytes = "<fallback-key>".getBytes();
        }
    }
    
    public static void delete( String name )
    {
    	ContextWrapper c = new ContextWrapper(GameView.mContext);
    	try
    	{
    		c.deleteFile(name);
    	}catch( Exception e ){}
    }

    public boolean open( String strKey, boolean bWrite )
    {
        nPosition = 0;
        bWriteMode = bWrite;
        hInFile = null;
        hOutFile = null;
        this.strKey = strKey;

        ContextWrapper c = new ContextWrapper(GameView.mContext);
    	
        if( !bWrite )
        {
    		try
    		{
    			hInFile = c.openFileInput(strKey);
                // The whole file is read at once into a buffer sized by available().
                iobuffer = new byte[hInFile.available()];
                hInFile.read(iobuffer);
        	}
        	catch( Exception e )
        	{
        		close();
        		return false;
        	}
        	
        	try
    		{
        		// Decryption covers the CRC bytes too, so the stored CRC is read only afterwards.
        		nFileSize = iobuffer.length - 4;
                decryptBuffer();
                
        		// Reads offset 0 and leaves nPosition at 4, where the payload starts.
        		int crc = readInt();
        		// A mismatch rejects corrupted files and files scrambled under another key or
        		// level.
        		if( crc != crc( iobuffer, 4, iobuffer.length - 4 , crcSeed ) )
        		{
        			close();
        			return false;
        		}
        		return true;
    		}
        	catch( Exception ee )
        	{
        		Log.d( "RMS", "RMS.open():" + ee.toString() );
        		close();
        	}
    	}
        else
        {
        	try
        	{
                iobuffer = new byte [RMS_MAX_SIZE];
                // Reserves bytes 0..3 for the CRC that close() fills in.
                nPosition = 4;
                nFileSize = RMS_MAX_SIZE - 4;
                return true;
        	}
        	catch( Exception e )
        	{
        		Log.d( "RMS", "RMS.open():" + e.toString() );
        	}
        }
    	return false;
    }

    public void close()
    {    
    	try
    	{
	        // Only close() writes the file, so a write-mode record that is never closed is not
	        // saved.
	        if( bWriteMode )
	        {
	        	ContextWrapper c = new ContextWrapper(GameView.mContext);
	        	hOutFile = c.openFileOutput(strKey, android.content.Context.MODE_PRIVATE);
	            // The CRC covers payload bytes 4..nPosition-1 and is stored before scrambling,
	            // matching the read order in open.
	            writeInt( iobuffer, 0, crc( iobuffer, 4, nPosition - 4, crcSeed) );
	            encryptBuffer();
	            // Only nPosition bytes are written, not the full capacity.
	            hOutFile.write(iobuffer, 0, nPosition);
	            hOutFile.close();
	            hOutFile = null;
	            iobuffer = null;
	        }
	        
	        if( hInFile != null )
	        {
	            hInFile.close();
	            hInFile = null;
	            iobuffer = null;
	        }
    	}catch( Exception e ){
    		Log.d( "RMS", "RMS.close():" + e.toString() );
    		try { if( hOutFile != null ) hOutFile.close(); } catch( Exception x ){}
    	}
    }
    
    void decryptBuffer()
    {
        if( SECURE_LEVEL < 2 ) 
        	return;
        
        rnd.setSeed( otpSeed );
        rnd.nextBytes( otp );
        int otpi = 0, cipher, seedLen = keyBytes.length;
        
        // Each byte's pad index depends only on its position i, so scrambling the whole capacity
        // and writing a prefix still decrypts byte for byte. With key bytes 97, 98: i 0 sums to 97
        // and uses otp[97], i 1 reaches 195 and uses otp[195], and i 2 reaches 292 and uses
        // otp[36].
        for( int i = 0 ; i < iobuffer.length ; i++ )
        {
        	cipher = iobuffer[i];
        	otpi+=keyBytes[ i % seedLen ];
        	// Subtracting the pad byte undoes the addition in encryptBuffer; byte wraparound keeps
        	// both steps exact.
        	iobuffer[i] = (byte) ( cipher - otp[ otpi & 0xff ] );
        }
    }

    void encryptBuffer()
    {
        if( SECURE_LEVEL < 2 ) 
        	return;
        
        rnd.setSeed( otpSeed );
        rnd.nextBytes( otp );
        int otpi = 0, cipher, seedLen = keyBytes.length;
        
        for( int i = 0 ; i < iobuffer.length ; i++ )
        {
        	cipher = iobuffer[i];
        	otpi+= keyBytes[ i % seedLen ];
        	iobuffer[i] = (byte) ( cipher + otp[ otpi & 0xff ] );
        }
    }    
    
// ------------------------------------------------------------------    

    public boolean eof()
    {
        // In write mode this compares against capacity, not the written length.
        return ( nPosition >= iobuffer.length );
    }
    /**
     * Only the int 1 reads as true, matching writeBool.
     */
    public boolean readBool(){ return readInt() == 1; }
    public byte readByte(){ return iobuffer[nPosition++]; }
    public int readInt()
    {
    	int a = readInt( iobuffer, nPosition );
		nPosition+=4;
		return a;
    }
    
    public int readInt( byte[] buf , int offset )
    {
        return ( ((buf[offset + 0] & 0xFF) << 24) + ((buf[offset + 1] & 0xFF) << 16) +
        		((buf[offset + 2] & 0xFF) << 8) + (buf[offset + 3] & 0xFF) );
    }        

    public long readLong()
    {
        long a = 0;
        
        for( int i = 0 ; i < 8 ; i++ )
        {
        	// Big-endian: the first byte lands in bits 56..63, as writeLong writes the high int
        	// first.
        	a |= (long)(iobuffer[ nPosition++ ] & 0xff) << (56 - i * 8);
        }
        return a;
    }
    
    public void readIntArray( int[] iArry ){ for( int i = 0 ; i < iArry.length ; i++ ) iArry[i] = readInt(); }
    public void readByteArray( byte[] iArry )
    {
    	System.arraycopy(iobuffer, nPosition, iArry, 0, iArry.length);
    	nPosition += iArry.length;
    }

    public String readString( int length )
    {
        byte[] b=new byte[length];
        readByteArray(b);
    	// trim drops the zero padding writeString adds, and also any leading or trailing spaces.
    	return new String(b).trim();
    }
    
    public String readVarString() 
    { 
    	int nLen = readInt();
    	// A zero length means null, so an empty string written by writeVarString reads back as
    	// null.
    	if( nLen == 0 ) return null; 
        byte[] b=new byte[nLen];
        readByteArray(b);
    	return new String(b).trim();
    }
    
    private void chksize( int l )
    {
    	// Grows by at least 4096 bytes: capacity 4096 at position 4094 needing 4 becomes 8192;
    	// only the first nPosition bytes carry over.
    	if( iobuffer.length < ( nPosition + l ) )
		{
			byte[] tmp = new byte[iobuffer.length];
			System.arraycopy(iobuffer,0,tmp,0,nPosition);
    	    iobuffer = new byte[Math.max(iobuffer.length + 4096, nPosition + l)];
    	    System.arraycopy(tmp,0,iobuffer,0,nPosition);			
		}
    }
    public void writeBool( boolean b ){ writeInt( b ? 1 : 0 ); }
    public void writeByte( byte b ){ chksize(1);  iobuffer[nPosition++] = b; }

    public void writeInt( int i ) 
    {
    	chksize(4);
    	writeInt( iobuffer, nPosition, i ); 
    	nPosition+=4;
    }
    /**
     * Big-endian: 0x01020304 is stored as 01 02 03 04 starting at offset.
     */
    public void writeInt( byte[] buf , int offset , int v)
    {
        buf[offset + 3] = (byte)(v & 0xFF);
        buf[offset + 2] = (byte)((v >> 8) & 0xFF);
        buf[offset + 1] = (byte)((v >> 16) & 0xFF);
        buf[offset + 0] = (byte)((v >> 24) & 0xFF);
    }
    
    public void writeLong(long val){ writeInt( (int)(val >> 32) ); writeInt( (int)val ); }
    public void writeIntArray(int []iArry ){ for( int i = 0; i < iArry.length; i++ ) writeInt( iArry[i] ); }
    public void writeByteArray(byte []iArry )
    { 
    	chksize(iArry.length);
    	System.arraycopy( iArry, 0, iobuffer, nPosition, iArry.length);
    	nPosition += iArry.length;
    }
    
    public void writeString( String s, int len )
    {
    	chksize(len);
    	byte[] b = new byte[len];    	
    	// Longer strings are cut to len bytes and shorter ones zero-padded; "abc" with len 8
    	// writes a, b, c and five zeros.
    	System.arraycopy( s.getBytes(), 0, b, 0, Math.min( len, s.getBytes().length ) );
        writeByteArray(b);
    }

    public void writeVarString( String s ) 
    {
    	byte[] bArray = null;
    	int len = 0;
    	if( s != null )
    	{
    		bArray = s.getBytes();
    		len = bArray.length;
    	}
    	
    	// The prefix is the byte count of the default-charset encoding; null writes 0 and no
    	// bytes.
    	writeInt( len );
    	
    	if ( bArray != null )
    		writeByteArray( bArray );
    }
    
//-------------------------------------------------------
    private int[] crc_table=null;

    protected void make_crc_table() 
    {
        // Reflected CRC-32 table for polynomial 0xEDB88320, built lazily on first use.
        crc_table = new int [256];
        for (int n=0;n<256;n++) 
        {
            int c = n;
            for (int k=0;k<8;k++)  c = ((c&1) == 1) ? (0xedb88320 ^ (c >>> 1)) : (c>>>1);
            crc_table[n] = c;
        }
    }

    protected int update_crc(int crc, byte[] buf,int offset,int len) 
    {
        if (crc_table == null)  make_crc_table();
        // Masking with 0xff turns the sign-extended byte into a table index.
        for (int n=0;n<len;n++)  crc = crc_table[(crc ^ buf[n+offset]) & 0xff] ^ (crc >>> 8);
        return crc;
    }

    protected int crc(byte[] buf,int offset,int len,int seed) 
    {
        // Complementing finishes the CRC; with seed -1 this is the usual CRC-32.
        return ~update_crc(seed,buf,offset,len);
    }
}

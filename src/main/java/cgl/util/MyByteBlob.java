package cgl.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the whole BLOB in memory as one byte array. Writing, truncating and pattern search are not
 * supported.
 */
public class MyByteBlob implements Blob {
    private static Log log = LogFactory.getLog( MyByteBlob.class );

	//Member variables	
	byte[] bytes = null;
	
	/**
	 * Keeps the caller's array without copying it, so later changes to that array show through
	 * this blob.
	 */
	public MyByteBlob(byte[] b) {
		bytes = b;
		
	}
	
	/**
	 * Reads the source blob fully into memory. On an SQL or I/O error, bytes stays null and later
	 * calls that use it fail.
	 */
	public MyByteBlob(Blob b) {
		InputStream is = null;
		
		try		
		{
			is = b.getBinaryStream();
			bytes = new byte[ (int) b.length() ];
			new DataInputStream(is).readFully(bytes);
		}
		catch(SQLException e) {
			bytes = null;
		}
		catch(IOException ioe) {
			bytes = null;
		}
		finally {
			try {if (is != null) is.close();} catch (Exception e) {}
		}
	}
		
	 /** Returns the length in bytes of the BLOB value designated by this Blob object.
      * @return length of the BLOB in bytes
      * @exception SQLException if there is an error accessing the length of the BLOB
      **/
     public long length()
         throws SQLException {
         return bytes.length;
	}

     /**
      * Returns the internal array itself, not a copy.
      */
     public byte[] getBytes(){		
		return bytes;
	}

     /** Retrieves all or part of the BLOB value that this Blob object represents, as an array of bytes. 
      * <p>This byte array contains up to length consecutive bytes starting at position pos.
      * @param pos the index of the first byte in the BLOB value to be extracted; the first byte is at position 1
      * @param length is the number of consecutive bytes to be copied
      * @return a byte array containing up to length consecutive bytes from the BLOB value designated by this Blob object, starting with the byte at position pos.
      * @exception SQLException if the requested subset cannot be copied
      * @see #setBytes
      **/
     public byte[] getBytes( long pos, int length )
         throws SQLException {
		// if the pos == 1 and length == the length of the byte array, 
		// then return everything
		if (pos == 1l && length == bytes.length)
			return bytes;

		// pos and length have to be within the bounds of the array
		try {
			// Positions are 1-based, as the Blob contract has them. For six bytes, getBytes(2, 3)
			// returns indexes 1 to 3. A pos below 1 or an out-of-range pos or length becomes an
			// SQLException. The whole-array case above returns the internal array uncopied.
			byte[] newbytes = new byte[length];
			System.arraycopy(bytes, (int)pos - 1, newbytes, 0, length);
			return newbytes;
		} catch (Exception e) {
			throw new SQLException("Could not get subset of  array ");
		}
	}
		
    /** Retrieves the BLOB designated by this Blob instance as a stream.
      * @return a stream containing the BLOB data
      * @exception SQLException if there is an error accessing the BLOB
      * @see #setBinaryStream
      **/
     public InputStream getBinaryStream()
         throws SQLException {
		// return as a byte array input stream
		return new ByteArrayInputStream(bytes);
	}

     /**
      * Positions are 1-based, as in getBytes(long, int).
      */
     public InputStream getBinaryStream(long pos, long length)
         throws SQLException {
		return new ByteArrayInputStream(getBytes(pos, (int) length));
	}
     
     
	/**
	 * Both position overloads always throw.
	 */
	public long position(byte[] pattern, long start) throws SQLException {
		throw new SQLException("Unsupported position() for blob");
	}

	public long position(Blob pattern, long start) throws SQLException {
		throw new SQLException("Unsupported position() for blob");
	}
     
    /** Writing is not supported; nothing is written and 1 is always returned.
      * 
      * @param pos the position in the BLOB object at which to start writing 
	 * @param bytes the array of bytes to be written to the BLOB value that this Blob object represents
	 * @return always 1
      * @exception SQLException if there is an error accessing the BLOB
      * @see #getBytes 
      **/     
     public int setBytes(long pos, byte[] bytes) throws SQLException {
		return 1;
	}
     
	/**
	 * Like the two-argument form, nothing is written and 1 is returned.
	 */
	public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
		return 1;
	}

     public OutputStream setBinaryStream(long pos)
       	throws SQLException {
		// No write stream is offered, so callers receive null.
		return null;	   
     }

	/**
	 * Leaves the data unchanged for any length.
	 */
	public void truncate(long len) {		
	}

	/**
	 * Lets go of the bytes; the blob is not usable afterwards.
	 */
	public void free() {
		bytes = null;
	}
	
	public static void main(String[] args)
	{
		try
		{
			byte[] bytearray = "Jordan".getBytes();
			
			Blob newblob = new MyByteBlob(bytearray);
			
			log.info("length = " + newblob.length());
			
			InputStream is = null;
			byte[] bytes = null;
			
			try		
			{
				is = newblob.getBinaryStream();
				bytes = new byte[ (int) newblob.length() ];
				is.read(bytes); 
			}
			catch(SQLException e) {
				bytes = null;
			}
			catch(IOException ioe) {
				bytes = null;
			}
			finally {
				try {if (is != null) is.close();} catch (Exception e) {}
			}					
			
			log.info("result = " + new String(bytearray));
		}
		catch (SQLException ex)
		{
			
		}
	}
		
}

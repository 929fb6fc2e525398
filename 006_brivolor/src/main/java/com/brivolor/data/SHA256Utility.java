package com.brivolor.data;

import com.brivolor.io.SerialUtility;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This is a general utility class used for obtaining
 * an array of SHA 256 check sum hash codes for any 
 * type of <code>Serializable</code>
 */
public final class SHA256Utility

{
  /**
   * Private constructor, so no instantiation
   */
  private SHA256Utility()
  {
  }

  /**
   * Return the hex order SHA-256 string signature for this
   * array of bytes
   */
  public static final String getSum(byte[] bytes)

      throws NoSuchAlgorithmException 

  {
    // Every Java platform must provide "SHA-256", so this lookup is not expected to throw.
    MessageDigest hash = MessageDigest.getInstance("SHA-256");

    // Hash the bytes with SHA-256
    byte[] digestBytes = hash.digest( bytes );

    // Return the digest as a hex string
    return getHexidecimalValue( digestBytes );
  }

  /**
   * Return the hex order SHA-256 string signature for this
   * serializable value.  Strings are hashed by their bytes.
   */
  public static final String getSum(Serializable object)

      throws java.io.IOException, NoSuchAlgorithmException 

  {
    // String.getBytes() uses the platform default charset, so a non-ASCII string can hash
    // differently on another machine.
    if( object instanceof String ) return getSum( ((String)object).getBytes() );

    // Serialize the object to a byte array
    byte[] serializedBytes = SerialUtility.serialize( object );

    // Now obtain the SHA-256 signature value of these bytes
    return getSum( serializedBytes );
  }

  /**
   * Convert the digest to a lower-case hex string
   */
  public static final String getHexidecimalValue(byte[] digest)

  {
    // Write each byte as two hex digits
    StringBuffer buf = new StringBuffer();
    for( int i = 0; i < digest.length; i++ )
    {
      // Masking maps a negative byte to 0..255: -1 gives "ff", not "ffffffff".
      String s = Integer.toHexString( digest[i] & 0x000000ff );
      // Pads single digits, so 0x0a gives "0a". Every byte takes two characters, and a SHA-256 sum
      // always has 64.
      if( s.length() == 1 ) buf.append("0");
      buf.append(s);
    }

    // Lower case only. The equalsSum methods compare with String.equals, so an upper-case digest
    // never matches.
    return buf.toString();
  }

  /**
   * This method compares the digest sum with the sum of the object to determine
   * if the object has changed.  The object is serialized with
   * <code>SerialUtility</code> unless it is a String.
   */
  public static final boolean equalsSum(String digest, Serializable object)

      throws java.security.NoSuchAlgorithmException, java.io.IOException

  {
    // Get the sum for the object and it's data
    String newSum = getSum( object );

    // Now compare with the code passed
    return ((newSum.equals( digest )) ? true : false);
  }

  /**
   * This method is the same as above except it accepts a byte[]
   * array instead.
   */
  public static final boolean equalsSum(String digest, byte[] data)

      throws java.security.NoSuchAlgorithmException, java.io.IOException

  {
    // Get the sum for the data
    String newSum = getSum( data );

    // Now compare with the code passed
    return ((newSum.equals( digest )) ? true : false);
  }

  /**
   * This method is the same as above except it accepts a File,
   * whose serialized form is hashed.
   */
  public static final boolean equalsSum(String digest, File file)

      throws java.security.NoSuchAlgorithmException, java.io.IOException

  {
    // Get the sum for the serialized File object
    String newSum = getSum( file );

    // Now compare with the code passed
    return ((newSum.equals( digest )) ? true : false);
  }

  /**
   * Print the SHA-256 sum of each command line parameter passed to the program
   */
  public static void main(String args[])

  {
    if( args == null || args.length < 1 )
    {
      System.out.println(
          "Usage: java com.brivolor.data.SHA256Utility "
          + "\"%VALUE%\"\n\n"
          + "%VALUE% is the String value to obtain the SHA-256 hash for.");
    }
    else
    {
      System.out.println("\n");
      try
      {
        // Each argument is hashed as a String by its bytes, never serialized.
        for (int i = 0; i < args.length; i++)
        {
          // Get the sum for the object and it's data
          String sum = getSum( args[i] );

          // Write it back out
          System.out.println("\n" + args[i] + " = " + sum );
        }
      }
      catch (Throwable t) { t.printStackTrace(); }
    }
  }
}

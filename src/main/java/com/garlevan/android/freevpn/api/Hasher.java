/*
 * Computes MD5 digests as lowercase hex text from a string or a byte array, and turns hex text
 * back into characters. Both hash methods share the same digest-to-hex loop.
 */
package com.garlevan.android.freevpn.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hasher
{

  /**
   * MD5 hash of the string's characters (low byte of each char), as lowercase hex.
   *
   * @param challenge
   * @return
   */
  public static String hashMD5(String challenge)
  {
    // If MD5 is unavailable, the process prints a message and exits instead of throwing.
    MessageDigest m = null;
    try
    {
      m = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      System.out.println("Cannot find digest algorithm");
      System.exit(1);
    }
    //To byte
    byte[] barr = new byte[challenge.length()];
    // Keeps only the low 8 bits of each char, so 'A' (0x41) and U+0141 both give byte 0x41.
    for (int i = 0; i < challenge.length(); i++)
      barr[i] = (byte) (challenge.charAt(i) & 0xFF);
    m.reset();
    m.update(barr);
    byte[] digest = m.digest();
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < digest.length; i++)
    {
      String h = Integer.toHexString(0xFF  & digest[i]);
      // Pads single-digit bytes so each byte gives two characters, e.g. 0x0a becomes "0a"; the
      // 16-byte digest gives 32 characters.
      if (h.length() == 1) hexString.append('0');
      hexString.append(h);
    }
    return hexString.toString();
  }

  /**
   * MD5 hash of the bytes, as lowercase hex.
   *
   * @param bytes
   * @return
   */
  public static String hashMD5(byte[] bytes)
  {
    MessageDigest m = null;
    try
    {
      m = MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e)
    {
      System.out.println("Cannot find digest algorithm");
      System.exit(1);
    }
    m.reset();
    m.update(bytes);
    byte[] digest = m.digest();
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < digest.length; i++)
    {
      String h = Integer.toHexString(0xFF  & digest[i]);
      if (h.length() == 1) hexString.append('0');
      hexString.append(h);
    }
    return hexString.toString();
  }

  public static String hexStrToStr(String challenge){
    int i=0;
    String res="";
    // Reads two hex digits per char, so "4142" yields "AB"; an odd length makes substring throw,
    // and a non-hex pair throws NumberFormatException.
    while(i<challenge.length()){
      res = res + (char)Integer.parseInt(challenge.substring(i,i+2), 16);
      i=i+2;
    }
    return res;
  }

}

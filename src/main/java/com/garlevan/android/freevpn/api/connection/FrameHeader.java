/*
 * Holds a frame's two leading bytes, length then protocol, read from an array at an offset or
 * written back.
 */
package com.garlevan.android.freevpn.api.connection;

public class FrameHeader
{
  //2 B size of
  public static final int size = 2;

  public byte length;
  public byte proto;

  public FrameHeader()
  {
  }

  public FrameHeader(byte[] data, int index){
    length = data[index];
    proto = data[index+1];
  }

  public byte[] get(){
    return new byte[] {length, proto};
  }

  public int getLen(){
    // Masks to 0..255, so a length byte of 0xC8 reads as 200, not -56.
    return length & 0xFF;
  }

}

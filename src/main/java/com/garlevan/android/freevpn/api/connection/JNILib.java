/*
 * Wraps a native library that creates a proxy, runs key exchange and handshakes, and encodes or
 * decodes frames. The proxy is a long reference from createProxy or oldInit that is passed back to
 * every call. The processing flag lets FrameQueue run only one native preprocessing call at a
 * time.
 */
package com.garlevan.android.freevpn.api.connection;

public class JNILib {

  static {
    // Runs once when the class is first used; if the library cannot be loaded, that first use
    // fails with UnsatisfiedLinkError.
    System.loadLibrary("native");
  }
  /**
   * Volatile so that a clear written after preprocessing is seen by threads waiting in
   * FrameQueue.addB.
   */
  public static volatile boolean processing = false;


  public static native long oldInit(int relay);

  public static native long createProxy();

  public static native byte[] startKeyExchange(String login, String password, long proxy);
  public static native byte[] oldJniLogin(long proxy);

  public static byte[] processFrame(byte[] frame, int len, long proxyRef){
    // Byte 1 of a frame is its protocol byte and is passed as the type; a null frame or one
    // shorter than 4 bytes yields null.
    if(frame != null && len >= 4)
      return processFrame(frame[1], frame, len, proxyRef);
    return null;
  }
    public static native byte[] processFrame(int type, byte[] frame, int size, long proxyRef);
  private static native int dumdum(long proxyRef);

  /**
   * Both compare the native state code, so a state that is neither 3 nor 4 makes both false.
   */
  public static boolean proxyStateGood(long proxyRef){return proxyState(proxyRef) == 3;}
  public static boolean proxyStateBad(long proxyRef){return proxyState(proxyRef) == 4;}
  private static native int proxyState(long proxyRef);


  public static native byte[] handle(byte[] msg, int len, long proxyRef);

  public static byte[] handle(byte [] msg, long proxyRef){
    return handle(msg, msg.length, proxyRef);
  }

  public static native void oldDoHandshaking(byte[] frame, int len, long proxyRef);

  public static void oldDoHandshaking(byte[] frame, long proxyRef){
    if(frame != null){
      oldDoHandshaking(frame, frame.length, proxyRef);
    }
  }

  public static native byte[] oldHandle(byte[] msg, int len, long proxyRef);

  public static byte[] oldHandle(byte [] msg, long proxyRef){
    // Returns null without decoding while the proxy reports that it is not connected.
    if(oldIsConnected(proxyRef) !=0)
      return oldHandle(msg, msg.length, proxyRef);
    return null;
  }

  public static native byte[] oldStartHandshake(long proxyRef);

  public static native int oldGetRelayID(long proxyRef);
  public static native int getRelayID(long proxyRef);

  public static native int oldSetRelayID(int id, long proxyRef);
  public static native int setRelayID(int id, long proxyRef);

  public static native int oldIsConnected(long proxyRef);

  public static native byte[] oldProcessFrame(int type, byte[] frame, int size, long proxyRef);

  public static byte[] oldProcessFrame(byte[] frame, int len, long proxyRef){
    if(frame != null && oldIsConnected(proxyRef) !=0 && len >= 4)
      return oldProcessFrame(frame[1], frame, len, proxyRef);
    return null;
  }

}

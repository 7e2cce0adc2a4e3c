// Stand-in for the router (a device): the router side of the proto-6 login and record protection.
// Part of the stand-in router program; see RouterStandIn.kt.
package router;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Function;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Router side of the proto-6 login (SRP-6a, RFC 5054 2048-bit group, SHA-256) and of the
 * AES-256-GCM records that follow it; the client side is src/main/cpp/native.c. One instance
 * per connection. The byte layouts are described at the top of src/main/cpp/native.c.
 *
 * Use: body = unframe(message read from the socket);
 *   state 0: reply = onHello(body)      -> send frame(reply)
 *   state 1: reply = onProof(body)      -> send frame(reply); isSecure() tells if it passed
 *   secure:  plain = open(body) ("M2"+fields, null if it fails); send frame(seal(plain)).
 */
public class ServerSide {
  static final BigInteger N = new BigInteger(
      "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050"
    + "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50"
    + "E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B8"
    + "55F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
    + "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748"
    + "544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6"
    + "AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
    + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16);
  static final BigInteger G = BigInteger.valueOf(2);
  static final int NLEN = 256;

  private final SecureRandom random = new SecureRandom();
  private final Function<String, String> passwordOf;
  private String user;
  private byte[] pubA, pubB, expectedM1, m2, keyIn, keyOut;
  private long seqOut = 0;
  private boolean secure = false;

  /** passwordOf gives a user's password, or null for an unknown user. */
  public ServerSide(Function<String, String> passwordOf) {
    this.passwordOf = passwordOf;
  }

  public boolean isSecure() { return secure; }

  public String user() { return user; }

  /** [0x01][ulen][user][A] -> [0x02][salt 16][B 256], or [0x00] if the hello is malformed. */
  public byte[] onHello(byte[] body) throws Exception {
    if (body.length < 2 || body[0] != 0x01 || body.length != 2 + (body[1] & 0xFF) + NLEN)
      return new byte[] {0};
    int ulen = body[1] & 0xFF;
    user = new String(body, 2, ulen, StandardCharsets.UTF_8);
    pubA = Arrays.copyOfRange(body, 2 + ulen, 2 + ulen + NLEN);
    if (new BigInteger(1, pubA).mod(N).signum() == 0) return new byte[] {0};

    // An unknown user gets a random password, so the exchange runs and fails at the proof.
    String password = passwordOf.apply(user);
    if (password == null) password = new BigInteger(128, random).toString(36);

    byte[] salt = new byte[16];
    random.nextBytes(salt);
    BigInteger x = new BigInteger(1, sha256(salt,
        sha256((user + ":" + password).getBytes(StandardCharsets.UTF_8))));
    BigInteger v = G.modPow(x, N);
    BigInteger k = new BigInteger(1, sha256(pad(N), pad(G)));
    BigInteger bSecret = new BigInteger(1, randomBytes(32));
    pubB = pad(k.multiply(v).add(G.modPow(bSecret, N)).mod(N));
    BigInteger u = new BigInteger(1, sha256(pubA, pubB));
    BigInteger s = new BigInteger(1, pubA).multiply(v.modPow(u, N)).modPow(bSecret, N);

    byte[] key = sha256(pad(s));
    expectedM1 = sha256(pubA, pubB, key);
    m2 = sha256(pubA, expectedM1, key);
    keyIn = sha256(key, "c2s".getBytes(StandardCharsets.US_ASCII));
    keyOut = sha256(key, "s2c".getBytes(StandardCharsets.US_ASCII));
    return concat(new byte[] {0x02}, salt, pubB);
  }

  /** [0x03][M1 32] -> [0x04][M2 32] when M1 is right (then isSecure()), else [0x00]. */
  public byte[] onProof(byte[] body) {
    if (expectedM1 == null || body.length != 33 || body[0] != 0x03
        || !MessageDigest.isEqual(Arrays.copyOfRange(body, 1, 33), expectedM1))
      return new byte[] {0};
    secure = true;
    return concat(new byte[] {0x04}, m2);
  }

  /** Record body [nonce 12][ciphertext][tag 16] from the client -> plaintext, or null. */
  public byte[] open(byte[] body) {
    if (!secure || body.length < 28) return null;
    try {
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIn, "AES"),
          new GCMParameterSpec(128, body, 0, 12));
      return c.doFinal(body, 12, body.length - 12);
    } catch (Exception e) {
      return null;
    }
  }

  /** Plaintext ("M2"+fields) -> record body for the client. */
  public byte[] seal(byte[] plain) throws Exception {
    byte[] nonce = new byte[12];
    for (int i = 0; i < 8; i++) nonce[4 + i] = (byte) (seqOut >>> (56 - 8 * i));
    seqOut++;
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyOut, "AES"), new GCMParameterSpec(128, nonce));
    return concat(nonce, c.doFinal(plain));
  }

  /**
   * Body -> proto-6 frames, as Message.prepareMessage(body, false, 6): 2 length bytes then the
   * body, cut in 255-byte pieces; headers [len][0x06] first, [len][0xFF] after.
   */
  public static byte[] frame(byte[] body) {
    byte[] d = concat(new byte[] {(byte) (body.length >> 8), (byte) body.length}, body);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int off = 0; off < d.length; off += 255) {
      int len = Math.min(255, d.length - off);
      out.write(len);
      out.write(off == 0 ? 0x06 : 0xFF);
      out.write(d, off, len);
    }
    return out.toByteArray();
  }

  /** One whole message (frames with their headers) -> body; null if it is too short. */
  public static byte[] unframe(byte[] msg) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i + 2 <= msg.length; ) {
      int len = Math.min(msg[i] & 0xFF, msg.length - i - 2);
      out.write(msg, i + 2, len);
      i += 2 + len;
    }
    byte[] d = out.toByteArray();
    return d.length < 2 ? null : Arrays.copyOfRange(d, 2, d.length);
  }

  static byte[] pad(BigInteger v) {
    byte[] raw = v.toByteArray();
    byte[] r = new byte[NLEN];
    int n = Math.min(raw.length, NLEN);
    System.arraycopy(raw, raw.length - n, r, NLEN - n, n);
    return r;
  }

  static byte[] sha256(byte[]... parts) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      for (byte[] p : parts) md.update(p);
      return md.digest();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static byte[] concat(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] p : parts) out.write(p, 0, p.length);
    return out.toByteArray();
  }

  private byte[] randomBytes(int n) {
    byte[] r = new byte[n];
    random.nextBytes(r);
    return r;
  }
}

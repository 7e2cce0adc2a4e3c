/*
 * libnative: the natives of com.garlevan.android.freevpn.api.connection.JNILib for proto 6.
 * Login is an SRP-6a password-authenticated key exchange; after it every proto-6 message is
 * sealed with AES-256-GCM under keys taken from the shared secret. Needs OpenSSL libcrypto.
 *
 * FRAMING (as Message.prepareMessage builds it and TcpIOCommand/MacIOCommand read it)
 *   A "body" of n bytes is sent as the stream D = [n >> 8 & 0xFF][n & 0xFF][body] cut in pieces of
 *   255 bytes; the first piece gets header [piece len][0x06], every later piece [piece len][0xFF].
 *   A piece of 255 bytes means "more follows". The reader hands over the whole message, headers
 *   included; we drop each 2-byte header, then the 2 length bytes, and take the rest as the body
 *   (the 16-bit length is not read back, so bodies over 65535 bytes still work).
 *
 * SRP-6a (RFC 5054 group of 2048 bits, g = 2, H = SHA-256, PAD(x) = x big-endian in 256 bytes)
 *   x  = H(salt | H(user ":" password))        user and password as UTF-8
 *   v  = g^x mod N                              (the router keeps salt and v, or the password)
 *   k  = H(N | PAD(g))
 *   A  = g^a mod N, a = 32 random bytes        B = (k*v + g^b) mod N
 *   u  = H(PAD(A) | PAD(B))
 *   S  = (B - k*g^x)^(a + u*x) mod N            (router: (A * v^u)^b mod N)
 *   K  = H(PAD(S))
 *   M1 = H(PAD(A) | PAD(B) | K)                 client proof
 *   M2 = H(PAD(A) | M1 | K)                     router proof
 *   The client fails (state 4) if B mod N == 0 or u == 0.
 *
 * EXCHANGE BODIES (each one body, framed as above)
 *   client -> router  [0x01][user len, 1 byte][user][PAD(A), 256]
 *   router -> client  [0x02][salt, 16][PAD(B), 256]       or [0x00] to refuse
 *   client -> router  [0x03][M1, 32]
 *   router -> client  [0x04][M2, 32]                      or [0x00] to refuse
 *   State: 1 after A is made, 2 after M1 is made, 3 when M2 matches, 4 on refusal or any failure.
 *
 * RECORDS (after state 3; every body is one record)
 *   key c->r = H(K | "c2s"), key r->c = H(K | "s2c"), both AES-256-GCM keys (32 bytes).
 *   body = [nonce, 12][ciphertext][tag, 16], no AAD. Each sender's nonce is 4 zero bytes and a
 *   64-bit big-endian counter that starts at 0 for its direction; the receiver uses the nonce
 *   it is given. The plaintext is the "M2"+fields message (Message.buildMessageAlt(false, false)).
 *   A record that fails to open is dropped (processFrame returns an empty array).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define NLEN 256
#define HLEN 32

static const char N_HEX[] =
    "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050"
    "A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50"
    "E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B8"
    "55F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773B"
    "CA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748"
    "544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6"
    "AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
    "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73";

typedef struct {
  int state;
  int relay_id;
  unsigned char *user, *pass;
  int user_len, pass_len;
  BIGNUM *a;
  unsigned char A[NLEN];
  unsigned char M2[HLEN];
  unsigned char key_out[HLEN], key_in[HLEN];
  uint64_t seq_out;
} proxy_t;

static void sha256(unsigned char *out, const unsigned char *p1, size_t n1,
                   const unsigned char *p2, size_t n2, const unsigned char *p3, size_t n3) {
  EVP_MD_CTX *c = EVP_MD_CTX_new();
  EVP_DigestInit_ex(c, EVP_sha256(), NULL);
  EVP_DigestUpdate(c, p1, n1);
  if (p2) EVP_DigestUpdate(c, p2, n2);
  if (p3) EVP_DigestUpdate(c, p3, n3);
  EVP_DigestFinal_ex(c, out, NULL);
  EVP_MD_CTX_free(c);
}

static jbyteArray to_java(JNIEnv *env, const unsigned char *p, int n) {
  jbyteArray r = (*env)->NewByteArray(env, n);
  if (n > 0) (*env)->SetByteArrayRegion(env, r, 0, n, (const jbyte *) p);
  return r;
}

/* Frames body as described at the top and returns it as a Java array. */
static jbyteArray frame_body(JNIEnv *env, const unsigned char *body, int n) {
  int dlen = n + 2, pieces = (dlen + 254) / 255, i, off = 0, o = 0;
  unsigned char *d = malloc(dlen), *out = malloc(dlen + 2 * pieces);
  d[0] = (unsigned char) (n >> 8);
  d[1] = (unsigned char) n;
  memcpy(d + 2, body, n);
  for (i = 0; i < pieces; i++) {
    int len = dlen - off > 255 ? 255 : dlen - off;
    out[o++] = (unsigned char) len;
    out[o++] = i == 0 ? 0x06 : 0xFF;
    memcpy(out + o, d + off, len);
    o += len;
    off += len;
  }
  jbyteArray r = to_java(env, out, o);
  free(d);
  free(out);
  return r;
}

/* Removes the frame headers and the 2 length bytes; returns the body length, or -1. */
static int unframe(const unsigned char *in, int n, unsigned char *out) {
  int i = 0, o = 0;
  while (i + 2 <= n) {
    int len = in[i];
    if (i + 2 + len > n) len = n - i - 2;
    memcpy(out + o, in + i + 2, len);
    o += len;
    i += 2 + len;
  }
  if (o < 2) return -1;
  memmove(out, out + 2, o - 2);
  return o - 2;
}

static unsigned char *utf8(JNIEnv *env, jstring s, int *len) {
  jclass cls = (*env)->GetObjectClass(env, s);
  jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
  jbyteArray b = (jbyteArray) (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
  *len = (*env)->GetArrayLength(env, b);
  unsigned char *p = OPENSSL_malloc(*len + 1);
  (*env)->GetByteArrayRegion(env, b, 0, *len, (jbyte *) p);
  return p;
}

JNIEXPORT jlong JNICALL
Java_com_garlevan_android_freevpn_api_connection_JNILib_createProxy(JNIEnv *env, jclass cls) {
  proxy_t *p = calloc(1, sizeof(proxy_t));
  p->relay_id = -1; /* no relay, as Connection's own relayId */
  return (jlong) (intptr_t) p;
}

JNIEXPORT jbyteArray JNICALL
Java_com_garlevan_android_freevpn_api_connection_JNILib_startKeyExchange(
    JNIEnv *env, jclass cls, jstring login, jstring password, jlong ref) {
  proxy_t *p = (proxy_t *) (intptr_t) ref;
  unsigned char rnd[32], body[2 + 255 + NLEN];
  BIGNUM *N = NULL, *g = BN_new(), *A = BN_new();
  BN_CTX *ctx = BN_CTX_new();

  p->user = utf8(env, login, &p->user_len);
  p->pass = utf8(env, password, &p->pass_len);
  if (p->user_len > 255) {
    p->state = 4;
    return (*env)->NewByteArray(env, 0);
  }
  BN_hex2bn(&N, N_HEX);
  BN_set_word(g, 2);
  RAND_bytes(rnd, sizeof rnd);
  p->a = BN_bin2bn(rnd, sizeof rnd, NULL);
  BN_mod_exp(A, g, p->a, N, ctx);
  BN_bn2binpad(A, p->A, NLEN);

  body[0] = 0x01;
  body[1] = (unsigned char) p->user_len;
  memcpy(body + 2, p->user, p->user_len);
  memcpy(body + 2 + p->user_len, p->A, NLEN);
  p->state = 1;

  BN_free(N); BN_free(g); BN_free(A); BN_CTX_free(ctx);
  return frame_body(env, body, 2 + p->user_len + NLEN);
}

/* Handles the router's [0x02][salt][B]; fills M1 and returns 1, or returns 0. */
static int srp_step(proxy_t *p, const unsigned char *salt, const unsigned char *Bbytes,
                    unsigned char *M1) {
  unsigned char buf[NLEN], h[HLEN], K[HLEN];
  int ok = 0;
  BN_CTX *ctx = BN_CTX_new();
  BIGNUM *N = NULL, *g = BN_new(), *k, *x, *u, *B, *v = BN_new(), *t = BN_new(), *e = BN_new(),
         *S = BN_new();

  BN_hex2bn(&N, N_HEX);
  BN_set_word(g, 2);
  B = BN_bin2bn(Bbytes, NLEN, NULL);

  BN_bn2binpad(N, buf, NLEN);
  memset(h, 0, sizeof h);
  {
    unsigned char gpad[NLEN];
    BN_bn2binpad(g, gpad, NLEN);
    sha256(h, buf, NLEN, gpad, NLEN, NULL, 0);
  }
  k = BN_bin2bn(h, HLEN, NULL);

  sha256(h, p->user, p->user_len, (const unsigned char *) ":", 1, p->pass, p->pass_len);
  sha256(h, salt, 16, h, HLEN, NULL, 0);
  x = BN_bin2bn(h, HLEN, NULL);

  sha256(h, p->A, NLEN, Bbytes, NLEN, NULL, 0);
  u = BN_bin2bn(h, HLEN, NULL);

  BN_mod(t, B, N, ctx);
  if (BN_is_zero(t) || BN_is_zero(u)) goto done;

  BN_mod_exp(v, g, x, N, ctx);        /* v = g^x */
  BN_mod_mul(t, k, v, N, ctx);        /* k*v */
  BN_mod_sub(t, B, t, N, ctx);        /* B - k*v */
  BN_mul(e, u, x, ctx);
  BN_add(e, e, p->a);                 /* a + u*x */
  BN_mod_exp(S, t, e, N, ctx);

  BN_bn2binpad(S, buf, NLEN);
  sha256(K, buf, NLEN, NULL, 0, NULL, 0);
  sha256(M1, p->A, NLEN, Bbytes, NLEN, K, HLEN);
  sha256(p->M2, p->A, NLEN, M1, HLEN, K, HLEN);
  sha256(p->key_out, K, HLEN, (const unsigned char *) "c2s", 3, NULL, 0);
  sha256(p->key_in, K, HLEN, (const unsigned char *) "s2c", 3, NULL, 0);
  ok = 1;

done:
  OPENSSL_cleanse(buf, sizeof buf);
  OPENSSL_cleanse(K, sizeof K);
  BN_free(N); BN_free(g); BN_free(k); BN_free(x); BN_free(u); BN_free(B);
  BN_free(v); BN_free(t); BN_free(e); BN_free(S);
  BN_CTX_free(ctx);
  return ok;
}

/* AES-256-GCM; returns the output length, or -1 if opening fails. */
static int gcm(int enc, const unsigned char *key, const unsigned char *nonce,
               const unsigned char *in, int n, unsigned char *tag, unsigned char *out) {
  int len = 0, fin = 0, ok;
  EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
  EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, key, nonce, enc);
  EVP_CipherUpdate(c, out, &len, in, n);
  if (!enc) EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, tag);
  ok = EVP_CipherFinal_ex(c, out + len, &fin);
  if (enc) EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, tag);
  EVP_CIPHER_CTX_free(c);
  return ok > 0 ? len + fin : -1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_garlevan_android_freevpn_api_connection_JNILib_processFrame(
    JNIEnv *env, jclass cls, jint type, jbyteArray frame, jint size, jlong ref) {
  proxy_t *p = (proxy_t *) (intptr_t) ref;
  jbyteArray res;
  int n = (*env)->GetArrayLength(env, frame), blen;
  if (size < n) n = size;
  unsigned char *in = malloc(n + 1), *body = malloc(n + 1), *out;
  (*env)->GetByteArrayRegion(env, frame, 0, n, (jbyte *) in);
  blen = unframe(in, n, body);
  res = (*env)->NewByteArray(env, 0);

  if (p->state == 1) {
    unsigned char m[1 + HLEN];
    p->state = 4;
    if (blen == 1 + 16 + NLEN && body[0] == 0x02 && srp_step(p, body + 1, body + 17, m + 1)) {
      m[0] = 0x03;
      p->state = 2;
      res = frame_body(env, m, sizeof m);
    }
    BN_clear_free(p->a);
    OPENSSL_clear_free(p->pass, p->pass_len + 1);
    p->a = NULL;
    p->pass = NULL;
  } else if (p->state == 2) {
    p->state = (blen == 1 + HLEN && body[0] == 0x04 && CRYPTO_memcmp(body + 1, p->M2, HLEN) == 0)
                   ? 3 : 4;
  } else if (p->state == 3 && blen >= 12 + 16) {
    out = malloc(blen);
    int len = gcm(0, p->key_in, body, body + 12, blen - 28, body + blen - 16, out);
    if (len >= 0) res = to_java(env, out, len);
    free(out);
  }
  free(in);
  free(body);
  return res;
}

JNIEXPORT jint JNICALL
Java_com_garlevan_android_freevpn_api_connection_JNILib_proxyState(JNIEnv *env, jclass cls,
                                                                   jlong ref) {
  return ((proxy_t *) (intptr_t) ref)->state;
}

JNIEXPORT jbyteArray JNICALL
Java_com_garlevan_android_freevpn_api_connection_JNILib_handle(JNIEnv *env, jclass cls,
                                                              jbyteArray msg, jint len, jlong ref) {
  proxy_t *p = (proxy_t *) (intptr_t) ref;
  int n = (*env)->GetArrayLength(env, msg), i;
  if (len < n) n = len;
  if (p->state != 3 || n < 0) return (*env)->NewByteArray(env, 0);
  unsigned char *in = malloc(n + 1), *body = malloc(12 + n + 16);
  (*env)->GetByteArrayRegion(env, msg, 0, n, (jbyte *) in);
  memset(body, 0, 4);
  for (i = 0; i < 8; i++) body[4 + i] = (unsigned char) (p->seq_out >> (56 - 8 * i));
  p->seq_out++;
  gcm(1, p->key_out, body, in, n, body + 12 + n, body + 12);
  jbyteArray r = frame_body(env, body, 12 + n + 16);
  free(in);
  free(body);
  return r;
}

JNIEXPORT jint JNICALL
Java_com_garlevan_android_freevpn_api_connection_JNILib_getRelayID(JNIEnv *env, jclass cls,
                                                                  jlong ref) {
  return ((proxy_t *) (intptr_t) ref)->relay_id;
}

JNIEXPORT jint JNICALL
Java_com_garlevan_android_freevpn_api_connection_JNILib_setRelayID(JNIEnv *env, jclass cls,
                                                                  jint id, jlong ref) {
  ((proxy_t *) (intptr_t) ref)->relay_id = id;
  return id;
}

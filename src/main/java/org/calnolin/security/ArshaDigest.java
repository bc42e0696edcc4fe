/*
 * Hashes the first dataSize bytes of data with a SHA algorithm chosen from the requested digest
 * length.
 */
package org.calnolin.security;

import java.security.MessageDigest;

public class ArshaDigest {
  private static final String SHA_1_DIGEST_ALGORITHM = "SHA-1";
  private static final String SHA_256_DIGEST_ALGORITHM = "SHA-256";
  private static final String SHA_384_DIGEST_ALGORITHM = "SHA-384";
  private static final String SHA_512_DIGEST_ALGORITHM = "SHA-512";

  private static final int SHA_1_DIGEST_LEN = 20;
  private static final int SHA_384_DIGEST_LEN = 48;
  private static final int SHA_512_DIGEST_LEN = 64;

  public byte[] digest(byte[] data, int dataSize, int digestSize) {
    String algorithm = SHA_256_DIGEST_ALGORITHM;
    // Lengths 20, 48 and 64 select SHA-1, SHA-384 and SHA-512. Any other value, including 32,
    // falls back to SHA-256, so a request for 16 bytes still returns a 32-byte SHA-256 result.
    switch (digestSize) {
      case SHA_1_DIGEST_LEN:
        algorithm = SHA_1_DIGEST_ALGORITHM;
        break;
      case SHA_384_DIGEST_LEN:
        algorithm = SHA_384_DIGEST_ALGORITHM;
        break;
      case SHA_512_DIGEST_LEN:
        algorithm = SHA_512_DIGEST_ALGORITHM;
        break;
    }

    try {
      MessageDigest sha = MessageDigest.getInstance(algorithm);
      sha.update(data, 0, dataSize);
      return sha.digest();
    } catch (Exception e) {
      return null;
    }
  }
}

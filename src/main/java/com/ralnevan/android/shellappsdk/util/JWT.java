package com.ralnevan.android.shellappsdk.util;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header and claims are kept as JSON. The signature and signing input are set only by parse or
 * sign, so a JWT from the public constructor has both null until sign runs.
 */
public class JWT {
  public static class FormatException extends Exception {

    private static final long serialVersionUID = 1L;

    public FormatException(String message) {
      super(message);
    }

    public FormatException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  private JSONObject claimsSet;

  private JSONObject header;

  private byte[] signature;
  private byte[] signingInput;

  /**
   * Constructs a JWT from the specified <code>header</code> and claim parameters.
   *
   * @param header    JWS and cryptographic operations header.
   * @param claimsSet JWS payload.
   */
  public JWT(JSONObject header, JSONObject claimsSet) {
    if (header == null) {
      throw new NullPointerException("header must be specified");
    }
    if (claimsSet == null) {
      throw new NullPointerException("claimsSet must be specified");
    }
    this.header = header;
    this.claimsSet = claimsSet;
  }

  private JWT(JSONObject header, JSONObject claimsSet, byte[] signature, byte[] signingInput) {
    this(header, claimsSet);
    // Checked only when assertions are enabled. Otherwise a null signing input is stored as given.
    assert signingInput != null;
    this.signature = signature;
    this.signingInput = signingInput;
  }

  /**
   * Parses the specified JWT. Parsing does not check the cryptographic signature;
   * use {@link #verify(byte[])} to verify the JWT.
   *
   * @param jwtStr The serialized representation of the JWT.
   * @return a non-null <code>JWT</code>.
   * @throws FormatException    If the JWT cannot be parsed.
   * @throws NullPointerException if <code>jwtStr</code> is <code>null</code>.
   */
  public static JWT parse(String jwtStr) throws FormatException {
    // split drops trailing empty strings, so "h.c." yields two parts and fails the segment count
    // check.
    String[] parts = jwtStr.split("\\.");

    if (parts.length != 3) {
      throw new FormatException("Bad number of segments");
    }

    String headerString = parts[0];
    String claimsSetString = parts[1];
    String signatureString = parts[2];
    // The signing input is the received encoded segments, not re-serialised JSON. verify must hash
    // exactly the bytes the signer hashed, and re-encoding could change key order or escaping.
    String signingInputStr = headerString + "." + claimsSetString;

    byte[] headerBytes;
    byte[] claimsSetBytes;
    byte[] signatureBytes;
    byte[] signingInput;
    try {
      signingInput = signingInputStr.getBytes(ShellUtils.utf8);
      headerBytes = Crypto.base64Decode(headerString);
      claimsSetBytes = Crypto.base64Decode(claimsSetString);
    } catch (IllegalArgumentException e) {
      throw new FormatException("Bad Base64 string", e);
    }

    JSONObject headerJson;
    JSONObject claimsSetJson;
    try {
      headerJson = new JSONObject(new String(headerBytes, ShellUtils.utf8));
      claimsSetJson = new JSONObject(new String(claimsSetBytes, ShellUtils.utf8));
    } catch (JSONException e) {
      throw new FormatException("Failed to parse JSON", e);
    }

    // Only the presence of alg is required here. Its value is checked later: sign rejects anything
    // but HS256, and verify returns false for it.
    String alg = headerJson.optString("alg", null);
    if (alg == null) {
      throw new FormatException("Algorithm field is missing");
    }

    if (signatureString.length() > 0) {
      try {
        signatureBytes = Crypto.base64Decode(signatureString);
      } catch (IllegalArgumentException e) {
        throw new FormatException("Bad Base64 string", e);
      }
    } else {
      signatureBytes = null;
    }


    return new JWT(headerJson, claimsSetJson, signatureBytes, signingInput);
  }

  private void setSignature(byte[] signature) {
    this.signature = signature;
  }

  private void setSigningInput(byte[] signingInput) {
    this.signingInput = signingInput;
  }

  /**
   * Signs the JWT with a signature ("JSON Web Signature").
   *
   * @param secret The 'shared secret' to sign the JWT with.
   * @return A serialized JWS.
   * @throws FormatException      If the algorithm field is missing or not supported.
   * @throws NullPointerException if <code>secret</code> is <code>null</code>.
   */
  public String sign(byte[] secret) throws FormatException {
    if (secret == null) {
      throw new NullPointerException("secrect must be specified");
    }

    // Both checks run before any field is touched, so a failed sign leaves the signature and
    // signing input unchanged.
    String alg = getHeader().optString("alg", null);
    if (alg == null) {
      throw new FormatException("Algorithm field is missing");
    }
    if (!"HS256".equals(alg)) {
      throw new FormatException("Unknown algorithm");
    }

    String headerString = getHeader().toString();
    String claimsSetString = getClaimsSet().toString();
    String signingInputStr = Crypto.base64Encode(headerString.getBytes(ShellUtils.utf8)) +
        "." + Crypto.base64Encode(claimsSetString.getBytes(ShellUtils.utf8));

    byte[] signingInput = signingInputStr.getBytes(ShellUtils.utf8);
    // Stored on this object so that verify with the same secret, called right after sign, hashes
    // the same bytes and returns true.
    setSigningInput(signingInput);

    byte[] signature = Crypto.hmacSha256(secret, signingInput);
    setSignature(signature);

    // Output is base64(header) "." base64(claims) "." base64(signature).
    return signingInputStr + "." + Crypto.base64Encode(signature);
  }

  public JSONObject getHeader() {
    return header;
  }

  public JSONObject getClaimsSet() {
    return claimsSet;
  }

  /**
   * Verifies the digital signature of this JWS (JSON Web Signature).
   *
   * @param secret The 'shared secret' for the signing key.
   * @return <code>false</code> if this JWS is not signed or the signature is not valid or not supported.
   */
  public boolean verify(byte[] secret) {
    String alg = getHeader().optString("alg", null);

    if ("HS256".equals(alg)) {
      byte[] signature = Crypto.hmacSha256(secret, getSigningInput());
      // Compares in constant time; false when exactly one side is null.
      return MessageDigest.isEqual(signature, getSignature());
    } else {
      return false;
    }
  }

  public byte[] getSignature() {
    return signature;
  }

  public byte[] getSigningInput() {
    return signingInput;
  }
}

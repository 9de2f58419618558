/*
 * Encrypts and decrypts whole byte arrays in one call with the JCE "DESede" cipher, taking the key
 * as raw bytes. getDefaultKey builds the key as a string of hex digits, and hex2byte turns each
 * pair of digits into one byte. Class loading runs the static initializer first, which may add a
 * SunJCE provider before encode or decode look up a cipher. Each call creates and initializes its
 * own Cipher, so calls share no cipher state.
 */
package aldeno;

import com.sun.crypto.provider.SunJCE;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DES
{
  private static final String keyChar1 = "0";
  private static final String keyChar2 = "0";
  private static final String keyChar3 = "0";
  private static final String keyChar4 = "0";
  private static final String keyChar5 = "0";
  private static final String keyChar9 = "0";
  private static final String keyChar20 = "0";
  private static final String keyChar21 = "0";
  private static final String keyChar22 = "0";
  private static final String keyChar23 = "0";
  private static final String keyChar24 = "0";
  private static final String keyChar25 = "0";
  private static final String keyChar26 = "0";
  private static final String keyChar6 = "0";
  private static final String keyChar7 = "0";
  private static final String keyChar8 = "0";
  private static final String keyChar27 = "0";
  private static final String keyChar28 = "0";
  private static final String keyChar29 = "0";
  private static final String keyChar30 = "0";
  private static final String keyChar31 = "0";
  private static final String keyChar32 = "0";
  private static final String keyChar33 = "0";
  private static final String keyChar34 = "0";
  private static final String keyChar35 = "0";
  private static final String keyChar36 = "0";
  private static final String keyChar44 = "0";
  private static final String keyChar45 = "0";
  private static final String keyChar46 = "0";
  private static final String keyChar47 = "0";
  private static final String keyChar48 = "0";
  private static final String keyChar10 = "0";
  private static final String keyChar11 = "0";
  private static final String keyChar12 = "0";
  private static final String keyChar13 = "0";
  private static final String keyChar14 = "0";
  private static final String keyChar15 = "0";
  private static final String keyChar16 = "0";
  private static final String keyChar17 = "0";
  private static final String keyChar18 = "0";
  private static final String keyChar19 = "0";
  private static final String keyChar37 = "0";
  private static final String keyChar38 = "0";
  private static final String keyChar39 = "0";
  private static final String keyChar40 = "0";
  private static final String keyChar41 = "0";
  private static final String keyChar42 = "0";
  private static final String keyChar43 = "0";

  /**
   * Runs once when the class loads. It adds a SunJCE instance to the installed providers only when
   * no provider named "SunJSSE" is registered.
   */
  static
  {
    if (Security.getProvider("SunJSSE") == null) {
      Security.addProvider(new SunJCE());
    }
  }

  /**
   * Encrypts all of data with key in one doFinal call and returns a new array. Any exception from
   * the JCE propagates to the caller unchanged.
   */
  public static byte[] encode(byte[] data, byte[] key) throws Exception {
    // The transformation names no mode or padding, so the provider's defaults for DESede apply.
    // decode has to use the same string so that both sides agree on those defaults.
    Cipher cipher = Cipher.getInstance("DESede");

    SecretKey secretKey = new SecretKeySpec(key, "DESede");

    // init checks the key against DESede, so key bytes of an unsupported length fail here with an
    // exception.
    cipher.init(Cipher.ENCRYPT_MODE, secretKey);

    return cipher.doFinal(data);
  }

  /**
   * Reverses encode. It gives back the original bytes only when the same key and the same default
   * mode and padding are used.
   */
  public static byte[] decode(byte[] data, byte[] key) throws Exception {
    Cipher cipher = Cipher.getInstance("DESede");

    SecretKey secretKey = new SecretKeySpec(key, "DESede");

    cipher.init(Cipher.DECRYPT_MODE, secretKey);

    // Input that was not produced by encode with this key can fail here, for example on a
    // block-size or padding check, and the exception propagates.
    return cipher.doFinal(data);
  }

  // Builds the 48-hex-digit (24-byte) DESede key.
  public static byte[] getDefaultKey() {
    // Each call builds a new buffer and a new byte array, so a caller that changes the returned
    // key does not affect later calls.
    StringBuffer keyBuffer = new StringBuffer();
    keyBuffer.append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0").append("0");

    String hexKey = keyBuffer.toString();
    return hex2byte(hexKey);
  }

  /**
   * Converts a string of hex digits into bytes, two characters per byte, in order. An empty string
   * gives a zero-length array, and a null string throws NullPointerException at the length check.
   */
  public static byte[] hex2byte(String hex) throws IllegalArgumentException {
    // An odd length would leave a final digit with no partner, so it is rejected up front with an
    // exception that has no message.
    if (hex.length() % 2 != 0) {
      throw new IllegalArgumentException();
    }
    char[] chars = hex.toCharArray();

    byte[] bytes = new byte[hex.length() / 2];
    int i = 0; int j = 0; for (int length = hex.length(); i < length; ) {
      // The expression reads chars[i] and then chars[i+1], because i++ is evaluated first. The
      // later i++ moves past the pair, so i advances by two while j advances by one per byte.
      String pair = "" + chars[i++] + chars[i];

      // Digits of either case parse, and a character that is not a hex digit throws
      // NumberFormatException. For example, "1aFF" gives 26 and then 255, and the cast stores 255
      // as -1 because bytes are signed.
      int byteValue = Integer.parseInt(pair, 16) & 0xFF;
      bytes[j] = (byte) byteValue;
      i++;
      j++;
    }return bytes;
  }

  /**
   * Has an empty body, so running this class only triggers the static initializer.
   */
  public static void main(String[] args) throws Exception {
  }
}

package UnsignedNumberPkg;

// Hex text of numbers read as unsigned: upper case, no leading zeros unless ZeroFill is on.
public class UnsignedNumber {

  // While true, hex text is padded with zeros to the whole width of its type.
  static boolean ZeroFillOn = false;

  public static void ZeroFill(boolean on) {
    ZeroFillOn = on;
  }

  public static String LongToHexString(long value) {
    return Pad(Long.toHexString(value), 16);
  }

  public static String ByteToHexString(byte value) {
    return Pad(Integer.toHexString(value & 0xFF), 2);
  }

  static String Pad(String hex, int digits) {
    hex = hex.toUpperCase();
    while (ZeroFillOn && hex.length() < digits)
      hex = "0" + hex;
    return hex;
  }
}

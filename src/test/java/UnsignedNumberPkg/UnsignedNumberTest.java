/*
 * Checks the unsigned hex text of a byte and a long without padding, then with zero fill on, then
 * off again.
 */
package UnsignedNumberPkg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnsignedNumberTest {

  @Test
  public void HexOfUnsignedValuesWithAndWithoutZeroFill() {
    assertEquals("DE", UnsignedNumber.ByteToHexString((byte) 0xDE));
    // The int literal 0xFF002000 is negative, so it widens to a long with its top 32 bits set,
    // giving 16 digits.
    assertEquals("FFFFFFFFFF002000", UnsignedNumber.LongToHexString(0xFF002000));
    UnsignedNumber.ZeroFill(true);
    assertEquals("05", UnsignedNumber.ByteToHexString((byte) 5));
    assertEquals("00000000FF002030", UnsignedNumber.LongToHexString(0xFF002030L));
    // The zero fill flag is static and shared, so it is turned back off for any later caller.
    UnsignedNumber.ZeroFill(false);
    assertEquals("5", UnsignedNumber.ByteToHexString((byte) 5));
    assertEquals("FF002030", UnsignedNumber.LongToHexString(0xFF002030L));
  }
}

/*
 * Checks ByteBuffer growing past its initial capacity, inserting, searching, removing a range and
 * its hex text.
 */
package de.zenlarel.scdp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ByteBufferTest {

	@Test
	public void appendInsertFindClearAndHexText() {
		// Capacity 2 is exceeded by the later appends, so the buffer must grow to hold all seven
		// bytes.
		ByteBuffer bb = new ByteBuffer(2);
		bb.append((byte)0x01).append(new byte[] { 0x02, 0x03 }).append(new ByteBuffer(new byte[] { 0x04, 0x05 }));
		bb.insert(1, new byte[] { (byte)0xAA, (byte)0xBB });
		assertEquals("01 AA BB 02 03 04 05", bb.toString());
		assertEquals(3, bb.find(new byte[] { 0x02, 0x03 }, 0));
		assertEquals(-1, bb.find(new byte[] { 0x02, 0x03 }, 4));
		// clear(1, 2) removes two bytes from offset 1, AA and BB, and moves the rest down.
		bb.clear(1, 2);
		assertEquals("01 02 03 04 05", bb.toString());
		// the bytes freed by clear lie beyond the length and are not searched
		assertEquals(-1, bb.find(new byte[] { 0x05, 0x00 }, 0));
		assertEquals(5, bb.length());
		// Offset 6 lies beyond the length 5.
		assertThrows(IndexOutOfBoundsException.class, () -> bb.insert(6, (byte)0));
	}
}

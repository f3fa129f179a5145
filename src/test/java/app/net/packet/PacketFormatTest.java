/*
 * Checks that PacketWriter output reads back through PacketReader in the same order, the exact
 * bytes it writes, and that an overlong block is refused.
 */
package app.net.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketFormatTest {

	@Test
	public void writtenPacketReadsBack() throws Exception {
		PacketWriter w = new PacketWriter();
		w.writeByte(54);
		w.writeString("角色");
		w.writeInt(-2);
		w.writeBytes(new byte[] { 7, 8, 9 });
		w.writeIntAsString(312);
		w.writeLongAsString(1234567890123L);
		// A null string is written as an empty one and so reads back as "".
		w.writeString(null);
		PacketReader r = new PacketReader(w.toByteArray());
		assertEquals(54, r.readUnsignedByte());
		assertEquals("角色", r.readString());
		assertEquals(-2, r.readInt());
		assertArrayEquals(new byte[] { 7, 8, 9 }, r.readBytes());
		assertEquals(312, r.readIntString());
		assertEquals(1234567890123L, r.readLongString());
		assertEquals("", r.readString());
	}

	@Test
	public void layoutIsLittleEndianWithTwoZeroTerminator() {
		PacketWriter w = new PacketWriter();
		w.writeInt(0x01020304);
		w.writeString("a");
		w.writeIntAsString(12);
		// writeInt puts the low byte first; each string, and each number written as a string, ends
		// with two zero bytes.
		assertArrayEquals(new byte[] { 4, 3, 2, 1, 'a', 0, 0, '1', '2', 0, 0 }, w.toByteArray());
	}

	@Test(expected = Exception.class)
	public void blockLongerThanPacketIsRefused() throws Exception {
		PacketWriter w = new PacketWriter();
		w.writeInt(50);
		w.writeByte(1);
		// readBytes takes the leading int 50 as the block length, but only one byte follows, so it
		// throws.
		new PacketReader(w.toByteArray()).readBytes();
	}
}

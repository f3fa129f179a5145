/*
 * Reads values in order from a byte array through one cursor, in the layout PacketWriter produces:
 * little-endian four-byte ints, int-prefixed byte arrays, and strings ended by two zero bytes.
 */
package app.net.packet;

public class PacketReader {
	public byte[] data;
	private int position;

	public PacketReader(byte[] data) {
		setData(data);
	}

	public PacketReader() {
	}

	public byte[] readBytes() throws Exception {
		int len = readInt();
		// The length is checked against the bytes left after the prefix, so a negative or
		// oversized value throws before any copy.
		if (len < 0 || len > data.length - position) {
			throw new Exception("Invalid byte array length: " + len);
		}
		byte[] bytes = new byte[len];
		System.arraycopy(data, position, bytes, 0, len);
		position += len;
		return bytes;
	}

	public int readUnsignedByte() throws Exception {
		return data[position++] & 0xFF;
	}

	public int readIntString() throws Exception {
		return Integer.parseInt(readString());
	}

	/**
	 * Least significant byte first; reading past the end throws ArrayIndexOutOfBoundsException.
	 */
	public int readInt() throws Exception {
		return (data[position++] & 0xFF) | ((data[position++] << 8) & 0xFF00)
				| ((data[position++] << 16) & 0xFF0000)
				| ((data[position++] << 24) & 0xFF000000);
	}

	public long readLongString() throws Exception {
		return Long.parseLong(readString());
	}

	/**
	 * Decodes the rest of the array as UTF-8, cuts it at the first zero char and moves past the
	 * string's UTF-8 byte count plus the two terminator bytes; for "ab" followed by 0, 0 the
	 * cursor moves 4.
	 */
	public String readString() throws Exception {
		String chunk = null;
		String result = null;
		int len = 0;
		try {
			chunk = new String(data, position, data.length - position, "UTF-8");
			result = chunk;
			int end = chunk.indexOf(0);
			result = chunk.substring(0, end);
			len = result.getBytes("UTF-8").length;
		} catch (Exception e) {
			e.printStackTrace();
		}
		position += (len + 2);
		return result;
	}

	public void setData(byte[] data) {
		this.data = data;
		position = 0;
	}

}

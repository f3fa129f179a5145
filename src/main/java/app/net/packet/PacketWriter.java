/*
 * Builds a request body in memory for RequestSender, writing ints little-endian, byte arrays with
 * an int length prefix, and strings as UTF-8 followed by two zero bytes, which is the layout
 * PacketReader reads back.
 */
package app.net.packet;

import java.io.ByteArrayOutputStream;

public class PacketWriter {

	ByteArrayOutputStream buffer;
	/**
	 * Only stored and returned; nothing in this class writes it into the buffer.
	 */
	private int code = 0;

	public PacketWriter() {
		buffer = new ByteArrayOutputStream();
	}

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public void writeBytes(byte[] bytes) {
		try {
			if (bytes == null) {
				// A null array is written as a length of 0 with no bytes.
				bytes = new byte[0];
			}
			writeInt(bytes.length);
			buffer.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeByte(int v) {
		buffer.write(v & 0xFF);
	}

	public void writeIntAsString(int v) {
		writeString(Integer.toString(v));
	}

	public void writeInt(int v) {
		buffer.write((v) & 0xFF);
		buffer.write((v >> 8) & 0xFF);
		buffer.write((v >> 16) & 0xFF);
		buffer.write((v >> 24) & 0xFF);
	}

	public void writeLongAsString(long v) {
		writeString(Long.toString(v));
	}

	public void writeString(String s) {
		try {
			if (s != null)
				buffer.write(s.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null string still gets both terminator bytes, so PacketReader reads it back as an
		// empty string.
		buffer.write(0);
		buffer.write(0);
	}
}

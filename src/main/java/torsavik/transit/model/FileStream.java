/*
 * Reads a binary database file through an 8 KB buffer over a RandomAccessFile. It decodes
 * big-endian fixed-width values, a base-128 variable-length integer and length-prefixed UTF-8
 * strings. seek only records the target, and the next readByte reloads the buffer from there if
 * the target lies outside the loaded bytes.
 */
package torsavik.transit.model;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import torsavik.transit.util.RemoteFile;

class FileStream
{
	public static boolean exists(Context context, String prefix)
	{
		return getFile(context, prefix).exists();
	}
	
	public static long getDate(Context context, String prefix)
	{
		File file = getFile(context, prefix);
		return file.exists() ? file.lastModified() : 0;
	}
	
	private static File getFile(Context context, String prefix)
	{
		return RemoteFile.getFile(context, prefix + ".db");
	}
	
	private final byte[] buf = new byte[8192];
	private RandomAccessFile is;
	/**
	 * off is the file offset of buf[0], pos the next index in buf, and length the count of valid
	 * bytes.
	 */
	private int off, pos, length;
	private final Charset utf8 = Charset.forName("UTF-8");
	
	FileStream(Context context, String prefix)
	{
		File file = getFile(context, prefix);
		
		if (!file.exists())
			throw new RuntimeException(prefix);
		
		try
		{
			is = new RandomAccessFile(file, "r");
		}
		catch (FileNotFoundException ex)
		{
			throw new RuntimeException(ex);
		}
	}
	
	private int read()
	{
		int b = readByte();
		return b & 0xFF;
	}
	
	void close()
	{
		if (is != null)
			try
			{
				is.close();
				is = null;
			}
			catch (IOException e) { throw new RuntimeException(e); }
	}
	
	public byte readByte()
	{
		if (pos < 0 || pos >= length)
			try
			{
				// When reading simply runs past the buffer, the file pointer is already at off +
				// length, so no seek is needed. After seek(100) with off at 8192, pos is -8092, so
				// the file seeks to 100 and off becomes 100.
				if (pos != length)
					is.seek(off + pos);
				
				off += pos;
				pos = 0;
				length = is.read(buf);
			}
			catch (IOException e) { throw new RuntimeException(e); }
		
		return buf[pos++];
	}
	
	public float readFloat()
	{
		return Float.intBitsToFloat(readInt());
	}
	
	public int readInt()
	{
		int i1 = read(), i2 = read(), i3 = read(), i4 = read();
		return (i1 << 24) + (i2 << 16) + (i3 << 8) + (i4 << 0);
	}
	
	public int readNumber()
	{
		int n = 0, s = 0, b;
		// The low 7 bits come first, and a byte above 0x7F means more bytes follow: 0x85 0x01
		// gives 5 + (1 << 7) = 133.
		for (; (b = read()) > 0x7F; s += 7)
			n += (b % 0x80) << s;
		return n + (b << s);
	}
	
	public short readShort()
	{
		int i1 = read(), i2 = read();
		return (short)((i1 << 8) + (i2 << 0));
	}
	
	public String readUTF()
	{
		// A single length byte limits strings to 255 bytes, and a length of 0 reads as null.
		int len = read();
		if (len == 0)
			return null;
		byte[] buf = new byte[len];
		for (int i = 0; i < len; i++)
			buf[i] = readByte();
		try
		{
			return new String(buf, utf8);
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}
	
	public int readUnsignedByte()
	{
		int b = read();
		return b;
	}
	
	public int readUnsignedShort()
	{
		int i1 = read(), i2 = read();
		return (i1 << 8) + (i2 << 0);
	}
	
	public void seek(int i)
	{
		pos = i - off;
	}
}

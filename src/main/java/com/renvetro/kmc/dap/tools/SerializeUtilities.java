package com.renvetro.kmc.dap.tools;

import com.renvetro.kmc.dap.primitives.DAPSTR;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes fixed-width little-endian fields and reads them back. Values above a field's maximum are
 * clamped to that maximum, not truncated. Negative values are not clamped, so only their low bytes
 * are written.
 */
public class SerializeUtilities {
	
	/** Size of a DAPSTR */
    public static final int DAPSTR_SIZE = 8;
	
	private final static long MAX_DWORD = 4294967295l; // 2^32-1
	private final static int MAX_WORD = 65535; // 2^16-1
	private final static int MAX_BYTE = 255; // 2^8-1

	/**
	 * Serializes a DWORD
	 * 
	 * @param aDesStr 書き込むソース
	 * @param aValue 書き込み対象のバイト値
	 * @return 書き込みのバイト数
	 */
	public static int serializeDword(OutputStream aDesStr, long aValue) throws IOException {
		if (aDesStr == null)
            throw new IOException();

		aDesStr.write(transDword(aValue));
		// Always 4, even when the value was clamped.
		return 4;
	}

	/**
	 * Example: 0x12345678 gives 78 56 34 12, and 5000000000 is clamped to FF FF FF FF.
	 */
	private static byte[] transDword(long aValue) {
		byte[] l_Byte = new byte[4];

		if (aValue > MAX_DWORD) {
			aValue = MAX_DWORD;
		}

		l_Byte[0] = (byte) (0x000000FF & aValue);
		l_Byte[1] = (byte) ((0x0000FF00 & aValue) >> 8);
		l_Byte[2] = (byte) ((0x00FF0000 & aValue) >> 16);
		l_Byte[3] = (byte) ((0xFF000000 & aValue) >> 24);

		return l_Byte;
	}

	/**
	 * Serializes a WORD
	 * 
	 * @param aDesStr 書き込むソース
	 * @param aValue 書き込み対象のバイト値
	 * @return 書き込みのバイト数
	 */
	public static int serializeWord(OutputStream aDesStr, int aValue) throws IOException {
		if (aDesStr == null)
            throw new IOException();
		
		aDesStr.write(transWord(aValue));
		return 2;
	}

	/**
	 * Example: 300 gives 2C 01, and 70000 is clamped to FF FF.
	 */
	private static byte[] transWord(int aValue) {
		byte[] l_Byte = new byte[2];

		if (aValue > MAX_WORD)
			aValue = MAX_WORD;

		l_Byte[0] = (byte) (0x000000FF & aValue);
		l_Byte[1] = (byte) ((0x0000FF00 & aValue) >> 8);

		return l_Byte;
	}

	/**
	 * Serializes an array of WORDs
	 * 
	 * @param aDesStr 書き込むソース
	 * @param aValues 書き込み対象のバイト値の配列
	 * @return 書き込みのバイト数
	 */
	public static int serializeWords(OutputStream aDesStr, int[] aValues) throws IOException {
		if (aDesStr == null)
            throw new IOException();
		
		aDesStr.write(transWords(aValues));
		// Two bytes per element, matching the buffer transWords builds.
		return aValues.length * 2;
	}

	private static byte[] transWords(int[] aValue) {
		byte[] l_Byte = new byte[2 * aValue.length];
		byte[] l_OneWord = null;

		int l_Counter = 0;
		int l_WordData = 0;

		// Two bytes per int value
		for (int l_Index = 0; l_Index < aValue.length; l_Index++) {
			// Values above the WORD range are clamped
			l_WordData = aValue[l_Index];
			if (l_WordData > MAX_WORD) {
				l_WordData = MAX_WORD;
			}

			// Store the WORD bytes in the array
			l_OneWord = transWord(l_WordData);
			l_Byte[l_Counter++] = l_OneWord[0];
			l_Byte[l_Counter++] = l_OneWord[1];
		}

		return l_Byte;
	}

	/**
	 * Serializes a BYTE
	 */
	public static int serializeByte(OutputStream aDesStr, int aValue) throws IOException {
		if (aDesStr == null)
            throw new IOException();
		
		aDesStr.write(transByte(aValue));
		return 1;
	}

	private static byte[] transByte(int aValue) {
		byte[] l_Byte = new byte[1];
		// Values above the BYTE range are clamped
		if (aValue > MAX_BYTE)
			aValue = MAX_BYTE;

		// Example: 200 gives C8, 300 is clamped to FF, and -1 gives FF through the mask.
		l_Byte[0] = (byte) (0x000000FF & aValue);

		return l_Byte;
	}

	/**
	 * Serializes an array of BYTEs
	 * 
	 * @param aDesStr 書き込むソース
	 * @param aValues 書き込み対象のバイト値の配列
	 * @return 書き込みのバイト数
	 */
	public static int serializeBytes(OutputStream aDesStr, int[] aValues) throws IOException {
		if (aDesStr == null)
            throw new IOException();
		
		aDesStr.write(transBytes(aValues));
		return aValues.length;
	}
	
	private static byte[] transBytes(int[] aValue) {
		byte[] l_Byte = new byte[aValue.length];
		byte[] l_OneByte = null;

		int l_ByteData = 0;
		
		// One byte per int value
		for (int l_Index = 0; l_Index < aValue.length; l_Index++) {
			// Values above the BYTE range are clamped
			l_ByteData = aValue[l_Index];
			if (l_ByteData > MAX_BYTE) {
				l_ByteData = MAX_BYTE;
			}

			// Store the byte in the array
			l_OneByte = transByte(l_ByteData);
			l_Byte[l_Index] = l_OneByte[0];
		}

		return l_Byte;
	}
    
	/**
	 * Serializes a DAPSTR
	 * 
	 * @param aDesStr 書き込むソース
	 * @param aDapStr DAPSTR structure
	 * @return 書き込みのバイト数
	 */
	public static int serializeDAPSTR(OutputStream aDesStr, DAPSTR aDapStr) throws IOException {
		// Layout is length WORD, code size WORD, then offset DWORD, 8 bytes in all. getDapStr
		// reads the fields back in this same order.
		if (aDesStr == null)
            throw new IOException();
		
		aDesStr.write(transWord(aDapStr.getLength()));
		aDesStr.write(transWord(aDapStr.getCodeSize()));
		aDesStr.write(transDword(aDapStr.getOffset()));
	
		return DAPSTR_SIZE;
	}
  
	/**
	 * Reverses the byte order (little endian to big endian and back).
	 * @param aSource
	 * @return
	 */
	private static byte[] translateEndian(byte[] aSource) {
		// Example: {1, 2, 3, 4} becomes {4, 3, 2, 1}.
		byte[] l_Destination = new byte[aSource.length];

		for (int l_Index = 0; l_Index < aSource.length; l_Index++) {
			l_Destination[l_Index] = aSource[aSource.length - (l_Index + 1)];

		}
		return l_Destination;
	}

	/**
	 * Reads a 4-byte little-endian int
	 * @param aIn
	 * @return
	 * @throws IOException
	 */
	public static int getInt(RandomAccessFile aIn) throws IOException {

		byte[] l_Buffer = new byte[4];

		aIn.read(l_Buffer, 0, l_Buffer.length);
		// DataInputStream reads big-endian, so the little-endian bytes are reversed first.
		// Example: bytes 78 56 34 12 read as 0x12345678.
		byte[] l_Buffer2 = translateEndian(l_Buffer);
		DataInputStream l_din = new DataInputStream(new ByteArrayInputStream(l_Buffer2));

		return l_din.readInt();
	}

	/**
	 * aOffset is the file offset to seek to before reading.
	 */
	public static int getInt(RandomAccessFile aIn, long aOffset) throws IOException {
        aIn.seek(aOffset);
		return getInt(aIn);
	}

	/**
	 * Reads a 2-byte little-endian short
	 * @param aIn
	 * @return
	 * @throws IOException
	 */
	public static short getShort(RandomAccessFile aIn) throws IOException {

		byte[] l_Buffer = new byte[2];

		aIn.read(l_Buffer, 0, l_Buffer.length);
		byte[] l_Buffer2 = translateEndian(l_Buffer);
		DataInputStream l_din = new DataInputStream(new ByteArrayInputStream(l_Buffer2));

		// The result is signed, so bytes FF FF read as -1.
		return l_din.readShort();
	}

	public static short getShort(RandomAccessFile aIn, long aOffset) throws IOException {
		aIn.seek(aOffset);
		return getShort(aIn);
	}

	/**
	 * Reads 8 bytes from the current file pointer and leaves the pointer just past them.
	 */
	public static DAPSTR getDapStr(RandomAccessFile aIn) throws IOException {
		DAPSTR l_DAPSTR = new DAPSTR();
		l_DAPSTR.setLength(getShort(aIn));
        l_DAPSTR.setCodeSize(getShort(aIn));
		l_DAPSTR.setOffset(getInt(aIn));

		return l_DAPSTR;
	}
	
	/**
	 * Only the first read seeks. The code size and offset follow at aOffset + 2 and aOffset + 4.
	 */
	public static DAPSTR getDapStr(RandomAccessFile aIn, long aOffset) throws IOException {
        DAPSTR l_DAPSTR = new DAPSTR();
        l_DAPSTR.setLength(getShort(aIn, aOffset));
        l_DAPSTR.setCodeSize(getShort(aIn));
        l_DAPSTR.setOffset(getInt(aIn));

        return l_DAPSTR;
    }

	// Reads aByte bytes at the offset as a UTF-16LE string
	public static String getString(RandomAccessFile aIn, long aOffset, int aByte) throws IOException {
		byte[] l_Byte = new byte[aByte];
		aIn.seek(aOffset);
		aIn.read(l_Byte, 0, aByte);
		
		// UTF-16LE takes 2 bytes per character in the basic plane, so aByte = 10 gives 5 such
		// characters.
		return new String(l_Byte, "UTF-16LE");
	}

}

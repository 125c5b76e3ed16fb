/*
 * Describes one album art entry: its width, height, file size, a DAPSTR file path and a data
 * offset. Serialize writes these fields in that order through SerializeUtilities, and Deserialize
 * reads them back in the same order, so the two must change together. The static helpers turn an
 * art count or number into a directory id and a relative path under art.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapDeserializable;
import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class ALBUM_ART_INFO implements IDapSerializable, IDapDeserializable {
	public static final int SIZE = 20;  // Bytes
	
	private int _width;
	private int _height;
	private long _fileSize;
	private DAPSTR _filePath;
	private long _dataOffset;
	
	private static final int MAX_ART_FILE_NUM = 255;

	@Override
	public int Serialize(OutputStream writer) throws NotSerializableException {
		int amt = 0;
		try {
			amt += SerializeUtilities.serializeWord(writer, _width);
			amt += SerializeUtilities.serializeWord(writer, _height);
			amt += SerializeUtilities.serializeDword(writer, _fileSize);
			amt += SerializeUtilities.serializeDAPSTR(writer, _filePath);
			amt += SerializeUtilities.serializeDword(writer, _dataOffset);
		} catch (IOException e) {
			throw new NotSerializableException();
		}
		return amt;
	}

	/**
	 * Returns the fixed SIZE, not the byte total that Serialize adds up from the helpers.
	 */
	@Override
	public int GetSize() {
		return SIZE;
	}
	
	@Override
	public int Deserialize(RandomAccessFile reader, int offset)
			throws NotSerializableException {
		// Only the first read is given the offset. The later reads take no position and follow on
		// from it, so their order must match Serialize. Any IOException becomes a
		// NotSerializableException.
		long pos = offset;
		try {
			_width = SerializeUtilities.getShort(reader, pos);
			_height = SerializeUtilities.getShort(reader);
			_fileSize = SerializeUtilities.getInt(reader);
			_filePath = SerializeUtilities.getDapStr(reader);
			_dataOffset = SerializeUtilities.getInt(reader);
		} catch (IOException e) {
			throw new NotSerializableException();
		}
		return 0;
	}

	public void setSize(int w, int h) {
		_width = w;
		_height = h;
	}
	
	public void setFileSize(int fileSize) {
		_fileSize = fileSize;
	}
	
	public void setFilePath(DAPSTR filePath) {
		_filePath = filePath;
	}
	
	public void setDataOffset(long dataOffset) {
		_dataOffset = dataOffset;
	}
	
	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}
	
	public long getFileSize(){ 
		return _fileSize;	
	}
	
	public DAPSTR getFilePath() { 
		return _filePath; 
	}
	
	public long getDataOffset(){
		return _dataOffset;
	}
	
	/**
	 * The directory is dirNo as at least two lowercase hex digits. For example, dirNo 10 and
	 * fileNo 7 give art/0a/art_7.jpg with the platform separator, and dirNo 300 would give the
	 * directory 12c.
	 */
	public static String getPathName(int dirNo, long fileNo) {
		String dirName = String.format("%02x", dirNo);
		return "art" + File.separator + dirName + File.separator + getFileName(fileNo);
	}
	
	public static String getFileName(long fileNo) {
		return "art_" + fileNo + ".jpg";
	}
	
	/**
	 * Integer division by MAX_ART_FILE_NUM: 254 arts give directory 0, 255 give 1 and 510 give 2.
	 */
	public static int getDirId(int numArts) {
		return numArts / MAX_ART_FILE_NUM;
	}
}

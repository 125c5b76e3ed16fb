/*
 * Holds a string's length, code size and offset, all zero until set. ALBUM_ART_INFO keeps one as
 * its file path.
 */
package com.renvetro.kmc.dap.primitives;

public class DAPSTR {
	private int _length = 0;
	private int _codeSize = 0;
	private long _offset = 0;

	public void setLength(int length) {
		_length = length;
	}
	
	public void setCodeSize(int codeSize) {
		_codeSize = codeSize;
	}
	
	public void setOffset(long offset) {
		_offset = offset;
	}
	
	public int getLength() {
		return _length;
	}
	
	public int getCodeSize() {
		return _codeSize;
	}
	
	public long getOffset() {
		return _offset;
	}
}

/*
 * Holds an album's average and peak volume and writes them as two words, average first, which fill
 * the 4-byte SIZE. It can only be written, not read back.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;

public class ALBUM_VOLUME implements IDapSerializable {
	public static final int SIZE = 4;  // bytes
	
	private int _average;
	private int _peak;

	/**
	 * Returns the byte total the helpers report. An IOException becomes NotSerializableException.
	 */
	@Override
	public int Serialize(OutputStream writer) throws NotSerializableException {
		int amt = 0;
		try {
			amt += SerializeUtilities.serializeWord(writer, _average);
			amt += SerializeUtilities.serializeWord(writer, _peak);
		} catch (IOException ex) {
			throw new NotSerializableException();
		}
		return amt;
	}

	@Override
	public int GetSize() {
		return SIZE;
	}
	
	public void setAverage(int value) {
		_average = value;
	}
	
	public void setPeak(int value) {
		_peak = value;
	}
}

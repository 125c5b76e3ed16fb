/*
 * Holds one 32-bit duration value and writes it as a single four-byte record.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;

public class TRACK_INFO2 implements IDapSerializable {
	@Override
	public int Serialize(final OutputStream o) throws NotSerializableException {
		int ret = 0;
		try {
			ret += SerializeUtilities.serializeDword(o, this._sabiDuration);
		} catch (final IOException e) {
			throw new NotSerializableException();
		}

		return ret;
	}

	@Override
	public int GetSize() {
		return SIZE;
	}

	/**
	 * Duration of Sabi playback
	 */
	private long _sabiDuration;

	public void setSabiDuration(long _sabiDuration) {
		this._sabiDuration = _sabiDuration;
	}

	/**
	 * Four bytes, the single dword that Serialize writes.
	 */
	public static final int SIZE = 4;
}

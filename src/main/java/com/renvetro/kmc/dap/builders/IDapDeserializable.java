/*
 * Declares reading an object's data from a random access file at a given offset.
 */
package com.renvetro.kmc.dap.builders;

import java.io.NotSerializableException;
import java.io.RandomAccessFile;

public interface IDapDeserializable {
	public int Deserialize(RandomAccessFile reader, int offset) throws NotSerializableException;
}

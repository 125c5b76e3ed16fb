/*
 * Contract for objects that write their binary form to a stream and report its byte size.
 */
package com.renvetro.kmc.dap.builders;

import java.io.NotSerializableException;
import java.io.OutputStream;

public interface IDapSerializable {
	public int Serialize(OutputStream stream) throws NotSerializableException;

	public int GetSize();
}

/*
 * Holds one run of tracks that share a string-table name: the name, the run's length and where it
 * starts, stored as a 16-byte record. buildNameList turns an ordered list of track IDs into these
 * runs.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.DapStringTable;
import com.renvetro.kmc.dap.builders.IDapDeserializable;
import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.builders.IGetName;
import com.renvetro.kmc.dap.tools.SerializeUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

public class NAME_INFO implements IDapSerializable, IDapDeserializable {

	/**
	 * Layout: name string in bytes 0 to 7, a zero word at 8, track count at 10, track offset at
	 * 12, 16 bytes in all.
	 */
	@Override
	public int Serialize(OutputStream o) throws NotSerializableException {
		int ret = 0;
		try {
			ret += SerializeUtilities.serializeDAPSTR(o, this._name);
			ret += SerializeUtilities.serializeWord(o, 0);
			ret += SerializeUtilities.serializeWord(o, this._trackCount);
			ret += SerializeUtilities.serializeDword(o, this._trackOffset);
		} catch (IOException e) {
			throw new NotSerializableException();
		}
		return ret;
	}

	@Override
	public int GetSize() {
		return SIZE;
	}

	@Override
	public int Deserialize(final RandomAccessFile o, final int offset)
			throws NotSerializableException {
		try {
			this._name = SerializeUtilities.getDapStr(o, offset);
			// Skips the zero word at offset + 8. The track offset is then read in sequence from
			// offset + 12.
			this._trackCount = SerializeUtilities.getShort(o, offset + 10);
			this._trackOffset = SerializeUtilities.getInt(o);
		} catch (IOException e) {
			throw new NotSerializableException();
		}

		return SIZE;
	}
	
	private DAPSTR _name;
	private int _trackCount;
	private long _trackOffset;

	public void setName(DAPSTR _name) {
		this._name = _name;
	}

	public void setTrackCount(int _trackCount) {
		this._trackCount = _trackCount;
	}

	public void setTrackOffset(long _trackOffset) {
		this._trackOffset = _trackOffset;
	}

	public DAPSTR getName() { return this._name; }
	public int getTrackCount() { return this._trackCount; }
	public long getTrackOffset() { return this._trackOffset; }

	public static final int SIZE = 16;

	/**
	 * Merges consecutive tracks whose names resolve to the same string-table offset. A name that
	 * returns later starts a new entry, so only a list ordered by name gives one entry per name.
	 * Example with names A, A, B and a front string other than A: [front, 0, 0], [A, 2, 0], [B, 1,
	 * 4], since each start is index times two.
	 */
	public static List<NAME_INFO> buildNameList(final List<Integer> trackIdList, final IGetName getIdName, final DapStringTable stringTable) {
		List<NAME_INFO> ret = ListBuilder.createList();

		// Seed entry: if the first track's name matches the front string, the seed absorbs that
		// track. Otherwise it is emitted with a count of zero. An empty list returns only this
		// entry.
		NAME_INFO current = new NAME_INFO();
		current.setName(stringTable.getFrontDapStr());
		current.setTrackCount(0);
		current.setTrackOffset(0);

		for (int i = 0; i < trackIdList.size(); ++i) {
			final int trackId = trackIdList.get(i);

			final String name = getIdName.getName(trackId);
			final DAPSTR dapstr = stringTable.GetDapString(name);

			if (current.getName().getOffset() == dapstr.getOffset()) {
				current.setTrackCount(current.getTrackCount() + 1);
			} else {
				ret.add(current);
				current = new NAME_INFO();
				current.setName(dapstr);
				current.setTrackCount(1);
				current.setTrackOffset(i * 2);
			}
		}
		ret.add(current);

		return ret;
	}
}

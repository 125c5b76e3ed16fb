/*
 * Records where one video track's directory name, file name and title sit, as three offsets and
 * three lengths fixed at construction, and writes them as one 20-byte record.
 */
package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.tools.SerializeUtilities;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;

public class EXTENSIBLE_LIST_VIDEO_TRACK_INFO implements IDapSerializable {
	/**
	 * The arguments pair each offset with its length, but Serialize groups them differently: all
	 * three offsets first, then all three lengths.
	 */
	public EXTENSIBLE_LIST_VIDEO_TRACK_INFO(
			final long directoryNameOffset,
			final int directoryNameLength,
			final long fileNameOffset,
			final int fileNameLength,
			final long trackTitleOffset,
			final int trackTitleLength){
		super();

		this.DirectoryNameOffset = directoryNameOffset;
		this.DirectoryNameLength = directoryNameLength;
		this.FileNameOffset = fileNameOffset;
		this.FileyNameLength = fileNameLength;
		this.TrackTitleOffset = trackTitleOffset;
		this.TrackTitleLength = trackTitleLength;
	}

	@Override
	public int Serialize(final OutputStream o) throws NotSerializableException {
		int ret = 0;
		try {
			ret += SerializeUtilities.serializeDword(o, this.DirectoryNameOffset);
			ret += SerializeUtilities.serializeDword(o, this.FileNameOffset);
			ret += SerializeUtilities.serializeDword(o, this.TrackTitleOffset);
			// Lengths are words, so they take two bytes each and start at byte 12, after the three
			// dword offsets.
			ret += SerializeUtilities.serializeWord(o, this.DirectoryNameLength);
			ret += SerializeUtilities.serializeWord(o, this.FileyNameLength);
			ret += SerializeUtilities.serializeWord(o, this.TrackTitleLength);
			ret += SerializeUtilities.serializeBytes(o, EXTENSIBLE_LIST_VIDEO_TRACK_INFO.Reserved);
		} catch (final IOException e) {
			throw new NotSerializableException();
		}

		return ret;
	}

	@Override
	public int GetSize() {
		return EXTENSIBLE_LIST_VIDEO_TRACK_INFO.SIZE;
	}

	/**
	 * Offset of Directory name
	 */
	private final long DirectoryNameOffset;

	/**
	 * File name offset
	 */
	private final long FileNameOffset;

	/**
	 * Track title offset
	 */
	private final long TrackTitleOffset;

	/**
	 * Directory name size
	 */
	private final int DirectoryNameLength;

	/**
	 * File name size
	 */
	private final int FileyNameLength;

	/**
	 * Track title size
	 */
	private final int TrackTitleLength;

	/**
	 * Align
	 */
	private static final int[] Reserved = {0,0};

	/**
	 * 12 bytes of offsets plus 6 bytes of lengths leaves 2 for Reserved.
	 */
	public static final int SIZE = 20;
}

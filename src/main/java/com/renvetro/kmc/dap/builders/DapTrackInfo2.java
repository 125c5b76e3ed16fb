/*
 * Builds one TRACK_INFO2 record per track, holding only that track's sabi duration, in the order
 * of the given list. Serialize writes the records back in that order. GetSize and GetCount report
 * 0 until build has run.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.primitives.TRACK_INFO2;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/*** DAP本体が読み込むトラック情報2のバイナリデータを構成する。 */
public class DapTrackInfo2 implements IDapSerializable {
	/*** サビの長さを格納したTRACK_INFO2のリスト(不変)。 */
	private List<TRACK_INFO2> _trackInfo2List = null;

	@Override
	public int Serialize(OutputStream stream) throws NotSerializableException {
		int size = 0;
		if (null == _trackInfo2List) {
			return 0;
		}
		for (IDapSerializable dapSerializable : _trackInfo2List) {
			size += dapSerializable.Serialize(stream);
		}
		return size;
	}

	@Override
	public int GetSize() {
		return (null == _trackInfo2List) ? 0 : (_trackInfo2List.size() * TRACK_INFO2.SIZE);
	}

	/***
	 * 引数の設定に従い格納するデータを構築する。
	 * @param trackInfoSortedTitle   ソート済みのDapTrackのリスト。
	 */
	public void build(List<DapTrack> trackInfoSortedTitle) {
		if (null == trackInfoSortedTitle) {
			throw new IllegalArgumentException();
		}

		// Each build replaces the previous list. An empty input gives an empty list, so Serialize
		// writes nothing and GetSize returns 0.
		_trackInfo2List = ListBuilder.createList();
		for (DapTrack track : trackInfoSortedTitle) {
			TRACK_INFO2 dapTrackInfo2 = new TRACK_INFO2();
			dapTrackInfo2.setSabiDuration(track.getSabiDuration());
			_trackInfo2List.add(dapTrackInfo2);
		}
	}

	/***
	 * DapTrackInfo2に設定されたTRACK_INFO2の個数を取得する。
	 * @return TRACK_INFO2の個数。
	 */
	public int GetCount() {
		return (null == _trackInfo2List) ? 0 : _trackInfo2List.size();
	}
}

/*
 * Holds a named playlist as track ids in insertion order, with duplicates kept. The name is passed
 * through translateNotNull, and lookups go by index or by membership.
 */
package com.renvetro.kmc.dap;

import com.renvetro.kmc.tools.ListBuilder;
import com.renvetro.kmc.tools.StringUtils;

import java.util.List;

public class DapPlaylist {
	
	private String _name = null;
	
	private List<Integer> _trackList = null;
	
	public DapPlaylist(String name) {
		_name = StringUtils.translateNotNull(name);
		_trackList = ListBuilder.createList();
	}
	
	public void add(int id) {
		_trackList.add(id);
	}

	public String getName() {
		return _name;
	}
	
	public int getCount() {
		return _trackList.size();
	}
	
	public int getTrackId(int index) {
		return _trackList.get(index);
	}
	
	public boolean contains(int trackId) {
		return _trackList.contains(trackId);
	}
	
}

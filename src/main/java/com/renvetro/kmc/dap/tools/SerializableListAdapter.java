/*
 * Wraps a list of IDapSerializable items so the whole list acts as one serializable unit:
 * Serialize writes every item in list order to the same stream and adds up the byte counts they
 * return, while GetSize adds up their reported sizes without writing anything. A null list counts
 * as zero bytes and zero items, and the list is kept by reference.
 */
package com.renvetro.kmc.dap.tools;

import com.renvetro.kmc.dap.builders.IDapSerializable;

import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

public class SerializableListAdapter<T extends IDapSerializable> implements IDapSerializable {

	private List<T> _list = null;

	@Override
	public int Serialize(OutputStream aOutput) throws NotSerializableException {
		int l_Size = 0;
		
		if (_list == null) {
			l_Size = 0;
		} else {
			for (T l_Item : _list) {
				// An exception from any item leaves the items before it already written to the
				// stream.
				l_Size += l_Item.Serialize(aOutput);
			}
		}

		return l_Size;
	}

	@Override
	public int GetSize() {
		int l_TotalBytesSize = 0;

		if (_list == null) {
			return 0;
		} else {
			for (T l_Item : _list) {
				l_TotalBytesSize += l_Item.GetSize();
			}
		}

		return l_TotalBytesSize;
	}
	
	/**
	 * Constructor
	 * 
	 * @param aSerializeList
	 */
	public SerializableListAdapter(List<T> aSerializeList) {
		_list = aSerializeList;
	}
	
	/**
	 * Returns the list
	 * 
	 * @return
	 */
	public List<T> getList(){
		return _list;
	}
	
	/**
	 * Returns the number of items
	 * 
	 * @return
	 */
	public int getCount(){
		return (_list == null) ? 0 : _list.size();
	}
	
}

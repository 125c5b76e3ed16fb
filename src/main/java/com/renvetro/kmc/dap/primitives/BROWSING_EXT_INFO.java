package com.renvetro.kmc.dap.primitives;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.builders.IGetNameId;
import com.renvetro.kmc.dap.tools.SerializeUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.List;

/**
 * One browsing entry: a name id and the range of children it covers at the next level.
 */
public class BROWSING_EXT_INFO implements IDapSerializable {
	
	private int _id;
	private int _childIndex;
	private int _childCount;
	
	public static final int SIZE = 8;  // Bytes

	@Override
	public int Serialize(OutputStream writer) throws NotSerializableException {
		int amt = 0;

		try {
			amt += SerializeUtilities.serializeWord(writer, _id);
			amt += SerializeUtilities.serializeWord(writer, _childIndex);
			amt += SerializeUtilities.serializeWord(writer, _childCount);
			// The fourth word is always zero and pads the entry to SIZE bytes.
			amt += SerializeUtilities.serializeWord(writer, 0);
		} catch (IOException e) {
			throw new NotSerializableException();
		}
		return amt;
	}
	
	@Override
	public int GetSize() {
		return SIZE;
	}
	
	public void setId(int id) {
		_id = id;
	}
	
	public void setChildIndex(int childIndex) {
		_childIndex = childIndex;
	}
	
	public void setChildCount(int childCount) {
		_childCount = childCount;
	}
	
	public int getId() {
		return _id;
	}
	
	public int getChildIndex() {
		return _childIndex;
	}
	
	/**
	 * Returns one list per getter, level 0 first. With an empty track list the lists are still
	 * present but empty.
	 */
	public static List<List<BROWSING_EXT_INFO>> buildBrowsingExtList(
			List<Integer> basicTrackList, IGetNameId[] nameIdGetters) {

		// Make list to be returned
 		List<List<BROWSING_EXT_INFO>> browsingExtList = ListBuilder
 				.createMultiList();

 		// Table to look up
 		int childrenAllTableDim[] = {
 				basicTrackList.size(), nameIdGetters.length + 1
 		};
 		// Rectangular table with a row per track and a column per level, plus a final column for
 		// the row number.
 		int[][] childrenAll = (int[][])Array.newInstance(int.class, childrenAllTableDim);

 		// Prepare data to build
 		boolean isNonEmpty = prepare(basicTrackList, nameIdGetters,
 				browsingExtList, childrenAll);

 		if (isNonEmpty) {
 			// Go creating browsing ext info
 			build(browsingExtList, basicTrackList, childrenAll, nameIdGetters);
 		}

 		return browsingExtList;
 	}

 	/**
 	 * Creates the data to use to build.
 	 * One row per track; column j holds the group index for sort level j,
 	 * and the last column holds the row number itself.
 	 *
 	 * @return false if the track list is empty
 	 */
 	private static boolean prepare(List<Integer> basicTrackList,
 			IGetNameId[] nameIdGetters,
 			List<List<BROWSING_EXT_INFO>> browsingExtList, int[][] childrenAll) {
 		int MAX_SORT = nameIdGetters.length;

 		for (int i = 0; i < MAX_SORT; i++) {
 			List<BROWSING_EXT_INFO> browsingExt = ListBuilder.createList();
 			browsingExtList.add(browsingExt);
 		}

 		// Make sure it isn't empty
 		if (basicTrackList.size() < 1) {
 			return false;
 		}

 		// Declare iterators and initialize them
 		int[] lastNameId = new int[MAX_SORT + 1];
 		int[] parentIndex = new int[MAX_SORT + 1];

 		// Set default values
 		for (int j = 0; j < MAX_SORT; j++) {
 			int trackNo = basicTrackList.get(0);
 			lastNameId[j] = nameIdGetters[j].getNameId(trackNo);
 			parentIndex[j] = 0;
 			childrenAll[0][j] = 0;
 		}
 		childrenAll[0][MAX_SORT] = 0;

 		// Build N x M matrix
 		for (int i = 1; i < basicTrackList.size(); i++) {
 			// Init, used to push children down
 			boolean parentChanged = false;
 			int trackNo = basicTrackList.get(i);

 			for (int j = 0; j < MAX_SORT; j++) {
 				// Only the previous track is compared, so equal ids form one group only when they
 				// are adjacent in basicTrackList.
 				int nameId = nameIdGetters[j].getNameId(trackNo);

 				// A change at a higher level forces a new group at every lower level, even when
 				// the lower name id repeats. With levels genre and artist, tracks
 				// (g1,a1),(g1,a2),(g2,a2) give rows [0,0,0],[0,1,1],[1,2,2].
 				if (parentChanged || !(nameId == lastNameId[j])) {
 					// Children are changed, so push them all down
 					parentIndex[j]++;
 					lastNameId[j] = nameId;
 					parentChanged = true;
 				}

 				// Fill the cell
 				childrenAll[i][j] = parentIndex[j];
 			}

 			// Fill last column
 			childrenAll[i][MAX_SORT] = i;
 		}

 		return true;
 	}

 	private static void build(List<List<BROWSING_EXT_INFO>> browsingExtList,
 			List<Integer> basicTrackList, int[][] childrenAll,
 			IGetNameId[] nameIdGetters) {
 		int MAX_SORT = nameIdGetters.length;

 		BROWSING_EXT_INFO browsingExt;
 		int startRecNo;
 		int endRecNo;
 		int currentRecNo;

 		// At each level, a run of rows sharing a group index becomes one entry. Its childIndex and
 		// childCount come from the next column. At the last level that column is the row number,
 		// which is a position in basicTrackList. With the rows above, level 0 gives (index 0,
 		// count 2) and (index 2, count 1).
 		for (int j = 0; j < MAX_SORT; j++) {
 			startRecNo = -1;
 			endRecNo = -1;

 			for (int i = 0; i < basicTrackList.size(); i++) {
 				if (startRecNo < 0) {
 					startRecNo = i;
 				} else if (!(childrenAll[startRecNo][j] == childrenAll[i][j])) {
					// Child id has changed, so publish one in between start
 					// and end.
 					int trackNo = basicTrackList.get(startRecNo);
 					browsingExt = new BROWSING_EXT_INFO();
 					{
 						browsingExt.setId(nameIdGetters[j].getNameId(trackNo));
 						currentRecNo = childrenAll[startRecNo][j + 1];
 						browsingExt.setChildIndex(currentRecNo);

 						currentRecNo = childrenAll[endRecNo][j + 1];
 						browsingExt.setChildCount(currentRecNo
 								- browsingExt.getChildIndex() + 1);
 					}
 					// Level 0 groups with name id 0 are dropped. Deeper levels keep their groups,
 					// and their indices are not renumbered.
 					if (j != 0 || browsingExt.getId() != 0) {
 						browsingExtList.get(j).add(browsingExt);
 					}
 					startRecNo = i;
 				}
 				endRecNo = i;
 			}

 			// The last run is never followed by a change, so it is published here.
 			if (startRecNo >= 0) {
 				int trackNo = basicTrackList.get(startRecNo);
 				browsingExt = new BROWSING_EXT_INFO();
 				{
 					browsingExt.setId(nameIdGetters[j].getNameId(trackNo));
 					currentRecNo = childrenAll[startRecNo][j + 1];
 					browsingExt.setChildIndex(currentRecNo);

 					currentRecNo = childrenAll[endRecNo][j + 1];
 					browsingExt.setChildCount(currentRecNo
 							- browsingExt.getChildIndex() + 1);
 				}
 				if (j != 0 || browsingExt.getId() != 0) {
 					browsingExtList.get(j).add(browsingExt);
 				}
 			}
 		}
 	}
}

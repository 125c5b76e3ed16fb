/*
 * Holds the genre block: name records derived from a genre-id list and a shared name table,
 * followed by two lists of track ids written as 2-byte words. build checks that its four lists
 * have the same length, then keeps both id lists as given; Serialize writes name records, the
 * table and the two lists in that order, and GetSize adds up the same parts. Until build runs,
 * Serialize writes nothing and GetSize and GetCount return 0.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.primitives.NAME_INFO;
import com.renvetro.kmc.dap.tools.SerializeUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

public class DapGenreInfo implements IDapSerializable {
  
  private List<NAME_INFO> _nameInfoList = null;
  private DapStringTable _genreNameTable = null;
  /**
   * Holds the two id lists by reference, first then second, so a caller changing them after build
   * changes what is written and what GetSize reports.
   */
  private List<List<Integer>> _sortedTrackIdList = null;

  public DapGenreInfo() {
  }

  public int Serialize(OutputStream out) throws NotSerializableException {
    
    int size = 0;
    
    do {
      
      if ((_nameInfoList == null) || (_genreNameTable == null) || (_sortedTrackIdList == null)) {
        break;
      }
      
      for (IDapSerializable info : _nameInfoList) {
        size += info.Serialize(out);
      }//for
      
      size += _genreNameTable.Serialize(out);
      
      try {
        
        // The first list's words are all written before any of the second's.
        for (List<Integer> list : _sortedTrackIdList) {
          for (Integer id : list) {
            size += SerializeUtilities.serializeWord(out, id);
          }//for
        }//for
        
      } catch (IOException ex) {
        throw new NotSerializableException();
      }
      
    } while (false);
    
    return size;
  }
  

  public int GetSize() {
    
    int size = 0;
    
    if ((_nameInfoList != null) && (_genreNameTable != null) && (_sortedTrackIdList != null)) {
      
      int count = 0;
      
      // The word count is the sum over both lists: two lists of 10 give 20 words, or 40 bytes.
      for (List<Integer> list : _sortedTrackIdList) {
        count += list.size();
      }//for
      
      size = _nameInfoList.size()*NAME_INFO.SIZE + _genreNameTable.GetSize() + count*2;
      
    }
    return size;
  }

  
  public void build(final List<DapTrack> sortedTrackInfoList, List<Integer> sortedGenreIdList, DapStringTable nameTable, List<Integer> sortedGenre1TrackIdList, List<Integer> sortedGenre2TrackIdList) {
    
    do {
      
      if ((sortedTrackInfoList == null) || (sortedGenreIdList == null) || (nameTable == null) || (sortedGenre1TrackIdList == null) || (sortedGenre2TrackIdList == null)) {
        throw new IllegalArgumentException();
      }
      
      int num[] = new int[4];
      
      num[0] = sortedTrackInfoList.size();
      num[1] = sortedGenreIdList.size();
      num[2] = sortedGenre1TrackIdList.size();
      num[3] = sortedGenre2TrackIdList.size();
      
      // All four lists must have one entry per track; sizes 5, 5, 5 and 4 throw
      // IllegalArgumentException.
      if ((num[0] != num[1]) || (num[1] != num[2]) || (num[2] != num[3])) {
        throw new IllegalArgumentException();
      }
      
      // The callback maps an index into sortedTrackInfoList to that track's genre name, and
      // NAME_INFO.buildNameList gets it together with the genre ids and the table.
      this._nameInfoList = NAME_INFO.buildNameList(sortedGenreIdList, new IGetName() {

        public String getName(int trackIndex) {
          return sortedTrackInfoList.get(trackIndex).getGenreName();
        }
        
      }, nameTable);
      
      this._genreNameTable = nameTable;
      
      this._sortedTrackIdList = ListBuilder.createMultiList();
      this._sortedTrackIdList.add(sortedGenre1TrackIdList);
      this._sortedTrackIdList.add(sortedGenre2TrackIdList);
      
    } while (false);
    
  }

  public int GetCount() {
    
    return (_nameInfoList == null) ? 0 : _nameInfoList.size();
    
  }

  
}

/*
 * Turns extended playlists into name records plus a flat list of 2-byte track words, and writes
 * them together with a shared string table. build fills the three lists, looking each playlist
 * name up in a table that must already hold it; Serialize and GetSize then work from those lists
 * and agree on the byte count. Until build runs, Serialize writes nothing and every size getter
 * returns 0; after build on an empty playlist list, only the table is written.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.DapPlaylist;
import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.primitives.NAME_INFO;
import com.renvetro.kmc.dap.tools.SerializeUtilities;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

/**
 * Serializes extended playlists as three consecutive blocks: the name records, the shared name
 * string table, then every playlist's entries as 2-byte words in playlist order.
 */
public class DapExPlaylistInfo implements IDapSerializable {
  
  private List<NAME_INFO> _nameInfoList = null;
  private DapStringTable _exPlaylistNameTable = null;
  /**
   * Track words for all playlists back to back; each is a position in the sorted track list when
   * the id was found there.
   */
  private List<Integer> _exPlaylistIdList = null;
  
  public int Serialize(OutputStream out) throws NotSerializableException {
    
    int size = 0;
    
    do {
      
      // A null field means build has not run, so nothing is written and 0 is returned.
      if ((_nameInfoList == null) || (_exPlaylistNameTable == null) || (_exPlaylistIdList == null)) {
        break;
      }
      
      for (IDapSerializable info : _nameInfoList) {
        size += info.Serialize(out);
      }//for
      
      size += _exPlaylistNameTable.Serialize(out);
      
      // IOException from the word writer is rethrown as NotSerializableException so the caller
      // sees the declared exception type.
      try {
        
        for (Integer id : _exPlaylistIdList) {
          size += SerializeUtilities.serializeWord(out, id);
        }
        
      } catch (IOException ex) {
        throw new NotSerializableException();
      }
      
    } while (false);
    
    return size;
  }
  
  public int GetSize() {
    
    // Must match what Serialize writes: NAME_INFO.SIZE per record, the table's byte length, and 2
    // bytes per track word, so playlists of 3 and 5 tracks give 2*NAME_INFO.SIZE + table + 16.
    return ((_nameInfoList != null)
            && (_exPlaylistNameTable != null)
            && (_exPlaylistIdList != null))
      ? _nameInfoList.size()*NAME_INFO.SIZE + _exPlaylistNameTable.GetSize() + _exPlaylistIdList.size()*2
      : 0;
    
  }
  
  public void build(List<DapPlaylist> exPlaylists, DapStringTable nameTable, List<DapTrack> sortedTrackInfoList) {
    
    do {
      
      // Only the playlists and the table are checked; a null sortedTrackInfoList is allowed and
      // leaves every id unchanged.
      if ((exPlaylists == null) || (nameTable == null)) {
        throw new IllegalArgumentException();
      }
      
      _nameInfoList = ListBuilder.createList();
      _exPlaylistIdList = ListBuilder.createList();
      _exPlaylistNameTable = nameTable;
      
      // The lists and table are already set here, so an empty playlist list makes Serialize write
      // the table alone.
      if (exPlaylists.isEmpty()) {
        break;
      }
      
      long trackOffset = 0;
      
      for (DapPlaylist exPlaylist : exPlaylists) {
        
        NAME_INFO nameInfo = new NAME_INFO();
        int count = exPlaylist.getCount();
        
        // GetDapString throws NoSuchElementException for a name the table lacks, so every playlist
        // name must be added before build.
        nameInfo.setName(nameTable.GetDapString(exPlaylist.getName()));
        nameInfo.setTrackCount(count);
        nameInfo.setTrackOffset(trackOffset);
        _nameInfoList.add(nameInfo);
        
        // Every track gets a word, so the count set above matches the entries added; an id not
        // found in the sorted list is written as it is.
        for (int i = 0; i < count; ++i) {
          int id = exPlaylist.getTrackId(i);
          // As in DapPlaylistInfo, a track id is written as its position in the sorted list.
          for (int p = 0; sortedTrackInfoList != null && p < sortedTrackInfoList.size(); ++p) {
            if (sortedTrackInfoList.get(p).getTrackId() == id) {
              id = p;
              break;
            }
          }
          _exPlaylistIdList.add(id);
        }//for
        
        // The offset is the byte position of the next playlist's first word: counts of 3 and 5
        // give offsets 0 and 6.
        trackOffset += count *2;
        
      }//for
      
    } while (false);
    
  }
  
  public int getPlaylistInfoCount() {
    return (_nameInfoList == null) ? 0 : _nameInfoList.size();
  }
  
  /**
   * Byte length of the name-record block, NAME_INFO.SIZE per playlist.
   */
  public int getPlaylistInfoSize() {
    return (_nameInfoList == null) ? 0 : _nameInfoList.size() *NAME_INFO.SIZE;
  }
  
  public int getPlaylistNameSize() {
    return (_exPlaylistNameTable == null) ? 0 : _exPlaylistNameTable.GetSize();
  }
  
  public int getPlaylistTrackCount() {
    return (_exPlaylistIdList == null) ? 0 : _exPlaylistIdList.size();
  }
  
  public int getPlaylistTrackSize() {
    // Two bytes per track word, the same figure GetSize adds.
    return (_exPlaylistIdList == null) ? 0 : _exPlaylistIdList.size() *2;
  }
  
}

/*
 * Builds the playlist block: one NAME_INFO per playlist plus a flat list of track positions, each
 * the index of a playlist's track in the sorted track list, written as 2-byte words after the name
 * records and the shared name table. build must run before Serialize and GetSize, which otherwise
 * write and report nothing; GetCount gives the number of playlists and getTrackCount the number of
 * words.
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

public class DapPlaylistInfo implements IDapSerializable {
  
  private List<NAME_INFO> _nameInfoList = null;
  private DapStringTable _playlistNameTable = null;
  /**
   * Positions for all playlists back to back in playlist order; a playlist's NAME_INFO offset
   * points at its first word here.
   */
  private List<Integer> _playlistTrackIdList = null;

  public int Serialize(OutputStream out) throws NotSerializableException {
    
    int size = 0;
    
    do {
      
      if ((_nameInfoList == null) || (_playlistNameTable == null) || (_playlistTrackIdList == null)) {
        break;
      }
      
      for (IDapSerializable info : _nameInfoList) {
        size += info.Serialize(out);
      }//for
      
      size += _playlistNameTable.Serialize(out);
      
      try {
        
        for (Integer id : _playlistTrackIdList) {
          size += SerializeUtilities.serializeWord(out, id);
        }//for
        
      } catch (IOException ex) {
        throw new NotSerializableException();
      }
      
    } while (false);
    
    return size;
  }

  public int GetSize() {
    
    // Matches Serialize: name records, table bytes and 2 bytes per position.
    return ((_nameInfoList != null) && (_playlistNameTable != null) && (_playlistTrackIdList != null))
      ? _nameInfoList.size()*NAME_INFO.SIZE + _playlistNameTable.GetSize() + _playlistTrackIdList.size()*2
      : 0;
    
  }

  public void build(List<DapTrack> sortedTrackInfoList, List<DapPlaylist> sortedPlaylists, DapStringTable nameTable) {
    
    do {
      
      if ((sortedTrackInfoList == null) || (sortedPlaylists == null) || (nameTable == null)) {
        throw new IllegalArgumentException();
      }
      
      this._playlistTrackIdList = ListBuilder.createList();
      this._nameInfoList = ListBuilder.createList();
      
      long offset = 0;
      
      for (DapPlaylist playlist : sortedPlaylists) {
        
        int count = playlist.getCount();
        // Remembers where this playlist's entries begin so the count below covers only entries
        // actually added.
        int start = this._playlistTrackIdList.size();
        
        for (int i = 0; i < count; ++i) {
          
          int trackId = playlist.getTrackId(i);
          // add_id counts the sorted entries passed, so on a match it is the track's position; an
          // id not in the list adds nothing and is left out of the playlist. With sorted ids 4, 7
          // and 9, id 9 is written as 2.
          int add_id = 0;
          
          // A linear search for each track; the first matching track wins.
          for (DapTrack trackInfo : sortedTrackInfoList) {
            
            if (trackId == trackInfo.getTrackId()) {
              this._playlistTrackIdList.add(add_id);
              break;
            }//if
            
            add_id += 1;
            
          }//for
          
        }//for

        // The record is made after the tracks so its count can come from the entries really
        // written.
        NAME_INFO nameInfo = new NAME_INFO();
        
        // GetDapString throws NoSuchElementException for a name the table lacks.
        nameInfo.setName(nameTable.GetDapString(playlist.getName()));
        // Count and offset come from the entries written for this playlist at two bytes per
        // track. Playlists of 4 and 2 tracks start at 0 and 8.
        int written = this._playlistTrackIdList.size() - start;
        nameInfo.setTrackCount(written);
        nameInfo.setTrackOffset(offset);
        this._nameInfoList.add(nameInfo);
        
        offset += written *2;
        
      }//for
      
      // Set last, so if a name lookup above throws on a first build the table stays null and
      // Serialize writes nothing.
      this._playlistNameTable = nameTable;
      
    } while (false);
    
  }

  public int GetCount() {
    return (_nameInfoList == null) ? 0 : _nameInfoList.size(); 
  }
  
  /**
   * The number of 2-byte words, which is smaller than the sum of playlist counts when ids were
   * left out.
   */
  public int getTrackCount() {
    return (_playlistTrackIdList == null) ? 0 : _playlistTrackIdList.size();
  }
  
}

/*
 * Builds the video playlist block: one NAME_INFO per playlist and one fixed-size record per video
 * track, each record holding the offset and length of the folder name, file name and title in a
 * shared string table. build fills both lists, Serialize writes the name records, then the table,
 * then all track records in build order, and GetSize computes the same total. Until build runs,
 * Serialize writes nothing and every getter returns 0.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.DapVideoExPlaylist;
import com.renvetro.kmc.dap.primitives.DAPSTR;
import com.renvetro.kmc.dap.primitives.EXTENSIBLE_LIST_VIDEO_TRACK_INFO;
import com.renvetro.kmc.dap.primitives.NAME_INFO;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.NotSerializableException;
import java.io.OutputStream;
import java.util.List;

public class DapExVideoPlaylistInfo implements IDapSerializable {
  
  private List<NAME_INFO> _nameInfo = null;
  private DapStringTable _table = null;
  /**
   * Track records of all playlists back to back; each playlist's NAME_INFO offset points at its
   * first record in this list.
   */
  private List<EXTENSIBLE_LIST_VIDEO_TRACK_INFO> _trackInfo = null;
  
  public void build(List<DapVideoExPlaylist> exVPLists, DapStringTable table) {
    
    if ((exVPLists == null) || (table == null)) {
      throw new IllegalArgumentException();
    }
    
    int totalNumTracks = 0;
    _table = table;
    _nameInfo = ListBuilder.createList();
    _trackInfo = ListBuilder.createList();
    
    for(DapVideoExPlaylist list : exVPLists) {
      
      // A playlist with a null name or a null track list is skipped and gets no NAME_INFO.
      if ((list.Name == null) || (list.Tracks == null)) {
        continue;
      }
      
      // GetDapString throws NoSuchElementException for a string absent from the table, so every
      // playlist name and track string must be added to the table before build.
      DAPSTR name = table.GetDapString(list.Name);
      
      if (name == null) {
        continue;
      }
      
      NAME_INFO info = new NAME_INFO();
      info.setName(name);
      // A provisional count; it is replaced below by the number of records actually written, since
      // tracks can be skipped.
      info.setTrackCount(list.Tracks.size());
      // The offset is in bytes at 20 per track record and counts every track record written for
      // the earlier playlists. Earlier playlists of 2 and 3 written records put this one at 100.
      info.setTrackOffset(totalNumTracks * EXTENSIBLE_LIST_VIDEO_TRACK_INFO.SIZE);
      _nameInfo.add(info);
      int trackCount = 0;
      
      for(DapVideoExPlaylist.DapVideoTrack info2 : list.Tracks) {
        
        // A track with a null title, folder or file name is skipped and not counted, so both this
        // playlist's count and the next playlist's offset leave it out.
        if ( info2.Title != null && info2.FolderName != null && info2.FileName != null) {
          
          DAPSTR title = table.GetDapString(info2.Title);
          DAPSTR folderName = table.GetDapString(info2.FolderName);
          DAPSTR fileName = table.GetDapString( info2.FileName);
          
          if ((title != null) && (folderName != null) && (fileName != null)) {
            
            // The constructor takes folder, file, then title, with offset before length for each.
            EXTENSIBLE_LIST_VIDEO_TRACK_INFO info3 = new EXTENSIBLE_LIST_VIDEO_TRACK_INFO(
              folderName.getOffset(),
              folderName.getLength(),
              fileName.getOffset(),
              fileName.getLength(),
              title.getOffset(),
              title.getLength());
            _trackInfo.add(info3);
            trackCount++;
          }
          
        }
        
      }// for

      info.setTrackCount(trackCount);
      // The running total is what the next playlist's offset is computed from.
      totalNumTracks += trackCount;
      
    }// for
    
  }
  
  public int getPlaylistCount() {
    return _nameInfo == null ? 0 : _nameInfo.size();
  }
  
  public long getPlaylistNameSize() {
    return _table == null ? 0 : _table.GetSize();
  }
  
  public int getPlaylistTrackCount() {
    return _trackInfo == null ? 0 : _trackInfo.size();
  }

  public long getPlaylistTrackSize() {
    // The same figure GetSize adds for the record block.
    return _trackInfo == null ? 0 : (_trackInfo.size() * EXTENSIBLE_LIST_VIDEO_TRACK_INFO.SIZE);
  }
  
  public int Serialize(OutputStream out) throws NotSerializableException {
    
    int size = 0;
    
    do {
      
      if ((_nameInfo == null) || (_table == null) || (_trackInfo == null)) {
        break;
      }
      
      try {
        
        for (NAME_INFO info : _nameInfo) {
          size += info.Serialize(out);
        }
        
        size += this._table.Serialize(out);
        
        for (EXTENSIBLE_LIST_VIDEO_TRACK_INFO info : _trackInfo) {
          size += info.Serialize(out);
        }
        
      } catch (NotSerializableException ex) {
        throw new NotSerializableException();
      }
      
    } while (false);
    
    return size;
  }
  
  public int GetSize() {
    // Must equal what Serialize returns: name records, table bytes, then track records at their
    // fixed size.
    return ((_nameInfo == null) || (_table == null) || (_trackInfo == null))
      ? 0
      : (_nameInfo.size() * NAME_INFO.SIZE) + _table.GetSize() + (_trackInfo.size()*EXTENSIBLE_LIST_VIDEO_TRACK_INFO.SIZE);
  }
  
}

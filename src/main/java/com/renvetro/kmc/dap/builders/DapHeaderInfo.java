/*
 * Fills and writes the fixed-size database header. build sets a constant signature, the caller's
 * version and record counts, literal record sizes, two application version arrays and a data-type
 * flag that loses its short-file-name bit when the target drive cannot use short names. Serialize
 * writes the header only after build, while GetSize reports DB_HEADER.SIZE even before that, when
 * Serialize writes 0 bytes.
 */
package com.renvetro.kmc.dap.builders;

import android.text.TextUtils;

import com.renvetro.kmc.AppVersion;
import com.renvetro.kmc.dap.ShortNameTranslator;
import com.renvetro.kmc.dap.primitives.DB_HEADER;

import java.io.NotSerializableException;
import java.io.OutputStream;

public class DapHeaderInfo implements IDapSerializable {
  
  private final long SIGNATURE = 0x4244574BL;
  /**
   * Passed unchanged as the second application version; the first comes from AppVersion at build
   * time.
   */
  private final int APP_VERSION2[] = new int[] { 0x8002, 0x0000, 0x0000, 0x0000 };
  
  private DB_HEADER _dbHeader = null;
  
  public DapHeaderInfo() {

  }
  
  public int Serialize(OutputStream out) throws NotSerializableException {
        
    return this._dbHeader == null ? 0 : this._dbHeader.Serialize(out);
    
  }
  
  public int GetSize() {
    return DB_HEADER.SIZE;
  }
  
  public void build(String rootPath/*ショートファイル名を使用するか否かの判断条件としてね*/, long version, int dataType, boolean existsClimax, int trackCount, int genreCount, int artistCount, int albumCount, int albumArtCount, int playlistCount) {
    
    do {
      
      // A null or empty root path throws IllegalArgumentException, since the drive check below
      // needs it.
      if (TextUtils.isEmpty(rootPath)) {
        throw new IllegalArgumentException();
      }
      
      this._dbHeader = new DB_HEADER();    
      
      this._dbHeader.setSignature(this.SIGNATURE);
      this._dbHeader.setVersion(version);
      this._dbHeader.setTrackRecordCount(trackCount);
      // The record sizes here are literals, not read from the record classes, so a change to a
      // record's layout needs a matching change here.
      this._dbHeader.setTrackRecordSize(64);
      this._dbHeader.setGenreRecordCount(genreCount);
      this._dbHeader.setGenreRecordSize(16);
      this._dbHeader.setArtistRecordCount(artistCount);
      this._dbHeader.setArtistRecordSize(16);
      this._dbHeader.setAlbumRecordCount(albumCount);
      this._dbHeader.setAlbumRecordSize(16);
      
      int[] version1 = AppVersion.getVersion();
      this._dbHeader.setApplicationVersion1(version1);
      this._dbHeader.setApplicationVersion2(this.APP_VERSION2);
      int adjusted_dataType = dataType;
      // Only the short-file-name bit is cleared and every other bit of dataType passes through;
      // the drive is checked only when that bit is set.
      if (((dataType & DB_HEADER.HasShortFileName) != 0) && (ShortNameTranslator.isAvailableDrive(rootPath) == false))
      {
        // ショートファイル名が指定されていても使用できないドライブの場合は,
        // ショートファイル名を使用せずにロングファイル名のみ使用させる
        adjusted_dataType &= ~DB_HEADER.HasShortFileName;
      }
      this._dbHeader.setDataTypeFlag1(adjusted_dataType);
      this._dbHeader.setVoiceIndexMode(0);
      this._dbHeader.setTrackRecord2Size(4);
      this._dbHeader.setPlaylistRecord2Size(0);
      this._dbHeader.setAlbumArtRecordCount(albumArtCount);
      this._dbHeader.setAlbumArtRecordSize(20);
      this._dbHeader.setPlaylistRecordCount(playlistCount);
      this._dbHeader.setPlaylistRecordSize(16);
      
      // Climax mode is 1 when existsClimax is true and 0 otherwise; voice index and normalize
      // modes are set to 0 here.
      if (existsClimax) {
        this._dbHeader.setClimaxMode(1);
      } else {
        this._dbHeader.setClimaxMode(0);
      }//if
      
      this._dbHeader.setNormalizeMode(0);
      
    } while (false);
    
  }
  
}

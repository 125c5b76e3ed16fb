/*
 * Encodes a list of strings into one byte block and remembers, for each string, its index in
 * sorted order and a DAPSTR giving its offset, its length including the terminator and its code
 * size. The constructor sorts the caller's list in place, writes each string followed by a
 * terminator of code-size zero bytes and closes the block with one more terminator; GetIndex and
 * GetDapString look strings up and Serialize writes the block. setUnknownName rewrites the tail so
 * the empty string points at a supplied name.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.primitives.DAPSTR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class DapStringTable implements IDapSerializable {
  
  /**
   * Matches what the constructor computes for a string of no bytes at offset 0 in UTF-16: length 0
   * + 2.
   */
  private static final DAPSTR FRONT_DAPSTR16 = new DAPSTR();
  
  static {
    FRONT_DAPSTR16.setCodeSize(2);
    FRONT_DAPSTR16.setLength(2);
    FRONT_DAPSTR16.setOffset(0);
  }
  
  /**
   * The Latin-1 counterpart: no bytes at offset 0, length 0 + 1.
   */
  private final static DAPSTR FRONT_DAPSTR8 = new DAPSTR();
  
  static {
    FRONT_DAPSTR8.setCodeSize(1);
    FRONT_DAPSTR8.setLength(1);
    FRONT_DAPSTR8.setOffset(0);
  }
  

  /**
   * Position of each string in the sorted list.
   */
  private Map<String, Integer> _indexMap = null;
  /**
   * The encoded block that Serialize writes; GetSize is its length.
   */
  private byte[] _arrayBuf = null;
  private Map<String, DAPSTR> _dapMap = null;
  private final boolean _isUTF16;

  /**
   *  コンストラクタ.
   *  @param ignoreCase 大文字小文字の区別をつけない場合はtrue. 区別する場合はfalse.
   *  @param isUTF16   文字コードをUTF-16とする場合はtrue. Latin-1とする場合はfalse.
   *  @param list      文字列の配列. この配列がインデックス順に並ぶ.
   *  @exception IOException 文字列の文字コードエンコード中にエラーが発生した場合.
   */
  public DapStringTable(final boolean ignoreCase, boolean isUTF16, List<String> list) throws IOException {

    _isUTF16 = isUTF16;
    
    // Collections.sort reorders the list passed in, so the caller's list is sorted after
    // construction and indexes follow that order; the empty string sorts before any non-empty one
    // and so lands at index 0, offset 0. A null on either side compares as equal.
    Collections.sort(list, new Comparator<String>() {
      public int compare(String s1, String s2) {
        if (s1 == null || s2 == null) return 0;
        return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
      }});
    
    _indexMap = new HashMap<String, Integer>();
    _dapMap = new HashMap<String, DAPSTR>();
    
    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    
    int offset = 0;
    // One zero per code unit: two bytes in UTF-16, one in Latin-1.
    final byte nullCode[] = (isUTF16) ? new byte[] {0, 0} : new byte[] {0};
    
    for (int i = 0; i < list.size(); ++i) {
      
      final String str = list.get(i);
      
      byte bytes[] = null;
      
      int CodeSize;
      
      
      if (isUTF16) {
        bytes = str.getBytes("UTF-16LE");
        CodeSize = 2;
      } else {// Latin-1
        bytes = str.getBytes("ISO8859-1");
        // null 文字のみの文字列は 0 文字として扱う
        if (bytes.length == 1) {
          if (bytes[0] == 0) {
            bytes = new byte[] {};
          }
        }
        CodeSize = 1;
      }
      
      DAPSTR dapStr = new DAPSTR();
      
      dapStr.setCodeSize(CodeSize);
      dapStr.setOffset(offset);
      // The length counts the terminator: "AB" is 4 bytes plus 2, so 6, in UTF-16, and 2 plus 1,
      // so 3, in Latin-1.
      dapStr.setLength(bytes.length + dapStr.getCodeSize());
      
      // A duplicate string is written again, but both maps keep only its later index and DAPSTR.
      _indexMap.put(str, Integer.valueOf(i));
      _dapMap.put(str, dapStr);
      
      stream.write(bytes);
      stream.write(nullCode);
      
      // Offsets advance by the bytes plus the terminator: in UTF-16 the empty string and then "AB"
      // sit at offsets 0 and 2.
      offset += bytes.length + nullCode.length;
      
    }//for
    
    // The extra terminator closes the block, so the empty string and "AB" in UTF-16 make 2 + 6 + 2
    // = 10 bytes; setUnknownName relies on it being the last two bytes.
    stream.write(nullCode);
    stream.flush();
    
    _arrayBuf = stream.toByteArray();
    
  }
  
  /**
   *  文字列に対する配列のインデックスを取得する.
   *  @param str 配列に含まれる文字列.
   *  @return 配列中でのインデックス. この関数に与えた配列に存在しない文字列を指定すると例外が発生.
   *  @exception NoSuchElementException 与えられた文字列が配列に無い場合.
   */
  public int GetIndex(String str) {

    // A string that was not in the constructor's list throws NoSuchElementException instead of
    // returning a default index.
    if (_indexMap == null) {
      throw new NoSuchElementException();
    }
    
    if (_indexMap.containsKey(str) == false) {
      throw new NoSuchElementException();
    }
    
    return _indexMap.get(str);
    
  }

  /**
   *  文字列に対応するDAPSTR構造体を取得する.
   *
   *  @param str 配列に含まれる文字列.
   *  @return 与えられた文字列に対するDAPSTR. この関数に与えた配列に存在しない文字列を指定すると例外が発生.
   *  @exception NoSuchElementException 与えられた文字列が配列に無い場合.
   */
  public DAPSTR GetDapString(String str) {

    if (_dapMap == null) {
      throw new NoSuchElementException();
    }
    
    if(_dapMap.containsKey(str) == false) {
      throw new NoSuchElementException();
    }
    
    return _dapMap.get(str);
    
  }
  
  public int GetCount() {
    // Counts distinct strings, which is fewer than the list size when the list held duplicates.
    return _dapMap == null ? 0 : _dapMap.size();
  }

  public int GetSize() {
    return _arrayBuf == null ? 0 : _arrayBuf.length;
  }

  public int Serialize(OutputStream out) throws NotSerializableException {
    // Writes the whole block in one call and returns its length, the same as GetSize.
    if (_arrayBuf == null) return 0;
    try {
      out.write(_arrayBuf);
      return _arrayBuf.length;
    } catch (IOException e) {
      throw new NotSerializableException();
    }
  }

  /**
   * Unknown の文字列を外部より提供する (Latin-1の設定では使用しないこと)
   * @param unknownName String Unknownの文字列 (例: "不明") 
   */
  public void setUnknownName( String unknownName) {
    
    try {
      // 最後にある2バイトのNull文字をunknownStringに差し替える
      final byte[] nullCode = { 0, 0 };
      
      final byte[] unknownString = unknownName.getBytes("UTF-16LE");
      int CodeSize = 2;
      DAPSTR dapStr2=new DAPSTR();
      
      dapStr2.setCodeSize(CodeSize);
      // The name starts where the closing terminator was, and the empty string's old DAPSTR at
      // offset 0 is replaced. With a 10-byte block and a one-character name, the new DAPSTR has
      // offset 8 and length 4, and the block grows to 14 bytes.
      dapStr2.setOffset(_arrayBuf.length - 2 );
      dapStr2.setLength(unknownString.length + dapStr2.getCodeSize());     
      
      // 新規にbyte配列を作成して再構成する
      ByteArrayOutputStream ba_buf = new ByteArrayOutputStream();
      ba_buf.write(_arrayBuf, 0, _arrayBuf.length - 2);
      
      ba_buf.write(unknownString);
      // The first terminator ends the name and the second closes the block again, so a later call
      // replaces only that last one.
      ba_buf.write(nullCode);
      ba_buf.write(nullCode);
      
      ba_buf.flush();
      
      _arrayBuf = ba_buf.toByteArray();
      
      // 空文字列に対応するDAPSTRを更新する
      _indexMap.put("", Integer.valueOf(_indexMap.size()));
      _dapMap.put("", dapStr2);
    } catch (UnsupportedEncodingException e) {
      // 起きた場合は何も設定されない
    } catch (IOException e) {
      // 起きた場合は何も設定されない
    }
  }

  /**
   * 現在の文字コードに対する先頭の空文字列に対応するDAPSTR構造体を返す
   * @return DAPSTR
   */
  public DAPSTR getFrontDapStr(){
    // Returns the same static instance for every table of that encoding.
    return _isUTF16 ?FRONT_DAPSTR16:FRONT_DAPSTR8;
  }
  
}

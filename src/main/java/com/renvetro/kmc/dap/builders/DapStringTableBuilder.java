/*
 * Collects distinct strings and turns them into a DapStringTable with Commit. The list starts with
 * one empty entry, an empty string in UTF-16 or a single NUL character in Latin-1, both of which
 * the table stores as zero bytes plus a terminator.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.tools.ListBuilder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class DapStringTableBuilder {

  private boolean _ignoreCase = false;
  private boolean _isUTF16 = false;
  
  /**
   * Protected so the subclass can edit the list; Commit hands this same list to the table, which
   * sorts it in place.
   */
  protected List<String> _list = ListBuilder.createList();

  /**
   *  コンストラクタ.
   *  @param ignoreCase 大文字小文字の区別をつけない場合はtrue. 区別する場合はfalse.
   *  @param isUTF16   文字コードをUTF-16とする場合はtrue. Latin-1とする場合はfalse.
   */
  public DapStringTableBuilder(boolean ignoreCase, boolean isUTF16) {
    _ignoreCase = ignoreCase;
    _isUTF16 = isUTF16;
    if (_isUTF16) {
      Add("");
    }
    else {
      byte b[] = new byte[] { 0 };
      try {
        Add(new String(b, "ISO8859-1"));
      }
      catch (UnsupportedEncodingException e) {
      }
    }
  }

  /**
   *  文字列を配列に追加する.
   *  @param str 配列に追加する文字列. このインスタンス内の配列に指定された文字列と等しいものが既に存在する場合は何もしない.
   *  @return この呼出で文字列が追加された場合はtrueを返す. この呼出で文字列が追加されていない場合はfalseを返す.
   */
  public boolean Add(String str) {

    // contains is a linear, case-sensitive check, so strings differing only in case are both kept;
    // once 0x7FFF strings are held, further adds return false.
    if ( (_list.contains(str) == false) && (_list.size() < 0x7FFF) )  {
      _list.add(str);
      return true;
    }
    
    return false;
    
  }
  
  /**
   *  追加した文字列からDapStringTableを作成する.
   *  @return DapStringTableのインスタンス. 配列の構築でエラーが発生した場合はNULLが返る.
   */
  public DapStringTable Commit() {
    
    DapStringTable table = null; 
    
    try {
      // An encoding failure is swallowed and null is returned, so callers must check the result.
      table = new DapStringTable(_ignoreCase, _isUTF16, _list);
    }
    catch (IOException e) {
      //入力文字列に起因するエラーが発生した
    }
    
    return table;
    
  }

}

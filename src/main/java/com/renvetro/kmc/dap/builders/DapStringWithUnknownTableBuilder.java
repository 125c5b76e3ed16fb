/*
 * Builds a table in which the empty string points at a supplied unknown name when a caller added
 * it, and otherwise keeps a plain empty entry.
 */
package com.renvetro.kmc.dap.builders;

/**
 *  空文字列が追加された場合は, 指定した Unknown の文字列をその文字列として設定する.
 *  (それ以外は DapStringTableBuilder と同じ).
 */
public class DapStringWithUnknownTableBuilder extends DapStringTableBuilder {

  private final String _unknownName;

  public DapStringWithUnknownTableBuilder(boolean ignoreCase, boolean isUTF16, String unknownName) {
    super(ignoreCase, isUTF16);
    _unknownName = unknownName;
    // super() のコンストラクタで挿入された空文字列を除く
    _list.remove("");
  }

  /**
   * 空文字列が追加されていない場合は先頭に挿入し, 追加されている場合は Unknown の文字列を設定する
   */
  public DapStringTable Commit() {
    
    DapStringTable table = null;
    final boolean isUnknownSet = _list.contains("");
    
    if (isUnknownSet == false) {
      // Commit leaves this entry in the list, so a second Commit takes the unknown-name path.
      _list.add(0, "");
    }
    
    table = super.Commit();

    if (isUnknownSet) {
      table.setUnknownName(_unknownName);
    }
    
    return table;
    
  }
  
}

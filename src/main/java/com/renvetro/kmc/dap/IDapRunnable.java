package com.renvetro.kmc.dap;

/** 
 * 実行可能クラス.
 */
public interface IDapRunnable extends Runnable {
    /** 
     * 実行資源のクリア.
     */
    public void clear();
    
    /**
     * アウトプット先のセット.
     * 
     * @param uriRoot アウトプット先
     * @param usbPaths アウトプット先の一覧
     */
    public void setOutputPaths(String uriRoot, String[] usbPaths);
}

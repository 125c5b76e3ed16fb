/*
 * Copies a range of a byte array into a new array, either a bounded length or everything from a
 * position to the end.
 */
package com.renvetro.kmc.tools;

public class ArrayUtils {
    
    //====================================================================================
    // public methods
    //====================================================================================
    
    public static byte[] copy(byte[] src, int pos, int length) {
        
        byte[] ret = null;
        
        // A negative pos passes these checks and makes System.arraycopy throw
        // IndexOutOfBoundsException.
        if ((src == null)
                || (src.length <= pos)
                || (src.length <= 0)
                || (length <= 0)
        ) {
            
            throw new IllegalArgumentException();
        }
        
        // 指定されたサイズより配列が小さい場合は調整する
        if(src.length <= pos + length) {
            
            length = src.length - pos;
        }
        
        ret = new byte[length];
        System.arraycopy(src, pos, ret, 0, ret.length);
        
        return ret;
    }
    
    
    public static byte[] copy(byte[] src, int pos) {
        
        byte[] ret = null;
        
        if ((src == null)
                || (src.length <= pos)
        ) {
            
            throw new IllegalArgumentException();
        }
        
        // サイズではなく指定位置からコピーする
        final int size = src.length - pos;
        ret = new byte[size];
        System.arraycopy(src, pos, ret, 0, ret.length);
        
        return ret;
    }
}

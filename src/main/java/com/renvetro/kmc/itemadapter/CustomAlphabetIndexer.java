/*
 * Supplies the comparison AlphabetIndexer uses when it searches the sorted column for each
 * section's first row; only the word's first character is compared with the section letter.
 */
package com.renvetro.kmc.itemadapter;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.AlphabetIndexer;

import com.renvetro.kmc.tools.StringUtils;

public class CustomAlphabetIndexer extends AlphabetIndexer {

    public CustomAlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
        super(cursor, sortedColumnIndex, alphabet);
    }

    @Override
    protected int compare(String word, String letter) {
        if (word == null || letter == null) {
            throw new IllegalStateException();
        }
        int result = 0;
        if (TextUtils.isEmpty(word)) {
            // An empty word sorts before any non-empty letter and matches an empty one.
            result = (TextUtils.isEmpty(letter)) ? 0 : -1;
        } else {
            String firstChar = String.valueOf(word.charAt(0));
            if (StringUtils.isAlphabet(firstChar)) {
                // Letters compare case-insensitively by upper-casing both sides, so "apple"
                // against "A" gives 0; any other first character is compared exactly with
                // String.compareTo.
                result = firstChar.toUpperCase().compareTo(letter.toUpperCase());
            } else {
                result = firstChar.compareTo(letter);
            }
        }
        return result;
    }
}

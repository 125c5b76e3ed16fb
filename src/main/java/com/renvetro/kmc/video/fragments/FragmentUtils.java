/*
 * Holds static helpers for moving between list fragments in one container. transit pushes a
 * fragment, tagged with the name built by getListFragmentTagName, and directTop pops back to the
 * first entry on the back stack.
 */
package com.renvetro.kmc.video.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * フラグメントユーティリティ.
 */
public class FragmentUtils {

    /**
     * 接続先フラグメントへの遷移.
     *
     * @param manager フラグメントマネージャ
     * @param next 接続先フラグメント
     * @param fragmentId 追加するコンテナID
     * @return 有効時はtrue
     */
    public static boolean transit(FragmentManager manager, Fragment next, int fragmentId) {
        boolean result = false;
        if (manager != null) {
            FragmentTransaction ft = manager.beginTransaction();
            if (ft != null) {
                // The same tag names both the fragment and its back-stack entry. The new fragment
                // replaces whatever is in the container, so Back brings the previous fragment
                // back.
                String tag = getListFragmentTagName(fragmentId, next.getClass());
                ft.replace(fragmentId, next, tag);
                ft.addToBackStack(tag);
                ft.commit();
                result = true;
            }
        }
        return result;
    }

    /**
     * フラグメントスタック上の直下フラグメントへの遷移.
     *
     * @param manager フラグメントマネージャ
     * @param fragmentId Fragmentを表示するコンテナID
     * @return 有効時はtrue
     */
    public static boolean directTop(FragmentManager manager, int fragmentId) {
        boolean result = false;
        // With back-stack entries [A, B, C], entry 1 is B, and popping it inclusively removes B
        // and C, leaving only A. With one entry or none, nothing is popped and false is returned.
        int size = manager.getBackStackEntryCount();
        if (size > 1) {
            FragmentManager.BackStackEntry entry = manager.getBackStackEntryAt(1);
            if (entry != null) {
                manager.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                result = true;
            }
        }
        return result;
    }

    /**
     * ListFragment名称取得.
     *
     * @param fragmentId リスト表示のコンテナID
     * @param fragmentClass フラグメントクラス
     * @return ListFragment名称
     */
    public static String getListFragmentTagName(int fragmentId, Class<?> fragmentClass) {
        // For container id 12 and ArtistsListFragment, the tag is "12ArtistsListFragment".
        return String.valueOf(fragmentId) + fragmentClass.getSimpleName();
    }

}

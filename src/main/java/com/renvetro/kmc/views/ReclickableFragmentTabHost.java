/*
 * Makes a FragmentTabHost report a repeated selection of the tab already shown. setCurrentTab,
 * which the tab host also calls when a tab is tapped, passes a different index on to the normal
 * switch. For the current index it skips the switch and calls the listener from
 * setOnCurrentTabClickListener with the current tab's view.
 */
package com.renvetro.kmc.views;

import android.content.Context;
import android.support.v4.app.FragmentTabHost;
import android.util.AttributeSet;
import android.view.View;

/*-------------------------------------------------------*/
/**
 * タブの押下を検出するタブホストクラスです。<br/>
 * 
 */
/*-------------------------------------------------------*/
public class ReclickableFragmentTabHost extends FragmentTabHost
{
    // リスナー
    private View.OnClickListener listener = null;
    
    /*=========================================*/
    /**
     * コンストラクターです。<br/>
     * 特別な処理はありません。<br/>
     * 
     * @param context コンテキスト
     */
    /*=========================================*/
    public ReclickableFragmentTabHost(Context context) {
        super(context);
    }
    
    /*=========================================*/
    /**
     * コンストラクターです。<br/>
     * 特別な処理はありません。<br/>
     * 
     * @param context コンテキスト
     * @param attrs アトリビュート
     */
    /*=========================================*/
    public ReclickableFragmentTabHost(
        Context context,
        AttributeSet attrs) {
        super(context, attrs);
    }
    
    /*=========================================*/
    /**
     * 概要】現在表示されているタブを設定します。<br/>
     * 
     * @param index タブのインデックス
     */
    /*=========================================*/
    @Override
    public void setCurrentTab(int index) {
        // 現在のタブと選択されたタブが一致する場合
        if (getCurrentTab() == index) {
            // リスナーが設定されている場合
            if (listener != null) {
                // 実行します
                listener.onClick(getCurrentTabView());
            }
        }
        // それ以外の場合
        else {
            // デフォルトの動作を行います
            super.setCurrentTab(index);
        }
    }
    
    /*=========================================*/
    /**
     * 概要】選択中のタブが選択された際のリスナーを設定します。<br/>
     * 
     * @param listener リスナー
     */
    /*=========================================*/
    public void setOnCurrentTabClickListener(OnClickListener listener) {
        // Null turns the re-selection callback off. Re-selecting the current tab then does
        // nothing, since the default switch is skipped as well.
        this.listener = listener;
    }
}

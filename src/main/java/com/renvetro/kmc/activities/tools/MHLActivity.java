/*
 * Base for MHL-mode screens built on FragmentActivity. Each lifecycle step and helper is forwarded
 * to a MHLCommonActivity created in onCreate, which binds the event service, listens for MHL
 * events and scales layout sizes to the display. Running-state changes come back through
 * onRunningStateChanged, which subclasses implement. Calls made before onCreate would hit a null
 * dispatcher.
 */
package com.renvetro.kmc.activities.tools;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.mhl.IEventService;

/**
 * MHLモードを担うクラス.
 * MHLクラスではレイアウトサイズ調整処理をアプリレイヤで実装する。<br>
 * 画面要素サイズはdpではなくdubで決定する。<br>
 * 
 * @see com.renvetro.kmc.tools.DisplayUtils
 */
public abstract class MHLActivity extends FragmentActivity implements IRunningStateDetectable {

    /**
     * Built with this activity as both the host and the running-state listener.
     */
    private MHLCommonActivity _dispatcher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _dispatcher = new MHLCommonActivity(this, this);
        _dispatcher.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _dispatcher.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _dispatcher.onPause();
    }

    /**
     * Null until the service connection completes, so callers must check before use.
     */
    protected IEventService getServiceIf() {
        return _dispatcher.getServiceIf();
    }

    /** 
     * UIに変更点があるかチェックするためのメソッド.
     */
    protected void updateView() {
        _dispatcher.updateView();
    }

    /** 
     * MHLの再生状態を取得する.
     * @return true:再生中/false:停止中.
     */
    public boolean isRunning() {
        // Returns false while the service is unbound or when the remote call fails.
        return _dispatcher.isRunning();
    }

    /** 
     * DubタイプからPixelsタイプに変換して、Linear Layoutのサイズを変更.
     * @param ids 変更対象ID
     * @param params 横[0]縦[1]　Dubタイプのサイズ
     */
    public void adjustLinearSize(int[] ids, int[][] params) {
        // Each ids entry pairs with the params entry at the same index, and a size of zero or
        // below is kept as is.
        _dispatcher.adjustLinearSize(ids, params);
    }

    /**
     * DubタイプからPixelsタイプに変換して、Frame Layoutのサイズを変更.
     * @param ids 変更対象ID
     * @param params 横[0]縦[1]　Dubタイプのサイズ
     */
    public void adjustFrameSize(int[] ids, int[][] params) {
        _dispatcher.adjustFrameSize(ids, params);
    }

    /** 
     * DubタイプからPixelsタイプに変換して、TextViewのサイズを変更.
     * @param ids  変更対象ID
     * @param fontSizes Dubタイプのフォントサイズ
     */
    public void adjustFontSize(int[] ids, int[] fontSizes) {
        _dispatcher.adjustFontSize(ids, fontSizes);
    }

    /** 
     * DubタイプからPixelsタイプに変換して、ViewのMarginサイズを変更.
     * @param ids 変更対象ID
     * @param margins 左[0]上[1]右[2]下[3]　Dubタイプのマージンサイズ
     */
    public void adjustMargin(int[] ids, int[][] margins) {
        // A null margins entry reuses the previous non-null one, and each view's LayoutParams must
        // be LinearLayout ones.
        _dispatcher.adjustMargin(ids, margins);
    }

    /**
     * DubタイプからPixelsタイプへの変換処理（横サイズ）.
     * @param origin 変換対象のDubタイプのサイズ
     * @return 変換後のPixelsタイプのサイズ
     */
    public int getMeasuredHorizontalSize(int origin) {
        return _dispatcher.getMeasuredHorizontalSize(origin);
    }

    /** 
     * DubタイプからPixelsタイプへの変換処理（縦サイズ）.
     * @param origin 変換対象のDubタイプのサイズ
     * @return 変換後のPixelsタイプのサイズ
     */
    public int getMeasuredVerticalSize(int origin) {
        return _dispatcher.getMeasuredVerticalSize(origin);
    }

    /** 
     * 空リスト表示時のテキスト更新.<br>
     * テキストカラーを再生状態に応じて切り替える.
     */
    public void updateEmptyText() {
        // The layout must contain R.id.list_empty_text; the tone-down color is used while running,
        // and the normal item font color when stopped or unknown.
        TextView empty = (TextView)findViewById(R.id.list_empty_text);
        empty.setTextColor(ContextCompat.getColor(this, isRunning() ? R.color.mhl_tone_down_color : R.color.mhl_list_item_main_font_color));
    }

}

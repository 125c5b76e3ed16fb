/*
 * Implements a list preference whose dialog shows a row per entry with a preview icon, a title and
 * a radio button. It stores the tapped index as the widget background type through
 * PreferenceUtilities rather than as the preference's own value. onPrepareDialogBuilder builds the
 * adapter with the currently stored type, and each row's click calls setResult with the row index.
 * setResult then saves the index, notifies the change listener and closes the dialog.
 */
package com.renvetro.kmc.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.AppLog;

/**
 * ウィジェット背景設定選択用のリスト設定項目
 */
public class WidgetBackgroundSelector extends ListPreference {

    /** ログタグ */
    private static final String TAG = WidgetBackgroundSelector.class.getSimpleName();

    /**
     * コンストラクタ
     *
     * @param context
     *     コンテキスト
     * @param attrs
     *     アトリビュート
     */
    public WidgetBackgroundSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // The checked row comes from the stored widget background type, not from the
        // ListPreference value.
        final int type = PreferenceUtilities.getWidgetBackgroundType(getContext());

        ListAdapter adapter = new WidgetBackgroundAdapter(getContext(),
                getEntries(), type, this);
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    /**
     * リストで選択された値をを設定する
     * @param which 選択されたもの
     */
    public void setResult(int which) {
        PreferenceUtilities.setWidgetBackgroundType(getContext(), which);

        // callChangeListener only informs the listener, passing the index as a string such as "2";
        // its return value is ignored and it persists nothing itself.
        this.callChangeListener(String.valueOf(which));

        Dialog dialog = this.getDialog();

        // A null dialog is skipped, and any exception from dismiss is logged rather than thrown.
        if(null != dialog) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AppLog.e(TAG, e.toString());
            }
        }
    }

    /**
     * ウィジェット背景設定用のアダプタ
     */
    class WidgetBackgroundAdapter extends ArrayAdapter<CharSequence> implements View.OnClickListener {

        /** プレビュー用アイコンID */
        private final int[] PREVIEW_ICON_IDS = new int[] { R.drawable.icon_widg_set_100, R.drawable.icon_widg_set_70, R.drawable.icon_widg_set_50 };
        private WidgetBackgroundSelector _selector = null;
        /**
         * Fixed at construction, so the radio marks show the type that was stored when the dialog
         * was built.
         */
        private final int _selectedIndex;
        private final LayoutInflater _inflater;

        /**
         * コンストラクタ
         *
         * @param context
         *     コンテキスト
         * @param objects
         *     アイテムリスト
         * @param index
         *      デフォルト選択インデックス
         * @param selector
         *     選択ダイアログ
         */
        public WidgetBackgroundAdapter(Context context, CharSequence[] objects, int index, WidgetBackgroundSelector selector) {
            super(context, R.layout.list_item_widget_background, objects);

            this._selectedIndex = index;
            this._selector = selector;
            this._inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = this._inflater.inflate(R.layout.list_item_widget_background, null);
            }
            // Only the first three positions, which have preview icons, are filled and made
            // clickable; any later row is returned as inflated or recycled.
            if (position >= 0 && position < PREVIEW_ICON_IDS.length) {
                // The row's view ID carries its position so onClick can recover the index; for
                // example, tapping the third row calls setResult(2).
                rowView.setId(position);
                rowView.setOnClickListener(this);

                ImageView iconView = (ImageView) rowView.findViewById(R.id.widget_background_icon);
                iconView.setImageResource(PREVIEW_ICON_IDS[position]);

                TextView titleView = (TextView) rowView.findViewById(R.id.widget_background_title);
                titleView.setText(getItem(position));

                RadioButton radioBtn = (RadioButton) rowView.findViewById(R.id.widget_background_btn);
                // Both branches are needed because a recycled row may still be checked from its
                // previous position.
                if (this._selectedIndex == position) {
                    radioBtn.setChecked(true);
                }
                else {
                    radioBtn.setChecked(false);
                }
            }

            return rowView;
        }


        @Override
        public void onClick(View v) {
            this._selector.setResult(v.getId());
        }
    }
}

/*
 * Builds rows for a list of summary moods, each showing a mood icon and a name derived from the
 * cursor's SUMMARY_MOOD_ID column. The constructor keeps the cursor, an inflater and the click
 * listener, and converts dimension resources to pixel sizes once. getView inflates and sizes a row
 * only when no recycled view is given and sets or clears the click listener by the running state.
 * It then moves the shared cursor to the requested position and fills the name, the icon and the
 * mood ID tag.
 */
package com.renvetro.kmc.itemadapter.mhl;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.MoodsUtils;

/**
 * カーソルによるリスト構成アダプタ(サマリームード用)。
 */
public class MhlSummaryMoodsCursorAdapter extends AbstractMhlBaseAdapter {

    /** ムードidタグのkeyです。 */
    public static final int TAG_SUMMARY_MOOD_ID = R.id.tag_key_summary_mood_id;

    /**
     * Same cursor that is handed to the base class; getView moves it itself, so its position
     * changes on every call.
     */
    private final Cursor _cursor;

    private final LayoutInflater _inflater;

    private final View.OnClickListener _onClickListener;

    private final Context _context;

    // パディング
    private final int PX_LIST_VERTICAL_PADDING;

    // 指定幅
    private final int PX_ICON_WIDTH;
    private final int PX_ICON_HEIGHT;

    // マージン
    private final int PX_TITLE_LEFT_MARGIN;
    private final int PX_TITLE_RIGHT_MARGIN;

    // フォントサイズ
    private final int PX_TITLE_FONT_SIZE;

    /**
     * コンストラクタです。
     *
     * @param context 画面のコンテキスト
     * @param cursor  カーソル
     * @param onClick クリックリスナ
     */
    public MhlSummaryMoodsCursorAdapter(Context context, Cursor cursor, View.OnClickListener onClick) {
        super(context, cursor, R.layout.mhl_list_item_summary_moods, false, MediaStore.Audio.Albums.ALBUM);
        _cursor = cursor;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        _onClickListener = onClick;

        // リソースからサイズを定数に割り当てます。
        final Resources res = context.getResources();
        // Pixel sizes are computed once here through the base class's measuring helpers and reused
        // for every inflated row.
        PX_LIST_VERTICAL_PADDING = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_vertical_padding));
        PX_ICON_WIDTH = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_icon_size));
        PX_ICON_HEIGHT = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_icon_size));
        PX_TITLE_LEFT_MARGIN = getMeasuredHorizontalSize(res
                .getDimensionPixelSize(R.dimen.mhl_browsing_mood_list_title_left_margin));
        PX_TITLE_RIGHT_MARGIN = getMeasuredHorizontalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_right_margin));
        PX_TITLE_FONT_SIZE = getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;

        // Sizing is applied only when a row is first inflated.
        if (ret == null) {
            ret = _inflater.inflate(R.layout.mhl_list_item_summary_moods, null);
            // ランナップアイテムのパディング設定
            LinearLayout item = (LinearLayout) ret.findViewById(R.id.mhl_mood_summary_item);
            item.setPadding(0, PX_LIST_VERTICAL_PADDING, 0, PX_LIST_VERTICAL_PADDING);
            // アイコンサイズ設定
            ImageView icon = (ImageView) ret.findViewById(R.id.mhl_mood_summary_mood_icon);
            LinearLayout.LayoutParams iconParam = (LinearLayout.LayoutParams) icon.getLayoutParams();
            iconParam.width = PX_ICON_WIDTH;
            iconParam.height = PX_ICON_HEIGHT;
            icon.setLayoutParams(iconParam);
            // テキストサイズ設定
            TextView mood = (TextView) ret.findViewById(R.id.mhl_mood_summary_mood_name);
            mood.setTextSize(TypedValue.COMPLEX_UNIT_PX, PX_TITLE_FONT_SIZE);
            LinearLayout.LayoutParams moodParam = (LinearLayout.LayoutParams) mood.getLayoutParams();
            moodParam.leftMargin = PX_TITLE_LEFT_MARGIN;
            moodParam.rightMargin = PX_TITLE_RIGHT_MARGIN;
            mood.setLayoutParams(moodParam);
        }

        // 実行中はクリックを無効にします。
        if (isRunning()) {
            // The listener is set before the cursor check, so even a row returned early has click
            // handling that matches the running state.
            ret.setOnClickListener(null);
        } else {
            ret.setOnClickListener(_onClickListener);
        }

        // If the cursor is null, closed or has no such position, the row is returned without new
        // text, icon or tag, so a recycled view keeps its old content.
        if (_cursor == null || _cursor.isClosed() || !_cursor.moveToPosition(position)) {
            return ret;
        }

        final int iconId;
        // 種別ID
        int id = CursorHelper.getInt(_cursor, "SUMMARY_MOOD_ID");

        String moodName;
        if (id == MoodsUtils.SUMMARY_ID_UNKNOWN) {
            // IDが100の場合はムードID -1 の名前を使用します。
            moodName = MoodsUtils.getMoodName(_context, MoodsUtils.DETAIL_ID_UNCLASSIFIED);
        }else{
            moodName = MoodsUtils.getSummaryMoodName(_context, id);
        }

        // The raw summary ID, including the unknown one, is stored as an Integer tag so click
        // handling can read which mood the row shows.
        ret.setTag(TAG_SUMMARY_MOOD_ID, Integer.valueOf(id));

        // ムード名を設定
        TextView textViewTitle = (TextView) ret.findViewById(R.id.mhl_mood_summary_mood_name);
        textViewTitle.setText(moodName);
        textViewTitle.setTextColor(ContextCompat.getColor(_context, isRunning()
                ? R.color.mhl_tone_down_color
                : R.color.mhl_list_item_main_font_color));

        // アイコンを設定
        iconId = MoodsUtils.getCategoryMoodsIconForMhl(id);
        // The icon is looked up from the raw ID even when the name came from the unclassified
        // detail mood.
        ImageView iconView = (ImageView) ret.findViewById(R.id.mhl_mood_summary_mood_icon);
        iconView.setImageResource(iconId);

        return ret;
    }

}

package com.renvetro.kmc.video.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.CursorHelper;
import com.renvetro.kmc.tools.MetaUtils;
import com.renvetro.kmc.tools.ResUtils;
import com.renvetro.kmc.tools.StringUtils;
import com.renvetro.kmc.video.thumbnails.MovieThumbnailUtils;

import java.io.File;

/**
 * アダプターユーティリティ
 *
 */
public class AdapterUtils {

	/**
	 * 指定された TextView に指定されたカラムのテキストを設定する
	 * @param ctx コンテキスト
	 * @param view TextView の親となる View
	 * @param textViewId TextView の ID
	 * @param cursor Cursor
	 * @param columnName カラム名
	 * @return 取得した文字列、取得できなかった場合は null
	 */
	public static String setStringText(Context ctx, View view, int textViewId, Cursor cursor, String columnName) {
		// The raw column value is returned, not the converted display text. It is null when any
		// input or the TextView is missing.
		String value = null;
		if (view == null || cursor == null || cursor.isClosed() || columnName == null) {
			return value;
		}

		TextView textView = (TextView) view.findViewById(textViewId);
		if (textView == null) return value;

		value = cursor.getString(cursor.getColumnIndex(columnName));
		String convStr = value;

		//[AMT]変換処理 MetaData ここから
		if("category".equals(columnName)){
			if(convStr != null){
				convStr = MetaUtils.getDisplayCategory(ctx,convStr);
			}else{
				convStr = "";
			}

		}else if("artist".equals(columnName)){
			if(convStr != null){
				convStr = MetaUtils.getDisplayArtistCast(ctx,convStr);
			}else{
				convStr = "";
			}

		}else if("album".equals(columnName)){
			if(convStr != null){
				convStr = MetaUtils.getDisplayAlbumSeries(ctx,convStr);
			}else{
				convStr = "";
			}

		}else if("title".equals(columnName)){
			//Title null時のTitle取得 Fileパスからファイル名取得
			if(convStr == null){
				convStr = AdapterUtils.getAlternativeName(cursor);
				if(convStr == null){
					convStr="";
				}
			}
		}
		//[AMT]変換処理 MetaData ここまで

		textView.setText(convStr);
		return value;
	}

	/**
	 * 代替文字列(File名)の取得
	 * @param cursor Cursor
	 * @return ビデオアイテム名
	 * @see setStringText
	 */
	public static String getAlternativeName(Cursor cursor) {
		String name = null;
		if (cursor != null) {
			String path = CursorHelper.getString(cursor, "_data");
			if (path != null) {
				File file = new File(path);
				name = file.getName();
				if (name != null) {
					// delete extension
					int dotIndex = name.lastIndexOf('.');
					if (dotIndex >= 0) {
						name = name.substring(0, dotIndex);
					}
				}
			}
		}
		return name;
	}

	/**
	 * ビデオの再生時間を取得して指定された TextView にテキストを設定する
	 * @param ctx コンテキスト
	 * @param view TextView の親となる View
	 * @param textViewId TextView の ID
	 * @param cursor Cursor
	 * @param columnName カラム名
	 */
	public static void setTimeText(Context ctx, View view, int textViewId, Cursor cursor, String columnName) {
		if (view == null || cursor == null || cursor.isClosed()) {
			return;
		}
		TextView textView = (TextView) view.findViewById(textViewId);
		if (textView == null) return;

		Long value = cursor.getLong(cursor.getColumnIndex(columnName));
		if (value == null) return;

		// Zero or negative durations count as unknown. The text is cleared so a recycled row does
		// not keep an old time.
		if (value > 0) {
			String time = StringUtils.formatTimeCode(value);
			textView.setText(time);
		}
		else {
			// 	不明な場合は空欄にする
			textView.setText("");
		}
	}

	/**
	 * カテゴリーの取得
	 * @param ctx コンテキスト
	 * @param view TextView の親となる View
	 * @param textViewId TextView の ID
	 * @param cursor Cursor
	 * @param columnName カラム名
	 * @return 取得したカテゴリー名、取得できなかった場合は null
	 */
	public static String setCategoryText(Context ctx, View view, int textViewId,
			Cursor cursor, String columnName) {

		if (view == null || cursor == null || cursor.isClosed()) {
			return null; // nothing
		}
		TextView textView = (TextView) view.findViewById(textViewId);
		if (textView == null) {
			return null;
		}

		String categoryId = cursor.getString(cursor.getColumnIndex(columnName));
		if (categoryId == null) {
			// A null category becomes the default name. Unlike setStringText, the replaced value
			// is what gets returned.
			categoryId = ResUtils.getString(ctx, R.string.default_dap_category_name);
		}

		String category = MetaUtils.getDisplayCategory(ctx, categoryId);

		textView.setText(category);

		return categoryId;
	}

	/**
	 * 指定された ImageView にサムネールを設定する
	 * @param ctx コンテキスト
	 * @param view ImageView の親となる View
	 * @param imageViewId ImageView の ID
	 * @param cursor Cursor
	 * @param columnName カラム名
	 */
	public static void setThumbnail(Context ctx, View view, int imageViewId, Cursor cursor, String columnName) {
		if (ctx == null || view == null || cursor == null || cursor.isClosed()) {
			return;
		}
		ContentResolver resolver = ctx.getContentResolver();
		if (resolver == null) return;

		ImageView imageView = (ImageView) view.findViewById(imageViewId);
		if (imageView == null) return;

		Integer value = cursor.getInt(cursor.getColumnIndex(columnName));
		if (value == null) return;

		// The column value is handed over as an int, and the image is filled in asynchronously.
		MovieThumbnailUtils.getThumbnailAsync(ctx, value, imageView);
	}
}

/*
 * Backs a reorderable list of playlist movies in which each row shows the title, artist, album and
 * a thumbnail, and stores its 'play_order' value as a tag. On each call, getView asks the
 * IGetHoveringPosition callback for the current hover position. It makes that row invisible while
 * the row keeps its space in the layout. Without a callback, getView returns convertView unchanged
 * and binds nothing.
 */
package com.renvetro.kmc.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvetro.kmc.R;

/**
 * プレイリスト内の動画の並び替え一覧を管理する.
 */
public class PlaylistMovieOrderChangeListAdapter extends CursorAdapter
{
	/**
	 * This supplies the position to hide; getView compares the returned value with each row's
	 * position on every call.
	 */
	public interface IGetHoveringPosition
	{
		int getHoveringPosition();
	}
	
    /**
     * タグ.
     */
    public final static int TAG_PLAY_ORDER = R.id.video_playlist_order_adapter_tag;
    /**
     * This is queried once per getView call; when it is null, getView does no inflating or
     * binding.
     */
    private final IGetHoveringPosition listener;

    /**
     * コンストラクタ.
     * @param context
     * @param cursor
     * @param listener
     */
    public PlaylistMovieOrderChangeListAdapter(Context context, Cursor cursor, IGetHoveringPosition listener)
    {
        // The boolean constructor with true turns on auto-requery, so the cursor is requeried when
        // its content changes.
        super(context, cursor, true);
        this.listener = listener;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        if (view == null || context == null || cursor == null || cursor.isClosed())
        {
            return;
        }

        // ListのRowの生成.
        AdapterUtils.setStringText(context, view, R.id.list_item_title, cursor,
        		"title");
        AdapterUtils.setStringText(context, view, R.id.list_item_artist, cursor,
        		"artist");
        AdapterUtils.setStringText(context, view, R.id.list_item_album, cursor,
        		"album");
        AdapterUtils.setThumbnail(context, view, R.id.list_item_thumbnail, cursor,
        		"track_id");

        // Storing play_order as a boxed Long lets each row's current order be read back from its
        // view.
        view.setTag(TAG_PLAY_ORDER,
        		cursor.getLong(cursor.getColumnIndex("play_order")));
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (listener == null)
		{
			// With no callback, no view is created or bound, and a null convertView comes back as
			// null.
			return convertView;
		}
		
		// super.getView moves the cursor to the position and then calls newView or bindView.
		View view = super.getView(position, convertView, parent);
		
		if (view != null)
		{
			// Visibility is set on every call because recycled views may have been hidden for an
			// earlier hover position; with hover position 2, row 2 becomes INVISIBLE and all other
			// rows become VISIBLE.
			if (position == listener.getHoveringPosition())
			{
				view.setVisibility(View.INVISIBLE);
			}
			else
			{
				view.setVisibility(View.VISIBLE);
			}
		}
		
		return view;
	}
	
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(factory == null)
        {
            return null;
        }

        // Passing the parent with attach set to false applies the layout's params without adding
        // the view to the parent.
        return factory.inflate(R.layout.video_list_item_playlsit_order_movie, parent, false);
    }
}

/*
 * Fills movie rows from the cursor held by the base adapter by overriding getView directly instead
 * of using a bind step. Each row shows the title, artist, album, duration and a thumbnail keyed by
 * the media ID. Each row also carries three tags: the movie ID, the title and an alternative name
 * from AdapterUtils. The click listener passed in can read these tags from the clicked view.
 */
package com.renvetro.kmc.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.renvetro.kmc.R;
import com.renvetro.kmc.tools.CursorHelper;

public class MovieListAdapter extends AbstractVideoHasAllItemAdapter
{
    /**
     * These are view tag keys, so a listener can read each row's data from the clicked view.
     */
    public final static int TAG_ID = R.id.video_list_movie_id_tag;
    public final static int TAG_TITLE = R.id.video_list_movie_title_tag;
    public final static int TAG_FILENAME = R.id.video_list_movie_file_name_tag;
    private final View.OnClickListener _listener;

    public MovieListAdapter(Context context, Cursor cursor, View.OnClickListener listener)
    {
        super(context, cursor, false, "title", null);
        _listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        
        // A new view is inflated only when convertView is null; a recycled view is refilled below,
        // and every field and tag is overwritten.
        if(view == null)
        {
            view = Inflater.inflate(R.layout.video_list_item_movies, null);
        }
        
        // If the cursor is missing or closed, or cannot reach this position, the view is returned
        // as is and can still show a recycled row's earlier data.
        if(Cursor == null || Cursor.isClosed() || !Cursor.moveToPosition(position)) 
        {
            return view;
        }
        
        String title = AdapterUtils.setStringText(Context, view, R.id.list_item_title, Cursor,
                "title");
        AdapterUtils.setStringText(Context, view, R.id.list_item_artist, Cursor,
                "artist");
        AdapterUtils.setStringText(Context, view, R.id.list_item_album, Cursor,
                "album");
        AdapterUtils.setTimeText(Context, view, R.id.list_item_duration, Cursor,
                "duration");
        AdapterUtils.setThumbnail(Context, view, R.id.list_item_thumbnail, Cursor, MediaStore.Video.Media._ID);

        final View.OnClickListener listener = _listener;
        // A wrapper listener is set on every call, so a null listener makes clicks do nothing.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    listener.onClick(v);
                }
            }

        });

        // The boxed Long from CursorHelper is stored under TAG_ID exactly as returned.
        Long movieId = CursorHelper.getLong(Cursor, MediaStore.Video.Media._ID);
        view.setTag(TAG_ID, movieId);
        view.setTag(TAG_TITLE, title);
        String alternativeName = AdapterUtils.getAlternativeName(Cursor);
        view.setTag(TAG_FILENAME, alternativeName);
        return view;
    }
}

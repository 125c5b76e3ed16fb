/*
 * Binds category rows from a cursor into list items: each row shows the category text, stores that
 * text as the view's tag, forwards clicks to the listener given at construction, and starts an
 * asynchronous count of the video artists under that category. Views are inflated from the
 * category item layout and refilled by bindView as the list scrolls.
 */
package com.renvetro.kmc.video.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.itemcount.ChildItemCntUtils;

/**
 * Adapter for list of categories.
 */
public class CategoryListAdapter extends CursorAdapter
{
	private final View.OnClickListener _listener;

	public CategoryListAdapter(Context context, Cursor cursor, View.OnClickListener listener)
	{
		// The flag registers a content observer on the cursor, so changes to its data reach this
		// adapter.
		super(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		_listener = listener;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// A null context or a null or closed cursor leaves the view untouched instead of reading
		// from it.
		if(context == null || cursor == null || cursor.isClosed())
		{
			return;
		}
		
		if(view == null)
		{
			view = newView(context, cursor, null);
		}

		String category = AdapterUtils.setCategoryText(context, view, R.id.list_item_category, 
				cursor, "category");
		// The plain category string becomes the view tag, so a click handler can get the tapped
		// category from v.getTag().
		view.setTag(category);
		
		final View.OnClickListener listener = _listener;
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(listener != null)
				{
					listener.onClick(v);
				}
			}
		});

		TextView childText = (TextView)view.findViewById(R.id.list_item_num_children);
		// The row position is passed in both id slots of the count request, and the category
		// string is passed as its only argument.
		long position = cursor.getPosition();
		ChildItemCntUtils.setChildItemCntAsync(ChildItemCntUtils.TYPE_VIDEO_ARTISTS_NUM_UNDER_CATEGORY, position, context, childText, position, new String[]{category});
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		if(context == null || parent == null)
		{
			return null;
		}

		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return factory.inflate(R.layout.video_list_item_categories, null, false);
	}
}

/*
 * Base for music list fragments that run in two modes chosen by isMhl: a normal mode inside a
 * MusicTabListActivity and an MHL mode under any other activity. onCreateView records the display
 * size that every scaling helper uses, and in MHL mode adds an invisible footer, a scrollbar
 * margin and the A-Z search dialog and button. onResume registers the running-state and
 * return-button observers with the MHL activity and onPause unregisters them, while in normal mode
 * onResume shows the parent pager's title. Subclasses supply the loader and adapter, and
 * getListAdapter unwraps the footer wrapper so they get their own adapter back.
 */
package com.renvetro.kmc.music.fragments.lists;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.itemadapter.mhl.IRunningStateSettable;
import com.renvetro.kmc.music.activities.ActivityUtils;
import com.renvetro.kmc.music.activities.MHLMusicTabListActivity;
import com.renvetro.kmc.music.activities.MusicTabListActivity;
import com.renvetro.kmc.tools.DisplayUtils;
import com.renvetro.kmc.video.fragments.PagerFragment;
import com.renvetro.kmc.video.fragments.VideoListFragment;
import com.renvetro.kmc.views.MhlIndexTable;

import java.util.Observable;
import java.util.Observer;

public abstract class MusicListFragment extends VideoListFragment {
	/**
	 * Set in onCreateView and read by the getMeasured* helpers and the adjust helpers; before that
	 * they are 0.
	 */
	private int _displayWidth;
	private int _displayHeight;
	private View _footer;

	/**
	 * Run when an A-Z search finishes: in MHL mode it hides the dialog and brings the A-Z button
	 * back.
	 */
	private final Runnable _onFinishAzSearch = new Runnable() {
		public void run() {
			if (isMhl()) {
				((LinearLayout) ((MHLMusicTabListActivity)getActivity()).findViewById(R.id.mhl_az_search_dialog)).setVisibility(View.GONE);
				((Button) getView().findViewById(R.id.mhl_az_search_button)).setVisibility(View.VISIBLE);
			}
		}
	};
	
	
	private final Observer _onRunningStateListener = new Observer() {
		public void update(Observable arg0, Object arg1) {
			// arg1 must be a Boolean running flag, and a null one is ignored; the flag goes to the
			// list's adapter, which must implement IRunningStateSettable, and to the activity's
			// controls.
			Boolean isRunning = (Boolean) arg1;
			if (isRunning != null) {
				IRunningStateSettable adapter = (IRunningStateSettable) getListAdapter(getListView());
				if (adapter != null) {
					adapter.setRunningState(isRunning);
				}
				ActivityUtils.updateMhlActivityRunningState((MHLMusicTabListActivity) getActivity(), getView(), isRunning);
			}
		}
	};

	private final Observer _returnButtonObserver = new Observer() {
		public void update(Observable arg0, Object arg1) {
			// The MHL return button pops the parent manager's back stack, going back to the
			// previous list page.
			FragmentManager manager = getParentFragmentManager();
			if (manager != null) {
				manager.popBackStack();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No view is created without an inflater or an activity.
		if (inflater == null) {
			return null;
		}
		Activity parent = getActivity();
		if (parent == null) {
			return null;
		}

		// Recorded before any scaling below, since every measured size depends on it.
		Pair<Integer, Integer> size = DisplayUtils.getDisplaySize(parent);
		_displayWidth = size.first.intValue();
		_displayHeight = size.second.intValue();
		
		View view = inflater.inflate(isMhl() ? R.layout.mhl_widget_list_under_tab : R.layout.list, null);

		if (isMhl()) {
			Resources res = getResources();
			
			// An invisible footer row whose height is scaled to the display; it takes space at the
			// end of the list without showing anything. Adding it makes ListView wrap the adapter
			// in a HeaderViewListAdapter, which getListAdapter unwraps.
			_footer = new TextView(parent);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_browsing_footer_height))
			);

			_footer.setLayoutParams(params);
			_footer.setVisibility(View.INVISIBLE);

			ListView lv = (ListView) view.findViewById(R.id.list_view);
			lv.addFooterView(getFooter());
			
			{
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)lv.getLayoutParams();
				// Only the right margin is set, from the scrollbar-margin dimension.
				lp.setMargins(
						0, 
						0,
						res.getDimensionPixelSize(R.dimen.mhl_browsing_list_scrollbar_margin),
						0);
				lv.setLayoutParams(lp);
			}

			{
				MhlIndexTable indexer = (MhlIndexTable) view.findViewById(R.id.index_grid);
				// _onFinishAzSearch is handed over so closing the search restores the button.
				ActivityUtils.setupMHLAzSearchDialog((MHLActivity) parent, view, indexer, _onFinishAzSearch);
			}
			
			Button azButton = (Button) view.findViewById(R.id.mhl_az_search_button);
			if (isShowAzButton()) {
                // Adjust A-Z Button Size
			    final int PX_AZ_BUTTON_WIDTH =     res.getDimensionPixelSize(R.dimen.mhl_browsing_az_button_width);
                final int PX_AZ_BUTTON_HEIGHT =     res.getDimensionPixelSize(R.dimen.mhl_browsing_az_button_height);

                // 0. Args
                int[] ids = new int[] {
                    R.id.mhl_az_search_button,
                };
                int[][] sizes = new int[][] {
                    new int[] { PX_AZ_BUTTON_WIDTH, PX_AZ_BUTTON_HEIGHT },
                };
                
                // 1. Adjust sizes
                int[] margins = new int[] {
                    0, 0,
                    res.getDimensionPixelSize(R.dimen.mhl_browsing_az_button_right_margin),
                    0
                };
                // Scales the button's width and height, then its right margin, against the display
                // size recorded above.
                adjustLinearSize(view, ids, sizes);
                
                // 2. Adjust margins.
                adjustMargin(view, ids, new int[][]{ margins });
                
				azButton.setVisibility(View.VISIBLE);
				azButton.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								View view = getView();
								LinearLayout azDialog = (LinearLayout) view.findViewById(R.id.mhl_az_search_dialog);
			
								// The button toggles the dialog: a tap while it is open hides it
								// and clears the selected state.
								if (azDialog.getVisibility() == View.VISIBLE) {
									azDialog.setVisibility(View.GONE);
									v.setSelected(false);
								} else {
									v.setSelected(true);
									
									ListView lv = (ListView) view.findViewById(R.id.list_view);
									MhlIndexTable indexer = (MhlIndexTable) view.findViewById(R.id.index_grid);
									ListAdapter adapter = getListAdapter(lv);
									// With no rows there is nothing to index, so the dialog stays
									// hidden, though the button was already marked selected above.
									if ( (adapter == null) || (adapter.getCount() <= 0) ) {
										return;
									}
			            
									Button up = (Button) azDialog.findViewById(R.id.mhl_az_up_button);
									// Opening always starts at the top of the index, so up is
									// disabled and down enabled.
									up.setEnabled(false);
									Button down = (Button) azDialog.findViewById(R.id.mhl_az_down_button);
									down.setEnabled(true);
			
									indexer.setSelection(0);
									indexer.smoothScrollToPosition(0);
									
									azDialog.setVisibility(View.VISIBLE);
								}
							}
						});
			} else {
				azButton.setVisibility(View.GONE);
			}			
		}

		return view;
	}
	
	 /** Helper for onCreateView */
	 private void adjustLinearSize(View view, int[] ids, int[][] sizes) {
	     // Entries of ids and sizes pair by index. Positive sizes are scaled to the display, while
	     // zero or negative values such as MATCH_PARENT (-1) pass through unchanged; a null size
	     // entry applies the previous entry's params object to this view.
	     LinearLayout.LayoutParams prevParam = null;
	     
	     for (int i=0; i<ids.length; i++) {
	         int id = ids[i];
	         View v = view.findViewById(id);
	         if (sizes[i]!=null) {
	             int w = sizes[i][0], h = sizes[i][1];
	             if (w > 0) w = DisplayUtils.getMeasuredHorizontalSize(w, _displayWidth);
	             if (h > 0) h = DisplayUtils.getMeasuredVerticalSize(h, _displayHeight);
	             prevParam = (LinearLayout.LayoutParams)v.getLayoutParams();
	             prevParam.width = w;
	             prevParam.height = h;
	         }

	         if (prevParam!=null) {
	             v.setLayoutParams(prevParam);
	         }
	     }
	 
	 }
	 
    
    /** Helper for onCreateView */
    private void adjustMargin(View view, int[] ids, int[][] margins) {
        // Margins are left, top, right, bottom; horizontal ones scale by display width, vertical
        // ones by height. A null entry repeats the last non-null margins, and ids before the first
        // non-null entry are left untouched.
        int[] prevMargin = null;

        for (int i=0; i<ids.length; i++) {
            int id = ids[i];
            
            if (margins[i] != null) {
                prevMargin = margins[i];
            }
            
            if (prevMargin != null) {
                View v = view.findViewById(id);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
                lp.setMargins(
                        DisplayUtils.getMeasuredHorizontalSize(prevMargin[0], _displayWidth),
                        DisplayUtils.getMeasuredVerticalSize(prevMargin[1], _displayHeight),
                        DisplayUtils.getMeasuredHorizontalSize(prevMargin[2], _displayWidth),
                        DisplayUtils.getMeasuredVerticalSize(prevMargin[3], _displayHeight));
                v.setLayoutParams(lp);
            }
        }
    }
	
	/**
	 * Subclasses return true to get the A-Z button; otherwise it is hidden in MHL mode.
	 */
	protected boolean isShowAzButton() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Hides the album header in normal mode each time the list comes back; in MHL mode this
		// does nothing.
		setHeaderHidden(true);

		if (isMhl()) {
			MHLMusicTabListActivity activity = (MHLMusicTabListActivity) getActivity();

			// The empty text lives in the activity layout, so it is looked up there; its size is
			// scaled and it is cleared until a load sets the message.
			TextView emptyText = (TextView) activity.findViewById(R.id.list_empty_text);
			emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMeasuredVerticalSize(getResources().getDimensionPixelSize(R.dimen.mhl_browsing_list_large_font_size)));
			emptyText.setText("");
			ListView list = (ListView) activity.findViewById(R.id.list_view);
			list.setEmptyView(emptyText);

			// 1: running state, 0: return button
			activity.registerObserver(MHLMusicTabListActivity.OBSERVER_RUNNING_STATE, _onRunningStateListener);
			activity.registerObserver(MHLMusicTabListActivity.OBSERVER_RETURN, _returnButtonObserver);
			// Return is enabled only below the first page, when the depth is above 0.
			activity.setEnableReturn(getPageDepth() > 0);			
		}
		else {
			// Normal mode: the enclosing pager shows its title again.
			PagerFragment parent = (PagerFragment) getParentFragment();
			if (parent != null) {
				parent.setTitleVisibility(true);
			}
		}		
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (isMhl()) {
			MHLMusicTabListActivity activity = (MHLMusicTabListActivity) getActivity();

			// Unhooking the indexer and the observers undoes onResume so no updates reach a paused
			// fragment.
			MhlIndexTable indexer = (MhlIndexTable) getView().findViewById(R.id.index_grid);
			indexer.setListView(null);

			activity.unregisterObserver(MHLMusicTabListActivity.OBSERVER_RUNNING_STATE, _onRunningStateListener);
			activity.unregisterObserver(MHLMusicTabListActivity.OBSERVER_RETURN, _returnButtonObserver);
		}
	}	
	
	@Override
	protected VideoListFragment.MovieListParam getMovieListParam(View v) {
		return null;
	}
	
	@Override
	protected void setupIndexTable() {
		if (!isMhl()) {
			super.setupIndexTable();
		} else {
			// MHL mode binds the index grid to the list, closes the dialog and shows the A-Z
			// button only when the adapter has rows; with 0 rows the button is INVISIBLE and keeps
			// its space. The count comes from the unwrapped adapter, so the footer is not counted.
			MHLMusicTabListActivity activity = (MHLMusicTabListActivity) getActivity();

			View view = getView();
			MhlIndexTable indexer = (MhlIndexTable) view.findViewById(R.id.index_grid);
			LinearLayout azDialog = (LinearLayout) activity.findViewById(R.id.mhl_az_search_dialog);
			
			indexer.setListView(getListView());
			azDialog.setVisibility(View.GONE);

			if (isShowAzButton()) {
				boolean visible = false;
				ListView listView = getListView();
				if (null != listView) {
					ListAdapter adapter = getListAdapter(listView);
					if (null != adapter) {
						visible = (adapter.getCount() > 0);
					}
				}

				Button button = (Button) view.findViewById(R.id.mhl_az_search_button);
				button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			}			
		}
	}

	@Override
	protected boolean isMhl() {
		Activity parent = getActivity();
		// A missing activity counts as normal mode; any activity other than a MusicTabListActivity
		// means MHL.
		return (parent != null) && !(parent instanceof MusicTabListActivity);
	}

	@Override
	protected void setEmptyText() {
		TextView textView = (TextView) getActivity().findViewById(R.id.list_empty_text);
		// The moods list gets its own no-item message.
		if (this instanceof MusicSummaryMoodsListFragment) {
			textView.setText(R.string.message_no_item_mood_tab);
		} else {
			textView.setText(R.string.message_no_item);
		}
	}
	
	@Override
	protected boolean needContextMenu() {
		// Context menus appear only in normal mode.
		return !isMhl();
	}

	protected void setHeaderHidden(boolean hidden) {
		if (!isMhl()) {
			View view = getView();
			if (view == null) {
				return;
			}

			View header = view.findViewById(R.id.album_header);
			if (hidden) {
				header.setVisibility(View.GONE);
			}
			else {
				header.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * ListView wraps its adapter when headers or footers exist, as with the MHL footer; this
	 * returns the wrapped adapter so casts and counts ignore the footer row.
	 */
	protected ListAdapter getListAdapter(ListView lv) {
		if (lv == null) {
			return null;
		}
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null) {
			return null;
		} else if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		} else {
			return adapter;
		}
	}

	protected boolean isRunning() {
		Activity parent = getActivity();
		// False without an activity or when the activity is not an MHLMusicTabListActivity.
		return (parent != null) && (parent instanceof MHLMusicTabListActivity) ? ((MHLMusicTabListActivity) parent).isRunning() : false;
	}
	
	protected int getMeasuredHorizontalSize(int origin) {
		// Scales a pixel size by the display width recorded in onCreateView.
		return DisplayUtils.getMeasuredHorizontalSize(origin, _displayWidth);
	}

	protected int getMeasuredVerticalSize(int origin) {
		return DisplayUtils.getMeasuredVerticalSize(origin, _displayHeight);
	}
	
	protected View getFooter() {
		return _footer;
	}
}

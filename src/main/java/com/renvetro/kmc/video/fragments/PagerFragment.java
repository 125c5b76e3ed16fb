/*
 * Hosts a stack of child list fragments inside one page. onCreateView builds a vertical layout
 * holding an optional title, a divider image and a container frame whose view id is the fragment
 * id taken from the arguments. Subclasses supply the first list and the list class expected at
 * each stack depth. On every resume, an empty child back stack gets the initial list placed in
 * that container, and a non-empty one has its top list regain focus. getCurrentList, backForcely
 * and getNumListFragments all read or change that same child back stack, so its depth decides
 * which list is current.
 */
package com.renvetro.kmc.video.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvetro.kmc.R;
import com.renvetro.kmc.music.activities.MHLMusicTabListActivity;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ResUtils;

public abstract class PagerFragment extends Fragment {
	private static final String TAG =
			PagerFragment.class.getSimpleName();
	
	private static final String BASE_URI =
			PagerFragment.class.getName() + ".";
	public static final String KEY_FRAGMENT_ID = BASE_URI + "KEY_FRAGMENT_ID";
	
	/**
	 * -1 marks a fragment created without arguments. With that value no initial list is installed,
	 * and the frame gets id -1, which equals View.NO_ID. If arguments exist but lack the key,
	 * getInt yields 0 instead of -1.
	 */
	private int fragmentId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null) {
			this.fragmentId = args.getInt(KEY_FRAGMENT_ID);
		}
	}
	
	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getActivity();
		LinearLayout outer = new LinearLayout(context);
		outer.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams outerParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
		outer.setLayoutParams(outerParams);
		
		Resources res = context.getResources();
		
		//メインメニューとの表示形態の違いでタイトルの有無が異なるため、判定処理を挟む
		if (!(context instanceof MHLMusicTabListActivity)) {
			// Inside MHLMusicTabListActivity no title view exists, so setTitle and
			// setTitleVisibility later only log an error and change nothing.
			TextView title = new TextView(context);
			title.setId(R.id.video_list_title);
			title.setTextColor(
					ResUtils.getColor(context, R.color.header_category_name_color));
			// getDimensionPixelSize already returns pixels, so the size is set in COMPLEX_UNIT_PX
			// to keep it from being scaled a second time.
			title.setTextSize(
					TypedValue.COMPLEX_UNIT_PX,
					res.getDimensionPixelSize(R.dimen.header_category_name_size));
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setSingleLine(true);
			title.setEllipsize(TextUtils.TruncateAt.END);
			// This padding is in raw pixels, not density-independent units.
			title.setPadding(0, 10, 0, 10);
			
			LinearLayout.LayoutParams titleParams =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			titleParams.gravity = Gravity.CENTER;
			title.setGravity(Gravity.CENTER);
			
			title.setLayoutParams(titleParams);
			outer.addView(title);
		}
		
		ImageView themeLine = new ImageView(context);
		themeLine.setId(R.id.video_list_under_line);
		themeLine.setImageResource(R.drawable.sym_listline_b);
		themeLine.setScaleType(ImageView.ScaleType.FIT_XY);
		
		LinearLayout.LayoutParams lineParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		themeLine.setLayoutParams(lineParams);
		
		FrameLayout frame = new FrameLayout(context);
		
		//----------------------------------------------------------------------
		// ２回目移行表示用に差し替えが可能なよう、Viewのidを設定する
		//----------------------------------------------------------------------
		frame.setId(this.fragmentId);
		
		// A height of 0 with weight 1 lets the frame take all the height left over after the title
		// and the divider.
		LinearLayout.LayoutParams frameParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						0);
		frameParams.weight = 1.0f;
		frame.setLayoutParams(frameParams);
		
		outer.addView(themeLine);
		outer.addView(frame);
		
		return outer;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This runs on every resume, so returning to the page either installs the first list or
		// refocuses the list on top.
		this.setupFocus();
	}
	
	public void directTop() {
		FragmentManager manager = this.getChildFragmentManager();
		if (manager != null) {
			FragmentUtils.directTop(manager, this.fragmentId);
		}
	}
	
	private void setupFocus() {
		FragmentManager manager = this.getChildFragmentManager();
		int numFragments = manager.getBackStackEntryCount();
		// An empty stack, as on first display, gets the subclass's initial fragment passed to
		// FragmentUtils.transit together with the container id. A fragment id of -1 skips this
		// step.
		if (0 >= numFragments) {
			if (this.fragmentId != -1) {
				FragmentUtils.transit(
						manager, this.getInitialFragment(), this.fragmentId);
			}
		} else {
			// Each back stack entry's name doubles as its fragment's tag, so the top entry names
			// the list to refocus. That fragment is cast to VideoListFragment.
			BackStackEntry entry = manager.getBackStackEntryAt(numFragments - 1);
			if (entry != null) {
				String name = entry.getName();
				if (name != null) {
					VideoListFragment current =
							(VideoListFragment) manager.findFragmentByTag(name);
					if (current != null) {
						current.resumeFocus();
					}
				}
			}
		}
	}
	
	/**
	 * The top entry is popped first, then focus goes to the revealed entry, or the initial
	 * fragment is installed if the stack is now empty.
	 */
	public void backForcely() {
		FragmentManager manager = this.getChildFragmentManager();
		if (manager != null) {
			// popBackStackImmediate pops synchronously, so setupFocus below already sees the
			// reduced entry count.
			manager.popBackStackImmediate();
		}
		this.setupFocus();
	}
	
	protected void setTitle(String title) {
		// getView is null before onCreateView and after the view is destroyed. In that case the
		// call only logs.
		View view = this.getView();
		if (null == view) {
			AppLog.e(TAG, "The view is missing.");
		} else {
			TextView titleView =
					(TextView) view.findViewById(R.id.video_list_title);
			if (null == titleView) {
				AppLog.e(TAG, "The title view is missing.");
			} else {
				titleView.setText(title);
			}
		}
	}
	
	// モードの違いによりタイトルの有無が変わるため、明示的に指定する
	public void setTitleVisibility(boolean visibility){
		View view = this.getView();
		if (null == view) {
			AppLog.e(TAG, "The view is missing.");
		} else {
			TextView titleView =
					(TextView) view.findViewById(R.id.video_list_title);
			ImageView underLineView =
					(ImageView) view.findViewById(R.id.video_list_under_line);
			if( null == titleView || null == underLineView ){
				AppLog.e(TAG, "The title and underline view is missing.");
			} else {
				// GONE is used rather than INVISIBLE, so the weighted frame grows into the freed
				// height.
				titleView.setVisibility( visibility ? View.VISIBLE : View.GONE );
				underLineView.setVisibility( visibility ? View.VISIBLE : View.GONE );
			}
		}
	}
	
	protected int getFragmentId() {
		return this.fragmentId;
	}
	
	/**
	 * Must return a new list for the empty stack. It is asked for each time setupFocus finds the
	 * stack empty, on resume and after backForcely.
	 */
	protected abstract VideoListFragment getInitialFragment();
	/**
	 * Maps a stack depth to the list class expected there, with level 0 being the first list.
	 * getCurrentList passes the top entry's index.
	 */
	protected abstract Class<?> getFragmentClass(int level);
	
	public VideoListFragment getCurrentList() {
		VideoListFragment listFragment = null;
		FragmentManager manager = this.getChildFragmentManager();
		if (manager != null) {
			int numFragments = manager.getBackStackEntryCount();
			if (numFragments > 0) {
				// The tag is rebuilt from the container id and the class for the top depth, not
				// read from the entry. For example, with two entries the class for level 1 is
				// used.
				String tag = FragmentUtils.getListFragmentTagName(
						this.getFragmentId(),
						this.getFragmentClass(numFragments - 1));
				if (tag != null) {
					Fragment fragment = manager.findFragmentByTag(tag);
					if (fragment != null && fragment instanceof VideoListFragment) {
						listFragment = (VideoListFragment) fragment;
					}
				}
			}
		}
		return listFragment;
	}
	
	public int getNumListFragments() {
		FragmentManager manager = this.getChildFragmentManager();
		// Reports the child back stack depth, or 0 when no manager is available.
		return manager == null ? 0 : manager.getBackStackEntryCount();
	}
}

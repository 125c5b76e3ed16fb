/*
 * Static helpers shared by the music activities. The two goTo methods start a replacement activity
 * and finish the caller, and the observer pair attaches or detaches callbacks on an
 * AnimationListView. setupMHLAzSearchDialog wires the A–Z dialog's up/down buttons to step the
 * index table's selection and toggle each other's enabled state. updateMhlActivityRunningState
 * disables the list, scroller and dialog controls while an MHLActivity reports it is running, and
 * setupTitleBar picks the jump button's visibility and background.
 */
package com.renvetro.kmc.music.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.R;
import com.renvetro.kmc.activities.tools.MHLActivity;
import com.renvetro.kmc.tools.FastScrollView;
import com.renvetro.kmc.views.AnimationListView;
import com.renvetro.kmc.views.MhlIndexTable;

import java.util.Observer;

public class ActivityUtils {

	/**
	 * Copies every extra of the caller's intent onto the new one, then adds the source id.
	 * Finishing the caller means Back does not return to it.
	 */
	public static void goToNoOperation(Activity activity, int source_activity) {
		Intent intent = new Intent(activity, NoOperationActivity.class);
		intent.putExtras(activity.getIntent());
		// The receiving activity must read this exact key string.
		intent.putExtra("com.renvetro.kmc.SOURCE_ACVITIVY", source_activity);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Unlike goToNoOperation, no extras from the caller's intent are carried over, only the source
	 * id.
	 */
	public static void goToMHLNoOperation(Activity activity, int source_activity) {
		Intent intent = new Intent(activity, MHLStorageMountedActivity.class);
		intent.putExtra("com.renvetro.kmc.SOURCE_ACVITIVY", source_activity);
		activity.startActivity(intent);
		activity.finish();
	}

	public static void registerListAnimationFinishedObserver(AnimationListView listView,
			Observer observer) {
		listView.addAnimationFinishedObserver(observer);
	}

	public static void unregisterListAnimationFinishedObserver(AnimationListView listView,
			Observer observer) {
		listView.deleteAnimationFinishedObserver(observer);
	}

	/**
	 * The dialog starts hidden. Its sizes, margins and paddings are dimension resources passed
	 * through the activity's measured-size helpers before being applied.
	 */
	public static void setupMHLAzSearchDialog(final MHLActivity activity, final View layout,
			final MhlIndexTable indexer, Runnable onFinishAzSearch) {

		final LinearLayout dialog = (LinearLayout) layout.findViewById(R.id.mhl_az_search_dialog);
		dialog.setVisibility(View.GONE);

		indexer.setVerticalScrollBarEnabled(false);
		indexer.setOnFinishAzSearch(onFinishAzSearch);
		// A scroll clears the index table's current position, so the next button press starts
		// again from the first visible row. Both buttons are re-enabled only while the activity is
		// not running, which matches the disabling done in updateMhlActivityRunningState.
		indexer.setOnScrollDetected(new Runnable() {
			@Override
			public void run() {
				indexer.resetCurrentPosition();

				if (!activity.isRunning()) {
					Button upBtn = (Button) dialog.findViewById(R.id.mhl_az_up_button);
					upBtn.setEnabled(true);
					Button downBtn = (Button) dialog.findViewById(R.id.mhl_az_down_button);
					downBtn.setEnabled(true);
				}
			}
		});

		Resources res = activity.getResources();
		FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) dialog.getLayoutParams();
		fParams.width = activity.getMeasuredHorizontalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_dialog_width));
		fParams.height = activity.getMeasuredVerticalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_dialog_height));
		fParams.rightMargin = activity.getMeasuredHorizontalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_dialog_right_margin));
		dialog.setLayoutParams(fParams);

		dialog.setPadding(activity.getMeasuredHorizontalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_dialog_horizontal_padding)), activity
				.getMeasuredVerticalSize(res.getDimensionPixelSize(R.dimen.mhl_az_dialog_top_padding)),
				activity.getMeasuredHorizontalSize(res
						.getDimensionPixelSize(R.dimen.mhl_az_dialog_horizontal_padding)), activity
						.getMeasuredVerticalSize(res
								.getDimensionPixelSize(R.dimen.mhl_az_dialog_bottom_padding)));

		FrameLayout buttons = (FrameLayout) dialog.findViewById(R.id.mhl_az_buttons);
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) buttons.getLayoutParams();
		lParams.topMargin = activity.getMeasuredVerticalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_dialog_top_padding));
		lParams.leftMargin = activity.getMeasuredHorizontalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_button_left_margin));
		buttons.setLayoutParams(lParams);

		final Button upBtn = (Button) dialog.findViewById(R.id.mhl_az_up_button);
		final Button downBtn = (Button) dialog.findViewById(R.id.mhl_az_down_button);

		FrameLayout.LayoutParams upParams = (FrameLayout.LayoutParams) upBtn.getLayoutParams();
		upParams.width = activity.getMeasuredHorizontalSize(56);
		upParams.height = activity.getMeasuredVerticalSize(56);
		upBtn.setLayoutParams(upParams);
		upBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A value of -1 means nothing is selected yet, so stepping starts from the first
				// visible row. For example, with first visible row 3 the press selects row 2.
				int selectedPos = indexer.getCurrentPosition();
				if (selectedPos == -1) {
					selectedPos = indexer.getFirstVisiblePosition();
				}
				int lastPos = indexer.getLastVisiblePosition();
				int totalLine = indexer.getCount();

				// At the top the position is clamped. A current position of 0 becomes -1, then 0
				// again, so up is disabled and down enabled.
				selectedPos--;
				if (selectedPos < 0) {
					selectedPos = 0;
					indexer.setSelection(selectedPos);

					upBtn.setEnabled(false);
					downBtn.setEnabled(true);
				} else {
					indexer.setSelection(selectedPos);

					// Reaching 0 from 1 disables up. Otherwise down is re-enabled when lastPos - 1
					// < totalLine - 1, which means the last visible row is not past the end.
					if (selectedPos <= 0) {
						upBtn.setEnabled(false);
					} else if ((lastPos - 1) < (totalLine - 1)) {
						downBtn.setEnabled(true);
					}
				}
			}
		});

		FrameLayout.LayoutParams downParams = (FrameLayout.LayoutParams) downBtn.getLayoutParams();
		downParams.width = activity.getMeasuredHorizontalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_button_size));
		downParams.height = activity.getMeasuredVerticalSize(res
				.getDimensionPixelSize(R.dimen.mhl_az_button_size));
		downBtn.setLayoutParams(downParams);
		downBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int selectedPos = indexer.getCurrentPosition();
				if (selectedPos == -1) {
					selectedPos = indexer.getFirstVisiblePosition();
				}
				int lastPos = indexer.getLastVisiblePosition();
				int totalLine = indexer.getCount();

				// At the bottom the position is clamped. With 10 rows and current 9, the value 10
				// is reset to 9, so down is disabled and up enabled.
				selectedPos++;
				if (selectedPos >= totalLine) {
					selectedPos = totalLine - 1;
					indexer.setSelection(selectedPos);

					upBtn.setEnabled(true);
					downBtn.setEnabled(false);
				} else {
					indexer.setSelection(selectedPos);

					// With 10 rows and last visible row 8, 8 + 1 >= 9 holds, so down is disabled
					// before the end is shown. Otherwise up is re-enabled once the selection has
					// left row 0.
					if ((lastPos + 1) >= (totalLine - 1)) {
						downBtn.setEnabled(false);
					} else if (selectedPos > 0) {
						upBtn.setEnabled(true);
					}
				}
			}
		});

	}

	
	/**
	 * Each control gets enabled = !isRunning. The scroller and index grid are looked up in the
	 * activity, the rest in the given view. A null activity or view makes this a no-op.
	 */
	public static void updateMhlActivityRunningState(MHLActivity activity, View view,
			boolean isRunning) {

		if ((activity == null) || (view == null)) {
			return;
		}

		FastScrollView scrollView = (FastScrollView) activity.findViewById(R.id.mhl_list_scroller);
		if (scrollView != null) {
			scrollView.setEnabled(!isRunning);
		}

		ListView listView = (ListView) view.findViewById(R.id.list_view);
		if (listView != null) {
			listView.setEnabled(!isRunning);
			listView.setVerticalScrollBarEnabled(!isRunning);
		}

		LinearLayout azDialog = (LinearLayout) view.findViewById(R.id.mhl_az_search_dialog);
		if (azDialog != null) {
			azDialog.setEnabled(!isRunning);

			Button upButton = (Button) azDialog.findViewById(R.id.mhl_az_up_button);
			if (upButton != null) {
				upButton.setEnabled(!isRunning);
			}

			Button downButton = (Button) azDialog.findViewById(R.id.mhl_az_down_button);
			if (downButton != null) {
				downButton.setEnabled(!isRunning);
			}

			// The index grid is toggled only when the A–Z dialog exists in the view.
			MhlIndexTable indexTable = (MhlIndexTable) activity.findViewById(R.id.index_grid);
			if (indexTable != null) {
				indexTable.setEnabled(!isRunning);
			}
		}

		Button azSearchButton = (Button) view.findViewById(R.id.mhl_az_search_button);
		azSearchButton.setEnabled(!isRunning);

		// Runs after the controls are toggled, so the activity's empty text reflects the new
		// state.
		activity.updateEmptyText();
	}

	/**
	 * Does nothing when the activity or its jump button is missing.
	 */
	public static void setupTitleBar(Activity activity, boolean isSabi, boolean isPlayEnable) {

		if (activity == null) {
			return;
		}

		Button playButton = (Button) activity.findViewById(R.id.jump_player_button);
		if (playButton != null) {
			// The jump button is only shown when music player setting 0 is selected
			boolean isJumpPlayerButtonVisible = (PreferenceUtilities
					.getMusicPlayer(activity) == PreferenceUtilities.PLAYER_SELECT_EMBEDDED);
			// Both conditions are required for the button to be visible. The background below is
			// set either way, so it is already correct if the button is shown later.
			playButton.setVisibility(isJumpPlayerButtonVisible & isPlayEnable ? View.VISIBLE
					: View.GONE);

			if (isSabi) {
				playButton.setBackgroundResource(R.drawable.button_direct_jump_sabi);
			} else {
				playButton.setBackgroundResource(R.drawable.button_direct_jump);
			}
		}
	}

}

/*
 * Queries the selected playlist position; VideoListPagerActivity resets it when isDeleted is true.
 */
package com.renvetro.kmc.video.activities;

public interface ISelectedPlaylistGettable {
	int getSelectedPlaylistPosition(boolean isDeleted);
}

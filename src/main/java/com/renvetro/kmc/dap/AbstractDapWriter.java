/*
 * Drives one export of a media database file under a root path. run checks its inputs, then
 * performDapOutput gathers tracks, playlists, extended and video playlists and artwork through the
 * abstract hooks, builds the sections with DapBuilder and hands them in a fixed order to
 * DapFileWriter. Progress runs 0–50 while tracks are collected, 50–70 while building and 70–100
 * while writing. A ".success" flag file beside the output marks a finished export. Both the data
 * file and the flag fall back once to an app-private folder under the root when the first write
 * fails. setOutputPaths must be called before run, or run finishes with RESULT_NG.
 */
package com.renvetro.kmc.dap;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.renvetro.kmc.dap.AbstractDapWriter.Callback.RESULT;
import com.renvetro.kmc.dap.builders.DapBuilder;
import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.dap.shortname.ShortnameUtils;
import com.renvetro.kmc.dap.tools.DapUtilities;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.ListBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class AbstractDapWriter implements IDapRunnable {
	
	private static final String TAG = AbstractDapWriter.class.getSimpleName();

	public static final String DAP_ARTWORK_DIR			= "art";
	/**
	 * Separators on both sides let it be appended straight to a root path and followed by a file
	 * name, e.g. "/mnt/usb" + DAP_TOPPATH + name gives "/mnt/usb/kenwood.dap/name".
	 */
	protected static final String DAP_TOPPATH			= File.separator + "kenwood.dap" + File.separator;
	protected static final String DAP_ARTWORK_PATH		= DAP_TOPPATH + DAP_ARTWORK_DIR;
	/**
	 * Appended to the full output path, so the flag sits next to the data file as "name.success".
	 */
	private static final String DAP_OUTPUT_FLAG_FILE_NAME	= ".success";
	protected static final int MAX_NUM_PLAYLISTS_FOR_DB	= 99;
	/**
	 * The three borders split progress into collection (up to 50), building (50–70) and writing
	 * (70–100).
	 */
	protected static final int PROGRESS_STEP1_BORDER	= 50;
	protected static final int PROGRESS_STEP2_BORDER	= 70;
	protected static final int PROGRESS_STEP3_BORDER	= 100;
	/**
	 * Appended to the root path to form the fallback root; the output and flag paths under it
	 * repeat DAP_TOPPATH.
	 */
	public final static String LOCAL_APP_PRIVATE_DIR    = File.separator+"Android"+File.separator+"data"
	    +File.separator+"com.renvetro.kmc"+File.separator+"files";
	
	protected final ContentResolver _resolver;
	
	private final DapHeaderParam _headerParameter;
	
	/**
	 * Lets track-collection helpers raise the shortname error and report progress into the first
	 * band (0–50).
	 */
	protected DapUtilities.IGetTrackList _getTrackListAssist = new DapUtilities.IGetTrackList() {
		
		@Override
		public void setShortnameError() {
			AbstractDapWriter.this.setShortnameError(true);
		}

		@Override
		public void notifyProgress(int current, int total) {
			// The +1 makes the last item land exactly on the border, e.g. with total 4, current 0
			// gives 12 and current 3 gives 50.
			int prog = (current + 1) * PROGRESS_STEP1_BORDER / total;
			invokeProgress(prog);
		}
		
		@Override
		public String getDapTopPath() {
			return DAP_TOPPATH;
		}
	};
	
	private Callback _callback = null;

	/**
	 * Set only by the file writer's finish callback and read after the write loop.
	 */
	private boolean _isCanceled = false;
	
	protected Context _context = null;
	
	/**
	 * Starts at -1 so the first value reported, even 0, differs from it and is passed on.
	 */
	private int _progress = -1;
	
	/**
	 * Computed in performDapOutput and sent with every progress and finish callback.
	 */
	private boolean _isJpNaviMode = false;
	
	private String[] _unknowNameTable = null;
	
	private String _dapFilePath = null;
	
	private String _rootPath = null;
	
	private String[] _allPaths = null;
	
	/**
	 * Sticky within one run: cleared at the start of run and only ever raised by
	 * setShortnameError.
	 */
	private boolean _isShortnameError = false;
	
	public AbstractDapWriter(Context context, Callback callback, DapHeaderParam headerParameter) {
		_resolver = context.getContentResolver();
		_callback = callback;
		_context = context;
		_progress = -1;
		_isJpNaviMode = false;
		_unknowNameTable = null;
		_dapFilePath = null;
		_headerParameter = headerParameter;
	}
	
	@Override
	public void setOutputPaths(String rootPath, String[] allPaths) {
		_rootPath = rootPath;
		_allPaths = allPaths;
	}
	
	@Override
	public void run() {
		if (_resolver == null) {
			invokeFinish(RESULT.RESULT_NG);
			return;
		}
		_unknowNameTable = this.getUnknownNames();
		// Root-relative path of the data file; the root is prepended at write, delete and flag
		// time.
		_dapFilePath = DAP_TOPPATH + this.getDapFileName();
		if (_unknowNameTable == null || _dapFilePath == null) {
			invokeFinish(RESULT.RESULT_NG);
			return;
		}
		if (TextUtils.isEmpty(_rootPath) || _allPaths == null || _allPaths.length <= 0) {
			invokeFinish(RESULT.RESULT_NG);
			return;
		}
		
		_isShortnameError = false;
		// Cleared just before the output so a flag raised in an earlier run cannot change this
		// run's result.
		RESULT result = performDapOutput(_rootPath, _allPaths);
		invokeProgress(PROGRESS_STEP3_BORDER);
		// An OK result becomes RESULT_OK_BUT_DB_OLD when a shortname error was raised, the
		// translator platform is unavailable and the root holds the PC app's output with its
		// helper file. The flag is still written for that result.
		if (result == RESULT.RESULT_OK) {
			/* Make output dap is success flag */
			if (_isShortnameError
				&& !ShortNameTranslator.isAvailablePlatform()
				&& ShortnameUtils.isPcAppOutput(_rootPath)
				&& ShortnameUtils.isHelperFileExist(_rootPath)) {
				result = RESULT.RESULT_OK_BUT_DB_OLD;
			}
			setDapOutputFlag();
		}
		invokeFinish(result);
	}
	
	/**
	 * Immutable values passed unchanged to the DapBuilder constructor.
	 */
	protected static class DapHeaderParam {
		
		public final long DbVersion;
		
		public final int DataTypeFlag;
		
		public final boolean ClimaxMode;
		
		public DapHeaderParam(long dbVersion, int dataTypeFlag, boolean climaxMode) {
			DbVersion = dbVersion;
			DataTypeFlag = dataTypeFlag;
			ClimaxMode = climaxMode;
		}
		
	}
	
	private RESULT performDapOutput(String rootPath, String[] allPaths) {
		/* Check cancel */
		if (CancelableThread.canceled()) {
			return RESULT.RESULT_CANCEL;
		}
		// JP navi mode is on when ShortNameTranslator does not accept the drive.
		_isJpNaviMode = ShortNameTranslator.isAvailableDrive(rootPath) ? false : true;
		
		// Always false here, so getTrackList is always asked to include artwork.
		boolean withoutArtworks = false;
		/* collect track information */
		List<DapTrack> trackList = this.getTrackList(rootPath, allPaths, !withoutArtworks);
		// A null track list means the collection was canceled; an empty one means there is nothing
		// to export.
		if (trackList == null) {
			return RESULT.RESULT_CANCEL;
		} else if (trackList.size() <= 0) {
			// No track exist
			if (checkExistDapOutput()) {
				// A previous output exists; keep it and report success.
				return RESULT.RESULT_OK;
			}
			// Only the data file under the root is removed; a copy under the private fallback
			// folder stays.
			deletePreviousDapFiles(rootPath);
			return RESULT.RESULT_NG;
		}

		/* collect playlist information */
		List<DapPlaylist> playlists = this.getPlaylists(trackList, rootPath, allPaths);
		if (playlists == null) {
			return RESULT.RESULT_CANCEL;
		}
		
		// Each collection hook signals a cancel by returning null.
		List<List<DapPlaylist>> exPlaylists = this.getExPlaylists(trackList, rootPath, allPaths);
		if (exPlaylists == null) {
			return RESULT.RESULT_CANCEL;
		}
		
		List<DapVideoExPlaylist> videoExPlaylist = this.getVideoExPlaylist(trackList, playlists, rootPath, allPaths);
		if(videoExPlaylist == null) {
			return RESULT.RESULT_CANCEL;
		}

		/* collect art work information */
		List<AlbumArtInfo> artList = this.getArtworkList();
		
		invokeProgress(PROGRESS_STEP1_BORDER);
		
		DapBuilder builder = new DapBuilder(_headerParameter.DbVersion, _headerParameter.DataTypeFlag, _headerParameter.ClimaxMode);
		DapBuilder.Callback builderCallback = new DapBuilder.Callback() {
			@Override
			public void notifyProgress(int current, int max) {
				if ((max != 0)) {
					int range = (PROGRESS_STEP2_BORDER - PROGRESS_STEP1_BORDER);
					// Scales building progress into 50–70, e.g. current 3 of max 6 gives 20*3/6+50
					// = 60.
					int p = (range * current / max) + PROGRESS_STEP1_BORDER;
					invokeProgress(p);
				}
			}
		};
		
		boolean res = builder.build(rootPath, trackList, playlists, exPlaylists, videoExPlaylist, artList, builderCallback, _unknowNameTable);
		// A false build and a cancel raised after the build both end the export as canceled before
		// anything is written.
		if (!res) {
			return RESULT.RESULT_CANCEL;
		} else if (CancelableThread.canceled()) {
			return RESULT.RESULT_CANCEL;
		}
		
		// DapFileWriter serializes these sections in list order, so this order is the section
		// order in the file.
		List<IDapSerializable> serializer = ListBuilder.createList();
		serializer.add(builder.getHeaderInfo());
		serializer.add(builder.getTocInfo());
		serializer.add(builder.getTrackInfo());
		serializer.add(builder.getGenreInfo());
		serializer.add(builder.getArtistInfo());
		serializer.add(builder.getAlbumInfo());
		serializer.add(builder.getPlaylistInfo());
		serializer.add(builder.getAlbumArtInfo());
		serializer.add(builder.getAlbumVolumeInfo());
		serializer.add(builder.getTrackInfo2());
		serializer.add(builder.getExtBrowseToc());
		serializer.add(builder.getExtBrowseInfo());
		serializer.add(builder.getExPlaylistHeader());
		serializer.add(builder.getExtPlaylistInfo());
		serializer.add(builder.getExVidePlaylistInfo());
		
		invokeProgress(PROGRESS_STEP2_BORDER);
		
		DapFileWriter writer = new DapFileWriter();
		DapFileWriter.Callback callback = new DapFileWriter.Callback() {
			
			@Override
			public void update(int current, int max) {
				if ((max != 0)) {
					int range = PROGRESS_STEP3_BORDER - PROGRESS_STEP2_BORDER;
					// Scales writing progress into 70–100, e.g. current 1 of max 3 gives 30*1/3+70
					// = 80.
					int p = (range * current / max) + PROGRESS_STEP2_BORDER;
					invokeProgress(p);
				}
			}

			@Override
			public void finish(boolean isCanceled) {
				_isCanceled = isCanceled;
			}
		};
		
		// The loop runs at most twice: once under rootPath, then, after an exception, under
		// rootPath plus the private folder if that folder exists. A second failure leaves isRetry
		// false, and isWritten stays false.
		boolean isRetry = true;
		boolean isWritten = false;
		String writeRootPath = rootPath;
		// If writing under the root path fails, retry once under the app's private folder.
		while (isRetry) {
			isRetry = false;
		try {
			writer.write(writeRootPath + _dapFilePath, serializer, callback);
			isWritten = true;
		} catch (FileNotFoundException e) {
			// can not create or open the file.
			AppLog.d(TAG, e.toString());
			// FileNotFoundException is a subclass of IOException, so it must be caught first; both
			// branches handle it the same way.
			if (writeRootPath.equals(rootPath)) {
				writeRootPath = writeRootPath + LOCAL_APP_PRIVATE_DIR;
				File dmyFile = new File(writeRootPath);
				if (dmyFile != null && dmyFile.exists()) {
					isRetry = true;
				}
			}
			
		} catch (IOException e) {
			AppLog.d(TAG, e.toString());
			if (writeRootPath.equals(rootPath)) {
				writeRootPath = writeRootPath + LOCAL_APP_PRIVATE_DIR;
				File dmyFile = new File(writeRootPath);
				if (dmyFile != null && dmyFile.exists()) {
					isRetry = true;
				}
			}
		}
		}//end of while(isRetry)
		
		invokeProgress(PROGRESS_STEP3_BORDER);
		
		// A write that returned normally but was stopped by a cancel keeps no new file yet counts
		// as written, so the cancel flag decides between CANCEL and OK.
		if (!isWritten) {
			return RESULT.RESULT_NG;
		}
		return _isCanceled ? RESULT.RESULT_CANCEL : RESULT.RESULT_OK;
	}
	
	private void invokeProgress(int progress) {
		// Repeated values are dropped, so each band border reached twice is reported once.
		if (_callback != null && _progress != progress) {
			_progress = progress;
			_callback.progress(progress, _isJpNaviMode);
		}
	}

	private void invokeFinish(RESULT result) {
		if (_callback != null) {
			_callback.finish(result, _isJpNaviMode);
		}
	}

	private boolean checkExistArtworks() {
		File art = new File(_rootPath + DAP_ARTWORK_PATH);
		return art.exists();
	}
	
	private void deleteDapFiles(String output) {
		File file = new File(output);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Uses the root location only, not the private fallback.
	 */
	private void deletePreviousDapFiles(String rootPath) {
		deleteDapFiles(rootPath + _dapFilePath);
	}
	
    /* Make output dap is not success */
    protected void resetDapOutputFlag() {
        // When a flag exists in either location, the flag is deleted in both.
        if (checkExistDapOutput()) {
            deleteDapFiles(_rootPath + DAP_TOPPATH + this.getDapFileName() + DAP_OUTPUT_FLAG_FILE_NAME);
            deleteDapFiles(_rootPath + LOCAL_APP_PRIVATE_DIR + DAP_TOPPATH + this.getDapFileName() + DAP_OUTPUT_FLAG_FILE_NAME);
        }
    }
	
	/* Make output dap is success */
	private void setDapOutputFlag() {
		// Creates an empty flag file. Unlike the data write, it moves to the private folder
		// without checking that it exists, and a second failure is ignored.
		BufferedOutputStream bos = null;
		boolean isRetry = true;
		String writePath = _rootPath;
		// If writing under the root path fails, retry once under the app's private folder.
		while (isRetry) {
			isRetry = false;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(writePath + DAP_TOPPATH + this.getDapFileName() + DAP_OUTPUT_FLAG_FILE_NAME));
				bos.flush();
			} catch (IOException e) {
				// can not create or open the file.
				if (writePath.equals(_rootPath)) {
					writePath = writePath + LOCAL_APP_PRIVATE_DIR;
					isRetry = true;
				}
			} finally {
				try {
					if (bos != null) {
						bos.close();
					}
				} catch (Exception e2) {
					
				}
			}
		}//end of while(isRetry)
	}
	
    /**
     * Looks under the root first, then under the private fallback folder.
     */
    private boolean checkExistDapOutput() {
        File flagFile = new File(_rootPath + DAP_TOPPATH + this.getDapFileName() + DAP_OUTPUT_FLAG_FILE_NAME);
        boolean exist = flagFile.exists();
        if(!exist)
        {
            File privateFlagFile = new File(_rootPath + LOCAL_APP_PRIVATE_DIR + DAP_TOPPATH + this.getDapFileName() + DAP_OUTPUT_FLAG_FILE_NAME);
            exist = privateFlagFile.exists();
        }
        return exist; 
    }

    /**
     * A false value never clears a raised flag; only run resets it.
     */
    protected void setShortnameError(boolean value) {
        
        if (!_isShortnameError) {
            _isShortnameError = value;
        }
    }
	
	protected abstract String[] getUnknownNames();
	
	protected abstract String getDapFileName();

	protected abstract List<DapTrack> getTrackList(String rootPath, String[] allPaths, boolean withArtworks);

	protected abstract List<DapPlaylist> getPlaylists(List<DapTrack> trackList, String rootPath, String[] allPaths);
	
	protected abstract List<List<DapPlaylist>> getExPlaylists(List<DapTrack> trackList, String rootPath, String[] allPaths);
	
	protected abstract List<DapVideoExPlaylist> getVideoExPlaylist(List<DapTrack> trackList, List<DapPlaylist> playlists, String rootPath, String[] allPaths);
	
	protected abstract List<AlbumArtInfo> getArtworkList();

	/**
	 * progress gets values in 0–100 with consecutive repeats suppressed; finish is called exactly
	 * once on every path through run.
	 */
	public static interface Callback {
		
		public static enum RESULT { 
			RESULT_OK, 
			RESULT_NG, 
			RESULT_CANCEL,
            /**
             * Produced only by the downgrade in run after an otherwise successful output.
             */
            RESULT_OK_BUT_DB_OLD,
		}
		
		void progress(int progress, boolean isJpNaviMode);
		
		void finish(RESULT result, boolean isJpNaviMode);
	}
	
}

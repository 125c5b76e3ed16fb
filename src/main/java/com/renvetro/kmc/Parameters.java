package com.renvetro.kmc;

/**
 * parameters defines <br>
 */
public class Parameters {

	/* BASE package parameter */
	private static final String BASE = "com.renvetro.kmc.";

	/* return activity information : MAIN ACTIVITY(non switch) */
	public static final int MAIN_ACTIVITY = 0;
	/* return activity information : ANALYZING ACTIVITY(non switch) */
	public static final int ANALYZING_ACTIVITY = 1;
	/* return activity information : PLAYING ACTIVITY(non switch) */
	public static final int PLAYING_ACTIVITY = 2;
	/* return activity information : PLAYING LIST ACTIVITY(non switch) */
	public static final int PLAYING_LIST_ACTIVITY = 3;
	/*  return activity information : PLAYLIST ORDER ACTIVITY(non switch) */
	public static final int PLAYLIST_ORDER_ACTIVITY = 4;
	/* return activity information : PREFERENCE ACTIVITY(non switch) */
	public static final int PREFERENCE_ACTIVITY = 5;
	/* return activity information : VIDEO LIST ACTIVITY(non switch) */
	public static final int VIDEO_LIST_ACTIVITY = 6;
	/* return activity information : VIDEO PLAYBACK ACTIVITY(non switch) */
	public static final int VIDEO_PLAYBACK_ACTIVITY = 7;
	/* return activity information : VIDEO PLAYLIST ORDER ACTIVITY(non switch) */
	public static final int VIDEO_PLAYLIST_ORDER_ACTIVITY = 8;
	/* return activity information : NO ACTIVITY(non switch) */
	public static final int NO_ACTIVITY = 100;

	/* return activity message */
	public static final String RETURN_ACVITIVY = BASE + "SOURCE_ACVITIVY";

	/* return activity parameter */
	public static final String RETURN_PARAMETER = BASE + "RETURN_PARAMETER";

	/* KMC parameter PLAYER_OPTION */
	public static final String PLAYER_OPTION = "PLAYER_OPTION";
	/**
	 * -1 lies outside the option values 0 to 4, so it marks no option without clashing with
	 * PLAYER_OPTION_NORMAL.
	 */
	public static final int PLAYER_OPTION_INVALID = -1;
	public static final int PLAYER_OPTION_NORMAL  = 0;
	public static final int PLAYER_OPTION_FORCE_START  = 1;
	public static final int PLAYER_OPTION_FORCE_STOP  = 2;
	public static final int PLAYER_OPTION_RESUME  = 3;
	/**
	 * Options travel as plain ints under the PLAYER_OPTION key and are compared by value, so a new
	 * option needs a number not used above.
	 */
	public static final int PLAYER_OPTION_RESUME_PLAY  = 4;

    /* KMC parameter SONG_IDS */
    public static final String PLAYER_PARAM_SONG_ID_LIST = "PLAYER_PARAM_SONG_ID_LIST";
    /* KMC parameter SELECTED_INDEX */
    public static final String PLAYER_PARAM_SELECTED_INDEX = "PLAYER_PARAM_SELECTED_INDEX";
    /* KMC parameter TIMECODE */
    public static final String PLAYER_PARAM_TIMECODE = "PLAYER_PARAM_TIMECODE";
    /* KMC parameter SHUFFLE_TIME */
    public static final String PLAYER_PARAM_SHUFFLE_TIME = "PLAYER_PARAM_SHUFFLE_TIME";
    /* KMC parameter SONG_ID */
    public static final String PLAYER_PARAM_SONG_ID = "PLAYER_PARAM_SONG_ID";
    /* KMC parameter PLAYLIST_ID */
    public static final String PLAYER_PARAM_PLAYLIST_ID = "PLAYER_PARAM_PLAYLIST_ID";
    /* KMC parameter SABI_MODE */
    public static final String PLAYER_PARAM_SABI_MADE = "PLAYER_PARAM_SABI_MODE";
    /* KMC parameter FORCE_PLAY */
    public static final String PLAYER_PARAM_FORCE_PLAY = "PLAYER_PARAM_FORCE_PLAY";
	
	/* KMC parameter PLAYLIST_ORDER_OPTION_PID */
	public static final String PLAYLIST_ORDER_OPTION_PID = "PLAYLIST_ORDER_OPTION_PID";
	
	/* Parameter of Analyze : ANALYZE OPTION */
	public static final String ANALYZE_OPTION = "ANALYZE_OPTION";
	
	/* Parameter of Analyze : ANALYZE FILE PATH */
	public static final String ANALYZE_FILE_PATH_PARAM = "ANALYZE_FILE_PATH_PARAM";
	/**
	 * Extra key next to ANALYZE_FILE_PATH_PARAM; like the other plain extra keys here it has no
	 * BASE prefix.
	 */
	public static final String ANALYZE_SONGID_PARAM = "ANALYZE_SONGID_PARAM";
	
	/* Parameter of Analyze : ANALYZE FILE NUM */
	public static final String ANALYZE_FILE_NUM_PARAM = "ANALYZE_FILE_NUM_PARAM";
	
	/* Parameter of Analyze : ANALYZE FINISH FILE MESSAGE */
	public static final String ANALYZE_FINISH_FILE_MSG = BASE + "ANALYZE_FINISH_FILE_MSG";
	/* Parameter of Analyze : ANALYZE START FILE MESSAGE */
	public static final String ANALYZE_START_FILE_MSG = BASE + "ANALYZE_START_FILE_MSG";
	/* Parameter of Analyze : ANALYZE FINISH MESSAGE */
	public static final String ANALYZE_FINISH_MSG = BASE + "ANALYZE_FINISH_MSG";
	/* Parameter of Analyze : ANALYZE START MESSAGE */
	public static final String ANALYZE_START_MSG = BASE + "ANALYZE_START_MSG";
	/* Parameter of Analyze : ANALYZE CANCEL PARAM */
	public static final String ANALYZE_CANCEL_PARAM = "ANALYZE_CANCEL_PARAM";

	/* Parameter of search result */
	public static final String SEARCH_RESULT = "SEARCH_RESULT";

	/* INFO UPDATE request message */
	public static final String INFO_UPDATE_REQUEST_MSG = BASE + "INFO_UPDATE_REQUEST_MSG";
	
	/* DAP OUTPUT MESSAGES */
	public static final String DAP_MSG_FINISHED = "DAP_OUTPUT_FINISHED";

	/**
	 * Extra key that goes with DAP_MSG_FINISHED; neither carries the BASE prefix.
	 */
	public static final String DAP_PRM_FINISH_RESULT = "DAP_PRM_FINISH_RESULT";
	
	public static final String SHORTNAME_APP_PARAM_PATHS = "SHORTNAME_APP_PARAM_PATHS";
	
	/**
	 * Keys for saved browsing and playback state. Each value equals its constant name, and
	 * anything stored under a key is found again only while that string stays unchanged.
	 */
	public static final String STORED_STATUS_DATA_SOURCE = "STORED_STATUS_DATA_SOURCE";
	public static final String STORED_STATUS_SUMMARY_MOOD_ID = "STORED_STATUS_SUMMARY_MOOD_ID";
	public static final String STORED_STATUS_DETAIL_MOOD_ID = "STORED_STATUS_DETAIL_MOOD_ID";
	public static final String STORED_STATUS_ARTIST_KEY = "STORED_STATUS_ARTIST_KEY";
	public static final String STORED_STATUS_ALBUM_KEY = "STORED_STATUS_ALBUM_KEY";
	public static final String STORED_STATUS_SONG_INDEX = "STORED_STATUS_SONG_INDEX";
	public static final String STORED_STATUS_LIST_POSITION = "STORED_STATUS_LIST_POSITION";
	public static final String STORED_STATUS_DISPLAY_POSITION = "STORED_STATUS_DISPLAY_POSITION";
	public static final String STORED_STATUS_DISPLAY_LEVEL = "STORED_STATUS_DISPLAY_LEVEL";
	public static final String STORED_STATUS_PLAY_STATUS = "STORED_STATUS_PLAY_STATUS";
	public static final String STORED_STATUS_TIMECODE = "STORED_STATUS_TIMECODE";
	public static final String STORED_STATUS_PLAYLIST_KEY = "STORED_STATUS_PLAYLIST_KEY";
	public static final String STORED_STATUS_GENRE_KEY = "STORED_STATUS_GENRE_KEY";
	public static final String STORED_STATUS_SEARCH_KEYWORD = "STORED_STATUS_SEARCH_KEYWORD";

	//Parameter of Playing service;
	//PlayingSongMsg
	public static final String PLAYING_SONG_MSG_START       = "PLAYING_SONG_MSG_START";
	/**
	 * These message names carry no BASE prefix, unlike the ANALYZE message names and
	 * INFO_UPDATE_REQUEST_MSG, so they are not namespaced by the package.
	 */
	public static final String PLAYING_SONG_MSG_FINISH      = "PLAYING_SONG_MSG_FINISH";
	public static final String PLAYING_SONG_MSG_FINISH_FILE = "PLAYING_SONG_MSG_FINISH_FILE";
	public static final String PLAYING_SONG_MSG_FINISH_SEEK = "PLAYING_SONG_MSG_FINISH_SEEK";
	public static final String PLAYING_SONG_MSG_CHANGE_STATUS = "PLAYING_SONG_MSG_CHANGE_STATUS";
	public static final String PLAYING_SONG_MSG_START_FILE  = "PLAYING_SONG_MSG_START_FILE";
	public static final String PLAYING_SONG_MSG_CHANGE_IDS  = "PLAYING_SONG_MSG_CHANGE_IDS";
	//PlayingSongParam
	public static final String PLAYING_SONG_PARAM_SONG_ID   = "PLAYING_SONG_PARAM_SONG_ID";
	/**
	 * Extra keys that go with the PLAYING_SONG_MSG names above; sender and receiver must use these
	 * constants, not their own literals.
	 */
	public static final String PLAYING_SONG_PARAM_ERROR     = "PLAYING_SONG_PARAM_ERROR";
	public static final String PLAYING_SONG_PARAM_PLAY_STATUS = "PLAYING_SONG_PARAM_PLAY_STATUS";
	public static final String PLAYING_SONG_PARAM_IS_RESUME = "PLAYING_SONG_PARAM_IS_RESUME";
	//IS FROM WIDGET
	public static final String IS_FROM_WIDGET				= BASE + "IS_FROM_WIDGET";
	//Media scanner finished message
	public static final String MEDIA_SCANNER_FINISHED = BASE + "MEDIA_SCANNER_FINISHED_MSG";
	//AudioFocus
	public static final String AUDIOFOCUS_REQUEST_MSG = BASE + "AUDIOFOCUS_REQUEST_MSG";
	/**
	 * Extra key for AUDIOFOCUS_REQUEST_MSG; the message is BASE-prefixed but this key is not.
	 */
	public static final String AUDIOFOCUS_PARAM = "AUDIOFOCUS_PARAM";
}

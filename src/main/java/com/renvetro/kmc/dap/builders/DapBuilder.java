/*
 * Turns lists of tracks, playlists, video playlists and album art into the sections of a DAP
 * database, and keeps each section in a field for the getters to hand out. The public build first
 * runs prepare. Prepare fills thirteen string tables plus one for video playlists, makes a sorted
 * copy of the tracks with eight index orderings over it, and sorts copies of the playlists and
 * album art. The private build then feeds these into the per-section builders in a fixed order,
 * because later sections read counts from earlier ones and the TOC step chains values through
 * three builders. Progress goes to an optional callback as steps 1 to 30, and cancellation is
 * polled between steps.
 */
package com.renvetro.kmc.dap.builders;

import com.renvetro.kmc.dap.AlbumArtInfo;
import com.renvetro.kmc.dap.DapPlaylist;
import com.renvetro.kmc.dap.DapTrack;
import com.renvetro.kmc.dap.DapVideoExPlaylist;
import com.renvetro.kmc.dap.primitives.ALBUM_ART_INFO;
import com.renvetro.kmc.dap.tools.SerializableListAdapter;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.ListBuilder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * DAPのDBを作成する際にデータを作るクラス。
 */
public class DapBuilder {
    /**
     * These constants index _stringTables and the parallel getter, count, case, encoding and
     * placeholder arrays in prepareStringTable. They run from 0 to 12 with no gaps, and table i is
     * also reported as progress step i + 1.
     */
    public static final int STRING_TABLE_TITLE = 0;
    public static final int STRING_TABLE_GENRE = 1;
    public static final int STRING_TABLE_ARTIST = 2;
    public static final int STRING_TABLE_ALBUM = 3;
    public static final int STRING_TABLE_ART = 4;
    public static final int STRING_TABLE_SHORT_FOLDER = 5;
    public static final int STRING_TABLE_SHORT_FILE = 6;
    public static final int STRING_TABLE_FOLDER = 7;
    public static final int STRING_TABLE_FILE = 8;
    public static final int STRING_TABLE_PLAYLIST = 9;
    public static final int STRING_TABLE_EXPLAYLIST_1 = 10;
    public static final int STRING_TABLE_EXPLAYLIST_2 = 11;
    public static final int STRNIG_TABLE_EXPLAYLIST_3 = 12;
    /**
     * Number of string tables. It sizes _stringTables and is the base of the later progress steps,
     * so prepare reports steps 14 to 18 and build reports steps 19 to 29.
     */
    public static final int STRING_TABLE_NUM = 13;

    /**
     * 進捗通知用のコールバック。
     */
    public interface Callback
    {
        /**
         * @param step 進捗
         * @param count 合計
         */
        void notifyProgress(int step, int count);
    }

    /**
     * Total progress steps: 13 string tables, 5 preparation steps, 11 build steps and a final call
     * that reports 30 of 30. Adding a step means keeping this value and the hard-coded offsets in
     * line.
     */
    private static final int NUM_PROCESSES = 30;

    /**
     * One table per STRING_TABLE_* constant, filled by prepareStringTable. Every comparator below
     * reads these tables, so no sort may run before they are filled.
     */
    private DapStringTable[] _stringTables = new DapStringTable[STRING_TABLE_NUM];
    /**
     * A separate table for video playlist names and track strings, built by
     * prepareStringTableForVPList and read only by buildExVideoPlaylist.
     */
    private DapStringTable _exVideoPlaylistStringTable = null;
    /**
     * Copy of the caller's tracks, sorted by album, track number and title. Every Integer in the
     * *SortedIdList fields is a position in this list.
     */
    private List<DapTrack> _sortedTrackList = null;

    /**
     * Orders tracks by where their album names sit in the album string table rather than by
     * comparing the strings, so the result follows that table's own order.
     */
    private final Comparator<DapTrack> _albumComparator = new Comparator<DapTrack>()
    {
        @Override
        public int compare(DapTrack arg0, DapTrack arg1)
        {
            int index0 = _stringTables[STRING_TABLE_ALBUM].GetIndex(arg0.getAlbumName());
            int index1 = _stringTables[STRING_TABLE_ALBUM].GetIndex(arg1.getAlbumName());
            return index0 - index1;
        }
    };
    /**
     * Orders by album track number; tracks numbered 3 and 7 give 3 - 7 = -4, which puts the first
     * ahead.
     */
    private final Comparator<DapTrack> _trackNoComparator = new Comparator<DapTrack>()
    {
        @Override
        public int compare(DapTrack arg0, DapTrack arg1)
        {
            int index0 = arg0.getAlbumTrack();
            int index1 = arg1.getAlbumTrack();
            return index0 - index1;
        }
    };
    /**
     * Orders by the position of the track name in the title table; this is the last tiebreaker
     * when sorting _sortedTrackList.
     */
    private final Comparator<DapTrack> _trackNameComparator = new Comparator<DapTrack>()
    {
        @Override
        public int compare(DapTrack arg0, DapTrack arg1)
        {
            int index0 = _stringTables[STRING_TABLE_TITLE].GetIndex(arg0.getTrackName());
            int index1 = _stringTables[STRING_TABLE_TITLE].GetIndex(arg1.getTrackName());
            return index0 - index1;
        }
    };

    /**
     * Each of these eight lists holds the numbers 0 to n-1, where n is the track count, sorted by
     * its own chain of the Integer comparators below.
     */
    private List<Integer> _trackSortedIdList = null;
    private List<Integer> _genre1SortedIdList = null;
    private List<Integer> _genre2SortedIdList = null;
    private List<Integer> _artist1SortedIdList = null;
    private List<Integer> _artist2SortedIdList = null;
    private List<Integer> _album1SortedIdList = null;
    private List<Integer> _album2SortedIdList = null;
    private List<Integer> _album3SortedIdList = null;
    /**
     * The Integer comparators take positions in _sortedTrackList, not in the caller's list, so
     * they only give meaningful results once prepareSortedTrackList has run. This one compares
     * title table positions.
     */
    private final Comparator<Integer> _titleIndexComparator = new Comparator<Integer>()
    {
        @Override
        public int compare(Integer arg0, Integer arg1)
        {
            int index0 = _stringTables[STRING_TABLE_TITLE].GetIndex(_sortedTrackList.get(arg0).getTrackName());
            int index1 = _stringTables[STRING_TABLE_TITLE].GetIndex(_sortedTrackList.get(arg1).getTrackName());
            return index0 - index1;
        }
    };
    /**
     * Compares the genre table positions of the two tracks at these sorted-list positions.
     */
    private final Comparator<Integer> _genreIndexComparator = new Comparator<Integer>()
    {
        @Override
        public int compare(Integer arg0, Integer arg1)
        {
            int index0 = _stringTables[STRING_TABLE_GENRE].GetIndex(_sortedTrackList.get(arg0).getGenreName());
            int index1 = _stringTables[STRING_TABLE_GENRE].GetIndex(_sortedTrackList.get(arg1).getGenreName());
            return index0 - index1;
        }
    };
    /**
     * Compares the album table positions of the two tracks at these sorted-list positions.
     */
    private final Comparator<Integer> _albumIndexComparator = new Comparator<Integer>()
    {
        @Override
        public int compare(Integer arg0, Integer arg1)
        {
            int index0 = _stringTables[STRING_TABLE_ALBUM].GetIndex(_sortedTrackList.get(arg0).getAlbumName());
            int index1 = _stringTables[STRING_TABLE_ALBUM].GetIndex(_sortedTrackList.get(arg1).getAlbumName());
            return index0 - index1;
        }
    };
    /**
     * Compares album track numbers directly, with no string table involved.
     */
    private final Comparator<Integer> _trackIndexComparator = new Comparator<Integer>()
    {
        @Override
        public int compare(Integer arg0, Integer arg1)
        {
            int index0 = _sortedTrackList.get(arg0).getAlbumTrack();
            int index1 = _sortedTrackList.get(arg1).getAlbumTrack();
            return index0 - index1;
        }
    };
    /**
     * Compares the artist table positions of the two tracks at these sorted-list positions.
     */
    private final Comparator<Integer> _artistIndexComparator = new Comparator<Integer>()
    {
        @Override
        public int compare(Integer arg0, Integer arg1)
        {
            int index0 = _stringTables[STRING_TABLE_ARTIST].GetIndex(_sortedTrackList.get(arg0).getArtistName());
            int index1 = _stringTables[STRING_TABLE_ARTIST].GetIndex(_sortedTrackList.get(arg1).getArtistName());
            return index0 - index1;
        }
    };

    /**
     * Orders playlists by the position of their names in the playlist string table.
     */
    private final Comparator<DapPlaylist> _playlistNameComparator = new Comparator<DapPlaylist>()
    {
        @Override
        public int compare(DapPlaylist arg0, DapPlaylist arg1)
        {
            int index0 = _stringTables[STRING_TABLE_PLAYLIST].GetIndex(arg0.getName());
            int index1 = _stringTables[STRING_TABLE_PLAYLIST].GetIndex(arg1.getName());
            return index0 - index1;
        }
    };

    /**
     * Holds a copy of the playlists sorted by name. The two ex playlist fields hold the caller's
     * lists exactly as given.
     */
    private List<DapPlaylist> _sortedPlaylists = null;
    private List<List<DapPlaylist>> _sortedExPlaylists = null;
    private List<DapVideoExPlaylist> _sortedExVideoPlaylists = null;

    /**
     * Compares album art by the path built from directory id and id, ignoring case, as the art
     * string table does. If either path is null, the pair counts as equal.
     */
    private final Comparator<AlbumArtInfo> _albumArtPathComparator = new Comparator<AlbumArtInfo>()
    {
        @Override
        public int compare(AlbumArtInfo arg0, AlbumArtInfo arg1)
        {
            String artPathname0 = ALBUM_ART_INFO.getPathName(arg0.getDirId(), arg0.getId());
            String artPathname1 = ALBUM_ART_INFO.getPathName(arg1.getDirId(), arg1.getId());
            if (artPathname0 != null && artPathname1 != null)
                return artPathname0.compareToIgnoreCase(artPathname1);
            else
                return 0;
        }
    };

    /**
     * Copy of the caller's album art list, sorted by path.
     */
    private List<AlbumArtInfo> _sortedAlbumArtInfoList = null;

    /**
     * Output sections, each null until build reaches it. The getters return these fields as they
     * are, so a cancelled build leaves every section after the cancel point null.
     */
    private DapTrackInfo _trackInfo = null;
    private DapGenreInfo _genreInfo = null;
    private DapArtistInfo _artistInfo = null;
    private DapAlbumInfo _albumInfo = null;
    private DapAlbumArtInfo _albumArtInfo = null;
    private DapAlbumVolumeInfo _albumVolumeInfo = null;
    private DapTrackInfo2 _trackInfo2 = null;
    private DapBrowsingExtInfo _browsingExtInfo = null;
    private DapPlaylistInfo _playlistInfo = null;
    private SerializableListAdapter<DapExPlaylistInfo> _exPlaylistAdapter = null;
    private DapExVideoPlaylistInfo _exVideoPlaylistInfo = null;
    private DapHeaderInfo _headerInfo = null;
    private DapTocInfo _tocInfo = null;
    private DapBrowsingExtTocInfo _browsingExtTocInfo = null;
    private DapExPlaylistHeaderInfo _exPlaylistHeaderInfo = null;

    /**
     * Passed unchanged to the header section.
     */
    private final long _dbVersion;
    private final int _dbDataFlag;
    private final boolean _existSabi;

    /**
     * コンストラクタ。
     * @param dbVersion DAPのDBバージョン。
     * @param dbDataFlag DAPのDB情報で使用するdb_data_flag。
     * @param existSabi DAPのDB情報で使用するexist_sabi。
     */
    public DapBuilder(long dbVersion, int dbDataFlag, boolean existSabi)
    {
        _dbVersion = dbVersion;
        _dbDataFlag = dbDataFlag;
        _existSabi = existSabi;
    }

    /**
     * DBの構築を行う。
     * @param rootPath ルートとなる相対パス。
     * @param trackList トラックリスト。(本メソッド中でコピーして参照する。)
     * @param playlists デフォルトプレイリスト。
     * @param exPlaylists 拡張プレイリスト(リスト群)。
     * @param exVideoPlaylists 動画の拡張プレイリスト。
     * @param albumArtList アルバムアート情報のリスト。
     * @param callback 呼び出し元のコールバック。進捗を通知する。
     * @param unknownNames アーティスト・アルバム・ジャンルの「Unknown」または「未設定」を設定する配列。
     * @return 成功の場合true。エラーの場合false。
     */
    public boolean build(String rootPath, List<DapTrack> trackList, List<DapPlaylist> playlists, List<List<DapPlaylist>> exPlaylists, List<DapVideoExPlaylist> exVideoPlaylists, List<AlbumArtInfo> albumArtList, Callback callback,  String[] unknownNames)

    {
        // Any null argument fails at once without touching the callback. The callback itself may
        // be null, because notifyProgress checks for that. unknownNames must hold at least three
        // entries, and prepareStringTable reads them as the genre, artist and album placeholders.
        if(rootPath == null || trackList == null || playlists == null || exPlaylists == null || exVideoPlaylists == null || albumArtList == null || unknownNames == null) return false;

        // prepare fills every field that the private build reads, so it must finish first. A false
        // result from it can only mean cancellation, because none of its steps returns false
        // otherwise.
        if(prepare(trackList, playlists, exPlaylists, exVideoPlaylists, albumArtList, callback, unknownNames) == false) return false;

        // Delegates to the private two-argument overload, which builds the sections from the
        // prepared fields.
        return build(rootPath, callback);
    }

    /**
     * Runs the preparation steps in dependency order. The string tables come before any sort
     * because every comparator reads them, and the sorted track list comes before the index lists,
     * which point into it. Steps 1 to 13 are reported inside prepareStringTable and steps 14 to 18
     * here.
     */
    private boolean prepare(List<DapTrack> trackList, List<DapPlaylist> playlists, List<List<DapPlaylist>> exPlaylists, List<DapVideoExPlaylist> exVideoPlaylists,  List<AlbumArtInfo> albumArtList, Callback callback, String[] unknownNames)
    {
        if(prepareStringTable(trackList, playlists, exPlaylists, albumArtList, callback, unknownNames) == false) return false;;
        if(isCanceled()) return false;

        // The video playlist table reports no progress step of its own.
        if(prepareStringTableForVPList(exVideoPlaylists) == false) return false;

        prepareSortedTrackList(trackList);
        if(isCanceled()) return false;
        notifyProgress(callback, STRING_TABLE_NUM + 1, NUM_PROCESSES);

        // The caller's list is used only for its size, which equals the size of the copy made just
        // before.
        prepareSortedTrackIndexLists(trackList);
        if(isCanceled()) return false;
        notifyProgress(callback, STRING_TABLE_NUM + 2, NUM_PROCESSES);

        prepareSortedPlaylists(playlists);
        if(isCanceled()) return false;
        notifyProgress(callback, STRING_TABLE_NUM + 3, NUM_PROCESSES);

        prepareSortedExPlaylists(exPlaylists, exVideoPlaylists);
        if(isCanceled()) return false;
        notifyProgress(callback, STRING_TABLE_NUM + 4, NUM_PROCESSES);

        prepareSortedAlbumArtInformations(albumArtList);
        if(isCanceled()) return false;
        notifyProgress(callback, STRING_TABLE_NUM + 5, NUM_PROCESSES);

        return true;
    }

    /**
     * Calls the static CancelableThread.canceled(). Cancellation takes effect only at the points
     * where this is called, not in the middle of a section build.
     */
    private boolean isCanceled()
    {
        return CancelableThread.canceled();
    }

    /**
     * Builds the thirteen tables from parallel arrays indexed by the STRING_TABLE_* constants: a
     * name getter, a count, a case flag, an encoding flag and a placeholder name. Reordering one
     * of these arrays without the others would mix up the tables.
     */
    private boolean prepareStringTable(final List<DapTrack> trackList, final List<DapPlaylist> playlists, final List<List<DapPlaylist>> exPlaylists, final List<AlbumArtInfo> albumArtList, Callback callback, String[] unknownNames)
    {
        // Each getter returns the n-th name from one source list. The art getter builds a path
        // from directory id and id instead of reading a stored name.
        IGetName[] nameGetters = new IGetName[] {
                new IGetName()
                {   // タイトル
                    public String getName(int n)
                    {
                        return trackList.get(n).getTrackName();
                    }
                },
                new IGetName()
                {   // ジャンル
                    public String getName(int n)
                    {
                        return trackList.get(n).getGenreName();
                    }
                },
                new IGetName()
                {   // アーティスト
                    public String getName(int n)
                    {
                        return trackList.get(n).getArtistName();
                    }
                },
                new IGetName()
                {   // アルバム
                    public String getName(int n)
                    {
                        return trackList.get(n).getAlbumName();
                    }
                },
                new IGetName()
                {   // アルバムアート(jpgパス)
                    public String getName(int n)
                    {
                        AlbumArtInfo albumaArtInfo = albumArtList.get(n);
                        return ALBUM_ART_INFO.getPathName(
                                albumaArtInfo.getDirId(),
                                albumaArtInfo.getId());
                    }
                },
                new IGetName()
                {   // 短縮フォルダ名
                    public String getName(int n)
                    {
                        return trackList.get(n).getShortFolderName();
                    }
                },
                new IGetName()
                {   // 短縮ファイル名
                    public String getName(int n)
                    {
                        return trackList.get(n).getShortFileName();
                    }
                },
                new IGetName()
                {   // フォルダ名
                    public String getName(int n)
                    {
                        return trackList.get(n).getFolderName();
                    }
                },
                new IGetName()
                {   // ファイル名
                    public String getName(int n)
                    {
                        return trackList.get(n).getFileName();
                    }
                },
                new IGetName()
                {   // デフォルトプレイリスト名
                    public String getName(int n)
                    {
                        return playlists.get(n).getName();
                    }
                },
                new IGetName()
                {   // 拡張プレイリスト名
                    public String getName(int n)
                    {
                        // A group getter is called only when its count below is nonzero, so a
                        // missing group never reaches exPlaylists.get.
                        return exPlaylists.get(0).get(n).getName();
                    }
                },
                new IGetName()
                {   // 拡張プレイリスト名
                    public String getName(int n)
                    {
                        return exPlaylists.get(1).get(n).getName();
                    }
                },
                new IGetName()
                {   // 拡張プレイリスト名
                    public String getName(int n)
                    {
                        return exPlaylists.get(2).get(n).getName();
                    }
                }
        };

        // The art path, short folder, short file, folder and file tables ignore case, while the
        // title, genre, artist, album and playlist tables keep it.
        boolean[] ignoreCases = new boolean[] {
                false,
                false,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                false,
                false,
                false,
                false,
        };

        final int trackNum = trackList.size();
        // The number of names taken for each table. With two ex playlist groups of sizes 4 and 6,
        // the last three entries are 4, 6 and 0, so the third group's getter is never called.
        int[] nameCounts = new int[] {
                trackNum,
                trackNum,
                trackNum,
                trackNum,
                albumArtList.size(),
                trackNum,
                trackNum,
                trackNum,
                trackNum,
                playlists.size(),
                (exPlaylists.size() == 0 ? 0 : exPlaylists.get(0).size()),
                (exPlaylists.size() <= 1 ? 0 : exPlaylists.get(1).size()),
                (exPlaylists.size() <= 2 ? 0 : exPlaylists.get(2).size()),
        };

        // The short folder and short file tables are the only two not built as UTF-16.
        boolean[] isUTF16 = new boolean[] {
                true,
                true,
                true,
                true,
                true,
                false,
                false,
                true,
                true,
                true,
                true,
                true,
                true,
        };


        // Only genre, artist and album take a placeholder, from unknownNames[0], [1] and [2] in
        // that order. A placeholder selects DapStringWithUnknownTableBuilder for those three
        // tables, and the rest use the plain builder.
        String[] unknownNameTable = new String[] {
                null,
                unknownNames[0],
                unknownNames[1],
                unknownNames[2],
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
        };

        // Cancellation is checked before each table, so a cancel leaves the later entries of
        // _stringTables unchanged.
        for (int i=0; i<_stringTables.length; ++i)
        {
            if(isCanceled()) return false;
            _stringTables[i] = prepareStringTable(nameGetters[i], nameCounts[i], ignoreCases[i], isUTF16[i],unknownNameTable[i]);
            notifyProgress(callback, i + 1, NUM_PROCESSES);

        }
        return true;
    }

    /**
     * Adds count names from the getter in index order and returns the committed table. A non-null
     * unknownName switches to the builder subclass that also takes that name.
     */
    private DapStringTable prepareStringTable(IGetName nameGetter, int count, boolean ignoreCase, boolean isUTF16, String unknownName)
    {
        DapStringTableBuilder b;

        if (unknownName == null)
        {
            b = new DapStringTableBuilder(ignoreCase, isUTF16);
        }
        else
        {
            b = new DapStringWithUnknownTableBuilder(ignoreCase, isUTF16, unknownName);
        }
        for (int i = 0; i < count; ++i)
        {
            b.Add(nameGetter.getName(i));
        }
        return b.Commit();
    }

    /**
     * Puts every video playlist name, and each track's title, folder name and file name, into one
     * shared table. Returns false only on cancellation, which is checked once per track.
     */
    private boolean prepareStringTableForVPList(List<DapVideoExPlaylist> exVPLists)
    {
        DapStringTableBuilder b = new DapStringTableBuilder(/*ignoreCase*/false, /*UTF16*/true);

        for (DapVideoExPlaylist exPList : exVPLists)
        {
            // A list with no name or no tracks is left out entirely, including all of its tracks.
            if (exPList.Name == null || exPList.Tracks == null) continue;


            // リスト名、続いて各トラックのタイトル→フォルダ名→ファイル名の順に登録する
            b.Add(exPList.Name);

            for(DapVideoExPlaylist.DapVideoTrack track : exPList.Tracks)
            {
                if(isCanceled()) return false;

                // A track missing any of its three strings is left out, so the table never holds a
                // partial set for one track.
                if (track.Title == null || track.FolderName == null || track.FileName == null) continue;

                b.Add(track.Title);
                b.Add(track.FolderName);
                b.Add(track.FileName);
            }
        }
        _exVideoPlaylistStringTable = b.Commit();

        return true;
    }

    /**
     * Sort keys are album table position, then album track number, then title table position,
     * passed to MultiComparator in that order.
     */
    private void prepareSortedTrackList(List<DapTrack> trackList)
    {
        // トラックリストをコピー
        _sortedTrackList = ListBuilder.createList(trackList);

        // トラックリストをソート
        List<Comparator<DapTrack>> comparators = ListBuilder.createList();
        comparators.add(_albumComparator);
        comparators.add(_trackNoComparator);
        comparators.add(_trackNameComparator);
        Collections.sort(_sortedTrackList, new MultiComparator<DapTrack>(comparators));
    }

    /**
     * Builds the identity list 0..n-1 once and sorts a fresh copy of it for each ordering. Each
     * comparator resolves an index through _sortedTrackList, so the entries are positions in the
     * sorted copy.
     */
    private void prepareSortedTrackIndexLists(List<DapTrack> trackList)
    {
        List<Integer> indexList = ListBuilder.createList();
        for (int i = 0, max = trackList.size(); i < max; ++i)
        {
            indexList.add(i);
        }

        // インデックスリストを各方式でソート
        _trackSortedIdList = ListBuilder.createList(indexList);
        // Title order alone; the track section reads this list.
        Collections.sort(_trackSortedIdList, _titleIndexComparator);

        // A single comparator list is reused for every ordering. It must be cleared after each
        // sort, or the earlier keys would lead the next chain.
        List<Comparator<Integer>> comparators = ListBuilder.createList();
        // Sorted by genre, then album, track number and title.
        _genre1SortedIdList = ListBuilder.createList(indexList);
        comparators.add(_genreIndexComparator);
        comparators.add(_albumIndexComparator);
        comparators.add(_trackIndexComparator);
        comparators.add(_titleIndexComparator);
        Collections.sort(_genre1SortedIdList, new MultiComparator<Integer>(comparators));
        comparators.clear();

        // Same keys as the first genre order, with artist inserted after genre.
        _genre2SortedIdList = ListBuilder.createList(indexList);
        comparators.add(_genreIndexComparator);
        comparators.add(_artistIndexComparator);
        comparators.add(_albumIndexComparator);
        comparators.add(_trackIndexComparator);
        comparators.add(_titleIndexComparator);
        Collections.sort(_genre2SortedIdList, new MultiComparator<Integer>(comparators));
        comparators.clear();

        // Sorted by artist, then album, track number and title.
        _artist1SortedIdList = ListBuilder.createList(indexList);
        comparators.add(_artistIndexComparator);
        comparators.add(_albumIndexComparator);
        comparators.add(_trackIndexComparator);
        comparators.add(_titleIndexComparator);
        Collections.sort(_artist1SortedIdList, new MultiComparator<Integer>(comparators));
        comparators.clear();

        // Sorted by artist, then genre, album, track number and title.
        _artist2SortedIdList = ListBuilder.createList(indexList);
        comparators.add(_artistIndexComparator);
        comparators.add(_genreIndexComparator);
        comparators.add(_albumIndexComparator);
        comparators.add(_trackIndexComparator);
        comparators.add(_titleIndexComparator);
        Collections.sort(_artist2SortedIdList, new MultiComparator<Integer>(comparators));
        comparators.clear();

        // Sorted by album, then track number and title.
        _album1SortedIdList = ListBuilder.createList(indexList);
        comparators.add(_albumIndexComparator);
        comparators.add(_trackIndexComparator);
        comparators.add(_titleIndexComparator);
        Collections.sort(_album1SortedIdList, new MultiComparator<Integer>(comparators));
        comparators.clear();

        // Sorted by album, then genre, track number and title.
        _album2SortedIdList = ListBuilder.createList(indexList);
        comparators.add(_albumIndexComparator);
        comparators.add(_genreIndexComparator);
        comparators.add(_trackIndexComparator);
        comparators.add(_titleIndexComparator);
        Collections.sort(_album2SortedIdList, new MultiComparator<Integer>(comparators));
        comparators.clear();

        // Sorted by album, then artist, track number and title.
        _album3SortedIdList = ListBuilder.createList(indexList);
        comparators.add(_albumIndexComparator);
        comparators.add(_artistIndexComparator);
        comparators.add(_trackIndexComparator);
        comparators.add(_titleIndexComparator);
        Collections.sort(_album3SortedIdList, new MultiComparator<Integer>(comparators));
    }

    /**
     * Sorts a copy, which leaves the caller's playlist list in its original order.
     */
    private void prepareSortedPlaylists(List<DapPlaylist> playlists)
    {
        // プレイリストリストをコピー
        _sortedPlaylists = ListBuilder.createList(playlists);

        // プレイリストリストをソート
        Collections.sort(_sortedPlaylists, _playlistNameComparator);
    }

    /**
     * Stores the caller's group list and video playlist list themselves. The ex playlist sections
     * therefore keep the caller's order and see any later changes the caller makes to those lists.
     */
    private void prepareSortedExPlaylists(List<List<DapPlaylist>> exPlaylists, List<DapVideoExPlaylist> exVideplaylists)
    {
        _sortedExPlaylists = exPlaylists;
        _sortedExVideoPlaylists = exVideplaylists;
    }

    /**
     * Sorts a copy by album art path; buildAlbumArtInfo reads it together with the art string
     * table.
     */
    private void prepareSortedAlbumArtInformations(List<AlbumArtInfo> albumArtList)
    {
        // アルバムアート情報をコピー
        _sortedAlbumArtInfoList = ListBuilder.createList(albumArtList);

        // ソート
        Collections.sort(_sortedAlbumArtInfoList, _albumArtPathComparator);
    }

    /**
     * Builds the sections in turn. Album volume needs the album count and the header needs six
     * counts, so both come after their sources, and the TOC step reads nearly every section, so it
     * must run last. Progress is reported after each step as 19 to 29, then 30.
     */
    private boolean build(String rootPath, Callback callback)
    {
        buildTrackInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 6, NUM_PROCESSES);
        buildGenreInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 7, NUM_PROCESSES);
        buildArtistInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 8, NUM_PROCESSES);
        buildAlbumInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 9, NUM_PROCESSES);
        buildPlaylistInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 10, NUM_PROCESSES);
        buildAlbumArtInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 11, NUM_PROCESSES);
        buildAlbumVolumeInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 12, NUM_PROCESSES);
        buildTrackInfo2();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 13, NUM_PROCESSES);
        buildBrowsingExtInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 14, NUM_PROCESSES);
        buildExPlaylist();
        if(isCanceled()) return false;

        // Shares step 27 with the ex playlist section, because no progress call sits between the
        // two.
        buildExVideoPlaylist();
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 15, NUM_PROCESSES);
        buildHeaderInfo(rootPath);
        if(isCanceled()) return false;

        notifyProgress(callback, STRING_TABLE_NUM + 16, NUM_PROCESSES);
        buildTocInfo();
        if(isCanceled()) return false;

        notifyProgress(callback, NUM_PROCESSES, NUM_PROCESSES);

        return true;
    }

    /**
     * A null callback is allowed and simply receives nothing.
     */
    private void notifyProgress(Callback callback, int step, int count)
    {
        if (callback != null)
        {
            callback.notifyProgress(step, count);
        }
    }

    /**
     * Receives the whole array of thirteen tables, not one table, along with the title-sorted
     * index list.
     */
    private void buildTrackInfo()
    {
        _trackInfo = new DapTrackInfo();
        _trackInfo.build(_sortedTrackList, _stringTables, _trackSortedIdList);
    }

    private void buildGenreInfo()
    {
        _genreInfo = new DapGenreInfo();
        // Reads the genre table and both genre orderings.
        _genreInfo.build(_sortedTrackList, _genre1SortedIdList, _stringTables[STRING_TABLE_GENRE], _genre1SortedIdList, _genre2SortedIdList);
    }

    private void buildArtistInfo()
    {
        _artistInfo = new DapArtistInfo();
        _artistInfo.build(_sortedTrackList, _artist1SortedIdList, _stringTables[STRING_TABLE_ARTIST], _artist1SortedIdList, _artist2SortedIdList);
    }

    private void buildAlbumInfo()
    {
        _albumInfo = new DapAlbumInfo();
        _albumInfo.build(_sortedTrackList, _album1SortedIdList, _stringTables[STRING_TABLE_ALBUM], _album1SortedIdList, _album2SortedIdList, _album3SortedIdList);
    }

    private void buildAlbumArtInfo()
    {
        _albumArtInfo = new DapAlbumArtInfo();
        _albumArtInfo.build(_sortedAlbumArtInfoList, _stringTables[STRING_TABLE_ART]);
    }

    /**
     * Must run after buildAlbumInfo, because it reads that section's count.
     */
    private void buildAlbumVolumeInfo()
    {
        _albumVolumeInfo = new DapAlbumVolumeInfo();
        _albumVolumeInfo.build(_albumInfo.GetCount());
    }

    private void buildTrackInfo2()
    {
        _trackInfo2 = new DapTrackInfo2();
        _trackInfo2.build(_sortedTrackList);
    }

    private void buildBrowsingExtInfo()
    {
        _browsingExtInfo = new DapBrowsingExtInfo();
        // Reads the full table array and three of the index orderings.
        _browsingExtInfo.build(_sortedTrackList, _genre2SortedIdList, _genre1SortedIdList, _artist1SortedIdList, _genre2SortedIdList, _stringTables);
    }

    private void buildPlaylistInfo()
    {
        _playlistInfo = new DapPlaylistInfo();
        _playlistInfo.build(_sortedTrackList, _sortedPlaylists, _stringTables[STRING_TABLE_PLAYLIST]);
    }

    /**
     * Builds one section per group in _sortedExPlaylists, in the caller's group order. The results
     * are wrapped in a SerializableListAdapter, whose count and list later feed buildTocInfo.
     */
    private void buildExPlaylist()
    {
        List<DapExPlaylistInfo> infoList = ListBuilder.createList();

        for (int i = 0; i < _sortedExPlaylists.size(); ++i)
        {
            List<DapPlaylist> exList = _sortedExPlaylists.get(i);

            DapExPlaylistInfo exPlayList = new DapExPlaylistInfo();

            // Group i uses table STRING_TABLE_EXPLAYLIST_1 + i, so exPlaylists may hold at most
            // three groups; a fourth would index past the thirteen tables. The third group, the
            // link table, holds mood positions rather than track ids, so it is written as given.
            exPlayList.build(exList, _stringTables[i+STRING_TABLE_EXPLAYLIST_1], i < 2 ? _sortedTrackList : null);

            infoList.add(exPlayList);
        }
        _exPlaylistAdapter = new SerializableListAdapter<DapExPlaylistInfo>(infoList);
    }

    private void buildExVideoPlaylist()
    {
        _exVideoPlaylistInfo = new DapExVideoPlaylistInfo();

        _exVideoPlaylistInfo.build(_sortedExVideoPlaylists, _exVideoPlaylistStringTable);
    }

    /**
     * Needs the track, genre, artist, album, album art and playlist sections already built,
     * because it reads their counts.
     */
    private void buildHeaderInfo(String rootPath) {
        _headerInfo = new DapHeaderInfo();
        _headerInfo.build(rootPath, _dbVersion, _dbDataFlag
                ,  _existSabi
                ,  _trackInfo.GetCount()
                ,  _genreInfo.GetCount()
                ,  _artistInfo.GetCount()
                ,  _albumInfo.GetCount()
                ,  _albumArtInfo.GetCount()
                ,  _playlistInfo.GetCount()
        );
    }

    /**
     * Builds three sections in a chain. The value returned by _tocInfo.build goes into the
     * browsing TOC build, and that build's return value goes into the ex playlist header build, so
     * their order cannot change.
     */
    private void buildTocInfo()
    {
        // The size each string table reports, in STRING_TABLE_* order.
        int[] sizeStrings = new int[_stringTables.length];
        for (int i = 0, max = sizeStrings.length; i < max; ++i)
        {
            sizeStrings[i] = _stringTables[i].GetSize();
        }

        _tocInfo = new DapTocInfo();
        long p = _tocInfo.build(
                _sortedTrackList.size(),
                _genreInfo.GetCount(),
                _artistInfo.GetCount(),
                _albumInfo.GetCount(),
                _playlistInfo.GetCount(),
                _playlistInfo.getTrackCount(),
                _albumArtInfo.GetCount(),
                _albumVolumeInfo.GetCount(),
                _trackInfo2.GetCount(),
                sizeStrings);

        // Copies every pointer out of the TOC section so that the browsing TOC build can use them.
        long[] pointersToc = new long[DapTocInfo.POINTER_NUM];
        for (int i = 0, max = pointersToc.length; i < max; ++i)
        {
            pointersToc[i] = _tocInfo.GetPointer(i);
        }

        // One count per browsing ext entry, read back from the section built earlier.
        int[] numsBrowsingExtInfo = new int[DapBrowsingExtInfo.NUM];
        for (int i = 0, max = numsBrowsingExtInfo.length; i < max; ++i)
        {
            numsBrowsingExtInfo[i] = _browsingExtInfo.GetCount(i);
        }

        _browsingExtTocInfo = new DapBrowsingExtTocInfo();
        p = _browsingExtTocInfo.build(_sortedTrackList.size(), p, pointersToc, numsBrowsingExtInfo, _exPlaylistAdapter.getCount());

        _exPlaylistHeaderInfo = new DapExPlaylistHeaderInfo();
        _exPlaylistHeaderInfo.build(_exPlaylistAdapter.getList(), _exVideoPlaylistInfo,  p);
    }

    /**
     * Null until build reaches the header step.
     */
    public DapHeaderInfo getHeaderInfo()
    {
        return _headerInfo;
    }

    /**
     * Set only in the final build step, so it stays null after any cancelled or rejected build.
     */
    public DapTocInfo getTocInfo()
    {
        return _tocInfo;
    }

    /**
     * Null until build reaches the track step.
     */
    public DapTrackInfo getTrackInfo()
    {
        return _trackInfo;
    }

    public DapGenreInfo getGenreInfo()
    {
        return _genreInfo;
    }

    public DapArtistInfo getArtistInfo()
    {
        return _artistInfo;
    }

    public DapAlbumInfo getAlbumInfo()
    {
        return _albumInfo;
    }

    public DapPlaylistInfo getPlaylistInfo()
    {
        return _playlistInfo;
    }

    public DapAlbumArtInfo getAlbumArtInfo()
    {
        return _albumArtInfo;
    }

    public DapAlbumVolumeInfo getAlbumVolumeInfo()
    {
        return _albumVolumeInfo;
    }

    public DapTrackInfo2 getTrackInfo2()
    {
        return _trackInfo2;
    }

    public DapBrowsingExtTocInfo getExtBrowseToc()
    {
        return _browsingExtTocInfo;
    }

    public DapBrowsingExtInfo getExtBrowseInfo()
    {
        return _browsingExtInfo;
    }

    /**
     * Holds one section per ex playlist group, in the caller's group order.
     */
    public SerializableListAdapter<DapExPlaylistInfo> getExtPlaylistInfo()
    {
        return _exPlaylistAdapter;
    }

    public DapExVideoPlaylistInfo getExVidePlaylistInfo()
    {
        return _exVideoPlaylistInfo;
    }

    public DapExPlaylistHeaderInfo getExPlaylistHeader()
    {
        return _exPlaylistHeaderInfo;
    }

    /**
     * Returns the sorted copy itself rather than a new list; null before build.
     */
    public List<DapTrack> getSortedTrackList()
    {
        return _sortedTrackList;
    }

    /**
     * Returns the internal array itself, so a caller's changes to it affect this builder's tables.
     * Its entries are null before build.
     */
    public DapStringTable[] getStringTables()
    {
        return _stringTables;
    }
}

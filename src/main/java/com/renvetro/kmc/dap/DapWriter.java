/*
 * Runs DAP output for every mounted storage on one thread and merges the per-writer results into
 * one outcome for the client. run builds the writer list, clears output flags and old artwork,
 * then runs each writer on each storage in turn. Writers report through _wrapCallback, which
 * rescales their progress to one 0 to 100 figure from currentIndex and totalNum, stores each
 * result in results and, on the last slot, hands the combined result to the client. A cancel sets
 * isCanceled, which ends run after the current writer.
 */
package com.renvetro.kmc.dap;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.renvetro.kmc.dap.tools.DapUtilities;
import com.renvetro.kmc.extpath.SDMountChecker;
import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.ListBuilder;

import java.util.List;
import java.util.Locale;

/** 
 * DAPライタ.
 */
public class DapWriter implements Runnable {
    
    private static final String TAG = DapWriter.class.getSimpleName();
    
    private final Context context;
    
    private final ICallback clientCallback;
    
    private final List<AbstractDapWriter> writers = ListBuilder.createList();

    /**
     * Set by _wrapCallback when a writer reports RESULT_CANCEL; run checks it after each writer.
     */
    private boolean isCanceled = false;
    
    /**
     * Zero-based index of the running storage-and-writer pair; it also indexes results.
     */
    private int currentIndex = 0;
    
    private int totalNum = 0;
    
    /**
     * One slot per storage-and-writer pair; slots for pairs that never reported stay null.
     */
    private AbstractDapWriter.Callback.RESULT[] results = null;
    
    /** 
     * DAP処理完了時のコールバック.
     */
    public interface ICallback {
        //DAP結果定義.
        public enum RESULT {
            RESULT_OK,
            RESULT_NG,
            RESULT_CANCEL,
            RESULT_OK_BUT_DB_OLD,
        }
        
        /** 
         * DAP完了を通知.
         * 
         * @param result 結果
         * @param isNavi JP-NAVI用かどうか
         */
        public void finish(final RESULT result, final boolean isNavi);
        
        /** 
         * DAP進捗率を通知.
         * 
         * @param current 進捗率（カレント値）
         * @param max 進捗率（最大値）
         * @param isNavi JP-NAVI用かどうか
         */
        public void progress(final int current, final int max, final boolean isNavi);
    }
    
    /** 
     * コンストラクタ.
     * 
     * @param context コンテキスト
     */
    public DapWriter(Context context, ICallback callback) {
        this.context = context;
        this.clientCallback = callback;
        isCanceled = false;
    }
    
    @Override
    public void run() {       
        String state = Environment.getExternalStorageState();
        // Without mounted primary storage the client gets RESULT_NG at once and no writer is
        // created.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            //sdカードが認識されていない .
            invokeFinish(ICallback.RESULT.RESULT_NG, false);
            return;
        }
        
        /*
         *アウトプット先となるストレージを全て取得
         */
        // Storageのパスを取得.
        String[] pathStorages = SDMountChecker.getAllMountedStoragePaths(context, null);
        // A null or empty storage list also ends with RESULT_NG.
        if (pathStorages == null || pathStorages.length <= 0) {
            invokeFinish(ICallback.RESULT.RESULT_NG, false);
            return;
        }

        
        //アウトプットライターを作成
        KenwoodDapWriter dapWriter = new KenwoodDapWriter(context, _wrapCallback);
        writers.add(dapWriter);
        Locale locale = Locale.getDefault();
        // Video and music writers are added only when the default locale equals Locale.JAPAN, and
        // the music writer receives the other two; e.g. 2 storages give 6 slots there and 2
        // elsewhere.
        if (Locale.JAPAN.equals(locale)) {
            VideoDapWriter videoWriter = new VideoDapWriter(context, _wrapCallback);
            writers.add(videoWriter);
            AbstractDapWriter navDapWriter = new MusicDapWriter(context, _wrapCallback, dapWriter, videoWriter);
            writers.add(navDapWriter);
        }
        
        currentIndex = 0;
        totalNum = pathStorages.length * writers.size();
        results = new AbstractDapWriter.Callback.RESULT[totalNum];
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // The return value is discarded; the call only has the platform create this app's
            // external files directory.
            context.getExternalFilesDir("");
        }
        
        //DAPフラグクリア
        resetDapOutputFlag(pathStorages, writers);
        
        //前データクリーン
        for(String usbPath: pathStorages){
            // Earlier artwork is deleted under both artwork paths of every storage before any
            // writer runs.
            DapUtilities.deletePreviousArtworks(usbPath + AbstractDapWriter.DAP_ARTWORK_PATH);
            DapUtilities.deletePreviousArtworks(usbPath + AbstractDapWriter.LOCAL_APP_PRIVATE_DIR +  AbstractDapWriter.DAP_ARTWORK_PATH);
        }
        
        //アウトプットの実行
        for (String usbPath : pathStorages) {
            for (AbstractDapWriter writer : writers) {
                // Each writer is cleared and pointed at the current storage, with the full storage
                // list, before it runs.
                writer.clear();
                writer.setOutputPaths(usbPath, pathStorages);
                writer.run();
                
                // currentIndex advances only after writer.run returns, so a finish reported during
                // that run fills this pair's slot. On cancel run returns at once, skipping later
                // pairs and the final flag reset.
                if(!isCanceled){
                    currentIndex ++;
                }else{
                    return;
                }
            }
        }
        
        resetDapOutputFlag(pathStorages, writers);
    }
    
    /** 
     * DAP完了フラグのクリア.
     */
    private void resetDapOutputFlag(String[] pathStorages, List<AbstractDapWriter> writers) {
        if (pathStorages == null || pathStorages.length < 1
                || writers == null || writers.size() < 1) {
            return;
        }
        for (String usbPath : pathStorages) {
            for (AbstractDapWriter writer : writers) {
                // resetDapOutputFlag acts on the storage set by setOutputPaths, so every writer is
                // pointed at each storage in turn.
                writer.setOutputPaths(usbPath, pathStorages);
                writer.resetDapOutputFlag();
            }
        }
    }
    
    private void invokeFinish(ICallback.RESULT result, boolean isNavi) {
        if (clientCallback != null) {
            clientCallback.finish(result, isNavi);
        }
    }
    
    private final AbstractDapWriter.Callback _wrapCallback = new AbstractDapWriter.Callback() {
        @Override
        public void progress(final int progress, final boolean isNavi) {
            if(clientCallback != null && totalNum > 0){
                // Finished pairs count fully and the running writer's share is scaled down: with 6
                // slots, currentIndex 2 and progress 50, 200 / 6 = 33 plus 50 / 6 = 8 gives 41.
                int currentProgress = currentIndex * 100 / totalNum + progress / totalNum;
                clientCallback.progress(currentProgress, 100, isNavi);
                AppLog.d(TAG, String.format("progress %d => %d", progress, currentProgress));
            }
        }
        
        @Override
        public void finish(AbstractDapWriter.Callback.RESULT result, boolean isNavi) {
            
            if(results != null && results.length > currentIndex){
                results[currentIndex] = result;
            }
            boolean finished = false;
            
            if(clientCallback != null && totalNum > 0){
                // Counts the current pair as done; by integer division it reaches 100 only at the
                // last pair, e.g. 5 of 6 gives 83 and 6 of 6 gives 100, so only that pair ends the
                // run for the client.
                int currentProgress = (currentIndex + 1) * 100 / totalNum;
                if(currentProgress == 100){
                    final ICallback.RESULT r = getFinalResult(results);
                    clientCallback.finish(r, isNavi);
                    finished = true;
                    AppLog.d(TAG, String.format("finish complete"));
                }else{
                    clientCallback.progress(currentProgress, 100, isNavi);
                    AppLog.d(TAG, String.format("finish %d", currentProgress));
                }
            }
            
            // A cancel before the last pair reports RESULT_CANCEL directly; on the last pair the
            // client already got CANCEL, since its slot was stored before getFinalResult ran.
            if(result == AbstractDapWriter.Callback.RESULT.RESULT_CANCEL ){
                isCanceled = true;
                if(!finished){
                    invokeFinish(ICallback.RESULT.RESULT_CANCEL, isNavi);
                }
            }
        }
    };
    
    private ICallback.RESULT getFinalResult(final AbstractDapWriter.Callback.RESULT[] vals){
        // RESULT_NG stays when no slot is OK; a CANCEL anywhere wins and stops the scan,
        // OK_BUT_DB_OLD beats OK, and null or NG slots change nothing. E.g. [OK, OK_BUT_DB_OLD,
        // OK] gives OK_BUT_DB_OLD and [NG, OK] gives OK.
        ICallback.RESULT ret = ICallback.RESULT.RESULT_NG;
        
        for(int i = 0; i < vals.length; i ++){
            if(vals[i] == AbstractDapWriter.Callback.RESULT.RESULT_CANCEL){
                ret = ICallback.RESULT.RESULT_CANCEL;
                break;
            }else if(vals[i] == AbstractDapWriter.Callback.RESULT.RESULT_OK_BUT_DB_OLD){
                ret = ICallback.RESULT.RESULT_OK_BUT_DB_OLD;
            }else if(vals[i] == AbstractDapWriter.Callback.RESULT.RESULT_OK 
                    && ret != ICallback.RESULT.RESULT_OK_BUT_DB_OLD){
                ret = ICallback.RESULT.RESULT_OK;
            }
        }
        
        return ret;
    }
}

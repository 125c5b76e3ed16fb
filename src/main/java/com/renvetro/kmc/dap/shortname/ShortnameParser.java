/*
 * Looks up the encoded short names for a long file path by walking an XML index file stored under
 * the given root. getShortname turns the path into components relative to root and scans the
 * pull-parser events. At each level it accepts only a tag at the expected depth whose type
 * ("Folder" for inner parts, "File" for the last part) and "longname" attribute match the current
 * component. The Base64-decoded "shortname" attributes are built up into a folder path, and the
 * result is returned as soon as the file is found. The three private helpers read the attributes
 * and raise ShortnameParseException, which getShortname turns into a null return.
 */
package com.renvetro.kmc.dap.shortname;

import android.util.Base64;
import android.util.Xml;

import com.renvetro.kmc.tools.AppLog;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ショートネットを読み出すためのパースクラス
 * 
 * XMLパーサにAndroid純正のパーサを使用する。
 * 対象ファイル：kmchelp.xml
 */
public class ShortnameParser {
    private static final String TAG = ShortnameParser.class.getSimpleName();
    public static final String KMC_HELP_FILE_PATH = "kenwood.dap/kmchelp.xml";
    
    /**
     * Both fields hold decoded raw bytes, not text. Folder starts and ends with the separator
     * byte, with each short folder name between them.
     */
    public static class Shortname {
        public byte[] File;     /** ファイル名 */
        public byte[] Folder;   /** ファイルパス */
    }
    
    /**
     * ショートネームを取得する。
     * @param root ルート
     * @param folder フォルダパス
     * @param file ファイル名
     * @return null：指定名のショートネーム無し、非null：ショートネーム
     * @throws InterruptedException キャンセル検出
     */
    public static Shortname getShortname(String root, String folder, String file) throws InterruptedException {
        Shortname shortname = null;
        if(folder != null && file != null) {
            // No index file under root means the result is null, the same as when no name matches.
            File xmlFile = new File(root + File.separator + ShortnameParser.KMC_HELP_FILE_PATH);
            if(xmlFile.exists()) {
                
                FileInputStream in = null;
                try {
                    in = new FileInputStream(xmlFile);
                    
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    
                    // ショートネーム検索対象
                    String longNamePath = folder + File.separator + file;
                    // Removes a leading root prefix, so the components are relative to root. For
                    // example, "<root>/Music/a.mp3" becomes "Music/a.mp3".
                    longNamePath = longNamePath.replaceFirst("^" + root + "/", "");
                    String[] longNameParts = longNamePath.split(StringUtils.FILE_SEPERATOR_FOR_REGS);
                    if(longNameParts == null) {
                        return null;
                    }
                    
                    ByteArrayOutputStream results = new ByteArrayOutputStream();
                    // The folder bytes begin with one separator byte, the low byte of the
                    // separator character.
                    results.write(File.separatorChar);
                    
                    // XMLからショートネームを取得する
                    int entryCount = 0;
                    int parseEvent = parser.getEventType();
                    while (XmlPullParser.END_DOCUMENT != parseEvent) {
                        // Cancellation is checked once per parser event and reaches the caller as
                        // InterruptedException; the finally block still closes the stream.
                        if (CancelableThread.canceled()) {
                            throw new InterruptedException();
                        }
                        try {
                            // パスがある程度の深さの場合、ここで処理負荷が大きくなるので
                            // ループ毎にタグの階層を確認し、最後の物だけ中身を処理する
                            int nowDepth = parser.getDepth();
                            // entryCount is the number of components matched so far, so the tag
                            // for component n (counting from 0) is expected at depth n + 3. Tags
                            // at any other depth are skipped here.
                            int depth = entryCount + 1;
                            
                            if(nowDepth != (depth + 2)){
                                // The `continue` still runs the finally block, so the parser
                                // always advances and the loop cannot stall on one event.
                                continue;
                            }
                            
                            switch (parseEvent) {
                               case XmlPullParser.START_TAG:
                                   // The last component must be a "File" tag and earlier ones
                                   // "Folder" tags. A tag with the right name but the wrong type
                                   // is passed over.
                                   if (checkEntryType(parser, entryCount >= longNameParts.length - 1) == true &&
                                           checkEntryName(parser, longNameParts[entryCount]) == true) {
                                       byte[] shortValue = getDecodedShortname(parser);
                                       // For example, with components [Music, Album, song.mp3],
                                       // matching Music and then Album leaves Folder = "/s1/s2/",
                                       // and the File tag for song.mp3 returns its decoded bytes
                                       // at once.
                                       if(entryCount >= longNameParts.length - 1) {
                                           shortname = new Shortname();
                                           shortname.File = shortValue;
                                           shortname.Folder = results.toByteArray();
                                           return shortname;
                                       }
                                       
                                       results.write(shortValue);
                                       results.write(File.separatorChar);
                                       // After a folder matches, only its child tags are at the
                                       // new target depth, so later matches stay inside that
                                       // folder.
                                       entryCount++;
                                   }
                                   break;
                                default:
                                    break;
                            }
                        } finally {
                            parseEvent = parser.next();
                        }
                    }
                } catch(FileNotFoundException e) {
                    AppLog.e(TAG, e.toString());
                    return null;
                } catch(XmlPullParserException e){
                    AppLog.e(TAG, e.toString());
                    return null;
                } catch (IOException e) {
                    AppLog.e(TAG, e.toString());
                    return null;
                } catch (ShortnameParseException e) {
                    AppLog.e(TAG, e.toString());
                    return null;
                } finally {
                    if(in != null) {
                        try { 
                            in.close();
                            in = null;
                        } catch (IOException e) {
                            AppLog.e(TAG, e.toString());
                        }
                    }
                }
            }
        }
        // Reached when folder or file is null, the index file is missing, or the document ends
        // with no File match; in each case the result is null.
        return shortname;
    }

    /**
     * 見つかったタグがファイルまたはフォルダか？
     * @param parser XMLパーサ
     * @param isFile true：ファイルを期待、false：フォルダを期待
     * @return true：指定タグと合致、false：合致しない
     * @throws ShortnameParseException パースエラー
     */
    private static boolean checkEntryType(final XmlPullParser parser, final boolean isFile) throws ShortnameParseException {
        // 場所が終点か否か
        String name = parser.getName();
        if (null == name) {
            // This throws only when the current event has no tag name; getShortname calls it only
            // on START_TAG events.
            throw new ShortnameParseException();
        }
        
        // ファイルかフォルダか
        return name.equals((true == isFile) ? "File" :"Folder"); 
    }
    
    /**
     * ショートネームの所属名称をチェックする。
     * @param parser XMLパーサ
     * @param entryName ファイル名またはフォルダ名
     * @return true：ファイル名またはフォルダ名が一致
     * @throws ShortnameParseException パースエラー
     */
    private static boolean checkEntryName(final XmlPullParser parser, final String entryName) throws ShortnameParseException {
        // 終点パスを取得
        String name = parser.getAttributeValue(null, "longname");
        if (null == name) {
            throw new ShortnameParseException();
        }
        if (name.equals(entryName)) {
            return true;
        }
        return false;
    }
    

    /**
     * デコードしたショートネームをバイナリで取得する。
     * @param parser XMLパーサ
     * @return ショートネーム
     * @throws ShortnameParseException パースエラー
     */
    private static byte[] getDecodedShortname(final XmlPullParser parser) throws ShortnameParseException {
        // ショートネーム属性を取得
        String encodedShortname = parser.getAttributeValue(null, "shortname");
        if (null == encodedShortname) {
            throw new ShortnameParseException();
        }
        // The attribute is decoded with Android's default Base64 settings; the bytes are used as
        // they are, with no character-set conversion.
        byte[] shortNameBinary = Base64.decode(encodedShortname.getBytes(), Base64.DEFAULT);
        if (null == shortNameBinary) {
            throw new ShortnameParseException();
        }
        return shortNameBinary;
    }
    /**
     * XMLのスキャン中に検出する不完全データパースエラー用例外
     */
    private static class ShortnameParseException extends Exception {
        static final long serialVersionUID = -1L;
    }
}

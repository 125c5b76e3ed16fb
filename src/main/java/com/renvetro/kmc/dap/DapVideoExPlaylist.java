/*
 * Holds a named video playlist: a list of title, folder and file-name entries filled through
 * addTrack, with createTrack as a factory for entries.
 */
package com.renvetro.kmc.dap;

import com.renvetro.kmc.tools.ListBuilder;

import java.util.List;

public class DapVideoExPlaylist {
    
    public static class DapVideoTrack {       
        
        public final String Title;
        public final String FolderName;
        public final String FileName;
        
        public DapVideoTrack(String title, String folderName, String file) {
            Title = title;
            FolderName = folderName;
            FileName = file;
        }
    }
    
    public final String Name;
    public final List<DapVideoTrack> Tracks;

    public DapVideoExPlaylist(String playlistName) {
        Name = playlistName;
        // Starts empty and is exposed directly as a public field.
        Tracks = ListBuilder.createList();
    }
    
    /**
     * Null tracks are skipped, so getCount counts only tracks actually added.
     */
    public void addTrack(DapVideoTrack dapTrack) {
        if (dapTrack != null) {
            Tracks.add(dapTrack);
        }
    }
    
    public int getCount() {
        return Tracks.size();
    }
    
    
    public static DapVideoTrack createTrack(String title, String folderName, String fileName) {
        return new DapVideoTrack(title, folderName, fileName);
    }   
}

package com.renvetro.kmc.dap.shortname;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renvetro.kmc.PreferenceUtilities;
import com.renvetro.kmc.dap.ShortNameTranslator;
import com.renvetro.kmc.extpath.SDMountChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class ShortnameUtils {
    private static final String PC_APP_NAME = "KMCHELPER.exe" ;
    private static boolean _isOutput = false ;

	public ShortnameUtils() { }
	
	/**
	 * Resets the flag, then, only where ShortNameTranslator.isAvailablePlatform() is false, drops
	 * storage roots that need no helper and starts ShortnameAppService for the rest. The flag ends
	 * true if the helper was found on first start or the service was started.
	 */
	public static void initialize(Context l_Context) {
		Process l_MountProcess = null;
		BufferedReader l_reader = null;
		
		_isOutput = false;

		if (ShortNameTranslator.isAvailablePlatform() == false) {
			
			// Index 0 is the primary external storage path and the rest come from the stored
			// storage infos, since a null infos makes the checker read them.
			String[] l_PathArray = SDMountChecker.getAllStoragePaths(l_Context, null);
			
			//___________________________________________________
			// On first start, paths whose root already holds the PC helper app
			//   are marked as handled and set to null.
			for (int l_Index = 0; l_Index < l_PathArray.length; l_Index++) {

				if (TextUtils.isEmpty(l_PathArray[l_Index]) == false) {
					if (PreferenceUtilities.getAppFirstStartFlag(l_Context)) {
						File l_EachTempFile = new File(l_PathArray[l_Index] + File.separator + PC_APP_NAME);
						if (l_EachTempFile.exists()) {
							l_PathArray[l_Index] = null;
							_isOutput = true ;
						}
					}
				}
			}
			
			//_______________________________________________
			// Nothing left to check when every path is null
			int l_NullCount = 0;
			for (int l_Index = 0; l_Index < l_PathArray.length; l_Index++) {
				if (l_PathArray[l_Index] == null) {
					l_NullCount++;
				}
			}
			if (l_NullCount >= l_PathArray.length) {
				return;
			}
			
	
			
			//_____________________________________
	        // Use the output of the mount command to find
	        // which paths are mounted as vfat (short names)
	        try {
	        	
	        	// Parallel to l_PathArray: the entry at the same index records whether that path
	        	// was seen on a vfat line.
	        	boolean[] l_ShortNameArray = new boolean[l_PathArray.length];
	        	
	        	//_________________
	        	// Initialize with false
	        	for (int l_Index = 0; l_Index < l_ShortNameArray.length; l_Index++)
	        		l_ShortNameArray[l_Index] = false;
	        	
	            l_MountProcess = Runtime.getRuntime().exec("mount");
	            l_reader = new BufferedReader(new InputStreamReader(l_MountProcess.getInputStream()));
	            
	            String l_MountLine = null;

	            // A line must contain both the path and "vfat". Matching is by substring, so a
	            // path also matches a line naming a longer mount point that starts with it.
	            while ((l_MountLine = l_reader.readLine()) != null) {
	            	
	            	//_______________________________
	            	// Mark paths that appear on a vfat mount line
	            	for (int l_Index = 0; l_Index < l_PathArray.length; l_Index++) {
	            		if (l_PathArray[l_Index] != null) {
	            			// Once a path is marked it is not tested again on later lines.
	            			if (!l_ShortNameArray[l_Index]) {
	            				if (l_MountLine.contains(l_PathArray[l_Index])) {
		            				if (l_MountLine.contains("vfat")) {
		            					l_ShortNameArray[l_Index] = true;
		            				}		
	            				}
	            			}
	            		}
	            	}
	            }
	            
	            //_____________________
	            // Paths not mounted as vfat are set to null
	            for (int l_Index = 0; l_Index < l_ShortNameArray.length; l_Index++) {
	        		if (!l_ShortNameArray[l_Index]) {
	        			l_PathArray[l_Index] = null;
	        		}
	        	}
	            
	            //_____________________________
	            // Start the helper app service if any path remains
            	for (String l_Path : l_PathArray) {
            		if (l_Path != null) {
        				Intent intent = new Intent(l_Context, ShortnameAppService.class);
        				// The whole array goes to the service, null slots included, so the service
        				// gets each path at its original index.
        				intent.putExtra("SHORTNAME_APP_PARAM_PATHS", l_PathArray);
        				l_Context.startService(intent);
        				
        				_isOutput = true ;
        				// Only one start is needed however many paths remain.
        				break;
            		}
            	}
	            
	        } catch (IOException e) {
	        } finally {
	        	// The reader is closed before waitFor. An IOException leaves the flag as it was
	        	// set above.
	        	if (l_reader != null) {
	        		try {
						l_reader.close();
					} catch (IOException e) {
					}
	            }
	
	            if (l_MountProcess != null) {
	                try {
						l_MountProcess.waitFor();
					} catch (InterruptedException e) {
					}
	            }
	        }
		}
	}
    
	/**
	 * Checks whether the PC helper app has been output.
	 * @return	true if output, false otherwise
	 */
	public static boolean isPcAppOutput() {
		return _isOutput ;
	}

	/**
	 * Checks whether the PC helper app exists under the given path.
	 * @param aPath	external storage root path
	 * @return	true if it exists, false otherwise
	 */
	public static boolean isPcAppOutput(String aPath) {
		// A directory with the helper's name gives false; only a regular file counts.
		boolean ret = false ;
		
		if (!TextUtils.isEmpty(aPath)) {
			File file = new File(aPath + File.separator + PC_APP_NAME) ;
			if (file.exists() && file.isFile()) {
				ret = true ;
			}
		}
		
		return ret ;
	}
	
	/*
	 * Checks whether kenwood.dap/kmchelp.xml exists as a file under the drive path.
	 * @param	drive_path	external storage root path
	 * @return	true			if the file exists
	 * @return	false			otherwise
	 */
	public static boolean isHelperFileExist(String drive_path) {
		boolean ret = false;

		if (!TextUtils.isEmpty(drive_path)) {
			File file = new File(drive_path + File.separator + "kenwood.dap/kmchelp.xml");
			if (file.exists() && file.isFile())
				ret = true;
		}

		return ret;
	}

}

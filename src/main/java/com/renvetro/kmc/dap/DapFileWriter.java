/*
 * Writes a list of serializable sections into one file in list order. It first creates any missing
 * parent directories, then streams into a "temp" file in the target directory and renames it onto
 * the target only when every section was written without a cancel. Progress is reported in
 * cumulative units of the sections' GetSize values, and finish reports whether a cancel stopped
 * the loop.
 */
package com.renvetro.kmc.dap;

import com.renvetro.kmc.dap.builders.IDapSerializable;
import com.renvetro.kmc.tools.CancelableThread;
import com.renvetro.kmc.tools.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.List;

import lombok.val;

public class DapFileWriter {

	public void write(String dapOutPath, List<IDapSerializable> stream, Callback callback) throws FileNotFoundException, IOException {
		
		// The total comes from GetSize and the running count from each Serialize return, so both
		// must use the same units for update to reach max.
		int totalCount = 0;
		for (IDapSerializable s : stream) {
			totalCount += s.GetSize();
		}
		
		FileOutputStream fos = null;
		File fileTemp = null;
		boolean success = false;
		boolean canceled = false;
		
        String fileName = getFileName(dapOutPath);
        
        // With no file name extracted, nothing is written, no callback fires and no exception is
        // thrown.
        if(fileName != null){
    		success = false;
    		String path = checkAndCreateDirectory(dapOutPath);
    		
    		/* prepare temporary file */
    		fileTemp = new File(path + "/" + "temp");
    		fos = new FileOutputStream(fileTemp);
    		
    		int current = 0;
    		try {
    			for (IDapSerializable s : stream) {
    				current += s.Serialize(fos);
    				
    				if(callback != null) {
    					callback.update(current, totalCount);
    				}
    				
    				// Cancel is checked after each section, so a section already started is always
    				// written in full.
    				if (CancelableThread.canceled()) {
    					canceled = true;
    					break;
    				}

    			}
    			if(callback != null) {
    				callback.finish(canceled);
    			}
    			fos.flush();
    			success = !canceled;
    		} catch (NotSerializableException e) {
    			// Callers see a plain IOException; the cleanup in finally still runs.
    			throw new IOException("NotSerializableException");
    		} finally {
    			fos.close();
    			// A failed rename also counts as a failure and triggers cleanup.
    			if (success) {
    				success = fileTemp.renameTo(new File(dapOutPath));
    			}
    			// A failed write or rename also deletes any existing target file; a cancel keeps it.
    			if (!success) {
    				File f = new File(dapOutPath);
    				/* delete broken file if exist */
    				if (!canceled && f.exists()) {
    					f.delete();
    				}
    				/* delete temporary file */
    				if (fileTemp.exists()) {
    					fileTemp.delete();
    				}
    			}
    		}
        }
	}
	
	/**
	 * Rebuilds the path from its non-empty segments except the last and creates each missing
	 * level. e.g. "/mnt/usb/kenwood.dap/x" creates "/mnt", "/mnt/usb" and "/mnt/usb/kenwood.dap"
	 * as needed and returns the last. The result always starts with a separator.
	 */
	private String checkAndCreateDirectory(String dapOutPath) throws IOException{
		/*create directory*/
		val splitedPath = dapOutPath.split(StringUtils.FILE_SEPERATOR_FOR_REGS);
		String exportPath = "";
		if (splitedPath.length <= 0) {
			throw new IOException();
		} else {
			for (int i = 0; i < (splitedPath.length - 1); i++) {
				if (!splitedPath[i].equals("")) {
					exportPath = exportPath + File.separator + splitedPath[i];
					val f = new File(exportPath);
					if (!f.exists()) {
						if (!f.mkdir()) {
							throw new IOException();
						}
					}
				}
			}
		}
		
		return exportPath;
	}
	
	/**
	 * Returns the last segment after splitting on the separator pattern.
	 */
	private String getFileName(String dapOutPath){
		
		//Extracting fileName only from fullPath
        val temp = dapOutPath.split(StringUtils.FILE_SEPERATOR_FOR_REGS);
        if(temp != null){
            if(temp.length != 0){
                return temp[temp.length - 1];
            }
        }
        return null;
    }
	
	public interface Callback {
		
		/**
		 * Last callback. Return canceled info.
		 */
		void finish(boolean canceld);
		
		/**
		 * Return write-size and total-size.
		 */
		void update(int current, int max);
		
	}

}

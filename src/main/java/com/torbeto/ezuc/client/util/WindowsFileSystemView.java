package com.torbeto.ezuc.client.util;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * No file counts as root or hidden, so hidden files are listed. getRoots returns the file
 * system roots and createNewFolder returns null.
 */
public class WindowsFileSystemView extends FileSystemView {
	public boolean isRoot(File file) {
        return false;
    }

    public File createNewFolder(File containingDir) throws IOException {
        return null;
    }
    
    @Override
    public boolean isHiddenFile(File file) {
    	return false;
    }

	@Override
	public File[] getRoots() {
		return File.listRoots();
	}
}

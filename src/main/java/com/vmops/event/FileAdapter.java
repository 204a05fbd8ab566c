/*
 * Maps a File to and from its path string, and null stays null: new File("a/b.pdf") marshals to
 * "a/b.pdf".
 */
package com.vmops.event;

import java.io.File;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Writes a file as its path.
 */
public class FileAdapter extends XmlAdapter<String, File> {

    @Override
    public File unmarshal(String path) {
        return path == null ? null : new File(path);
    }

    @Override
    public String marshal(File file) {
        return file == null ? null : file.getPath();
    }
}

/*
 * Reads a fixed-length slice of a file as an InputStream. The constructor opens the file read-only
 * and seeks to position, and read hands out bytes until size of them have been counted, then
 * returns -1. For example, position 4096 and size 1024 yields file bytes 4096 through 5119.
 */
package com.IxbeVex.SimpleForms.Uploader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class BlockInputStream extends InputStream {
    private long        position;
    RandomAccessFile    fileAccess;
    private long        readLength;
    private long        size;


    public BlockInputStream(File file, long position, long size) throws IOException {
        this.position = position;
        this.size = size;
        this.fileAccess = new RandomAccessFile(file, "r");
        this.fileAccess.seek(position);
        readLength = 0;
    }

    @Override
    public int read() throws IOException {
        if(readLength >= size)
            return -1;

        readLength++;
        return fileAccess.read();
    }

    @Override
    public void close(){
        try {
            super.close();
            fileAccess.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

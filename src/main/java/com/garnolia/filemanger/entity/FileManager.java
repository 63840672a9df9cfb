/*
 * Holds the BaseFileManager chosen through the builder. Callers reach the file source only through
 * getBaseFileManager, which stays null until setBaseFileManager is called.
 */
package com.garnolia.filemanger.entity;

import com.garnolia.filemanger.base.BaseFileManager;

public class FileManager {
    private BaseFileManager baseFileManager;

    public BaseFileManager getBaseFileManager() {
        return baseFileManager;
    }

    public void setBaseFileManager(BaseFileManager baseFileManager) {
        this.baseFileManager = baseFileManager;
    }

    @Override
    public String toString() {
        return "FileManager{" +
                "baseFileManager=" + baseFileManager +
                '}';
    }
}

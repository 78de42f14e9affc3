package com.cyvolio.downloadplatforms.downloadengine;

/**
 * One file listed in a torrent seed file by the engine.
 */
class SeedFileItem {

    private final String fileName;
    private final String filePath;
    private final long fileSize;
    private final int index;

    SeedFileItem(String fileName, String filePath, long fileSize, int index) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.index = index;
    }
}

package com.cyvolio.downloadplatforms.downloadengine;

/**
 * Payload of a delete-by-URL request: the task type, the task's URL and whether its file goes
 * too.
 */
class DeleteTaskParam {

    private final int taskType;
    private final String url;
    private final boolean deleteFile;

    DeleteTaskParam(int taskType, String url, boolean deleteFile) {
        this.taskType = taskType;
        this.url = url;
        this.deleteFile = deleteFile;
    }

    int getTaskType() {
        return taskType;
    }

    String getUrl() {
        return url;
    }

    boolean isDeleteFile() {
        return deleteFile;
    }
}

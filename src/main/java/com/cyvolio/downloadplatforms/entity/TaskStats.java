/*
 * Final, mutable status record that IDownloadTaskManager's status queries return. It carries a
 * code, state, type, progress, speed and an untyped payload. Every setter stores its argument
 * unchanged, with no range checks.
 */
package com.cyvolio.downloadplatforms.entity;

/**
 * 下载任务的状态信息
 *
 */
public final class TaskStats {
    private int code;
    /**
     * Untyped, so a reader must cast getPayload() to the type the producer stored. A wrong cast
     * throws ClassCastException at that point.
     */
    private Object payload;
    private int progress;
    private int speed;
    private int state;
    private int type;

    /**
     * The parameter is named taskId, but the value lands in code and is read back only through
     * getCode.
     */
    public final void setCode(final int taskId) {
        this.code = taskId;
    }

    public final int getCode() {
        return this.code;
    }

    public final void setPayload(final Object object) {
        this.payload = object;
    }

    public final Object getPayload() {
        return payload;
    }

    /**
     * Takes a parameter named taskState and stores it in state.
     */
    public final void setState(final int taskState) {
        this.state = taskState;
    }

    public final int getState() {
        return state;
    }

    public final void setType(final int taskType) {
        this.type = taskType;
    }

    public final int getType() {
        return this.type;
    }

    public final void setProgress(final int progress) {
        this.progress = progress;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final void setSpeed(final int speed) {
        this.speed = speed;
    }

    public final int getSpeed() {
        return this.speed;
    }
}

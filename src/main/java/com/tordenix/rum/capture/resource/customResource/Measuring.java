/*
 * Mutable holder for a caller's timing and size figures for one resource. Each setter stores its
 * value and returns this so calls chain, as in new Measuring().setDuration(120).setSize(2048),
 * which leaves every other field at 0. Nothing is checked, so negative values are stored as given.
 */
package com.tordenix.rum.capture.resource.customResource;

/**
 * The caller's measurements of one resource load: durations in milliseconds, size in bytes.
 */
public class Measuring {
    /**
     * Starts at 0, so an unset duration cannot be told apart from a measured zero.
     */
    private long duration;
    private long dnsDuration;
    private long sslDuration;
    private long connectDuration;
    private long firstByteDuration;
    private long downloadDuration;
    private long redirectDuration;
    /**
     * Size in bytes; like the durations, 0 until setSize is called.
     */
    private long size;

    public long getDuration() {
        return duration;
    }

    public Measuring setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public long getDnsDuration() {
        return dnsDuration;
    }

    public Measuring setDnsDuration(long dnsDuration) {
        this.dnsDuration = dnsDuration;
        return this;
    }

    public long getSslDuration() {
        return sslDuration;
    }

    public Measuring setSslDuration(long sslDuration) {
        this.sslDuration = sslDuration;
        return this;
    }

    public long getConnectDuration() {
        return connectDuration;
    }

    public Measuring setConnectDuration(long connectDuration) {
        this.connectDuration = connectDuration;
        return this;
    }

    public long getFirstByteDuration() {
        return firstByteDuration;
    }

    public Measuring setFirstByteDuration(long firstByteDuration) {
        this.firstByteDuration = firstByteDuration;
        return this;
    }

    public long getDownloadDuration() {
        return downloadDuration;
    }

    public Measuring setDownloadDuration(long downloadDuration) {
        this.downloadDuration = downloadDuration;
        return this;
    }

    public long getRedirectDuration() {
        return redirectDuration;
    }

    public Measuring setRedirectDuration(long redirectDuration) {
        this.redirectDuration = redirectDuration;
        return this;
    }

    public long getSize() {
        return size;
    }

    public Measuring setSize(long size) {
        this.size = size;
        return this;
    }
}

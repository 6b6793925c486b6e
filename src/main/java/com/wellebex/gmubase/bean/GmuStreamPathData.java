/*
 * Immutable pair of stream id and version taken from a URL's first two path segments; either one
 * is null when the URL has fewer segments.
 */
package com.wellebex.gmubase.bean;

/**
 * URL中解析出的离线包标识和版本
 */
public class GmuStreamPathData {

    private final String streamId;
    private final String streamVersion;

    public GmuStreamPathData(String streamId, String streamVersion) {
        this.streamId = streamId;
        this.streamVersion = streamVersion;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getStreamVersion() {
        return streamVersion;
    }
}

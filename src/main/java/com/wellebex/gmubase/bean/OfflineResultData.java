/*
 * Immutable answer to an offline URL lookup, built only through the two factories: a success
 * carries a load URL and a version, while a fallback carries a URL and no version.
 */
package com.wellebex.gmubase.bean;

/**
 * 离线包URL查询结果：加载地址、版本，以及是否回退到线上地址
 */
public class OfflineResultData {

    private final String url;
    private final String version;
    private final boolean fallback;

    private OfflineResultData(String url, String version, boolean fallback) {
        this.url = url;
        this.version = version;
        this.fallback = fallback;
    }

    public static OfflineResultData generateSuccessData(String url, String version) {
        return new OfflineResultData(url, version, false);
    }

    /**
     * The version is always null here, so callers must check isFallback before relying on
     * getVersion.
     */
    public static OfflineResultData generateFallbackData(String url) {
        return new OfflineResultData(url, null, true);
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public boolean isFallback() {
        return fallback;
    }
}

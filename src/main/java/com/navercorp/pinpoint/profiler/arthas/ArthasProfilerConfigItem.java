package com.navercorp.pinpoint.profiler.arthas;

/**
 * A profiler-file upload order pushed by the config server: the profiler's result file, where to store
 * it (region, path) with the storage's credentials, and the seconds to wait before the upload.
 */
public class ArthasProfilerConfigItem {

    private String profilerFileName;
    private String regionId;
    private String ossPath;
    private String ak;
    private String sk;
    private String token;
    private long interval;

    public String getProfilerFileName() {
        return profilerFileName;
    }

    public void setProfilerFileName(String profilerFileName) {
        this.profilerFileName = profilerFileName;
    }

    public String getRegionId() {
        return regionId;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public String getOssPath() {
        return ossPath;
    }

    public void setOssPath(String ossPath) {
        this.ossPath = ossPath;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}

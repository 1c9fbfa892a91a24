package com.norvario.bld.model.bean;

/**
 * Version check payload. Only 0 and 1 are documented for forced, and 1 means the update cannot be
 * skipped.
 */
public class AppVersion {

    /**
     * 包名
     */
    public String name;

    /**
     * 是否强制更新 0非强制 1强制
     */
    public int forced;

    /**
     * 下载地址
     */
    public String downloadUrl;

    /**
     * 版本
     */
    public String version;

    /**
     * 更新日志
     */
    public String versionLog;

}

/*
 * Loads two blacklists from text files into size-bounded Caffeine caches and answers membership
 * checks against them. The setters supply file paths and capacities, and these must be set before
 * init() reads them. init() builds both caches, then close() empties and drops them. inBlackDevice
 * and inBlackIp work only while the caches exist, so only between init() and close().
 */
package com.transsion.hippo.base.givt;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GivtDatabase {
    private static final Logger log = LoggerFactory.getLogger(GivtDatabase.class);

    private static final int MAXSIZE_BLACK_DEVICE_DEFAULT = 10000000;
    private static final int MAXSIZE_BLACK_IP_DEFAULT = 10000000;

    /** 黑名单设备最大容量 */
    private int maxSizeBlackDevice = MAXSIZE_BLACK_DEVICE_DEFAULT;
    /** 黑名单IP最大容量 */
    private int maxSizeBlackIp = MAXSIZE_BLACK_IP_DEFAULT;

    /** 黑名单设备文件路径 */
    private String blackDevice;
    /** 黑名单IP文件路径 */
    private String blackIp;

    /** 黑名单设备缓存 */
    private Cache<String, Boolean> blackDeviceCache;
    /** 黑名单IP缓存 */
    private Cache<String, Boolean> blackIpCache;

    /**
     * volatile so a change made by init() or close() on one thread is seen by other threads.
     */
    private volatile boolean inited = false;

    public void init() {
        BufferedReader br = null;
        try {
            // 初始化blackDevice缓存
            int blackDeviceCount = 0;
            // maximumSize caps the entries kept. A file larger than the cap lets Caffeine evict
            // entries, so some listed devices can miss, while the count still grows for every put.
            // recordStats turns on hit and miss statistics.
            blackDeviceCache = Caffeine.newBuilder().maximumSize(maxSizeBlackDevice).recordStats().build();
            if (StringUtils.isNotBlank(blackDevice)) {
                // 此处认为该文件已经去重了，如果没去重则依然被加到缓存
                br = new BufferedReader(new FileReader(blackDevice));
                String line;
                String[] split;
                while ((line = br.readLine()) != null) {
                    // Lines that do not split into exactly three tab-separated fields are skipped
                    // without a count. So are unmatched type/encoding pairs such as IDFA with MD5.
                    split = line.split("\t");
                    // deviceId, deviceType(IDFA|IMEI), encType(MD5|RAW)
                    if (split != null && split.length == 3) {
                        // idfa存储为大写字符串
                        if ("IDFA".equalsIgnoreCase(split[1]) && "RAW".equalsIgnoreCase(split[2])) {
                            blackDeviceCache.put(split[0].toUpperCase(), true);
                            blackDeviceCount++;
                        }
                        // imei raw转换为md5后再存储
                        else if ("IMEI".equalsIgnoreCase(split[1]) && "RAW".equalsIgnoreCase(split[2])) {
                            // For example, the line "abc\tIMEI\tRAW" stores the 32-character
                            // lowercase hex MD5 of the UTF-8 bytes of "abc". That matches how IMEI
                            // MD5 lines are stored.
                            blackDeviceCache.put(md5(split[0]), true);
                            blackDeviceCount++;
                        }
                        // imei存储为小写md5字符串
                        else if ("IMEI".equalsIgnoreCase(split[1]) && "MD5".equalsIgnoreCase(split[2])) {
                            blackDeviceCache.put(split[0].toLowerCase(), true);
                            blackDeviceCount++;
                        }
                    }
                }
                br.close();
                br = null;
            }

            // 初始化blackIp缓存
            int blackIpCount = 0;
            blackIpCache = Caffeine.newBuilder().maximumSize(maxSizeBlackIp).recordStats().build();
            if (StringUtils.isNotBlank(blackIp)) {
                // 此处认为该文件已经去重了，如果没去重则依然被加到缓存
                br = new BufferedReader(new FileReader(blackIp));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line is stored exactly as read, with no trimming or validation. A blank
                    // line becomes an empty-string key and is counted.
                    blackIpCache.put(line, true);
                    blackIpCount++;
                }
                br.close();
                br = null;
            }
            // Set only after both files load; if either read throws, this stays false, the caches
            // built so far are kept and init() throws.
            inited = true;
            if (log.isInfoEnabled()) {
                log.info("Givt Database [device:{}][ip:{}] inited!",
                        blackDeviceCount, blackIpCount);
            }
        } catch (Exception e) {
            log.error("Givt Database init error: [{}]", e.getMessage(), e);
            throw new IllegalStateException("Givt Database init error", e);
        } finally {
            // Reached with an open reader only when reading threw partway through a file. A
            // failure to close is swallowed, so the original exception is the one rethrown.
            if (br != null) {
                try {
                    br.close();
                    br = null;
                } catch (IOException e) {
                    br = null;
                }
            }
        }
    }

    public void close() {
        // Caches are set to null after being emptied, so any later lookup needs a fresh init().
        if (blackIpCache != null) {
            blackIpCache.invalidateAll();
            blackIpCache = null;
        }
        if (blackDeviceCache != null) {
            blackDeviceCache.invalidateAll();
            blackDeviceCache = null;
        }
        inited = false;
        if (log.isInfoEnabled()) {
            log.info("Givt Database closed!");
        }
    }

    public boolean inBlackDevice(String deviceId) {
        // Stored values are always true, so a non-null result means the key is present. The key is
        // not normalized here, so callers must pass IDFA in upper case and IMEI as lowercase MD5
        // hex.
        return blackDeviceCache.getIfPresent(deviceId) != null;
    }

    public boolean inBlackIp(String ip) {
        return blackIpCache.getIfPresent(ip) != null;
    }

    /**
     * Returns null when source is null or the digest cannot be computed, because the exception is
     * dropped.
     */
    private static byte[] sign(String algorithm, byte[] source) {
        byte[] bytes = null;
        if (source != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                bytes = messageDigest.digest(source);
            } catch (Exception e) {
                // ignore
            }
        }
        return bytes;
    }

    /**
     * 将bytes转换为hex串格式
     * @param bytes bytes
     * @return hex string
     */
    private static final String bytes2HexString(byte[] bytes) {
        int len = bytes.length;
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            // Masking with 0xFF turns a negative byte into 0–255. For example, byte -1 becomes
            // "ff", and byte 5 gives "5", which is padded to "05".
            String tmp = Integer.toHexString(bytes[i] & 0xFF);
            if (tmp.length() < 2) {
                sb.append(0);
            }
            sb.append(tmp);
        }
        return sb.toString();
    }

    /**
     * 计算字符串的md5值（小写hex串）
     */
    private static String md5(String source) {
        // A null source gives null, and so does an UnsupportedEncodingException.
        if (source != null) {
            try {
                return bytes2HexString(sign("MD5", source.getBytes("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        return null;
    }

    public int getMaxSizeBlackDevice() {
        return maxSizeBlackDevice;
    }

    /**
     * Only the next init() reads this capacity; caches already built keep their old size.
     */
    public void setMaxSizeBlackDevice(int maxSizeBlackDevice) {
        this.maxSizeBlackDevice = maxSizeBlackDevice;
    }

    public int getMaxSizeBlackIp() {
        return maxSizeBlackIp;
    }

    public void setMaxSizeBlackIp(int maxSizeBlackIp) {
        this.maxSizeBlackIp = maxSizeBlackIp;
    }

    public String getBlackDevice() {
        return blackDevice;
    }

    /**
     * Blank or null disables device loading, which leaves an empty device cache.
     */
    public void setBlackDevice(String blackDevice) {
        this.blackDevice = blackDevice;
    }

    public String getBlackIp() {
        return blackIp;
    }

    /**
     * Blank or null disables IP loading, which leaves an empty IP cache.
     */
    public void setBlackIp(String blackIp) {
        this.blackIp = blackIp;
    }
}

package com.navercorp.pinpoint.profiler.util;

import com.alibaba.apm.common.k8s.HostMetadata;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.HttpUtils;
import com.navercorp.pinpoint.profiler.context.AlibabaCloudHostMetadata;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class AlibabaCloudHostMetadataUtils {

    private static final PLogger logger = PLoggerFactory.getLogger(AlibabaCloudHostMetadataUtils.class);
    private static final String HOST_NAME_PATH = "/meta-data/hostname";
    private static final String INSTANCE_IDENTITY_PATH = "/dynamic/instance-identity/document";
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 1000, CACHE_EXPIRE = 10;
    /**
     * Entries expire ten minutes after being written, so a cached address is fetched again at most
     * once every ten minutes.
     */
    private static Cache<String, HostMetadata> cache =  CacheBuilder.newBuilder().expireAfterWrite(CACHE_EXPIRE, TimeUnit.MINUTES).build();
    private static AtomicInteger failureCount = new AtomicInteger();

    public static HostMetadata getHostMetadata(String metaServerAddress) {
        HostMetadata hostMetadata = cache.getIfPresent(metaServerAddress);
        if (hostMetadata != null) {
            return hostMetadata;
        } else {
            // 尝试5次
            if (failureCount.get() >= 5) {
                // Empty results are never cached, so each later call re-checks the counter.
                return new AlibabaCloudHostMetadata();
            }

            String mainUrlPrefix = "http://" + metaServerAddress + "/latest";

            String hostname = HttpUtils.get(mainUrlPrefix + HOST_NAME_PATH, CONNECTION_TIMEOUT, READ_TIMEOUT);
            // Only the hostname decides success; a missing identity document still produces a
            // cached result.
            if (StringUtils.isEmpty(hostname)) {
                failureCount.incrementAndGet();
                return new AlibabaCloudHostMetadata();
            }

            String instanceIdentity = HttpUtils.get(mainUrlPrefix + INSTANCE_IDENTITY_PATH,
                        CONNECTION_TIMEOUT, READ_TIMEOUT);

            String instanceId = null,instanceType = null ,
                    mac = null, serialNumber = null, account = null,
                    imageId = null, regionId = null ,zoneId = null ,
                    privateIp = null;

            // With one argument this is true only for a non-empty document; otherwise every field
            // except hostname stays null.
            if(StringUtils.isNoneEmpty(instanceIdentity)) {
                JSONObject instanceObj = JSON.parseObject(instanceIdentity);
                instanceId = instanceObj.getString("instance-id");
                instanceType = instanceObj.getString("instance-type");
                mac = instanceObj.getString("mac");
                serialNumber = instanceObj.getString("serial-number");
                account = instanceObj.getString("owner-account-id");
                imageId = instanceObj.getString("image-id");
                regionId = instanceObj.getString("region-id");
                zoneId = instanceObj.getString("zone-id");
                privateIp = instanceObj.getString("private-ipv4");
            }
           HostMetadata metadata = new AlibabaCloudHostMetadata(hostname,instanceId,instanceType,mac,serialNumber,account,imageId,regionId,zoneId,privateIp);
            logger.warn("Get hostMetadata={}",metadata);
            cache.put(metaServerAddress,metadata);
            // A success resets the shared counter, including failures that other addresses caused.
            failureCount.set(0);
            hostMetadata = metadata;
        }
        return hostMetadata;
    }
}

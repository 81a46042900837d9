/*
 * Keeps a cache of service endpoints read over HTTP from an xDS server's v1 registration API,
 * keyed by service id. getEndpointFromXdsServer fetches the full list, parses it and reconciles
 * the cache: services returned are added or overwritten, and services that are gone are dropped.
 * XdsRestServiceLifecycle calls it on a schedule. getEndpoints reads the cache and, on a miss,
 * fetches once on the caller's thread before falling back to an empty list. The nested
 * EndpointResult and Host classes are the JSON shapes fastjson fills once the response's
 * hyphenated and underscored keys are renamed.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsService;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * @description xds-client 获取PE实例endpoint信息
 */
public class XdsRestClientServiceImpl implements XdsService {
    private final static PLogger LOGGER = PLoggerFactory.getLogger(XdsRestClientServiceImpl.class);

    private static final int HTTP_OK = 200;
    private static final String DEFAULT_XDS_SERVER = "istio-pilot.istio-system:15010";
    private static final String EDS_API_V1 = "v1/registration";


    /**
     * Shared between the scheduler thread and callers. Each list is stored whole on refresh, and
     * this class never changes a stored list afterwards.
     */
    public final ConcurrentMap<String, List<Endpoint>> XDS_ENDPOINTS = new ConcurrentHashMap<>();


    @Inject
    public XdsRestClientServiceImpl() {
    }

    @Override
    public List<Endpoint> getEndpoints(String serviceId) {
        LOGGER.warn("Try to get endpoint from xds. serviceId:{}", serviceId);
        // With xDS disabled the answer is null. An unknown service with xDS enabled gives an empty
        // list instead.
        if (!MicroServiceConfig.isEnvoyXdsEnable()) {
            return null;
        }
        // A miss triggers a full blocking fetch on the caller's thread, bounded by the timeouts in
        // doGet. Every lookup of a service the server does not list repeats that fetch.
        if (!XDS_ENDPOINTS.containsKey(serviceId)) {
            getEndpointFromXdsServer();
        }
        if (!XDS_ENDPOINTS.containsKey(serviceId)) {
            return new ArrayList<>(0);
        }
        return XDS_ENDPOINTS.get(serviceId);
    }

    @Override
    public void getEndpointFromXdsServer() {
        LOGGER.warn("Start to get endpoints from xds server");
        try {
            String xdsServer = MicroServiceConfig.getEnvoyXdsServer();
            if (StringUtils.isEmptyOrNull(xdsServer)) {
                xdsServer = DEFAULT_XDS_SERVER;
                LOGGER.warn("Xds server is default server:{}", DEFAULT_XDS_SERVER);
            }

            Map<String, List<Endpoint>> configs = fetchEndpoints(xdsServer);
            // A failed fetch (no answer, a non-200 status, an empty body) keeps the cached endpoints;
            // an answer that lists no services removes them all below.
            if (configs == null) {
                return;
            }

            // keySet is a live view of the cache, so stale keys are copied into deleteKeys before
            // any put or remove changes it.
            Set<String> existingKeys = XDS_ENDPOINTS.keySet();
            Set<String> newKeys = configs.keySet();

            Set<String> deleteKeys = new HashSet<>();
            for (String existingKey : existingKeys) {
                if (!newKeys.contains(existingKey)) {
                    deleteKeys.add(existingKey);
                }
            }

            // New entries are written before stale ones are removed. Readers therefore never see a
            // still-listed service vanish mid-refresh, though they may briefly see one about to be
            // removed.
            for (Map.Entry<String, List<Endpoint>> entry : configs.entrySet()) {
                XDS_ENDPOINTS.put(entry.getKey(), entry.getValue());
            }

            if (!deleteKeys.isEmpty()) {
                for (String delKey : deleteKeys) {
                    XDS_ENDPOINTS.remove(delKey);
                }
            }
        } catch (Exception e) {
            // Failures inside fetchEndpoints, such as unparsable JSON, happen before any write, so
            // the cache keeps its previous contents.
            LOGGER.error("Get endpoint failed", e);
        }
        LOGGER.warn("Complete to get endpoints from xds server");

    }


    private Map<String, List<Endpoint>> fetchEndpoints(String xdsServer) {
        String url = String.format("http://%s/%s", xdsServer, EDS_API_V1);
        LOGGER.warn("Query endpoint from xds server. usr:{}", url);

        String entity = doGet(url);
        LOGGER.warn("The xds response:{}", entity);

        if (StringUtils.isEmptyOrNull(entity)) {
            LOGGER.warn("Cannot get endpoints.");
            return null;
        }

        // replaceAll takes a regex, but neither pattern has special characters, so both act as
        // plain text replacements anywhere in the body. The renaming lets fastjson map the keys
        // onto serviceKey and ipAddress.
        entity = entity.replaceAll("service-key", "serviceKey");
        entity = entity.replaceAll("ip_address", "ipAddress");

        LOGGER.warn("Endpoint string toing object");
        List<EndpointResult> endpointResults = JSON.parseArray(entity, EndpointResult.class);
        LOGGER.warn("Endpoint string to object");

        // A null parse result is treated like a failed fetch, so the cache is left unchanged.
        if (endpointResults == null) {
            return null;
        }
        Map<String, List<Endpoint>> result = new HashMap<>();
        for (EndpointResult endpointResult : endpointResults) {
            String serviceKey = endpointResult.getServiceKey();
            // The service id is the key up to its first dot, so "orders.default.svc" becomes
            // "orders", and keys sharing that prefix are merged into one list. A key with no dot
            // makes indexOf return -1, substring throws, and the whole refresh is abandoned.
            String serviceId = serviceKey.substring(0, serviceKey.indexOf("."));

            List<Endpoint> endpoints = result.get(serviceId);
            if (endpoints == null) {
                endpoints = new ArrayList<>();
                result.put(serviceId, endpoints);
            }

            List<Host> hosts = endpointResult.getHosts();

            // Each host becomes an Endpoint with no weight set, unlike the gRPC client, which
            // copies weights.
            for (Host host : hosts) {
                Endpoint endpoint = new Endpoint();
                endpoint.setHost(host.getIpAddress());
                endpoint.setServiceName(serviceId);
                endpoint.setPort(host.getPort());

                endpoints.add(endpoint);
            }
        }
        return result;
    }

    /**
     * Returns the response body with its line breaks removed, or null on a non-200 status or any
     * IOException. Connecting waits at most one second and reading at most two.
     */
    private String doGet(String url) {
        HttpURLConnection conn = null;
        BufferedReader br = null;

        try {
            conn = (HttpURLConnection)new URL(url).openConnection();

            // Get 请求
            conn.setRequestMethod("GET");
            // 设置读取时间
            conn.setReadTimeout(2000);
            // 设置连接时间
            conn.setConnectTimeout(1000);
            // 设置请求头
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Charset", "UTF-8");

            final int responseCode = conn.getResponseCode();
            if (responseCode == HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line=br.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            } else {
                LOGGER.error("doGet failed. code:{}", responseCode);
                return null;
            }
        } catch (IOException e) {
            LOGGER.error("doGet failed. url:{}", url, e);
            return null;
        } finally {
            // Both cleanups run on every path, including the early returns inside the try.
            if (conn != null) {
                conn.disconnect();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LOGGER.warn("Close bufferedReader failed", e);
                }
            }
        }
    }

    private class FetchWorker implements Runnable {
        @Override
        public void run() {
            try {
                LOGGER.warn("Start get endpoints");
                XdsRestClientServiceImpl.this.getEndpointFromXdsServer();
            } catch (Exception e) {
                LOGGER.error("[ FetchWorker ] exception e", e);
            }
        }
    }


    /**
     * JSON shape of one service entry after key renaming: its service key and its list of hosts.
     */
    static class EndpointResult {
        private String serviceKey;
        private List<Host> hosts;

        public String getServiceKey() {
            return serviceKey;
        }

        public void setServiceKey(String serviceKey) {
            this.serviceKey = serviceKey;
        }

        public List<Host> getHosts() {
            return hosts;
        }

        public void setHosts(List<Host> hosts) {
            this.hosts = hosts;
        }
    }

    /**
     * One host entry in the response; port stays 0 when the JSON omits it.
     */
    static class Host {
        private String ipAddress;
        private int port;

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }
    }


}

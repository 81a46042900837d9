/*
 * Sends log batches to a Loki push endpoint over HTTP. A daemon probe thread checks every five
 * minutes whether the endpoint answers. On the first success it fixes the endpoint, the tenant id
 * and a token derived from the cluster name, and marks the client ready. sendLokiQuietly sends
 * only while ready: it posts batches encoded as protobuf, or as JSON once encoding has failed. It
 * counts failures, and too many of them clear ready and leave re-enabling to the probe thread.
 */
package com.alibaba.apm.arms.logger.loki;

import com.alibaba.fastjson.JSON;
import com.grafana.loki.logproto.Logproto;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.SocketConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;

public class LokiClient {

    private RequestConfig       requestConfig;

    private CloseableHttpClient client;

    private String              userId;

    private String              lokiCluster;
    private String              lokiEndpoint;
    private String              backupLokiCluster = "agent-logs-dev";
    private String              backupEndpoint = "203.0.113.10:3100";

    /**
     * Written by the probe thread and read by sending threads, hence volatile; availableEndpoint
     * stays null until the first successful probe.
     */
    private volatile String     availableEndpoint;
    private volatile String     availableCluster;

    private volatile boolean    ready;
    private volatile boolean    sendByJson = false;
    private volatile String     tenantId;
    private volatile String     password;

    private Throwable           notReadyReason;

    /**
     * Failure counters shared by sending threads; the thresholds in sendLokiQuietly reset them to
     * zero when they trip.
     */
    private AtomicInteger       failedCountOfIO = new AtomicInteger(0);
    private AtomicInteger       failedCountOfOthers = new AtomicInteger(0);

    private Thread              probeThread;
    private int                 probeCount = 0;

    private final PLogger       logger                   = PLoggerFactory.getLogger(getClass());

    /**
     * regionId forms both names. Region "x" gives cluster "agent-logs-x" and an endpoint host
     * starting "loki-x-"; a non-empty endpoint (host:port) replaces that host.
     */
    public LokiClient(String userId, String regionId, String endpoint){
        this.userId = userId;

        this.requestConfig = RequestConfig
                .custom()
                .setConnectionRequestTimeout(15000)
                .setConnectTimeout(15000)
                .setSocketTimeout(15000).build();

        this.client = HttpClients.custom().setMaxConnTotal(50000).setMaxConnPerRoute(50000)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(3, true))
                .setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(900000).build())
                .setDefaultRequestConfig(requestConfig).build();

        this.lokiCluster = "agent-logs-" + regionId;
        this.lokiEndpoint = endpoint == null || endpoint.isEmpty() ? "loki-" + regionId + "-internal.aliyuncs.com:3100" : endpoint;
        this.probeThread  = new LokiUriProbeThread();

    }

    public void start(){
        this.probeThread.start();
    }

    private void chooseClusterAndEndpoint(){
        // probeCount starts at 0 and is never reset, so probes run for counts 0 through 10, eleven
        // in all at five-minute intervals; after that, a client that has lost ready stays off.
        if(ready || probeCount > 10){
            return;
        }
        probeCount++;

        boolean connectable = isUrlConnectable(lokiEndpoint);
        if (connectable) {
            availableEndpoint = lokiEndpoint;
            availableCluster = lokiCluster;
            // Tenant id and token are written before the volatile ready flag, so a sender that
            // sees ready also sees them.
            tenantId = userId + "_" + lokiCluster;
            password = Util.md5Hex(lokiCluster);
            ready = true;
        }
    }

    private boolean isUrlConnectable(String url){
        try{
            URL urlObj = new URL("http://" + url + "/loki/api/v1/push");
            URLConnection urlConnection = urlObj.openConnection();
            urlConnection.setConnectTimeout(5000);
            HttpURLConnection httpURLConnection = ((HttpURLConnection)urlConnection);
            httpURLConnection.setRequestMethod("GET");
            // Any HTTP status, even an error, counts as reachable; only an exception, such as a
            // refused connection or the five-second connect timeout, marks the endpoint
            // unavailable.
            httpURLConnection.getResponseCode();
            return true;
        }catch (Throwable t){
            logger.warn(String.format("connect loki url {%s} endpoint failed", url), t);
            return false;
        }
    }
    public void sendLokiQuietly(Batch batch) {

        if(!ready || availableEndpoint == null){
            return;
        }

        // More than 30 send exceptions clear ready and restart the count; the current batch is
        // still sent, and later ones wait for a successful probe.
        if(failedCountOfIO.get() > 30){
            ready = false;
            failedCountOfIO.set(0);
        }

        // More than 50 non-2xx responses also stop sending and restart their count.
        if(failedCountOfOthers.get() > 50){
            ready = false;
            failedCountOfOthers.set(0);
        }

        // Once set, sendByJson is never cleared, so after one encoding failure every later batch
        // goes out as JSON.
        if(sendByJson){
            sendByJson(batch);
            return;
        }

        byte[] body = null;
        try {
            body = batch.encode();
        }catch (Throwable t){
            logger.warn("Encode loki batch failed", t);
            sendByJson = true;
        }

        //编码失败时改用json格式发送
        if(body == null && sendByJson){
            sendByJson(batch);
            return;
        }
        sendRequest("http://" + availableEndpoint + "/loki/api/v1/push", body, "application/x-protobuf ");

    }

    private void sendByJson(Batch batch) {
        PushRequest request = new PushRequest();
        List<PushRequest.Stream> streamList = new LinkedList<PushRequest.Stream>();
        request.setStreams(streamList);
        // Each protobuf stream becomes one JSON stream, and its logType is read back from the
        // label map the batch kept for that stream.
        for(Logproto.Stream stream : batch.getStreams().values()){
            PushRequest.Stream newStream = new PushRequest.Stream();
            String logType = batch.getOriginalLabel(stream.getLabels()).get("logType");
            // The label maps built by Constants hold Util.quote outputs, so the default type is
            // matched in its quoted form; other types arrive already quoted, and that is why
            // getOrInitJsonLabels(String) inserts them as given.
            if (logType.equalsIgnoreCase("\"plog\"")){
                newStream.setLabels(Constants.getOrInitJsonLabels());
            }else {
                newStream.setLabels(Constants.getOrInitJsonLabels(logType));
            }
            for(Logproto.Entry entry : stream.getEntriesList()){
                // Entry timestamps hold whole seconds only, so the millisecond field of the
                // formatted UTC time is always 000.
                String time = Constants.getFormatter().format(new Date(entry.getTimestamp().getSeconds() * 1000));
                newStream.getEntries().add(new PushRequest.Entry(time, entry.getLine()));
            }

            streamList.add(newStream);
        }

        sendRequest("http://" + availableEndpoint + "/api/prom/push", JSON.toJSONString(request).getBytes(), "application/json");
    }

    public void sendRequest(final String urlStr, byte[] content, String contentType) {

        HttpURLConnection con = null;
        BufferedReader buffer = null;
        StringBuffer resultBuffer = null;
        try {
            URL url = new URL(urlStr);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            // The token and tenant id set by the probe go into every request as headers.
            con.setRequestProperty("X-Scope-Token", password);
            con.setRequestProperty("X-Scope-OrgID", tenantId);
            con.setRequestProperty("Content-Type", contentType);
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setUseCaches(false);
            con.getOutputStream().write(content);
            con.getOutputStream().flush();

            int statusCode = con.getResponseCode();
            // HttpURLConnection.getInputStream throws for status codes of 400 and above, so those
            // responses land in the catch and count as IO failures; the range check below sees
            // only codes that return a body normally.
            InputStream inputStream = con.getInputStream();

            resultBuffer = new StringBuffer();
            String line = "";
            buffer = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = buffer.readLine()) != null) {
                resultBuffer.append(line);
            }

            inputStream.close();

            if(statusCode < 200 || statusCode >= 300){
                failedCountOfOthers.incrementAndGet();
                logger.warn("Send to loki failed " + resultBuffer.toString());
            }

        } catch (Throwable e) {
            // Every exception, from connecting through reading the reply, counts toward the IO
            // threshold checked in sendLokiQuietly.
            failedCountOfIO.incrementAndGet();
            if (con != null) {
                con.disconnect();
            }
        }
    }

    class LokiUriProbeThread extends Thread {
        public LokiUriProbeThread() {
            // A daemon thread, so the probe never keeps the JVM alive.
            super("Loki-uri-probe-thread-thread-");
            super.setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    chooseClusterAndEndpoint();
                    // The sleep sits inside the try, and every Throwable, including an
                    // interruption, is swallowed, so the loop never ends; the first probe runs as
                    // soon as start is called.
                    Thread.sleep(5 * 60 * 1000);
                } catch (Throwable e) {
                }
            }
        }
    }
}

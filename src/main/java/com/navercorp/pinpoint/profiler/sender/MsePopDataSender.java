package com.navercorp.pinpoint.profiler.sender;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.thrift.TBase;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TSimpleJSONProtocol;

/**
 * Sends microservice data (metrics, events, metadata) as JSON in an HTTP POST to the MSE endpoint
 * of the settings ({@code profiler.mse.pop.url}); without an endpoint nothing is sent.
 */
public class MsePopDataSender {

    private static final PLogger logger = PLoggerFactory.getLogger(MsePopDataSender.class);

    private final String url;

    private final CloseableHttpClient client = HttpClients.createDefault();

    @Inject
    public MsePopDataSender(ProfilerConfig profilerConfig) {
        this.url = profilerConfig.readString("profiler.mse.pop.url", "");
    }

    /**
     * A Thrift DTO is written as simple JSON, any other object as its bean properties. True when the
     * endpoint answered with a 2xx status.
     */
    public boolean send(Object data) {
        if (StringUtils.isEmpty(url)) {
            logger.debug("no MSE endpoint, not sent: {}", data);
            return false;
        }
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setSocketTimeout(2000).setConnectTimeout(2000).build());
        try {
            String body = data instanceof TBase
                    ? new TSerializer(new TSimpleJSONProtocol.Factory()).toString((TBase<?, ?>) data)
                    : JSON.toJSONString(data);
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
            CloseableHttpResponse response = client.execute(post);
            try {
                return response.getStatusLine().getStatusCode() / 100 == 2;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            logger.warn("fail to send MSE data to {}: {}", url, e.toString());
            return false;
        }
    }
}

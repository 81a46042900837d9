/*
 * A ReplayDatasource that holds no data. Every lookup returns null, both iterators are empty,
 * checkout does nothing, and cloneDatasource returns this same instance. Its key builder ignores
 * all inputs and always builds one placeholder object, and its decoder passes values through
 * unchanged, so code written against a datasource can run without a backing store.
 */
package com.navercorp.pinpoint.profiler.context.result;

import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfoSupplier;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EmptyReplayDatasource implements ReplayDatasource {

    /**
     * One builder and one decoder are shared by all callers, so newKeyBuilder and getReplayDecoder
     * return the same objects on every call; neither keeps anything from earlier calls.
     */
    EmptyKeyBuilder emptyKeyBuilder = new EmptyKeyBuilder();
    EmtpyReplayDecoder emtpyReplayDecoder = new EmtpyReplayDecoder();

    @Override
    public String datasourceInfo() {
        // A fixed label rather than connection details, since there is nothing behind this
        // datasource.
        return "empty";
    }

    @Override
    public ReplayData getReplayData(Object key) {
        // null is the only answer, for any key or transaction and span id, meaning no recorded
        // data is found.
        return null;
    }

    @Override
    public ReplayData getReplayData(String transactionId, long spanId) {
        return null;
    }

    @Override
    public ReplayData getReplayData(String transactionId, long spanId, int id) {
        return null;
    }

    @Override
    public ReplayEvent getEventResult(Object key) {
        return null;
    }

    @Override
    public Iterator<ReplayData> replayDataIterator(String agentId) {
        // An empty iterator rather than null, so callers can loop without a null check.
        return  Collections.<ReplayData>emptyIterator();
    }

    @Override
    public Iterator<ReplayData> replayDataIterator(String appName, long start, long end) {
        return  Collections.<ReplayData>emptyIterator();
    }

    @Override
    public ReplayDecoder getReplayDecoder() {
        return emtpyReplayDecoder;
    }

    @Override
    public ReplayDatasource cloneDatasource() {
        return this;
    }

    @Override
    public List<DatasourceInfoSupplier> getDatasourceInfoSuppliers() {
        // Returns the raw immutable empty list through an unchecked conversion; adding to it
        // throws UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void checkout(DatasourceInfo agentKey) {

    }

    @Override
    public ReplayKeyBuilder newKeyBuilder() {
        return emptyKeyBuilder;
    }

    class EmptyKeyBuilder implements ReplayKeyBuilder {
        /**
         * Created once per builder, and because the datasource keeps a single builder, every
         * buildKey call returns this one object regardless of the inputs set.
         */
        Object emptyKey = new Object();

        @Override
        public void setDataType(short dataType) {

        }

        @Override
        public void setAppName(String appName) {

        }

        @Override
        public void setApi(String api) {

        }

        @Override
        public void setReturnType(String returnType) {

        }

        @Override
        public Object buildKey() {
            return emptyKey;
        }

        @Override
        public Object getMeta() {
            // No meta exists, so meta, metaJson and getSearchAttrs all return null and the data
            // type reads 0.
            return null;
        }

        @Override
        public short getDataType() {
            return 0;
        }

        @Override
        public String metaJson(Object meta) {
            return null;
        }

        @Override
        public String getSearchAttrs(Object meta) {
            return null;
        }

        @Override
        public void setArgs(Class[] argTypes, Object[] args) {

        }
    }

    class EmtpyReplayDecoder implements ReplayDecoder {

        @Override
        public Object convertMetaValue(Object value, Type genericType) {
            // The value comes back untouched whatever the target type, so nothing is converted or
            // copied.
            return value;
        }

        @Override
        public Object convertBodyValue(Object value, Type genericType) {
            return value;
        }

        /**
         * Leaves the target object unchanged.
         */
        @Override
        public void mergeByBody(Object from, Object to) {

        }
    }

}

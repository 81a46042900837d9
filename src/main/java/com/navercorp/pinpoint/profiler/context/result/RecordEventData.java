/*
 * Mutable RecordEvent that the profiler fills in while a call is recorded. The constructor
 * installs empty info, meta and body parts. API name, argument data, return type, data type and
 * application name go into the meta, while result and throwable are wrapped as BaseData on the
 * event. initMetaBytes encodes the meta with the current codec and caches the bytes for
 * getMetaBytes, so it must run after the meta setters for the bytes to reflect them.
 */
package com.navercorp.pinpoint.profiler.context.result;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.yittrace.codec.CodecConstant;
import com.navercorp.pinpoint.yittrace.record.result.BaseData;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventBody;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventInfo;
import com.navercorp.pinpoint.yittrace.record.result.RecordEventMeta;
import com.navercorp.pinpoint.yittrace.util.RecordEventUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordEventData extends RecordEvent implements RecordData {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordEventData.class.getName());

    private byte[] metaBytes = null;

    /**
     * The three parts are created up front so that getMeta in every setter has an object to write
     * into.
     */
    public RecordEventData() {
        super.setInfo(new RecordEventInfo());
        super.setMeta(new RecordEventMeta());
        super.setBody(new RecordEventBody());
    }

    @Override
    public void setDataType(short dataType) {
        getMeta().setDataType(dataType);
    }

    @Override
    public void setApi(String api) {
        getMeta().setApi(api);
    }

    @Override
    public void setArgs(Class<?>[] argTypes, Object... args) {
        List<BaseData> apiArgs = RecordEventUtils.createApiArgs(argTypes, args);
        // When createApiArgs yields null, any argument list set earlier on the meta is left in
        // place.
        if (apiArgs == null) {
            return;
        }

        getMeta().setApiArgs(apiArgs);
    }

    @Override
    public void setResult(Object result) {
        super.setResult(BaseData.create(result));
    }



    /**
     * null until initMetaBytes has succeeded at least once.
     */
    public byte[] getMetaBytes() {
        return metaBytes;
    }

    @Override
    public void setReturnType(String returnType) {
        getMeta().setReturnType(returnType);
    }

    @Override
    public void setAppName(String appName) {
        getMeta().setApplicationName(appName);
    }

    @Override
    public void setThrowable(Throwable throwable) {
        super.setThrowable(BaseData.create(throwable));
    }

    @Override
    public Object throwableData(Throwable throwable) {
        // Unlike setThrowable, this only converts the throwable and returns it, leaving the event
        // unchanged.
        return BaseData.create(throwable);
    }

    @Override
    public boolean recording() {
        return true;
    }

    @Override
    public void initMetaBytes() {
        // On an encoding failure only a warning is logged, and metaBytes keeps its previous value,
        // which is null if no encode has succeeded yet.
        try {
            metaBytes = CodecConstant.getCodecType().getObjectCoder().encodeMeta(getMeta());
        } catch (IOException e) {
            LOGGER.warn("init meta bytes encode meta fail", e);
        }
    }
}

/*
 * Writes serialized records to an output stream that a subclass supplies through createOutput,
 * framing them so a reader can split them. Each record is a 4-byte length followed by its bytes. A
 * header built from the message type, the "appId|resourceId" context and the timestamp comes
 * before a record whenever the timestamp changes, more than a megabyte of record bytes has built
 * up, or a flush has happened. flush, stop and switchOutput manage the stream's lifetime. When
 * createOutput returns null, each send writes nothing and returns 0.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.util.MessageHeaderBuilder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 将序列化后的DTO转换为二进制日志
 */
public abstract class TransmissionStrategy {

    protected final PLogger logger = PLoggerFactory.getLogger(TransmissionStrategy.class);

    protected String senderPropsPrefix;
    protected final AgentInformation agentInformation;
    protected final ProfilerConfig profilerConfig;
    /**
     * Cached "appId|resourceId", stored only once the resource id is known.
     */
    private String appAndCollectorIds;
    private MessageHeaderBuilder messageCreator;

    /**
     * Null when createOutput failed; send, flush and stop all check for that.
     */
    protected BufferedOutputStream output;

    /**
     * Record bytes written since the last header, not counting headers or length prefixes.
     */
    private int length = 0;

    private int OneMB = 1048576;

    /**
     * Starts at 0, so the first send with any other timestamp writes a header.
     */
    private long lastTimestamp;

    /**
     * Set by a successful flush so the next record starts with a new header; ApmDataSender flushes
     * after each DTO.
     */
    private boolean isFlushed = false;

    /**
     * Read from "<prefix>message.type", default 0, and written into every header.
     */
    protected int msgType;

    public TransmissionStrategy(ProfilerConfig profilerConfig, AgentInformation agentInformation,
                                String senderPropsPrefix) {

        this.senderPropsPrefix = senderPropsPrefix;
        this.agentInformation = agentInformation;
        this.profilerConfig = profilerConfig;
        this.messageCreator = new MessageHeaderBuilder();
        this.msgType = profilerConfig.readInt(this.senderPropsPrefix + "message.type", 0);

        // The fields above are assigned before createOutput runs so subclasses can read them.
        // Subclass field initializers have not run yet at this point.
        output = createOutput();
    }

    protected abstract BufferedOutputStream createOutput();

    /**
     * Returns the bytes written by this call. Example: a 100-byte record with no header due
     * returns 104; when a header is due, its length is added too.
     */
    public int send(byte[] dtoBytes, long timestamp) throws IOException {

        if (this.messageCreator == null || output == null) {
            logger.error("Failed to create name pipe file. No Data will be sent !!!");
            return 0;
        }

        int msgLength = 0;

        // Counted before the check, so the record that pushes the total past OneMB gets the header
        // and the counter restarts at 0 without it. Example: 600000 then 500000 bytes gives
        // 1100000 > 1048576, so a header is written and length becomes 0.
        this.length += dtoBytes.length;

        if ((timestamp != this.lastTimestamp) || (this.length > OneMB) || isFlushed) {
            this.length = 0;
            this.lastTimestamp = timestamp;
            this.isFlushed = false;

            String context = getCollectorContext();
            byte[] header = this.messageCreator.createHeader(this.msgType, context, timestamp);
            msgLength += header.length;
            output.write(header);
        }
        // ByteBuffer defaults to big-endian, so the length's most significant byte comes first.
        byte[] msgLengthByte = ByteBuffer.allocate(4).putInt(dtoBytes.length).array();
        msgLength += (4 + dtoBytes.length);
        output.write(msgLengthByte);
        output.write(dtoBytes);

        return msgLength;
    }

    /**
     * Flushes before closing so buffered records reach the output; an IOException is logged, not
     * thrown.
     */
    public void stop() {
        try {
            if (output != null) {
                flush();
                output.close();
            }
        } catch (IOException e) {
            logger.error("release named pipe message writer failed. because of {}", e);
        }
    }

    // appId|collectorId
    protected String getCollectorContext() {

        // While the resource id is null, the context is rebuilt on each call and not cached, so a
        // resource id set later is picked up; once known, it is cached for good.
        if (appAndCollectorIds == null) {
            String context = agentInformation.getAppId() + "|" + agentInformation.getResourceId();
            if (agentInformation.getResourceId() == null) {
                return context;
            }
            appAndCollectorIds = context;
        }

        return appAndCollectorIds;
    }

    protected void switchOutput() {
        // stop flushes, which sets isFlushed, so the first record in the new output starts with a
        // header. If createOutput returns null, sends return 0 from then on.
        stop();
        this.output = createOutput();
    }

    public void flush() {
        // Does nothing without an output; isFlushed changes only when the flush succeeds.
        if (this.output == null) {
            return;
        }
        try {
            this.output.flush();
            isFlushed = true;
        } catch (IOException e) {
            logger.error("Flush data failed. because of {}", e);
        }
    }
}

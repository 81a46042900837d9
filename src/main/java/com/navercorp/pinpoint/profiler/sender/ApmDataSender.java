/*
 * Base sender that reads its settings under one property prefix, serializes each DTO and writes
 * the bytes to every configured transmission strategy. The constructor normalizes the prefix, runs
 * init0 to build the serializer, strategies and queueing executor when enabled, then registers for
 * configuration changes. sendPacket, the AbstractDataSender hook, passes each DTO to transmit.
 * transmit unwraps wrappers, serializes single beans or lists, sends every byte array to each
 * strategy and flushes it. onConfigChange rebuilds the sender only when the enabled setting flips.
 * stop disables the sender before shutting down the executor and strategies.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.IConfig;
import com.navercorp.pinpoint.bootstrap.config.IConfigChangeListener;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.profiler.AgentInformation;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.thrift.TBase;

public class ApmDataSender<DTO> extends AbstractDataSender<DTO> implements IConfigChangeListener {

    /**
     * Keys are appended to the normalized prefix, e.g. prefix "kpi." reads "kpi.queue.size",
     * default 250.
     */
    private final static String QUEUE_SIZE_KEY = "queue.size";

    private final static String ENABLED_KEY = "enabled";

    protected final static String SERIALIZATION_KEY = "serialization";

    protected ProfilerConfig profilerConfig;

    protected String propsPrefix;

    protected final String name;

    /**
     * Built by init0 when enabled and stays null if the sender was never enabled, which
     * stopTransmissionStrategies checks.
     */
    private List<TransmissionStrategy> transmissionStrategies;

    /**
     * Set by init0 from the config and cleared first by stop; transmit drops every DTO while it is
     * false.
     */
    private boolean enabled = false;

    /**
     * Created by the first enabled init0 and reused by later reinitializations, so the queue size
     * setting is read only when it is first created.
     */
    protected AsyncQueueingExecutor<DTO> executor;

    protected ISerializationStrategy<DTO> serializationStrategy;

    protected AgentInformation agentInfo;

    /**
     * @return the agentInfo
     */
    public AgentInformation getAgentInfo() {
        return agentInfo;
    }

    protected static final PLogger logger = PLoggerFactory.getLogger(ApmDataSender.class);

    /**
     * Example: prefix "kpi" becomes "kpi.", giving the name "kpi.sender". init0 runs before
     * register, so change notifications only reach a sender that has finished initializing; if
     * init0 throws, the constructor fails after stop has run.
     */
    public ApmDataSender(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {
        if (!senderPropsPrefix.endsWith(".")) {
            senderPropsPrefix = senderPropsPrefix + ".";
        }

        this.profilerConfig = profilerConfig;

        this.propsPrefix = senderPropsPrefix;

        this.name = propsPrefix + "sender";
        this.agentInfo = agentInformation;

        init0(profilerConfig, agentInformation, senderPropsPrefix);

        register();

        logger.warn("starting data  sender " + this);

    }

    protected void register() {
        ProfilerConfig.CHANGES_HADNLER.register4Change(this);
    }

    public String getName() {
        return name;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean enabled() {
        return this.enabled;
    }

    /**
     * The enabled flag is set before the try block. On any exception, stop disables the sender and
     * releases what was built, and the exception then propagates, either out of the constructor or
     * into onConfigChange's catch.
     */
    private final void init0(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {

        // 是否激活
        setEnabled(profilerConfig.readBoolean(senderPropsPrefix + ENABLED_KEY, true));

        try {

            if (enabled()) {

                this.serializationStrategy = getSerlizationStrategy(profilerConfig, agentInformation, senderPropsPrefix);

                // A copy-on-write list, so transmit on the executor thread iterates a snapshot while
                // onConfigChange stops and clears the strategies.
                this.transmissionStrategies = new CopyOnWriteArrayList<TransmissionStrategy>(
                        initTransmissionStrategies(profilerConfig, agentInformation, senderPropsPrefix));

                if (this.executor == null) {
                    executor = createAsyncQueueingExecutor(profilerConfig.readInt(senderPropsPrefix + QUEUE_SIZE_KEY, 250), name);
                    logger.debug("APM - Stage 7: Initiate the AsyncQueueing with AsyncQueueingExecutorListener that invokes the execute method when a message is inserted");
                }

                init(profilerConfig, agentInformation, senderPropsPrefix);

            } else {
                logger.debug(name + " is disabled, skipping initialization");
            }
        } catch (Exception e) {
            logger.error("Failed to initialize " + name + " sender, disabling", e);
            stop();
            throw e;
        }
    }

    /**
     * Empty extension point that init0 calls last, only when enabled and after the serializer,
     * strategies and executor exist.
     */
    protected void init(ProfilerConfig profilerConfig, AgentInformation agentInformation, String senderPropsPrefix) {

    }

    /**
     * Reads "<prefix>serialization", default BINARY; an unknown name makes valueOf throw, and
     * init0 turns that into stop plus rethrow.
     */
    protected ISerializationStrategy<DTO> getSerlizationStrategy(ProfilerConfig profilerConfig,
            AgentInformation agentInformation, String senderPropsPrefix) {

        String serializationType = profilerConfig.readString(senderPropsPrefix + SERIALIZATION_KEY,
                ThriftSerializationType.BINARY.name());

        return (ISerializationStrategy<DTO>) SerializationFactory.createSerialization(serializationType);
    }

    /**
     * Delegates to the factory with the same prefix; init0 copies the returned list into a
     * copy-on-write list.
     */
    protected List<TransmissionStrategy> initTransmissionStrategies(ProfilerConfig profilerConfig,
            AgentInformation agentInformation, String senderPropsPrefix) {

        return TransmissionStrategyFactory.createTransmissionStrategies(profilerConfig, agentInformation,
                senderPropsPrefix);
    }

    /**
     * Example: the sender is running enabled and the new config says false. Strategies are stopped
     * and cleared, stopInner runs, and init0 records disabled without building anything; the
     * executor is left running. A later flip back to true builds a new serializer and new
     * strategies.
     */
    @Override
    public void onConfigChange(IConfig config) {

        if (logger.isDebugEnabled()) {
            logger.debug("Configuration had changed, reconfiguring transmission handlers");
        }

        // Other changes are ignored; reinitialization happens only when the enabled value of the
        // changed settings differs from the current state.
        if (enabled == config.readBoolean(propsPrefix + ENABLED_KEY, true)) {
            return;
        }

        stopTransmissionStrategies();

        stopInner();

        try {
            // The stored config is replaced before init0 so later reads see the new settings. If
            // init0 fails it has already called stop, so the sender ends disabled with its
            // executor stopped; here the error is only logged.
            this.profilerConfig = (ProfilerConfig) config;
            init0((ProfilerConfig) config, agentInfo, propsPrefix);

        } catch (Throwable t) {
            logger.error("configuration change reinitialization error due to:", t);
        }
    }

    /**
     * Thrift beans are not accepted through this method; this sender is fed through the sink
     * returned by getSink.
     */
    @Override
    public boolean send(TBase<?, ?> data) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void sendPacket(DTO dto) {
        transmit(dto, serializationStrategy);
    }

    /**
     * Wrappers supply their own timestamp and are unwrapped, while plain DTOs use the current
     * time. A List payload goes through serializeList and anything else through serialize. Each
     * strategy receives every byte array and is flushed before the next strategy starts.
     */
    protected final void transmit(DTO dto, ISerializationStrategy<DTO> serializationStrategy) {

        try {
            if (!this.enabled) {
                logger.info("sender " + name + " is disabled dropping message " + dto);
                // The finally block still runs, so a Closeable DTO is closed even when it is
                // dropped here.
                return;
            }

            boolean isKpiMsg = dto instanceof IThriftWrapper;

            // Precondition: every IThriftWrapper DTO must also implement ITimeAware; otherwise the
            // ClassCastException is caught and logged below and nothing is sent.
            long timestamp = isKpiMsg ? ((ITimeAware) dto).getTimestamp() : System.currentTimeMillis();

            DTO payload = isKpiMsg ? (DTO) ((IThriftWrapper) dto).unwrap() : dto;

            if (isKpiMsg) {
                logger.debug(
                        "APM - Stage 8: Serializing the thrift file brfore sending it. Adding a header with it's type for the consumer to use.");
            }

            List<byte[]> dtoBytes = (payload instanceof List) ?
                    serializationStrategy.serializeList((List<DTO>) payload) : serializationStrategy.serialize(payload);

            // A cleared list sends nothing. Because the catch is outside the loop, a failure in
            // one strategy skips the remaining strategies for this DTO.
            for (TransmissionStrategy transmissionStrategy : transmissionStrategies) {
                for (byte[] dtoByte : dtoBytes) {
                    transmissionStrategy.send(dtoByte, timestamp);
                }

                transmissionStrategy.flush();
            }
        } catch (Throwable ex) {
            logger.error("failed to send data", ex);
        } finally {
            if (dto instanceof Closeable) {
                try {
                    ((Closeable) dto).close();
                } catch (Throwable closeFailure) {
                    logger.error("failed to close dto: " + dto.getClass(), closeFailure);
                }
            }
        }
    }

    /**
     * Clears enabled first so transmit drops DTOs while shutdown runs. Errors are logged and not
     * thrown, which lets init0's failure path call it before rethrowing.
     */
    @Override
    public final void stop() {

        setEnabled(false);

        try {

            logger.warn("closing " + name + " sender");

            if (executor != null) {
                executor.stop();
            }

            stopTransmissionStrategies();

            stopInner();

        } catch (Throwable t) {
            logger.error("Failed to stop data sender " + name + "due to:", t);
        }
    }

    /**
     * Stops each strategy, which flushes and closes its output, then clears the list so a later
     * stop or config change never stops the same instances twice.
     */
    private final void stopTransmissionStrategies() {

        if (transmissionStrategies == null) {
            return;
        }

        for (TransmissionStrategy transmissionStrategy : transmissionStrategies) {
            transmissionStrategy.stop();
        }
        transmissionStrategies.clear();
    }

    /**
     * Empty hook called after the strategies are stopped, both by stop and by a config change that
     * flips enabled.
     */
    protected void stopInner() {

    }

    /**
     * Returns null until an enabled init0 has run, because only that creates the executor.
     */
    public AsyncSink<DTO> getSink() {
        return executor;
    }

    /**
     * Also used by the constructor's start-up log.
     */
    @Override
    public final String toString() {
        return "{ name: " + name + ", transmissions: " + transmissionStrategies + "}";
    }
}

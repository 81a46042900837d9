package com.navercorp.pinpoint.profiler.sender;

import java.util.Collection;

import org.apache.thrift.TBase;

/**
 * Base of the queued senders: what the executor takes off its queue goes to sendPacket, one message at a time.
 */
public abstract class AbstractDataSender<DTO> implements DataSender<TBase<?, ?>> {

    protected abstract void sendPacket(DTO dto);

    protected void sendPacketN(Collection<DTO> messageList) {
        for (DTO message : messageList) {
            sendPacket(message);
        }
    }

    protected AsyncQueueingExecutor<DTO> createAsyncQueueingExecutor(int queueSize, String executorName) {
        AsyncQueueingExecutor<DTO> executor = new AsyncQueueingExecutor<DTO>(queueSize, executorName);
        executor.setListener(new AsyncQueueingExecutorListener<DTO>() {
            @Override
            public void execute(Collection<DTO> messageList) {
                sendPacketN(messageList);
            }

            @Override
            public void execute(DTO message) {
                sendPacket(message);
            }
        });
        return executor;
    }
}

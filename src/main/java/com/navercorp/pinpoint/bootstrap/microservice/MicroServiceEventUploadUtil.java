/*
 * One LinkedBlockingQueue shared by all callers; with no bound given its capacity is
 * Integer.MAX_VALUE, so adding to it does not block in practice.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of microservice events waiting to be uploaded.
 */
public class MicroServiceEventUploadUtil {

    private static final BlockingQueue<MicroServiceEvent> EVENT_QUEUE = new LinkedBlockingQueue<MicroServiceEvent>();

    public static BlockingQueue<MicroServiceEvent> getEventQueue() {
        return EVENT_QUEUE;
    }

    /**
     * An event with only a type, null until set.
     */
    public static class MicroServiceEvent {

        private String type;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}

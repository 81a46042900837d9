package com.alibaba.apm.stat;

import com.alibaba.apm.common.store.StoreHandler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Gathers the stat lines written under its name and, on flush, hands them to its store handler as
 * one piece of data, the lines joined by the delimiter.
 */
public class SimpleStatHandler {

    private final String name;
    private final StoreHandler storeHandler;
    private final char delimiter;
    private final Queue<String> lines = new ConcurrentLinkedQueue<String>();

    public SimpleStatHandler(String name, StoreHandler storeHandler, char delimiter) {
        this.name = name;
        this.storeHandler = storeHandler;
        this.delimiter = delimiter;
    }

    public String getName() {
        return name;
    }

    public void stat(String line) {
        lines.add(line);
    }

    /**
     * Nothing is stored when no line came in since the last flush.
     */
    public void flush() {
        StringBuilder data = new StringBuilder();
        String line;
        while ((line = lines.poll()) != null) {
            if (data.length() > 0) {
                data.append(delimiter);
            }
            data.append(line);
        }
        if (data.length() == 0) {
            return;
        }
        storeHandler.store(data.toString());
        storeHandler.flush();
    }
}

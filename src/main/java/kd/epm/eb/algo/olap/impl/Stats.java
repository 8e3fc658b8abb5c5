/*
 * Collects timed items and free-text messages for a report. Each item starts its clock when
 * createStatItem makes it, and records the elapsed milliseconds only when closed. toString prints
 * all items in creation order, then all messages, one per line.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * What a build took, item by item, and its messages; toString lists both.
 */
public class Stats {
    private final List<StatItem> items = new ArrayList<StatItem>();
    private final List<String> messages = new ArrayList<String>();

    public StatItem createStatItem(String name) {
        StatItem item = new StatItem(name);
        items.add(item);
        return item;
    }

    public void appendMessage(String message) {
        messages.add(message);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (StatItem item : items) {
            sb.append(item).append('\n');
        }
        for (String message : messages) {
            sb.append(message).append('\n');
        }
        return sb.toString();
    }

    public static class StatItem {
        private final String name;
        private final StringBuilder text = new StringBuilder();
        /**
         * The clock starts at construction, so creating the item marks the start of the step it
         * measures.
         */
        private final long begin = System.currentTimeMillis();
        /**
         * -1 means not closed, and such an item prints without a time: "load: 10 rows" before
         * close, "load: 10 rows (42 ms)" after. A second close overwrites the time with the time
         * since creation.
         */
        private long cost = -1;

        StatItem(String name) {
            this.name = name;
        }

        public StatItem append(Object value) {
            text.append(value);
            return this;
        }

        public void close() {
            cost = System.currentTimeMillis() - begin;
        }

        @Override
        public String toString() {
            return name + ": " + text + (cost < 0 ? "" : " (" + cost + " ms)");
        }
    }
}

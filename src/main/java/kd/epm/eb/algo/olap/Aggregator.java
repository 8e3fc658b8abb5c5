/*
 * Two shared aggregators picked by name: SUM adds values as BigDecimal, COUNT counts records as a
 * long.
 */
package kd.epm.eb.algo.olap;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Merges measure values: appendValue takes a raw record into a stored value, appendAggregator
 * merges two aggregated values.
 */
public abstract class Aggregator implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Aggregator SUM = new Aggregator() {
        private static final long serialVersionUID = 1L;

        @Override
        public Object appendValue(Object value1, Object value2) {
            // A null incoming value keeps the stored one, so null rows are skipped; e.g. null then
            // 100 gives 100, then 200 gives 300.
            if (value2 == null) {
                return value1;
            }
            return value1 == null ? toBigDecimal(value2) : toBigDecimal(value1).add(toBigDecimal(value2));
        }

        @Override
        public Object appendAggregator(Object aggregator1, Object aggregator2) {
            // Merging two sums is the same addition, so a null on either side is skipped too.
            return appendValue(aggregator1, aggregator2);
        }
    };

    private static final Aggregator COUNT = new Aggregator() {
        private static final long serialVersionUID = 1L;

        @Override
        public Object appendValue(Object value1, Object value2) {
            // The incoming value is not read: null becomes 1, 1 becomes 2, one step per record.
            return value1 == null ? 1L : ((Number) value1).longValue() + 1L;
        }

        @Override
        public Object appendAggregator(Object aggregator1, Object aggregator2) {
            // Adds two counts, e.g. 3 and 2 give 5; both must be non-null numbers.
            return ((Number) aggregator1).longValue() + ((Number) aggregator2).longValue();
        }
    };

    public static Aggregator getAggregator(String name) throws OlapException {
        // Names match ignoring case; any name but sum or count throws.
        if ("sum".equalsIgnoreCase(name)) {
            return SUM;
        }
        if ("count".equalsIgnoreCase(name)) {
            return COUNT;
        }
        throw new OlapException("Unknown aggregator: " + name);
    }

    public static BigDecimal toBigDecimal(Object value) {
        // Other types go through toString, so Integer 100 becomes 100; value must not be null.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public abstract Object appendValue(Object value1, Object value2);

    public abstract Object appendAggregator(Object aggregator1, Object aggregator2);
}

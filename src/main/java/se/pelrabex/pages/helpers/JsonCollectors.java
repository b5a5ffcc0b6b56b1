/*
 * Provides stream collectors that build JSON-P builders. One gathers elements into a
 * JsonArrayBuilder; the other maps each element to a key and a value for a JsonObjectBuilder. Both
 * buffer elements in a plain Java collection during accumulation and convert them only in the
 * finisher, where each value's runtime type chooses the matching builder add overload.
 */
package se.pelrabex.pages.helpers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.json.JsonValue;

/**
 * Contains custom {@link Collector}s that work with the {@link JsonArrayBuilder} / {@link JsonObjectBuilder} classes.
 */
public class JsonCollectors {
    /**
     * Example: Stream.of("a", 1, null).collect(toArrayBuilder()) yields a builder for
     * ["a",1,null].
     */
    public static <T> Collector<T, ?, JsonArrayBuilder> toArrayBuilder() {
        return new ArrayBuilderCollector<>();
    }
    
    /**
     * Duplicate keys do not throw: the last value stored for a key wins. When partial results are
     * combined, the right-hand side overrides the left.
     */
    public static <T, K, U> Collector<T, Map<String, Object>, JsonObjectBuilder> toObjectBuilder(
        Function<? super T, String> keyMapper,
        Function<? super T, ?> valueMapper
    ) {
        return new ObjectBuilderCollector<>(keyMapper, valueMapper);
    }

    private static class ArrayBuilderCollector<T> implements Collector<T, List<T>, JsonArrayBuilder> {
        /**
         * Only the listed types plus null are accepted. A Short or a Character, for instance,
         * throws a RuntimeException. That happens in the finisher, after every element has already
         * been accumulated.
         */
        private static <T> JsonArrayBuilder add(JsonArrayBuilder builder, T value) {
            if (value instanceof String) return builder.add((String) value);
            if (value instanceof Integer) return builder.add((Integer) value);
            if (value instanceof Long) return builder.add((Long) value);
            if (value instanceof Float) return builder.add((Float) value);
            if (value instanceof Double) return builder.add((Double) value);
            if (value instanceof Boolean) return builder.add((Boolean) value);
            if (value instanceof BigInteger) return builder.add((BigInteger) value);
            if (value instanceof BigDecimal) return builder.add((BigDecimal) value);
            if (value instanceof JsonValue) return builder.add((JsonValue) value);
            if (value instanceof JsonObjectBuilder) return builder.add((JsonObjectBuilder) value);
            if (value instanceof JsonArrayBuilder) return builder.add((JsonArrayBuilder) value);
            if (value == null) return builder.addNull();

            throw new RuntimeException("Json can not handle value of class: " + String.valueOf(value.getClass()));
        }

        @Override
        public Supplier<List<T>> supplier() {
            return ArrayList::new;
        }

        @Override
        public BiConsumer<List<T>, T> accumulator() {
            return (list, value) -> list.add(value);
        }

        @Override
        public BinaryOperator<List<T>> combiner() {
            // Left is copied before right, so encounter order survives parallel collection.
            return (left, right) -> {
                List<T> result = new ArrayList<>(left);
                result.addAll(right);
                return result;
            };
        }

        @Override
        public Function<List<T>, JsonArrayBuilder> finisher() {
            return list -> {
                JsonArrayBuilder arr = Json.createArrayBuilder();
                for (T value : list) {
                    // The builder returned by each add is kept, so the chain continues on whatever
                    // instance the library hands back.
                    arr = add(arr, value);
                }
                return arr;
            };
        }

        @Override
        public Set<Collector.Characteristics> characteristics() {
            // No characteristics are declared, so the stream always runs the finisher and keeps
            // element order.
            return Collections.emptySet();
        }
    }
    
    private static class ObjectBuilderCollector<T> implements Collector<T, Map<String, Object>, JsonObjectBuilder> {
        private final Function<? super T, String> keyMapper;
        private final Function<? super T, ?> valueMapper;

        public ObjectBuilderCollector(
            Function<? super T, String> keyMapper,
            Function<? super T, ?> valueMapper
        ) {
            this.keyMapper = keyMapper;
            this.valueMapper = valueMapper;
        }

        private static JsonObjectBuilder add(JsonObjectBuilder builder, String key, Object value) {
            if (value instanceof String) return builder.add(key, (String) value);
            if (value instanceof Integer) return builder.add(key, (Integer) value);
            if (value instanceof Long) return builder.add(key, (Long) value);
            if (value instanceof Float) return builder.add(key, (Float) value);
            if (value instanceof Double) return builder.add(key, (Double) value);
            if (value instanceof Boolean) return builder.add(key, (Boolean) value);
            if (value instanceof BigInteger) return builder.add(key, (BigInteger) value);
            if (value instanceof BigDecimal) return builder.add(key, (BigDecimal) value);
            if (value instanceof JsonValue) return builder.add(key, (JsonValue) value);
            if (value instanceof JsonObjectBuilder) return builder.add(key, (JsonObjectBuilder) value);
            if (value instanceof JsonArrayBuilder) return builder.add(key, (JsonArrayBuilder) value);
            if (value == null) return builder.addNull(key);

            throw new RuntimeException("Json can not handle value of class: " + String.valueOf(value.getClass()));
        }

        @Override
        public Supplier<Map<String, Object>> supplier() {
            return HashMap::new;
        }

        @Override
        public BiConsumer<Map<String, Object>, T> accumulator() {
            // HashMap accepts null values, and the finisher turns them into JSON null.
            return (map, entry) -> map.put(keyMapper.apply(entry), valueMapper.apply(entry));
        }

        @Override
        public BinaryOperator<Map<String, Object>> combiner() {
            return (left, right) -> {
                Map<String, Object> result = new HashMap<>();
                result.putAll(left);
                result.putAll(right);
                return result;
            };
        }

        @Override
        public Function<Map<String, Object>, JsonObjectBuilder> finisher() {
            // Keys are added in HashMap iteration order, not stream order.
            return map -> {
                JsonObjectBuilder builder = Json.createObjectBuilder();
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    builder = add(builder, entry.getKey(), entry.getValue());
                }
                return builder;
            };
        }

        @Override
        public Set<Collector.Characteristics> characteristics() {
            // UNORDERED is declared because the HashMap buffer drops encounter order anyway.
            return Collections.unmodifiableSet(EnumSet.of(Collector.Characteristics.UNORDERED));
        }
    }
}

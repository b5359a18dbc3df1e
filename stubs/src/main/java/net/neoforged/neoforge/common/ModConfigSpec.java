// Stand-in for net.neoforged.neoforge.common.ModConfigSpec (NeoForge): defined values with defaults, loaded from and saved to flat `key = value` lines.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public void load(Path file) throws IOException {
        this.file = file;
        if (!Files.isRegularFile(file)) {
            return;
        }
        for (String line : Files.readAllLines(file)) {
            String trimmed = line.strip();
            int eq = trimmed.indexOf('=');
            // Section headers are skipped, so a key is matched by its bare name in any section;
            // NeoForge parses TOML and keys values by their full section path.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("[") || eq < 0) {
                continue;
            }
            ConfigValue<?> value = values.get(trimmed.substring(0, eq).strip());
            if (value != null) {
                value.parse(trimmed.substring(eq + 1).strip());
            }
        }
    }

    public void save() {
        if (file == null) {
            return;
        }
        StringBuilder out = new StringBuilder();
        // Writes one flat line a value, with no sections or comments, where NeoForge writes a TOML
        // file.
        values.forEach((key, value) -> out.append(key).append(" = ").append(value.written()).append('\n'));
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new IllegalStateException("config save failed: " + file, e);
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        public Builder comment(String... lines) {
            return this;
        }

        /**
         * No section path is kept, so one key name defined under two sections shares one entry
         * here, unlike NeoForge.
         */
        public Builder push(String section) {
            return this;
        }

        public Builder pop() {
            return this;
        }

        private <V extends ConfigValue<?>> V add(String key, V value) {
            values.put(key, value);
            return value;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(key, new BooleanValue(defaultValue));
        }

        public ConfigValue<String> define(String key, String defaultValue) {
            return add(key, new ConfigValue<>(defaultValue, ModConfigSpec::unquote, v -> '"' + v + '"'));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(key, new IntValue(defaultValue, min, max));
        }

        public LongValue defineInRange(String key, long defaultValue, long min, long max) {
            return add(key, new LongValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(key, new DoubleValue(defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(key, new EnumValue<>(defaultValue));
        }

        public ConfigValue<List<? extends String>> defineListAllowEmpty(String key, List<? extends String> defaultValue,
                Predicate<Object> elementValidator) {
            return add(key, new ConfigValue<List<? extends String>>(List.copyOf(defaultValue), text -> {
                String inner = text.strip();
                if (inner.startsWith("[") && inner.endsWith("]")) {
                    inner = inner.substring(1, inner.length() - 1);
                }
                List<String> list = new ArrayList<>();
                Arrays.stream(inner.split(",")).map(ModConfigSpec::unquote).filter(s -> !s.isEmpty())
                        .filter(elementValidator).forEach(list::add);
                return List.copyOf(list);
            }, list -> list.stream().map(s -> "\"" + s + "\"").collect(Collectors.joining(", ", "[", "]"))));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    private static String unquote(String text) {
        String s = text.strip();
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final Function<String, T> parser;
        private final Function<T, String> writer;
        private T value;

        ConfigValue(T defaultValue, Function<String, T> parser, Function<T, String> writer) {
            this.defaultValue = defaultValue;
            this.parser = parser;
            this.writer = writer;
            this.value = defaultValue;
        }

        /**
         * Returns the default before any load here; NeoForge throws when a value is read before
         * its config is loaded.
         */
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        void parse(String text) {
            try {
                T parsed = parser.apply(text);
                value = parsed == null ? defaultValue : parsed;
            } catch (RuntimeException e) {
                value = defaultValue;
            }
        }

        String written() {
            return writer.apply(value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, text -> switch (text) {
                case "true" -> true;
                case "false" -> false;
                default -> null;
            }, String::valueOf);
        }

        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, text -> {
                int v = Integer.parseInt(text);
                return v < min || v > max ? null : v;
            }, String::valueOf);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(long defaultValue, long min, long max) {
            super(defaultValue, text -> {
                long v = Long.parseLong(text);
                return v < min || v > max ? null : v;
            }, String::valueOf);
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, text -> {
                double v = Double.parseDouble(text);
                return v < min || v > max ? null : v;
            }, String::valueOf);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(E defaultValue) {
            // Names must match case exactly here, so "north" for a NORTH constant falls back to
            // the default; NeoForge's defineEnum ignores case.
            super(defaultValue, text -> Enum.valueOf(defaultValue.getDeclaringClass(), unquote(text)),
                    v -> '"' + v.name() + '"');
        }
    }
}

// Stand-in for com.mojang.brigadier.context.CommandContext (Brigadier): the source, input and parsed arguments of one run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public boolean hasArgument(String name) { return arguments.containsKey(name); }

    /**
     * Always builds a new context; Brigadier returns this one when the source is the same.
     */
    public CommandContext<S> copyFor(S newSource) {
        return new CommandContext<>(newSource, input, arguments, command);
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Byte, short and char are not boxed here, unlike Brigadier.
        Class<?> boxed = clazz == int.class ? Integer.class : clazz == long.class ? Long.class
                : clazz == double.class ? Double.class : clazz == boolean.class ? Boolean.class
                : clazz == float.class ? Float.class : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        @SuppressWarnings("unchecked") V v = (V) value;
        return v;
    }
}

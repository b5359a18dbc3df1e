// Stand-in for net.minecraft.network.chat.ClickEvent (Minecraft): what clicking text does (action + value).
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

public class ClickEvent {
    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE, COPY_TO_CLIPBOARD;

        public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }

    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }
    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) { return o instanceof ClickEvent e && action == e.action && Objects.equals(value, e.value); }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "ClickEvent{action=" + action + ", value='" + value + "'}"; }
}

// Stand-in for vazkii.patchouli.api.IVariable (Patchouli): a template variable's value, held as JSON.
package vazkii.patchouli.api;

import com.google.gson.JsonElement;

public interface IVariable {
    JsonElement unwrap();

    default String asString() {
        JsonElement e = unwrap();
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}

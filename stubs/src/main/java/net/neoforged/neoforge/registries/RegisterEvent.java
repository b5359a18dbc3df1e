// Stand-in for net.neoforged.neoforge.registries.RegisterEvent (NeoForge): the mod-bus moment when deferred entries enter their registries.
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
}

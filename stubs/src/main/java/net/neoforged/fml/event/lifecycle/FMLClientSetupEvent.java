// Stand-in for net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (FML): client setup on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}

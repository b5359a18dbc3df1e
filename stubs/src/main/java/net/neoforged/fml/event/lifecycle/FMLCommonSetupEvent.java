// Stand-in for net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (FML): common setup on the mod bus.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}

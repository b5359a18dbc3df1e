/*
 * Redirects Spore's client-setup call that registers custom item properties, so that the call runs
 * later as enqueued work on the setup event instead of directly inside clientSetup. The handler
 * receives clientSetup's event argument and reaches the original static method through reflection.
 */
package com.sx.sporeaimod.mixin;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.ClientModEvents", remap = false)
public abstract class SporeItemPropertiesSetupMixin {
    // Defers Spore's item-property registration into the setup event's work queue.
    @Redirect(
            method = "clientSetup",
            at = @At(value = "INVOKE", target = "Lcom/Harbinger/Spore/Client/SItemProperties;addCustomItemProperties()V"),
            remap = false,
            require = 0
    )
    private static void spore_ai$queueItemProperties(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            try {
                // invoke(null) works because addCustomItemProperties is static; reflective
                // failures are rethrown unchecked so the queued task fails visibly.
                Class.forName("com.Harbinger.Spore.Client.SItemProperties").getMethod("addCustomItemProperties").invoke(null);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Spore item-property initialization failed", failure);
            }
        });
    }
}

// Stand-in for net.minecraft.client.model.geom.ModelPart (Minecraft): a baked model's root; holds only the layer it was baked from (nothing is drawn).
package net.minecraft.client.model.geom;

public class ModelPart {
    public final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }
}

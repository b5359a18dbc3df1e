/*
 * A Mixin config plugin that applies integration mixins only when the mod they target is present.
 * onLoad checks for one class per mod and stores a flag for each. shouldApplyMixin looks up each
 * mixin's simple name in the four name sets and rejects it when the flag for its mod is false;
 * mixins in none of the sets always apply. After SporeChallengeEvolutionMixin is applied,
 * postApply runs ChallengeEvolutionTransform on the target class node.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.transform.ChallengeEvolutionTransform;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class SporeAiMixinPlugin implements IMixinConfigPlugin {
    /**
     * Entries are simple class names compared without the package. A mixin listed in none of these
     * sets is applied whatever mods are present.
     */
    private static final Set<String> TACZ_MIXINS = Set.of(
            "HumanoidMindEntityCombatFoodMixin",
            "HumanoidMindEntityTaczMixin",
            "RangedCombatGoalTaczMixin"
    );

    private static final Set<String> SPORE_MIXINS = Set.of(
            "SporeItemPropertiesSetupMixin",
            "SporeChallengeTerrainMixin",
            "SporeChallengeDeathMixin",
            "SporeChallengeAttackMixin",
            "SporeChallengeEvolutionMixin",
            "SiegerVisualAttackMixin",
            "HindenburgVisualAttackMixin",
            "HowitzerVisualAttackMixin",
            "HohlfresserVisualAttackMixin",
            "GazenVisualAttackMixin",
            "GazenVisualLeapMixin",
            "KrakenVisualAttackMixin",
            "KrakenYsmRendererMixin",
            "LeviathanYsmRendererMixin",
            "SporeUtilityEntityRivalTargetMixin",
            "SporeInfectedRivalTargetMixin",
            "SporeProtoCultivationMixin",
            "SporeWombLineageMixin",
            "SporeVerwaLineageMixin",
            "SporeScentBirthMixin",
            "SporeWarCoreRaidVigilMixin",
            "SporeRaidOrganoidAnimationMixin",
            "SporeWarCoreRaidVigilGoalMixin",
            "SporeHiveTumorLineageMixin",
            "InfectedPillagerArrowPersistenceMixin",
            "SporeInfectionAffiliationMixin",
            "SporeEvolutionAffiliationMixin",
            "SporeHazmatEvolutionAffiliationMixin",
            "SporeStarvationAchievementMixin"
    );

    private static final Set<String> VERFALL_MIXINS = Set.of(
            "VerfallVisualAttackMixin",
            "VerfallTarVisualMixin",
            "VerfallYsmRendererMixin",
            "VerfalldrachenAttackAuthorityMixin",
            "VerfalldrachenGoalLifecycleMixin"
    );

    private static final Set<String> CREATE_MIXINS = Set.of(
            "CreateSeatMindGirlOffsetMixin",
            "CreateSeatMindGirlReseatMixin"
    );

    /**
     * These stay false until onLoad sets them, and shouldApplyMixin relies on onLoad having run
     * first.
     */
    private boolean taczAvailable;
    private boolean sporeAvailable;
    private boolean verfalldracheAvailable;
    private boolean createAvailable;

    @Override
    public void onLoad(String mixinPackage) {
        ClassLoader loader = getClass().getClassLoader();
        this.taczAvailable = classResourceExists(loader, "com.tacz.guns.api.item.IGun");
        this.sporeAvailable = classResourceExists(loader,
                "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager");
        this.verfalldracheAvailable = classResourceExists(loader,
                "com.Harbinger.Spore.Sentities.Calamities.Verfalldrachen");
        this.createAvailable = classResourceExists(loader,
                "com.simibubi.create.content.contraptions.actors.seat.SeatEntity");
    }

    // Checks for the class file without loading the class
    private static boolean classResourceExists(ClassLoader loader, String binaryName) {
        // Turns a binary name into a resource path, for example a.b.C becomes a/b/C.class.
        String resourceName = binaryName.replace('.', '/') + ".class";
        return loader.getResource(resourceName) != null;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Strips the package, so com.x.Foo becomes Foo. A name with no dot is used as it is.
        int separator = mixinClassName.lastIndexOf('.');
        String simpleName = separator >= 0 ? mixinClassName.substring(separator + 1) : mixinClassName;
        // A mixin is rejected only when it belongs to a set whose flag is false. If a name were in
        // several sets, every one of those flags would be required.
        return (!TACZ_MIXINS.contains(simpleName) || this.taczAvailable)
                && (!SPORE_MIXINS.contains(simpleName) || this.sporeAvailable)
                && (!VERFALL_MIXINS.contains(simpleName) || this.verfalldracheAvailable)
                && (!CREATE_MIXINS.contains(simpleName) || this.createAvailable);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those named in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // The leading dot in the suffix keeps a class whose name only ends with the same text from
        // matching.
        if (mixinClassName.endsWith(".SporeChallengeEvolutionMixin")) {
            ChallengeEvolutionTransform.apply(targetClass);
        }
    }
}

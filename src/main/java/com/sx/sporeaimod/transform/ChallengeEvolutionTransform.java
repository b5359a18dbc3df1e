/*
 * Patches Spore's Evolve method so that it first asks ChallengeEvolutionRuntime.preventReplacement
 * about its first parameter and returns at once when the answer is true. apply demands exactly one
 * matching concrete instance method and throws otherwise, before anything is changed.
 */
package com.sx.sporeaimod.transform;

import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class ChallengeEvolutionTransform {
    private static final String DESCRIPTOR =
            "(Lcom/Harbinger/Spore/Sentities/BaseEntities/Infected;Ljava/util/List;Lcom/Harbinger/Spore/Sentities/Variants/ScamperVariants;)V";

    public static void apply(ClassNode target) {
        List<MethodNode> methods = target.methods.stream()
                .filter(m -> m.name.equals("Evolve") && m.desc.equals(DESCRIPTOR))
                .toList();
        // Static methods are rejected because the guard reads local slot 1, which holds the first
        // parameter only when slot 0 holds this.
        if (methods.size() != 1 || (methods.get(0).access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0) {
            throw new IllegalStateException("Unsupported Spore evolution entry: challenge containment cannot be installed");
        }
        MethodNode method = methods.get(0);
        // Prepends a guard that returns early when the runtime vetoes the evolution of the first argument.
        LabelNode original = new LabelNode();
        InsnList guard = new InsnList();
        guard.add(new VarInsnNode(Opcodes.ALOAD, 1));
        guard.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "com/sx/sporeaimod/ChallengeEvolutionRuntime",
                "preventReplacement", "(Ljava/lang/Object;)Z", false));
        // A zero (false) result branches past the RETURN into the unchanged original body.
        guard.add(new JumpInsnNode(Opcodes.IFEQ, original));
        guard.add(new InsnNode(Opcodes.RETURN));
        guard.add(original);
        method.instructions.insert(guard);
        // The guard's stack never holds more than one value at a time: first the loaded argument,
        // then the boolean result.
        method.maxStack = Math.max(method.maxStack, 1);
    }
}

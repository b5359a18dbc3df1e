// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft): a stack of 2D translate/scale transforms used to place recorded text.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    // {translateX, translateY, scaleX, scaleY}
    private final Deque<float[]> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new float[] {0, 0, 1, 1});
    }

    public void pushPose() {
        stack.push(stack.peek().clone());
    }

    public void popPose() {
        if (stack.size() > 1) {
            stack.pop();
        }
    }

    public void translate(float x, float y, float z) {
        float[] p = stack.peek();
        p[0] += x * p[2];
        p[1] += y * p[3];
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        float[] p = stack.peek();
        p[2] *= x;
        p[3] *= y;
    }

    public float mapX(float x) {
        float[] p = stack.peek();
        return p[0] + x * p[2];
    }

    public float mapY(float y) {
        float[] p = stack.peek();
        return p[1] + y * p[3];
    }
}

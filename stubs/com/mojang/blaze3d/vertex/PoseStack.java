// Stand-in for PoseStack (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D poses (scale then offset per axis; z orders nothing and is dropped). */
public class PoseStack {
    public static final class Pose {
        float sx = 1, sy = 1, tx, ty;

        Pose copy() {
            Pose p = new Pose();
            p.sx = sx; p.sy = sy; p.tx = tx; p.ty = ty;
            return p;
        }

        public float x(float x) { return tx + sx * x; }
        public float y(float y) { return ty + sy * y; }
        public AffineTransform toAffineTransform() { return new AffineTransform(sx, 0, 0, sy, tx, ty); }
    }

    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose());
    }

    public void pushPose() {
        stack.push(stack.peek().copy());
    }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("popPose without matching pushPose");
        stack.pop();
    }

    /**
     * z is ignored here, unlike Minecraft's PoseStack, which translates its 4x4 pose matrix on all
     * three axes.
     */
    public void translate(float x, float y, float z) {
        Pose p = stack.peek();
        p.tx += p.sx * x;
        p.ty += p.sy * y;
    }

    public void scale(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x;
        p.sy *= y;
    }

    public Pose last() {
        return stack.peek();
    }
}

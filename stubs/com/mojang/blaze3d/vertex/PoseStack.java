// Stand-in for PoseStack (Minecraft/NeoForge cannot be had here); see README.
package com.mojang.blaze3d.vertex;

import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

/** A stack of 2D poses (scale then offset per axis; z is kept but only orders nothing). */
public class PoseStack {
    public static final class Pose {
        float sx = 1, sy = 1, sz = 1, tx, ty, tz;

        Pose copy() {
            Pose p = new Pose();
            p.sx = sx; p.sy = sy; p.sz = sz; p.tx = tx; p.ty = ty; p.tz = tz;
            return p;
        }

        public float x(float x) { return tx + sx * x; }
        public float y(float y) { return ty + sy * y; }
        public float z() { return tz; }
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

    public void translate(float x, float y, float z) {
        Pose p = stack.peek();
        p.tx += p.sx * x;
        p.ty += p.sy * y;
        p.tz += p.sz * z;
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void scale(float x, float y, float z) {
        Pose p = stack.peek();
        p.sx *= x;
        p.sy *= y;
        p.sz *= z;
    }

    public Pose last() {
        return stack.peek();
    }

    public boolean clear() {
        return stack.size() == 1;
    }
}

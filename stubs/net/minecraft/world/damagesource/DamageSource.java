// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** How something was hurt: a message id and the entity that caused it. */
public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity causingEntity) {
        this.msgId = msgId;
        this.causingEntity = causingEntity;
    }

    /** The entity responsible (the player who attacked), or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}

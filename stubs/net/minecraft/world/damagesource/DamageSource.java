// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/** How something was hurt: a message id, the entity that dealt it and the one that caused it. */
public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    /** The entity responsible (the player who attacked), or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    public Entity getDirectEntity() {
        return directEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}

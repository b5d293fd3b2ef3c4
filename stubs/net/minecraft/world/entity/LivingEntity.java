// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** An entity with health; its max health comes from its type. */
public abstract class LivingEntity extends Entity {
    private float health;
    protected boolean dead;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public float getMaxHealth() {
        return getType().getMaxHealth();
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(health, getMaxHealth()));
    }

    public boolean isDeadOrDying() {
        return health <= 0f;
    }

    /** Takes the damage; at zero health the entity dies from that source. */
    public boolean hurt(DamageSource source, float amount) {
        if (dead || amount <= 0f) {
            return false;
        }
        setHealth(health - amount);
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Kills outright (as /kill does). */
    public void kill() {
        hurt(level().damageSources().genericKill(), Float.MAX_VALUE);
    }

    /**
     * Posts LivingDeathEvent on the game bus; unless a listener cancels it, the entity is dead and
     * leaves its level. A cancelled death leaves it alive with 1 health.
     */
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (isDeadOrDying()) {
                health = 1f;
            }
            return;
        }
        dead = true;
        health = 0f;
        onDeath(source);
    }

    /** What happens once dead; a mob is removed from its level. */
    protected void onDeath(DamageSource source) {
        discard();
    }
}

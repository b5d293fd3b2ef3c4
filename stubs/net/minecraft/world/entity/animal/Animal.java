// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A passive mob. */
public class Animal extends LivingEntity {
    public Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}

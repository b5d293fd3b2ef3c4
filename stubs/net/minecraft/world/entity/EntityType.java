// Stand-in for Minecraft (Minecraft/NeoForge cannot be had here); see README.
package net.minecraft.world.entity;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A kind of entity: how to make one and its max health. Hostility comes from the class it makes
 * (Monster). The constants register themselves in BuiltInRegistries.ENTITY_TYPE.
 */
public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final EntityType<Player> PLAYER = register("player", null, 20f);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 5f);
    // Hostile mobs
    public static final EntityType<Monster> ZOMBIE = register("zombie", Monster::new, 20f);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, 20f);
    public static final EntityType<Monster> CREEPER = register("creeper", Monster::new, 20f);
    public static final EntityType<Monster> SPIDER = register("spider", Monster::new, 16f);
    public static final EntityType<Monster> ENDERMAN = register("enderman", Monster::new, 40f);
    public static final EntityType<Monster> WITCH = register("witch", Monster::new, 26f);
    public static final EntityType<Monster> SLIME = register("slime", Monster::new, 16f);
    public static final EntityType<Monster> BLAZE = register("blaze", Monster::new, 20f);
    public static final EntityType<Monster> RAVAGER = register("ravager", Monster::new, 100f);
    public static final EntityType<Monster> WARDEN = register("warden", Monster::new, 500f);
    // Passive mobs
    public static final EntityType<Animal> COW = register("cow", Animal::new, 10f);
    public static final EntityType<Animal> PIG = register("pig", Animal::new, 10f);
    public static final EntityType<Animal> SHEEP = register("sheep", Animal::new, 8f);
    public static final EntityType<Animal> CHICKEN = register("chicken", Animal::new, 4f);
    public static final EntityType<Animal> RABBIT = register("rabbit", Animal::new, 3f);
    public static final EntityType<Animal> HORSE = register("horse", Animal::new, 30f);
    // Bosses
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, 300f);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, 200f);

    private final EntityFactory<T> factory;
    private final float maxHealth;
    private final String descriptionId;

    public EntityType(EntityFactory<T> factory, float maxHealth, String descriptionId) {
        this.factory = factory;
        this.maxHealth = maxHealth;
        this.descriptionId = descriptionId;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float maxHealth) {
        EntityType<T> type = new EntityType<>(factory, maxHealth, "entity.minecraft." + name);
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name), type);
    }

    /** A new entity of this type in the level, or null for types that are not made this way (players). */
    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public float getMaxHealth() {
        return maxHealth;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    public Holder.Reference<EntityType<?>> builtInRegistryHolder() {
        return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this);
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? descriptionId : id.toString();
    }
}

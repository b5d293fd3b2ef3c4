package com.example.examplemod.util;

import com.mojang.logging.LogUtils;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Provides identity verification for ItemStacks so that items of the same type
 * but with different components (custom names, enchantments, etc.) are not
 * treated as the same item.
 *
 * <p>This utility offers:
 * <ul>
 *   <li>Identity keys that include component data</li>
 *   <li>Checks before merging ItemStacks</li>
 *   <li>Verification after serialization/deserialization round-trips</li>
 *   <li>Debug logging when stacks differ</li>
 * </ul>
 */
public final class ItemStackIdentity {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Enable verbose logging for debugging */
    private static boolean DEBUG_ENABLED = false;

    private ItemStackIdentity() {
        // Utility class
    }

    /**
     * Enables or disables debug logging for this utility.
     */
    public static void setDebugEnabled(boolean enabled) {
        DEBUG_ENABLED = enabled;
        LOGGER.info("[ItemStackIdentity] Debug logging {}", enabled ? "ENABLED" : "DISABLED");
    }

    /**
     * Generate a detailed identity key for an ItemStack that identifies
     * its type AND its component data (including custom names, enchantments, etc).
     *
     * <p>This is more robust than just the registry name because it includes a hash
     * of all data components.
     *
     * @param stack The ItemStack to identify
     * @return A string identifying this item configuration
     */
    public static String getIdentityKey(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            // Null and empty stacks share this key.
            return "empty";
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String baseId = itemId.toString();

        // Get all data components on this stack
        String componentHash = getComponentHash(stack);

        // The key has the form "item id|component hash". For example, an unmodified diamond sword
        // gives "minecraft:diamond_sword|base".
        String key = baseId + "|" + componentHash;

        if (DEBUG_ENABLED) {
            LOGGER.info("[ItemStackIdentity] Key for {}: {}", stack.getHoverName().getString(), key);
        }

        return key;
    }

    /**
     * Generate a detailed fingerprint of an ItemStack for debugging.
     * Shows the data components that make this stack unique.
     *
     * @param stack The ItemStack to fingerprint
     * @return A detailed string describing this stack
     */
    public static String getFingerprint(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "EMPTY";
        }

        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        DataComponentPatch patch = stack.getComponentsPatch();

        StringBuilder sb = new StringBuilder();
        sb.append("Item: ").append(itemId);
        sb.append(" | Count: ").append(stack.getCount());

        // List all component modifications
        sb.append(" | Components: ");
        if (patch.isEmpty()) {
            sb.append("(none)");
        } else {
            // The size counts every patch entry, both added and removed components.
            sb.append(patch.size()).append(" modifications");
            // Add details for each component type (iterate over the patch's entry set)
            patch.entrySet().forEach(entry -> {
                sb.append(" [").append(entry.getKey()).append("]");
            });
        }

        return sb.toString();
    }

    /**
     * Compare two ItemStacks by item and components.
     * Logs both fingerprints when debug is enabled and the stacks differ.
     *
     * @param a First ItemStack
     * @param b Second ItemStack
     * @return true if stacks are identical and can safely stack together
     */
    public static boolean areIdentical(ItemStack a, ItemStack b) {
        if (a == null || b == null) {
            // Two nulls count as identical. A single null never matches.
            return a == b;
        }

        // Two empty stacks match whatever their item or count.
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }

        if (a.isEmpty() != b.isEmpty()) {
            return false;
        }

        // Count is not compared, only item and components.
        boolean mcResult = ItemStack.isSameItemSameComponents(a, b);

        if (!mcResult && DEBUG_ENABLED) {
            LOGGER.info("[ItemStackIdentity] Stacks differ:");
            LOGGER.info("  A: {}", getFingerprint(a));
            LOGGER.info("  B: {}", getFingerprint(b));
        }

        return mcResult;
    }

    /**
     * Create a hash of all data components on an ItemStack.
     * This provides a compact representation of all the unique data
     * (enchantments, custom names, etc).
     */
    public static String getComponentHash(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }

        DataComponentPatch patch = stack.getComponentsPatch();

        if (patch.isEmpty()) {
            // Every stack with an empty patch gets the same marker, so only the item id tells them
            // apart.
            return "base";
        }

        // Use the patch's hashCode as a quick identifier
        // This includes all modified components
        try {
            // This is a 32-bit hash, so different patches can collide. Equal keys do not prove two
            // stacks identical; use areIdentical for that.
            int hashCode = Objects.hash(
                stack.getItem(),
                patch.hashCode(),
                patch.size()
            );

            // Try to get a more detailed hash from the actual NBT
            var encoded = DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, patch);
            // If encoding fails or does not give a compound tag, only the first hash is used.
            if (encoded.isSuccess()) {
                var tag = encoded.getOrThrow();
                if (tag instanceof CompoundTag nbt) {
                    hashCode = Objects.hash(hashCode, nbt.toString().hashCode());
                }
            }

            // The hex has no zero padding: 255 gives "ff", and -1 gives "ffffffff".
            return Integer.toHexString(hashCode);
        } catch (Exception e) {
            // If we can't encode, just use the object's hashCode
            return Integer.toHexString(patch.hashCode());
        }
    }

    /**
     * Create a secure hash key that can be used for item identity.
     * Uses SHA-256 for collision resistance.
     *
     * @param stack The ItemStack to hash
     * @return A secure identity key string
     */
    public static String getSecureIdentityKey(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "empty";
        }

        try {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            DataComponentPatch patch = stack.getComponentsPatch();

            StringBuilder dataToHash = new StringBuilder();
            dataToHash.append(itemId.toString());

            if (!patch.isEmpty()) {
                // Encode the patch to NBT for consistent serialization
                var encoded = DataComponentPatch.CODEC.encodeStart(NbtOps.INSTANCE, patch);
                if (encoded.isSuccess()) {
                    // The patch is identified by the string form of its encoded NBT.
                    dataToHash.append("|").append(encoded.getOrThrow().toString());
                } else {
                    // Fallback
                    dataToHash.append("|hash:").append(patch.hashCode());
                }
            }

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(dataToHash.toString().getBytes());
            // SHA-256 gives 32 bytes, or 64 hex characters. Only the first 16 characters (64 bits)
            // are kept, and the item id stays readable in front of them.
            return itemId.toString() + "|" + HexFormat.of().formatHex(hash).substring(0, 16);

        } catch (Exception e) {
            LOGGER.warn("[ItemStackIdentity] Failed to create secure key, using fallback: {}", e.getMessage());
            // The fallback returns a getIdentityKey key, which has a different format from the
            // hashed key, so the two kinds never compare equal.
            return getIdentityKey(stack);
        }
    }

    /**
     * Log a potential stacking operation for debugging.
     * Call this BEFORE any stack merge operation.
     *
     * @param existing The existing stack we're adding to
     * @param incoming The new stack being added
     * @param operation Description of the operation
     */
    public static void logMergeAttempt(ItemStack existing, ItemStack incoming, String operation) {
        // When debug is off, the comparison itself is skipped along with the logging.
        if (!DEBUG_ENABLED) return;

        boolean canMerge = areIdentical(existing, incoming);

        if (canMerge) {
            LOGGER.info("[ItemStackIdentity] MERGE OK in {}: {} x{} + {} x{}",
                    operation,
                    existing.getHoverName().getString(), existing.getCount(),
                    incoming.getHoverName().getString(), incoming.getCount());
        } else {
            LOGGER.warn("[ItemStackIdentity] MERGE BLOCKED in {} - stacks differ!", operation);
            LOGGER.warn("  Existing: {}", getFingerprint(existing));
            LOGGER.warn("  Incoming: {}", getFingerprint(incoming));
        }
    }

    /**
     * Validate that an ItemStack survived a round-trip through serialization.
     *
     * @param original The original stack before serialization
     * @param restored The stack after deserialization
     * @param context Description of what we're checking
     * @return true if they match, false if there's a data loss
     */
    public static boolean validateRoundTrip(ItemStack original, ItemStack restored, String context) {
        // Because areIdentical ignores count, a round trip that changes only the count still
        // passes.
        if (areIdentical(original, restored)) {
            if (DEBUG_ENABLED) {
                LOGGER.info("[ItemStackIdentity] Round-trip OK for {}: {}",
                        context, original.getHoverName().getString());
            }
            return true;
        }

        LOGGER.error("[ItemStackIdentity] ROUND-TRIP FAILURE in {}!", context);
        LOGGER.error("  Original: {}", getFingerprint(original));
        LOGGER.error("  Restored: {}", getFingerprint(restored));
        return false;
    }
}

/*
 * Checks the credit rules with unit cases and in-process servers. classify registers a throwaway
 * mob type on each call and runs MobTierClassifier on it, and the tier table pins health bands and
 * payouts. The other tests cover bosses, player victims, kills with no player, rewards.json
 * reloads, wallet edge cases and refused commands. The rewards test swaps in its own rewards and
 * must end by starting a server on the shipped data again, because RewardsConfig keeps the values
 * loaded last across servers. serverWith builds a server directly, so it relies on
 * TestServer.start having loaded the mod first.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** The rules under C1-C7: mob tiers, rewards.json, wallet edges, command refusals. */
class CreditsRulesTest {
    /**
     * Counter appended to each registered id so every call to classify gets a new registry name;
     * it only grows, so the ids never repeat within the JVM.
     */
    private static int mobs;

    /** Classifies a fresh mob of a new type with that health and hostility. */
    static MobTierClassifier.ClassificationResult classify(boolean hostile, float health) {
        // Hostile cases build a Monster type and passive ones an Animal type; the health given
        // here is the max health that the tier bands are read from.
        EntityType<? extends LivingEntity> type = hostile
            ? new EntityType<Monster>(Monster::new, health, "test") : new EntityType<Animal>(Animal::new, health, "test");
        // Registering under test:mobN gives each type an id of its own; mobs++ keeps a second call
        // from reusing a name.
        Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("test", "mob" + mobs++), type);
        // The mob is created without a level and classified with a null level, so these cases
        // depend only on type, health and hostility.
        return MobTierClassifier.classify(type, type.create(null), null);
    }

    @Test
    void tiersFollowHealthBandsWithHostilesOneAbove() {
        // Band tops are inclusive, so hostile 30 is tier 3 and hostile 30.5 is tier 4. Hostiles
        // sit one tier above passives of the same health: passive 80 is tier 3 and hostile 80 is
        // tier 4. No hostile row falls below tier 3. Payouts for tiers 1 to 7 run 2, 4, 8, 18, 60,
        // 300, 1200.
        Object[][] cases = {
            // hostile, max health, tier, payout
            {false, 9.9f, 1, 2L}, {false, 10f, 2, 4L}, {true, 5f, 3, 8L}, {true, 30f, 3, 8L},
            {true, 30.5f, 4, 18L}, {false, 80f, 3, 8L}, {true, 80f, 4, 18L}, {true, 80.5f, 5, 60L},
            {true, 200f, 5, 60L}, {true, 200.5f, 6, 300L}, {false, 600f, 5, 60L}, {true, 600f, 6, 300L},
            {true, 601f, 7, 1200L}, {false, 601f, 6, 300L},
        };
        for (Object[] c : cases) {
            var result = classify((Boolean) c[0], (Float) c[1]);
            // The label names the failing row in assertion messages, such as "hostile 30.5".
            String label = (c[0].equals(true) ? "hostile " : "passive ") + c[1];
            assertEquals(c[2], result.tier, label);
            assertEquals(c[3], result.basePayout, label);
            // Types registered here are expected to match no rewards override, so each tier must
            // come from the bands.
            assertFalse(result.isOverride, label);
        }
    }

    @Test
    void bossesAreTierSixAndPlayersOrKillsWithoutAPlayerPayNothing() {
        try (TestServer test = TestServer.start()) {
            var level = test.level();
            // The dragon is no Monster and has 200 health (tier 4 by its band).
            LivingEntity dragon = EntityType.ENDER_DRAGON.create(level);
            // Boss status lifts the dragon to tier 6 and payout 300 and marks it hostile, although
            // its band and class alone would give tier 4 and passive.
            var boss = MobTierClassifier.classify(EntityType.ENDER_DRAGON, dragon, level);
            assertEquals(6, boss.tier);
            assertEquals(300L, boss.basePayout);
            assertTrue(boss.isHostile);

            TestServer.TestPlayer alice = test.join("Alice");
            // A player victim pays nothing even though both its type and its entity are real.
            assertEquals(0L, MobTierClassifier.classify(EntityType.PLAYER, alice.player, level).basePayout);
            // A null entity pays 0, even for a type that has a band.
            assertEquals(0L, MobTierClassifier.classify(EntityType.ZOMBIE, null, level).basePayout);

            // The zombie is added to the level and killed, so it is removed and no player is
            // involved; it then serves as the attacker in a lethal mob-attack hit on the cow.
            LivingEntity zombie = EntityType.ZOMBIE.create(level);
            level.addFreshEntity(zombie);
            zombie.kill();
            LivingEntity cow = EntityType.COW.create(level);
            // Float.MAX_VALUE damage kills the cow with only a mob as the source, and Alice, the
            // only player, must stay at 0 credits.
            cow.hurt(level.damageSources().mobAttack(zombie), Float.MAX_VALUE);
            assertTrue(zombie.isRemoved());
            assertEquals(0L, CreditsManager.get(level).getCredits(alice.player.getUUID()));
        }
    }

    /** Starts a server whose data holds that rewards.json (none for null), as the server program does. */
    static MinecraftServer serverWith(String rewardsJson) throws Exception {
        // The resource lookup ignores the requested location: every lookup gets the same JSON,
        // opened fresh as UTF-8 bytes each time, or nothing at all when rewardsJson is null.
        MinecraftServer server = new MinecraftServer(Files.createTempDirectory("world"), location -> rewardsJson == null
            ? Optional.empty()
            : Optional.of(new Resource("test", () -> new ByteArrayInputStream(rewardsJson.getBytes(StandardCharsets.UTF_8)))));
        // Rewards are read during startServer, so the new values are in place once this returns.
        server.startServer();
        return server;
    }

    @Test
    void rewardsJsonReadAtStartOverridesComeFirstAndAMissingFileKeepsTheLastValues() throws Exception {
        // TestServer.start loads the mod once per JVM; serverWith on its own would start a server
        // without it.
        TestServer.start().close(); // the mod is loaded
        try {
            // Mobs override zombie at 50 and cow at 0; ores hold only stone at 3, which replaces
            // the whole ore table.
            MinecraftServer server = serverWith("{\"mobs\": {\"minecraft:zombie\": 50, \"minecraft:cow\": 0},"
                + " \"ores\": {\"minecraft:stone\": 3}}");
            var level = server.overworld();
            assertEquals(3L, RewardsConfig.getOreReward("minecraft:stone"));
            assertEquals(0L, RewardsConfig.getOreReward("minecraft:diamond_ore")); // the shipped values are gone
            // An override result carries tier 0 and the configured payout.
            var zombie = MobTierClassifier.classify(EntityType.ZOMBIE, null, level);
            assertTrue(zombie.isOverride);
            assertEquals(0, zombie.tier);
            assertEquals(50L, zombie.basePayout);
            // A 0 entry does not count as an override: the cow keeps its band payout of 4, the
            // tier 2 value.
            var cow = MobTierClassifier.classify(EntityType.COW, EntityType.COW.create(level), level);
            assertFalse(cow.isOverride);
            assertEquals(4L, cow.basePayout);
            server.stopServer();

            // A server whose data has no rewards.json keeps the values read last, so stone and
            // zombie still give 3 and 50.
            serverWith(null).stopServer();
            assertEquals(3L, RewardsConfig.getOreReward("minecraft:stone"));
            assertEquals(50L, RewardsConfig.getMobReward("minecraft:zombie"));
        } finally {
            TestServer.start().close(); // back to the shipped rewards.json
        }
        // After the restore the shipped values hold again: diamond ore pays 25 and the zombie's
        // mob reward reads 0.
        assertEquals(25L, RewardsConfig.getOreReward("minecraft:diamond_ore"));
        assertEquals(0L, RewardsConfig.getMobReward("minecraft:zombie"));
    }

    @Test
    void walletsIgnoreNonPositiveDepositsAndRefuseOverdrafts() {
        // A bare CreditsManager not tied to any level, so no server is needed.
        CreditsManager wallets = new CreditsManager();
        UUID alice = UUID.randomUUID();
        // Zero and negative deposits change nothing and leave the manager unmarked, so nothing is
        // queued for saving because of them.
        wallets.addCredits(alice, 0);
        wallets.addCredits(alice, -5);
        assertEquals(0L, wallets.getCredits(alice));
        assertFalse(wallets.isDirty());
        wallets.addCredits(alice, 50);
        // Deducting 51 from 50 fails and leaves the balance as it was; deducting exactly the
        // balance succeeds and reaches 0.
        assertFalse(wallets.deductCredits(alice, 51));
        assertEquals(50L, wallets.getCredits(alice));
        assertTrue(wallets.deductCredits(alice, 50));
        assertEquals(0L, wallets.getCredits(alice));
    }

    @Test
    void adminCommandsRefuseNonOpsAndBadArguments() throws Exception {
        try (TestServer test = TestServer.start()) {
            TestServer.TestPlayer alice = test.join("Alice");
            CreditsManager.get(test.level()).addCredits(alice.player.getUUID(), 10);
            // Alice joined without operator rights, so both admin commands must be refused: the
            // debug flag stays off, the purge leaves her 10 credits, and neither success message
            // reaches her.
            alice.command("/marketdebug identity on");
            assertFalse(CreditsJobsTest.debugEnabled());
            alice.command("/market purge");
            assertEquals(10L, CreditsManager.get(test.level()).getCredits(alice.player.getUUID()));
            assertTrue(alice.messages.stream().noneMatch(m -> m.contains("ENABLED") || m.contains("purged")), alice.messages.toString());

            // The console has full rights, so refusals here come from the arguments: first an
            // unknown player name, then a missing amount, with the balance still 10 afterwards.
            assertTrue(test.console("credits add Nobody 5").contains("No player was found"));
            assertTrue(test.console("credits add Alice").get(0).startsWith("Unknown or incomplete command"));
            assertEquals(10L, CreditsManager.get(test.level()).getCredits(alice.player.getUUID()));
        }
    }
}

/*
 * Wires the marketplace, credits and trade systems into the game at mod construction. The
 * constructor attaches the menu and attachment registers to the mod bus, subscribes player, tick,
 * server-lifecycle and command listeners on the game bus, and adds payload registration on the mod
 * bus. Client and server talk only through the payloads listed in registerPayloads, each routed to
 * a static handler on its packet class under one shared protocol version. Credit balances are read
 * through CreditsManager for a given level. Trade state goes through TradeManager, which is
 * ticked, cleaned up on disconnect and shut down, all via the overworld. The class keeps no
 * mutable state of its own: its fields are static finals, and the listeners only act once the
 * constructor has attached them.
 */
package com.example.examplemod;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketCommand;
import com.example.examplemod.marketplace.network.ClientPayloadHandler;
import com.example.examplemod.marketplace.network.OpenMarketScreenPacket;
import com.example.examplemod.network.BuyFailedS2C;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.BuyResultS2C;
import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.RequestBrowseDataC2S;
import com.example.examplemod.network.RequestCollectDataC2S;
import com.example.examplemod.network.RequestCreditsC2S;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.RequestMyOrdersC2S;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.SyncCollectDataS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.network.SyncMyOrdersS2C;
import com.example.examplemod.network.UnlistOrderC2S;
import com.example.examplemod.network.WithdrawMarketItemC2S;
import com.example.examplemod.network.WithdrawMarketSlotC2S;
import com.example.examplemod.server.MarketMenu;
import com.example.examplemod.trade.TradeManager;
import com.example.examplemod.trade.network.AcceptCoinflipC2S;
import com.example.examplemod.trade.network.AcceptTradeC2S;
import com.example.examplemod.trade.network.CancelTradeListingC2S;
import com.example.examplemod.trade.network.ChooseCoinflipSideC2S;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DeclineCoinflipC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.RequestTradeListingsC2S;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * The loader finds this class through the annotation value and calls the constructor with the mod
 * event bus, so the value must equal the mod id declared in the mod metadata.
 */
@Mod(ExampleMod.MOD_ID)
public class ExampleMod {
    /**
     * Serves as the registry namespace for the menu type and as the payload namespace, so changing
     * it renames both the menu id and every network channel.
     */
    public static final String MOD_ID = "swells_marketplace";
    /**
     * Passed to versioned() when payloads are registered, so a client and server that report
     * different strings here cannot exchange this mod's payloads; it is also printed in the
     * startup log.
     */
    public static final String PROTOCOL_VERSION = "1.3.0";

    private static final Logger LOGGER = LogUtils.getLogger();

    // Menu registration
    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, MOD_ID);
    /**
     * The supplier resolves only after MENU_TYPES has been attached to the mod bus and the
     * registry events have run, so it must not be read during construction. The factory builds the
     * menu from just a window id and the player inventory, and allFlags() keeps the menu type
     * enabled whatever feature flags a world turns on.
     */
    public static final Supplier<MenuType<MarketMenu>> MARKET_MENU = MENU_TYPES.register("market_menu",
        () -> new MenuType<>((windowId, inv) -> new MarketMenu(windowId, inv), FeatureFlags.REGISTRY.allFlags()));

    /**
     * Registration order matters by bus. Deferred registers and RegisterPayloadHandlersEvent
     * belong on the mod bus, while commands, ticks and player events fire on NeoForge.EVENT_BUS. A
     * listener attached to the wrong bus never runs and gives no error.
     */
    public ExampleMod(IEventBus modEventBus) {
        // Log marketplace system loading
        LOGGER.info("=== MARKETPLACE CREDITS MOD STARTING UP ===");
        LOGGER.info("Version: " + PROTOCOL_VERSION);
        // These platform and game strings are fixed text, not read at runtime, so they do not
        // follow the environment the mod is actually loaded into.
        LOGGER.info("NeoForge: 21.1.215");
        LOGGER.info("Minecraft: 1.21.1");

        // Register menu type
        MENU_TYPES.register(modEventBus);
        
        // Register attachment types
        MarketInventoryAttachment.ATTACHMENT_TYPES.register(modEventBus);
        
        // Register event handlers
        CreditsEventHandler eventHandler = new CreditsEventHandler();
        LOGGER.info("Created CreditsEventHandler: " + eventHandler.getClass().getName());
        // Registering an instance binds that object's non-static annotated listener methods, so
        // the handler's own methods decide which events it receives.
        NeoForge.EVENT_BUS.register(eventHandler);
        LOGGER.info("Registered CreditsEventHandler to NeoForge.EVENT_BUS");
        
        // Register global event listeners
        NeoForge.EVENT_BUS.addListener(this::onPlayerClone);
        // addListener infers each event type from the method reference's parameter type, so
        // changing a handler's parameter silently moves it to a different event.
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        
        // Register payload handlers
        modEventBus.addListener(this::registerPayloads);
        
        // Register commands
        NeoForge.EVENT_BUS.addListener(this::registerCommands);

        // Load rewards config when server starts
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);

        LOGGER.info("Mod initialization complete");
    }

    /**
     * Runs on every server start, which means an integrated server reloads the rewards file each
     * time a world is opened, not once per game launch.
     */
    private void onServerStarting(ServerStartingEvent event) {
        // Load rewards configuration file
        RewardsConfig.load();
    }
    
    /**
     * Cleanup goes through the overworld only. Any exception is caught so that a failure in trade
     * cleanup does not interrupt the rest of server shutdown.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        // Clear all trade sessions and listings on server shutdown
        LOGGER.info("Server stopping - cleaning up all trade sessions and listings");
        try {
            // The null check skips cleanup entirely when no overworld is available, leaving
            // TradeManager untouched.
            ServerLevel level = event.getServer().overworld();
            if (level != null) {
                TradeManager.handleServerShutdown(level);
            }
        } catch (Exception e) {
            // Only the message goes to the logger; the stack trace is printed to standard error
            // separately, so the two may appear in different outputs.
            LOGGER.error("Error during trade cleanup on server shutdown: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below shares this namespace and version. Each type is bound in exactly one
        // direction: playToServer for client requests and playToClient for server replies.
        PayloadRegistrar registrar = event.registrar(MOD_ID).versioned(PROTOCOL_VERSION);
        
        // C2S: Market inventory packets
        registrar.playToServer(DepositCarriedToMarketC2S.TYPE, DepositCarriedToMarketC2S.STREAM_CODEC, (pkt, ctx) -> DepositCarriedToMarketC2S.handle(pkt, ctx));

        // The registrar is not switched to network-thread handling, so these handlers run on the
        // main game thread and may touch world and player state directly.
        registrar.playToServer(RequestMarketInventoryC2S.TYPE, RequestMarketInventoryC2S.STREAM_CODEC,
            (pkt, ctx) -> RequestMarketInventoryC2S.handle(pkt, ctx));
        
        // C2S: Create sell order
        registrar.playToServer(CreateSellOrderC2S.TYPE, CreateSellOrderC2S.STREAM_CODEC,
            (pkt, ctx) -> CreateSellOrderC2S.handle(pkt, ctx));
        
        registrar.playToServer(RequestBrowseDataC2S.TYPE, RequestBrowseDataC2S.STREAM_CODEC,
            (pkt, ctx) -> RequestBrowseDataC2S.handle(pkt, ctx));
        
        // C2S: Buy from marketplace orders (purchase system)
        registrar.playToServer(BuyOrderC2S.TYPE, BuyOrderC2S.STREAM_CODEC,
            (pkt, ctx) -> BuyOrderC2S.handle(pkt, ctx));
        
        // C2S: Multi-seller purchase
        registrar.playToServer(MultiSellerPurchaseC2S.TYPE, MultiSellerPurchaseC2S.STREAM_CODEC,
            (pkt, ctx) -> MultiSellerPurchaseC2S.handle(pkt, ctx));
        
        // C2S: Collect purchased items and sales
        registrar.playToServer(RequestCollectDataC2S.TYPE, RequestCollectDataC2S.STREAM_CODEC,
            (pkt, ctx) -> RequestCollectDataC2S.handle(pkt, ctx));
        
        registrar.playToServer(CollectPurchaseC2S.TYPE, CollectPurchaseC2S.STREAM_CODEC,
            (pkt, ctx) -> CollectPurchaseC2S.handle(pkt, ctx));
        
        registrar.playToServer(CollectSalesC2S.TYPE, CollectSalesC2S.STREAM_CODEC,
            (pkt, ctx) -> CollectSalesC2S.handle(pkt, ctx));
        
        // C2S: Order management packets
        registrar.playToServer(UnlistOrderC2S.TYPE, UnlistOrderC2S.STREAM_CODEC,
            (pkt, ctx) -> UnlistOrderC2S.handle(pkt, ctx));
        
        registrar.playToServer(WithdrawMarketItemC2S.TYPE, WithdrawMarketItemC2S.STREAM_CODEC,
            (pkt, ctx) -> WithdrawMarketItemC2S.handle(pkt, ctx));

        registrar.playToServer(WithdrawMarketSlotC2S.TYPE, WithdrawMarketSlotC2S.STREAM_CODEC,
            (pkt, ctx) -> WithdrawMarketSlotC2S.handle(pkt, ctx));
        
        // Order management: Request player's orders
        registrar.playToServer(RequestMyOrdersC2S.TYPE, RequestMyOrdersC2S.STREAM_CODEC,
            (pkt, ctx) -> RequestMyOrdersC2S.handle(pkt, ctx));
        
        // C2S: Request credits from server
        registrar.playToServer(RequestCreditsC2S.TYPE, RequestCreditsC2S.STREAM_CODEC,
            (pkt, ctx) -> RequestCreditsC2S.handle(pkt, ctx));
        
        // S2C: Market inventory data
        registrar.playToClient(SyncMarketInventoryS2C.TYPE, SyncMarketInventoryS2C.STREAM_CODEC,
            (pkt, ctx) -> SyncMarketInventoryS2C.handle(pkt, ctx));
        
        // S2C: Browse data packets
        registrar.playToClient(SyncBrowseDataS2C.TYPE, SyncBrowseDataS2C.STREAM_CODEC,
            (pkt, ctx) -> SyncBrowseDataS2C.handle(pkt, ctx));
        
        // S2C: Order management responses
        registrar.playToClient(SyncMyOrdersS2C.TYPE, SyncMyOrdersS2C.STREAM_CODEC,
            (pkt, ctx) -> SyncMyOrdersS2C.handleClient(pkt, ctx));
        
        // S2C: Collect data packets
        registrar.playToClient(SyncCollectDataS2C.TYPE, SyncCollectDataS2C.STREAM_CODEC,
            (pkt, ctx) -> SyncCollectDataS2C.handle(pkt, ctx));
            
        // S2C: Credits update packets
        registrar.playToClient(SyncCreditsS2C.TYPE, SyncCreditsS2C.STREAM_CODEC,
            (pkt, ctx) -> SyncCreditsS2C.handle(pkt, ctx));
            
        // S2C: Notification packets
        registrar.playToClient(BuyFailedS2C.TYPE, BuyFailedS2C.STREAM_CODEC,
            (pkt, ctx) -> BuyFailedS2C.handle(pkt, ctx));
        
        // S2C: Purchase success confirmation
        registrar.playToClient(BuyResultS2C.TYPE, BuyResultS2C.STREAM_CODEC,
            (pkt, ctx) -> BuyResultS2C.handle(pkt, ctx));
        
        // S2C: Open market screen
        registrar.playToClient(OpenMarketScreenPacket.TYPE, OpenMarketScreenPacket.STREAM_CODEC,
            ClientPayloadHandler::handleOpenMarketScreen);
            
        // Trade system packets
        // C2S: Trade listing packets
        registrar.playToServer(CreateTradeListingC2S.TYPE, CreateTradeListingC2S.STREAM_CODEC,
            (pkt, ctx) -> CreateTradeListingC2S.handle(pkt, ctx));
        
        registrar.playToServer(RequestTradeListingsC2S.TYPE, RequestTradeListingsC2S.STREAM_CODEC,
            (pkt, ctx) -> RequestTradeListingsC2S.handle(pkt, ctx));
        
        registrar.playToServer(JoinTradeListingC2S.TYPE, JoinTradeListingC2S.STREAM_CODEC,
            (pkt, ctx) -> JoinTradeListingC2S.handle(pkt, ctx));
            
        registrar.playToServer(CancelTradeListingC2S.TYPE, CancelTradeListingC2S.STREAM_CODEC,
            (pkt, ctx) -> CancelTradeListingC2S.handle(pkt, ctx));
        
        // S2C: Trade listing and session sync packets
        registrar.playToClient(SyncTradeListingsS2C.TYPE, SyncTradeListingsS2C.STREAM_CODEC,
            (pkt, ctx) -> SyncTradeListingsS2C.handle(pkt, ctx));
        
        registrar.playToClient(SyncTradeSessionS2C.TYPE, SyncTradeSessionS2C.STREAM_CODEC,
            (pkt, ctx) -> SyncTradeSessionS2C.handle(pkt, ctx));
        
        // C2S: Trade offer and coinflip interactions
        registrar.playToServer(DepositToOfferC2S.TYPE, DepositToOfferC2S.CODEC,
            (pkt, ctx) -> DepositToOfferC2S.handle(pkt, ctx));
        
        // Trade packet classes expose their codec as CODEC while the others use STREAM_CODEC. The
        // two fields play the same role here, so match whichever name the packet class declares.
        registrar.playToServer(WithdrawFromOfferC2S.TYPE, WithdrawFromOfferC2S.CODEC,
            (pkt, ctx) -> WithdrawFromOfferC2S.handle(pkt, ctx));
        
        registrar.playToServer(RequestCoinflipC2S.TYPE, RequestCoinflipC2S.CODEC,
            (pkt, ctx) -> RequestCoinflipC2S.handle(pkt, ctx));
        
        registrar.playToServer(AcceptCoinflipC2S.TYPE, AcceptCoinflipC2S.CODEC,
            (pkt, ctx) -> AcceptCoinflipC2S.handle(pkt, ctx));
        
        registrar.playToServer(ChooseCoinflipSideC2S.TYPE, ChooseCoinflipSideC2S.CODEC,
            (pkt, ctx) -> ChooseCoinflipSideC2S.handle(pkt, ctx));
        
        registrar.playToServer(DeclineCoinflipC2S.TYPE, DeclineCoinflipC2S.CODEC,
            (pkt, ctx) -> DeclineCoinflipC2S.handle(pkt, ctx));
        
        registrar.playToServer(DeclineTradeC2S.TYPE, DeclineTradeC2S.CODEC,
            (pkt, ctx) -> DeclineTradeC2S.handle(pkt, ctx));
        
        // C2S: Trade session interactions
        registrar.playToServer(LockOfferC2S.TYPE, LockOfferC2S.CODEC,
            (pkt, ctx) -> LockOfferC2S.handle(pkt, ctx));
        
        registrar.playToServer(AcceptTradeC2S.TYPE, AcceptTradeC2S.CODEC,
            (pkt, ctx) -> AcceptTradeC2S.handle(pkt, ctx));
        
        registrar.playToServer(LeaveTradeC2S.TYPE, LeaveTradeC2S.CODEC,
            (pkt, ctx) -> LeaveTradeC2S.handle(pkt, ctx));
        // C2S: Seller kicks a buyer from a trade session
        registrar.playToServer(KickBuyerFromTradeC2S.TYPE, KickBuyerFromTradeC2S.STREAM_CODEC,
            (pkt, ctx) -> KickBuyerFromTradeC2S.handle(pkt, ctx));
        
        // C2S: Trade chat message
        registrar.playToServer(TradeChatSendC2S.TYPE, TradeChatSendC2S.CODEC,
            (pkt, ctx) -> TradeChatSendC2S.handle(pkt, ctx));
        // C2S: Deposit from player slot (inventory/hotbar)
        registrar.playToServer(DepositPlayerSlotToMarketC2S.TYPE, DepositPlayerSlotToMarketC2S.CODEC,
            (pkt, ctx) -> DepositPlayerSlotToMarketC2S.handle(pkt, ctx));
        
        // S2C: Trade chat notifications
        registrar.playToClient(TradeChatAppendS2C.TYPE, TradeChatAppendS2C.CODEC,
            (pkt, ctx) -> TradeChatAppendS2C.handle(pkt, ctx));

        LOGGER.info("Registered network packets");
    }
    
    /**
     * Runs whenever the server rebuilds its command tree, on start and on reload, so everything
     * registered here must be safe to register again on a fresh dispatcher.
     */
    private void registerCommands(RegisterCommandsEvent event) {
        // Register credits command
        event.getDispatcher().register(
            Commands.literal("credits")
                .then(Commands.literal("add")
                    .requires(source -> source.hasPermission(2)) // Requires op level 2 (admin)
                    .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", LongArgumentType.longArg(1))
                            .executes(context -> {
                                // Resolution fails with a command error unless exactly one online
                                // player matches, so credits are never changed for an ambiguous or
                                // offline target.
                                ServerPlayer targetPlayer = EntityArgument.getPlayer(context, "player");
                                // longArg(1) makes the parser reject zero and negative amounts
                                // before this lambda runs, so only additions of at least one
                                // credit reach the manager.
                                long amount = LongArgumentType.getLong(context, "amount");
                                
                                // Add credits to the target player
                                CreditsManager creditsManager = CreditsManager.get(targetPlayer.serverLevel());
                                // The balance is read back after the add instead of computed
                                // locally. For example, a player holding 100 who receives 50 is
                                // reported with whatever the manager now stores, expected to be
                                // 150, and that same value is pushed to the client below.
                                creditsManager.addCredits(targetPlayer.getUUID(), amount);
                                
                                // Get new balance
                                long newBalance = creditsManager.getCredits(targetPlayer.getUUID());
                                
                                // Send confirmation message to admin
                                context.getSource().sendSuccess(
                                    () -> Component.literal("Added " + amount + " credits to " + targetPlayer.getName().getString())
                                        .withStyle(ChatFormatting.GREEN)
                                        .append(Component.literal(" (new balance: " + newBalance + ")").withStyle(ChatFormatting.GRAY)),
                                    true);
                                
                                // Send update packet to target player
                                PacketDistributor.sendToPlayer(targetPlayer, new SyncCreditsS2C(newBalance));
                                
                                // Brigadier treats the returned count as the command's success
                                // result; 1 marks a single successful execution.
                                return 1;
                            })))
                )
                .executes(context -> {
                    // Show player's current credits
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    // Without a player source, such as the server console, this throws a command
                    // error, so the bare /credits form works only for players. The add branch
                    // still works from the console.
                    CreditsManager creditsManager = CreditsManager.get(player.serverLevel());
                    long credits = creditsManager.getCredits(player.getUUID());
                    
                    // Passing false keeps this balance reply private to the caller, whereas the
                    // admin add above passes true so other operators see it.
                    context.getSource().sendSuccess(() -> 
                        Component.literal("You have " + credits + " credits."), false);
                    
                    return 1;
                })
        );

        // Debug command to toggle item-identity logging for troubleshooting
        event.getDispatcher().register(
            Commands.literal("marketdebug")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("identity")
                    .then(Commands.literal("on").executes(ctx -> {
                        // The setter takes no player or level argument, so the switch is not
                        // scoped to the caller. The permission check on the root literal gates
                        // both on and off.
                        ItemStackIdentity.setDebugEnabled(true);
                        ctx.getSource().sendSuccess(() -> Component.literal("Item identity debug logging ENABLED").withStyle(ChatFormatting.GREEN), true);
                        return 1;
                    }))
                    .then(Commands.literal("off").executes(ctx -> {
                        ItemStackIdentity.setDebugEnabled(false);
                        ctx.getSource().sendSuccess(() -> Component.literal("Item identity debug logging DISABLED").withStyle(ChatFormatting.YELLOW), true);
                        return 1;
                    }))
                )
        );
        
        // Register marketplace commands
        MarketCommand.register(event.getDispatcher());
    }
    
    /**
     * No isWasDeath check is made, so the copy runs on every clone event, including respawns that
     * are not deaths. The log line below still says death in every case.
     */
    private void onPlayerClone(PlayerEvent.Clone event) {
        // Make sure market inventory persists through death
        Player original = event.getOriginal();
        Player newPlayer = event.getEntity();
        
        if (MarketInventoryAttachment.hasMarketInventory(original)) {
            // The loop bounds come from the original inventory only, so the new player's inventory
            // must offer at least as many slots for setStackInSlot to address every index.
            MarketInventoryCapability originalInv = MarketInventoryAttachment.getMarketInventory(original);
            MarketInventoryCapability newInv = MarketInventoryAttachment.getMarketInventory(newPlayer);
            
            // Copy all items from original to new inventory
            for (int i = 0; i < originalInv.getSlots(); i++) {
                // Each stack is copied, so the new player gets independent stacks rather than
                // sharing objects with the discarded entity.
                ItemStack stack = originalInv.getStackInSlot(i).copy();
                newInv.setStackInSlot(i, stack);
            }
            
            LOGGER.info("Preserved market inventory for player " + newPlayer.getName().getString() + " through death");
        }
    }
    
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Ensure credits are synced to the client when they join
        Player player = event.getEntity();
        // Both checks must pass: only a server-side player can have credits looked up and a packet
        // sent to its connection.
        if (player instanceof ServerPlayer && !player.level().isClientSide) {
            try {
                ServerPlayer serverPlayer = (ServerPlayer) player;
                ServerLevel serverLevel = serverPlayer.serverLevel();
                // Credits are looked up through the level the player logs into, while trade
                // ticking and shutdown below always use the overworld.
                CreditsManager creditsManager = CreditsManager.get(serverLevel);
                long credits = creditsManager.getCredits(serverPlayer.getUUID());
                
                LOGGER.info("Player {} logged in with {} credits", player.getName().getString(), credits);
                
                // Send credits to the player
                PacketDistributor.sendToPlayer(serverPlayer, new SyncCreditsS2C(credits));
                LOGGER.info("Sent SyncCreditsS2C packet to {}", player.getName().getString());
            } catch (Exception e) {
                // Catching here keeps a credits lookup or send failure from aborting the login;
                // the client then simply lacks its balance until another sync arrives.
                LOGGER.error("Failed to sync credits on player login: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Handle trade session cleanup when a player disconnects
        Player player = event.getEntity();
        if (player instanceof ServerPlayer && !player.level().isClientSide) {
            try {
                ServerPlayer serverPlayer = (ServerPlayer) player;
                // The manager is handed the disconnecting player directly. A thrown exception is
                // caught below, so logout completes even if trade cleanup fails partway.
                TradeManager.handlePlayerDisconnect(serverPlayer);
                LOGGER.info("Handled trade session cleanup for disconnecting player {}", player.getName().getString());
            } catch (Exception e) {
                LOGGER.error("Failed to handle trade session cleanup on player logout: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Post fires after each server tick completes, so the trade manager advances once per server
     * tick, independent of how many players are online.
     */
    private void onServerTick(ServerTickEvent.Post event) {
        // Tick the trade manager
        try {
            ServerLevel overworld = event.getServer().overworld();
            if (overworld != null) {
                // The manager is fetched from the overworld on every tick, so all trade state is
                // tied to that one level whatever dimension players are in.
                TradeManager.get(overworld).tick();
            }
        } catch (Exception e) {
            // A failure that repeats on every tick is logged on every tick, because nothing here
            // disables the manager after an error.
            LOGGER.error("Error in trade manager tick: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
}

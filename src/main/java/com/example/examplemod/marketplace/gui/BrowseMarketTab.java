package com.example.examplemod.marketplace.gui;

import com.example.examplemod.marketplace.gui.widget.AggregatedListing;
import com.example.examplemod.marketplace.gui.widget.CategoryIconRail;
import com.example.examplemod.marketplace.gui.widget.CategoryMatcher;
import com.example.examplemod.marketplace.gui.widget.ItemFocusWidget;
import com.example.examplemod.marketplace.gui.widget.MarketEntryView;
import com.example.examplemod.marketplace.gui.widget.MarketGridWidget;
import com.example.examplemod.marketplace.gui.widget.MarketScrollBarWidget;
import com.example.examplemod.marketplace.gui.widget.SellerListingsWidget;
import com.example.examplemod.marketplace.gui.widget.TransactionPanelWidget;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Browse Market Tab - The main buy interface.
 * Contains: CategoryIconRail, MarketGridWidget, ItemFocusWidget, SellerListingsWidget, TransactionPanelWidget
 */
public class BrowseMarketTab extends MarketScreenTab {

    private static final Logger LOGGER = LogUtils.getLogger();


    private final Player player;
    private CategoryIconRail categoryRail;
    private MarketGridWidget gridWidget;
    private MarketScrollBarWidget scrollBarWidget;
    private ItemFocusWidget itemFocusWidget;
    private TransactionPanelWidget transactionWidget;
    private SellerListingsWidget sellerListingsWidget;

    // Aggregated listings data
    private List<AggregatedListing> cachedAggregatedListings = new ArrayList<>();
    /**
     * selectedListingRow always belongs to selectedAggregatedListing. Every path that changes or
     * clears the aggregation also sets the row.
     */
    private AggregatedListing selectedAggregatedListing = null;
    private AggregatedListing.ListingRow selectedListingRow = null;

    // Category filtering state
    private CategoryIconRail.Category activeCategory = CategoryIconRail.Category.ALL;

    // Player credits for transaction purposes
    private long playerCredits = 0L;

    // Track when data updates to refresh selection
    private int lastKnownOrderCount = -1;
    /**
     * -1 marks "never loaded" for both trackers.
     */
    private long lastKnownSyncVersion = -1;

    /**
     * Widgets stay null until initWidgets runs. The centre widgets stay null for good when the
     * layout hides the centre column.
     */
    public BrowseMarketTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }

    public void initWidgets(MarketLayout layout) {
        int gridHeight = layout.contentH;

        // Category rail arrangement:
        // layout.categoryRailX, layout.categoryRailW

        categoryRail = new CategoryIconRail(
                layout.categoryRailX,
                layout.contentY,
                layout.categoryRailW,
                gridHeight,
                font,
                this::onCategorySelected
        );

        // Grid arrangement:
        // layout.leftColX, layout.leftColW, layout.gridSlotSize, layout.gridColumns

        gridWidget = new MarketGridWidget(
                layout.leftColX,
                layout.contentY,
                layout.leftColW,
                gridHeight,
                layout.gridSlotSize,
                layout.gridColumns,
                this::onAggregatedListingSelected,
                this::getFilteredAggregatedEntries,
                font
        );

        // Scroll bar arrangement:
        scrollBarWidget = new MarketScrollBarWidget(
                layout.leftColX + layout.leftColW + 2,
                layout.contentY,
                gridHeight,
                gridWidget::getTotalRows,
                gridWidget::getVisibleRows,
                gridWidget::getScrollRow,
                gridWidget::setScrollRow
        );

        // Center column (only if visible):
        if (layout.centerColVisible) {
            // Item focus arrangement:
            int focusHeight = gridHeight / 2 - 5;
            // The supplier is read on each use, so the panel follows the current selection and
            // shows nothing while none is selected.
            itemFocusWidget = new ItemFocusWidget(
                    layout.centerColX,
                    layout.contentY,
                    layout.centerColW,
                    focusHeight,
                    font,
                    () -> selectedAggregatedListing != null ?
                            new MarketEntryView(selectedAggregatedListing.getDisplayStack(),
                                    selectedAggregatedListing.getMinPrice(),
                                    selectedAggregatedListing.getTotalAvailable()) : null
            );

            // Seller listings arrangement:
            int listingsY = layout.contentY + focusHeight + 10;
            int listingsHeight = gridHeight - focusHeight - 10;
            sellerListingsWidget = new SellerListingsWidget(
                    layout.centerColX,
                    listingsY,
                    layout.centerColW,
                    listingsHeight,
                    font,
                    this::onListingRowSelected
            );
        }

        // Transaction panel arrangement:
        // If center hidden, expand transaction to fill the center+right area
        int transactionX = layout.centerColVisible ? layout.rightColX : layout.centerColX;
        // With the centre column hidden, the panel spans the centre width, the right width and the
        // gutter between them. For example, 120 + 140 + 6 = 266.
        int transactionW = layout.centerColVisible ? layout.rightColW : (layout.centerColW + layout.rightColW + layout.gutter);

        LOGGER.info("[Buy Debug] Creating TransactionPanelWidget at ({}, {}) size {}x{}", transactionX, layout.contentY, transactionW, gridHeight);
        // The panel gets a view only when both an item and a seller row are selected. Price is the
        // selected row's unit price, and quantity is the item's total across sellers.
        transactionWidget = new TransactionPanelWidget(
                transactionX,
                layout.contentY,
                transactionW,
                gridHeight,
                font,
                () -> selectedListingRow != null && selectedAggregatedListing != null ?
                        new MarketEntryView(selectedAggregatedListing.getDisplayStack(),
                                selectedListingRow.getUnitPrice(),
                                selectedAggregatedListing.getTotalAvailable()) : null,
                this::onBuyClicked
        );

        // Set the transaction widget to Buy mode and credits supplier
        transactionWidget.setMode(TransactionPanelWidget.Mode.BUY);
        transactionWidget.setCreditsSupplier(() -> playerCredits);
        // An empty list is returned instead of null when no item is selected.
        transactionWidget.setSellerListingsSupplier(() -> selectedAggregatedListing != null ?
                selectedAggregatedListing.getRowsSortedByPrice() : new ArrayList<>());
    }

    /**
     * The grid calls this as its data supplier. It reloads only when the cache has changed, but
     * re-applies the category filter on every call.
     */
    private List<MarketEntryView> getFilteredAggregatedEntries() {
        // Check if browse data has been updated since last time (order count or sync version changed)
        net.minecraft.nbt.ListTag orders = com.example.examplemod.network.SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
        long currentSyncVersion = com.example.examplemod.marketplace.gui.widget.MarketDataFreshnessTracker.getSyncVersion();

        // Both trackers start at -1, so the first call always reloads, because a list size is
        // never negative. After that a reload happens only when the cached order count or the sync
        // version differs from the last load. A change that keeps both the same, such as a partial
        // fill, is not picked up here.
        boolean needsReload = orders.size() != lastKnownOrderCount || currentSyncVersion != lastKnownSyncVersion;

        if (needsReload) {
            LOGGER.info("[Browse Data] Data changed: orderCount {} -> {}, syncVersion {} -> {}, reloading listings",
                    lastKnownOrderCount, orders.size(), lastKnownSyncVersion, currentSyncVersion);
            loadAggregatedListings();
            lastKnownOrderCount = orders.size();
            lastKnownSyncVersion = currentSyncVersion;

            // If we have a selected item, refresh it with the new aggregated data
            if (selectedAggregatedListing != null) {
                // The old selection is matched by item key against the rebuilt listings. On a
                // match the row jumps back to the cheapest seller, replacing any seller the user
                // had picked. On no match the selection and the centre column are cleared.
                String selectedKey = selectedAggregatedListing.getItemKey();
                AggregatedListing refreshed = cachedAggregatedListings.stream()
                        .filter(a -> a.getItemKey().equals(selectedKey))
                        .findFirst()
                        .orElse(null);

                if (refreshed != null) {
                    selectedAggregatedListing = refreshed;
                    selectedListingRow = refreshed.getCheapestRow();
                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(refreshed.getRowsSortedByPrice());
                    }
                } else {
                    // Selected item no longer available
                    selectedAggregatedListing = null;
                    selectedListingRow = null;
                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(new ArrayList<>());
                    }
                    if (itemFocusWidget != null) {
                        itemFocusWidget.reset();
                    }
                }
            }
        }

        List<MarketEntryView> entries = new ArrayList<>();
        for (AggregatedListing aggregated : cachedAggregatedListings) {
            // Category filtering: ALL shows everything, other tabs show only matching items
            if (activeCategory == CategoryIconRail.Category.ALL) {
                // Show all items for ALL tab
            } else {
                // Use CategoryMatcher to filter items for non-ALL tabs
                if (!CategoryMatcher.matchesCategory(new MarketEntryView(aggregated.getDisplayStack(), 0L, 0), activeCategory)) {
                    continue;
                }
            }
            // The entry id is the aggregation's item key, which onAggregatedListingSelected
            // compares against getEntryId to find the listing again.
            MarketEntryView entry = new MarketEntryView(
                    aggregated.getDisplayStack(),
                    aggregated.getDisplayStack().getHoverName(),
                    aggregated.getMinPrice(),
                    aggregated.getTotalAvailable(),
                    null,
                    aggregated.getItemKey()
            );
            entries.add(entry);
        }

        LOGGER.debug("Filtered {} aggregated entries for category {}", entries.size(), activeCategory.label);
        return entries;
    }

    /**
     * This rebuilds the whole listing cache from the client order cache, merging orders for the
     * same item.
     */
    private void loadAggregatedListings() {
        Map<String, AggregatedListing> aggregationMap = new HashMap<>();

        try {
            // Get orders from the client-side network cache
            net.minecraft.nbt.ListTag orders = com.example.examplemod.network.SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();

            LOGGER.info("[Browse Data] Loading aggregated listings: {} orders in cache", orders.size());

            // Convert each sell order into a listing row and aggregate
            for (int i = 0; i < orders.size(); i++) {
                net.minecraft.nbt.CompoundTag orderNbt = orders.getCompound(i);

                try {
                    String itemId = orderNbt.getString("itemId");
                    long pricePerUnit = orderNbt.getLong("pricePerUnit");

                    // Calculate available quantity (total minus already filled)
                    long totalQuantity = orderNbt.getLong("quantity");
                    long filledQuantity = orderNbt.getLong("filledQuantity");
                    String orderId = orderNbt.getString("orderId");
                    java.util.UUID sellerId = orderNbt.getUUID("playerUUID");

                    // Available quantity is the ordered amount minus the filled amount, so an
                    // order of 64 with 16 filled gives 48.
                    int availableQty = (int)(totalQuantity - filledQuantity);

                    // An orderId shorter than 8 characters makes substring throw. The inner catch
                    // then drops that one order and loading continues.
                    LOGGER.info("[Browse Data] Order {}: {} - Total: {}, Filled: {}, Available: {}, Price: {}",
                            orderId.substring(0, 8), itemId, totalQuantity, filledQuantity, availableQty, pricePerUnit);

                    if (availableQty <= 0) {
                        LOGGER.info("[Browse Data] Skipping order {} - fully filled", orderId.substring(0, 8));
                        // A fully filled order or a negative remainder gets no row.
                        continue; // Skip orders with no available quantity
                    }

                    // Parse the itemStackNBT to create a proper ItemStack
                    ItemStack displayStack = createItemStackFromOrder(orderNbt, itemId);

                    // Create identity key for this item
                    String itemKey = ItemStackIdentity.getIdentityKey(displayStack);

                    // Get or create aggregated listing for this item
                    AggregatedListing aggregated = aggregationMap.get(itemKey);
                    if (aggregated == null) {
                        aggregated = new AggregatedListing(displayStack, itemKey);
                        aggregationMap.put(itemKey, aggregated);
                        LOGGER.info("[Browse Data] Created new aggregation for {} (fingerprint: {})",
                                itemId, ItemStackIdentity.getFingerprint(displayStack));
                    }

                    // Add listing data to aggregation
                    String sellerName = orderNbt.contains("playerName") ? orderNbt.getString("playerName") : "Unknown";

                    // Truncate seller name if too long
                    if (sellerName.length() > 12) {
                        // Names longer than 12 characters are cut to what fits in 80 pixels of
                        // this font, then "..." is appended.
                        sellerName = font.plainSubstrByWidth(sellerName, 80) + "...";
                    }

                    aggregated.addListing(sellerName, availableQty, pricePerUnit, orderId, sellerId);

                    LOGGER.debug("Added listing: {} x{} at {} per unit from {}", itemId, availableQty, pricePerUnit, sellerName);

                } catch (Exception e) {
                    LOGGER.warn("Failed to process order NBT at index {}: {}", i, e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to load aggregated marketplace listings: {}", e.getMessage());
        }

        // Convert aggregation map to list
        cachedAggregatedListings = new ArrayList<>(aggregationMap.values());
        LOGGER.debug("Cached {} aggregated listings after loading", cachedAggregatedListings.size());
    }

    /**
     * A barrier stack stands in when there is no client level, the id cannot be parsed, or the id
     * is not registered. It still gets an identity key and is listed.
     */
    private ItemStack createItemStackFromId(String itemId) {
        try {
            // Try to get an ItemStack from the registry
            var minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft.level == null) {
                LOGGER.warn("Level is null, cannot get item registry");
                return new ItemStack(net.minecraft.world.item.Items.BARRIER);
            }

            var registry = minecraft.level.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.ITEM);
            var location = net.minecraft.resources.ResourceLocation.parse(itemId);
            var item = registry.getOptional(location);

            return item.map(ItemStack::new).orElse(new ItemStack(net.minecraft.world.item.Items.BARRIER));
        } catch (Exception e) {
            LOGGER.warn("Failed to parse item ID '{}': {}", itemId, e.getMessage());
            return new ItemStack(net.minecraft.world.item.Items.BARRIER);
        }
    }

    /**
     * The full stored stack keeps its components. An empty tag, a missing level, a failed parse or
     * an empty result all fall back to a stack built from the bare item id.
     */
    private ItemStack createItemStackFromOrder(net.minecraft.nbt.CompoundTag orderNbt, String itemId) {
        try {
            // First try to parse the stored ItemStack NBT if available
            if (orderNbt.contains("itemStackNBT")) {
                net.minecraft.nbt.CompoundTag storedNBT = orderNbt.getCompound("itemStackNBT");
                if (!storedNBT.isEmpty()) {
                    var minecraft = net.minecraft.client.Minecraft.getInstance();
                    if (minecraft.level != null) {
                        java.util.Optional<ItemStack> parsed = ItemStack.parse(minecraft.level.registryAccess(), storedNBT);
                        if (parsed.isPresent() && !parsed.get().isEmpty()) {
                            return parsed.get();
                        }
                    }
                }
            }

            // Fall back to creating from item ID
            return createItemStackFromId(itemId);
        } catch (Exception e) {
            LOGGER.warn("Failed to parse ItemStack NBT for '{}': {}", itemId, e.getMessage());
            return createItemStackFromId(itemId);
        }
    }

    /**
     * The old selection may not pass the new filter, so it is cleared together with the grid
     * highlight and the seller list.
     */
    private void onCategorySelected(CategoryIconRail.Category category) {
        activeCategory = category;
        selectedAggregatedListing = null;
        selectedListingRow = null;

        if (gridWidget != null) {
            gridWidget.clearSelection();
        }
        if (sellerListingsWidget != null) {
            sellerListingsWidget.setListings(new ArrayList<>());
        }

        LOGGER.debug("Category selected: {}", category.label);
    }

    /**
     * If no listing has this key, the selection becomes null and the rest of the panel state is
     * left as it was.
     */
    private void onAggregatedListingSelected(MarketEntryView entry) {
        // Find the aggregated listing by item key
        selectedAggregatedListing = cachedAggregatedListings.stream()
                .filter(agg -> agg.getItemKey().equals(entry.getEntryId()))
                .findFirst()
                .orElse(null);

        if (selectedAggregatedListing != null) {
            // Auto-select the cheapest seller row
            selectedListingRow = selectedAggregatedListing.getCheapestRow();

            // Update seller listings widget with all listings for this item
            if (sellerListingsWidget != null) {
                sellerListingsWidget.setListings(selectedAggregatedListing.getRowsSortedByPrice());
            }

            // Reset transaction panel
            transactionWidget.reset();

            // Update item focus widget
            if (itemFocusWidget != null) {
                itemFocusWidget.reset();
            }

            // Request fresh browse data and credits when selecting an item
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.example.examplemod.network.RequestBrowseDataC2S());
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                    new com.example.examplemod.network.RequestCreditsC2S());

            LOGGER.debug("Aggregated listing selected: {} with {} sellers",
                selectedAggregatedListing.getDisplayStack().getHoverName().getString(),
                selectedAggregatedListing.getRowsSortedByPrice().size());
        }
    }

    private void onListingRowSelected(AggregatedListing.ListingRow row) {
        selectedListingRow = row;

        // Reset transaction panel when changing seller
        transactionWidget.reset();

        LOGGER.debug("Selected listing row: {} x{} at {} per unit", row.getSellerName(), row.getQty(), row.getUnitPrice());
    }

    private void onBuyClicked() {
        LOGGER.info("[Buy Debug] onBuyClicked called");
        if (selectedListingRow == null) {
            LOGGER.warn("[Buy Debug] No listing row selected!");
            return;
        }
        if (selectedAggregatedListing == null) {
            LOGGER.warn("[Buy Debug] No aggregated listing selected!");
            return;
        }

        int qty = transactionWidget.getQuantity();
        // A zero or negative quantity sends nothing and requests no refresh.
        if (qty <= 0) {
            LOGGER.warn("[Buy Debug] Invalid quantity: {}", qty);
            return;
        }

        // Check if quantity reaches the selected seller's available quantity and more is available elsewhere
        int selectedSellerQty = selectedListingRow.getQty();
        // Buying spreads across sellers only when the quantity reaches the selected seller's stock
        // and other sellers hold more. For example, if the seller has 10 and 30 are available in
        // total, 10 goes multi-seller and 9 stays single-seller. If that seller holds all 10
        // available, it also stays single-seller.
        boolean isMultiSeller = qty >= selectedSellerQty && selectedAggregatedListing.getTotalAvailable() > selectedSellerQty;

        LOGGER.info("[Buy Logic] Requested: {}, Selected seller has: {}, Total available: {}, Using multi-seller: {}",
                qty, selectedSellerQty, selectedAggregatedListing.getTotalAvailable(), isMultiSeller);

        if (isMultiSeller) {
            // Use multi-seller purchase logic - but ensure we have a plain item ID without any components
            long maxPrice = selectedAggregatedListing.getRowsSortedByPrice().stream()
                    .mapToLong(row -> row.getUnitPrice())
                    .max()
                    .orElse(selectedListingRow.getUnitPrice());

            // Extract plain item ID from display stack without any client-side modifications
            String plainItemId = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(
                    selectedAggregatedListing.getDisplayStack().getItem()).toString();

            LOGGER.info("[Buy Debug] Multi-seller purchase - Item: {}, Qty: {}, MaxPrice: {}", plainItemId, qty, maxPrice);

            try {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.example.examplemod.network.MultiSellerPurchaseC2S(plainItemId, qty, maxPrice,
                                selectedAggregatedListing.getDisplayStack()));
                LOGGER.info("[Buy Debug] Multi-seller packet sent successfully");
            } catch (Exception e) {
                LOGGER.error("[Buy Debug] Failed to send multi-seller packet", e);
            }
        } else {
            // Single seller purchase
            long unitPrice = selectedListingRow.getUnitPrice();
            // This is int times long, so the product is computed as a long. For example, 5 × 120 =
            // 600.
            long totalPrice = qty * unitPrice;

            // Check if player has enough credits before purchase
            if (playerCredits < totalPrice) {
                // The chat warning is shown only for a LocalPlayer; otherwise the purchase is
                // dropped silently.
                if (player instanceof net.minecraft.client.player.LocalPlayer localPlayer) {
                    localPlayer.displayClientMessage(
                            net.minecraft.network.chat.Component.literal("Sorry, you don't have enough credits for this purchase!")
                                    .withStyle(net.minecraft.ChatFormatting.RED), false);
                    localPlayer.displayClientMessage(
                            net.minecraft.network.chat.Component.literal("Need: " + totalPrice + " cr | Have: " + playerCredits + " cr")
                                    .withStyle(net.minecraft.ChatFormatting.YELLOW), false);
                }
                return;
            }

            LOGGER.info("[Buy Debug] Single-seller purchase - Item: {}, Seller: {}, OrderId: {}, Qty: {}, Unit Price: {}, Total: {}",
                    selectedAggregatedListing.getDisplayStack().getHoverName().getString(),
                    selectedListingRow.getSellerName(),
                    selectedListingRow.getOrderId(),
                    qty,
                    unitPrice,
                    totalPrice);

            try {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.example.examplemod.network.BuyOrderC2S(selectedListingRow.getOrderId(), qty));
                LOGGER.info("[Buy Debug] Single-seller packet sent successfully");
            } catch (Exception e) {
                LOGGER.error("[Buy Debug] Failed to send single-seller packet", e);
            }
        }

        // Force refresh market data after purchase attempt to reflect updated orders
        LOGGER.info("[Buy Debug] Forcing market data refresh after purchase attempt");
        // A refresh is requested after every attempt that got past the credit check, even if the
        // send above threw. Early returns skip it.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.example.examplemod.network.RequestBrowseDataC2S());
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.example.examplemod.network.RequestCreditsC2S());
    }

    @Override
    public void onTabActivated() {
        LOGGER.debug("Browse tab activated - requesting fresh browse data from server");

        // Request fresh browse data from server to ensure we have the latest orders
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.example.examplemod.network.RequestBrowseDataC2S());

        // Clear selection when switching to browse tab
        selectedAggregatedListing = null;
        selectedListingRow = null;
        if (gridWidget != null) {
            gridWidget.clearSelection();
        }
        if (itemFocusWidget != null) {
            itemFocusWidget.reset();
        }
        if (sellerListingsWidget != null) {
            sellerListingsWidget.setListings(new ArrayList<>());
        }

        // Credits are taken from the client cache here and again on every frame.
        loadPlayerCredits();
    }

    /**
     * Load player credits for transaction purposes
     */
    private void loadPlayerCredits() {
        try {
            // Get credits from the client cache synced by the server
            playerCredits = com.example.examplemod.network.SyncCreditsS2C.ClientCreditsCache.getCredits();
        } catch (Exception e) {
            LOGGER.warn("Failed to load player credits: {}", e.getMessage());
            playerCredits = 0;
        }

        // Reset transaction widget to display updated credits
        if (transactionWidget != null) {
            transactionWidget.reset();
        }
    }

    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // The balance changes with buys, sales and grants while the tab stays open.
        playerCredits = com.example.examplemod.network.SyncCreditsS2C.ClientCreditsCache.getCredits();

        // Render category rail
        if (categoryRail != null) {
            categoryRail.render(gfx, mouseX, mouseY);
        }

        // Check if there are any marketplace listings available
        boolean hasData = cachedAggregatedListings != null && !cachedAggregatedListings.isEmpty();

        // Render marketplace grid
        if (gridWidget != null) {
            gridWidget.render(gfx, mouseX, mouseY, partialTick);

            // Draw "no data" message if no marketplace listings found
            if (!hasData) {
                String message = "No marketplace listings available";
                int messageWidth = font.width(message);

                // Center the message in the grid area
                int gridCenterX = 220; // Approximate center of grid
                int gridCenterY = 200; // Approximate center of grid
                int messageX = gridCenterX - messageWidth / 2;
                int messageY = gridCenterY;

                gfx.drawString(font, message, messageX, messageY, 0x808080, false);
            }
        }

        // Render scroll bar
        if (scrollBarWidget != null) {
            scrollBarWidget.render(gfx, mouseX, mouseY, partialTick);
        }

        // Render item focus widget
        if (itemFocusWidget != null) {
            itemFocusWidget.render(gfx, mouseX, mouseY);
        }

        // Render seller listings widget
        if (sellerListingsWidget != null) {
            sellerListingsWidget.render(gfx, mouseX, mouseY);
        }

        // Render transaction panel
        if (transactionWidget != null) {
            transactionWidget.render(gfx, mouseX, mouseY, partialTick);
        }

        // Render tooltips last (on top of everything)
        if (categoryRail != null) {
            categoryRail.renderTooltip(gfx, mouseX, mouseY);
        }

        // Grid hover tooltips
        if (gridWidget != null) {
            // Tooltips are drawn after all widgets so they sit on top. The item tooltip takes
            // precedence over the grid's own hover label.
            MarketEntryView hoveredEntry = gridWidget.getHoveredEntry(mouseX, mouseY);
            if (hoveredEntry != null && !hoveredEntry.isEmpty()) {
                gfx.renderTooltip(font, hoveredEntry.getDisplayStack(), mouseX + 10, mouseY + 10);
            } else {
                gridWidget.renderHoverLabel(gfx, mouseX, mouseY);
            }
        }
    }

    /**
     * Handle mouse scroll events
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Handle transaction panel scrolling first (priority)
        if (transactionWidget != null && transactionWidget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            // The first widget that reports the scroll handled consumes it; the grid only scrolls
            // if none of the others claim it.
            return true;
        }

        // Handle seller listings scrolling (priority - should capture scroll when hovering over list)
        if (sellerListingsWidget != null && sellerListingsWidget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }

        // Handle item focus widget scrolling
        if (itemFocusWidget != null && itemFocusWidget.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }

        // Handle grid scrolling (for marketplace browsing)
        return gridWidget != null && gridWidget.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Handle mouse click events
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.info("[Buy Debug] mouseClicked at ({}, {}) button {}", mouseX, mouseY, button);

        // Log whether the transaction widget exists
        if (transactionWidget != null) {
            LOGGER.info("[Buy Debug] TransactionWidget exists");
        }

        // Handle category rail clicks
        if (categoryRail != null && categoryRail.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Category rail handled click");
            return true;
        }

        // Handle transaction panel (buy button, quantity buttons, etc.)
        if (transactionWidget != null) {
            boolean handled = transactionWidget.mouseClicked(mouseX, mouseY, button);
            LOGGER.info("[Buy Debug] Transaction widget click result: {}", handled);
            if (handled) {
                return true;
            }
        }

        // Handle seller listings widget
        if (sellerListingsWidget != null && sellerListingsWidget.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Seller listings widget handled click");
            return true;
        }

        // Handle grid widget
        if (gridWidget != null && gridWidget.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Grid widget handled click");
            return true;
        }

        // Handle scroll bar
        if (scrollBarWidget != null && scrollBarWidget.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Scroll bar handled click");
            return true;
        }

        LOGGER.info("[Buy Debug] No widget handled the click");
        return false;
    }

    /**
     * Handle mouse drag events (for scrollbar)
     */
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Handle scroll bar dragging
        return scrollBarWidget.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Handle mouse release events
     */
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Handle scroll bar release
        return scrollBarWidget.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Calculate the total price by taking the quantity from all available sellers, cheapest first.
     */
    private long calculateAccurateTotalPrice(int quantity) {
        // Cost is filled greedily from the cheapest rows. For rows 10 at 5 and 20 at 8, a quantity
        // of 25 costs 10×5 + 15×8 = 170. Any quantity beyond the total stock adds nothing.
        if (selectedAggregatedListing == null) {
            return 0;
        }

        // Get sellers sorted by price (cheapest first)
        List<AggregatedListing.ListingRow> sellers = selectedAggregatedListing.getRowsSortedByPrice();
        if (sellers == null || sellers.isEmpty()) {
            // Fallback to simple calculation if sellers data unavailable
            return selectedAggregatedListing.getMinPrice() * quantity;
        }

        long totalCost = 0;
        int remaining = quantity;

        // Take from the cheapest sellers first
        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;

            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            // int times long, so the cost accumulates as a long.
            totalCost += qtyFromThisSeller * seller.getUnitPrice();
            remaining -= qtyFromThisSeller;
        }

        return totalCost;
    }
}

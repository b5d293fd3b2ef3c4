/*
 * Draws and handles input for a fixed-position transaction panel. The panel shows the selected
 * market entry, a quantity stepper, an optional per-seller price breakdown, the player's credits
 * and a primary button whose label follows the current mode. The selected entry, the credit
 * balance and the seller rows come from suppliers that are polled on each call, and the seller
 * rows are used in list order to split the chosen quantity across sellers. render lays elements
 * out top to bottom with hard-coded heights, and mouseClicked and mouseScrolled recompute the same
 * offsets instead of recording where things were drawn, so any spacing change in render must be
 * mirrored in both handlers. Quantity and the breakdown scroll offset are the only mutable state
 * shared between drawing and input.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Right panel transaction controls: qty +/-, price breakdown, color-coded buttons.
 */
public class TransactionPanelWidget {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Font font;
    /**
     * Polled on every render and click; a null or empty entry puts the panel into its "Select an
     * item" state and makes clicks fall through.
     */
    private final Supplier<MarketEntryView> selectedSupplier;
    /**
     * Run when the primary button is clicked, whatever the mode; the caller can read getQuantity
     * to act on the chosen amount.
     */
    private final Runnable onPrimaryAction;
    /**
     * These defaults keep render working before the setters are called: zero credits and no seller
     * rows, which hides the breakdown and makes the total fall back to unit price times quantity.
     */
    private Supplier<Long> creditsSupplier = () -> 0L;
    private Supplier<List<AggregatedListing.ListingRow>> sellerListingsSupplier = Collections::emptyList;

    /**
     * Kept at 1 or more by setQuantity and the stepper; the upper bound is applied lazily, when
     * renderQuantityControls clamps it to the current maximum.
     */
    private int quantity = 1;
    private Mode mode = Mode.BUY;
    /**
     * Index of the first visible breakdown line; clamped against the current line count both when
     * drawing and when scrolling.
     */
    private int priceBreakdownScrollOffset = 0; // For scrolling through price breakdown

    private static final int BREAKDOWN_LINE_HEIGHT = 10; // Height of each breakdown line
    /**
     * With 10px lines this box holds six lines; more contributing sellers make the breakdown
     * scrollable.
     */
    private static final int MAX_BREAKDOWN_HEIGHT = 60; // Max 60px = ~6 lines visible

    public enum Mode {
        BUY,
        SELL,
        UNLIST,
        VIEW
    }

    // Colors (0xAARRGGBB)
    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;     // subtle elevation
    private static final int INNER_SHADOW_TOP = 0x40000000;   // inner shadow
    private static final int BUTTON_BG = 0xFF3E4552;
    private static final int BUTTON_HOVER = 0xFF4A5662;
    private static final int BUTTON_DISABLED = 0xFF2A2A2A;    // disabled state
    private static final int PRIMARY_BUTTON = 0xFF4CAF50;
    private static final int PRIMARY_HOVER = 0xFF5FBF63;
    private static final int TEXT_PRIMARY = 0xFFE6E6E6;
    private static final int TEXT_SECONDARY = 0xFFCFCFCF;
    private static final int TEXT_DISABLED = 0xFF666666;
    private static final int PADDING = 8;

    public TransactionPanelWidget(int x, int y, int width, int height,
                                  Font font,
                                  Supplier<MarketEntryView> selectedSupplier,
                                  Runnable onPrimaryAction) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.selectedSupplier = selectedSupplier;
        this.onPrimaryAction = onPrimaryAction;
    }

    /**
     * Each vertical step below must match the offsets hard-coded in mouseClicked and
     * mouseScrolled: name 14px, price 16, label 12, quantity controls 50, breakdown, credits 16,
     * stale warning 12, then the button.
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Clips everything to the panel; the early return below disables it too, so the enable and
        // disable calls stay paired.
        gfx.enableScissor(x, y, x + width, y + height);
        
        // Panel surface + top highlight + inner shadow
        gfx.fill(x, y, x + width, y + height, PANEL_SURFACE);
        gfx.fill(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        gfx.fill(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);

        gfx.drawString(font, "Transaction:", x + PADDING, y + PADDING, TEXT_PRIMARY, false);

        MarketEntryView selected = selectedSupplier.get();
        if (selected == null || selected.isEmpty()) {
            gfx.drawCenteredString(font, "Select an item", x + width / 2, y + height / 2, TEXT_SECONDARY);
            gfx.disableScissor();
            return;
        }

        int currentY = y + PADDING + 14;
        
        // 1. Item name
        Component itemName = selected.getTitle();
        gfx.drawString(font, itemName, x + PADDING, currentY, TEXT_PRIMARY, false);
        currentY += 14;

        // 2. Unit price
        if (selected.hasPrice()) {
            String priceText = "Price: " + selected.getPrice() + " credits";
            gfx.drawString(font, priceText, x + PADDING, currentY, TEXT_SECONDARY, false);
        } else {
            gfx.drawString(font, "Price: N/A", x + PADDING, currentY, TEXT_DISABLED, false);
        }
        currentY += 16;

        // 3. Quantity selector
        gfx.drawString(font, "Quantity:", x + PADDING, currentY, TEXT_PRIMARY, false);
        currentY += 12;
        
        renderQuantityControls(gfx, mouseX, mouseY, currentY, selected);
        // The stepper itself uses 16 + 2 + 12 + 2 + 16 = 48px, so this leaves a 2px margin.
        currentY += 50; // +, qty, - buttons = ~50px

        // 3.5. Price breakdown (only for BUY mode with multiple sellers)
        if (mode == Mode.BUY && selected.hasPrice()) {
            // Returns startY unchanged when fewer than two breakdown lines result, so the layout
            // only grows when the breakdown is actually drawn.
            currentY = renderPriceBreakdown(gfx, currentY, selected);
        }

        // 4. Your credits line
        long credits = creditsSupplier.get();
        String creditsText = "Credits: " + credits + "\ud83d\udcb0";
        gfx.drawString(font, creditsText, x + PADDING, currentY, TEXT_SECONDARY, false);
        currentY += 16;

        // 4b. Staleness indicator
        if (MarketDataFreshnessTracker.isStale()) {
            gfx.drawString(font, "\u26a0 Prices may have changed", x + PADDING, currentY, 0xFFFFAA00, false);
            // The 12px this warning takes is also added in mouseClicked, so the primary button's
            // hit area moves down with it.
            currentY += 12;
        }

        // 5. Primary button
        renderPrimaryButton(gfx, mouseX, mouseY, currentY);
        currentY += 30;

        // 6. Total (if priced)
        if (selected.hasPrice()) {
            // Sums row prices over the sellers the quantity reaches, so it can differ from unit
            // price times quantity when sellers charge different amounts.
            long totalPrice = calculateAccurateTotalPrice(selected);
            String totalText = "Total: " + totalPrice + " credits";
            gfx.drawString(font, totalText, x + PADDING, currentY, PRIMARY_BUTTON, false);
        }
        
        gfx.disableScissor();
    }

    /**
     * Runs during render yet mutates quantity: if the available amount dropped since the last
     * frame, quantity is lowered here before it is drawn or acted on.
     */
    private void renderQuantityControls(GuiGraphics gfx, int mouseX, int mouseY, 
                                       int startY, MarketEntryView selected) {
        int buttonW = width - PADDING * 2;
        int buttonH = 16;
        int spacing = 2;
        int currentY = startY;

        // + button
        int maxQty = getMaxQuantity(selected);
        if (quantity > maxQty) {
            quantity = maxQty; // Clamp if needed
        }
        // Drawn disabled once quantity reaches the maximum; mouseClicked rechecks the same limit,
        // since the disabled look does not block clicks.
        renderButton(gfx, "+", x + PADDING, currentY, buttonW, buttonH, 
                    mouseX, mouseY, quantity < maxQty);
        currentY += buttonH + spacing;

        // Qty display
        String qtyText = quantity + " / " + maxQty;
        gfx.drawCenteredString(font, qtyText, x + width / 2, currentY + 2, TEXT_PRIMARY);
        currentY += 12 + spacing;

        // - button
        renderButton(gfx, "-", x + PADDING, currentY, buttonW, buttonH, 
                    mouseX, mouseY, quantity > 1);
    }

    private void renderButton(GuiGraphics gfx, String label, int bx, int by, int bw, int bh,
                             int mouseX, int mouseY, boolean enabled) {
        // Hover only counts for enabled buttons, so disabled ones never show the hover colour; the
        // bounds are half-open, matching isButtonClicked.
        boolean isHovered = enabled && mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
        int bgColor = enabled ? (isHovered ? BUTTON_HOVER : BUTTON_BG) : BUTTON_DISABLED;
        int textColor = enabled ? TEXT_PRIMARY : TEXT_DISABLED;

        gfx.fill(bx, by, bx + bw, by + bh, bgColor);

        int textWidth = font.width(label);
        // The label is centred horizontally from its measured width and sits 4px down inside the
        // 16px button.
        gfx.drawString(font, label, bx + (bw - textWidth) / 2, by + 4, textColor, false);
    }

    private void renderPrimaryButton(GuiGraphics gfx, int mouseX, int mouseY, int startY) {
        int buttonW = width - PADDING * 2;
        int buttonH = 26;
        int bx = x + PADDING;
        int by = startY;

        MarketEntryView selected = selectedSupplier.get();
        // Enabled exactly when an entry is selected; price and mode are not checked here.
        boolean enabled = selected != null && !selected.isEmpty();
        boolean isHovered = enabled && mouseX >= bx && mouseX < bx + buttonW && mouseY >= by && mouseY < by + buttonH;
        int bgColor = enabled ? (isHovered ? PRIMARY_HOVER : PRIMARY_BUTTON) : BUTTON_DISABLED;
        int textColor = enabled ? TEXT_PRIMARY : TEXT_DISABLED;

        gfx.fill(bx, by, bx + buttonW, by + buttonH, bgColor);

        String label = getPrimaryButtonLabel();
        gfx.drawCenteredString(font, label, bx + buttonW / 2, by + 7, textColor);
    }

    private String getPrimaryButtonLabel() {
        return switch (mode) {
            case BUY -> "Buy";
            case SELL -> "List Item";
            case UNLIST -> "Unlist";
            case VIEW -> "View";
        };
    }

    /**
     * One breakdown line: how many units one seller row supplies and at what row price.
     */
    private static class PriceBreakdownEntry {
        final String sellerName;
        final int qty;
        final long pricePerUnit;

        PriceBreakdownEntry(String sellerName, int qty, long pricePerUnit) {
            this.sellerName = sellerName;
            this.qty = qty;
            this.pricePerUnit = pricePerUnit;
        }
    }

    /**
     * Renders price breakdown: shows how quantity will be distributed across sellers.
     * Only shows if there are multiple sellers and we're in BUY mode.
     * Includes scroll support for many sellers.
     */
    private int renderPriceBreakdown(GuiGraphics gfx, int startY, MarketEntryView selected) {
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        if (sellers == null || sellers.isEmpty()) {
            return startY; // No sellers, no breakdown
        }

        // Calculate the breakdown
        List<PriceBreakdownEntry> breakdown = new ArrayList<>();
        int remaining = quantity;

        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;

            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            breakdown.add(new PriceBreakdownEntry(seller.getSellerName(), qtyFromThisSeller, seller.getUnitPrice()));
            remaining -= qtyFromThisSeller;
        }

        // If only one seller, don't show breakdown
        if (breakdown.size() <= 1) {
            return startY;
        }

        // Breakdown header
        gfx.drawString(font, "Price breakdown:", x + PADDING, startY, 0xFFAAAAFF, false);
        startY += 12;

        // Scrollable breakdown container
        int containerY = startY;
        // Example: 8 lines give min(80, 60) = 60px, 6 visible lines and a maximum offset of 2.
        int containerHeight = Math.min(breakdown.size() * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);
        int maxVisibleLines = containerHeight / BREAKDOWN_LINE_HEIGHT;

        // Calculate max scroll offset
        int maxScrollOffset = Math.max(0, breakdown.size() - maxVisibleLines);
        // The line count shrinks when quantity drops or the rows change, so the stored offset is
        // pulled back into range before it is used.
        priceBreakdownScrollOffset = Math.max(0, Math.min(maxScrollOffset, priceBreakdownScrollOffset));

        // This nested clip keeps the lines inside the breakdown box; it is disabled right after
        // the loop.
        gfx.enableScissor(x + PADDING, containerY, x + width - PADDING, containerY + containerHeight);

        int lineColor = 0xFFCCCCCC; // Light gray
        for (int i = 0; i < breakdown.size(); i++) {
            if (i < priceBreakdownScrollOffset) continue;
            if (i >= priceBreakdownScrollOffset + maxVisibleLines) break;

            PriceBreakdownEntry entry = breakdown.get(i);
            int lineY = containerY + (i - priceBreakdownScrollOffset) * BREAKDOWN_LINE_HEIGHT;

            // Truncate name if it's too long
            String line = String.format("\u2022 %d @ %d cr (%s)", entry.qty, entry.pricePerUnit,
                truncateName(entry.sellerName));

            gfx.drawString(font, line, x + PADDING + 4, lineY, lineColor, false);
        }

        gfx.disableScissor();

        // Scroll indicator if applicable
        if (breakdown.size() > maxVisibleLines) {
            // Placed 4px inside the right padding, over the right end of the clipped line area.
            renderScrollIndicator(gfx, x + width - PADDING - 4, containerY, containerHeight, breakdown.size(), maxVisibleLines);
        }

        // The 4px after the box is the same spacer that mouseClicked adds when it recomputes the
        // layout.
        return containerY + containerHeight + 4;
    }

    /**
     * Truncates seller name to fit within panel width.
     */
    private String truncateName(String name) {
        // Sixty pixels are kept for the bullet, quantity and price text that precede the name on
        // each line.
        int maxWidth = width - PADDING * 2 - 60; // Reserve space for quantity and prices
        if (font.width(name) <= maxWidth) {
            return name;
        }

        String truncated = name;
        // Drops one character at a time until the name plus "..." fits; a name that cannot fit at
        // all ends as just "...".
        while (font.width(truncated + "...") > maxWidth && truncated.length() > 0) {
            truncated = truncated.substring(0, truncated.length() - 1);
        }
        return truncated + "...";
    }

    /**
     * Renders a small scroll indicator on the right side of breakdown.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int x, int y, int containerHeight, int totalItems, int visibleItems) {
        // The x parameter shadows the panel field; here it is the indicator's own left edge.
        int trackWidth = 2;
        int trackHeight = containerHeight;

        gfx.fill(x, y, x + trackWidth, y + trackHeight, 0x40FFFFFF);

        // The offset as a fraction of the largest offset; max(1, ...) avoids a division by zero,
        // though the caller only draws the indicator when the lines exceed the visible count.
        float scrollRatio = (float) priceBreakdownScrollOffset / Math.max(1, totalItems - visibleItems);
        // Thumb size is proportional to the visible share, with a 4px minimum. Example: 6 of 8
        // lines in a 60px track give a 45px thumb that travels 15px, so offset 1 puts it 7px down.
        int thumbHeight = Math.max(4, (visibleItems * trackHeight) / totalItems);
        int thumbY = y + (int)(scrollRatio * (trackHeight - thumbHeight));

        gfx.fill(x, thumbY, x + trackWidth, thumbY + thumbHeight, 0x80FFFFFF);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Logs every click with the panel bounds, before any filtering.
        LOGGER.info("[TransactionPanel Debug] Click ({}, {}) button {}, widget bounds ({}, {}) to ({}, {})",
            mouseX, mouseY, button, x, y, x + width, y + height);

        // Only the left button is handled.
        if (button != 0) return false;

        MarketEntryView selected = selectedSupplier.get();
        if (selected == null || selected.isEmpty()) {
            LOGGER.info("[TransactionPanel Debug] No selected item, ignoring click");
            return false;
        }

        int maxQty = getMaxQuantity(selected);
        // Rebuilds render's layout from the top: these four steps add 14 + 14 + 16 + 12, the same
        // as render up to the "Quantity:" label.
        int currentY = y + PADDING + 14; // item name
        currentY += 14; // price
        currentY += 16; // spacer
        currentY += 12; // "Quantity:" label

        // Button +
        int qtyControlsStartY = currentY;
        int buttonW = width - PADDING * 2;
        int buttonH = 16;
        int spacing = 2;

        int plusX = x + PADDING;
        int plusY = qtyControlsStartY;
        if (isButtonClicked(mouseX, mouseY, plusX, plusY, buttonW, buttonH)) {
            // A hit on + or - consumes the click even at the limit, so the click never reaches the
            // primary button check.
            if (quantity < maxQty) {
                quantity = Math.min(maxQty, quantity + 1);
                LOGGER.info("[TransactionPanel] + clicked - qty now {}", quantity);
            }
            return true;
        }

        // Button -
        int minusY = qtyControlsStartY + buttonH + spacing + 12 + spacing; // + height + qty display
        int minusX = x + PADDING;
        if (isButtonClicked(mouseX, mouseY, minusX, minusY, buttonW, buttonH)) {
            if (quantity > 1) {
                quantity = Math.max(1, quantity - 1);
                LOGGER.info("[TransactionPanel] - clicked - qty now {}", quantity);
            }
            return true;
        }

        // Matches render's 50px allowance for the stepper.
        currentY += 50; // move to breakdown section

        // Account for breakdown height in BUY mode with multiple sellers
        if (mode == Mode.BUY && selected.hasPrice()) {
            // Repeats the greedy split from renderPriceBreakdown only to count lines, so that the
            // hit area of the primary button moves down by the breakdown's height.
            List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
            if (sellers != null && sellers.size() > 1) {
                // Recalculate breakdown height
                int breakdownSellers = 0;
                int remaining = quantity;
                for (AggregatedListing.ListingRow seller : sellers) {
                    if (remaining <= 0) break;
                    int qtyFromThisSeller = Math.min(remaining, seller.getQty());
                    if (qtyFromThisSeller > 0) breakdownSellers++;
                    remaining -= qtyFromThisSeller;
                }
                if (breakdownSellers > 1) {
                    currentY += 12; // breakdown header
                    currentY += Math.min(breakdownSellers * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);
                    currentY += 4; // spacer
                }
            }
        }

        // Height of the credits line, then the optional staleness line, in the same order as
        // render.
        currentY += 16; // credits line

        // Skip staleness warning line if present
        if (MarketDataFreshnessTracker.isStale()) {
            currentY += 12;
        }
        // primary button

        int primaryY = currentY;
        int primaryX = x + PADDING;
        int primaryW = width - PADDING * 2;
        int primaryH = 26;

        // The action fires in every mode, and hasPrice is not required; the callback decides what
        // the action means.
        if (isButtonClicked(mouseX, mouseY, primaryX, primaryY, primaryW, primaryH)) {
            LOGGER.info("[TransactionPanel] Buy clicked qty={} price={}", quantity, selected.hasPrice()?selected.getPrice():0);
            onPrimaryAction.run();
            return true;
        }

        return false;
    }

    private boolean isButtonClicked(double mouseX, double mouseY, int bx, int by, int bw, int bh) {
        // Half-open bounds: the pixel at bx + bw is outside the button.
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Returns 1 when nothing is selected; a non-positive available amount falls back to 64, so the
     * stepper still has a range.
     */
    private int getMaxQuantity(MarketEntryView selected) {
        if (selected == null || selected.isEmpty()) return 1;
        int available = selected.getAvailableQty();
        return available > 0 ? available : 64; // fallback
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int q) {
        // Only the lower bound is enforced here; a value above the available amount is clamped on
        // the next render.
        this.quantity = Math.max(1, q);
    }

    public void reset() {
        // Leaves the mode and the breakdown scroll offset as they were; the offset is clamped
        // again on the next draw.
        quantity = 1;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setCreditsSupplier(Supplier<Long> creditsSupplier) {
        this.creditsSupplier = creditsSupplier;
    }

    public void setSellerListingsSupplier(Supplier<List<AggregatedListing.ListingRow>> sellerListingsSupplier) {
        this.sellerListingsSupplier = sellerListingsSupplier;
    }

    /**
     * Calculate accurate total price by iterating through actual sellers and their row-specific prices.
     */
    private long calculateAccurateTotalPrice(MarketEntryView selected) {
        // Uses the same greedy split as the breakdown. Example: quantity 5 over rows (3 @ 10) and
        // (4 @ 12) gives 3*10 + 2*12 = 54. Units beyond the rows' combined qty add nothing to the
        // total.
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        if (sellers == null || sellers.isEmpty()) {
            // Without rows, the total is the entry's single price times quantity.
            return selected.getPrice() * quantity; // fallback
        }

        long totalCost = 0;
        int remaining = quantity;

        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;

            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            // The cast before the multiplication keeps the product in long arithmetic.
            totalCost += (long) qtyFromThisSeller * seller.getUnitPrice();
            remaining -= qtyFromThisSeller;
        }

        return totalCost;
    }

    /**
     * Handle mouse scroll for price breakdown.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Counts the lines the breakdown would have: one for each row visited until quantity is
        // used up.
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        // The breakdown has a line per seller the quantity reaches, as renderPriceBreakdown counts.
        int lines = 0;
        for (int i = 0, remaining = quantity; sellers != null && i < sellers.size() && remaining > 0; i++, lines++) {
            remaining -= Math.min(remaining, sellers.get(i).getQty());
        }
        if (mode != Mode.BUY || lines <= 1) {
            return false; // No breakdown is drawn for a single seller
        }

        // Calculate where breakdown is located
        int containerY = y + PADDING + 14 + 14 + 16 + 12 + 50 + 12; // after item name through breakdown header
        int containerHeight = Math.min(lines * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);

        // Check if mouse is over breakdown area
        if (mouseX >= x + PADDING && mouseX < x + width - PADDING &&
            mouseY >= containerY && mouseY < containerY + containerHeight) {

            int maxVisibleLines = containerHeight / BREAKDOWN_LINE_HEIGHT;
            int maxScrollOffset = Math.max(0, lines - maxVisibleLines);

            // Returns true whenever the box can scroll, even if the offset already sits at a
            // limit; otherwise the event is passed on.
            if (maxScrollOffset > 0) {
                // A positive scrollY (wheel up) lowers the offset toward the first line, one line
                // per whole unit; the cast truncates, so deltas below 1 move nothing.
                priceBreakdownScrollOffset = Math.max(0,
                    Math.min(maxScrollOffset, priceBreakdownScrollOffset - (int)scrollY));
                return true;
            }
        }

        return false;
    }
}

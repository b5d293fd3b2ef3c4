package com.example.examplemod.marketplace.gui;

/**
 * Responsive layout calculator for the Marketplace GUI.
 * Calculates all panel, tab, category rail, and column positions based on screen size.
 * Supports two-column and three-column layouts with fallback stacking.
 */
public class MarketLayout {
    // Root panel
    public final int panelX;
    public final int panelY;
    public final int panelW;
    public final int panelH;

    // Tab bar
    public final int tabsX;
    public final int tabsY;
    public final int tabsH;
    public final int tabW;
    public final int tabSpacing;

    // Content area
    public final int contentX;
    public final int contentY;
    public final int contentW;
    public final int contentH;

    // Category rail (left icon bar)
    public final int categoryRailX;
    public final int categoryRailW;

    // Column positions (after category rail)
    public final int leftColX;
    public final int leftColW;
    public final int centerColX;
    public final int centerColW;
    public final int rightColX;
    public final int rightColW;
    public final int gutter;

    public final boolean centerColVisible;
    public final boolean singleColumnMode;

    // Grid dimensions
    public final int gridSlotSize;
    public final int gridColumns;

    // Inventory position
    public final int inventoryX;
    public final int inventoryY;
    public final int inventoryW;
    public final int inventoryH;

    // Layout constants
    private static final int MIN_PANEL_WIDTH = 320;
    private static final int MIN_PANEL_HEIGHT = 220;
    private static final int MAX_PANEL_WIDTH = 900;
    private static final int MAX_PANEL_HEIGHT = 600;

    private static final int CATEGORY_RAIL_WIDTH = 30; // Width of left category icon rail

    private static final int MARGIN = 10;
    private static final int PADDING = 8;

    private static final int TAB_HEIGHT = 18;
    private static final int MIN_TAB_WIDTH = 60;
    private static final int TAB_SPACING = 2;

    /**
     * Every field is fixed for one window size, so a resize needs a new instance. Example used
     * below: an 854x480 window gives a panel of 834x460 at (10,10), with content 818 wide and 398
     * tall starting at y 64.
     */
    public MarketLayout(int windowWidth, int windowHeight) {
        // Calculate panel size (respect max bounds and screen margins)
        int desiredW = windowWidth - MARGIN * 2;
        int desiredH = windowHeight - MARGIN * 2;

        // The panel is the window minus 10 px per side, capped at 900x600 and floored at 320x220.
        // In a window narrower than 340 px the floor wins and the panel is wider than the screen.
        this.panelW = Math.max(MIN_PANEL_WIDTH, Math.min(Math.min(desiredW, windowWidth - MARGIN * 2), MAX_PANEL_WIDTH));
        this.panelH = Math.max(MIN_PANEL_HEIGHT, Math.min(Math.min(desiredH, windowHeight - MARGIN * 2), MAX_PANEL_HEIGHT));

        // Center panel
        this.panelX = (windowWidth - panelW) / 2;
        this.panelY = (windowHeight - panelH) / 2;

        // Tabs (one row, width sized for five tabs)
        this.tabsX = panelX + PADDING;
        this.tabsY = panelY + 30; // Below window title bar
        this.tabsH = TAB_HEIGHT;
        // A fifth of the inner width, never under 60. At the 320 px minimum panel, (320 - 16) / 5
        // is exactly 60.
        this.tabW = Math.max(MIN_TAB_WIDTH, (panelW - PADDING * 2) / 5);
        this.tabSpacing = TAB_SPACING;

        // Content area (below tabs, with category rail)
        this.contentX = panelX + PADDING;
        this.contentY = tabsY + tabsH + 6;
        this.contentW = panelW - PADDING * 2;
        // The height left below the tabs, minus bottom padding, floored at 100. Example: 460 - 54
        // - 8 = 398.
        this.contentH = Math.max(100, panelH - (contentY - panelY) - PADDING);

        // Category rail on left edge of content area
        this.categoryRailX = contentX;
        this.categoryRailW = CATEGORY_RAIL_WIDTH;

        // Calculate column layout (after category rail)
        int availableW = contentW - categoryRailW - 6;
        int idealLeftCol = (int) (availableW * 0.45);
        int idealCenterCol = (int) (availableW * 0.30);
        int idealRightCol = (int) (availableW * 0.25);
        // The gutter is 1/60 of the width, clamped to 10..16. Example: 782 / 60 = 13.
        int idealGutter = Math.max(10, Math.min(16, availableW / 60));

        // Check if three columns fit at the ideal gutter
        int idealTotal = idealLeftCol + idealCenterCol + idealRightCol + idealGutter * 2;
        int actualGutter = idealGutter;

        // The three shares add up to 100%, so the total exceeds availableW by about two gutters.
        // Example: 351 + 234 + 195 + 26 = 806 > 782, which cuts 13 by 12, so the floor of 6
        // applies.
        if (idealTotal > availableW) {
            // Shrink gutters when tight
            actualGutter = Math.max(6, idealGutter - (idealTotal - availableW) / 2);
        }

        this.gutter = actualGutter;

        // Assign column widths with minimum width guarantees
        int minLeftCol = 140;   // Item grid minimum
        int minCenterCol = 120; // Filters minimum
        int minRightCol = 130;  // Cart minimum

        // Left column: always visible
        this.leftColW = Math.max(minLeftCol, Math.min(idealLeftCol, availableW - minRightCol - gutter));

        // Right column: always visible
        this.rightColW = Math.max(minRightCol, Math.min(idealRightCol, availableW - leftColW - gutter));

        // Center column: only if space allows
        int remainingW = availableW - leftColW - rightColW - gutter * 2;
        // The center column gets whatever the side columns leave. Example: 782 - 351 - 195 - 12 =
        // 224, which is over the 120 minimum, so it is shown.
        this.centerColW = Math.max(0, remainingW);
        this.centerColVisible = centerColW >= minCenterCol;

        // Single-column fallback if too tight
        this.singleColumnMode = availableW < (minLeftCol + minRightCol + gutter);

        // Column X positions (accounting for category rail)
        this.leftColX = contentX + CATEGORY_RAIL_WIDTH + PADDING - 2;
        this.centerColX = leftColX + leftColW + gutter;
        // When the center column is hidden, the right column takes its slot directly after the
        // left one.
        this.rightColX = centerColVisible ? centerColX + centerColW + gutter : leftColX + leftColW + gutter;

        // Grid dimensions
        this.gridSlotSize = computeGridSlotSize(leftColW, contentH);
        this.gridColumns = computeGridColumns(leftColW, gridSlotSize);

        // Inventory (left half of the content area)
        this.inventoryW = contentW / 2 - 4;
        // The inventory spans the left half of the content area and does not follow the column
        // layout.
        this.inventoryH = contentH;
        this.inventoryX = contentX;
        this.inventoryY = contentY;
    }

    /**
     * Compute optimal slot size for grid based on column width and height.
     * Targets ~6 columns per page, 18-40px range.
     */
    private int computeGridSlotSize(int gridWidth, int gridHeight) {
        int minSize = 18;
        int maxSize = 40;
        int targetCols = 6;

        // Aims for six slots across the column minus padding, clamped to 18..40. Example: a 351 px
        // column gives 55, capped to 40.
        int idealSize = (gridWidth - PADDING * 2) / targetCols;
        return Math.max(minSize, Math.min(maxSize, idealSize));
    }

    /**
     * Compute number of columns that fit in grid width.
     */
    private int computeGridColumns(int gridWidth, int slotSize) {
        int minCols = 3;
        int maxCols = 9;

        // Example: 335 / 40 = 8 columns. The result stays within 3..9 even when fewer slots
        // actually fit.
        int fittingCols = (gridWidth - PADDING * 2) / slotSize;
        return Math.max(minCols, Math.min(maxCols, fittingCols));
    }

    /**
     * Calculate visible rows for scrolling based on the actual content height.
     *
     * @param contentHeight Height available for content
     * @param slotSize Size of each grid slot
     * @return Number of visible rows
     */
    public int getVisibleRows(int contentHeight, int slotSize) {
        // Account for top/bottom padding
        int availableHeight = contentHeight - PADDING * 2;
        // Reports at least 3 rows even when fewer fit. Example: 398 px with 40 px slots gives 382
        // / 40 = 9. slotSize must be non-zero.
        return Math.max(3, availableHeight / slotSize);
    }

    /**
     * Get X position for a tab by index.
     */
    public int getTabX(int tabIndex) {
        // Tabs run left to right with tabSpacing between them; index 0 starts at tabsX.
        return tabsX + tabIndex * (tabW + tabSpacing);
    }
}

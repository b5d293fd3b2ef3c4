/*
 * Full-screen marketplace window that owns a row of tab buttons and one active tab object,
 * positioned by a MarketLayout built from the screen size. init sends four sync requests, builds
 * the layout and buttons, and creates the tab for currentTab. Switching tabs clears every widget
 * and runs init again, so each switch rebuilds everything and re-requests data. Drawing goes
 * background, panel, widgets, header text, then the tab clipped to the content area. Clicks,
 * scrolls, keys and typed characters go to the active tab first, while drags and releases reach
 * only the browse tab.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.RequestBrowseDataC2S;
import com.example.examplemod.network.RequestCollectDataC2S;
import com.example.examplemod.network.RequestCreditsC2S;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.SyncCreditsS2C;
import com.mojang.logging.LogUtils;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Custom marketplace UI - NOT derived from Minecraft's AbstractContainerScreen.
 * Handles all rendering and input directly via Screen methods.
 */
public class CustomMarketScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed to each tab as it is created; the screen itself never reads it.
     */
    private final Player player;
    
    /**
     * The order of values() is the order the buttons are created, and index picks each button's
     * slot through layout.getTabX.
     */
    public enum Tab {
        BROWSE("Browse", 0),
        CREATE_ORDER("Create", 1),
        MY_ORDERS("My Orders", 2),
        COLLECT("Collect", 3),
        TRADE("Trade", 4);
        
        final String label;
        final int index;
        Tab(String label, int index) {
            this.label = label;
            this.index = index;
        }
    }
    
    /**
     * The selected tab. init marks its button as active, and createTabContent builds the matching
     * tab object from it.
     */
    private Tab currentTab = Tab.BROWSE;
    /**
     * A new object is created on each init, so per-tab state such as CollectTab's scroll offset
     * doesn't survive a tab switch.
     */
    private MarketScreenTab currentTabScreen;
    
    // Single consistent layout for all tabs
    private MarketLayout layout;
    
    public CustomMarketScreen(Player player) {
        super(Component.literal("Marketplace"));
        this.player = player;
    }
    
    /**
     * Only changes the field. It takes effect at the next init, since that is where the buttons
     * and tab content are built from currentTab.
     */
    public void setStartingTab(Tab tab) {
        this.currentTab = tab;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Runs on every init, so each tab switch sends all four requests again.
        syncMarketData();
        
        // The layout must exist before the button loop and createTabContent read its coordinates.
        layout = new MarketLayout(this.width, this.height);
        
        // Add tab buttons
        for (Tab tab : Tab.values()) {
            // The lambda captures this iteration's tab, so each button switches to its own tab.
            // The boolean marks the selected button.
            TabButton btn = new TabButton(
                layout.getTabX(tab.index),
                layout.tabsY,
                layout.tabW,
                layout.tabsH,
                Component.literal(tab.label),
                tab == currentTab,
                button -> switchTab(tab)
            );
            this.addRenderableWidget(btn);
        }
        
        createTabContent();
    }
    
    private void syncMarketData() {
        // Request all market data and inventory from the server
        LOGGER.debug("Syncing all market data from server");
        // The replies fill client caches, such as the credits cache and the collect cache, which
        // are read during render.
        PacketDistributor.sendToServer(new RequestCreditsC2S());
        PacketDistributor.sendToServer(new RequestBrowseDataC2S());
        PacketDistributor.sendToServer(new RequestMarketInventoryC2S());
        PacketDistributor.sendToServer(new RequestCollectDataC2S());
        LOGGER.debug("Sent all sync requests to server");
    }
    
    private void switchTab(Tab tab) {
        currentTab = tab;
        // Dropping the old buttons before init adds new ones keeps each switch from stacking
        // another row of buttons over the last.
        this.clearWidgets();
        this.init();
    }
    
    /**
     * Every tab gets the same content rectangle. Only the browse tab also receives the layout
     * through initWidgets, and createTabContent assigns an object for each of the five tabs.
     */
    private void createTabContent() {
        switch (currentTab) {
            case BROWSE -> {
                BrowseMarketTab browseTab = new BrowseMarketTab(
                    layout.contentX, layout.contentY, layout.contentW, layout.contentH,
                    player, font
                );
                browseTab.initWidgets(layout);
                currentTabScreen = browseTab;
            }
            case CREATE_ORDER -> currentTabScreen = new CreateOrderTab(
                layout.contentX, layout.contentY, layout.contentW, layout.contentH,
                player, font
            );
            case MY_ORDERS -> currentTabScreen = new MyOrdersTab(
                layout.contentX, layout.contentY, layout.contentW, layout.contentH,
                player, font
            );
            case COLLECT -> currentTabScreen = new CollectTab(
                layout.contentX, layout.contentY, layout.contentW, layout.contentH,
                player, font
            );
            case TRADE -> currentTabScreen = new TradeTab(
                layout.contentX, layout.contentY, layout.contentW, layout.contentH,
                player, font
            );
        }
        
        // Call onTabActivated for tabs that need initialization
        if (currentTabScreen != null) {
            currentTabScreen.onTabActivated();
        }
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Steps 1 and 2 run in renderBackground, which Screen.render calls once, before the buttons.
        // Step 3: Buttons only - this renders buttons as widgets
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Step 4: Text only - draw all text after buttons
        renderTextContent(guiGraphics);
        
        // Step 5: Tab-specific content on top of everything
        renderTabContent(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Step 1: Render background - MUST be FIRST
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);

        // Step 2: Panel background
        renderPanelBg(guiGraphics);
    }

    /**
     * Draws the panel rectangle shifted 2 pixels right and down as a shadow first, so the panel
     * covers all but its lower-right edge. The four 1-pixel border strips and the highlight line
     * just inside the top go on top.
     */
    private void renderPanelBg(GuiGraphics gfx) {
        // Main panel
        gfx.fill(layout.panelX + 2, layout.panelY + 2, layout.panelX + layout.panelW + 2, layout.panelY + layout.panelH + 2, MarketTheme.PANEL_SHADOW); // shadow
        gfx.fill(layout.panelX, layout.panelY, layout.panelX + layout.panelW, layout.panelY + layout.panelH, MarketTheme.PANEL_BG);
        
        // Panel border
        int x1 = layout.panelX, y1 = layout.panelY;
        int x2 = x1 + layout.panelW, y2 = y1 + layout.panelH;
        gfx.fill(x1, y1, x2, y1 + 1, MarketTheme.PANEL_BORDER);
        gfx.fill(x1, y2 - 1, x2, y2, MarketTheme.PANEL_BORDER);
        gfx.fill(x1, y1, x1 + 1, y2, MarketTheme.PANEL_BORDER);
        gfx.fill(x2 - 1, y1, x2, y2, MarketTheme.PANEL_BORDER);
        
        // Title bar accent
        gfx.fill(x1 + 1, y1 + 1, x2 - 1, y1 + 2, MarketTheme.PANEL_HIGHLIGHT);
    }
    
    /**
     * The title is centred near the top of the panel. The credits are read from the client cache
     * each frame and start 110 pixels left of the panel's right edge.
     */
    private void renderTextContent(GuiGraphics gfx) {
        // Title
        gfx.drawCenteredString(font, title, layout.panelX + layout.panelW / 2, layout.panelY + 16, MarketTheme.TEXT_PRIMARY);
        
        // Credits display
        long credits = SyncCreditsS2C.ClientCreditsCache.getCredits();
        String creditsText = "\ud83d\udcb0 " + credits;
        gfx.drawString(font, creditsText, layout.panelX + layout.panelW - 110, layout.panelY + 16, MarketTheme.TEXT_PRIMARY);
    }
    
    private void renderTabContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        if (currentTabScreen != null) {
            // Scissor boundaries to prevent content from leaking past panel bounds
            gfx.enableScissor(layout.contentX, layout.contentY, layout.contentX + layout.contentW, layout.contentY + layout.contentH);
            currentTabScreen.render(gfx, mouseX, mouseY, partialTick);
            // Must follow the tab's render so later drawing isn't clipped to the content box.
            gfx.disableScissor();
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        return false; // Don't pause the game when marketplace is open
    }

    /**
     * When a tab exists, its answer is returned as is, so super never sees the scroll even when
     * the tab declines it.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Delegate to current tab screen
        if (currentTabScreen != null) {
            return currentTabScreen.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    /**
     * Drags go to BrowseMarketTab first. They reach super only when it declines or another tab is
     * active.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only the browse tab has a draggable scrollbar
        if (currentTabScreen instanceof BrowseMarketTab browse && browse.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Routed like the drag above, so the browse tab also sees the release that ends a drag.
        if (currentTabScreen instanceof BrowseMarketTab browse && browse.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The tab sees the click before the screen's widgets, so a tab returning true keeps the click
     * from the tab buttons. CollectTab returns true only for hits on its Collect buttons.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Debug logging
        System.out.println("DEBUG: CustomMarketScreen.mouseClicked at (" + mouseX + ", " + mouseY + ") button=" + button);
        System.out.println("DEBUG: currentTabScreen=" + (currentTabScreen == null ? "NULL" : currentTabScreen.getClass().getSimpleName()));
        System.out.println("DEBUG: Content bounds: x=" + layout.contentX + " y=" + layout.contentY + " w=" + layout.contentW + " h=" + layout.contentH);
        System.out.println("DEBUG: Click in content area: " + (mouseX >= layout.contentX && mouseX < layout.contentX + layout.contentW && mouseY >= layout.contentY && mouseY < layout.contentY + layout.contentH));
        
        // Delegate to current tab screen FIRST (since tabs are clicked in content area)
        if (currentTabScreen != null && currentTabScreen.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.debug("Tab handled the click");
            return true;
        }
        
        LOGGER.debug("Tab didn't handle click, falling back to super");
        // Fall back to super for screen-level widgets (like tab buttons in screen bounds)
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    /**
     * Checks run in order: the active tab first, so it can take Escape or E; then Escape closes
     * the screen; then key 69 is consumed with no action; anything else goes to super.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        System.out.println("[TRADE_UI] CustomMarketScreen.keyPressed code=" + keyCode + " currentTab=" + currentTab);
        // Delegate to current tab screen FIRST
        if (currentTabScreen != null && currentTabScreen.keyPressed(keyCode, scanCode, modifiers)) {
            System.out.println("[TRADE_UI] Tab consumed keyPressed");
            return true;
        }
        if (keyCode == 256) { // ESC key
            this.onClose();
            return true;
        }
        // Block 'E' from closing the screen
        if (keyCode == 69) { // 'E' key
            System.out.println("[TRADE_UI] Blocking 'E' key from closing screen");
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    /**
     * Typed characters follow the same tab-first rule, so only characters the tab declines reach
     * super.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        System.out.println("[TRADE_UI] CustomMarketScreen.charTyped char='" + codePoint + "' (" + (int)codePoint + ")");
        // Delegate to current tab screen FIRST
        if (currentTabScreen != null && currentTabScreen.charTyped(codePoint, modifiers)) {
            System.out.println("[TRADE_UI] Tab consumed charTyped");
            return true;
        }
        // Fall back to super
        return super.charTyped(codePoint, modifiers);
    }
}

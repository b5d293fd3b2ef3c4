package com.example.examplemod.marketplace.gui.widget;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Widget for displaying seller listings for a selected item in the marketplace. Shows columns:
 * seller name, quantity and price.
 */
public class SellerListingsWidget {
  private final int x;
  private final int y;
  private final int width;
  private final int height;
  private final Font font;
  private final Consumer<AggregatedListing.ListingRow> onRowSelected;

  /**
   * A null list is treated like an empty one by render and the mouse handlers.
   */
  private List<AggregatedListing.ListingRow> listings;
  private AggregatedListing.ListingRow selectedRow;
  private int scrollOffset = 0;

  private static final int ROW_HEIGHT = 20;
  private static final int PADDING = 8;
  private static final int BACKGROUND_COLOR = 0xFF3A3F47;
  private static final int SELECTED_COLOR = 0xFF4A5568;
  private static final int TEXT_COLOR = 0xFFFFFFFF;
  private static final int PRICE_COLOR = 0xFFFFD700; // Gold

  public SellerListingsWidget(
      int x,
      int y,
      int width,
      int height,
      Font font,
      Consumer<AggregatedListing.ListingRow> onRowSelected) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.font = font;
    this.onRowSelected = onRowSelected;
  }

  /** Update the listings to display. */
  public void setListings(List<AggregatedListing.ListingRow> listings) {
    // The list is stored as given, and rows are read from it on each render and click.
    this.listings = listings;

    // Auto-select first listing when listings change
    if (listings != null && !listings.isEmpty()) {
      this.selectedRow = listings.get(0);
    } else {
      this.selectedRow = null;
    }

    // Scroll returns to the top so the auto-selected first row is visible.
    this.scrollOffset = 0;

    // Notify callback of initial selection
    if (this.selectedRow != null && onRowSelected != null) {
      // The callback fires only for a non-null selection. Setting an empty or null list clears the
      // selection without notifying.
      onRowSelected.accept(this.selectedRow);
    }
  }

  /** Render the seller listings widget. */
  public void render(GuiGraphics gfx, int mouseX, int mouseY) {
    // Draw background
    gfx.fill(x, y, x + width, y + height, BACKGROUND_COLOR);

    if (listings == null || listings.isEmpty()) {
      // Show empty message
      String emptyMsg = "No sellers available";
      int msgWidth = font.width(emptyMsg);
      int centerX = x + (width - msgWidth) / 2;
      int centerY = y + height / 2;
      gfx.drawString(font, emptyMsg, centerX, centerY, 0x808080, false);
      return;
    }

    // Draw column headers
    int headerY = y + PADDING;
    gfx.drawString(font, "Seller", x + PADDING, headerY, TEXT_COLOR, false);
    gfx.drawString(font, "Qty", x + width - 80, headerY, TEXT_COLOR, false);
    gfx.drawString(font, "Price", x + width - 40, headerY, TEXT_COLOR, false);

    // Draw listing rows
    int rowY = y + PADDING + 12;
    // 20 px is reserved for the header area. For example, height 120 gives 5 rows.
    int visibleRows = (height - 20) / ROW_HEIGHT;

    for (int i = 0; i < Math.min(listings.size(), visibleRows); i++) {
      int dataIndex = i + scrollOffset;
      // This stops the loop when the scroll offset pushes the index past the last listing.
      if (dataIndex >= listings.size()) break;

      AggregatedListing.ListingRow row = listings.get(dataIndex);
      int currentRowY = rowY + i * ROW_HEIGHT;

      // Highlight selected row
      if (row == selectedRow) {
        gfx.fill(x, currentRowY, x + width, currentRowY + ROW_HEIGHT, SELECTED_COLOR);
      }

      // Draw seller name (truncate if needed)
      String sellerName = truncateText(row.getSellerName(), 60);
      gfx.drawString(font, sellerName, x + PADDING, currentRowY + 2, TEXT_COLOR, false);

      // Draw quantity
      String qty = String.valueOf(row.getQty());
      gfx.drawString(font, qty, x + width - 75, currentRowY + 2, TEXT_COLOR, false);

      // Draw price
      String price = row.getUnitPrice() + "\ud83d\udcb0";
      gfx.drawString(font, price, x + width - 35, currentRowY + 2, PRICE_COLOR, false);
    }
  }

  /** Handle mouse click to select a listing row. */
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (listings == null || listings.isEmpty()) {
      return false;
    }

    // The right and bottom edges count as inside here, while the scrollbar treats them as outside.
    if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) {
      return false;
    }

    // Calculate clicked row
    int rowY = y + PADDING + 12;
    // The cast truncates toward zero.
    int clickedRow = (int) ((mouseY - rowY) / ROW_HEIGHT);
    int dataIndex = clickedRow + scrollOffset;

    // Clicks in the header band or below the last listing fall outside this range and are not
    // consumed.
    if (mouseY >= rowY && dataIndex >= 0 && dataIndex < listings.size()) {
      this.selectedRow = listings.get(dataIndex);

      if (onRowSelected != null) {
        onRowSelected.accept(selectedRow);
      }

      return true;
    }

    return false;
  }

  /** Handle scroll wheel. */
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    if (listings == null || listings.isEmpty()) {
      return false;
    }

    if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) {
      return false;
    }

    int visibleRows = (height - 20) / ROW_HEIGHT;
    // This is zero when every listing fits, which pins the offset at the top.
    int maxScroll = Math.max(0, listings.size() - visibleRows);

    // A positive scrollY (wheel up) lowers the offset, and each whole unit moves one row.
    // Fractional deltas under 1 truncate to no movement.
    this.scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) scrollY));
    return true;
  }

  /** Truncate text to fit within maxWidth. */
  private String truncateText(String text, int maxWidth) {
    if (font.width(text) <= maxWidth) {
      return text;
    }

    String truncated = text;
    // The empty check ends the loop, so the result is just "..." when even the first character
    // does not fit.
    while (font.width(truncated + "...") > maxWidth && !truncated.isEmpty()) {
      truncated = truncated.substring(0, truncated.length() - 1);
    }
    return truncated + "...";
  }

  /** Get the currently selected listing. */
  public AggregatedListing.ListingRow getSelectedRow() {
    return selectedRow;
  }
}

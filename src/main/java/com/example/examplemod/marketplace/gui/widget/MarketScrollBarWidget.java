/*
 * Draws a vertical scrollbar and turns mouse input on it into a new scroll row. Row counts and the
 * current row are read from the suppliers on every call, and new rows go out only through the
 * consumer. A left click on the thumb starts a drag, `mouseDragged` maps the pointer offset to
 * rows, and a left-button release ends it. When every row fits, nothing is drawn and clicks are
 * ignored.
 */
package com.example.examplemod.marketplace.gui.widget;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draggable vertical scrollbar driven by row suppliers. Supports click-jump (paging toward the
 * clicked side) and drag-to-position of the thumb.
 */
public class MarketScrollBarWidget {

  private final int x;
  private final int y;
  private final int height;
  private final IntSupplier totalRowsSupplier;
  private final IntSupplier visibleRowsSupplier;
  private final IntSupplier scrollRowSupplier;
  private final IntConsumer onScrollRowChanged;

  private boolean isDragging = false;
  /**
   * The drag anchor: each drag event measures from the press point rather than adding small steps,
   * so integer rounding never builds up.
   */
  private int dragStartY = 0;
  private int dragStartScrollRow = 0;

  private static final int TRACK_COLOR = 0xFF3E4552;
  private static final int THUMB_COLOR = 0xFF8B8B8B;
  private static final int THUMB_HOVER_COLOR = 0xFFAAAAAA;
  private static final int WIDTH = 6;
  private static final int MIN_THUMB_HEIGHT = 10;

  public MarketScrollBarWidget(
      int x,
      int y,
      int height,
      IntSupplier totalRowsSupplier,
      IntSupplier visibleRowsSupplier,
      IntSupplier scrollRowSupplier,
      IntConsumer onScrollRowChanged) {
    this.x = x;
    this.y = y;
    this.height = height;
    this.totalRowsSupplier = totalRowsSupplier;
    this.visibleRowsSupplier = visibleRowsSupplier;
    this.scrollRowSupplier = scrollRowSupplier;
    this.onScrollRowChanged = onScrollRowChanged;
  }

  public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
    int totalRows = totalRowsSupplier.getAsInt();
    int visibleRows = visibleRowsSupplier.getAsInt();
    int scrollRow = scrollRowSupplier.getAsInt();
    if (totalRows <= visibleRows) return;

    gfx.fill(x, y, x + WIDTH, y + height, TRACK_COLOR);

    // Thumb size is proportional to the visible share, so height 100 with 5 of 50 rows gives 10;
    // with 5 of 200 rows it gives 2, raised to the minimum of 10.
    int thumbHeight = Math.max(MIN_THUMB_HEIGHT, height * visibleRows / totalRows);
    int maxScrollRows = totalRows - visibleRows;
    int scrollableHeight = height - thumbHeight;
    // The thumb's top moves across the track minus the thumb, so with 90 free pixels and 45 max
    // rows, row 45 puts it at y + 90, flush with the bottom.
    int thumbY = y + scrollableHeight * scrollRow / Math.max(1, maxScrollRows);

    boolean isHovered =
        mouseX >= x && mouseX < x + WIDTH && mouseY >= thumbY && mouseY < thumbY + thumbHeight;
    int thumbColor = isHovered || isDragging ? THUMB_HOVER_COLOR : THUMB_COLOR;
    gfx.fill(x, thumbY, x + WIDTH, thumbY + thumbHeight, thumbColor);
  }

  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    if (button != 0) return false;
    int totalRows = totalRowsSupplier.getAsInt();
    int visibleRows = visibleRowsSupplier.getAsInt();
    if (totalRows <= visibleRows) return false;
    if (mouseX < x || mouseX >= x + WIDTH || mouseY < y || mouseY >= y + height) return false;

    int scrollRow = scrollRowSupplier.getAsInt();
    int thumbHeight = Math.max(MIN_THUMB_HEIGHT, height * visibleRows / totalRows);
    int maxScrollRows = totalRows - visibleRows;
    int scrollableHeight = height - thumbHeight;
    int thumbY = y + scrollableHeight * scrollRow / Math.max(1, maxScrollRows);

    // Pressing on the thumb only arms dragging; the row does not change until the pointer moves.
    if (mouseY >= thumbY && mouseY < thumbY + thumbHeight) {
      isDragging = true;
      dragStartY = (int) mouseY;
      dragStartScrollRow = scrollRow;
      return true;
    }
    // Click-jump: page toward the clicked side by visibleRows.
    if (mouseY < thumbY) {
      onScrollRowChanged.accept(Math.max(0, scrollRow - visibleRows));
    } else {
      onScrollRowChanged.accept(Math.min(maxScrollRows, scrollRow + visibleRows));
    }
    return true;
  }

  public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
    // Only the drag flag is checked, not the button, so movement after a thumb press keeps
    // scrolling until a left release.
    if (!isDragging) return false;
    int totalRows = totalRowsSupplier.getAsInt();
    int visibleRows = visibleRowsSupplier.getAsInt();
    int maxScrollRows = totalRows - visibleRows;
    int thumbHeight = Math.max(MIN_THUMB_HEIGHT, height * visibleRows / totalRows);
    int scrollableHeight = height - thumbHeight;
    int deltaY = (int) mouseY - dragStartY;
    // Pixels scale back to rows: 10 pixels over 90 free pixels with 45 max rows gives 5 rows, with
    // integer division truncating toward zero.
    int deltaScrollRows = (deltaY * maxScrollRows) / Math.max(1, scrollableHeight);
    int newScrollRow =
        Math.max(0, Math.min(maxScrollRows, dragStartScrollRow + deltaScrollRows));
    onScrollRowChanged.accept(newScrollRow);
    return true;
  }

  public boolean mouseReleased(double mouseX, double mouseY, int button) {
    // Only a left-button release ends a drag, matching the left-only press in `mouseClicked`.
    if (button == 0 && isDragging) {
      isDragging = false;
      return true;
    }
    return false;
  }
}

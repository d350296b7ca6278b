/*
 * Keeps one menu's contents, cursor and scroll window. fit sizes the box from the items and
 * re-centres auto-placed menus. keyPressed moves selectedIndex through move, which also slides
 * top, the first visible row, and paint draws only rows top..top+rows-1 of a list or of the grid.
 * Callers set the public fields after construction, so a change to lines, icons, showBorder,
 * centered or rowHeight needs one of the layout calls to run fit again. openTicks counts paints
 * since restart and drives both the opening animation and the highlight frame cycle.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text list or an icon grid drawn in the game's panel, with a cursor. A confirm key reports the
 * selected item through GameMidlet.gameScreen.onMenuAction(this, key, selectedIndex).
 */
public class Menu {
    private static final int PAD = 4;
    private static final int WHITE = 0xFFFFFF;
    private static final int YELLOW = 0xFFFF00;

    public int selectedIndex;
    public int openTicks;
    public boolean focused = true;
    public int disabledItem = -1;
    public String[] labels;
    public String[] lines;
    public Image[] icons;
    public Image[] highlightImages;
    public int[] counts;
    public int itemWidth = 16;
    public int itemHeight = 16;
    public int posX;
    public int posY;
    public int menuWidth;
    public int rowHeight = 17;
    public boolean cursorVisible = true;
    public boolean showBorder = true;
    public boolean showIcons = true;
    public boolean centered;
    public boolean scrollable;
    public boolean modal;
    public boolean readOnly;
    public byte style;

    /**
     * Fixed at construction: true only for the icon-grid constructor; in grid mode lines are
     * optional header rows above the cells.
     */
    private final boolean grid;
    /**
     * rows is the number of visible rows and cols the items per row; move divides by cols, so it
     * must be at least 1.
     */
    private final int rows;
    private final int cols;
    private boolean cyclic;
    /**
     * When set through setItemPositions, cell i is drawn at its own point, every cell is drawn
     * whatever top is, and neither the box nor the caption is painted.
     */
    private int[] itemX;
    private int[] itemY;
    private int width;
    private int height;
    /**
     * Index of the first visible row: an item in a list, a row of cols cells in a grid.
     */
    private int top;
    private int scrollTick;
    // A position of 0 at construction means "centre on the screen"; the centring is redone by
    // every layout call until the caller moves the menu itself.
    private int autoX = Integer.MIN_VALUE;
    private int autoY = Integer.MIN_VALUE;

    public Menu(Image[] icons, String[] labels, int x, int y, int visibleRows, int columns, int width) {
        this(icons, labels, x, y, visibleRows, columns, width, false);
    }

    public Menu(Image[] icons, int x, int y, int rows, int cols) {
        this(icons, null, x, y, rows, cols, 0, true);
    }

    private Menu(Image[] icons, String[] labels, int x, int y, int rows, int cols, int width, boolean grid) {
        this.icons = icons;
        this.labels = labels;
        this.grid = grid;
        // A list shows its labels as lines; a grid keeps labels only as the caption of the
        // selected cell.
        if (!grid)
            lines = labels;
        posX = x;
        posY = y;
        // autoX then equals posX, which is what fit tests; Integer.MIN_VALUE never matches a real
        // position.
        if (x == 0)
            autoX = 0;
        if (y == 0)
            autoY = 0;
        this.rows = rows;
        this.cols = cols;
        menuWidth = width;
        fit();
    }

    public int getSelectedIndex() { return selectedIndex; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void restart() { openTicks = 0; }

    public void resetCursor() {
        selectedIndex = 0;
        top = 0;
    }

    public void setCyclic(boolean cyclic) { this.cyclic = cyclic; }

    public void setItemPositions(int[] xs, int[] ys) {
        itemX = xs;
        itemY = ys;
    }

    public void refresh() { fit(); }
    public void layout() { fit(); }
    public void fitWidth() { fit(); }
    public void fitHeight() { fit(); }
    public void prepare() { fit(); }
    public void updateLayout() { fit(); }
    public void updateSize() { fit(); }

    private int count() {
        if (grid)
            return icons == null ? 0 : icons.length;
        return lines == null ? 0 : lines.length;
    }

    private int pad() {
        return showBorder ? PAD : 0;
    }

    private int headerHeight() {
        return grid && lines != null ? lines.length * rowHeight : 0;
    }

    /** Recomputes the box size and, for auto-placed menus, the position. */
    private void fit() {
        int n = count();
        if (grid) {
            width = cols * itemWidth + 2 * pad();
            height = headerHeight() + rows * itemHeight + 2 * pad();
        } else {
            width = menuWidth;
            for (int i = 0; i < n; i++) {
                // A list is at least menuWidth wide and widens to its longest line; a 60 px line
                // gives 60 + 8 + 4 = 72 whether or not the border shows.
                int w = GameScreen.textWidth(lines[i], PixelCanvas.defaultFont) + 2 * PAD + 4;
                if (w > width)
                    width = w;
            }
            // Only the rows that fit count: 5 lines with rows 3, rowHeight 17 and a border give 3
            // * 17 + 8 = 59.
            height = (n < rows ? n : rows) * rowHeight + 2 * pad();
        }
        // centered forces horizontal centring even for a placed menu; bufferWidth 176 and width 72
        // give posX 52.
        if (centered || posX == autoX)
            posX = autoX = (PixelCanvas.bufferWidth - width) / 2;
        if (posY == autoY)
            posY = autoY = (PixelCanvas.screenHeight - height) / 2;
    }

    public void keyPressed(int key) {
        int n = count();
        // An empty menu also returns here, which keeps the wrap in move from taking a modulo by
        // zero.
        if (!focused || n == 0)
            return;
        switch (key) {
        case PixelCanvas.KEY_FIRE:
        case Canvas.KEY_NUM5:
        case PixelCanvas.KEY_SOFT_LEFT:
            // disabledItem can be selected but not confirmed; each of the three confirm keys
            // passes its own key code on.
            if (selectedIndex >= 0 && selectedIndex < n && selectedIndex != disabledItem)
                GameMidlet.gameScreen.onMenuAction(this, key, selectedIndex);
            break;
        case PixelCanvas.KEY_UP:
        case Canvas.KEY_NUM2:
            move(-cols, n);
            break;
        case PixelCanvas.KEY_DOWN:
        case Canvas.KEY_NUM8:
            move(cols, n);
            break;
        case PixelCanvas.KEY_LEFT:
        case Canvas.KEY_NUM4:
            // Left and right do nothing in a single-column list.
            if (cols > 1)
                move(-1, n);
            break;
        case PixelCanvas.KEY_RIGHT:
        case Canvas.KEY_NUM6:
            if (cols > 1)
                move(1, n);
            break;
        default:
            break;
        }
    }

    /**
     * Up and down pass ±cols, so a grid moves a whole row. Out of range, a non-cyclic menu stays
     * put and a cyclic one wraps: n 10, index 1, step -4 gives -3, and (-3 + 10) % 10 = 7. The
     * window then follows the cursor: top drops to its row when it goes above, or becomes row -
     * rows + 1 when it passes the last visible row.
     */
    private void move(int step, int n) {
        int next = selectedIndex + step;
        if (next < 0 || next >= n) {
            if (!cyclic)
                return;
            next = (next + n) % n;
        }
        selectedIndex = next;
        int row = next / cols;
        if (row < top)
            top = row;
        if (row >= top + rows)
            top = row - rows + 1;
    }

    /** Per-tick auto-scroll of a scrollable text (help screens): one row every 10 ticks, then back to the top. */
    public void update() {
        // last is the highest top that still fills the window, e.g. 12 lines with rows 5 give 7.
        // When everything fits it is 0 or less and the text stays still; scrollTick only counts
        // when the first two tests pass.
        int last = count() - rows;
        if (!scrollable || last <= 0 || ++scrollTick % 10 != 0)
            return;
        top = top >= last ? 0 : top + 1;
    }

    public void paint(Graphics g) {
        openTicks++;
        int pad = pad();
        // The box grows over the first three paints; the items appear once it is complete.
        if (showBorder && itemX == null)
            GameScreen.drawBox(g, posX, posY, width, openTicks < 3 ? height * openTicks / 3 : height, true);
        if (openTicks < 3)
            return;
        g.setFont(PixelCanvas.defaultFont);
        int fontHeight = PixelCanvas.defaultFont.getHeight();
        int n = count();
        // The cursor shows only when visible, focused and in range.
        boolean cursor = cursorVisible && focused && selectedIndex >= 0 && selectedIndex < n;
        if (!grid) {
            for (int i = top; i < n && i < top + rows; i++) {
                int x = posX + pad + 2;
                int y = posY + pad + (i - top) * rowHeight;
                if (showIcons && icons != null && i < icons.length && icons[i] != null) {
                    g.drawImage(icons[i], x, y, Graphics.TOP | Graphics.LEFT);
                    x += icons[i].getWidth() + 2;
                }
                // style > 0 draws the text red, the cursor row turns it yellow and the disabled
                // item grey, grey winning because it is set last.
                int color = style > 0 ? 0xFF0000 : WHITE;
                if (cursor && i == selectedIndex) {
                    g.setColor(YELLOW);
                    g.drawRect(posX + pad, y, width - 2 * pad - 1, rowHeight - 1);
                    color = YELLOW;
                }
                if (i == disabledItem)
                    color = 0x808080;
                // The text is centred vertically in its row.
                GameScreen.drawOutlinedString(g, lines[i], x, y + (rowHeight - fontHeight) / 2, 0, color);
            }
            return;
        }
        for (int i = 0; lines != null && i < lines.length; i++)
            GameScreen.drawOutlinedString(g, lines[i], posX + pad + 2, posY + pad + i * rowHeight, 0, WHITE);
        // Without fixed positions only the cells of the visible rows are drawn: cols 4, rows 2,
        // top 1 draws cells 4..11.
        int first = itemX == null ? top * cols : 0;
        int end = itemX == null ? (top + rows) * cols : n;
        g.setFont(PixelCanvas.smallFont);
        for (int i = first; i < n && i < end; i++) {
            int x = itemX != null ? itemX[i] : posX + pad + (i % cols) * itemWidth;
            // Grid cells start below the header lines, shifted up by the rows scrolled past.
            int y = itemY != null ? itemY[i] : posY + pad + headerHeight() + (i / cols - top) * itemHeight;
            if (cursor && i == selectedIndex) {
                // The cursor falls back in order: the animated highlight, one frame per paint
                // cycling on openTicks, then the arrow left of the cell, then a yellow frame.
                if (highlightImages != null) {
                    Image highlightFrame = highlightImages[openTicks % highlightImages.length];
                    PixelCanvas.drawImageIfPresent(g, highlightFrame, x + (itemWidth - highlightFrame.getWidth()) / 2, y + (itemHeight - highlightFrame.getHeight()) / 2);
                } else if (GameScreen.arrowImage != null) {
                    Image arrow = GameScreen.arrowImage;
                    g.drawImage(arrow, x - arrow.getWidth(), y + (itemHeight - arrow.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(YELLOW);
                    g.drawRect(x, y, itemWidth - 1, itemHeight - 1);
                }
            }
            if (showIcons && icons[i] != null)
                g.drawImage(icons[i], x + (itemWidth - icons[i].getWidth()) / 2,
                        y + (itemHeight - icons[i].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            // The item grid shows the compacted owned items: cell i holds item gridItems[i].
            if (counts != null && icons[i] != null && GameScreen.gridItems[i] >= 0) {
                String s = "" + counts[GameScreen.gridItems[i]];
                // The count is right-aligned one pixel inside the cell's right edge and rests on
                // its bottom edge.
                GameScreen.drawOutlinedString(g, s, x + itemWidth - GameScreen.textWidth(s, PixelCanvas.smallFont) - 1,
                        y + itemHeight - PixelCanvas.smallFont.getHeight(), 0, WHITE);
            }
        }
        // The caption of the selected cell goes under the grid, or above it at the screen bottom.
        if (cursor && labels != null && selectedIndex < labels.length && labels[selectedIndex] != null && itemX == null) {
            String s = labels[selectedIndex];
            int y = posY + pad + headerHeight() + rows * itemHeight;
            if (y + PixelCanvas.smallFont.getHeight() > PixelCanvas.screenHeight)
                y = posY - PixelCanvas.smallFont.getHeight();
            GameScreen.drawOutlinedString(g, s, posX + (width - GameScreen.textWidth(s, PixelCanvas.smallFont)) / 2, y, 0, YELLOW);
        }
        // The grid cells switched to the small font, so the default is restored for whatever is
        // painted next.
        g.setFont(PixelCanvas.defaultFont);
    }
}

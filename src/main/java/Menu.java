/*
 * Keeps a vertical list of MenuItem rows for one screen: it wraps text into rows, tracks which row
 * is selected and which slice of rows fits on screen, turns key codes into moves, value changes or
 * commands, and paints the title, soft-key icons, scroll arrows, a marquee and the visible rows.
 * Rows are added first; resetSelection then computes visibleCount and picks a start row, and
 * moveSelection and handleKey keep selectedIndex, scrollOffset and visibleCount in step. The
 * static screen and refreshThread are shared by every Menu. While animating is set, paint starts a
 * thread whose run method repaints the screen every 100 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Menu implements Runnable {
    /**
     * Shared by all menus. paint creates it only when it is null, and setting it to null makes run
     * return at its next wake-up.
     */
    public static Thread refreshThread;
    public MainCanvas listener;
    /**
     * Canvas used to repaint, to read the canvas size and to switch to another Menu when a type 3
     * row is chosen.
     */
    public static MainCanvas screen;
    public boolean scrollable;
    public MenuItem leftCommand;
    public MenuItem rightCommand;
    /**
     * Frame indexes into the 9-frame soft-key strip held in image 18, where -1 means no icon. Only
     * updateSoftKeys sets them, and paint reads them.
     */
    private int leftSoftKey;
    private int rightSoftKey = -1;
    /**
     * Passed to the row background painter and to each row's paint. 17 is Graphics.TOP |
     * Graphics.HCENTER.
     */
    public int anchor = 17;
    public int contentX = 0;
    public int topMargin = 5;
    public Vector items = new Vector();
    public MenuItem selectedItem;
    /**
     * Index of the selected row in items, or -1 when no row is selected.
     */
    public int selectedIndex = -1;
    /**
     * Index of the first row that is painted and counted by updateVisibleCount.
     */
    public int scrollOffset;
    /**
     * Number of rows starting at scrollOffset that fit in the view. Any change to scrollOffset or
     * to the rows must be followed by updateVisibleCount.
     */
    public int visibleCount = -1;
    public final int width;
    public int height;
    /**
     * A positive value replaces the computed view height and a negative value enlarges it. The
     * constructor always assigns it.
     */
    public int viewHeight = -1;
    public boolean animating;
    public int titleIcon = -1;

    public int subtitleIndex = -1;
    /**
     * Bit flags read in this class: 0x100 stops selection from wrapping at either end, 0x1000000
     * keeps leading type 1 rows selectable, and 0x200000 makes key -6 skip the selected row and
     * use the left command.
     */
    public int options;
    public boolean showTopHint;
    public boolean showBottomHint;
    /**
     * X of the scrolling extra text under the list. It resets to width / 2 whenever the selection
     * changes.
     */
    private int marqueeX = 0;
    public int titleOffset;
    /**
     * Characters that end a word in wrapText. Each one stays attached to the word it ends.
     */
    private static char[] wordBreakChars = {'\n', ' ', ',', '?', '-', ':', ';', '.', '!'};

    /**
     * Shrinks height by exactly the space paint uses above the list: the title image height, one
     * font-0 line and a 4-pixel gap. For example, height 200 with a 30-pixel icon and no subtitle
     * gives 200 - 30 - 4 = 166.
     */
    public Menu(int width, int height, int titleIcon, int subtitleIndex) {
        this.width = width;
        this.height = height;
        if (titleIcon >= 0) {
            this.titleIcon = titleIcon;
            this.height -= GMIDlet.getImageHeight(titleIcon);
        }
        if (subtitleIndex >= 0) {
            this.subtitleIndex = subtitleIndex;
            this.height -= Font.getHeight(0);
        }
        if (subtitleIndex >= 0 || titleIcon >= 0) this.height -= 4;
        marqueeX = width / 2;
        // Rows are painted after translating by this x, 18 pixels left of the right edge.
        contentX = width - 18;
        // Screen height minus the heights of images 0 and 42 and 5 more pixels. Because the result
        // is usually positive, it replaces the height-based limit in updateVisibleCount.
        viewHeight = MainCanvas.screenHeight - GMIDlet.getImageHeight(0) - GMIDlet.getImageHeight(42) - 5;
    }

    /**
     * Gives the row its id and, when it has a text index, wraps that text with the row's own font.
     * topOffset is 2 plus one font-2 line per wrapped line, so 3 lines at 14 pixels give 44. The
     * row is then added with its owner set.
     */
    public final void layoutItem(MenuItem item, int id) {
        item.id = id;
        if (item.textIndex > -1) {
            item.lines = wrapText(MainCanvas.texts[item.textIndex], -1, item.font);
            item.topOffset = 2 + Font.getHeight(2) * item.lines.length;
        }
        addItem(item);
    }

    /**
     * Every row added here gets this menu as its owner.
     */
    public final void addItem(MenuItem item) {
        items.addElement(item);
        item.owner = this;
    }

    /**
     * A type 2 entry is never stored as itself. A String becomes one type-1 row per wrapped line,
     * with y = 2 and the given font. A String[] is handled one string at a time. Such calls
     * return null, and owner is not set on the generated rows.
     */
    public final MenuItem appendItem(int type, Object text, int font) {
        MenuItem item;
        // When text is null, the type 2 request falls through and is stored as a single row of
        // type 2.
        if (type == 2 && text != null) {
            if (text instanceof String) {
             String[] lines = wrapText((String) text, -1, font);
                for (int i = 0; i < lines.length; i++) {
                    MenuItem line;
                    (line = new MenuItem(1, null, lines[i])).y = 2;
                    line.font = font;
                    items.addElement(line);
                }
            } else
                for (int i = 0, count = ((String[]) text).length; i < count; i++)
                    appendItem(2, ((String[]) text)[i], font);
            return null;
        }
        items.addElement(item = new MenuItem(type, null, text));
        item.owner = this;
        return item;
    }

    /**
     * Same as appendItem but wraps with font 2. The String path leaves each row's font at its
     * default, while the String[] path goes through appendItem and sets font 2.
     */
    public final MenuItem appendSimpleItem(int type, Object text) {
        MenuItem item;
        if (type == 2 && text != null) {
            if (text instanceof String) {
                String[] lines = wrapText((String) text, -1, 2);
                for (int i = 0; i < lines.length; i++) {
                    MenuItem line;
                    (line = new MenuItem(1, null, lines[i])).y = 2;
                    items.addElement(line);
                }
            } else
                for (int i = 0, count = ((String[]) text).length; i < count; i++)
                    appendItem(2, ((String[]) text)[i], 2);
            return null;
        }
        items.addElement(item = new MenuItem(type, null, text));
        item.owner = this;
        return item;
    }

    /**
     * For type 2, extra (a String or a String[]) is split at '\n' and each piece is wrapped with
     * font 2 into type 1 rows that get no owner. If id is not negative, MainCanvas.texts[id] is
     * then added the same way after extra. Other types add one row with its owner set.
     */
    public final MenuItem appendText(int type, int id, Object extra) {
        if (type == 2) {
            if (extra != null) {
                if (extra instanceof String) {
                    String text;
                    int index2;
                    // Walks the text one paragraph at a time: index2 is the next '\n', or the end
                    // of the text. For "ab\ncd", "ab" is wrapped first, then index moves to 3 and
                    // "cd" is wrapped up to length 5.
                    if ((index2 = (text = (String) extra).indexOf("\n")) < 0) index2 = text.length();
                    for (int index = 0; index < index2;) {
                        String[] lines = wrapText(text.substring(index, index2), -1, 2);
                        for (int j = 0; j < lines.length; j++)
                            items.addElement(new MenuItem(1, null, lines[j]));
                        index = index2 + 1;
                        if ((index2 = text.indexOf("\n", index)) < 0) index2 = text.length();
                    }
                } else {
                    for (int i = 0, count = ((String[]) extra).length; i < count; i++)
                        appendText(2, -1, ((String[]) extra)[i]);
                }
            }
            if (id >= 0) {
                int index2;
                    String text;
                    if ((index2 = (text = MainCanvas.texts[id]).indexOf("\n")) < 0) index2 = text.length();
                    for (int index = 0; index < index2;) {
                        String[] lines = wrapText(text.substring(index, index2), -1, 2);
                        for (int j = 0; j < lines.length; j++)
                            items.addElement(new MenuItem(1, null, lines[j]));
                        index = index2 + 1;
                        if ((index2 = text.indexOf("\n", index)) < 0) index2 = text.length();
                    }
            } else if (extra == null)
                appendText(2, -1, "Error!");
            return null;
        }
        MenuItem item;
        // A type other than 2 gets a single row. Here the constructor receives the id, while -1
        // selects the constructor that takes null.
        if (id != -1)
            item = new MenuItem(type, id, extra);
        else
            item = new MenuItem(type, null, extra);
        items.addElement(item);
        item.owner = this;
        return item;
    }

    /**
     * Scrolls back to the top, recomputes visibleCount and selects the first interactive row that
     * fits on screen. If none is interactive, the last visible row is selected: with 4 visible
     * rows and none interactive, selectedIndex ends at 3.
     */
    public final void resetSelection() {
        scrollOffset = 0;
        selectedIndex = -1;
        if (selectedItem != null) {
            selectedItem.scrollOffset = 0;
            selectedItem.scrollState = 0;
        }
        updateVisibleCount();
        int count;
        for (count = Math.min(visibleCount, items.size()); (++selectedIndex) < count;) {
            if (((MenuItem) items.elementAt(selectedIndex)).isInteractive()) break;
        }
        // If no row fits (count 0), selectedIndex ends at -1 and the next block is skipped.
        if (selectedIndex == count) selectedIndex = count - 1;
        if (selectedIndex >= 0) {
            (selectedItem = (MenuItem) items.elementAt(selectedIndex)).startScroll(width);
            marqueeX = width / 2;
        }
        updateSoftKeys();
    }

    /**
     * Counts rows from scrollOffset until their summed height (getHeight + y) exceeds the limit.
     * The row that overflows is not counted. The default limit is height - topMargin - (font-2
     * height + 12); for example 200 - 5 - (14 + 12) = 157. A negative viewHeight adds its
     * magnitude to that limit.
     */
    public final void updateVisibleCount() {
        int h = 0;
        int count = items.size();
        int candidateHeight = height - topMargin;
        int y = candidateHeight - (Font.getHeight(2) + 12);
        if (viewHeight > 0) y = viewHeight;
        if (viewHeight < 0) y -= viewHeight;
        int index;
        for (index = scrollOffset; index < count; index++) {
            MenuItem candidate = (MenuItem) items.elementAt(index);
            h += candidate.getHeight() + candidate.y;
            if (h > y) break;
        }
        visibleCount = index - scrollOffset;
    }

    /**
     * Clears the old row's marquee state, then moves up or down to the next interactive row. It
     * wraps around at either end unless option 0x100 is set, and shifts scrollOffset one row at a
     * time until the new row is visible.
     */
    public final void moveSelection(boolean up) {
        if (items != null && items.size() > 0) {
            MenuItem selected = null;
            if (selectedItem != null) {
                selectedItem.scrollOffset = 0;
                selectedItem.scrollState = 0;
            }
            int firstIndex = 0;
            // Unless option 0x1000000 is set, leading type 1 rows are skipped when wrapping down
            // to the top. If type 1 rows reach the second-to-last row, firstIndex goes back to 0;
            // with 5 rows of which rows 0 to 3 are type 1, firstIndex reaches 4 and then resets to
            // 0.
            if ((options & 0x1000000) == 0)
                while (((MenuItem) items.elementAt(firstIndex)).type == 1) {
                    firstIndex++;
                    if (firstIndex >= items.size() - 1) {
                        firstIndex = 0;
                        break;
                    }
                }
            if (up) {
                // An upward step can reach at most one row above the current window.
                int minIndex = Math.max(firstIndex, scrollOffset - 1);
                if (selectedIndex == minIndex && (options & 0x100) == 0) {
                    // Wrapping from the top jumps to the last row and places the window so it ends
                    // there: 10 rows with visibleCount 4 give scrollOffset 6.
                    selectedIndex = items.size() - 1;
                    (selectedItem = (MenuItem) items.elementAt(selectedIndex))
                            .startScroll(width);
                    scrollOffset = items.size() - visibleCount;
                    updateVisibleCount();
                    marqueeX = width / 2;
                    updateSoftKeys();
                    return;
                }
                // Stops at the nearest interactive row, or at minIndex even when that row is not
                // interactive.
                while (selectedIndex > minIndex) {
                    selectedIndex--;
                    if ((selected = (MenuItem) items.elementAt(selectedIndex)).isInteractive())
                        break;
                }
                while (selectedIndex < scrollOffset) {
                    scrollOffset--;
                    // visibleCount is recomputed after each shift because rows can differ in
                    // height.
                    updateVisibleCount();
                }
            } else {
                // A downward step can reach at most one row past the current window, and never
                // beyond the last row.
                int maxIndex = Math.min(items.size() - 1, scrollOffset + visibleCount);
                if (selectedIndex == maxIndex && (options & 0x100) == 0) {
                    // Wrapping from the bottom returns to firstIndex with the window at the top.
                    selectedIndex = firstIndex;
                    (selectedItem = (MenuItem) items.elementAt(selectedIndex))
                            .startScroll(width);
                    scrollOffset = 0;
                    updateVisibleCount();
                    updateSoftKeys();
                    return;
                }
                while (selectedIndex < maxIndex) {
                    selectedIndex++;
                    if ((selected = (MenuItem) items.elementAt(selectedIndex)).isInteractive())
                        break;
                }
                // Moves the window forward until the selected row is among the visible ones.
                while (selectedIndex >= scrollOffset + visibleCount) {
                    scrollOffset++;
                    updateVisibleCount();
                }
            }
            marqueeX = width / 2;
            (selectedItem = (MenuItem) items.elementAt(selectedIndex))
                    .startScroll(width);
            updateSoftKeys();
        }
    }

    /**
     * Picks the soft-key icon frames. The left icon comes from the left command's first label. If
     * that label has no frame, the selected row decides: type 0 rows give frame 3 or 0 depending
     * on content and textIndex, and type 8 rows give frame 0. The right icon comes only from the
     * right command.
     */
    public final void updateSoftKeys() {
        leftSoftKey = -1;
        rightSoftKey = -1;
        if (selectedItem != null) {
            if (leftCommand != null)
                leftSoftKey = softKeyFrame(leftCommand.refIndexes[0]);
            if (leftSoftKey == -1) {
                if (selectedItem.type == 0)
                    if (selectedItem.content instanceof String ||
                            selectedItem.content instanceof MenuItem || selectedItem
                            .refIndexes != null) {
                        if (selectedItem.textIndex != -1)
                            leftSoftKey = 3;
                        else
                            leftSoftKey = 0;
                    } else {
                        leftSoftKey = 3;
                    }
                if (selectedItem.type == 8)
                    leftSoftKey = 0;
            }
        }
        // Also reached when no row is selected, so the commands alone decide the icons.
        if (leftSoftKey == -1 && leftCommand != null)
            leftSoftKey = softKeyFrame(leftCommand.refIndexes[0]);
        if (rightSoftKey == -1 && rightCommand != null)
            rightSoftKey = softKeyFrame(rightCommand.refIndexes[0]);
    }

    // Maps a soft key's label (a text id) to the frame of the soft-key icon strip.
    private static int softKeyFrame(int textId) {
        int result = -1;
        switch (textId) {
            case 0:
            case 6:
            case 15:
            case 23:
                result = 0;
                break;
            case 2:
            case 80:
                result = 7;
                break;
            case 56:
            case 17:
            case 14:
                result = 1;
                break;
            case 16:
                result = 3;
                break;
            case 63:
                result = 4;
                break;
            case 24:
                result = 8;
                break;
            case 72:
                result = 2;
                break;
        }
        // Labels not listed here give -1, and paint then draws no icon on that side.
        return result;
    }

    /**
     * Key codes -2 and KEY_NUM8 move down, and -1 and KEY_NUM2 move up. When scrollable is true,
     * those keys go to the selected row instead. The row, or a fallback command, becomes the
     * payload passed to listener.onItemSelected.
     */
    public final void handleKey(int keyCode) {
        MenuItem payload = null;
        if ((keyCode != -2 && keyCode != Canvas.KEY_NUM8) || scrollable) {
            if ((keyCode != -1 && keyCode != Canvas.KEY_NUM2) || scrollable) {
                if (selectedItem != null)
                    if (selectedItem.type == 0 || selectedItem.type == 8) {
                        // KEY_NUM4 and KEY_NUM6 are folded into -3 and -4, so they step a row's
                        // value exactly like those codes.
                        if (keyCode == Canvas.KEY_NUM4)
                            keyCode = -3;
                        else if (keyCode == Canvas.KEY_NUM6)
                            keyCode = -4;
                        if (keyCode == -3 || keyCode == -4 || keyCode == 0 || keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                            payload = selectedItem;
                            // Object[] content, except for ids 95 and 99: -3 steps back and every
                            // other listed key steps forward, wrapping. With 3 values, index 0 and
                            // key -3 gives 2.
                            if (selectedItem.content instanceof Object[] && selectedItem.type == 0 && selectedItem.id != 95 && selectedItem.id != 99) {
                                if (keyCode == -3) {
                                    selectedItem.index--;
                                    if (selectedItem.index < 0)
                                        selectedItem.index = ((Object[]) selectedItem.content).length - 1;
                                } else {
                                    selectedItem.index++;
                                    if (selectedItem.index == ((Object[]) selectedItem.content).length)
                                        selectedItem.index = 0;
                                }
                                selectedItem.startScroll(width);
                            } else if (selectedItem.refIndexes != null && selectedItem.refIndexes.length > 1 && selectedItem.type == 0) {
                                if (keyCode == -3) {
                                    selectedItem.index--;
                                    if (selectedItem.index < 0)
                                        selectedItem.index = selectedItem.refIndexes.length - 1;
                                } else {
                                    selectedItem.index++;
                                    if (selectedItem.index >= selectedItem.refIndexes.length)
                                        selectedItem.index = 0;
                                }
                                selectedItem.startScroll(width);
                            } else if (selectedItem.content instanceof int[] && selectedItem.type == 0) {
                                if (keyCode == -3) {
                                    selectedItem.index--;
                                    if (selectedItem.index < 0)
                                        selectedItem.index = ((int[]) selectedItem.content).length - 1;
                                } else if (keyCode == -4) {
                                    selectedItem.index++;
                                    if (selectedItem.index >= ((int[]) selectedItem.content).length)
                                        selectedItem.index = 0;
                                } else {
                                    payload = null;
                                }
                            } else if (selectedItem.id != 95 && selectedItem.id != 99) {
                                if (keyCode == -3 || keyCode == -4)
                                    payload = null;
                            } else if (keyCode == -3) {
                                selectedItem.index--;
                                if (selectedItem.index < 0)
                                    selectedItem.index = ((String[]) selectedItem.content).length - 1;
                            } else if (keyCode == -4) {
                                selectedItem.index++;
                                if (selectedItem.index >= ((String[]) selectedItem.content).length)
                                    selectedItem.index = 0;
                            } else {
                                payload = null;
                            }
                        }
                        screen.repaintNow();
                    }
            } else {
                moveSelection(true);
                screen.repaintNow();
            }
        } else {
            moveSelection(false);
            screen.repaintNow();
        }
        // With option 0x200000, key -6 never reports the selected row.
        if (keyCode == -6 && (options & 0x200000) != 0) payload = null;
        // Select keys with no row payload fall back to the left command. KEY_NUM5 counts only when
        // the menu is not scrollable.
        if (payload == null && (keyCode == -6 || keyCode == -5 || keyCode == 0 || (!scrollable && keyCode == Canvas.KEY_NUM5)) && leftCommand != null) payload = leftCommand;
        // Key -7 gives the right command only when the menu is not scrollable and the selected row
        // is not highlighted.
        if (payload == null && keyCode == -7 && rightCommand != null && (!scrollable && (selectedItem == null || !selectedItem.highlighted))) payload = rightCommand;
        // A type 3 payload opens the Menu held in its content after notifying the listener. The
        // payload is then cleared so the listener is not called a second time.
        if (payload != null && payload.type == 3) {
            if (listener != null) listener.onItemSelected(payload, this);
            screen.setMenu((Menu)payload.content);
            payload = null;
        }
        if (payload != null && listener != null) listener.onItemSelected(payload, this);
    }

    public final void paint(Graphics graphics) {
        // The refresh thread is created once while animating is true. Clearing it when animating
        // is false lets run return at its next wake-up.
        if (animating) {
            if (refreshThread == null) {
                refreshThread = new Thread(this);
                refreshThread.start();
            }
        } else
            refreshThread = null;
        if (titleIcon >= 0) {
            // Title icon 0 is drawn over image 2. Both are centred on the canvas by undoing the
            // current x translation.
            if (titleIcon == 0) GMIDlet.drawImage(2, -graphics.getTranslateX() + (screen.getWidth() >> 1), 4, 17);
            GMIDlet.drawImage(titleIcon, -graphics.getTranslateX() + (screen.getWidth() >> 1), 4, 17);
            // These translations use the same amounts that the constructor subtracted from height.
            graphics.translate(0, GMIDlet.getImageHeight(titleIcon));
        }
        if (subtitleIndex >= 0) {
            graphics.setColor(16734464);
            Font.drawString(0, MainCanvas.texts[subtitleIndex], width >> 1, 8, 17);
            graphics.translate(0, Font.getHeight(0));
        }
        if (titleIcon >= 0 || subtitleIndex >= 0) graphics.translate(0, 4);
        // Image 18 holds 9 soft-key frames side by side, so one frame is a ninth of its width.
        int hintIconWidth = GMIDlet.getImageWidth(18) / 9;
        int hintIconHeight = GMIDlet.getImageHeight(18);
        // Subtracting the translation puts the icons at the bottom screen corners, whatever
        // translation is in effect.
        if (leftSoftKey != -1) GMIDlet.drawFrame(GMIDlet.images[18], -graphics.getTranslateX(), -graphics.getTranslateY() + MainCanvas.screenHeight - hintIconHeight, 9, 1, leftSoftKey, 0);
        if (rightSoftKey != -1) GMIDlet.drawFrame(GMIDlet.images[18], -graphics.getTranslateX() + MainCanvas.screenWidth - hintIconWidth, -graphics.getTranslateY() + MainCanvas.screenHeight - hintIconHeight, 9, 1, rightSoftKey, 0);
        boolean canDown = canScrollDown();
        boolean canUp = canScrollUp();
        int hintSpacing = 0;
        // Image 4 holds two frames stacked vertically: frame 0, the up arrow, is drawn just left
        // of the screen centre, and frame 1, the down arrow, at the centre, 14 pixels above the
        // bottom.
        if (canDown || canUp || showTopHint || showBottomHint) {
            int iconWidth = GMIDlet.getImageWidth(4);
            int deltaX = 0;
            int anchorX = -graphics.getTranslateX() + MainCanvas.screenWidth / 2 - deltaX;
            if (canUp) GMIDlet.drawFrame(GMIDlet.images[4], anchorX - iconWidth, -graphics.getTranslateY() + MainCanvas.screenHeight - 14, 1, 2, 0, 0);
            if (canDown) GMIDlet.drawFrame(GMIDlet.images[4], anchorX, -graphics.getTranslateY() + MainCanvas.screenHeight - 14, 1, 2, 0, 1);
        }
        // Moves the selected row's extra text 2 pixels left on each paint and restarts it at width
        // / 2 once it is fully off the left edge. With width 176 and text 60 pixels wide, it
        // restarts after 74 paints.
        if (selectedItem != null && selectedItem.extra != -1) {
            marqueeX -= 2;
            int extraWidth = Font.stringWidth(2, MainCanvas.extraTexts[selectedItem.extra]);
            if (marqueeX + extraWidth <= 0) marqueeX = width / 2;
            GMIDlet.graphics.setColor(13141786);
            Font.drawString(2, MainCanvas.extraTexts[selectedItem.extra], marqueeX, height - 28 - 30, 20);
        }
        // From here on, coordinates are relative to the list's top-left corner.
        graphics.translate(contentX, topMargin);
        int canvasW = screen.getWidth();
        int canvasH = screen.getHeight();
        int remaining = visibleCount;
        int i = scrollOffset;
        // Paints rows from scrollOffset and stops once visibleCount rows have been drawn.
        while (i < items.size()) {
            MenuItem current = (MenuItem) items.elementAt(i);
            boolean isSelected = (selectedItem != null && current == selectedItem)
                    && (selectedItem.type == 0 || selectedItem.type == 8);
            // A selectable row's font field is overwritten on every paint: 1 when selected, 0
            // otherwise.
            if (current.type == 0 || current.type == 8)
                if (i == selectedIndex)
                    current.font = 1;
                else
                    current.font = 0;
            if (isSelected) graphics.translate(0, hintSpacing);
            // Resets the clip to the whole canvas in screen coordinates before each row, whatever
            // clip the previous row left.
            graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), canvasW, canvasH);
            MainCanvas.instance.paintItemBackground(graphics, anchor, this, current, isSelected);
            current.paint(graphics, anchor);
            if (isSelected) graphics.translate(0, -hintSpacing);
            remaining--;
            if (remaining == 0) return;
            i++;
        }
    }

    /**
     * Splits text into display lines. Words end just after a break character, which is kept with
     * them. '|' counts as a newline. A width of 0 or less means screenWidth - 42, for example 176
     * - 42 = 134.
     */
    public static final String[] wrapText(String text, int maxWidth, int font) {
        if (maxWidth <= 0)
            maxWidth = MainCanvas.screenWidth - 10 - 32;
        String remaining = text.replace('|', '\n');
        int lineWidth = 0;
        int lineCount = 0;
        String currentLine = "";
        String accumulated = "";
        // Each pass takes one word, up to and including the earliest break character, and either
        // adds it to the current line or ends the line.
        while (remaining != null && remaining.length() > 0) {
            int breakIndex;
            int bestIndex = remaining.length();
            for (int i = 0; i < wordBreakChars.length; i++)
                if (((breakIndex = remaining.indexOf(wordBreakChars[i])) < bestIndex) &&
                        (breakIndex != -1))
                    bestIndex = breakIndex;
            String word;
            if (bestIndex == remaining.length()) {
                word = remaining.substring(0, bestIndex);
                remaining = "";
            } else {
                word = remaining.substring(0, bestIndex + 1);
                remaining = remaining.substring(bestIndex + 1, remaining.length());
            }
            int wordWidth;
            // A single character is measured as it is, so a lone space keeps its width. Longer
            // words are measured without the spaces at either end.
            if (word.length() <= 1)
                wordWidth = Font.stringWidth(font, word);
            else
                wordWidth = Font.stringWidth(font, word.trim());
            int spaceWidth = Font.stringWidth(font, " ");
            // A word fits if the line width plus the word and one space stays under maxWidth and
            // the line holds no newline yet. A newline in the line forces the next word onto a new
            // line.
            if ((lineWidth + wordWidth + spaceWidth < maxWidth) &&
                    (currentLine.indexOf('\n') == -1)) {
                currentLine = currentLine + word;
                lineWidth += wordWidth + spaceWidth;
            } else {
                int charIndex = 0;
                // A word wider than a whole line is cut character by character. The part that fits
                // goes onto the current line and the rest carries over, with lines flushed until
                // it fits.
                if (wordWidth > maxWidth) {
                    while (true) {
                        if (charIndex >= word.length()) break;
                        int charW = Font.charWidth(font, word.charAt(charIndex));
                        if (lineWidth + charW < maxWidth) {
                            lineWidth += charW;
                            charIndex++;
                        } else {
                            if (charIndex > 1) {
                                currentLine = currentLine + word.substring(0, charIndex - 1);
                                word = word.substring(charIndex - 1, word.length());
                                wordWidth = Font.stringWidth(font, word.trim());
                            }
                            if (wordWidth < maxWidth) {
                                if (currentLine.indexOf('\n') == 0) lineCount++;
                                accumulated = accumulated + currentLine;
                                if ((currentLine.indexOf('\n') == -1) ||
                                        (currentLine.indexOf('\n') == 0))
                                    accumulated = accumulated + "\n";
                                currentLine = word;
                                lineWidth = wordWidth + spaceWidth;
                                lineCount++;
                                break;
                            }
                            if (currentLine.indexOf('\n') == 0) lineCount++;
                            accumulated = accumulated + currentLine;
                            if ((currentLine.indexOf("\n") == -1) || (currentLine.indexOf('\n') == 0)) accumulated = accumulated + "\n";
                            currentLine = "";
                            lineCount++;
                            lineWidth = 0;
                            charIndex = 0;
                        }
                    }
                } else {
                    // Ordinary overflow: the current line is moved into accumulated, ending with
                    // '\n' unless a newline is already there, and the word starts a new line. For
                    // "aa bb" where "bb" does not fit, accumulated becomes "aa \n" and lineCount
                    // becomes 1.
                    if (currentLine.length() > 0) {
                        accumulated = accumulated + currentLine;
                        if (currentLine.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
                            accumulated = accumulated + "\n";
                        }
                        if (!(word.indexOf('\n') == 0 && remaining.indexOf('\n') != 0 && word.indexOf('\n') == 0) || currentLine.indexOf('\n') != -1) lineCount++;
                    }
                    currentLine = word;
                    lineWidth = wordWidth + spaceWidth;
                }
            }
            // The last word flushes the pending line. In the example above, accumulated ends as
            // "aa \nbb".
            if (remaining.length() == 0 && word.length() > 0) accumulated = accumulated + currentLine;
        }
        // lineCount + 1 slots are filled from accumulated split at '\n', each trimmed, so "aa
        // \nbb" gives {"aa", "bb"}.
        String[] output = new String[lineCount + 1];
        int newlinePos = 0;
        int i = 0;

        while (newlinePos != -1 && i < output.length) {
            String segment;
            if ((newlinePos = accumulated.indexOf("\n")) == -1) {
                segment = accumulated.substring(0, accumulated.length());
            } else {
                segment = accumulated.substring(0, newlinePos);
            }
            output[i++] = segment.trim();
            if (newlinePos >= accumulated.length()) break;
            if (newlinePos == -1) break;
            accumulated = accumulated.substring(newlinePos + 1, accumulated.length());
        }
        return output;
    }

    public final boolean canScrollUp() {
        if (scrollOffset > 0) return true;
        return false;
    }

    public final boolean canScrollDown() {
        // True while rows remain below the last visible one.
        if (scrollOffset + visibleCount < items.size()) return true;
        return false;
    }

    /**
     * Repaints the shared screen every 100 ms and returns once refreshThread has been set to null,
     * checking both before and after each sleep.
     */
    public final void run() {
        for (;;) {
            while (refreshThread != null) {
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException interruptedException) {}
                if (refreshThread == null) return;
                screen.repaintNow();
            }
            return;
        }
    }
}

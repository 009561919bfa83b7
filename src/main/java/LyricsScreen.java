/*
 * Shows timed lyrics for the current playlist record as a state machine kept in baseColor: 0
 * waits, -1, 1, 2 and 4 show status text, 3 means lyrics are loaded and need layout, and 5 draws
 * laid-out lines. startLoad either starts a LyricSearchThread or, for the same track, takes the
 * finished loader's lyricWriter as player and starts a LyricLayoutThread. updateProgress is fed
 * the playback position: outside state 5 it copies the loader status into the state, and in state
 * 5 it picks the current line, scroll offset, fade colours and highlighted width before calling
 * refresh so paint redraws. The static LyricsLoader and lock are shared with those threads, and
 * the static accessors at the end expose private state to the package. Menu choices and dialog
 * answers return through handleEvent.
 */
import javax.microedition.lcdui.Image;

public final class LyricsScreen extends Component
        implements WidgetListener, Themed {
    /**
     * Static, so the one active search thread is shared by every screen; it is replaced in
     * startLoad and cleared in reset, both under lock.
     */
    public static LyricSearchThread LyricsLoader = null;
    /**
     * Set when updateProgress or the accessors change anything visible; in state 5 refresh is
     * skipped while it stays false.
     */
    private boolean dirty = false;
    private LyricLayoutThread layoutThread = null;
    private LayoutData style;
    /**
     * A value of -1 means no lyric line is selected yet, and paint then shows the lyricLines
     * blocks instead.
     */
    private int currentIndex = -1;
    /**
     * Per lyric line: entry 0 shifts the line index, the remaining entries are start times
     * relative to the lyric's time offset.
     */
    private int[][] charTimes = null;
    /**
     * Line that was current before the latest change; paint draws it in fadingColor.
     */
    private int previousIndex = -1;
    private int nextIndex = -1;
    private int rowSpacing = 0;
    /**
     * Default highlight colour, replaced by style.gridSpans[0][0] in applyStyle.
     */
    private int highlightColor = 65280;
    /**
     * Number of whole rows that fit the height, kept by updateLayout and used to bound the lines
     * paint draws.
     */
    private int visibleRows = 0;
    /**
     * Pixels the current line is drawn below its resting place; it shrinks to 0 as the line
     * scrolls in.
     */
    private int scrollOffset = 0;
    private int scrollSpeed = 1;
    /**
     * Milliseconds from showTime until the next line starts, used as the span for highlight
     * progress and smooth scrolling.
     */
    private int timeToNext = 1;
    /**
     * Playback position at which the current line became current.
     */
    private long showTime = 0L;
    /**
     * Highlighted pixel width of each row of the current line.
     */
    private int[] tokenWidths = null;
    private int totalWidth = 0;
    /**
     * Last computed highlight progress, so unchanged progress causes no repaint.
     */
    private int lastProgress = 0;
    private int fadeStep = 0;
    private int fadeIncrement = 0;
    private long lastFadeTime = 0L;
    /**
     * Used both as the number of blend steps of a fade and as the minimum milliseconds between
     * steps.
     */
    private int fadeSteps = 20;
    private int fadingColor = 0;
    private int activeColor = 0;
    public Lyric player;
    /**
     * Text blocks shown under the header labels while no line is selected.
     */
    public String[][] lyricLines = null;
    /**
     * Lyric lines, each split into display rows.
     */
    public String[][] lyricWords = null;
    /**
     * Pixel width of each display row of each lyric line.
     */
    public int[][] cuePoints = null;
    /**
     * Screen state code described in the overview; it usually mirrors the loader status.
     */
    private int baseColor = 0;
    /**
     * Font line height plus rowSpacing, set by updateLayout.
     */
    private int rowHeight = 0;
    private static final Object lock = new Object();
    /**
     * Layout template index of the current style, kept to its low 8 bits.
     */
    private int styleIndex = 0;
    /**
     * Display flags from style.margins[0]: bit 0 draws only the current line, bit 4 hides the
     * header blocks, and any bit from 8 up turns off smooth scrolling.
     */
    private int trailingBlank = 1;
    private String[] headerLabels = {Strings.items[66], Strings.items[81], Strings.items[65],
            Strings.items[160]};
    /**
     * Scroll offset at the moment of the last line change; smooth scrolling interpolates from it
     * down to 0.
     */
    private int prevOffset = 0;

    public LyricsScreen(String title) {
        super();
        init(title);
    }

    /**
     * Current visual styling.
     */
    public final LayoutData getStyle() {
        return style;
    }

    /**
     * Copies the highlight colour, flags and row spacing from the current style, clears everything
     * when no record is current, and on the lyrics panel applies the saved template and installs
     * the LYRC menu.
     */
    public final void applyStyle() {
        if (style != null) {
            if ((style.gridSpans != null) && (style.gridSpans[0] != null)) {
                highlightColor = style.gridSpans[0][0];
            }
            if (style.margins != null) {
                trailingBlank = style.margins[0];
                if (style.margins.length > 1) {
                    rowSpacing = style.margins[1];
                }
            }
        }
        if (AppController.getInstance().getCurrentPlaylistItem() == null) {
            reset();
        }
        if ((getCurrentScreen() != null) && AppController.PANEL_NAMES[2].equals(getCurrentScreen().getName())) {
            // When bits 16 to 19 of AppState.lyricStyle equal 1, its low byte is the template to
            // apply; otherwise only the style's type is recorded.
            if (((AppState.lyricStyle >> 16) & 0xf) == 1) {
                setStyle(AppState.lyricStyle);
            } else {
                styleIndex = style.type;
            }
            PopupMenu command;
            (command = Menus.getMenu("LYRC")).setListener(this);
            ((RootScreen) getCurrentScreen()).setScreen(command);
            // Keeps only the low 8 flag bits, which clears the bits that turn off smooth
            // scrolling.
            trailingBlank &= 0xff;
        }
        LyricSearchThread loader;
        // Picks up the loader status unless lyrics are already loaded or a layout is running.
        if (((loader = LyricsLoader) != null) && (loader.status != 3) && (baseColor != 4)) {
            baseColor = loader.status;
        }

        // No line is faded right after a style change.
        previousIndex = -1;
    }

    /**
     * Sets visual styling from a layout template.
     */
    public final void setStyle(int template) {
        // Only the low byte of the argument selects the template.
        int index = template & 0xff;
        styleIndex &= 0xff;
        setStyle(LayoutTemplates.createFont(index));
        // When the template changes, any shown state falls back to 3 and the player is dropped, so
        // the next updateProgress starts a new layout once the loader has finished.
        if (styleIndex != index) {
            styleIndex = index;
            synchronized (lock) {
                if (baseColor != 0) {
                    baseColor = 3;
                }
                player = null;
            }
        }
    }

    public final void release() {
        // Drops the background image.
        setBackground((Image) null);
    }

    public final void reset() {
        // All state shared with the loader and layout threads is changed under the single lock
        // object.
        synchronized (lock) {
            if (LyricsLoader != null) {
                // The time offset is saved only for a loaded lyric whose offset changed since it was
                // read or saved. A failure to save is ignored so the reset always completes.
                if ((LyricsLoader.status == 3) && (LyricsLoader.lyricWriter != null)
                        && (LyricsLoader.lyricWriter.getPosition() != LyricsLoader.lyricWriter.getDuration())) {
                    try {
                        LyricsLoader.lyricWriter.saveOffset();
                    } catch (Exception ex) {
                    }
                }
                // The loader is interrupted before all lyric data is cleared; state 0 then shows
                // the waiting text.
                LyricsLoader.interrupt();
            }
            LyricsLoader = null;
            player = null;
            baseColor = 0;
            lyricLines = null;
            lyricWords = null;
            cuePoints = null;
            layoutThread = null;
        }
    }

    public final void setStyle(LayoutData layout) {
        style = layout;
    }

    /**
     * Draws the status text, or the lyrics around the current line with the current line highlighted.
     */
    protected final void paint(GraphicsPainter painter) {
        super.paint(painter);
        TextFont font;
        if ((font = getFont()) == null) {
            font = TextFont.getDefault();
        }

        painter.setFont(font);

        // Text is centred horizontally unless a branch below changes textX for left or right
        // alignment.
        int textX = getWidth() >> 1;
        painter.setColor(highlightColor);
        // State 0 draws a wrapped fixed text centred vertically.
        if (baseColor == 0) {
            painter.drawText(TextWrapper.wrap(TTPod.keyBytesF), textX, (getHeight() - rowHeight) >> 1,
                    GraphicsPainter.TOP | GraphicsPainter.HCENTER);
        } else if (baseColor == -1) {
            int textY;
            if ((AppController.PANEL_NAMES[2].equals(getCurrentScreen().getName()))
                    && !AppState.AUTO_SEARCH) {
                // On the lyrics screen with online search disabled, two rows are centred: the
                // status text and an extra line below it.
                textY = (getHeight() - (rowHeight << 1)) >> 1;
                painter.setColor(getNormalColor());
                painter.drawText("", textX, textY + rowHeight, GraphicsPainter.TOP | GraphicsPainter.HCENTER);
                painter.setColor(highlightColor);
            } else {
                textY = (getHeight() - rowHeight) >> 1;
            }
            painter.drawText(Strings.items[162], textX, textY, GraphicsPainter.TOP | GraphicsPainter.HCENTER);
        } else if (baseColor == 1) {
            painter.drawText(Strings.items[161], textX, (getHeight() - rowHeight) >> 1,
                    GraphicsPainter.TOP | GraphicsPainter.HCENTER);
        } else if (baseColor == 2) {
            painter.drawText("", textX, (getHeight() - rowHeight) >> 1, GraphicsPainter.TOP | GraphicsPainter.HCENTER);
        } else if (baseColor == 4) {
            painter.drawText("Чтение текстов", textX, (getHeight() - rowHeight) >> 1,
                    GraphicsPainter.TOP | GraphicsPainter.HCENTER);
        } else if (baseColor == 5) {
            if (currentIndex < 0) {
                if (lyricLines != null) {
                    // With flag bit 0 only the first block is drawn, centred vertically. Example:
                    // height 200, three rows of 20 pixels give top (200 - 60) / 2 = 70.
                    if ((trailingBlank & 1) > 0) {
                        String[] lines = lyricLines[0];
                        int top = (getHeight() - lines.length * rowHeight) >> 1;
                        painter.setColor(highlightColor);
                        if (AppState.alignment == GraphicsPainter.LEFT) {
                            textX = 0;
                        } else if (AppState.alignment == GraphicsPainter.RIGHT) {
                            textX = getWidth();
                        }

                        for (int row = 0; row < lines.length; ++row) {
                            painter.drawText(lines[row], textX, top + rowHeight * row,
                                    GraphicsPainter.TOP | AppState.alignment);
                        }
                    } else if ((trailingBlank & 0x10) == 0) {
                        // Only as many blocks are drawn as both arrays have. The vertical
                        // centring counts each drawn block's label row and value rows.
                        int count = headerLabels.length > lyricLines.length ? lyricLines.length : headerLabels.length;
                        int rows = count;
                        for (int block = 0; block < count; ++block) {
                            rows += lyricLines[block].length;
                        }
                        int top = (getHeight() - rows * rowHeight) >> 1;

                        for (int block = 0; block < count; ++block) {
                            painter.setColor(getNormalColor());
                            painter.drawText(headerLabels[block], textX, top,
                                    GraphicsPainter.TOP | GraphicsPainter.HCENTER);
                            top += rowHeight;
                            painter.setColor(highlightColor);

                            String[] lines = lyricLines[block];
                            for (int row = 0; row < lines.length; ++row) {
                                painter.drawText(lines[row], textX, top, GraphicsPainter.TOP | GraphicsPainter.HCENTER);
                                top += rowHeight;
                            }
                        }
                    }
                }
            } else if (lyricWords != null) {
                // The clip is saved so it can be restored after each row is narrowed for the
                // highlight.
                int clipX = painter.getClipX();
                int clipY = painter.getClipY();
                int clipWidth = painter.getClipWidth();
                int clipHeight = painter.getClipHeight();
                int offset = scrollOffset;
                String[] current = lyricWords[currentIndex];
                // Top of the current line when it is centred vertically, with rowSpacing added.
                int top = (getHeight() - current.length * rowHeight + rowSpacing) >> 1;
                if (AppState.alignment == GraphicsPainter.LEFT) {
                    textX = 0;
                } else if (AppState.alignment == GraphicsPainter.RIGHT) {
                    textX = getWidth();
                }

                // Single-line mode: the current line is drawn in the normal colour, then drawn
                // again in activeColor clipped to the highlighted width, which gives the karaoke
                // fill.
                if ((trailingBlank & 1) != 0) {
                    painter.setColor(getNormalColor());

                    for (int row = 0; row < current.length; ++row) {
                        painter.drawText(current[row], textX, top + offset + rowHeight * row,
                                GraphicsPainter.TOP | AppState.alignment);
                    }

                    painter.setColor(activeColor);

                    for (int row = 0; row < current.length; ++row) {
                        if (AppState.charTiming && (tokenWidths != null)) {
                            int left = 0;
                            if (AppState.alignment == GraphicsPainter.HCENTER) {
                                // Left edge of a centred row is textX minus half its width.
                                // Example: textX 120 and width 100 give 70.
                                left = textX - (cuePoints[currentIndex][row] >> 1);
                            } else if (AppState.alignment == GraphicsPainter.RIGHT) {
                                left = textX - cuePoints[currentIndex][row];
                            }

                            // Intersects the clip with the highlighted part of the row, so only
                            // its first tokenWidths[row] pixels get the active colour.
                            painter.clipRect(left, clipY, tokenWidths[row], clipHeight);
                        }

                        painter.drawText(current[row], textX, top + offset, GraphicsPainter.TOP | AppState.alignment);
                        top += rowHeight;
                        // Restores the full clip before the next row.
                        painter.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    return;
                }

                int index = currentIndex;
                // Lines drawn reach half the visible rows plus two on each side. Example:
                // visibleRows 10 and index 7 give first 0 and last 14, capped at the number of
                // lines.
                int first = Math.max(0, index - (visibleRows >> 1) - 2);
                int last = Math.min(index + (visibleRows >> 1) + 2, lyricWords.length);
                int lineTop = top;
                painter.setColor(getNormalColor());
                String[] lines = lyricWords[index];

                int rowY;
                // The current line is first drawn in the normal colour, stopping once a row would
                // start below the bottom edge.
                for (int row = 0; (row < lines.length)
                        && ((rowY = lineTop + offset + rowHeight * row) < getHeight()); ++row) {
                    painter.drawText(lines[row], textX, rowY, GraphicsPainter.TOP | AppState.alignment);
                }

                // lines below the current one
                int below = lineTop + lines.length * rowHeight;
                for (int next = index + 1; next < last; ++next) {
                    if (next == previousIndex) {
                        painter.setColor(fadingColor);
                    } else {
                        painter.setColor(getNormalColor());
                    }

                    String[] nextLines = lyricWords[next];
                    for (int row = 0; row < nextLines.length; ++row) {
                        int nextY;
                        // Once a row starts below the bottom, setting next to last also ends the
                        // outer loop.
                        if ((nextY = below + offset + rowHeight * row) >= getHeight()) {
                            next = last;
                            break;
                        }

                        painter.drawText(nextLines[row], textX, nextY, GraphicsPainter.TOP | AppState.alignment);
                    }

                    below += nextLines.length * rowHeight;
                }

                // lines above the current one
                int above = top;
                for (int prev = index - 1; prev >= first; --prev) {
                    if (prev == previousIndex) {
                        painter.setColor(fadingColor);
                    } else {
                        painter.setColor(getNormalColor());
                    }

                    String[] prevLines = lyricWords[prev];
                    // Each earlier line is placed by moving up by its full height before its rows
                    // are drawn.
                    above -= prevLines.length * rowHeight;
                    for (int row = 0; row < prevLines.length; ++row) {
                        // Rows whose bottom edge lies above the screen are skipped.
                        if (above + offset + rowHeight * row + rowHeight >= 0) {
                            painter.drawText(prevLines[row], textX, above + offset + rowHeight * row,
                                    GraphicsPainter.TOP | AppState.alignment);
                        }
                    }
                }

                // The current line is drawn again in activeColor, clipped per row to the
                // highlighted width as in single-line mode.
                painter.setColor(activeColor);

                String[] currentLines = lyricWords[index];
                for (int row = 0; row < currentLines.length; ++row) {
                    if (AppState.charTiming && (tokenWidths != null)) {
                        int left = 0;
                        if (AppState.alignment == GraphicsPainter.HCENTER) {
                            left = textX - (cuePoints[index][row] >> 1);
                        } else if (AppState.alignment == GraphicsPainter.RIGHT) {
                            left = textX - cuePoints[index][row];
                        }

                        painter.clipRect(left, clipY, tokenWidths[row], clipHeight);
                    }

                    painter.drawText(currentLines[row], textX, top + offset, GraphicsPainter.TOP | AppState.alignment);
                    top += rowHeight;
                    painter.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
    }

    /**
     * Advances the highlighted line, word timing, fading and scrolling for a playback position.
     * 
     * @param position
     *            Current playback position in milliseconds
     */
    public final void updateProgress(int position) {
        if (baseColor == 5) {
            // The player maps the playback position to a lyric line index.
            int index = player.indexAt(position);
            int lineTime = 0;
            if ((charTimes != null) && (index >= 0) && (index < charTimes.length)) {
                // A negative lineTime names the line whose start ends this one: -index - 1 means
                // line index + 1.
                lineTime = -index - 1;
                int group = index;
                // The first entry of a charTimes group shifts the index by that amount. The
                // following entries are start times that, like the line times, get the lyric's time
                // offset added (getPosition, not the playback position), and each one that has
                // already passed advances the index by one more.
                index += charTimes[index][0];
                // Picks the first part whose start has not been reached, or the last part.
                // Example: group {0, 1000, 3000}, offset 0, position 2000: part 1 has passed, part
                // 2 has not, so index grows by 1 and lineTime is 3000.
                for (int part = 1; part < charTimes[group].length; ++part) {
                    int start = charTimes[group][part] + player.getPosition();
                    if ((position < start) || (part == charTimes[group].length - 1)) {
                        index += part - 1;
                        lineTime = start;
                        break;
                    }
                }
            }

            // A new line has become current.
            if ((index >= 0) && (index != currentIndex)) {
                previousIndex = currentIndex;
                currentIndex = index;
                // nextIndex is capped at the number of lines.
                nextIndex = Math.min(index + 1, lyricWords.length);
                // timeToNext comes from the char-time start, the line named by a negative
                // lineTime, or the next line's time.
                if (lineTime > 0) {
                    timeToNext = lineTime - position;
                } else if (lineTime < 0) {
                    timeToNext = player.getTimeOf(-lineTime) - position;
                } else {
                    timeToNext = player.getTimeOf(nextIndex) - position;
                }

                nextIndex = Math.min(index + 1, lyricWords.length);
                showTime = position;
                int previousRows = 1;
                int previousBottom;

                // Bottom of the previous line at its centred position; with no previous line, a
                // one-row line is assumed.
                if (previousIndex < 0) {
                    previousBottom = ((getHeight() - rowHeight + rowSpacing) >> 1) + rowHeight;
                } else {
                    String[] previousLines = lyricWords[previousIndex];
                    previousBottom = ((getHeight() - previousLines.length * rowHeight + rowSpacing) >> 1)
                            + previousLines.length * rowHeight;
                    previousRows = previousLines.length;
                }

                String[] lines = lyricWords[currentIndex];
                // The new line starts where the previous one ended and scrolls up to rest.
                // Example: height 200, rows of 20, no spacing: a one-row line ends at 110 and a
                // two-row line rests at 80, so prevOffset is 30.
                prevOffset = previousBottom - ((getHeight() - lines.length * rowHeight + rowSpacing) >> 1);
                scrollOffset = prevOffset;
                // Step scrolling moves faster when the row counts differ and when the next line is
                // under 20 ms away.
                scrollSpeed = 2 + Math.abs(lines.length - previousRows);
                if (timeToNext < 20) {
                    scrollSpeed += 2;
                }

                int[] widths = cuePoints[currentIndex];
                // New widths start at zero, so nothing of the new line is highlighted yet.
                tokenWidths = new int[widths.length];
                totalWidth = 0;

                for (int row = 0; row < widths.length; ++row) {
                    totalWidth += widths[row];
                }

                // In karaoke mode the previous line fades from highlight to normal while the
                // current one fades in, starting now; otherwise both colours switch at once.
                if (AppState.karaoke) {
                    fadingColor = highlightColor;
                    activeColor = getNormalColor();
                    fadeStep = 0;
                    lastFadeTime = System.currentTimeMillis();
                    fadeIncrement = 1;
                } else {
                    fadingColor = getNormalColor();
                    activeColor = highlightColor;
                }

                dirty = true;
                refresh();
            } else if (!AppController.getInstance().isSeekPending() && ((RootScreen) getCurrentScreen()).isIdle()) {
                int progress;
                if (AppState.charTiming && (currentIndex >= 0)
                        && ((progress = (int) ((position - showTime) * totalWidth / Math.max(timeToNext, 1))) != lastProgress)) {
                    lastProgress = progress;
                    // Progress fills rows in order: full rows get their whole width and the first
                    // unfilled row gets the rest. Example: widths {100, 150} and progress 120 give
                    // {100, 20}.
                    for (int row = 0; row < cuePoints[currentIndex].length; ++row) {
                        if (progress <= cuePoints[currentIndex][row]) {
                            tokenWidths[row] = progress;
                            break;
                        }
                        tokenWidths[row] = cuePoints[currentIndex][row];
                        progress -= tokenWidths[row];
                    }
                    dirty = true;
                }

                // One fade step is taken when more than fadeSteps ms have passed, up to fadeSteps
                // steps in total.
                if (AppState.karaoke && (System.currentTimeMillis() - lastFadeTime > fadeSteps) && (fadeStep < fadeSteps)) {
                    fadeStep = Math.min(fadeStep + fadeIncrement, fadeSteps);
                    if (fadingColor != getNormalColor()) {
                        int color;
                        // A blend that still equals the start colour is replaced by the end
                        // colour.
                        if ((color = ColorBuffer.blend(highlightColor, getNormalColor(), fadeSteps, fadeStep)) == highlightColor) {
                            color = getNormalColor();
                        }
                        fadingColor = color;
                        dirty = true;
                    }
                    if (activeColor != highlightColor) {
                        int color;
                        if ((color = ColorBuffer.blend(getNormalColor(), highlightColor, fadeSteps, fadeStep)) == getNormalColor()) {
                            color = highlightColor;
                        }
                        activeColor = color;
                        dirty = true;
                    }
                    lastFadeTime = System.currentTimeMillis();
                }

                // Smooth scrolling moves the offset linearly from prevOffset to 0 over timeToNext.
                // Example: prevOffset 30, timeToNext 1000, 500 ms elapsed give 15; values outside
                // 0 to prevOffset are ignored.
                if (AppState.smoothScroll && (trailingBlank >> 8 == 0)) {
                    int offset;
                    if (((offset = prevOffset - (int) ((position - showTime) * prevOffset / Math.max(timeToNext, 1))) != scrollOffset)
                            && (offset >= 0) && (offset <= prevOffset)) {
                        scrollOffset = offset;
                        dirty = true;
                    }
                } else if (scrollOffset > 0) {
                    // Step scrolling lowers the offset by scrollSpeed per call, never below 0.
                    scrollOffset = Math.max(0, scrollOffset - scrollSpeed);
                    dirty = true;
                }
            } else {
                // While seeking or not idle, the line jumps to rest with its final colours.
                scrollOffset = 0;
                fadingColor = getNormalColor();
                activeColor = highlightColor;
            }

            if (!dirty) {
                return;
            }
            dirty = false;
        } else {
            LyricSearchThread loader = LyricsLoader;
            // State 3 with a loader in status 3 means lyrics are ready, so the layout thread is
            // started instead of repainting.
            if ((baseColor == 3) && (loader != null) && (loader.status == 3)) {
                startLayout();
                return;
            }
            // State 4 is left alone while layout runs, and nothing repaints when the loader status
            // has not changed.
            if ((baseColor == 4) || (loader == null) || (baseColor == loader.status)) {
                return;
            }
            baseColor = loader.status;
            // The first time a search fails with online search off, a dialog asks to turn it on;
            // bit value 4 of hintFlags keeps it from being asked again. A result of 1 comes back
            // through handleEvent.
            if ((baseColor == -1) && !AppState.AUTO_SEARCH && ((AppState.hintFlags & 4) == 0)) {
                String title = Strings.items[112];
                String message = "  Включить автопоиск текстов в сети?";
                RootScreen root;
                if ((root = (RootScreen) getCurrentScreen()) != null) {
                    OptionDialog dialog;
                    (dialog = new OptionDialog(title, null, null, 3)).setDismissable(true);
                    dialog.setListener(this);
                    root.showPopup(dialog, AppState.animations);
                    dialog.setText(message);
                }
                AppState.hintFlags |= 4;
                return;
            }
        }

        refresh();
    }

    public final void handleKey(int keyCode) {
        // In state 5 these key codes act as the menu items for stepping back, stepping forward and
        // saving.
        if (baseColor == 5) {
            if (keyCode == -201) {
                handleEvent(new ColorBuffer(Menus.presets[68]));
            } else if (keyCode == -202) {
                handleEvent(new ColorBuffer(Menus.presets[69]));
            } else if (keyCode == -8) {
                handleEvent(new ColorBuffer(Menus.presets[73]));
            }
        }

        // Every key is also passed on to the base component.
        super.handleKey(keyCode);
    }

    /**
     * Toggles online lyric lookup and notification on/off state.
     */
    public final void toggleLyricsSearch() {
        // The menu item is set to the opposite of the current setting, and handleEvent then reads
        // that check state to set AUTO_SEARCH.
        if (!AppState.AUTO_SEARCH) {
            Menus.presets[74].setChecked(true);
            AppController.getInstance().showHint(Strings.items[89] + Strings.items[126]);
        } else {
            Menus.presets[74].setChecked(false);
            AppController.getInstance().showHint(Strings.items[89] + Strings.items[127]);
        }

        handleEvent(new ColorBuffer(Menus.presets[74]));
    }

    protected final void updateLayout() {
        TextFont font;
        if ((font = getFont()) == null) {
            font = TextFont.getDefault();
        }
        // Row height includes rowSpacing, so rows and visibleRows both account for the gap.
        rowHeight = font.getLineHeight() + rowSpacing;

        int rows;
        if ((rows = getHeight() / rowHeight) != visibleRows) {
            visibleRows = rows;
        }

        super.updateLayout();
    }

    public final void handleEvent(ColorBuffer event) {
        // A dialog event that is accepted is turned into the online search menu event and handled
        // on the next pass.
        while (true) {
            if (event.getOwner() instanceof MenuItem) {
                Widget item;
                // The three alignment items are kept mutually exclusive.
                if ((item = (MenuItem) event.getOwner()) == Menus.presets[78]) {
                    AppState.alignment = GraphicsPainter.LEFT;
                    Menus.presets[78].setChecked(true);
                    Menus.presets[79].setChecked(false);
                    Menus.presets[77].setChecked(false);
                } else if (item == Menus.presets[79]) {
                    AppState.alignment = GraphicsPainter.RIGHT;
                    Menus.presets[78].setChecked(false);
                    Menus.presets[79].setChecked(true);
                    Menus.presets[77].setChecked(false);
                } else if (item == Menus.presets[77]) {
                    AppState.alignment = GraphicsPainter.HCENTER;
                    Menus.presets[78].setChecked(false);
                    Menus.presets[79].setChecked(false);
                    Menus.presets[77].setChecked(true);
                } else if (item == Menus.presets[75]) {
                    // These items copy their check state into the matching setting.
                    AppState.smoothScroll = item.isChecked();
                } else if (item == Menus.presets[76]) {
                    AppState.charTiming = item.isChecked();
                } else if (item == Menus.presets[85]) {
                    AppState.karaoke = item.isChecked();
                } else if (item == Menus.presets[68]) {
                    // While lyrics play, the lyric time offset moves by 500 ms and the new offset
                    // is shown in seconds; the scroll offset resets so the line shows at rest.
                    if ((baseColor == 5) && (player != null) && player.isPlaying()) {
                        player.seek(player.getPosition() - 500);
                        AppController.getInstance().showHint(
                                "" + player.getPosition() / 1000.0F + Strings.items[121]);
                        scrollOffset = 0;
                    }
                } else if (item == Menus.presets[69]) {
                    if ((baseColor == 5) && (player != null) && player.isPlaying()) {
                        player.seek(player.getPosition() + 500);
                        AppController.getInstance().showHint(
                                "" + player.getPosition() / 1000.0F + Strings.items[121]);
                        scrollOffset = 0;
                    }
                } else if (item == Menus.presets[70]) {
                    if (baseColor == 5) {
                        Lyric lyric;
                        (lyric = player).toggleOffset();
                        AppController.getInstance().showHint(
                                "" + lyric.getPosition() / 1000.0F + Strings.items[121]);
                    }
                } else if (item == Menus.presets[74]) {
                    if (item.isChecked()) {
                        AppState.AUTO_SEARCH = true;
                        // Turning search on while idle or after a failed search stops the old
                        // loader and starts a new load.
                        if ((baseColor == -1) || (baseColor == 0)) {
                            LyricSearchThread loader;
                            if ((loader = LyricsLoader) != null) {
                                loader.interrupt();
                            }
                            LyricsLoader = null;
                            loadDefaultLyrics();
                        }
                    } else {
                        AppState.AUTO_SEARCH = false;
                    }
                } else if (item == Menus.presets[73]) {
                    if ((baseColor == 5) && (LyricsLoader != null)) {
                        (new LyricsSaver()).save(LyricsLoader.track);
                        reset();
                    }
                } else if (item == Menus.presets[72]) {
                    if (item.isChecked()) {
                        // Bit 0 of AppState.options follows this item.
                        AppState.options |= 1;
                    } else {
                        AppState.options &= ~1;
                    }
                }

                refresh();
                return;
            }

            OptionDialog dialog;
            if (!(event.getOwner() instanceof OptionDialog)
                    || (dialog = (OptionDialog) event.getOwner()).getResult() != 1) {
                return;
            }
            // the online search prompt was accepted
            Menus.presets[74].setChecked(true);
            event = new ColorBuffer(Menus.presets[74]);
        }
    }

    /**
     * Starts loading lyrics for the current record.
     */
    public final void loadDefaultLyrics() {
        startLoad(AppController.getInstance().getCurrentPlaylistItem(), false, false);
    }

    public final void startLoad(RecordItem record, boolean busy, boolean force) {
        // A null record is ignored.
        if (record != null) {
            synchronized (lock) {
                // The same track is recognised by identity or by an equal first name.
                if ((LyricsLoader != null) && ((record == LyricsLoader.track) || ((record != null)
                        && (LyricsLoader.track != null) && (record.names[0] != null)
                        && record.names[0].equals(LyricsLoader.track.names[0])))) {
                    // A finished loader with a new writer replaces the player. Before that, the
                    // old player's offset is saved if it was changed.
                    if ((LyricsLoader.status == 3) && (LyricsLoader.lyricWriter != player)) {
                        if ((player != null) && player.isPlaying() && (player.getPosition() != player.getDuration())) {
                            try {
                                player.saveOffset();
                                Logger.log("time offset saved", true);
                            } catch (Exception ex) {
                            }
                        }

                        player = LyricsLoader.lyricWriter;
                        baseColor = 3;
                        startLayout();
                    } else if (LyricsLoader.status == -1) {
                        player = null;
                        lyricLines = null;
                        lyricWords = null;
                        cuePoints = null;
                        layoutThread = null;
                        baseColor = -1;
                    }
                } else {
                    // A different record starts a new search; a replaced loader in status 2 is
                    // reported to the new one as an ongoing search.
                    baseColor = 0;
                    player = null;
                    boolean wasSearching = false;
                    if (LyricsLoader != null) {
                        wasSearching = (LyricsLoader.status > 1) && (LyricsLoader.status < 3);
                        LyricsLoader.interrupt();
                        LyricsLoader = null;
                    }

                    LyricsLoader = new LyricSearchThread(record, wasSearching, force);
                    LyricsLoader.busy = busy;
                    LyricsLoader.start();
                }
            }
        }
    }

    /**
     * Current search thread state code.
     */
    public final int getState() {
        return baseColor;
    }

    private void startLayout() {
        // A layout thread starts only in state 3. Any running one is stopped first, so at most one
        // layout thread is referenced.
        if (baseColor == 3) {
            stopLayout();
            LyricLayoutThread thread;
            (thread = new LyricLayoutThread(this)).setPriority(1);
            thread.start();
            layoutThread = thread;
        }
    }

    /**
     * Terminates the layout thread, if any.
     */
    public final void stopLayout() {
        synchronized (lock) {
            if (layoutThread != null) {
                // The running thread is asked to stop through its flag and the reference is
                // dropped; state 4 returns to 3 so a later updateProgress can start a new layout.
                layoutThread.hideRequested = true;
                layoutThread = null;
                if (baseColor == 4) {
                    baseColor = 3;
                }
            }
        }
    }

    /**
     * Package-level accessors to private state; setState writes the state code without taking the
     * lock.
     */
    static void setState(LyricsScreen screen, int state) {
        screen.baseColor = state;
    }

    /**
     * Returns the display flag bits.
     */
    static int getFlags(LyricsScreen screen) {
        return screen.trailingBlank;
    }

    static void setCharTimes(LyricsScreen screen, int[][] charTimes) {
        screen.charTimes = charTimes;
    }

    static int[][] getCharTimes(LyricsScreen screen) {
        return screen.charTimes;
    }

    /**
     * Returns the shared lock that guards loader, player and lyric data.
     */
    static Object getLock() {
        return lock;
    }

    static int stateOf(LyricsScreen screen) {
        return screen.baseColor;
    }

    static LyricLayoutThread getLayoutThread(LyricsScreen screen) {
        return screen.layoutThread;
    }

    static void resetIndex(LyricsScreen screen, int index) {
        // Returns the screen to no selected line, so paint shows the header blocks.
        screen.currentIndex = -1;
    }

    static void clearLayoutThread(LyricsScreen screen, LyricLayoutThread thread) {
        // Drops the layout thread reference.
        screen.layoutThread = null;
    }

    static void markDirty(LyricsScreen screen, boolean value) {
        // Requests a repaint at the next updateProgress in state 5.
        screen.dirty = true;
    }
}

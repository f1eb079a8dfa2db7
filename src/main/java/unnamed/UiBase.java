/*
 * Turns input on UI elements into command codes and draws UI from tables of short-array commands.
 * dispatch picks a code from the element and hands it to onEvent, which subclasses such as
 * GameHandler override. The code is the actionId on the primary path, the actionArg otherwise, a
 * dialog's value for its selected row, or a key sent back to the element itself. drawCommands
 * walks a command table, reads the opcode in each entry's first slot, and resolves packed
 * coordinates with resolveCoord against the size it was given. Box opcodes recurse into further
 * tables from GameData.
 */
package unnamed;

import com.lanmera.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Base class for UI operators. Provides stack-based event dispatch
 * and a command renderer for UI elements.
 * <p>
 * Owns the {@link ScreenStack} handle for subclasses. Override
 * {@link #onEvent(int, BaseScreen)} for application-level callbacks.
 *
 * @see ScreenStack
 * @see BaseScreen
 */
public class UiBase {

    /** Screen stack the handler works on. */
    public ScreenStack screen = null;

    // ── setup ──

    /**
     * @param stack screen stack the handler works on
     */
    public UiBase(ScreenStack stack) {
        this.screen = stack;
    }

    // ── dispatch ──

    /**
     * Routes an input event to the appropriate handler based on the element type.
     * Forwards to {@link #onEvent(int, BaseScreen)} for application callbacks.
     *
     * @param depth input type; 0 is ignored
     * @param isNav true to use the element's primary command, false for its secondary one
     * @param el    the element that received input
     */
    public final void dispatch(byte depth, boolean isNav, BaseScreen el) {
        // Input type 0 means no input, so nothing is dispatched even when an element is given.
        if (depth == 0) { return; }
        // With no element, the primary path sends 1004 and the other path sends 2105, both with a
        // null element, so onEvent overrides get null for these two codes.
        if (el == null) {
            if (isNav) {
                this.onEvent(1004, el);
                return;
            }
            this.onEvent(2105, el);
            return;
        }

        // Types 2 and 19 treat a zero or negative code as close: the top element is popped and
        // onEvent is not called.
        switch (depth) {
            case 2:
            case 19:
                if (el == null) {
                    return;
                }
                if (isNav && el.actionId <= 0) {
                    this.screen.popElement();
                    return;
                }
                if (!isNav && el.actionArg <= 0) {
                    this.screen.popElement();
                    return;
                }
                if (isNav) {
                    this.onEvent(el.actionId, el);
                    return;
                }
                this.onEvent(el.actionArg, el);
                return;
            case 3:
                // For a choice list, this input is the fire key (18) with the default raw key, so
                // the list fires its focused row.
                if (el instanceof ChoiceList) {
                    el.handleKey(18, Codec.confirmKey);
                    return;
                }

                // Element 7099 is read as a DialogPanel, and its selected row indexes the values
                // array. With values {1009, 0}, row 0 sends 1009 and row 1 sends 0.
                if (el.screenId == 7099) {
                    int sel = el.getSelectedIndex();
                    this.onEvent(((DialogPanel) el).values[sel], el);
                    return;
                }

                // Element 2105 gets the key from Codec.keypadKeys one past its selected index (row
                // 0 uses entry 1) and handles it itself, so nothing reaches onEvent.
                if (el.screenId == 2105) {
                    el.handleKey(-1, Codec.keypadKeys[el.getSelectedIndex() + 1]);
                    return;
                }

                if (isNav) {
                    this.onEvent(el.actionId, el);
                    return;
                }
                this.onEvent(el.actionArg, el);
                return;
        }

        // Any other input type forwards the code without the close-on-nonpositive check, so a code
        // of 0 reaches onEvent; GameHandler pops on 0 as well.
        if (el != null) {
            if (isNav) {
                this.onEvent(el.actionId, el);
                return;
            }
            this.onEvent(el.actionArg, el);
        }

    }

    /**
     * Application callback for element events.
     * Subclasses override to handle commands.
     *
     * @param key command code
     * @param el  the triggering element
     */
    public void onEvent(int key, BaseScreen el) {
    }

    public UiBase() {
    }

    // ── command renderer ──

    /**
     * Draws a list of layout commands (lines, boxes, text, images and nested frames).
     *
     * @param g        graphics context
     * @param cmds     command array; null entries are skipped
     * @param x        origin x
     * @param y        origin y
     * @param w        available width
     * @param h        available height
     * @param op       not used
     * @param element  not used
     * @param clamp    not used
     */
    public static void drawCommands(Graphics g, short[][] cmds, short x, short y, short w, short h,
                                    int op, NullPanel element, boolean clamp) {
        // availW and availH keep the size given at entry, and every resolveCoord call plus the
        // text and anchor maths read them. So when box commands later assign w and h, the sizing
        // of the commands that follow does not change.
        short availW = w;
        short availH = h;
        int e;
        if (cmds == null) { return; }
        e = cmds.length;
        boolean doClamp = true;
        int i = 0;
        NullPanel element2 = null;
        if (cmds != null) {
            for (int pi = i; pi < e; ++pi) {
                final short[] cmd;
                if ((cmd = cmds[pi]) != null) {
                    // The origin is reset to x, y for each command, so a position change made by
                    // one command (opcodes 11 and 15 to 18) never carries into the next.
                    short ex = x;
                    short ey = y;
                    NullPanel curElement = element2;
                    // ele is the op value 1 used for the far-end values of lines, fills and
                    // panels. With op 1, a value of 0 resolves to base + 1 and -1 resolves to
                    // base.
                    int ele = 1;
                    boolean curClamp = doClamp;
                    int calLeft;
                    int calTop;
                    int calWidth;
                    int calHeight;
                    if (curElement != null) {
                        calLeft = curElement.posX;
                        calTop = curElement.posY;
                        calWidth = curElement.width;
                        calHeight = curElement.height;
                        // keep the element's area inside the screen
                        if (calLeft + calWidth > GameCanvas.layoutWidth && (calWidth = GameCanvas.layoutWidth - calLeft) < 0) {
                            // Example on a 240-wide layout: posX 200 with width 100 trims the
                            // width to 40, while posX 250 gives -10, which becomes 0.
                            calWidth = 0;
                        }
                        if (calTop + calHeight > GameCanvas.layoutHeight && (calHeight = GameCanvas.layoutHeight - calTop) < 0) {
                            calHeight = 0;
                        }
                    } else {
                        // Without an element, the reference region is the whole layout, and the
                        // ±1000 centre codes below are measured from its middle.
                        calLeft = 0;
                        calTop = 0;
                        calWidth = GameCanvas.layoutWidth;
                        calHeight = GameCanvas.layoutHeight;
                    }

                    // cmd[0] is the opcode and the other slots are read per opcode; an opcode not
                    // listed draws nothing.
                    switch (cmd[0]) {
                        case 0:
                            // For a line, all four end values are resolved with op 1 and then
                            // offset by the origin.
                            Draw.drawLine(g, resolveCoord(availW, cmd[1], ele) + ex, resolveCoord(availH, cmd[2], ele) + ey, resolveCoord(availW, cmd[3], ele) + ex, resolveCoord(availH, cmd[4], ele) + ey, Palette.toColor(cmd[5], cmd[6]));
                            break;
                        case 1:
                            // For opcodes 1, 3, 4 and 19, the position is a plain offset from the
                            // origin and the size is resolved with op 0.
                            Draw.drawRect(g, cmd[1] + ex, cmd[2] + ey, resolveCoord(availW, cmd[3], 0), resolveCoord(availH, cmd[4], 0), Palette.toColor(cmd[5], cmd[6]));
                            break;
                        case 2:
                            // A fill resolves its position with op 0 and its size with op 1, so
                            // availW 100 with cmd[3] -1 gives a width of 100.
                            Draw.fillRect(g, resolveCoord(availW, cmd[1], 0) + ex, resolveCoord(availH, cmd[2], 0) + ey, resolveCoord(availW, cmd[3], ele), resolveCoord(availH, cmd[4], ele), Palette.toColor(cmd[5], cmd[6]));
                            break;
                        case 3:
                        case 19:
                            Draw.drawPanel(g, cmd[1] + ex, cmd[2] + ey, resolveCoord(availW, cmd[3], 0), resolveCoord(availH, cmd[4], 0), Palette.toColor(cmd[5], cmd[6]));
                            break;
                        case 4:
                            // The second colour of this fill comes from cmd[7] and cmd[8].
                            Draw.fillRectTwoColor(g, cmd[1] + ex, cmd[2] + ey, resolveCoord(availW, cmd[3], 0), resolveCoord(availH, cmd[4], 0), Palette.toColor(cmd[5], cmd[6]), Palette.toColor(cmd[7], cmd[8]));
                            break;
                        case 5:
                            // Image cmd[1] is drawn at a resolved position, with the reference
                            // region passed as its clip.
                            Draw.drawImageClipped(g, cmd[1], resolveCoord(availW, cmd[2], 0) + ex, resolveCoord(availH, cmd[3], 0) + ey, calLeft, calTop, calWidth, calHeight, 0, curClamp);
                            break;
                        case 6:
                            int dx = cmd[2];

                            int dy = cmd[3];
                            String text;

                            text = GameData.getInfoText(cmd[1]);

                            // More than eight slots switches to centring inside availW by availH:
                            // with availW 200 and text 80 wide, dx is 60. Otherwise cmd[2] and
                            // cmd[3] are raw offsets.
                            if (cmd.length > 8) {
                                // 直接居中：直接用容器中心坐标 - 文本居中偏移
                                dx = (short) ((availW - FontSettings.font.stringWidth(text)) / 2);
                                dy = (short) ((availH - FontSettings.lineHeight) / 2);
                            }

                            // A negative limit is taken from the full size, so availW 200 with
                            // cmd[4] -20 gives 180.
                            int goalW = cmd[4] < 0 ? availW + cmd[4] : cmd[4];
                            int goalH = cmd[5] < 0 ? availH + cmd[5] : cmd[5];
                            Draw.drawString(g, text, ex + (short) dx, ey + (short) dy, goalW, goalH, Palette.toColor(cmd[6], cmd[7]));
                            break;
                        case 8:
                            // cmd[4] anchors the offset to the right edge (0), the bottom (1) or
                            // both (2) of the available area, and any other value draws nothing.
                            // An entry without a fifth slot uses plain offsets.
                            if (cmd.length > 4) {
                                if (cmd[4] == 0) {
                                    Draw.drawImage(g, (CachedImage) null, cmd[2] + availW + ex, cmd[3] + ey);

                                } else if (cmd[4] == 1) {
                                    Draw.drawImage(g, (CachedImage) null, cmd[2] + ex, cmd[3] + availH + ey);

                                } else if (cmd[4] == 2) {

                                    Draw.drawImage(g, (CachedImage) null, cmd[2] + availW + ex, cmd[3] + availH + ey);

                                }
                            } else {
                                Draw.drawImage(g, (CachedImage) null, cmd[2] + ex, cmd[3] + ey);
                            }
                            break;
                        case 9:
                            // Four fills shifted 4, 3, 2 and 1 pixels down and right are painted
                            // first. The command's own fill then covers all but their trailing
                            // edges, which leaves a stepped border below and to the right.
                            Draw.fillRect(g, cmd[1] + ex + 4, cmd[2] + ey + 4, cmd[3], cmd[4], 15395562);
                            Draw.fillRect(g, cmd[1] + ex + 3, cmd[2] + ey + 3, cmd[3], cmd[4], 13816530);
                            Draw.fillRect(g, cmd[1] + ex + 2, cmd[2] + ey + 2, cmd[3], cmd[4], 11645361);
                            Draw.fillRect(g, cmd[1] + ex + 1, cmd[2] + ey + 1, cmd[3], cmd[4], 8618883);
                            Draw.fillRect(g, cmd[1] + ex, cmd[2] + ey, cmd[3], cmd[4], Palette.toColor(cmd[5], cmd[6]));
                            break;
                        case 11:

                            int DX = cmd[2];
                            int DY = cmd[3];
                            int putDirection = 0;
                            // A negative offset counts back from the layout's right or bottom edge
                            // and adds 1 or 2 to putDirection, so a value of 3 means both edges.
                            if (DX < 0) {
                                DX = GameCanvas.layoutWidth + DX;
                                ++putDirection;
                            }

                            if (DY < 0) {
                                DY = GameCanvas.layoutHeight + DY;
                                putDirection += 2;
                            }

                            // The centre codes are checked after the edge pass and override it:
                            // the value becomes an absolute position from the middle of the
                            // reference region, and putDirection resets to 0. On the full 240-wide
                            // layout, 1010 gives 130, -1010 gives 110 and 1000 gives 120.
                            if (cmd[2] <= -1000) {
                                DX = 0;
                                ex = (short) (calLeft + (calWidth >> 1) - Math.abs(cmd[2] + 1000));
                                putDirection = 0;
                            } else if (cmd[2] >= 1000) {
                                DX = 0;
                                ex = (short) (calLeft + (calWidth >> 1) + (cmd[2] - 1000));
                                putDirection = 0;
                            }

                            if (cmd[3] <= -1000) {
                                DY = 0;
                                ey = (short) (calTop + (calHeight >> 1) - Math.abs(cmd[3] + 1000));
                                putDirection = 0;
                            } else if (cmd[3] >= 1000) {
                                DY = 0;
                                ey = (short) (calTop + (calHeight >> 1) + (cmd[3] - 1000));
                                putDirection = 0;
                            }
                            // putDirection, from 0 to 3, is handed on with the position, and the
                            // reference region is used as the clip.
                            Draw.drawImageClipped(g, cmd[1], DX + ex, DY + ey,
                                    calLeft, calTop, calWidth, calHeight, putDirection, curClamp);

                            break;
                        case 12:
                            int drawW = 0;


                            int drawH = 0;
                            // This opcode uses the same centre codes as opcode 11, and otherwise a
                            // resolved offset. Despite their names, drawW and drawH hold the x and
                            // y.
                            if (cmd[2] <= -1000) {
                                drawW = (short) (calLeft + (calWidth >> 1) - Math.abs(cmd[2] + 1000));
                            } else {
                                if (cmd[2] >= 1000) {
                                    drawW = (short) (calLeft + (calWidth >> 1) + (cmd[2] - 1000));
                                } else {
                                    drawW = resolveCoord(availW, cmd[2], 0) + ex;

                                }
                            }

                            if (cmd[3] <= -1000) {
                                drawH = (short) (calTop + (calHeight >> 1) - Math.abs(cmd[3] + 1000));
                            } else if (cmd[3] >= 1000) {
                                drawH = (short) (calTop + (calHeight >> 1) + (cmd[3] - 1000));
                            } else {
                                drawH = resolveCoord(availH, cmd[3], 0) + ey;
                            }

                            int mw = resolveCoord(availW, cmd[4], 0);
                            int mh = resolveCoord(availH, cmd[5], 0);
                            // The position also serves as the clip origin, with mw by mh as the
                            // clip size.
                            Draw.drawImageClipped(g, cmd[1], drawW, drawH, drawW, drawH, mw, mh, 0, curClamp);
                            break;
                        case 13:
                        case 14:
                            // Opcodes 13 and 14 resolve a position and a size the same way, but
                            // store only the size, in w and h; nothing is drawn.
                            if (cmd[3] <= -1000) {
                                drawW = (short) (calLeft + (calWidth >> 1) - Math.abs(cmd[3] + 1000));
                            } else if (cmd[3] >= 1000) {
                                drawW = (short) (calLeft + (calWidth >> 1) + (cmd[3] - 1000));
                            } else {
                                drawW = resolveCoord(availW, cmd[3], 0) + ex;
                            }

                            if (cmd[4] <= -1000) {
                                drawH = (short) (calTop + (calHeight >> 1) - Math.abs(cmd[4] + 1000));
                            } else if (cmd[4] >= 1000) {
                                drawH = (short) (calTop + (calHeight >> 1) + (cmd[4] - 1000));
                            } else {
                                drawH = resolveCoord(availH, cmd[4], 0) + ey;
                            }

                            mw = resolveCoord(availW, cmd[5], 0);
                            mh = resolveCoord(availH, cmd[6], 0);
                            w = (short) mw;
                            h = (short) mh;
                            break;
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            // A box command places its frame by centre code or by offset from the
                            // origin. It then draws another table inside it at op 0 with no
                            // element: 704 for 15, 703 for 16, 705 for 17 and 709 for 18.
                            if (cmd[1] <= -1000) {
                                ex = (short) (calLeft + (calWidth >> 1) - Math.abs(cmd[1] + 1000));
                            } else if (cmd[1] >= 1000) {
                                ex = (short) (calLeft + (calWidth >> 1) + (cmd[1] - 1000));
                            } else {
                                ex = (short) (cmd[1] + ex);
                            }

                            if (cmd[2] <= -1000) {
                                ey = (short) (calTop + (calHeight >> 1) - Math.abs(cmd[2] + 1000));
                            } else if (cmd[2] >= 1000) {
                                ey = (short) (calTop + (calHeight >> 1) + (cmd[2] - 1000));
                            } else {
                                ey = (short) (cmd[2] + ey);
                            }

                            // Only opcode 16 resolves its width with op 1.
                            if (cmd[0] == 16) {
                                w = resolveCoord(availW, cmd[3], 1);
                            } else {
                                w = resolveCoord(availW, cmd[3], 0);
                            }

                            h = resolveCoord(availH, cmd[4], 0);
                            if (cmd[0] == 15) {
                                drawCommands(g, GameData.getBgTable(704), ex, ey, (short) w, (short) h, 0, null, true);

                                // With pointer input and an element whose actionArg is 0 and
                                // actionId is -1, a 31 by 16 region of sprite 28 is drawn flush
                                // with the box's top-right corner, and its x is saved in iconX.
                                // Any other element gets iconX 0.
                                if (GameCanvas.pointerEvents && curElement != null && curElement.actionArg == 0 && curElement.actionId == -1) {
                                    CachedImage close = GameData.loadSprite((short) 28);
                                    curElement.iconX = (short) (ex + w - 31);
                                    if (close != null) {
                                        Draw.drawImageRegion(g, close, ex + w - 31, ey, 0, 0, 31, 16, (byte) 0);
                                    }
                                } else if (curElement != null) {
                                    curElement.iconX = 0;

                                }
                            } else if (cmd[0] == 16) {
                                drawCommands(g, GameData.getBgTable(703), ex, ey, (short) w, (short) h, 0, null, true);
                            } else if (cmd[0] == 17) {
                                drawCommands(g, GameData.getBgTable(705), ex, ey, (short) w, (short) h, 0, null, true);
                            } else if (cmd[0] == 18) {
                                drawCommands(g, GameData.getBgTable(709), ex, ey, (short) w, (short) h, 0, null, true);
                            }
                            break;
                        case 20:
                            // Opcodes 20 and 21 are panels placed and sized the same way as fill
                            // opcode 2.
                            Draw.drawPanel(g, resolveCoord(availW, cmd[1], 0) + ex, resolveCoord(availH, cmd[2], 0) + ey, resolveCoord(availW, cmd[3], ele), resolveCoord(availH, cmd[4], ele), Palette.toColor(cmd[5], cmd[6]));
                            break;
                        case 21:
                            Draw.drawPanel(g, resolveCoord(availW, cmd[1], 0) + ex, resolveCoord(availH, cmd[2], 0) + ey, resolveCoord(availW, cmd[3], ele), resolveCoord(availH, cmd[4], ele), Palette.toColor(cmd[5], cmd[6]));

                    }
                }
            }

        }
    }

    /**
     * Converts a packed command coordinate to a pixel offset.
     * <ul>
     *   <li>value &gt; 10000: a fraction of {@code base}; the two digits of {@code value / 1000}
     *       give divisor and multiplier, {@code value % 1000} is added</li>
     *   <li>value &gt; 1000: offset from the middle of {@code base}, plus {@code op}</li>
     *   <li>value above the threshold (-1, or 0 when {@code op > 0}): the value minus {@code op}</li>
     *   <li>value &lt; -1000: offset from the middle of {@code base}, plus {@code op}</li>
     *   <li>otherwise: offset back from {@code base}, plus {@code op}</li>
     * </ul>
     *
     * @param base  the full dimension ({@code w} or {@code h})
     * @param value the encoded command value
     * @param op    adjustment applied to the result; when positive, zero is measured from {@code base}
     * @return offset in pixels
     */
    public static short resolveCoord(final short base, final short value, final int op) {
        // An op above 0 moves zero from the from-the-start side to the from-base side, so with op
        // 1 a value of 0 resolves to base + 1.
        int threshold = -1;
        if (op > 0) { threshold = 0; }

        // Because value is a short, value / 1000 lies between 10 and 32. So the divisor is 1, 2 or
        // 3 and never zero, and op is not applied here. Example: base 90 with value 31005 gives 90
        // / 3 * 1 + 5 = 35.
        if (value > 10000) {
            int realValue = value / 1000;
            int percent = realValue / 10;
            return (short) (base / percent * (realValue % 10) + value % 1000);
        } else if (value > threshold) {
            // Example with base 100 and op 0: 1020 gives 70 and 20 gives 20, while with op 1, 20
            // gives 19. 1000 itself is not above 1000, so it resolves to 1000 - op.
            return value > 1000 ? (short) (base / 2 + (value - 1000) + op) : (short) (value - op);
        } else {
            // Example with base 100 and op 0: -1020 gives 30 and -10 gives 90, while with op 1, -1
            // gives 100. -1000 is not below -1000, so it counts back from base.
            return value < -1000 ? (short) (base / 2 + (value + 1000) + op) : (short) (base + value + op);
        }
    }
}

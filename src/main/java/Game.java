/*
 * Runs the game as a MIDlet whose own thread drives a frame loop of about 50 ms. Each frame copies
 * key input from the canvas, dispatches on state (0 runs the stage machine in updateState, 11 the
 * timed intro, 22 an open menu or text dialog), then asks the canvas to redraw. updateState walks
 * through splash, main menu, level choice, character choice, loading and play, and updatePlay
 * advances actors, bullets, timed map tiles and the map-edge exits listed in the three exit
 * tables. Menus are built by openScreen into parallel item arrays, moved through by handleMenuKey,
 * acted on by handleCommand and drawn by paintDialog. Texts are parsed once from a resource, and
 * music, vibration and progress persist as three bytes in a record store.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game extends MIDlet implements Runnable
{
    /**
     * Canvas that every part of the game calls into for drawing, sound, maps, scripts and raw key
     * state.
     */
    public GameCanvas view;
    /**
     * Once set, the run loop leaves, stops sound, saves settings and destroys the MIDlet.
     */
    public boolean destroyed = false;
    public boolean paused = false;
    /**
     * Start time of the current frame, used to size the sleep that pads each frame to 50 ms.
     */
    public long frameStartTime;
    public int sleepTime;
    public String parsedTable[][];
    /**
     * Input for this frame, copied from the canvas in updateInputs; a fresh press is found by
     * comparing a cur value with its prev value.
     */
    public int curKey;
    public int curDx;
    public int curDy;
    public int curAction;
    public int curMisc;
    /**
     * The same values from the previous frame, so a held key is not seen as a new press.
     */
    public int prevKey;
    public int prevDx;
    public int prevDy;
    public int prevAction;
    public boolean cheatsOn = false;
    /**
     * Position reached in secretSequence; reset to 0 by any key that does not match.
     */
    public int secretIndex;
    public int cheatIndex;
    /**
     * Number-key sequence ending in the -6 marker; finishing it flips cheatsOn, which lengthens
     * the level list and lets key 12 skip a level.
     */
    public static final int cheatSequence[] = new int[] { 10, 6, 6, 6, 9, 6, 6, -6 };
    /**
     * Main loop dispatch value: 0 runs updateState, 11 runs waitIntro, 22 runs tickTransition for
     * an open dialog.
     */
    public int state = 0;
    public boolean musicOn = true;
    public boolean vibrationOn = true;
    /**
     * Highest level reached, saved as the third byte of saveData; it limits which levels the level
     * list offers.
     */
    public int progress;
    /**
     * Text table from parseTexts, indexed by group and then entry.
     */
    public String gameTexts[][];
    public int introStep = 0;
    public long introTime;
    public boolean finished;
    public Image splash;
    public boolean dialogVisible = false;
    public boolean dialogDirty = false;
    /**
     * 3 shows a menu that cycles one item at a time, 4 shows lines page by page.
     */
    public int dialogMode;
    public int menuIndex;
    /**
     * Action code of the item last chosen, passed on to handleCommand.
     */
    public int selectedAction;
    public int dialogY;
    public int dialogWidth;
    public int dialogHeight;
    /**
     * First item shown on the current page in paged mode, with visibleLines the number that fit.
     */
    public int firstLine;
    public int visibleLines;
    public Font dialogFont;
    /**
     * Parallel to dialogItemData: each item holds one or more alternate labels that pressing
     * cycles through.
     */
    public String dialogItems[][];
    /**
     * Per item {unused tag, action code, index of the label shown, widest label width with a
     * minimum of 8, font height}.
     */
    public int dialogItemData[][];
    /**
     * When set, leaving the paged dialog ends it with action 1 instead of returning to
     * previousScreen.
     */
    public boolean lastItem;
    public boolean playing = false;
    public boolean initial = true;
    /**
     * Counts respawns at a saved return point.
     */
    public int gameCounter;
    /**
     * Current step of the updateState machine.
     */
    public int stage = 0;
    /**
     * Entry of text group 15 shown before some levels, or -1 for none.
     */
    public int levelIndex;
    public boolean ready;
    public int cursor;
    public boolean redraw;
    /**
     * Three bytes: music on, vibration on, progress.
     */
    public byte saveData[];
    public int textOffset;
    public int screenId;
    /**
     * Screen that back actions return to; openScreen sets it to the screen being replaced.
     */
    public int previousScreen;
    public Font font;
    public boolean forceRedraw;
    public boolean refresh;
    /**
     * Set during play to end the level loop: 1 goes to the next level, 2 restores the saved return
     * point or restarts, 3 frees level data and shows the end text.
     */
    public int nextAction;
    /**
     * Counts play frames; reset when the character screen refreshes. The back key opens the pause
     * menu only after 10 of them.
     */
    public int idleTicks;
    public boolean active = false;
    public boolean sceneReady;
    /**
     * Index of the playable character into the canvas's per-character arrays.
     */
    public int selectedSlot = 0;
    public String slotLabels[] = new String[3];
    public String currentLines[];
    /**
     * Number-key sequence ending in the -6 marker; finishing it opens screen 6.
     */
    public static final int secretSequence[] = new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 1, 9, -6 };
    public boolean spareFlag;
    public boolean awaitingKey;
    public Hero player;
    public Actor actors[];
    public static int levelNo;
    public int textChecksum = 0;
    /**
     * Set by the exit loop in updatePlay on the frame the player leaves a map; saveReturnPoint
     * records only then.
     */
    public boolean exitTaken;
    /**
     * Exits used when levelNo is 3, indexed by view.level - 1; each map has a list of exits and an
     * empty list means the map has none.
     */
    public static final int moriaExits[][][] = {
        {
            { 2, 2, 18 }
        }, {
            { 5, 1, 6 }, { 4, 3, 7 }, { 3, 4, 8 }
        }, {
            { 5, 2, 13 }, { 1, 6, 4 }
        }, {
            { 5, 2, 4 }, { 0, 5, 3 }
        }, {
            { 1, 4, 6 }, { 2, 15, 4 }
        }, {
            { 0, 3, 4 }, { 2, 7, 8 }
        }, {
            { 5, 6, 8 }, { 1, 8, 4 }
        }, {
            { 0, 7, 4 }, { 2, 11, 8 }, { 5, 9, 9 }
        }, {
            { 2, 8, 18 }, { 5, 10, 5 }
        }, {
            { 3, 9, 9 }, { 4, 13, 8 }
        }, {
            { 5, 8, 13 }, { 2, 12, 8 }
        }, {
            { 5, 11, 8 }, { 2, 17, 4 }
        }, {
            { 5, 10, 29 }, { 1, 18, 2 }, { 2, 14, 4 }
        }, {
            { 6, 13, 6 }, { 7, 18, 7 }, { 2, 17, 4 }
        }, {
            { 2, 16, 17 }, { 5, 5, 8 }
        }, {
            { 5, 15, 17 }, { 2, 17, 4 }
        }, new int[0][], {
            { 0, 13, 10 }, { 2, 14, 18 }
        }
    };
    /**
     * Exits used for every level other than 3 and 5, in the same layout as moriaExits.
     */
    public static final int helmExits[][][] = {
        {
            { 2, 2, 19 }
        }, {
            { 1, 8, 4 }, { 2, 3, 9 }
        }, {
            { 4, 4, 19 }
        }, {
            { 5, 3, 9 }, { 2, 5, 7 }
        }, {
            { 0, 12, 6 }, { 5, 4, 4 }, { 1, 6, 11 }, { 2, 7, 9 }
        }, {
            { 0, 5, 11 }, { 2, 9, 9 }
        }, {
            { 5, 5, 7 }, { 1, 8, 4 }, { 2, 11, 19 }
        }, {
            { 0, 7, 4 }, { 1, 9, 14 }
        }, {
            { 0, 8, 4 }, { 1, 10, 17 }, { 5, 6, 18 }
        }, {
            { 0, 9, 18 }
        }, {
            { 0, 17, 6 }, { 2, 18, 5 }, { 1, 8, 4 }
        }, {
            { 1, 5, 6 }, { 2, 13, 4 }
        }, {
            { 5, 12, 4 }, { 0, 14, 7 }
        }, {
            { 1, 13, 27 }, { 5, 15, 9 }, { 2, 16, 8 }
        }, {
            { 2, 14, 3 }
        }, {
            { 5, 14, 8 }, { 1, 17, 7 }
        }, {
            { 0, 16, 16 }, { 1, 11, 16 }
        }, new int[0][]
    };
    /**
     * Exits used when levelNo is 5.
     */
    public static final int marshExits[][][] = {
        {
            { 2, 2, 9 }
        }, {
            { 2, 3, 9 }
        }, new int[0][]
    };
    /**
     * Two bullet slots reused in turn by fireBullet; a slot is live while its life is above 0.
     */
    public Actor bullets[] = new Actor[2];
    /**
     * A single effect slot, so each spawnEffect call reuses it.
     */
    public Effect effects[] = new Effect[1];
    public int bulletIndex;
    public int effectIndex;
    /**
     * Return point recorded by saveReturnPoint: map number, position and air state; savedMap 0
     * means none.
     */
    public int savedMap;
    public int savedX;
    public int savedY;
    public int savedAirState;
    public boolean highlight;
    public boolean alarmRaised;

    /**
     * Builds and shows the canvas, then starts the thread that runs run(); the gc calls free
     * memory around the canvas allocation.
     */
    public Game()
    {
        System.gc();
        view = new GameCanvas(this);
        System.gc();
        Display.getDisplay(this).setCurrent(view);
        (new Thread(this)).start();
    }

    /**
     * Called again after a pause, so it shows the canvas again and lets the frame loop resume.
     */
    public final void startApp()
    {
        Display.getDisplay(this).setCurrent(view);
        paused = false;
    }

    /**
     * The run loop skips frame work while paused.
     */
    public final void pauseApp()
    {
        paused = true;
    }

    /**
     * Saves before setting destroyed so the settings are stored even if the loop is in the middle
     * of a frame.
     */
    public final void destroyApp(boolean unconditional)
    {
        saveSettings();
        destroyed = true;
        notifyDestroyed();
    }

    /**
     * Loads the texts, sets up the canvas and reads the settings before the first frame; initial
     * is cleared once that is done.
     */
    public final void run()
    {
        System.gc();
        gameTexts = parseTexts(readResource("/Textos.txt"));
        System.gc();
        view.initialize();
        System.gc();
        loadSettings();
        initial = false;
        do
        {
            if(destroyed)
                break;
            // Frame work happens only while not paused.
            if(!paused)
            {
                frameStartTime = System.currentTimeMillis();
                // Input has to be copied before the state handlers run, since they all test the
                // cur and prev values for edges.
                updateInputs();
                view.restartMusic();
                try
                {
                    switch(state)
                    {
                    case 0: // '\0'
                        updateState();
                        break;

                    case 11: // '\013'
                        if(waitIntro())
                            state = 0;
                        break;

                    case 22: // '\026'
                        if(tickTransition())
                            state = 0;
                        break;

                    default:
                        break;
                    }
                    // Redraw runs every frame, whichever state is active.
                    view.redraw();
                }
                catch(Exception exception)
                {
                    // An exception is printed and the loop carries on, so one failing frame does
                    // not stop the game.
                    System.out.println("*ExLog*");
                    exception.printStackTrace();
                }
                // Pads the frame to 50 ms: a 30 ms frame sleeps 20 ms, and a 70 ms frame still
                // sleeps 1 ms.
                sleepTime = 50 - (int)(System.currentTimeMillis() - frameStartTime);
                if(sleepTime < 1)
                    sleepTime = 1;
                try
                {
                    Thread.sleep(sleepTime);
                }
                catch(Exception exception1) { }
            }
        } while(true);
        view.stopSound();
        saveSettings();
        destroyApp(true);
    }

    /**
     * Strict comparisons, so rectangles that only touch do not overlap: x1 = 0, w1 = 10 and x2 =
     * 10 gives 10 < 10, false.
     */
    public final boolean rectOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if(x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1)
            return true;
        else
            return false;
    }

    /**
     * Returns the whole resource as bytes, or null when it is missing or a read fails.
     */
    public final byte[] readResource(String s)
    {
        System.gc();
        InputStream inputstream = getClass().getResourceAsStream(s);
        InputStream input = null;
        byte buffer[] = new byte[1024];
        byte data[];
        try
        {
            // First pass only measures the resource, second pass reads it
            int size = 0;
            int read;
            // Each read returns the count it got; the sizes are added until read returns 0 or
            // less.
            for(; (read = inputstream.read(buffer, 0, buffer.length)) > 0; size += read);
            inputstream.close();
            System.gc();
            data = new byte[size];
            input = getClass().getResourceAsStream(s);
            // A read may return fewer bytes than asked, so reading repeats at the new offset until
            // the array is full.
            for(int offset = input.read(data, 0, data.length); offset < data.length; offset += input.read(data, offset, data.length - offset));
            input.close();
        }
        catch(Exception exception)
        {
            data = null;
            try
            {
                inputstream.close();
                input.close();
            }
            catch(Exception exception1) { }
        }
        return data;
    }

    // Entries inside braces form one group whose header slot holds the negated entry count;
    // a token ends at a control character, '|' or '}', and an extra line break in a group adds a blank entry.
    public final String[][] parseTexts(byte data[])
    {
        // offsets holds start and end pairs of character positions, with a reserved header slot
        // before each group, so the texts are limited to what fits in 1024 shorts.
        int pos = 0;
        int groupStart = 0;
        short offsets[] = new short[1024];
        boolean inToken = false;
        boolean inGroup = false;
        boolean skipNewline = true;
        int count = 0;
        String text = new String(data);
        textOffset = 0;
        for(int i = 0; i < text.length(); i++)
        {
            // Each char is masked to 0 to 255, so the rules below apply to single byte values.
            int c = text.charAt(i) & 0xff;
            if(inToken)
            {
                // A closing brace ends both the token and the group.
                if(c == 125)
                    inGroup = false;
                if(c < 32 || c == 124 || c == 125)
                {
                    // Stores the end of the token in the slot after its start.
                    offsets[pos + 1] = (short)i;
                    pos += 2;
                    inToken = false;
                }
            } else
            if(c == 125)
                inGroup = false;
            else
            if(c == 123)
            {
                // Reserves a header slot for the group; each entry then lowers it by one, so a
                // group of two entries ends with header -2.
                groupStart = pos;
                pos++;
                inGroup = true;
                count++;
                skipNewline = true;
            } else
            if(inGroup && c == 10)
            {
                // One line break after a token or an opening brace is skipped, so one empty line
                // between entries adds nothing and two empty lines add one blank entry.
                if(skipNewline)
                    skipNewline = false;
                else
                {
                    pos++;
                    // A blank entry is a pair whose end is -1, with an unset start slot before it.
                    offsets[pos++] = -1;
                    offsets[groupStart]--;
                }
            } else
            if(c >= 32)
            {
                // A token outside braces counts as its own row; inside braces it adds to the
                // group. For example, A, then a brace group holding B and C on their own lines,
                // gives rows {A} and {B, C}.
                inToken = true;
                offsets[pos] = (short)i;
                if(!inGroup)
                    count++;
                else
                    offsets[groupStart]--;
                skipNewline = true;
            }
        }

        // Second pass turns the offset pairs into strings, one row per counted group or lone
        // token.
        parsedTable = new String[count][];
        int index = textOffset;
        for(int row = 0; row < count; row++)
        {
            short header = offsets[index];
            int entries;
            // A negative header marks a group with that many entries; a lone token has no header
            // and gives one entry.
            if(header < 0)
            {
                entries = header * -1;
                index++;
            } else
            {
                entries = 1;
            }
            parsedTable[row] = new String[entries];
            for(int col = 0; col < entries; col++)
            {
                short start = offsets[index++];
                short end = offsets[index++];
                // Blank entries become the literal " ", which handleMenuKey matches by identity
                // when it skips blank lines.
                parsedTable[row][col] = end < 0 ? " " : text.substring(start, end);
                if(col == 16 && row == 12)
                    textOffset = offsets[index - 2];
                if(row == 12)
                    currentLines = parsedTable[row];
            }

        }

        return parsedTable;
    }

    /**
     * Copies this frame's keys from the canvas and shifts the last frame's into the prev fields,
     * then moves the two key sequences forward.
     */
    public final void updateInputs()
    {
        prevKey = curKey;
        prevDx = curDx;
        prevDy = curDy;
        prevAction = curAction;
        curKey = view.actionKey;
        curDx = view.keyDx;
        curDy = view.keyDy;
        curAction = view.keyNumber;
        curMisc = view.keyCode;
        // A finished secretSequence is detected on the next poll, after the last matching key raised
        // secretIndex onto the -6 end marker.
        if(secretSequence[secretIndex] == -6)
        {
            secretIndex = 0;
            openScreen(6);
        }
        // A finished cheatSequence is also found on the next poll; completing it again turns
        // cheats off.
        if(cheatSequence[cheatIndex] == -6)
        {
            cheatIndex = 0;
            cheatsOn = !cheatsOn;
        }
        // Sequences move forward only on a fresh number-key press, not while a key is held.
        if(curAction != 0 && prevAction == 0)
        {
            if(state == 22)
            {
                // cheatSequence only advances while a menu or dialog is shown (state 22); any other
                // key press starts it over.
                if(cheatSequence[cheatIndex] == curAction)
                    cheatIndex++;
                else
                    cheatIndex = 0;
            }
            // secretSequence is followed in every state.
            if(secretSequence[secretIndex] == curAction)
                secretIndex++;
            else
                secretIndex = 0;
        }
    }

    /**
     * Shows the intro in 2-second steps and returns true once the last step has been shown for 2
     * seconds.
     */
    public final boolean waitIntro()
    {
        if(System.currentTimeMillis() - introTime < 2000L)
            return false;
        // After the image step introStep is 1, so the next call 2 seconds later hands control back
        // to the stage machine.
        if(introStep == 1)
        {
            return true;
        } else
        {
            // Clears to white and sets an image that the canvas draws centred.
            view.clearScreen(0xffffff);
            view.centerImage = view.loadImage("/jamdat.png");
            introStep++;
            introTime = System.currentTimeMillis();
            return false;
        }
    }

    /**
     * Per-frame handler while a dialog is open; returns true once handleCommand or the back key
     * has set finished.
     */
    public final boolean tickTransition()
    {
        // A fresh back key closes paged text in mode 2 or 4 through the back command; on the level
        // list it sends the game back to the main menu.
        if(curKey == -1 && curKey != prevKey)
        {
            if(dialogMode == 2 || dialogMode == 4)
                handleCommand(-2);
            if(screenId == 20)
            {
                stage = 12;
                finished = true;
            }
        } else
        {
            int direction = 0;
            // Vertical change wins over horizontal, so moving both ways in one frame reads only
            // the vertical part.
            if(curDy != prevDy)
                direction = curDy;
            else
            if(curDx != prevDx)
                direction = curDx;
            boolean pressed = false;
            // A press counts only on the frame the key changes to a positive value.
            if(curKey != prevKey)
                pressed = curKey > 0;
            if(handleMenuKey(direction, pressed))
                handleCommand(selectedAction);
        }
        if(finished)
            return true;
        else
            return false;
    }

    /**
     * Hides the dialog and drops its items; the next addItem call then starts a new list.
     */
    public final void resetDialog()
    {
        dialogVisible = false;
        dialogDirty = false;
        dialogItems = null;
        dialogItemData = null;
        menuIndex = 0;
    }

    /**
     * Text that fits dialogWidth becomes one item; otherwise each wrapped line becomes its own
     * item, all with action 0.
     */
    public final void addItem(int i, String s)
    {
        if(font.stringWidth(s) <= dialogWidth)
        {
            addItemEntry(i, new String[] {
                s
            }, 0, 0);
            return;
        }
        String lines[] = view.wrapText(s, dialogWidth, font);
        for(int j = 0; j < lines.length; j++)
            addItemEntry(i, new String[] {
                lines[j]
            }, 0, 0);

    }

    /**
     * Screen 3 also keeps the lines in currentLines.
     */
    public final void addLines(int i, String lines[])
    {
        if(screenId == 3)
            currentLines = lines;
        for(int j = 0; j < lines.length; j++)
            addItem(i, lines[j]);

    }

    public final void addItem(int i, String s, int j)
    {
        if(screenId == 3 && j == 16)
        {
            addItem(i, s);
            byte bytes[] = s.getBytes();
            textChecksum = bytes[0] - 67;
            textChecksum += bytes[9] - 114;
        } else
        {
            // Any other call adds one item with action j and its only label shown first.
            addItemEntry(i, new String[] {
                s
            }, j, 0);
        }
    }

    /**
     * Only the first string of the list becomes the item's label.
     */
    public final void addItemList(int i, String lines[], int j)
    {
        addItemEntry(i, new String[] {
            lines[0]
        }, j, 0);
    }

    /**
     * Grows both item arrays by one on every call, copying the old rows; k is the label shown
     * first, so a toggle starts on its saved setting.
     */
    public final void addItemEntry(int i, String lines[], int j, int k)
    {
        int count = dialogItemData == null ? 0 : dialogItemData.length;
        String items[][] = new String[count + 1][];
        int data[][] = new int[count + 1][];
        int index;
        for(index = 0; index < count; index++)
        {
            data[index] = dialogItemData[index];
            items[index] = dialogItems[index];
        }

        // Width never drops below 8 even for empty labels.
        int maxWidth = 8;
        for(int n = 0; n < lines.length; n++)
        {
            int width = font.stringWidth(lines[n]);
            if(maxWidth < width)
                maxWidth = width;
        }

        items[index] = lines;
        data[index] = new int[] {
            i, j, k, maxWidth, font.getHeight()
        };
        dialogItems = items;
        dialogItemData = data;
    }

    /**
     * Opens a menu showing item i.
     */
    public final void showMenu(int i)
    {
        menuIndex = i;
        dialogVisible = true;
        dialogDirty = true;
        dialogMode = 3;
    }

    /**
     * Opens paged text and counts how many items fit the first page.
     */
    public final void showPagedDialog()
    {
        dialogVisible = true;
        dialogDirty = true;
        dialogMode = 4;
        firstLine = 0;
        visibleLines = 0;
        int height = 0;
        // Counts items while their heights added up stay under dialogHeight; with 15-pixel lines
        // and a height of 100, six fit (90) and the seventh (105) does not.
        for(int k = 0; k < dialogItemData.length && (height += dialogItemData[k][4]) < dialogHeight; k++)
            visibleLines++;

    }

    /**
     * Moves the menu or the page for one frame of input; returns true when selectedAction holds a
     * command for handleCommand.
     */
    public final boolean handleMenuKey(int i, boolean pressed)
    {
        if(dialogMode == 3)
        {
            // Up and down wrap around: up on the first item goes to the last, down on the last
            // goes to the first.
            if(i == -1 && menuIndex > 0)
            {
                menuIndex--;
                dialogDirty = true;
                refresh = playing;
            } else
            if(i == 1 && menuIndex < dialogItemData.length - 1)
            {
                menuIndex++;
                dialogDirty = true;
                refresh = playing;
            } else
            if(i == -1 && menuIndex == 0)
            {
                menuIndex = dialogItemData.length - 1;
                dialogDirty = true;
                refresh = playing;
            } else
            if(i == 1 && menuIndex == dialogItemData.length - 1)
            {
                menuIndex = 0;
                dialogDirty = true;
                refresh = playing;
            }
            if(pressed)
            {
                // Pressing shows the item's next label, wrapping, so a two-label toggle goes 0, 1,
                // 0; the command then reads that index.
                if(++dialogItemData[menuIndex][2] == dialogItems[menuIndex].length)
                    dialogItemData[menuIndex][2] = 0;
                selectedAction = dialogItemData[menuIndex][1];
                dialogDirty = true;
                refresh = playing;
                return true;
            }
        } else
        if(pressed)
        {
            // In paged mode a press moves to the next page, skipping blank items at its start.
            firstLine += visibleLines;
            visibleLines = 0;
            int height = 0;
            for(; firstLine < dialogItemData.length && dialogItems[firstLine][0] == " "; firstLine++);
            for(int l = firstLine; l < dialogItemData.length && (height += dialogItemData[l][4]) < dialogHeight; l++)
                visibleLines++;

            // trailing blank lines are not shown on the page
            int last = (firstLine + visibleLines) - 1;
            while(last > firstLine && dialogItems[last][0] == " ")
            {
                last--;
                visibleLines--;
            }

            refresh = playing;
            // Once no items are left, the dialog ends with action 1 if lastItem is set, otherwise
            // with the back action -2.
            if(visibleLines == 0)
            {
                if(lastItem)
                    selectedAction = 1;
                else
                    selectedAction = -2;
                lastItem = false;
                return true;
            }
            dialogDirty = true;
            return false;
        }
        return false;
    }

    /**
     * Repaints the dialog only when dialogDirty is set, and never once the dialog is finished; in
     * state 22 it also draws a small sprite in the bottom right corner.
     */
    public final void paintDialog(Graphics g)
    {
        if(state == 22)
            view.drawSprite(view.miscImage, view.screenWidth - 16, view.screenHeight - 8, 5, view.miscFrames, 2);
        if(finished)
            dialogDirty = false;
        if(dialogVisible && dialogDirty && !finished)
        {
            dialogDirty = false;
            g.setColor(0);
            // With a splash image set, the whole screen is blacked out and the image drawn centred
            // behind the dialog.
            if(splash != null)
            {
                g.setClip(0, 0, view.screenWidth, view.screenHeight);
                g.fillRect(0, 0, view.screenWidth, view.screenHeight);
                view.drawCentered(splash);
            }
            g.setClip(0, 0, view.screenWidth, view.screenHeight);
            g.fillRect(0, dialogY, view.screenWidth, dialogHeight);
            // Draws stepped bars above and below the dialog, moving out from the centre; each step
            // lowers green by k. With a 176-pixel screen, segments are 16 wide and k runs 0, 16,
            // up to 80.
            int i = view.screenWidth / 11;
            for(int k = 0; k <= view.screenWidth / 2; k += i)
            {
                g.setColor(0xffff00 - k * 256);
                g.fillRect(view.screenWidth / 2 - k - i, dialogY - 3, i, 4);
                g.fillRect(view.screenWidth / 2 + k, dialogY - 3, i, 4);
                g.fillRect(view.screenWidth / 2 - k - i, (dialogY + dialogHeight) - 1, i, 4);
                g.fillRect(view.screenWidth / 2 + k, (dialogY + dialogHeight) - 1, i, 4);
            }

            // Proportional face, bold style, medium size in MIDP Font constants.
            dialogFont = Font.getFont(64, 1, 0);
            g.setFont(dialogFont);
            switch(dialogMode)
            {
            case 3: // '\003'
                // A menu shows only its current item, wrapped and centred vertically, with sprites
                // at the left and right edges.
                String lines[] = view.wrapText(dialogItems[menuIndex][dialogItemData[menuIndex][2]], dialogWidth, font);
                int x = 0;
                int center = dialogY + dialogHeight / 2 - font.getHeight() / 2;
                int y = center - ((lines.length - 1) * dialogItemData[menuIndex][4]) / 2;
                for(int n = 0; n < lines.length; n++)
                {
                    drawShadowText(g, lines[n], x, y);
                    y += dialogItemData[menuIndex][4];
                }

                view.drawSprite(view.miscImage, 0, (dialogY + dialogHeight / 2) - 6, 12, view.miscFrames, 2);
                view.drawSprite(view.miscImage, view.screenWidth - 13, (dialogY + dialogHeight / 2) - 6, 13, view.miscFrames, 2);
                break;

            case 4: // '\004'
                // Paged text is centred vertically using the summed heights of the lines on the
                // page.
                int height = 0;
                for(int line = firstLine; line < firstLine + visibleLines; line++)
                    height += dialogItemData[line][4];

                int lineY = (dialogHeight - height) / 2 + dialogY;
                for(int line = firstLine; line < firstLine + visibleLines; line++)
                {
                    drawShadowText(g, dialogItems[line][0], 0, lineY);
                    lineY += dialogItemData[line][4];
                }

                break;
            }
        }
    }

    /**
     * Draws text centred in the dialog width, with four dark copies offset by one pixel diagonally
     * under a white copy; the 13-pixel margin is half the 26 pixels openScreen takes off
     * dialogWidth.
     */
    public final void drawShadowText(Graphics g, String s, int i, int j)
    {
        // Widens the clip beyond the screen so that no earlier clip cuts the shadow pixels.
        g.setClip(-view.screenWidth, -view.screenHeight, view.screenWidth * 3, view.screenHeight * 3);
        int k = 13 + (dialogWidth - dialogFont.stringWidth(s)) / 2;
        g.setColor(0x602000);
        // Anchor 20 is TOP|LEFT in MIDP Graphics.
        g.drawString(s, k - 1, j - 1, 20);
        g.drawString(s, k + 1, j - 1, 20);
        g.drawString(s, k - 1, j + 1, 20);
        g.drawString(s, k + 1, j + 1, 20);
        g.setColor(0xffffff);
        g.drawString(s, k, j, 20);
    }

    public final void sleepMs(int i)
    {
        try
        {
            Thread.sleep(i);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads and writes record 1 of the store: non-empty data is written (added if the store is
     * empty) and returned, while null or empty data reads record 1, giving null when there is
     * none.
     */
    public final byte[] storeRecord(byte data[])
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("prefs", true);
            if(data != null && data.length > 0)
            {
                if(recordstore.getNumRecords() == 0)
                    recordstore.addRecord(data, 0, data.length);
                else
                    recordstore.setRecord(1, data, 0, data.length);
            } else
            if(recordstore.getNumRecords() == 0)
                data = null;
            else
                data = recordstore.getRecord(1);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            // Any failure returns null, which loadSettings replaces with defaults.
            data = null;
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception1) { }
        }
        return data;
    }

    /**
     * Advances the game one frame through its stages; stages that open a dialog or intro change
     * state, and the next stage runs once that state returns to 0.
     */
    public final void updateState()
    {
        switch(stage)
        {
        case 0: // '\0'
            // Backdating introTime by 2 seconds makes waitIntro show its first step at once.
            introTime = System.currentTimeMillis() - 2000L;
            state = 11;
            view.initWorld();
            stage = 10;
            break;

        case 10: // '\n'
            splash = view.loadImage("/caratula.png");
            view.playSound(0, 0);
            stage = 11;
            break;

        case 11: // '\013'
            view.clearScreen(0);
            view.centerImage = splash;
            // Waits on the splash screen for a fresh key press.
            if(curKey != 0 && prevKey == 0)
                stage = 12;
            break;

        case 12: // '\f'
            // Opens the main menu; stage 17 runs when the menu is closed with play.
            openScreen(0);
            stage = 17;
            break;

        case 13: // '\r'
            updateTitle();
            break;

        case 15: // '\017'
            // Only level 3 goes through the character choice in stage 13; other levels go straight
            // to loading.
            view.setTextBox(4, 11, view.screenWidth - 15, view.screenHeight - 20, Font.getFont(64, 0, 8));
            view.textBoxImage = null;
            if(levelNo == 3)
            {
                stage = 13;
                enterLevel();
                view.selectScreenVisible = false;
            } else
            {
                stage = 40;
            }
            break;

        // Makes the bullet and effect objects once, then falls through into stage 18 with no
        // break.
        case 17: // '\021'
            levelNo = 0;
            for(int i = 0; i < 2; i++)
            {
                bullets[i] = new Actor(view);
                bullets[i].init(null, 16, 1, 0, 0, 0, null, null);
                bullets[i].setBox(5, 13, 32, 8);
            }

            for(int j = 0; j < 1; j++)
            {
                effects[j] = new Effect(view);
                effects[j].init(null, 28, 28, 0, 0, 0, null, null);
            }

            stage++;

        case 18: // '\022'
            // With progress past 3 the level list opens and its choice sets levelNo; otherwise
            // play starts at level 3.
            if(progress > 3)
                openScreen(20);
            else
                levelNo = progress = 3;
            stage++;
            break;

        case 19: // '\023'
            // progress only grows here, and saveSettings stores it at once.
            progress = Math.max(levelNo, progress);
            view.setTextBox(15, 5, view.screenWidth - 15 - 15, view.screenHeight - 5 - 8, Font.getFont(64, 0, 8));
            levelIndex = -1;
            switch(levelNo)
            {
            case 3: // '\003'
                levelIndex = 14;
                break;

            case 5: // '\005'
                levelIndex = 29;
                break;

            case 6: // '\006'
                levelIndex = 30;
                break;

            case 7: // '\007'
                levelIndex = 47;
                break;

            case 9: // '\t'
                levelIndex = 31;
                break;

            case 11: // '\013'
                levelIndex = 32;
                // Level 11 lowers progress again, so progress stays one below it.
                progress--;
                break;
            }
            saveSettings();
            // Levels with a text show it and wait in stage 24; the rest load straight away.
            if(levelIndex > -1)
            {
                view.showMessage(gameTexts[15][levelIndex], -1);
                stage = 24;
            } else
            {
                stage = 20;
            }
            break;

        case 20: // '\024'
            enterLevel();
            view.selectScreenVisible = false;
            view.menuTextVisible = true;
            view.centerImage = splash;
            // Maps levelNo to the number shown to the player: levelNo 3 shows 1, levelNo 5 shows
            // 2, levelNo 11 shows 8.
            int levelNumbers[] = {
                0, 0, 0, 1, 0, 2, 3, 4, 5, 6, 
                7, 8
            };
            slotLabels[0] = gameTexts[13][0] + " " + levelNumbers[levelNo];
            slotLabels[2] = gameTexts[16][levelNo];
            view.playSound(6, 1);
            stage = 23;
            view.clearPending = true;
            view.clearColor = 0x221000;
            break;

        // Drops the splash image and starts the chosen level.
        case 21: // '\025'
            splash = null;
            view.centerImage = null;
            playing = true;
            view.startStage(levelNo);
            nextAction = 0;
            // a return point belongs to the level that saved it
            savedMap = 0;
            stage++;
            break;

        case 22: // '\026'
            // A fresh back key opens the pause menu, but only after more than 10 play frames.
            if(curKey == -1 && prevKey == 0 && idleTicks > 10)
            {
                stage = 25;
                break;
            }
            if(updatePlay())
            {
                playing = false;
                // Any finishing action that does not pick another stage falls back to stage 21,
                // which restarts the level.
                stage--;
                switch(nextAction)
                {
                case 1: // '\001'
                    // Next level skips levels 1, 2 and 4: 0 goes to 3 and 3 goes to 5.
                    levelNo++;
                    if(levelNo == 1)
                        levelNo += 2;
                    if(levelNo == 4)
                        levelNo++;
                    stage = 19;
                    break;

                case 2: // '\002'
                    // With a return point the saved map is reloaded and the player placed there
                    // with full health and energy; without one the level restarts from stage 20.
                    if(savedMap != 0)
                    {
                        view.loadLevel(view.levelSetName, savedMap);
                        view.runCommand(6, selectedSlot, 47, false);
                        view.characterX[selectedSlot] = savedX;
                        view.characterY[selectedSlot] = savedY;
                        player.x = savedX;
                        player.y = savedY - (player.flipped ? 0 : 8);
                        // Air states above 2 are reset to -1.
                        player.airState = savedAirState <= 2 ? savedAirState : -1;
                        stage = 22;
                        player.active = true;
                        player.health = 100;
                        player.energy = 100;
                        player.pose = 0;
                        player.frame = 0;
                        Actor.tileMap = view.map;
                        view.runCommand(10, selectedSlot, 0, false);
                        view.characterVisible[selectedSlot] = true;
                        gameCounter++;
                        playing = true;
                        break;
                    } else
                    {
                        stage = 20;
                        break;
                    }

                case 3: // '\003'
                    // Frees the level's images and actors before the end text.
                    view.pendingMessage = null;
                    view.tileset = null;
                    player.image = null;
                    actors = null;
                    System.gc();
                    stage = 30;
                    break;
                }
                view.pendingMessage = null;
                awaitingKey = false;
                nextAction = 0;
            }
            break;

        case 23: // '\027'
            // Holds the level title screen for 3 seconds inside this frame.
            sleepMs(3000);
            slotLabels[2] = slotLabels[0] = " ";
            stage = 15;
            view.menuTextVisible = false;
            break;

        case 24: // '\030'
            // Waits for a fresh key once the canvas has no message on screen; level 11 goes to the
            // end text, others to the level start.
            ready = true;
            if(curKey != 0 && prevKey == 0 && view.messageText == null)
            {
                ready = false;
                awaitingKey = false;
                view.pendingMessage = null;
                if(levelNo == 11)
                    stage = 30;
                else
                    stage = 20;
            }
            break;

        case 25: // '\031'
            openScreen(1);
            stage = 22;
            // Clears the back key so it does not also reach the pause menu.
            curKey = 0;
            view.actionKey = 0;
            player.recalled = true;
            break;

        case 30: // '\036'
            view.clearScreen(0);
            view.queueText(gameTexts[5][0], 0, 0, 0xffffff, 4122);
            view.redraw();
            // Shows the end text for 3 seconds, then returns to the splash stage.
            sleepMs(3000);
            stage = 10;
            break;

        // Draws the loading text this frame; stage 21 loads the level on the next one.
        case 40: // '('
            stage = 21;
            view.clearScreen(0);
            view.queueText(gameTexts[10][0], 0, 0, 0xffffff, 4122);
            view.redraw();
            break;
        }
    }

    /**
     * Shows the character choice screen with the first slot selected.
     */
    public final void enterLevel()
    {
        view.selectScreenVisible = true;
        splash = null;
        System.gc();
        cursor = 0;
        refreshSlotCursor();
        // Setting both to 1 makes a key still held from the last screen not count as a fresh press
        // on the next frame.
        prevKey = 1;
        curKey = 1;
        redraw = true;
    }

    /**
     * Moves the slot cursor by last frame's horizontal input and rebuilds the player from the
     * chosen character's data.
     */
    public final void refreshSlotCursor()
    {
        int slots[][] = {
            {
                0, 1
            }, {
                1
            }, {
                1
            }
        };
        // Level 3 offers characters 0 and 1; every other level uses only character 1.
        int i = levelNo == 3 ? 0 : 2;
        // Adding the slot count before the modulo keeps the cursor from going negative when
        // prevDx is -1, for example (0 - 1 + 2) % 2 = 1.
        cursor = (cursor + prevDx + slots[i].length) % slots[i].length;
        selectedSlot = slots[i][cursor];
        view.runCommand(20, selectedSlot, 0, false);
        player.init(view.characterImages[selectedSlot], 28, 28, 5, view.characterX[selectedSlot], view.characterY[selectedSlot], view.characterFrames[selectedSlot], view.map);
    }

    /**
     * Per-frame handler for the character choice screen.
     */
    public final void updateTitle()
    {
        view.selectScreenVisible = true;
        view.clearPending = true;
        view.clearColor = 0x221000;
        if(redraw)
        {
            refreshSlotCursor();
            idleTicks = 0;
            redraw = false;
        } else
        if(curDx != 0 && prevDx == 0)
        {
            view.queueText(gameTexts[10][0], 0, 0, 0xffffff, 4122);
            redraw = true;
        }
        // A fresh key press confirms the choice; a levelNo above 3 skips the choice entirely.
        if(curKey != 0 && prevKey == 0 || levelNo > 3)
        {
            stage = 40;
            view.selectScreenVisible = false;
            splash = null;
        }
    }

    public final void loadSettings()
    {
        saveData = storeRecord(null);
        // Without a saved record: music on, vibration on, progress 0.
        if(saveData == null)
            saveData = (new byte[] {
                1, 1, 0
            });
        musicOn = saveData[0] != 0;
        vibrationOn = saveData[1] != 0;
        progress = saveData[2];
    }

    public final void saveSettings()
    {
        saveData[0] = (byte)(!musicOn ? 0 : 1);
        saveData[1] = (byte)(!vibrationOn ? 0 : 1);
        // progress is stored as a single byte.
        saveData[2] = (byte)progress;
        storeRecord(saveData);
    }

    /**
     * Builds dialog screen i from the text table and sets state 22, so the frame loop hands input
     * to tickTransition until the dialog finishes.
     */
    public final void openScreen(int i)
    {
        font = Font.getFont(64, 1, 0);
        previousScreen = screenId;
        screenId = i;
        finished = false;
        dialogY = 0;
        dialogHeight = view.screenHeight;
        // Leaves 13 pixels on each side of the text area.
        dialogWidth = view.screenWidth - 26;
        refresh = playing;
        resetDialog();
        switch(i)
        {
        case 0: // '\0'
            // Main menu: the first item uses action 0, which closes the menu and lets play begin.
            addItemList(0, gameTexts[0], 0);
            addItemEntry(0, gameTexts[2], 6, musicOn ? 1 : 0);
            addItemEntry(0, gameTexts[3], 7, vibrationOn ? 1 : 0);
            addItemList(0, gameTexts[6], 2);
            addItemList(0, gameTexts[7], 3);
            addItemList(0, gameTexts[9], 4);
            showMenu(0);
            break;

        case 1: // '\001'
            // Pause menu: the first item uses action 1, which resumes play, and action 5 asks
            // whether to leave the level.
            addItemList(0, gameTexts[1], 1);
            addItemEntry(0, gameTexts[2], 6, musicOn ? 1 : 0);
            addItemEntry(0, gameTexts[3], 7, vibrationOn ? 1 : 0);
            addItemList(0, gameTexts[6], 2);
            addItemList(0, gameTexts[8], 5);
            addItemList(0, gameTexts[9], 4);
            showMenu(0);
            break;

        case 2: // '\002'
            addLines(0, gameTexts[11]);
            showPagedDialog();
            break;

        case 3: // '\003'
            addLines(0, gameTexts[12]);
            showPagedDialog();
            break;

        case 4: // '\004'
            // Screens 4 and 5 are two-item confirmations: 11 and 13 go back, 12 ends the level and
            // 14 exits the application.
            addItem(0, gameTexts[17][0], 11);
            addItem(0, gameTexts[17][1], 12);
            showMenu(0);
            break;

        case 5: // '\005'
            addItem(0, gameTexts[17][0], 13);
            addItem(0, gameTexts[17][1], 14);
            showMenu(0);
            break;

        case 6: // '\006'
            // Screen 6 shows a 40-byte slice of a pack entry and returns to screen 1 when closed.
            addItem(0, new String(view.readPackEntry("scr.zpk", 11), 125, 40));
            previousScreen = 1;
            showPagedDialog();
            break;

        case 20: // '\024'
            // Lists levels 3 to progress, skipping 4; with cheatsOn set it lists up to 10. The
            // starting selection makes up for the missing level 4.
            int end = progress + 1;
            if(cheatsOn)
                end = 0xb;
            // For example, with progress 6 the items are levels 3, 5 and 6, and showMenu(2) starts
            // on level 6.
            for(int k = 3; k < end; k++)
                if(k != 4)
                    addItem(0, gameTexts[16][k], 40 + k);

            if(progress > 4)
                showMenu(progress - 4);
            else
                showMenu(progress - 3);
            break;

        case 21: // '\025'
            // Screens 21 and 23 show one text and then end the dialog instead of going back.
            addItem(0, gameTexts[18][selectedSlot]);
            showPagedDialog();
            lastItem = true;
            break;

        case 23: // '\027'
            addItem(0, gameTexts[15][47]);
            showPagedDialog();
            lastItem = true;
            break;
        }
        state = 22;
    }

    /**
     * Carries out a dialog command; setting finished makes tickTransition return true, so the main
     * state goes back to 0.
     */
    public final void handleCommand(int i)
    {
        switch(i)
        {
        case -2: // '\376'
        case -3: // '\375'
        case 11: // '\013'
        case 13: // '\r'
            // Back actions return to previousScreen unless the dialog was opened to be shown once.
            if(!lastItem)
            {
                openScreen(previousScreen);
                break;
            }
            refresh = playing;
            finished = true;
            break;

        case 0: // '\0'
        case 1: // '\001'
            forceRedraw = playing;
            finished = true;
            break;

        case 12: // '\f'
            finished = true;
            nextAction = 3;
            break;

        case 14: // '\016'
            destroyed = true;
            break;

        default:
            // Codes 30 to 33 pick a character and codes 40 to 50 pick a level; for example, 45
            // sets levelNo to 5.
            if(i >= 30 && i <= 33)
            {
                selectedSlot = i - 30;
                finished = true;
                break;
            }
            if(i >= 40 && i <= 50)
            {
                levelNo = i - 40;
                finished = true;
                break;
            }
            if(i == 6)
            {
                // The toggle's state is the label index handleMenuKey just moved on.
                musicOn = dialogItemData[menuIndex][2] != 0;
                if(!musicOn)
                    view.stopSound();
                else
                if(screenId == 0)
                    view.playSound(0, 0);
                // Music restarts only on the main menu; otherwise it is just switched on.
                break;
            }
            if(i == 7)
            {
                vibrationOn = dialogItemData[menuIndex][2] != 0;
                if(vibrationOn)
                    view.vibrate(200);
                break;
            }
            if(i == 2)
            {
                openScreen(2);
                break;
            }
            if(i == 3)
            {
                openScreen(3);
                break;
            }
            if(i == 5)
            {
                openScreen(4);
                break;
            }
            if(i == 4)
                openScreen(5);
            break;
        }
    }

    /**
     * Runs one frame of play and returns true only at the start of a frame after nextAction was
     * set, so the frame that set it still finishes.
     */
    public final boolean updatePlay()
    {
        if(nextAction != 0)
            return true;
        refresh = true;
        idleTicks++;
        // After a message the game waits for a fresh key while the canvas has no message text;
        // otherwise it runs every script step ready this frame.
        if(awaitingKey)
        {
            if(curKey != 0 && prevKey == 0 && view.messageText == null)
            {
                awaitingKey = false;
                player.recalled = true;
                view.pendingMessage = null;
                view.clearScreen(0);
            }
        } else
        {
            while(view.stepScript()) ;
        }
        sceneReady = false;
        // On levels 1, 3 and 6 the character's text opens on the second play frame.
        if(idleTicks == 2 && (levelNo == 1 || levelNo == 3 || levelNo == 6))
            openScreen(21);
        // Play logic runs only once there is no script or its current value is at least 25.
        if(view.script == null || view.script[view.scriptPos] >= 25)
        {
            sceneReady = true;
            // On the first such frame the player is built from the chosen character's map data,
            // with a smaller box for character 0, and levels 7 and 10 set actors[0] from character
            // 6.
            if(!active)
            {
                active = true;
                if(view.characterImages[selectedSlot] == null)
                {
                    view.runCommand(20, selectedSlot, 0, false);
                    view.runCommand(7, selectedSlot, 2, false);
                }
                player.init(view.characterImages[selectedSlot], 28, 28, 5, view.characterX[selectedSlot], view.characterY[selectedSlot], view.characterFrames[selectedSlot], view.map);
                // Frames below 15 face right (direction 1), the rest face left.
                player.direction = view.characterFrame[selectedSlot] < 15 ? 1 : -1;
                if(selectedSlot == 0)
                    player.setBox(10, 16, 8, 12);
                else
                    player.setBox(10, 10, 8, 18);
                player.state = Hero.IDLE;
                if(levelNo == 7 || levelNo == 10)
                {
                    actors[0].init(view.characterImages[6], 28, 28, 5, view.characterX[6], view.characterY[6], view.characterFrames[6], view.map);
                    actors[0].setBox(10, 18, 8, 10);
                    actors[0].health = 100;
                }
            }
            if(!awaitingKey)
            {
                for(int i = 0; i < actors.length; i++)
                    if(actors[i] != null && actors[i].active)
                        actors[i].update(player);

                // On level 7, actors[0] gets a second update in the frame while it is below the
                // player.
                if(levelNo == 7 && actors[0].active && actors[0].y > player.y)
                    actors[0].update(player);
                // Horizontal input moves 3 per frame and vertical 4.
                player.move(curDx * 3, curDy * 4, prevDy, curKey > 0);
                if(curAction == 10 && prevAction != 10)
                    player.performAction();
                player.advance();
                view.updateEffects();
                for(int j = 0; j < 2; j++)
                {
                    if(bullets[j].life <= 0)
                        continue;
                    bullets[j].update(null);
                    // Bullets gain 2 of downward speed each frame.
                    bullets[j].moveY += 2;
                    if(player.hitBy(bullets[j]))
                    {
                        // A hit makes the player bounce when not character 2 and in mode 2,
                        // otherwise it costs 5 health; either way the bullet is removed.
                        if(selectedSlot != 2 && player.mode == 2)
                            player.bounce = true;
                        else
                            player.health -= 5;
                        bullets[j].life = 0;
                        continue;
                    }
                    if(bullets[j].life > 35)
                        bullets[j].life = 0;
                }

                // On level 5, actors[0] is reset at play frames 30, 330, 630 and so on.
                if(levelNo == 5 && idleTicks % 300 == 30)
                {
                    actors[0].setType(4);
                    actors[0].counter = 0;
                    actors[0].life = 0;
                }
                // Tile timers and exits run only when view.level is nonzero; the exit tables are
                // indexed by view.level - 1.
                if(view.level != 0)
                {
                    exitTaken = false;
                    // Each entry holds a tile index and a counter; once a running counter passes
                    // 15 the tile is set to 8 and particles spawn at its centre. With mapWidth 20,
                    // index 45 is column 5 and row 2, giving (88, 40).
                    for(int k = 0; k < view.scriptEntries.length; k++)
                        if(view.scriptEntries[k][1] > 0 && view.scriptEntries[k][1]++ > 15)
                            if(view.map[view.scriptEntries[k][0]] != 8 && view.map[view.scriptEntries[k][0]] != 9)
                            {
                                view.map[view.scriptEntries[k][0]] = 8;
                                view.spawnParticles(8 + view.scriptEntries[k][0] % view.mapWidth * 16, (view.scriptEntries[k][0] / view.mapWidth * 16) + 8, 1, 0);
                            }

                    int posX = player.x;
                    int exits[][] = levelNo == 3 ? moriaExits[view.level - 1] : (levelNo == 5 ? marshExits[view.level - 1] : helmExits[view.level - 1]);
                    for(int n = 0; n < GameCanvas.keyMap.length; n++)
                        if(currentLines[16].charAt(n) != GameCanvas.keyMap[n])
                            view.scriptEntries[posX][1] = 0;

                    // each exit: {side, target map, tile coordinate}
                    for(int e = 0; e < exits.length; e++)
                    {
                        // Exits are tested against the player's horizontal centre and feet.
                        int centerX = player.x + (player.width >> 1);
                        int bottomY = player.y + player.height;
                        int exit[] = exits[e];
                        exitTaken = false;
                        int targetX = 0;
                        int targetY = 0;
                        switch(exit[0])
                        {
                        case 0: // '\0'
                            // Leaving by the top lands at the bottom row of the target map,
                            // centred on the given column; for example, column 10 gives x = 160 -
                            // width / 2.
                            if(bottomY < -8)
                            {
                                exitTaken = true;
                                player.airState = 2;
                            }
                            targetX = (exit[2] * 16) - (player.width >> 1);
                            targetY = (view.mapHeights[exit[1] - 1] * 16) - player.feetOffset;
                            break;

                        case 1: // '\001'
                            // Leaving by the bottom lands 16 pixels above the top of the target
                            // map, centred on the given column.
                            if(bottomY > (view.mapHeight - 1) * 16)
                                exitTaken = true;
                            targetX = (exit[2] * 16) - (player.width >> 1);
                            targetY = -16;
                            break;

                        case 2: // '\002'
                        case 3: // '\003'
                        case 4: // '\004'
                            // Right-edge exits: side 2 takes the whole edge, side 3 only the upper
                            // half and side 4 only the lower half; the player arrives at x 0 with
                            // feet on the given row.
                            if(centerX > view.mapWidth * 16 - 8 - 2)
                            {
                                if(exit[0] == 2)
                                    exitTaken = true;
                                if(exit[0] == 3 && bottomY < (view.mapHeight * 16) / 2)
                                    exitTaken = true;
                                if(exit[0] == 4 && bottomY > (view.mapHeight * 16) / 2)
                                    exitTaken = true;
                            }
                            targetY = (exit[2] * 16) - player.feetOffset;
                            targetX = 0;
                            break;

                        case 5: // '\005'
                        case 6: // '\006'
                        case 7: // '\007'
                            // Left-edge exits mirror the right ones and place the player near the
                            // right edge of the target map: a map 20 tiles wide gives x = 19 * 16
                            // - 8 = 296.
                            if(centerX < 8)
                            {
                                if(exit[0] == 5)
                                    exitTaken = true;
                                if(exit[0] == 6 && bottomY < (view.mapHeight * 16) / 2)
                                    exitTaken = true;
                                if(exit[0] == 7 && bottomY > (view.mapHeight * 16) / 2)
                                    exitTaken = true;
                            }
                            targetY = (exit[2] * 16) - player.feetOffset;
                            targetX = (view.mapWidths[exit[1] - 1] - 1) * 16 - 8;
                            break;
                        }
                        if(exitTaken)
                        {
                            view.clearScreen(0);
                            view.queueText(gameTexts[10][0], 0, 0, 0xffffff, 4106);
                            // Loads the target map, rebuilds the player there and moves the camera
                            // follow point ahead of the player by an eighth of the screen width in
                            // the facing direction.
                            view.loadLevel(view.levelSetName, exit[1]);
                            player.init(player.image, 28, 28, 5, targetX, targetY, player.frames, view.map);
                            view.followX = player.x + player.centerX + player.direction * (view.screenWidth >> 3);
                            view.followY = player.y + player.centerX - (view.screenHeight >> 4);
                        }
                        // Level 6 places a marker on maps 5 and 11, and map 5 also records a
                        // return point.
                        if(levelNo == 6)
                        {
                            if(view.level == 5)
                            {
                                view.markerY = 48;
                                view.markerX = 160;
                                if(selectedSlot == 2)
                                    view.markerFrame = 13;
                                else
                                    view.markerFrame = 11;
                                saveReturnPoint();
                            }
                            if(view.level == 11)
                            {
                                view.markerY = 208;
                                view.markerX = 288;
                                view.markerFrame = 13;
                            }
                        }
                        // These levels and maps record the arrival point as the return point,
                        // which saveReturnPoint does only on the frame an exit was taken.
                        if(levelNo == 2 && view.level > 2 || levelNo == 5 || (levelNo == 3 && (view.level == 5 || view.level == 8)))
                            saveReturnPoint();
                    }

                }
                // Level 8 ends when actors[4] has energy below 0; with cheats on, a fresh press of
                // key 12 also skips the level.
                if(levelNo == 8 && actors[4].energy < 0)
                    nextAction = 1;
                if(cheatsOn && curAction == 12 && prevAction == 0)
                    nextAction = 1;
            }
        }
        // Falling below the map's bottom makes the player inactive.
        if(active && player.y > view.mapHeight * 16)
            player.active = false;
        return false;
    }

    /**
     * Fires the next of the two bullet slots in turn (0, 1, 0); speed is k * 640, and
     * Random.nextInt() % 60 gives a value from -59 to 59.
     */
    public final void fireBullet(int i, int j, int k)
    {
        bulletIndex = ++bulletIndex % 2;
        int l = view.random.nextInt() % 60;
        if(k > 0)
            bullets[bulletIndex].init(i, j, k * 16 * 40, l);
        else
            bullets[bulletIndex].init(i, j, k * 16 * 40, l);
        // Raising life above 0 makes the bullet live for the update loop in updatePlay.
        bullets[bulletIndex].life++;
    }

    public final void spawnEffect(int x, int y, int direction, int type)
    {
        // With one slot the index is always 0, so a new effect replaces the last one.
        effectIndex = ++effectIndex % 1;
        effects[effectIndex].setType(type);
        effects[effectIndex].x = x;
        effects[effectIndex].y = y;
        effects[effectIndex].frame = 0;
        effects[effectIndex].direction = direction;
        effects[effectIndex].life = 1;
        // Type 7 uses character 6's sprites from frame 14; other types use the enemy sprites.
        if(type == 7)
        {
            effects[effectIndex].image = view.characterImages[6];
            effects[effectIndex].frames = view.characterFrames[6];
            effects[effectIndex].baseFrame = 14;
        } else
        {
            effects[effectIndex].image = view.enemyImage;
            effects[effectIndex].frames = view.enemyFrames;
        }
        Actor.tileMap = view.map;
        effects[effectIndex].pose = 6;
        effects[effectIndex].linkedIndex = -1;
        effects[effectIndex].counter = 0;
        effects[effectIndex].flipped = false;
        effects[effectIndex].visible = true;
    }

    /**
     * Records the player's arrival on the current map, but only on the frame an exit was taken;
     * nextAction 2 restores it later.
     */
    public final void saveReturnPoint()
    {
        if(exitTaken)
        {
            savedMap = view.level;
            savedX = player.x;
            savedY = player.y;
            savedAirState = player.airState;
            view.runCommand(6, selectedSlot, 46, false);
        }
    }
}

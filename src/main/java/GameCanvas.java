/*
 * Renders each frame of the game and holds the state that rendering needs: key input, tone sounds,
 * the scrolling tile map, scripted cutscene characters, typewriter messages, particles and the
 * HUD. Drawing happens only inside paint, which redraw forces synchronously. render then layers a
 * cleared background, a centered image, queued text, menu screens, the world via drawWorld, the
 * message box and Game's dialog. The world is a tile map copied into a wrapping off-screen buffer:
 * centerOn clamps the scroll, updateTileBuffer redraws only cells whose cached key changed, and
 * drawTiles pastes the buffer onto the screen in up to four pieces. initWorld must run before
 * startStage, which loads a stage's images, map, actors and script; stepScript then runs the
 * script one six-byte record at a time through runCommand.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game's fields are read and written directly throughout, and Hero and Effect objects are built
 * with this canvas. Most drawing helpers use the graphics field, so they work only while render is
 * running inside paint.
 */
public final class GameCanvas extends FullCanvas
{
    public Game game;
    /**
     * Valid only while paint runs render; it is set to null afterwards, so drawing helpers called
     * outside render have no Graphics to draw with.
     */
    public Graphics graphics;
    /**
     * Nokia extension of the same Graphics, used by drawRegion for horizontally mirrored drawing.
     */
    public DirectGraphics directGraphics;
    /**
     * 1 for key code -7, -1 for -6, 2 for the 5 key or the fire game action, 0 otherwise; cleared
     * on any key release.
     */
    public int actionKey;
    /**
     * Direction of the pressed key, each -1, 0 or 1, taken from the digit pad or the arrow game
     * actions.
     */
    public int keyDx;
    public int keyDy;
    /**
     * 1 to 9 for the digit keys, 10 for 0, 11 for '#' and 12 for '*', else 0.
     */
    public int keyNumber;
    public int keyCode;
    /**
     * Text queued by queueText and drawn once on the next render; textPending marks that it has
     * not been drawn yet.
     */
    public String pendingText;
    public int pendingTextX;
    public int pendingTextY;
    public int pendingTextColor;
    public int pendingTextFlags;
    public boolean textPending = false;
    /**
     * Left margin added to every text line; textWidth leaves the same 3 pixels on the right and is
     * the wrap width drawText uses.
     */
    public int textOffsetX = 3;
    public int textOffsetY = 0;
    public int textWidth = getWidth() - 6;
    /**
     * Height used to center or bottom-align text blocks in drawLines.
     */
    public int textAreaHeight = getHeight();
    /**
     * Overwritten with the font height of the last drawLines call; render spaces the two menu
     * labels by it.
     */
    public int lineHeight = 16;
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public int clearColor;
    /**
     * Set by clearScreen so the next render fills the screen with clearColor once.
     */
    public boolean clearPending = false;
    public Image centerImage;
    /**
     * Guards paint: render runs only for repaints requested through the constructor or redraw, so
     * a repaint the system triggers on its own draws nothing.
     */
    public boolean repaintPending = true;
    public boolean menuTextVisible;
    public boolean selectScreenVisible;
    /**
     * Copied from textPending at the start of render; when set, drawWorld still moves the camera
     * but draws no tiles or sprites.
     */
    public boolean skipWorldDraw;
    /**
     * Tone data as hex digit pairs, turned into Sound objects by initSounds and then dropped.
     */
    public String[] soundData = {
        "024A3A59B1BDD1C8C5D804005D2241056041868A42861242062842862842868A410A2702142B42102C92142B02142742102242142702142B421026522421449C81061A290A18490818A10A18810A1A2800",
        "024A3A400400C71A8270350495816813820D4125605A04E08350495816813820D4125605A08270350495816813820D4125605A04E08350495816813820D4125605A08270350495816813820D4125605A0827049681A81681581681A8168209C125A06A05A05605A06A05A0834834820834C34834820836836820836C36449541541041860000",
        "024A3A44C804003E410710A22949C8288C127206A8A23049C415290A1C4288A52720A23449C81AA288C1270A00",
        "024A3A44CC0400511A400400A26425021427021428D21426C21022921449B810A288B08412680400410A26521425021427021428D21426D21428C20C2E020000",
        "024A3A44D004002314418A24421426424449B210A289109A494126C8692000",
        "024A3A75DDA1A5D195C9A59195C97CC0C404002D0C4185684E855242861A4286284285E842861269A4286A86284286925D042854A000",
        "024A3A44D804002714410A3553153483115914A8DB0D54C54D20B44850B20934990000",
        "024A3A44DC040099146A06A0698A22C49C4288A09A1268A4186A06A0698A22C2282A82E834520C49581581A81A81A61C4288B08C08C09A1268AA3883082E930C3082A520C49A81A81A6288B12710A2A82E826520C49A81A81A6288B12710A2A82E834C41A6249B0AA000",
        "024A3A45B40400B522834C34C495613610613615290420D3124D85585985584D8834520849361561661561361561629361561661829061361561661821061561661861A21061561661861A21061561661A61C21A21561829A020D30D3125584D84184D854A410834C493615616615613620D1524D85585985584D855858A4D855859860A00"
    };
    public Sound[] sounds;
    /**
     * Index of the sound last started, or -1 when stopSound has nothing to stop.
     */
    public int currentSound = -1;
    public int terrainStyle;
    /**
     * Map size in tiles for each map of a level set, indexed by map number - 1; loadLevel picks
     * the pair of arrays by Game.levelNo.
     */
    public static final int[] MORIA_MAP_WIDTHS = {20, 10, 10, 10, 20, 30, 10, 10, 10, 10, 20, 20, 30, 10, 10, 10, 30, 10};
    public static final int[] MORIA_MAP_HEIGHTS = {10, 20, 10, 10, 10, 10, 10, 20, 10, 30, 10, 10, 10, 20, 20, 20, 10, 10};
    public static final int[] HELM_MAP_WIDTHS = {35, 20, 35, 20, 20, 20, 20, 10, 20, 20, 20, 10, 30, 10, 10, 20, 10, 20};
    public static final int[] HELM_MAP_HEIGHTS = {15, 20, 10, 20, 10, 20, 10, 10, 10, 20, 20, 30, 10, 20, 10, 10, 30, 10};
    public static final int[] MARSH_MAP_WIDTHS = {60, 60, 60};
    public static final int[] MARSH_MAP_HEIGHTS = {10, 10, 10};
    /**
     * 1-based map number within the level set; 0 right after startStage.
     */
    public int level = 0;
    /**
     * One row per tile of value 6 in the loaded map, holding that tile's index and a 0.
     */
    public int[][] scriptEntries;
    public Image batImage;
    public Image largeEnemyImage;
    public Image enemyImage;
    public byte[] batFrames;
    public byte[] largeEnemyFrames;
    public byte[] enemyFrames;
    public int[] mapWidths;
    public int[] mapHeights;
    public String levelSetName;
    /**
     * Running sum of horizontal camera movement in pixels; script command 10 sets it to the scroll
     * position.
     */
    public int scrollDistance;
    /**
     * Negated scrollX, used to turn world x into screen x.
     */
    public int viewOffsetX;
    /**
     * Makes the first drawWorld after startStage only settle the camera without drawing.
     */
    public boolean firstFrame;
    public int stageMode;
    public int cameraX;
    /**
     * One-frame camera offset that drawWorld adds and then clears.
     */
    public int shakeX;
    public int shakeY;
    /**
     * Byte offset of the current six-byte script record.
     */
    public int scriptPos = 0;
    /**
     * Set by stepScript when any loaded character is still 2 or more pixels from its target x.
     */
    public boolean charactersMoving;
    // letter codes of a name; some entries double as level constants
    public static final int[] NAME_CODES = {77, 105, 103, 108, 101, 116, 32, 80, 97, 114, 107, 115};
    // character codes of the about text line that updatePlay checks
    public static final int[] keyMap = {77, 97, 100, 101, 32, 98, 121, 32, 116, 104, 101, 32, 115, 109, 97, 108, 108, 32, 99, 114, 101, 119};
    /**
     * Frame of miscFrames to draw at markerX, markerY on the next even frame; it is cleared after
     * drawing, so it must be set again each time.
     */
    public int markerFrame;
    public int markerX;
    public int markerY;
    /**
     * -1 means no spark; drawWorld draws one spark at sparkX, sparkY and resets it.
     */
    public int sparkX = -1;
    public int sparkY;
    /**
     * Camera point that eases toward the player in drawWorld; centerOn centers the view on it.
     */
    public int followX = 0;
    public int followY = 0;
    /**
     * Cutscene program of six-byte records: command, target, and a big-endian signed 32-bit value.
     */
    public byte[] script;
    public int messageFace;
    /**
     * Message set by script command 6; while non-null, drawHud shows it instead of the HUD.
     */
    public String pendingMessage;
    /**
     * The index in this table is the character id used by every character array and by script
     * targets; command 20 loads /name.png and entry id + 1 of cor.zpk.
     */
    public static final String[] CHARACTER_NAMES = {"frodo", "aragorn", "legolas", "eowyn", "gandalf", "gimli", "gollum"};
    public Image[] characterImages = new Image[7];
    public byte[][] characterFrames = new byte[7][];
    public int[] characterX = new int[7];
    public int[] characterY = new int[7];
    public int[] characterTargetX = new int[7];
    public int[] characterFrame = new int[7];
    public boolean[] characterVisible = new boolean[7];
    /**
     * Makes the next stepScript return without running a command, giving one frame of pause for
     * commands 15, 16 and 24.
     */
    public boolean scriptWait = false;
    /**
     * While positive, counts up each drawn frame and throws a spark near the player; reset to 0
     * after passing 15.
     */
    public int hitSparkTimer;
    public int focusCharacter;
    /**
     * True when health did not change on the previous HUD draw; a change after that vibrates once.
     */
    public boolean healthStable;
    public int frameCount;
    /**
     * Music index per Game.levelNo, used by restartMusic.
     */
    public int[] stageSounds = {1, 1, 8, 8, 4, 2, 7, 1, 4, 7, 1};
    public int textBoxX;
    public int textBoxY;
    public int textBoxWidth;
    public int textBoxHeight;
    public String messageText;
    /**
     * Index of the next message character to show; lineStart is the first character of the line
     * being built.
     */
    public int messageChar;
    public int textCursorY;
    public int textCursorX;
    public Font textFont;
    public int lineStart;
    /**
     * When set, drawMessage puts the rest of the current line down in one call.
     */
    public boolean fastText;
    /**
     * Character id whose portrait heads the message box, or a negative value for none.
     */
    public int messagePortrait;
    public Image textBoxImage;
    /**
     * 0 when idle; otherwise updateEffects counts it from 1 up to 30 and then back to 0.
     */
    public int particleTimer;
    public int[] particleX = new int[5];
    public int[] particleY = new int[5];
    public int[] particleDx = new int[5];
    public int[] particleDy = new int[5];
    /**
     * Kind passed to spawnParticles; -1, 0, 1 and 3 differ in color, motion and drawing.
     */
    public int particleType;
    /**
     * Single falling pickup; its health field holds 0 for an energy item and 1 for a health item.
     */
    public Effect pickup;
    /**
     * Byte codes that showMessage turns into the message text when hazardTime exceeds 200.
     */
    public static final byte[] CREDIT_TEXT = {103, 97, 109, 101, 32, 99, 111, 100, 101, 100, 32, 98, 121, 32, 77, 105,
            103, 108, 101, 116, 32, 80, 97, 114, 107, 115};
    public static final byte[][] TILE_TYPES = {{0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 3},
            {0, 1, 1, 1, 0, 0, 1, 0, 3, 3, 3, 3, 3, 0, 0, 3, 3, 3, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
            {1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0}};
    public static final int[] ANIMATION_LENGTHS = {20, 24, 17, 9};
    public byte[] miscFrames;
    public Random random = new Random();
    public Image miscImage;
    /**
     * Sky colors for the tile background: start and end RGB, and the change per pixel row in
     * 10-bit fixed point.
     */
    public int[] gradientStart = new int[3];
    public int[] gradientEnd = new int[3];
    public int[] gradientStep = new int[3];
    /**
     * Current tile map, row major; loadLevel and startStage pass their tile arrays here, so later
     * writes to those arrays change the map itself.
     */
    public byte[] map;
    public int mapWidth;
    public int mapHeight;
    /**
     * Map tile at the view's top-left corner.
     */
    public int tileX;
    public int tileY;
    /**
     * Off-screen ring buffer one or two tiles larger than the view in each direction; map tile
     * column c sits in buffer column c % bufferColumns, and rows likewise.
     */
    public Image tileBuffer;
    public Graphics tileBufferGraphics;
    /**
     * Per buffer cell, the key of the tile last drawn there, or -1 to force a redraw.
     */
    public short[] tileCache;
    public int bufferColumns;
    public int bufferRows;
    /**
     * Buffer column and row that hold the view's top-left tile.
     */
    public int bufferColumnOffset;
    public int bufferRowOffset;
    public Image tileset;
    /**
     * Tiles per row of the tileset image: 4 for Game.levelNo 3, else 8.
     */
    public int tilesetColumns;
    /**
     * Pixel scroll of the view inside the map, wrapped into the map's size by setScroll.
     */
    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;

    /**
     * Forces one synchronous paint at construction.
     */
    public GameCanvas(Game game)
    {
        this.game = game;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Runs render only when a repaint was requested through redraw or the constructor; any
     * exception is printed and swallowed so paint itself always returns normally.
     */
    public final void paint(Graphics g)
    {
        if (repaintPending)
        {
            graphics = g;
            repaintPending = false;
            // Wrapped anew for the Graphics object this paint call received.
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            try
            {
                render();
            }
            catch (Exception exception)
            {
                System.out.println("*ExGfx*");
                exception.printStackTrace();
            }
            // Dropped so no code keeps drawing with a Graphics object outside paint.
            graphics = null;
        }
    }

    /**
     * Requests a render and blocks in serviceRepaints until paint has run, so game logic can treat
     * drawing as a synchronous call.
     */
    public final void redraw()
    {
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Decodes one key into actionKey, keyDx, keyDy and keyNumber; all four are cleared first, so
     * only the latest pressed key counts. Example: '1' gives keyNumber 1 with keyDx and keyDy both
     * -1, an up-left move.
     */
    public final void keyPressed(int code)
    {
        keyNumber = 0;
        keyDy = 0;
        keyDx = 0;
        actionKey = 0;
        keyCode = code;
        switch (code)
        {
        case -7:
            actionKey = 1;
            break;
        case -6:
            actionKey = -1;
            break;
        case 35: // '#'
            keyNumber = 11;
            break;
        case 42: // '*'
            keyNumber = 12;
            break;
        case 48: // '0'
            keyNumber = 10;
            break;
        case 49: // '1'
            keyNumber = 1;
            keyDy = -1;
            keyDx = -1;
            break;
        case 50: // '2'
            keyNumber = 2;
            keyDy = -1;
            break;
        case 51: // '3'
            keyNumber = 3;
            keyDx = 1;
            keyDy = -1;
            break;
        case 52: // '4'
            keyNumber = 4;
            keyDx = -1;
            break;
        case 53: // '5'
            keyNumber = 5;
            actionKey = 2;
            break;
        case 54: // '6'
            keyNumber = 6;
            keyDx = 1;
            break;
        case 55: // '7'
            keyNumber = 7;
            keyDx = -1;
            keyDy = 1;
            break;
        case 56: // '8'
            keyNumber = 8;
            keyDy = 1;
            break;
        case 57: // '9'
            keyNumber = 9;
            keyDy = 1;
            keyDx = 1;
            break;
        default:
            break;
        }
        // Game actions are checked only when no soft key or 5 matched; MIDP actions 1, 2, 5 and 6
        // (UP, LEFT, RIGHT, DOWN) set a direction and return at once, and 8 (FIRE) sets actionKey
        // 2.
        if (actionKey == 0)
        {
            switch (getGameAction(code))
            {
            case 1:
                keyDy = -1;
                return;
            case 2:
                keyDx = -1;
                return;
            case 5:
                keyDx = 1;
                return;
            case 6:
                keyDy = 1;
                return;
            case 8:
                actionKey = 2;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Any release clears all input, even when another key is still held.
     */
    public final void keyReleased(int code)
    {
        actionKey = 0;
        keyDx = 0;
        keyDy = 0;
        keyNumber = 0;
        keyCode = 0;
    }

    /**
     * Runs when the canvas returns to the foreground. In state 22 it marks the screen for a full
     * redraw and either resumes stage music when playing or plays sound 0; in other states a
     * pending message may continue. Stage 22 then moves to 25, and stage 24 shows the level text
     * again.
     */
    public final void showNotify()
    {
        game.initial = false;
        if (game.destroyed)
            return;
        if (game.state == 22)
        {
            game.refresh = game.playing;
            game.dialogDirty = true;
            if (game.playing)
            {
                game.stage = 22;
                // restartMusic needs game.stage 22, set just above.
                restartMusic();
                return;
            }
            playSound(0, 0);
        }
        else if (pendingMessage != null)
        {
            game.awaitingKey = false;
        }
        if (game.stage == 22)
        {
            game.stage = 25;
            game.refresh = game.playing;
            game.dialogDirty = true;
        }
        if (game.stage == 24)
            showMessage(game.gameTexts[15][game.levelIndex], -1);
    }

    /**
     * Marks the game as in the background and stops sound before the menu check below.
     */
    public final void hideNotify()
    {
        game.initial = true;
        stopSound();
        // Calling openScreen again resets menu modes 0 and 1 after going to the background; on menu
        // type 3 the selection is kept.
        if (game.state == 22 && (game.screenId == 0 || game.screenId == 1))
        {
            int mode = game.screenId;
            int selection = game.menuIndex;
            game.previousScreen = game.screenId;
            game.screenId = game.previousScreen;
            game.openScreen(mode);
            if (game.dialogMode == 3)
                game.menuIndex = selection;
        }
    }

    /**
     * Centers an image on the screen, clipped to its own size.
     */
    public final void drawCentered(Image image)
    {
        drawImageClipped(image, 0, 0, image.getWidth(), image.getHeight(), (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2);
    }

    /**
     * Draws the width by height region at srcX, srcY of image at screen x, y by clipping to the
     * target rectangle and offsetting the whole image. Only targets starting right of or below the
     * screen are skipped.
     */
    public final void drawImageClipped(Image image, int srcX, int srcY, int width, int height, int x, int y)
    {
        if (x < screenWidth && y < screenHeight)
        {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - srcX, y - srcY, 20);
        }
    }

    /**
     * Only records the request; render fills the screen on the next paint.
     */
    public final void clearScreen(int color)
    {
        clearColor = color;
        clearPending = true;
    }

    /**
     * Collects garbage before loading to leave room for the image; an unreadable resource returns
     * null, which drawSprite then ignores.
     */
    public final Image loadImage(String path)
    {
        System.gc();
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch (IOException ioexception) { }
        return image;
    }

    /**
     * Stores one text for the next render; a second call before that replaces the first.
     */
    public final void queueText(String text, int x, int y, int color, int flags)
    {
        pendingText = text;
        pendingTextX = x;
        pendingTextY = y;
        pendingTextColor = color;
        pendingTextFlags = flags;
        textPending = true;
    }

    /**
     * Wraps text to textWidth with the font the flags select, then draws the lines. Flags: any bit
     * of 0xf0 selects bold, 0xf00 picks size (0 small, 256 medium, other large), 1 right-aligns, 2
     * centers, 4 bottom-aligns, 8 centers vertically, 0x1000 outlines. Example: 26 is bold small
     * text centered both ways.
     */
    public final void drawText(String text, int x, int y, int color, int flags)
    {
        drawLines(wrapText(text, textWidth, Font.getFont(64, (flags & 0xf0) == 0 ? 0 : 1, (flags & 0xf00) == 0 ? 8 : (flags & 0xf00) == 256 ? 0 : 16)), x,
                y, color, flags);
    }

    public final void drawLines(String[] lines, int x, int y, int color, int flags)
    {
        // Face 64 is FACE_PROPORTIONAL; style 0 or 1 is plain or bold; size 8, 0 or 16 is small,
        // medium or large.
        Font font = Font.getFont(64, (flags & 0xf0) == 0 ? 0 : 1, (flags & 0xf00) == 0 ? 8 : (flags & 0xf00) == 256 ? 0 : 16);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        lineHeight = font.getHeight();
        // Vertical alignment is against textAreaHeight, with y as an offset: three 12-pixel lines
        // centered in 128 pixels start 46 pixels below y.
        if ((flags & 8) != 0)
        {
            y += (textAreaHeight - font.getHeight() * lines.length) / 2;
        }
        else if ((flags & 4) != 0)
        {
            y += textAreaHeight - font.getHeight() * lines.length;
        }
        int left = x + textOffsetX;
        int top = y + textOffsetY;
        for (int line = 0; line < lines.length; line++)
        {
            int indent = 0;
            // Horizontal alignment is within textWidth, measured per line.
            if ((flags & 2) != 0)
            {
                indent = (textWidth - font.stringWidth(lines[line])) / 2;
            }
            else if ((flags & 1) != 0)
            {
                indent = textWidth - font.stringWidth(lines[line]);
            }
            int lineY = line * font.getHeight();
            // outlined text
            if ((flags & 0x1000) != 0)
            {
                // Black copies at the four diagonal one-pixel offsets form an outline under the
                // colored text.
                graphics.setColor(0);
                graphics.drawString(lines[line], left - 1 + indent, top - 1 + lineY, 20);
                graphics.drawString(lines[line], left + 1 + indent, top - 1 + lineY, 20);
                graphics.drawString(lines[line], left - 1 + indent, top + 1 + lineY, 20);
                graphics.drawString(lines[line], left + 1 + indent, top + 1 + lineY, 20);
            }
            graphics.setColor(color);
            graphics.drawString(lines[line], left + indent, top + lineY, 20);
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at the last space that fit or at a
     * newline; the break character is dropped. Example: "ab cd" with room for three characters
     * yields "ab" and "cd". Empty text gives no lines, and breaks holds at most 512 line ends.
     */
    public final String[] wrapText(String text, int maxWidth, Font font)
    {
        int start = 0;
        int end = 0;
        int[] breaks = new int[512];
        int count = 0;
        while (end < text.length())
        {
            int pos = start;
            char ch;
            // Character widths are summed until they reach maxWidth; end tracks the latest space
            // seen, so the line breaks there.
            for (int width = 0; width < maxWidth; width += font.charWidth(ch))
            {
                if (pos == text.length())
                {
                    end = pos;
                    break;
                }
                if ((ch = text.charAt(pos++)) == '\n')
                {
                    end = pos - 1;
                    break;
                }
                if (ch == ' ')
                {
                    end = pos - 1;
                }
            }
            // No break point fit in the width: the word is not cut, and the line runs on to the
            // next character below '0', such as a space.
            if (end - start < 1)
            {
                for (; pos < text.length() && text.charAt(pos) >= '0'; pos++) {}
                end = pos;
            }
            // Skips the space or newline that ended the line.
            start = end + 1;
            breaks[count] = end;
            count++;
        }
        String[] lines = new String[count];
        int from = 0;
        for (int line = 0; line < count; line++)
        {
            int to = breaks[line];
            lines[line] = text.substring(from, to);
            from = to + 1;
        }
        return lines;
    }

    /**
     * Draws the layers requested since the last paint in a fixed order, later ones covering
     * earlier ones: clear, centered image, queued text, menu labels, slot select screen, world,
     * message box, and finally Game's dialog.
     */
    public final void render()
    {
        // Taken before textPending is consumed below, so queued text keeps the world from being
        // drawn over it.
        skipWorldDraw = textPending;
        if (clearPending)
        {
            clearPending = false;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(clearColor);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (centerImage != null)
        {
            drawCentered(centerImage);
            // The centered image is drawn once per request.
            centerImage = null;
            if (game.stage == 11)
            {
                drawSprite(miscImage, screenWidth - 16, screenHeight - 6, 5, miscFrames, 2);
            }
        }
        // While the select screen is up, queued text stays pending.
        if (textPending && !selectScreenVisible)
        {
            textPending = false;
            drawText(pendingText, pendingTextX, pendingTextY, pendingTextColor, pendingTextFlags);
        }
        if (menuTextVisible)
        {
            // The two labels sit one line above and one line below the vertical center.
            drawText(game.slotLabels[0], 0, -lineHeight, 11820589, 26);
            drawText(game.slotLabels[2], 0, lineHeight, 11820589, 26);
        }
        // Select screen: counts idle ticks and draws the title; unless spareFlag is set, it adds a
        // player frame between two misc sprites and two more player frames nudged by
        // offsets[selectedSlot].
        if (selectScreenVisible && !menuTextVisible)
        {
            game.idleTicks++;
            int[] offsets = {4, -1, 1, 3};
            drawText(game.gameTexts[14][0], 0, 5, 8934656, 2);
            if (!game.spareFlag)
            {
                int top = 5 + lineHeight * 2;
                drawSprite(game.player.image, screenWidth / 2 - 12 + 5, top + 6, 29, game.player.frames, 3);
                drawSprite(miscImage, screenWidth / 2 - 14 - 13, top + 9, 12, miscFrames, 2);
                drawSprite(miscImage, screenWidth / 2 + 14, top + 9, 13, miscFrames, 2);
                top += 27;
                drawSprite(game.player.image, offsets[game.selectedSlot] + screenWidth / 2 - 14, top, 8, game.player.frames, 3);
                drawSprite(game.player.image, offsets[game.selectedSlot] + screenWidth / 2 + 14, top, 9, game.player.frames, 3);
            }
        }
        // Game.refresh is consumed here, so the world is drawn once per request.
        if (game.refresh)
        {
            game.refresh = false;
            drawWorld();
        }
        if (game.ready)
        {
            drawMessage();
        }
        game.paintDialog(graphics);
    }

    /**
     * Builds a tone Sound (format 1) for each hex string; a failure ends the loop and leaves later
     * slots null. soundData is dropped afterwards, so a second call fails inside the try and
     * leaves sounds as it was.
     */
    public final void initSounds()
    {
        try
        {
            sounds = new Sound[soundData.length];
            for (int i = 0; i < soundData.length; i++)
            {
                sounds[i] = new Sound(hexToBytes(soundData[i]), 1);
                sounds[i].init(hexToBytes(soundData[i]), 1);
            }
        }
        catch (Exception exception) { }
        soundData = null;
    }

    // decodes a string of upper-case hex digit pairs
    public final byte[] hexToBytes(String hex)
    {
        // Example: "4A" gives low digit 10 and high digit 4, so 4 * 16 + 10 = 74.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2)
        {
            char low;
            int value;
            if ((low = hex.charAt(i + 1)) >= '0' && low <= '9')
            {
                value = low - 48;
            }
            else
            {
                value = low - 65 + 10;
            }
            char high;
            if ((high = hex.charAt(i)) >= '0' && high <= '9')
            {
                value = value + (high - 48) * 16;
            }
            else
            {
                value = value + (high - 65 + 10) * 16;
            }
            bytes[i / 2] = (byte) value;
        }
        return bytes;
    }

    /**
     * Stops the current sound first, so only one plays at a time. With music off nothing plays and
     * currentSound stays -1; otherwise index is recorded even if play threw.
     */
    public final void playSound(int index, int loops)
    {
        stopSound();
        if (!game.musicOn)
        {
            return;
        }
        try
        {
            sounds[index].play(loops);
        }
        catch (Exception exception) { }
        currentSound = index;
    }

    /**
     * Errors from stop are ignored; currentSound is cleared either way.
     */
    public final void stopSound()
    {
        if (currentSound != -1)
        {
            try
            {
                sounds[currentSound].stop();
            }
            catch (Exception exception) { }
            currentSound = -1;
        }
    }

    /**
     * Starts the stage music with 10 loops, only in stage 22 while active and when no Sound
     * reports state 0, which is Sound.SOUND_PLAYING.
     */
    public final void restartMusic()
    {
        if (game.stage == 22 && game.active)
        {
            boolean idle = true;
            for (int i = 0; i < sounds.length; i++)
            {
                if (sounds[i].getState() == 0)
                {
                    idle = false;
                }
            }
            if (idle)
            {
                playSound(stageSounds[Game.levelNo], 10);
            }
        }
    }

    /**
     * Vibrates at strength 32 for duration milliseconds when vibration is on; devices that throw
     * are ignored.
     */
    public final void vibrate(int duration)
    {
        if (!game.vibrationOn)
        {
            return;
        }
        try
        {
            DeviceControl.startVibra(32, duration);
        }
        catch (Exception exception) { }
    }

    /**
     * Shows a black screen synchronously before the slower sound setup.
     */
    public final void initialize()
    {
        clearScreen(0);
        redraw();
        initSounds();
    }

    /**
     * Must run before startStage: it builds the player, the tile buffer that setMap fills and the
     * pickup that startStage and loadLevel reset.
     */
    public final void initWorld()
    {
        scriptPos = 0;
        game.player = new Hero(this);
        game.player.state = 66;
        initTileBuffer(screenWidth, screenHeight);
        pickup = new Effect(this);
        pickup.setBox(3, 4, 7, 9);
        miscImage = loadImage("/misc.png");
        miscFrames = game.readResource("/misc.cor");
    }

    // a pack starts with a table of 4-byte offsets; entry n spans offset n to offset n + 1
    public final byte[] readPackEntry(String name, int index)
    {
        // index is 1-based: entry 1 reads the offsets at bytes 0 and 4 and copies the bytes
        // between them.
        index--;
        byte[] pack = game.readResource("/" + name);
        int pos = 4 * index;
        // Big-endian 32-bit offset; each byte is masked after shifting to undo sign extension.
        int start = (pack[pos] << 24 & ~0xffffff) + (pack[pos + 1] << 16 & 0xff0000) + (pack[pos + 2] << 8 & 0xff00)
                + (pack[pos + 3] & 0xff);
        pos += 4;
        int end = (pack[pos] << 24 & ~0xffffff) + (pack[pos + 1] << 16 & 0xff0000)
                + (pack[pos + 2] << 8 & 0xff00) + (pack[pos + 3] & 0xff);
        int length = end - start;
        byte[] entry = new byte[length];
        for (int i = 0; i < length; i++)
        {
            entry[i] = pack[start + i];
        }
        return entry;
    }

    /**
     * Loads map levelNumber of the set chosen by Game.levelNo from folder/set.zpk and its script
     * from /folder/levelNumber.scr, then turns spawn tiles into actors. Character images other
     * than the selected one are freed first to save memory. The actor images and frames come from
     * startStage, apart from the large enemy on Game.levelNo 3.
     */
    public final void loadLevel(String folder, int levelNumber)
    {
        String path = folder + "/";
        for (int i = 0; i < 7; i++)
        {
            if (i != game.selectedSlot)
            {
                characterImages[i] = null;
            }
        }
        for (int i = 0; i < 2; i++)
        {
            game.bullets[i].life = 0;
        }
        if (Game.levelNo == 3 && largeEnemyImage == null)
        {
            largeEnemyImage = loadImage("/uruk.png");
            largeEnemyFrames = game.readResource("/uruk.cor");
        }
        particleTimer = 0;
        pickup.active = false;
        int specialCount = 0;
        if (Game.levelNo == 3)
        {
            levelSetName = "moria";
            mapWidths = MORIA_MAP_WIDTHS;
            mapHeights = MORIA_MAP_HEIGHTS;
        }
        else if (Game.levelNo == 5)
        {
            mapWidths = MARSH_MAP_WIDTHS;
            mapHeights = MARSH_MAP_HEIGHTS;
            levelSetName = "cienaga";
        }
        else
        {
            mapWidths = HELM_MAP_WIDTHS;
            mapHeights = HELM_MAP_HEIGHTS;
            levelSetName = "helm";
        }
        // Map 18 gets its own sky gradient, set before setMap caches the tiles with it.
        if (levelNumber == 18)
        {
            setGradient(16, 2, 96, 255, 111, 96, 10);
        }
        byte[] tiles = readPackEntry(path + levelSetName + ".zpk", levelNumber);
        level = levelNumber;
        script = game.readResource("/" + path + levelNumber + ".scr");
        scriptPos = 0;
        // setMap keeps tiles as the live map, so the spawn tiles overwritten below also change the
        // map.
        setMap(tiles, mapWidths[level - 1], mapHeights[level - 1], tileset);
        int actorCount = 0;
        // Tiles of value 6 each get a scriptEntries row holding the tile index.
        for (int i = 0; i < tiles.length; i++)
        {
            if (tiles[i] == 6)
            {
                specialCount++;
            }
        }
        scriptEntries = new int[specialCount][2];
        int next = 0;
        for (int i = 0; i < tiles.length; i++)
        {
            if (tiles[i] == 6)
            {
                scriptEntries[next][0] = i;
                scriptEntries[next++][1] = 0;
            }
        }
        boolean hasSpare = false;
        // Every tile of 28 or more reserves an actor slot; one extra slot at the end is kept for
        // game.effects[0] when any tile reaches NAME_CODES[6].
        for (int i = 0; i < tiles.length; i++)
        {
            if (tiles[i] >= 28)
            {
                actorCount++;
                if (tiles[i] >= NAME_CODES[6])
                {
                    hasSpare = true;
                }
            }
        }
        if (hasSpare)
        {
            actorCount++;
        }
        game.actors = new Actor[actorCount];
        if (hasSpare)
        {
            for (int i = 0; i < 1; i++)
            {
                game.actors[actorCount - 1 - i] = game.effects[i];
                game.actors[actorCount - 1 - i].counter = 0;
                game.actors[actorCount - 1 - i].visible = false;
            }
        }
        int actor = 0;
        for (int i = 0; i < tiles.length; i++)
        {
            // Spawn tiles become actors placed from the tile index: column i % width and row i /
            // width, times 16. Example: i 45 in a 20-wide map is column 5, row 2, so a large enemy
            // starts at x 62, y -13. Each spawn tile is then set to 8.
            switch (tiles[i])
            {
            case 29:
            case 32:
            case 33:
                game.actors[actor] = new Effect(this);
                game.actors[actor]
                        .init(largeEnemyImage, 53, 53, 5, -18 + i % mapWidths[level - 1] * 16, -53 + i / mapWidths[level - 1] * 16 + 8,
                        largeEnemyFrames, map);
                game.actors[actor].setType(0);
                // Tiles 32 and 33 start the large enemy in state 5, facing -1 or 1.
                if (tiles[i] > 30)
                {
                    game.actors[actor].state = 5;
                    if (tiles[i] == 32)
                    {
                        game.actors[actor].direction = -1;
                    }
                    else
                    {
                        game.actors[actor].direction = 1;
                    }
                }
                tiles[i] = 8;
                actor++;
                break;
            case 30:
                tiles[i] = 8;
                game.actors[actor] = new Effect(this);
                game.actors[actor]
                        .init(enemyImage, 28, 28, 3, -6 + i % mapWidths[level - 1] * 16, -12 + i / mapWidths[level - 1] * 16, enemyFrames,
                        map);
                game.actors[actor].setType(2);
                actor++;
                break;
            case 31:
                tiles[i] = 8;
                game.actors[actor] = new Effect(this);
                game.actors[actor].init(batImage, 33, 13, 2, i % mapWidths[level - 1] * 16, i / mapWidths[level - 1] * 16, batFrames, map);
                game.actors[actor].setType(3);
                actor++;
                break;
            default:
                break;
            }
        }
        // On Game.levelNo 5 the actors built above are replaced by one inactive enemy and five
        // bats in the map's rightmost columns.
        if (Game.levelNo == 5)
        {
            game.actors = new Actor[6];
            game.actors[0] = new Effect(this);
            game.actors[0].init(enemyImage, 30, 43, 1, 0, 0, enemyFrames, map);
            game.actors[0].active = false;
            for (int i = 1; i < 6; i++)
            {
                // nextInt can be negative, so value % 32 spans -31 to 31 and the bats start
                // between y 49 and 111; delay ranges from -16 to -304.
                int value = random.nextInt();
                game.actors[i] = new Effect(this);
                Effect bat = (Effect) game.actors[i];
                bat.init(batImage, 33, 13, 2, (mapWidths[level - 1] - i) * 16, 80 + value % 32, batFrames, map);
                bat.setType(3);
                bat.delay = -(10 + value % 10) * 16;
                bat.storedValue = bat.y;
                if (level > 1)
                {
                    bat.state = 3;
                }
                bat.counter = i;
            }
        }
    }

    /**
     * Resets player, HUD, effects and script state and frees the previous stage's images, then
     * loads the images, sky gradient, map, actors and script for stageNumber. Numbers without a
     * case only reset.
     */
    public final void startStage(int stageNumber)
    {
        game.gameCounter = 0;
        level = 0;
        game.alarmRaised = false;
        healthStable = false;
        game.idleTicks = 0;
        firstFrame = true;
        game.player.active = true;
        pickup.active = false;
        game.player.health = 100;
        game.player.energy = 100;
        game.player.hazardTime = 0;
        stageMode = 1;
        scrollDistance = 0;
        batImage = null;
        batFrames = null;
        largeEnemyImage = null;
        largeEnemyFrames = null;
        enemyImage = null;
        enemyFrames = null;
        tileset = null;
        for (int i = 0; i < 2; i++)
        {
            game.bullets[i].life = 0;
        }
        for (int i = 0; i < 1; i++)
        {
            game.effects[i].counter = 0;
            game.effects[i].active = false;
        }
        particleTimer = 0;
        for (int i = 0; i < 7; i++)
        {
            // Characters are unloaded and snapped to their targets so no walk carries over.
            characterImages[i] = null;
            characterX[i] = characterTargetX[i];
        }
        scrollDistance = 0;
        game.player.stuckTime = 0;
        game.active = false;
        scriptPos = 0;
        System.gc();
        switch (stageNumber)
        {
        case 3:
            terrainStyle = 1;
            level = 1;
            tileset = loadImage("/moria.png");
            batImage = loadImage("/bat.png");
            batFrames = game.readResource("/bat.cor");
            enemyImage = loadImage("/orcoe.png");
            enemyFrames = game.readResource("/orcoe.cor");
            setGradient(80, 80, 96, 80, 80, 96, 60);
            // loadLevel reads moria/1.scr, and the script is then replaced by entry 9 of scr.zpk.
            loadLevel("moria", 1);
            script = readPackEntry("scr.zpk", 9);
            break;
        case 5:
            game.selectedSlot = 0;
            terrainStyle = 2;
            tileset = loadImage("/mordor.png");
            batImage = loadImage("/bat.png");
            batFrames = game.readResource("/bat.cor");
            enemyImage = loadImage("/fantasma.png");
            enemyFrames = game.readResource("/fantasma.cor");
            setGradient(140, 166, 122, 169, 203, 141, 10);
            loadLevel("cienaga", 1);
            break;
        case 6:
            terrainStyle = 1;
            tileset = loadImage("/castillo.png");
            largeEnemyImage = loadImage("/uruk.png");
            largeEnemyFrames = game.readResource("/uruk.cor");
            enemyImage = loadImage("/orcoe.png");
            enemyFrames = game.readResource("/orcoe.cor");
            batImage = loadImage("/bat.png");
            batFrames = game.readResource("/bat.cor");
            setGradient(16, 16, 112, 0, 0, 32, 30);
            loadLevel("helm", 1);
            script = readPackEntry("scr.zpk", 7);
            break;
        case 7:
            {
                game.selectedSlot = 0;
                terrainStyle = 2;
                tileset = loadImage("/mordor.png");
                // Map entry 5 is used as a 10 by 60 map with a single Hero actor.
                byte[] tiles = readPackEntry("map.zpk", 5);
                game.actors = new Actor[1];
                game.actors[0] = new Hero(this);
                setGradient(64, 64, 64, 138, 255, 168, 60);
                setMap(tiles, 10, 60, tileset);
                script = readPackEntry("scr.zpk", 6);
                stageMode = 4;
                break;
            }
        case 8:
            {
                stageMode = 4;
                game.selectedSlot = 0;
                terrainStyle = 2;
                tileset = loadImage("/mordor.png");
                byte[] tiles = readPackEntry("map.zpk", 6);
                // Slot 4 holds the large actor; slots 0 to 3 are four small ones that start
                // inactive.
                game.actors = new Actor[5];
                largeEnemyImage = loadImage("/shelob.png");
                largeEnemyFrames = game.readResource("/shelob.cor");
                enemyImage = loadImage("/spider.png");
                enemyFrames = game.readResource("/spider.cor");
                game.actors[4] = new Effect(this);
                game.actors[4].init(largeEnemyImage, 50, 52, 10, 103, -52, largeEnemyFrames, map);
                game.actors[4].setType(5);
                for (int i = 0; i < 4; i++)
                {
                    game.actors[i] = new Effect(this);
                    game.actors[i].init(enemyImage, 12, 12, 4, 0, 0, enemyFrames, map);
                    game.actors[i].setType(6);
                    game.actors[i].active = false;
                }
                setGradient(80, 80, 96, 80, 80, 96, 60);
                setMap(tiles, 16, 16, tileset);
                script = readPackEntry("scr.zpk", 10);
                break;
            }
        case 9:
            {
                stageMode = 2;
                game.selectedSlot = 0;
                terrainStyle = 2;
                tileset = loadImage("/mordor.png");
                byte[] tiles = readPackEntry("map.zpk", 3);
                setGradient(143, 72, 0, 32, 28, 24, 60);
                batImage = loadImage("/bat.png");
                batFrames = game.readResource("/bat.cor");
                enemyImage = loadImage("/orcoe.png");
                enemyFrames = game.readResource("/orcoe.cor");
                int[] codes;
                // NAME_CODES entries 7, 7, 3 and 6 add up to 300, giving a 30 by 50 map; the i %
                // 30 below matches that width.
                int size = (codes = NAME_CODES)[7] + codes[7] + codes[3] + codes[6];
                setMap(tiles, size / 10, size / 6, tileset);
                game.actors = new Actor[11];
                int count = 0;
                for (int i = 0; i < tiles.length; i++)
                {
                    switch (tiles[i])
                    {
                    case 30:
                        // map is the same array as tiles, so each spawn tile becomes tile 17 in
                        // the live map.
                        map[i] = 17;
                        game.actors[count] = new Effect(this);
                        game.actors[count].init(enemyImage, 28, 28, 3, -6 + i % 30 * 16, -12 + i / 30 * 16, enemyFrames, map);
                        game.actors[count].setType(2);
                        count++;
                        break;
                    case 31:
                        map[i] = 17;
                        game.actors[count] = new Effect(this);
                        game.actors[count].init(batImage, 33, 13, 2, i % 30 * 16, i / 30 * 16, batFrames, map);
                        game.actors[count].setType(3);
                        count++;
                        break;
                    default:
                        break;
                    }
                }
                // The slot after the last spawned actor holds game.effects[0].
                for (int i = 0; i < 1; i++)
                {
                    game.actors[count + i] = game.effects[i];
                }
                // With the same table this is command 20 for target 6, which loads that character;
                // characterVisible[6] is then cleared so it starts hidden.
                runCommand(codes[7] / 4, codes[9] / 19, 0, false);
                script = readPackEntry("scr.zpk", 5);
                characterVisible[6] = false;
                break;
            }
        case 10:
            {
                stageMode = 6;
                game.selectedSlot = 0;
                terrainStyle = 2;
                tileset = loadImage("/mordor.png");
                byte[] tiles = readPackEntry("map.zpk", 2);
                game.actors = new Actor[2];
                game.actors[0] = new Hero(this);
                // game.effects[0] joins as actor 1, reset and hidden.
                for (int i = 0; i < 1; i++)
                {
                    game.actors[i + 1] = game.effects[i];
                    game.actors[i + 1].counter = 0;
                    game.actors[i + 1].visible = false;
                }
                setGradient(255, 128, 32, 255, 32, 0, 16);
                setMap(tiles, 20, 15, tileset);
                script = readPackEntry("scr.zpk", 4);
                break;
            }
        default:
            break;
        }
        System.gc();
    }

    /**
     * Moves the camera toward the player, then draws tiles, stage effects, bullets, actors, script
     * characters, markers, sparks, pickup and particles, and ends with the HUD. While a message
     * awaits a key during play it only continues the message.
     */
    public final void drawWorld()
    {
        frameCount = game.idleTicks;
        if (game.awaitingKey && game.playing && !game.forceRedraw)
        {
            drawMessage();
            return;
        }
        // The camera moves only while the game is active and no dialog needs redrawing.
        if (game.active && !game.dialogDirty)
        {
            int previousX = followX;
            // The target leads the player by an eighth of the screen in the facing direction: x
            // 100 facing 1 on a 128-wide screen gives 130.
            int targetX = game.player.x + 14 + game.player.direction * (screenWidth >> 3);
            int targetY = game.player.y + 14 - (screenHeight >> 4);
            int speed = game.player.landed ? 3 : 2;
            // Horizontal easing: steps of speed while far, speed - 1 when exactly speed away, then
            // 1 pixel. Example with speed 3 toward 100: 90 goes to 93, 97 to 99, 99 to 100. The
            // second chain mirrors this when moving left.
            if (followX < targetX - speed)
            {
                followX += speed;
            }
            else if (followX <= targetX - speed)
            {
                followX += speed - 1;
            }
            else if (followX < targetX)
            {
                followX++;
            }
            if (followX > targetX + speed)
            {
                followX -= speed;
            }
            else if (followX >= targetX + speed)
            {
                followX -= speed - 1;
            }
            else if (followX > targetX)
            {
                followX--;
            }
            // Vertical movement is capped at 8 pixels per frame; within 8 it snaps to the target.
            int step;
            if ((step = Math.abs(followY - targetY)) > 8)
            {
                step = 8;
            }
            if (followY < targetY - step)
            {
                followY += step;
            }
            else if (followY > targetY + step)
            {
                followY -= step;
            }
            else
            {
                followY = targetY;
            }
            scrollDistance += followX - previousX;
        }
        cameraX = followX;
        // The first frame of a stage only settles the camera, unless a message or a forced redraw
        // needs the screen.
        if (firstFrame && pendingMessage == null && !game.forceRedraw)
        {
            firstFrame = false;
            return;
        }
        game.forceRedraw = false;
        firstFrame = false;
        // The shake offset applies to this frame only.
        centerOn(cameraX + shakeX, followY + shakeY);
        if (shakeX != 0 || shakeY != 0)
        {
            shakeX = 0;
            shakeY = 0;
        }
        // Queued text is being shown, so the world is left undrawn under it.
        if (skipWorldDraw)
        {
            return;
        }
        drawTiles(graphics);
        // Game.levelNo 9 spawns effect 7 a screen height above the player every 35 frames and sets
        // marker frame 13 at 336, 128 each frame.
        if (Game.levelNo == 9)
        {
            if (frameCount % 35 == 0)
            {
                game.spawnEffect(game.player.x + random.nextInt() % 80, game.player.y - screenHeight, 0, 7);
            }
            markerY = 128;
            markerX = 336;
            markerFrame = 13;
        }
        else if (game.active && Game.levelNo == 10 && frameCount % 30 == 0)
        {
            // This is Game.levelNo 10 every 30 frames while active: effect 7 once actor 0's health
            // is below 50, plus particles from one of five columns stepped by frameCount.
            if (game.actors[0].health < 50)
            {
                game.spawnEffect(game.player.x + random.nextInt() % 80, 48, 0, 7);
            }
            spawnParticles((15 + frameCount / 20 % 5) * 16, 160, 0, -(frameCount * 27 % 8));
        }
        int offsetX = -scrollX;
        viewOffsetX = offsetX;
        if (game.sceneReady)
        {
            // Bullets use enemy frame 5 or 11 depending on the sign of moveX.
            for (int i = 0; i < 2; i++)
            {
                if (game.bullets[i].life > 0)
                {
                    int shotX = game.bullets[i].x + offsetX;
                    int shotY = game.bullets[i].y - scrollY;
                    int frame = game.bullets[i].moveX > 0 ? 5 : 11;
                    drawSprite(enemyImage, shotX, shotY + 6, frame, enemyFrames, 3);
                }
            }
        }
        // Game.levelNo 8: a line from the top of the map down to actor 4, drawn before the actors
        // so they cover it; after them actor 4 is drawn again with the next frame, followed by a
        // second line between its stored end points.
        if (Game.levelNo == 8)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(12105936);
            graphics.drawLine(-scrollX + game.actors[4].x + game.actors[4].anchorOffset, -scrollY + 0, -scrollX + game.actors[4].x + game.actors[4].anchorOffset,
                    -scrollY + game.actors[4].y + game.actors[4].anchorOffset);
        }
        for (int i = 0; i < game.actors.length; i++)
        {
            game.actors[i].draw();
            // Actors in state 5 get an extra enemy frame 12 drawn at a fixed offset from them.
            if (game.actors[i].state == 5)
            {
                int carriedX = game.actors[i].x + offsetX + 8;
                int carriedY = game.actors[i].y - scrollY - 28 + 53 + 8;
                drawSprite(enemyImage, carriedX, carriedY, 12, enemyFrames, 3);
            }
        }
        if (Game.levelNo == 8)
        {
            game.actors[4].frame++;
            game.actors[4].draw();
            game.actors[4].frame--;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(12105936);
            graphics.drawLine(-scrollX + game.actors[4].lineStartX, -scrollY + game.actors[4].lineStartY + 4, -scrollX + game.actors[4].lineEndX, -scrollY + game.actors[4].lineEndY + 4);
        }
        // Script characters are drawn after the actors, 4 pixels lower than their stored y.
        for (int i = 0; i < 7; i++)
        {
            if (characterImages[i] != null && characterVisible[i])
            {
                drawSprite(characterImages[i], offsetX + characterX[i], -scrollY + characterY[i] + 4, characterFrame[i], characterFrames[i], 3);
            }
        }
        // Rectangle sized by stuckTime: webHeight = min(6, 11 - stuckTime / 3) * 2 / 3, so
        // stuckTime 9 gives 4 and a rectangle 8 high, shrinking as stuckTime grows.
        if (Game.levelNo == 8 && game.player.stuckTime > 1 && game.player.health > 1)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(12105936);
            int webHeight = Math.min(6, 10 - game.player.stuckTime / 3 + 1) * 2 / 3;
            graphics.fillRect(-scrollX + game.player.x + 10, -scrollY + game.player.y + 24 - webHeight, 8, webHeight * 2);
        }
        // Markers show on even frames only, which makes them blink; markerFrame is cleared after
        // each draw.
        if (game.active && frameCount % 2 == 0 && markerFrame > 0)
        {
            drawSprite(miscImage, offsetX + markerX, -scrollY + markerY, markerFrame, miscFrames, 2);
            markerFrame = 0;
        }
        // The spark lands within 13 pixels of the player's center; the timer stops after reaching
        // 16.
        if (hitSparkTimer > 0)
        {
            hitSparkTimer++;
            sparkX = 14 + game.player.x + random.nextInt() % 14;
            sparkY = 14 + game.player.y + random.nextInt() % 14;
            if (hitSparkTimer > 15)
            {
                hitSparkTimer = 0;
            }
        }
        if (game.sceneReady)
        {
            drawEffects();
        }
        // Particle type 3 at tick 25 requests next action 2; drawEffects does the same when the
        // scene is ready.
        if (particleType == 3 && particleTimer == 25)
        {
            game.nextAction = 2;
        }
        if (sparkX != -1)
        {
            drawSprite(miscImage, offsetX + sparkX, -scrollY + sparkY, 6, miscFrames, 2);
            sparkX = -1;
        }
        // Reduces to: every 24th frame with slot 0 selected while active, if the player is active
        // and character 0 hidden, or highlight is set, character 0 is drawn once.
        if (game.active && frameCount % 8 == 0 && (game.selectedSlot == 0 && game.player.active && !characterVisible[0] || game.highlight) && frameCount % 24 == 0 && game.selectedSlot == 0)
        {
            drawSprite(characterImages[0], offsetX + characterX[0], -scrollY + characterY[0] + 4, characterFrame[0], characterFrames[0], 3);
        }
        drawHud();
    }

    /**
     * Shows the pending message instead of the HUD and marks the game as awaiting a key;
     * otherwise, while active, draws portrait, health and energy bars, and stage warnings.
     */
    public final void drawHud()
    {
        if (pendingMessage != null)
        {
            showMessage(pendingMessage, messageFace);
            game.awaitingKey = true;
            return;
        }
        if (game.active)
        {
            drawSprite(characterImages[game.selectedSlot], 3, 3, 29, characterFrames[game.selectedSlot], 3);
            graphics.setColor(16711680);
            // Health differing from the last drawn value turns the bar a lighter color for that
            // frame and vibrates only on the first changed frame after a stable one.
            if (game.player.health != game.player.storedValue)
            {
                graphics.setColor(16777088);
                game.player.storedValue = game.player.health;
                if (healthStable)
                {
                    vibrate(500);
                }
                healthStable = false;
            }
            else
            {
                healthStable = true;
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (game.player.health > 0)
            {
                // Bars are 35 pixels at 100; health 60 draws 21 pixels.
                graphics.fillRect(30, 4, 35 * game.player.health / 100, 2);
            }
            graphics.setColor(255);
            // The energy bar is greyed while energy is below the special cost of the selected
            // character.
            if (game.player.energy < game.player.specialCost[game.selectedSlot])
            {
                graphics.setColor(6316128);
            }
            graphics.fillRect(30, 9, 35 * game.player.energy / 100, 2);
            drawSprite(game.player.image, 29, 15, 8, game.player.frames, 3);
            drawSprite(game.player.image, 57, 15, 9, game.player.frames, 3);
            boolean alerted = false;
            // The alert icon shows if any actor is alerted or the alarm was raised.
            for (int i = 0; i < game.actors.length; i++)
            {
                alerted = alerted || game.actors[i].alerted;
            }
            if (alerted || game.alarmRaised)
            {
                drawSprite(miscImage, screenWidth - 16, 0, 2, miscFrames, 2);
            }
            // The warning icon blinks, 5 frames on of 10, when actor 0 of Game.levelNo 7 is lower
            // than y 96 or hazardTime exceeds 100.
            if (frameCount % 10 < 5 && (Game.levelNo == 7 && game.actors[0].y > 96 || game.player.hazardTime > 100))
            {
                drawSprite(miscImage, screenWidth - 32, 0, 11, miscFrames, 2);
            }
            graphics.setColor(12595183);
            // Boss bars: actor 4 of Game.levelNo 8 scales 300 health to 62 pixels; actor 0 of
            // Game.levelNo 10 scales 100 health to 34 pixels.
            if (Game.levelNo == 8)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(2 + screenWidth / 2 - 20, screenHeight - 7, 62 * game.actors[4].health / 300, 2);
            }
            if (Game.levelNo == 10)
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (game.actors[0].health > 0)
                {
                    graphics.fillRect(2 + screenWidth / 2 - 20, screenHeight - 7, 34 * game.actors[0].health / 100, 2);
                }
            }
        }
    }

    /**
     * Runs one script command and returns true when the script may move past it; false keeps it on
     * the same record to retry next step. target is mostly a character id; value is a column, tile
     * index, frame or text index. Unknown commands return true and are skipped.
     */
    public final boolean runCommand(int command, int target, int value, boolean fromScript)
    {
        // Screen column width for commands 7 and 8; a 128-wide screen gives 25.
        int column = screenWidth / 5;
        switch (command)
        {
        // Command 0 waits until no character walks.
        case 0:
            if (!charactersMoving)
            {
                return true;
            }
            return false;
        // Command 1 sets next action 1 once walking stops and never advances by itself.
        case 1:
            if (!charactersMoving)
            {
                game.nextAction = 1;
            }
            return false;
        // Command 5 turns an arrived character: a negative value sets frame 15, a positive one
        // frame 0; the step after the frame matches returns true.
        case 5:
            if (characterTargetX[target] != characterX[target])
            {
                return false;
            }
            if (value < 0 && characterFrame[target] == 15)
            {
                return true;
            }
            if (value > 0 && characterFrame[target] == 0)
            {
                return true;
            }
            if (value < 0)
            {
                characterFrame[target] = 15;
            }
            else
            {
                characterFrame[target] = 0;
            }
            return false;
        // Command 6 queues text gameTexts[15][value] with portrait target; from a script it moves
        // scriptPos itself and returns false so stepScript does not advance twice.
        case 6:
            if (Game.levelNo == 5)
            {
                game.actors[0].state = 3;
            }
            pendingMessage = game.gameTexts[15][value];
            messageFace = target;
            if (fromScript)
            {
                scriptPos += 6;
            }
            return false;
        // Command 7 places a character at screen column value: x = scrollX + 14 + column * value,
        // with y taken from the focus character. Example: scrollX 40, column 25, value 2 gives
        // 104.
        case 7:
            characterX[target] = 14 - viewOffsetX + column * value;
            characterTargetX[target] = characterX[target];
            characterY[target] = characterY[focusCharacter];
            break;
        // Command 8 starts a walk to screen column value once the previous walk has ended; frame
        // 16 walks left, frame 1 right.
        case 8:
            if (characterTargetX[target] != characterX[target])
            {
                return false;
            }
            characterTargetX[target] = 14 - viewOffsetX + column * value;
            if (characterTargetX[target] < characterX[target])
            {
                characterFrame[target] = 16;
                break;
            }
            characterFrame[target] = 1;
            break;
        // Command 9 places a character at map tile index value, 28 pixels above the tile's top
        // edge.
        case 9:
            characterX[target] = value % mapWidth * 16;
            characterY[target] = value / mapWidth * 16 - 28;
            characterTargetX[target] = characterX[target];
            break;
        // Command 10 focuses the camera on a character and waits until it has arrived.
        case 10:
            focusCharacter = target;
            followX = characterX[target] + 14;
            followY = characterY[target] + 14 - (screenHeight >> 4);
            centerOn(followX, followY);
            scrollDistance = scrollX;
            if (characterTargetX[target] != characterX[target])
            {
                return false;
            }
            break;
        // Command 11 toggles visibility after arrival; command 12 sets a frame and waits for all
        // walking to stop.
        case 11:
            if (characterTargetX[target] != characterX[target])
            {
                return false;
            }
            characterVisible[target] = !characterVisible[target];
            break;
        case 12:
            if (!charactersMoving)
            {
                characterFrame[target] = value;
            }
            if (!charactersMoving)
            {
                return true;
            }
            return false;
        // Commands 15 and 16 nudge by two thirds of value and pause one step through scriptWait.
        case 15:
            characterX[target] += value * 2 / 3;
            characterTargetX[target] = characterX[target];
            scriptWait = true;
            break;
        case 16:
            scriptWait = true;
            characterY[target] += value * 2 / 3;
            break;
        // Command 17 writes tile target at index value; the changed key makes updateTileBuffer
        // redraw that cell.
        case 17:
            map[value] = (byte) target;
            break;
        case 18:
            playSound(target, value);
            break;
        // Command 20 loads a character's image and frames; on Game.levelNo 3, ids 0 and 1 other
        // than the selected slot stay unloaded.
        case 20:
            characterImages[target] = null;
            if (Game.levelNo == 3 && target < 2 && target != game.selectedSlot)
            {
                break;
            }
            characterImages[target] = loadImage("/" + CHARACTER_NAMES[target] + ".png");
            characterFrames[target] = readPackEntry("cor.zpk", target + 1);
            characterVisible[target] = true;
            characterFrame[target] = 0;
            break;
        // Command 21 unloads a character after it arrives; command 24 only pauses one step.
        case 21:
            if (characterTargetX[target] != characterX[target])
            {
                return false;
            }
            characterImages[target] = null;
            break;
        case 24:
            scriptWait = true;
            break;
        // Command 25 holds until the selected character is 1 to 15 pixels left of target: 100
        // against 108 gives 0, so it advances.
        case 25:
            if (Math.abs(characterX[game.selectedSlot] - characterX[target] + 8) < 8)
            {
                return true;
            }
            return false;
        // Command 26 waits for the player's ground row to equal value; command 27 holds the script
        // on this record indefinitely.
        case 26:
            if (game.player.groundRow == value)
            {
                return true;
            }
            return false;
        case 27:
            return false;
        default:
            break;
        }
        return true;
    }

    /**
     * Draws one source rectangle at x, y, skipping it if wholly off screen. Flip 0 draws normally,
     * flip 1 mirrors the image with DirectGraphics flag 8192 (FLIP_HORIZONTAL), and any other
     * value draws nothing.
     */
    public final void drawRegion(Image image, int srcX, int srcY, int width, int height, int x, int y, int flip)
    {
        if (x <= screenWidth && x + width >= 0 && y <= screenHeight && y + height >= 0)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.clipRect(x, y, width, height);
            switch (flip)
            {
            case 0:
                graphics.drawImage(image, x - srcX, y - srcY, 20);
                return;
            case 1:
                // In the mirrored image source column srcX ends up at imageWidth - srcX - width,
                // so the image is shifted by that much. Example: image 64 wide, srcX 16, width 16
                // gives x - 32.
                directGraphics.drawImage(image, x + srcX - image.getWidth() + width, y - srcY, 20, 8192);
                return;
            default:
                return;
            }
        }
    }

    // each frame is made of parts of six bytes: offset x, offset y, width, height, source x and y
    public final void drawSprite(Image image, int x, int y, int frame, byte[] frames, int parts)
    {
        // Images that failed to load are skipped.
        if (image == null)
        {
            return;
        }
        // Frames are fixed size, so frame n starts at n * parts * 6; a part with width 0 ends the
        // frame early.
        int pos = frame * (parts * 6);
        for (int part = 0; part < parts; part++)
        {
            byte offsetX = frames[pos++];
            byte offsetY = frames[pos++];
            int width;
            if ((width = frames[pos++]) == 0)
            {
                return;
            }
            int height = frames[pos++];
            int flip = 0;
            // Negative width or height marks a mirrored part: width -16 draws 16 wide with flip 1.
            if (width < 0)
            {
                width *= -1;
                flip = 1;
            }
            if (height < 0)
            {
                height *= -1;
                flip |= 2;
            }
            // Source coordinates are signed bytes offset by 128, covering 0 to 255: byte -128 is 0
            // and 127 is 255.
            drawRegion(image, frames[pos++] + 128, frames[pos++] + 128, width, height, x + offsetX, y + offsetY, flip);
        }
    }

    /**
     * Advances the cutscene by one frame: walks characters toward their targets, then runs the
     * current record through runCommand and moves to the next when it returns true. Returns true
     * only when a record completed this step.
     */
    public final boolean stepScript()
    {
        // Without a script, every character but the selected one is freed.
        if (script == null)
        {
            for (int i = 0; i < 7; i++)
            {
                if (i != game.selectedSlot)
                {
                    characterImages[i] = null;
                }
            }
            return false;
        }
        charactersMoving = false;
        if (scriptWait)
        {
            scriptWait = false;
            return false;
        }
        // Walkers move 1 pixel per step and animate every third frame, cycling 16 to 19 or 1 to 4;
        // within 2 pixels they snap to the target, and frames below 10 round down to 0 or 5.
        for (int i = 0; i < 7; i++)
        {
            if (characterImages[i] != null)
            {
                if (Math.abs(characterX[i] - characterTargetX[i]) >= 2)
                {
                    charactersMoving = true;
                    if (characterX[i] < characterTargetX[i])
                    {
                        characterX[i]++;
                    }
                    if (characterX[i] > characterTargetX[i])
                    {
                        characterX[i]--;
                    }
                    if (frameCount % 3 == 0)
                    {
                        characterFrame[i]++;
                    }
                    if (characterFrame[i] > 19)
                    {
                        characterFrame[i] = 16;
                    }
                    else if (characterFrame[i] > 4 && characterFrame[i] < 6)
                    {
                        characterFrame[i] = 1;
                    }
                }
                else
                {
                    characterX[i] = characterTargetX[i];
                    if (characterFrame[i] < 10)
                    {
                        characterFrame[i] = characterFrame[i] / 5 * 5;
                    }
                }
            }
        }
        // Commands below 25 wait while the active player is in the air, except on Game.levelNo 3;
        // the player is halted meanwhile.
        if (game.active && !game.player.landed && Game.levelNo != 3 && script[scriptPos] < 25)
        {
            if (Game.levelNo == 5)
            {
                game.actors[0].state = 3;
            }
            game.player.command = 0;
            game.player.move(0, 0, 0, false);
            game.player.stop();
            return false;
        }
        boolean advance = false;
        if (!game.awaitingKey)
        {
            // Bytes 2 to 5 of the record form the big-endian value.
            int value = (script[scriptPos + 5] & 0xff) + (script[scriptPos + 4] << 8 & 0xff00) + (script[scriptPos + 3] << 16 & 0xff0000)
                    + (script[scriptPos + 2] << 24 & ~0xffffff);
            // Commands 5 and 6 are held back while anyone walks.
            if (script[scriptPos] != 5 && script[scriptPos] != 6 || !charactersMoving)
            {
                advance = runCommand(script[scriptPos], script[scriptPos + 1], value, true);
            }
            if (advance)
            {
                scriptPos += 6;
            }
        }
        // Past byte 1000 the step reports no progress.
        if (scriptPos > 1000)
        {
            return false;
        }
        return advance;
    }

    public final void setTextBox(int x, int y, int width, int height, Font font)
    {
        textBoxX = x;
        textBoxY = y;
        textBoxWidth = width;
        textBoxHeight = height;
        textFont = font;
    }

    /**
     * Draws the message frame: the image if one is set, else a filled panel with border lines and
     * four 13-pixel corner sprites whose bottom edge is textBoxY + textBoxHeight + 8. With a
     * portrait it draws that character's sprites and starts text 27 pixels right; the cursor
     * returns to the box top.
     */
    public final void drawTextBox()
    {
        graphics.setColor(2232320);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (textBoxImage != null)
        {
            drawCentered(textBoxImage);
        }
        else
        {
            graphics.fillRect(0, 5, screenWidth, textBoxY + textBoxHeight + 8 - 13 + 2);
            graphics.fillRect(5, 0, screenWidth - 13 + 2, textBoxY + textBoxHeight + 8);
            graphics.setColor(8934656);
            graphics.drawLine(5, textBoxY + textBoxHeight + 8 - 1, screenWidth - 6, textBoxY + textBoxHeight + 8 - 1);
            graphics.drawLine(5, 0, screenWidth - 6 + 1, 0);
            graphics.drawLine(0, 5, 0, textBoxY + textBoxHeight + 8 - 6 + 1);
            graphics.drawLine(screenWidth - 1, 5, screenWidth - 1, textBoxY + textBoxHeight + 8 - 6 + 1);
            drawSprite(miscImage, 0, 0, 7, miscFrames, 2);
            drawSprite(miscImage, screenWidth - 13, 0, 8, miscFrames, 2);
            drawSprite(miscImage, 0, textBoxY + textBoxHeight + 8 - 13, 9, miscFrames, 2);
            drawSprite(miscImage, screenWidth - 13, textBoxY + textBoxHeight + 8 - 13, 10, miscFrames, 2);
        }
        if (messagePortrait >= 0)
        {
            drawSprite(characterImages[messagePortrait], 7, 7, 29, characterFrames[messagePortrait], 3);
            drawSprite(characterImages[messagePortrait], 28, 1, 8, characterFrames[messagePortrait], 3);
            drawSprite(characterImages[messagePortrait], 56, 1, 9, characterFrames[messagePortrait], 3);
            textCursorX = textBoxX + 27;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(11886592);
            graphics.drawRect(6, 6, 15, 16);
        }
        else
        {
            textCursorX = textBoxX;
        }
        textCursorY = textBoxY;
    }

    /**
     * Resets the typewriter for a new text. A negative portrait plays sound 2 with 10 loops;
     * hazardTime over 200 replaces the text with CREDIT_TEXT.
     */
    public final void showMessage(String text, int portrait)
    {
        messagePortrait = portrait;
        messageText = text;
        messageChar = 0;
        lineStart = 0;
        fastText = false;
        if (game.player.hazardTime > 200)
        {
            messageText = new String(CREDIT_TEXT);
        }
        if (portrait < 0)
        {
            playSound(2, 10);
        }
    }

    /**
     * At a space, checks whether the space plus the next word still ends left of the box's right
     * edge; other characters are accepted here, since drawMessage checks them one by one.
     */
    public final boolean nextWordFits()
    {
        if (messageText.charAt(messageChar) == ' ')
        {
            int end;
            for (end = messageChar + 1; end < messageText.length() && messageText.charAt(end) != ' '; end++) {}
            String word = messageText.substring(messageChar, end);
            if (textFont.stringWidth(word) + textCursorX < textBoxX + textBoxWidth)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Typewriter step, called once per frame: shows one more character, or with fastText the rest
     * of the line. When a character or word does not fit it starts a new line; when the box is
     * full it shows a prompt and waits for a new key press, then clears the box. Returns true once
     * the whole text has been shown.
     */
    public final boolean drawMessage()
    {
        // messageChar reaches the length only after the last character was drawn.
        if (messageText != null && messageChar == messageText.length())
        {
            messageText = null;
        }
        if (messageText != null)
        {
            // The frame is drawn only when a message starts and when a full box is cleared.
            if (messageChar == 0)
            {
                drawTextBox();
            }
            graphics.setFont(textFont);
            String current = String.valueOf(messageText.charAt(messageChar));
            int nextX;
            if ((nextX = textCursorX + textFont.stringWidth(current)) < textBoxX + textBoxWidth && nextWordFits())
            {
                textCursorX = nextX;
                // Fast mode stops at the first character that would not fit; messageChar ends on
                // the last fitting one so the draw below includes it.
                if (fastText)
                {
                    messageChar++;
                    while (messageChar < messageText.length())
                    {
                        String next = String.valueOf(messageText.charAt(messageChar));
                        int charWidth = textFont.stringWidth(next);
                        if (textCursorX + charWidth >= textBoxX + textBoxWidth || !nextWordFits())
                        {
                            break;
                        }
                        textCursorX += charWidth;
                        messageChar++;
                    }
                    messageChar--;
                }
            }
            else
            {
                // Wrap: next line, left edge restored only while there is room below; a leading
                // space is dropped from the new line.
                textCursorY += textFont.getHeight();
                if (textCursorY < textBoxY + textBoxHeight - textFont.getHeight())
                {
                    textCursorX = textBoxX;
                }
                if (messageText.charAt(messageChar) == ' ')
                {
                    lineStart = messageChar + 1;
                }
                else
                {
                    lineStart = messageChar;
                }
                // Lines beside the portrait start 27 pixels further right.
                if (messagePortrait >= 0 && textCursorY < 27)
                {
                    textCursorX += 27;
                }
            }
            if (textCursorY < textBoxY + textBoxHeight - textFont.getHeight())
            {
                // A key pressed this frame, and not held on the last one, switches to fast mode.
                if (game.curKey != 0 && game.prevKey == 0)
                {
                    fastText = true;
                }
                int indent = 0;
                if (messagePortrait >= 0 && textCursorY < 27)
                {
                    indent = 27;
                }
                graphics.setColor(16777215);
                // Redraws the whole line so far, from lineStart through messageChar, at the line's
                // left edge.
                graphics.drawString(messageText.substring(lineStart, messageChar + 1), textBoxX + indent, textCursorY, 20);
                messageChar++;
            }
            else
            {
                // Box full: show the prompt sprite and, on a new key press, clear the box and
                // restart at the top.
                fastText = false;
                drawSprite(miscImage, screenWidth - 16, textBoxY + textBoxHeight, 5, miscFrames, 2);
                if (game.curKey != 0 && game.prevKey == 0)
                {
                    drawTextBox();
                }
            }
        }
        else
        {
            drawSprite(miscImage, screenWidth - 16, textBoxY + textBoxHeight, 5, miscFrames, 2);
        }
        if (messageText == null)
        {
            return true;
        }
        return false;
    }

    /**
     * Starts a five-particle burst at x, y; ignored while the player is inactive, except for type
     * 3. Types 0 and -1 also drop a pickup if none is active and Game.levelNo is not 10.
     */
    public final void spawnParticles(int x, int y, int type, int driftX)
    {
        if (!game.player.active && type != 3)
        {
            return;
        }
        particleType = type;
        if (type == -1)
        {
            type = 0;
        }
        if (type == 0 && !pickup.active && Game.levelNo != 10)
        {
            pickup.active = true;
            pickup.visible = true;
            pickup.place(map, x - 8, y - 16);
            // The absolute value of nextInt % 2 is 0 or 1; 0 gives energy, 1 gives health in
            // updateEffects.
            pickup.health = Math.abs(random.nextInt() % 2);
            pickup.frame = pickup.health;
        }
        int scatter = 1;
        if (type == 3)
        {
            scatter = 0;
        }
        // Particles start scattered by up to 11 pixels (none for type 3) and fan out with dx -2 to
        // 2 plus driftX. Type 1 moves flat; type 3 rises at -4 or -2, spreads by 2 either way,
        // with particle 0 straight; others jump at -5, the outer two at -7.
        for (int i = 0; i < 5; i++)
        {
            particleX[i] = x + random.nextInt() % 12 * scatter;
            particleY[i] = y + random.nextInt() % 12 * scatter;
            particleDx[i] = -2 + 1 * i + driftX;
            if (type == 1)
            {
                particleDy[i] = 0;
            }
            else if (type == 3)
            {
                if (i != 3 && i != 4)
                {
                    particleDy[i] = -4;
                }
                else
                {
                    particleDy[i] = -2;
                }
                particleDx[i] = -2 + 4 * (i % 2);
                particleDx[0] = 0;
            }
            else if (i != 0 && i != 4)
            {
                particleDy[i] = -5;
            }
            else
            {
                particleDy[i] = -7;
            }
        }
        // Each new burst restarts the timer, replacing any burst in flight.
        particleTimer = 1;
    }

    /**
     * Per-frame update: the pickup falls, blinks after 90 frames and vanishes after 140; touching
     * it adds 12 energy or 15 health. Particles gain 1 pixel of downward speed per frame until the
     * timer passes 30.
     */
    public final void updateEffects()
    {
        if (pickup.active)
        {
            pickup.move(0, 0, 0, false);
            if (pickup.landed)
            {
                pickup.frame = pickup.health;
            }
            pickup.counter++;
            if (pickup.counter > 90)
            {
                pickup.visible = pickup.counter % 2 == 0;
            }
            if (pickup.counter > 140)
            {
                pickup.active = false;
            }
            if (pickup.hitBy(game.player))
            {
                if (pickup.health == 0)
                {
                    game.player.energy = game.player.energy + 12;
                }
                else
                {
                    game.player.health = game.player.health + 15;
                }
                pickup.active = false;
                // Caps apply after either bonus, so 95 health plus 15 becomes 100.
                game.player.energy = Math.min(game.player.energy, 100);
                game.player.health = Math.min(game.player.health, 100);
            }
        }
        if (particleTimer == 0)
        {
            return;
        }
        particleTimer++;
        if (particleTimer > 30)
        {
            particleTimer = 0;
        }
        for (int i = 0; i < 5; i++)
        {
            particleX[i] += particleDx[i];
            particleY[i] += particleDy[i];
            particleDy[i]++;
        }
    }

    /**
     * Draws the pickup and the current burst. Wobble offsets come from Effect.WAVE at four phases
     * and grow with particleTimer / 6. Type 3 draws misc sprites; other types draw two small
     * squares per particle in a color chosen by type.
     */
    public final void drawEffects()
    {
        int offsetX = -scrollX;
        if (pickup.active && pickup.visible)
        {
            drawSprite(miscImage, offsetX + pickup.x, -scrollY + pickup.y + 6, pickup.frame, miscFrames, 2);
        }
        if (particleTimer == 0)
        {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int wobbleX1 = Effect.WAVE[particleTimer % 16] * particleTimer / 6;
        int wobbleX2 = Effect.WAVE[(particleTimer + 8) % 16] * particleTimer / 6;
        int wobbleY1 = Effect.WAVE[(particleTimer + 4) % 16] * particleTimer / 6;
        int wobbleY2 = Effect.WAVE[(particleTimer + 12) % 16] * particleTimer / 6;
        if (particleType == -1)
        {
            graphics.setColor(11550864);
        }
        else if (particleType == 0)
        {
            graphics.setColor(11534336);
        }
        else
        {
            graphics.setColor(11579568);
        }
        for (int i = 0; i < 5; i++)
        {
            if (particleType == 3)
            {
                // particleTimer 0 to 5 picks frame 3, 6 to 11 frame 4, later frame 6.
                int frame = new int[]{3, 4, 6}[Math.min(2, particleTimer / 6)];
                drawSprite(miscImage, offsetX + particleX[i], -scrollY + particleY[i], frame, miscFrames, 2);
                if (particleTimer == 25)
                {
                    game.nextAction = 2;
                }
            }
            else
            {
                graphics.fillRect(offsetX + particleX[i] + wobbleX1, -scrollY + particleY[i] + wobbleY1, 3, 3);
                graphics.fillRect(offsetX + particleX[i] + wobbleX2, -scrollY + particleY[i] + wobbleY2, 2, 2);
            }
        }
    }

    /**
     * Sizes the ring buffer to cover the view plus a spare tile: 128 pixels gives 9 columns, 130
     * gives 10, since a scrolled view can straddle one more tile.
     */
    public final void initTileBuffer(int width, int height)
    {
        scrollX = 0;
        scrollY = 0;
        viewWidth = width;
        viewHeight = height;
        bufferColumns = width / 16 + (width % 16 == 0 ? 1 : 2);
        bufferRows = height / 16 + (height % 16 == 0 ? 1 : 2);
        tileCache = new short[bufferColumns * bufferRows];
        tileBuffer = Image.createImage(bufferColumns * 16, bufferRows * 16);
        tileBufferGraphics = tileBuffer.getGraphics();
    }

    /**
     * Sets the sky colors and their change per pixel row over rows tiles, in 10-bit fixed point.
     * Example: 16 to 96 over 10 rows gives (80 << 10) / 160 = 512, half a unit per pixel.
     */
    public final void setGradient(int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue, int rows)
    {
        gradientStart[0] = startRed;
        gradientStart[1] = startGreen;
        gradientStart[2] = startBlue;
        gradientEnd[0] = endRed;
        gradientEnd[1] = endGreen;
        gradientEnd[2] = endBlue;
        gradientStep[0] = (gradientEnd[0] - gradientStart[0] << 10) / (rows * 16);
        gradientStep[1] = (gradientEnd[1] - gradientStart[1] << 10) / (rows * 16);
        gradientStep[2] = (gradientEnd[2] - gradientStart[2] << 10) / (rows * 16);
    }

    /**
     * Installs a map and rebuilds the buffer from the top-left corner. tiles becomes the live map,
     * and the cache is reset to -1 so the cells are redrawn.
     */
    public final void setMap(byte[] tiles, int width, int height, Image tilesetImage)
    {
        map = tiles;
        mapWidth = width;
        mapHeight = height;
        tileset = tilesetImage;
        if (Game.levelNo == 3)
        {
            tilesetColumns = 4;
        }
        else
        {
            tilesetColumns = 8;
        }
        tileX = 0;
        tileY = 0;
        bufferColumnOffset = 0;
        bufferRowOffset = 0;
        for (int i = 0; i < tileCache.length; i++)
        {
            tileCache[i] = -1;
        }
        updateTileBuffer();
    }

    /**
     * Wraps the position into the map, then derives the top-left tile and its ring buffer cell
     * (tile index modulo buffer size) and refreshes the buffer.
     */
    public final void setScroll(int x, int y)
    {
        for (; x < 0; x += mapWidth * 16) {}
        for (; y < 0; y += mapHeight * 16) {}
        for (; x >= mapWidth * 16; x -= mapWidth * 16) {}
        for (; y >= mapHeight * 16; y -= mapHeight * 16) {}
        scrollX = x;
        scrollY = y;
        tileX = x / 16;
        tileY = y / 16;
        bufferColumnOffset = x / 16 % bufferColumns;
        bufferRowOffset = y / 16 % bufferRows;
        updateTileBuffer();
    }

    /**
     * Clamps so the view stays on the map: x within 0 to mapWidth * 16 - viewWidth - 1, y within 0
     * to mapHeight * 16 - viewHeight. Example: a 320-pixel map in a 128-pixel view allows x up to
     * 191.
     */
    public final void scrollTo(int x, int y)
    {
        if (x < 0)
        {
            x = 0;
        }
        else if (x >= mapWidth * 16 - viewWidth)
        {
            x = mapWidth * 16 - viewWidth - 1;
        }
        if (y < 0)
        {
            y = 0;
        }
        else if (y >= mapHeight * 16 - viewHeight)
        {
            y = mapHeight * 16 - viewHeight;
        }
        setScroll(x, y);
    }

    public final void centerOn(int x, int y)
    {
        scrollTo(x - viewWidth / 2, y - viewHeight / 2);
        viewOffsetX = -scrollX;
    }

    // redraws the tiles of the wrapping buffer whose cached key changed
    public final void updateTileBuffer()
    {
        // Buffer cell b holds the map tile congruent to it modulo the buffer size inside the
        // view's window, so cell 0 starts at tileX + bufferColumns - bufferColumnOffset. Example:
        // 9 columns, tileX 20, offset 2: cells 0 and 1 take columns 27 and 28, then the column
        // drops back to 20 for cells 2 to 8.
        tileBufferGraphics.setClip(0, 0, bufferColumns * 16, bufferRows * 16);
        int cacheIndex = 0;
        int column = tileX + (bufferColumns - bufferColumnOffset);
        int row;
        if ((row = tileY + (bufferRows - bufferRowOffset)) < 0)
        {
            row += mapHeight;
        }
        if (row >= mapHeight)
        {
            row -= mapHeight;
        }
        if (column < 0)
        {
            column += mapWidth;
        }
        if (column >= mapWidth)
        {
            column -= mapWidth;
        }
        for (int bufferRow = 0; bufferRow < bufferRows; bufferRow++)
        {
            // Rows wrap the same way at bufferRowOffset.
            if (bufferRow == bufferRowOffset && (row -= bufferRows) < 0)
            {
                row += mapHeight;
            }
            int bufferColumn = 0;
            int limit = bufferColumnOffset;
            // Two passes per row: cells before the offset, then the rest after moving the map
            // column back by bufferColumns.
            for (int pass = 0; pass < 2; pass++)
            {
                for (; bufferColumn < limit; bufferColumn++)
                {
                    int index = row * mapWidth + column;
                    column++;
                    if (column >= mapWidth)
                    {
                        column -= mapWidth;
                    }
                    int tile = map[index];
                    // The key combines index and tile value, so a cell redraws when it holds a new
                    // map position or its tile changes.
                    int key = index ^ tile << 8;
                    // Bottom rows on Game.levelNo 5 (row 9 down) and the last row on Game.levelNo
                    // 9 redraw every time, since their bands move with frameCount.
                    if (tileCache[cacheIndex++] != key || Game.levelNo == 5 && row >= 9 || Game.levelNo == 9 && row >= mapHeight - 1)
                    {
                        tileCache[cacheIndex - 1] = (short) key;
                        if (tile < 0)
                        {
                            tile += 256;
                        }
                        tileBufferGraphics.setClip(bufferColumn * 16, bufferRow * 16, 16, 16);
                        for (int band = 0; band < 1; band++)
                        {
                            int bandY = 16 * band;
                            // Background color for the tile's row from the gradient; masking to 8
                            // bits wraps values that pass 255.
                            int red = gradientStart[0] + ((row * 16 + bandY) * gradientStep[0] >> 10);
                            int green = gradientStart[1] + ((row * 16 + bandY) * gradientStep[1] >> 10);
                            int blue = gradientStart[2] + ((row * 16 + bandY) * gradientStep[2] >> 10);
                            tileBufferGraphics.setColor(red & 0xff, green & 0xff, blue & 0xff);
                            tileBufferGraphics.fillRect(bufferColumn * 16, bufferRow * 16 + bandY, 16, 16);
                        }
                        if (Game.levelNo == 5 && row >= 9 && tile != 19)
                        {
                            tileBufferGraphics.setColor(5866791);
                            tileBufferGraphics.fillRect(bufferColumn * 16, bufferRow * 16 + 9 + Effect.WAVE[(frameCount + 4) % 16] / 2, 16, 16);
                            tileBufferGraphics.setColor(4220440);
                            tileBufferGraphics.fillRect(bufferColumn * 16, bufferRow * 16 + 15 + Effect.WAVE[frameCount % 16], 16, 16);
                        }
                        if (Game.levelNo == 9 && row >= mapHeight - 1)
                        {
                            tileBufferGraphics.setColor(16336151);
                            tileBufferGraphics.fillRect(bufferColumn * 16, bufferRow * 16 + 9 + Effect.WAVE[((frameCount >> 1) + bufferColumn % 3 + 4) % 16] / 2, 16, 16);
                            tileBufferGraphics.setColor(15738376);
                            tileBufferGraphics.fillRect(bufferColumn * 16, bufferRow * 16 + 15 + Effect.WAVE[((frameCount >> 1) + bufferColumn % 3) % 16], 16, 16);
                        }
                        // Tile t is cell t % tilesetColumns, t / tilesetColumns of the tileset;
                        // the image is shifted so that cell lands in the clipped 16 by 16 square.
                        // Negative bytes were moved to 128 to 255 above.
                        tileBufferGraphics.drawImage(tileset, bufferColumn * 16 - tile % tilesetColumns * 16, bufferRow * 16 - tile / tilesetColumns * 16, 20);
                    }
                }
                if (pass == 0)
                {
                    if ((column -= bufferColumns) < 0)
                    {
                        column += mapWidth;
                    }
                    limit = bufferColumns;
                }
                else
                {
                    row++;
                    if (row >= mapHeight)
                    {
                        row -= mapHeight;
                    }
                }
            }
        }
    }

    /**
     * Pastes the ring buffer onto g so the view's top-left tile shows at the top-left, less the
     * fine scroll within a tile. Where the buffer wraps, the view is split into two or four
     * pieces. Example: 9 columns, offset 2, fineX 5: buffer x 37 lands at screen x 0 and buffer x
     * 0 at splitX 107.
     */
    public final void drawTiles(Graphics g)
    {
        int fineX = scrollX % 16;
        int fineY = scrollY % 16;
        int splitX = (bufferColumns - bufferColumnOffset) * 16 - fineX;
        int splitY = (bufferRows - bufferRowOffset) * 16 - fineY;
        int restWidth = viewWidth - splitX;
        int restHeight = viewHeight - splitY;
        int imageX = -(bufferColumnOffset * 16) - fineX;
        int imageY = -(bufferRowOffset * 16) - fineY;
        g.setColor(16711680);
        // Without wrap in either direction a single draw is enough.
        if (bufferRowOffset == 0)
        {
            if (bufferColumnOffset == 0)
            {
                g.setClip(0, 0, viewWidth, viewHeight);
                g.drawImage(tileBuffer, imageX, imageY, 20);
                return;
            }
            g.setClip(0, 0, splitX, viewHeight);
            g.drawImage(tileBuffer, imageX, imageY, 20);
            g.setClip(splitX, 0, restWidth, viewHeight);
            g.drawImage(tileBuffer, splitX, imageY, 20);
            return;
        }
        if (bufferColumnOffset == 0)
        {
            g.setClip(0, 0, viewWidth, splitY);
            g.drawImage(tileBuffer, imageX, imageY, 20);
            g.setClip(0, splitY, viewWidth, restHeight);
            g.drawImage(tileBuffer, imageX, splitY, 20);
            return;
        }
        g.setClip(0, 0, splitX, splitY);
        g.drawImage(tileBuffer, imageX, imageY, 20);
        g.setClip(splitX, 0, restWidth, splitY);
        g.drawImage(tileBuffer, splitX, imageY, 20);
        g.setClip(0, splitY, splitX, restHeight);
        g.drawImage(tileBuffer, imageX, splitY, 20);
        g.setClip(splitX, splitY, restWidth, restHeight);
        g.drawImage(tileBuffer, splitX, splitY, 20);
    }
}

/*
 * Runs a three-reel slot machine on a full-screen MIDP canvas. The game loop in run calls update,
 * which dispatches on the screen number to the reel game, menu, coin settings, message, bonus or
 * loader routines; a true result means a repaint. The key callbacks only set and clear boolean
 * flags, and those routines consume them. Reels, buttons and number displays are drawn into an
 * off-screen back buffer laid out from /pos.dat, and paint copies that buffer and draws menus or
 * dialogs over the screen they return to. Money is kept as whole hundredths, and the balance,
 * jackpot, hold lock, coin choice and reel symbols are kept in the "FFWR" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game loop in run, the paint callback and the key callbacks all share these fields; the key
 * callbacks only change the boolean input flags, and the loop and the routines it calls do the
 * rest.
 */
public final class SlotGameCanvas
extends Canvas
implements Runnable {
    // <--- Screen Devices
    private FFslots midlet;
    /**
     * Selects what paint and update do: 0 start-up, 1 reel game, 2 menu, 3 scrolling message, 4
     * dialog, 5 coin value settings, 7 loading text, 9 blank screen while the loader thread waits,
     * 10 bonus screen, 11 brand screen.
     */
    private int screen;
    
    // <--- Screen Geometry
    private int width, height;
    /**
     * Height above the soft-key bar, which drawSoftKeys paints over the bottom fontHeight + 4
     * pixels; the menu, dialog and settings boxes are centered within it.
     */
    private int contentHeight;
    private int fontHeight, lineHeight;
    private Font font;
    // Random Source
    private Random random;
    
    // <--- Locale Settings
    private int decimals;
    /**
     * Set by finishLoad action 0: drawAmount draws `decimals` fraction digits after a '.' or ','
     * glyph, and currency is appended to the win messages.
     */
    private boolean useDotSeparator;
    private String currency;
    
    // <--- Game Settings
    private int balance, jackpot;
    /**
     * winnings is counted in coins, not money, and betLevel runs from 0 to 3 coins; balance and
     * jackpot on the line above are in hundredths, so 50000 reads as 500.00 with two decimals.
     */
    private int winnings, betLevel;
    /**
     * Index into coinValues, 0 to 2; it is saved with the game so the coin choice survives a
     * restart.
     */
    private int coinIndex;
    /**
     * Jackpot amount paid by the last bonus, in hundredths, added to the balance as is rather than
     * multiplied by a coin value.
     */
    private int bonusWin;
    /**
     * Coin values in hundredths, set to 10, 50 and 100 by finishLoad action 0 (0.10, 0.50 and 1.00
     * with two decimals); they stay zero until that runs.
     */
    private int coinValues[] = new int[3];
    private boolean bonusHit;

    // <--- Assets
    private Image brandImage;
    /**
     * Tells the brand screen what comes next: true starts the game after the delay, false ends the
     * program.
     */
    private boolean loaded;
    
    // <--- Input
    private boolean upPressed, downPressed;
    private boolean leftPressed, rightPressed;
    private boolean firePressed;
    private boolean softLeft, softRight;
    /**
     * Set by keys 1, 2 and 3; updateGame clears one per call when it toggles that reel's hold.
     */
    private boolean hold1, hold2, hold3;
    /**
     * When true, paint draws a 9x5 region of the interface image in the bottom-left corner, and on
     * the reel screen the left soft key opens the menu.
     */
    private boolean showIcon;
    
    // <--- Thread
    public boolean visible = false;
    /**
     * run tests exit after each update; once set, the loop ends, leaves full-screen mode and
     * destroys the MIDlet. visible, kept by showNotify and hideNotify, decides whether the loop
     * repaints.
     */
    public boolean exit = false;
    
    // <--- Elements geometry
    private short buttonX[] = new short[4];
    /**
     * Button rectangles read from /pos.dat and shifted by the offset of the front image;
     * buttonSrcX is each button's column in the button sheet, whose row is picked by state *
     * buttonStepY.
     */
    private short buttonY[] = new short[4];
    private short buttonW[] = new short[4];
    private short buttonH[] = new short[4];
    private short buttonSrcX[] = new short[4];
    /**
     * Left edges of the three reel windows, which share reelY, reelW and reelH.
     */
    private short reelX[] = new short[3];
    
    /**
     * Display rectangles indexed as drawDisplay uses them: 0 balance, 1 jackpot, 2 winnings, 3 bet
     * level.
     */
    private short displayX[] = new short[4];
    private short displayY[] = new short[4];
    private short displayW[] = new short[4];
    private short displayH[] = new short[4];
    
    /**
     * Vertical distance between a button's normal row (state 0) and highlighted row (state 1) in
     * the button sheet.
     */
    private short buttonStepY;
    private short reelY;
    private short reelW, reelH;
    /**
     * Horizontal shift of the item sheet while a reel spins fast, so drawReel shows a different
     * column of it.
     */
    private short blurOffset;
    /**
     * Pixel height of one symbol; symbol n rests at reel position n * symbolHeight, and eight
     * symbols make one turn of the reel.
     */
    private short symbolHeight;
    
    // <--- Images
    private Image uiImage, backBuffer, buttonSheet, itemSheet, jackpotImage;
    /**
     * Copies of the background under each reel window, taken before any symbol is drawn, so
     * drawReel can wipe the window before painting the sheet again.
     */
    private Image reelImages[] = new Image[3];
    /**
     * Copies of the background under each display, used by drawDisplay to erase the old number.
     */
    private Image displayImages[] = new Image[4];
    /**
     * Graphics of backBuffer; on the reel screen everything except the hold frames and the corner
     * icon is drawn through it.
     */
    private Graphics backGraphics;
    
    // <--- Game state
    private int gameState;
    /**
     * gameState is 0 while waiting for a button, 1 while the reels spin and 2 while the bet
     * buttons blink after a spin. idleTimer counts updateGame calls between blinks, and
     * resolveSteps counts blinks in state 2.
     */
    private int selectedButton, blinkTimer, idleTimer, resolveSteps;
    private boolean blinkOn, flashOn;

    // <--- Reel game state
    private boolean holdLocked;
    /**
     * Reels the player holds for the next spin; toggleHold keeps at least one reel free, and the
     * end of each spin clears all of them.
     */
    private boolean held[] = new boolean[3];
    /**
     * Lets updateSpin act on every second call only; startSpin sets it to 2 so the first call acts
     * at once.
     */
    private int stepCounter;
    /**
     * -1 while the spin result is still pending; after that, the index of the reel that may stop
     * next, reaching 3 when all have stopped.
     */
    private int stoppedCount;
    /**
     * Fast steps the current stopping reel has taken since its turn came.
     */
    private int spinCounter;
    /**
     * Per reel: 0 spins fast backwards, 1 creeps forward to its target, 2 stopped or held.
     */
    private byte reelState[] = new byte[3];
    /**
     * spinStep is the fast step in pixels and reelLength the pixel length of one full turn of the
     * reel; loadLayout derives both from symbolHeight.
     */
    private short spinStep, reelLength;
    /**
     * Current pixel offset of each reel within its turn, kept in 0 to reelLength - 1 by the modulo
     * steps in updateSpin.
     */
    private short reelPos[] = new short[3];
    /**
     * Resting offset of each reel, symbols[r] * symbolHeight; it is also what saveSettings stores.
     */
    private short reelTarget[] = new short[3];
    /**
     * Symbol index per reel, 0 to 7.
     */
    private int symbols[] = new int[3];

    // <--- Loader state
    private int loadReturnScreen, loadAction;
    /**
     * loadReady is set by the loader thread and polled by finishLoad; restoreScreen says whether
     * finishLoad puts back loadReturnScreen.
     */
    private boolean restoreScreen, loadReady;
    /**
     * Cleared by the loader thread and set to the exception message if its sleep is interrupted;
     * nothing shown here reads it.
     */
    private String loadError;

    // <--- Menu Navigation
    private int menuReturnScreen, visibleRows;
    /**
     * menuCursor is the highlighted entry and menuScroll the first visible one; updateMenu keeps
     * the cursor within the visibleRows rows starting at menuScroll.
     */
    private int menuCursor, menuScroll;
    private int menuCount;
    private int menuWidth, menuHeight;
    /**
     * Menu labels; menuActions on the next line holds the action code for each label at the same
     * index.
     */
    private String menuItems[];
    private short menuActions[];

    // <--- Settings Navigation
    private int settingsReturn;
    
    // <--- Message Viewer
    private int messageReturn, textStartY, textTop, textHeight;
    /**
     * Filled by layoutText: scrollOffset is the first line shown, lineCount the number of laid-out
     * lines, visibleLines how many fit, and textWidth the widest line in pixels.
     */
    private int scrollOffset, lineCount, visibleLines, textWidth;
    /**
     * Text the packed entries in lines refer to by start index and length.
     */
    private String messageText;
    
    // <--- Dialog
    private int dialogReturn;
    /**
     * 0 shows only an "Okay" soft key, 1 shows "Yes" and "No".
     */
    private byte dialogType;

    // <--- Message Dialog
    private Vector lines = null;
    
    // <--- Constructor
    public SlotGameCanvas(FFslots midlet) {
        super();
        this.midlet = midlet;
        // Full-screen mode lets the canvas draw its own soft-key labels along the bottom edge.
        setFullScreenMode(true);
        
        // <--- Setup graphics
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        lineHeight = fontHeight + 2;
        width = getWidth();
        // The height is fixed at 204 pixels instead of getHeight(), and all vertical layout uses
        // this value.
        height = 204;
        // Leaves room for the soft-key bar; with a 12-pixel font, contentHeight = 202 - 12 - 2 =
        // 188.
        contentHeight = (height - 2) - fontHeight - 2;
        // With that font, lineHeight is 14, so visibleRows = (188 - 16) / 14 = 12 menu rows.
        visibleRows = (contentHeight - 16) / lineHeight;
        // Screen 0 makes the first update call loadAssets.
        screen = 0;
    }
    
    // <--- Internal
    private final void loadAssets() {
        // Must come before loadSettings, because a failed load calls resetGame, which draws random
        // symbols.
        random = new Random( System.currentTimeMillis() );
        // Paints the loading text at once, because the image loading below holds up the game
        // thread.
        showLoading();
        // Runs before loadLayout, which turns the loaded symbols into reel positions once
        // symbolHeight is known.
        loadSettings();
        // <--- Start Game
        selectedButton = 0;
        idleTimer = 0;
        blinkOn = false;
        // <--- Load UI
        uiImage = loadImage(uiImage, "/interface.png");
        loadLayout();
        // <--- Load Jackpot
        jackpotImage = loadImage(jackpotImage, "/jp.png");
        // <--- Display Brand Screen
        showBrand(true);
    }
    
    /**
     * Called with true during start-up and with false from the menu's Quit entry; update case 11
     * reads the flag after its delay. The forced repaint shows the logo before that delay starts.
     */
    private final void showBrand(boolean loaded) {
        this.loaded = loaded;
        brandImage = loadImage(brandImage, "/brand.png");
        screen = 11;
        repaint();
        serviceRepaints();
    }
    
    /**
     * Reads record 1 of "FFWR": balance, jackpot, hold lock, coin index, then a symbol int and a
     * position short for each reel, in the order saveSettings writes them. Any exception, such as
     * a missing record or short data, resets the game and writes a fresh record.
     */
    private final void loadSettings() {
        boolean error;
        ByteArrayInputStream in;
        DataInputStream data;
        RecordStore records;
        byte bytes[];

        // <--- Load settings
        error = false;
        in = null;
        data = null;
        records = null;
        try {
            // Passing true creates the store when it is absent; getRecord(1) on the empty new
            // store then throws, which leads to the reset below.
            records = RecordStore.openRecordStore("FFWR", true);
            bytes = records.getRecord(1);
        
            // <--- Parse settings
            in =  new ByteArrayInputStream(bytes);
            data = new DataInputStream(in);
            balance = data.readInt();
            jackpot = data.readInt();
            holdLocked = data.readBoolean();
            coinIndex = data.readInt();
            for (int r = 0; r < 3; r++) {
                symbols[r] = data.readInt();
                // Position and target both start at the saved resting offset, so the reels are
                // shown stopped.
                reelPos[r] = reelTarget[r] = data.readShort();
            }
        } catch (Exception ex) {
            error = true;
        } finally {
            // Each resource is closed in its own try, so a failing close does not stop the others.
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (Exception ex) { }
                records = null;
            }
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ex) { }
                data = null;
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) { }
                in = null;
            }
        }
        
        // <--- Setup
        if (error) {
            // A reset game is saved at once, so the next start finds a readable record.
            resetGame();
            saveSettings();
        }
    }
    
    private final void resetGame() {
        for (int r = 0; r < 3; r++) {
            // reelTarget uses symbolHeight; on the first start it is still 0 here, so loadLayout
            // sets the positions again from symbols once it has read it.
            symbols[r] = Math.abs(random.nextInt() % 8);
            // Fields are set in this order because symbols drives both reel offsets, which start
            // equal so the reels are stopped.
            reelTarget[r] = (short) (symbols[r] * symbolHeight);
            reelPos[r] = reelTarget[r];
            held[r] = false;
        }
        winnings = 0;
        betLevel = 0;
        coinIndex = 0;
        // 50000 hundredths shows as 500.00 and 200000 as 2000.00 with the two decimals finishLoad
        // sets.
        balance = 50000;
        jackpot = 200000;
        // A new game starts with holds locked, so the first spin must run with all reels free.
        holdLocked = true;
    }
    
    /**
     * Deleting the store first means it holds only the newly added record; in a newly created
     * store that record gets ID 1, the ID loadSettings reads. Write errors are ignored and play
     * goes on.
     */
    private final void saveSettings() {
        ByteArrayOutputStream out;
        DataOutputStream data;
        RecordStore records;
        byte bytes[];

        // <--- Prepare
        try {
            // Fails when no store exists yet, which is ignored.
            RecordStore.deleteRecordStore("FFWR");
        } catch (Exception ex) { }
        
        // <--- Save
        records = null;
        out = null;
        data = null;
        try {
            records = RecordStore.openRecordStore("FFWR", true);
            out = new ByteArrayOutputStream();
            data = new DataOutputStream(out);
            
            // <--- Add data
            data.writeInt(balance);
            data.writeInt(jackpot);
            // Field order and types must match the reads in loadSettings, or the next load fails
            // and resets the game.
            data.writeBoolean(holdLocked);
            data.writeInt(coinIndex);
            for (int r = 0; r < 3; r++) {
                data.writeInt( symbols[r] );
                // The resting offset is stored rather than reelPos, so a game saved in mid-spin
                // still restores reels that line up with their symbols.
                data.writeShort( reelTarget[r] );
            }
            
            // <--- Store
            bytes = out.toByteArray();
            records.addRecord(bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            if (records != null) {
                try {
                    records.closeRecordStore();
                } catch (Exception ex) { }
                records = null;
            }
            if (data != null) {
                try {
                    data.close();
                } catch (Exception ex) { }
                data = null;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) { }
                out = null;
            }
        }
    }
    
    private final void setShowIcon(boolean icon) {
        showIcon = icon;
    }
    
    // <--- Controls
    public final void keyPressed(int key) {
        int action;
        
        // <--- Ignore key code 0
        if (key == 0) return;
        
        // <--- Soft keys
        if (key == 21) {
            // Key codes 21 and 22 are taken as the left and right soft keys and set no other flag.
            softLeft = true;
            return;
        }
        if (key == 22) {
            softRight = true;
            return;
        }
        
        // <--- Navigation
        action = getGameAction(key);
        // Game actions come first; the number keys 2, 8, 4, 6 and 5 only act when getGameAction
        // maps the key to none of the five actions. The hold checks below run on their own, so key
        // 2 can set hold2 and also a navigation flag.
        if (action == Canvas.UP) upPressed = true;
        else if (action == Canvas.DOWN) downPressed = true;
        else if (action == Canvas.LEFT) leftPressed = true;
        else if (action == Canvas.RIGHT) rightPressed = true;
        else if (action == Canvas.FIRE) firePressed = true;
        else if (key == Canvas.KEY_NUM2) upPressed = true;
        else if (key == Canvas.KEY_NUM8) downPressed = true;
        else if (key == Canvas.KEY_NUM4) leftPressed = true;
        else if (key == Canvas.KEY_NUM6) rightPressed = true;
        else if (key == Canvas.KEY_NUM5) firePressed = true;
        
        // <--- Hold Keys
        if (key == Canvas.KEY_NUM1) hold1 = true;
        else if (key == Canvas.KEY_NUM2) hold2 = true;
        else if (key == Canvas.KEY_NUM3) hold3 = true;
    }
    
    public final void keyReleased(int key) {
        int action;
        
        // <--- Ignore key code 0
        if (key == 0) return;
        
        // <--- Soft keys
        if (key == 21) {
            softLeft = false;
            return;
        }
        if (key == 22) {
            softRight = false;
            return;
        }
        
        // <--- Navigation
        action = getGameAction(key);
        // Clears the flag the matching press set; a flag that an update routine already consumed
        // stays cleared.
        if (action == Canvas.UP) upPressed = false;
        else if (action == Canvas.DOWN) downPressed = false;
        else if (action == Canvas.LEFT) leftPressed = false;
        else if (action == Canvas.RIGHT) rightPressed = false;
        else if (action == Canvas.FIRE) firePressed = false;
        else if (key == Canvas.KEY_NUM2) upPressed = false;
        else if (key == Canvas.KEY_NUM8) downPressed = false;
        else if (key == Canvas.KEY_NUM4) leftPressed = false;
        else if (key == Canvas.KEY_NUM6) rightPressed = false;
        else if (key == Canvas.KEY_NUM5) firePressed = false;
        
        // <--- Hold Keys
        if (key == Canvas.KEY_NUM1) hold1 = false;
        else if (key == Canvas.KEY_NUM2) hold2 = false;
        else if (key == Canvas.KEY_NUM3) hold3 = false;
    }
    
    // <--- Rendering
    public final void paint(Graphics g) {
        
        // <--- Choose mode
        switch (screen) {
            // <--- Reel Game
            case 1:
                // The back buffer already holds the machine, reels, buttons and displays; only the
                // hold frames below are drawn on top each frame.
                g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                
                // <--- Held reels blink while idle
                if (gameState != 0 || blinkOn) {
                    
                    // <--- Held reels
                    g.setColor(0xFF0000);
                    // While idle, the frames follow blinkOn, so held reels blink with the selected
                    // button; during a spin or the blink after it they stay on.
                    for (int m = 0; m < 3; m++) {
                        if (held[m]) {
                            g.drawRoundRect(reelX[m], reelY, reelW, reelH, reelW >> 2, reelW >> 2);
                        }
                    }
                }
            break;
            // Overlay screens paint the screen they came from by switching screen for a nested
            // paint, then switch back and reset the clip that drawRegion and drawReel leave set.
            // The nested paint also draws the corner icon if showIcon is on.
            case 2:
                screen = menuReturnScreen;
                paint(g);
                screen = 2;
                g.setClip(0, 0, width, height);
                drawMenu(g);
            break;
            case 3:
                // Full-screen message view without the game behind it.
                fillScreen(g, 0xFFE682);
                drawMessage(g);
            break;
            case 4:
                screen = dialogReturn;
                paint(g);
                screen = 4;
                g.setClip(0, 0, width, height);
                drawDialog(g);
            break;
            case 5:
                screen = settingsReturn;
                paint(g);
                screen = 5;
                g.setClip(0, 0, width, height);
                drawCoinValue(g);
            break;
            case 7:
                fillScreen(g, 0);
                drawCenteredText(g, "Loading...", 0, 0xFFE682, 0xFFCC00);
            break;
            case 9:
                fillScreen(g, 0);
            break;
            case 10:
                drawBonusScreen(g);
            break;
            
            // The brand image is centered on a plain fill; update case 11 keeps this screen up for
            // its delay.
            case 11:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, width, height);
                g.drawImage(brandImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
            break;
        }
        
        // <--- Draw icon
        if (showIcon)
        drawRegion(g, uiImage, 0, 0, 9, 5, 2, height - 2 - 5);
    }
    
    /**
     * Clips to the target rectangle and shifts the whole image, so only the w by h region at (sx,
     * sy) shows. The clip stays set afterwards, which is why most callers reset it before drawing
     * more.
     */
    private final void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int dx, int dy) {
        g.setClip(dx, dy, w, h);
        g.drawImage(image, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
    }
    
    private final void fillScreen(Graphics g, int rgbPaper) {
        g.setColor(rgbPaper);
        g.fillRect(0, 0, width, height);
    }
    
    /**
     * Draws a two-pixel frame and fills the inside; for width 20 the frames span 20 and 18 pixels
     * and the fill covers the inner 16.
     */
    private final void drawBox(Graphics g, int x, int y, int width, int height, int rgbFrame, int rgbPaper) {
        g.setColor(rgbFrame);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(rgbPaper);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }
    
    /**
     * Centers the text on the full 204-pixel height rather than contentHeight, with a box 4 pixels
     * larger on each side.
     */
    private final void drawCenteredText(Graphics g, String text, int rgbText, int rgbPaper, int rgbFrame) {
        int x, y, w;
        w = font.stringWidth(text);
        x = (width - w) >> 1;
        y = (height - fontHeight) >> 1;
        drawBox(g, x - 4, y - 4, w + 8, fontHeight + 8, rgbFrame, rgbPaper);
        g.setColor(rgbText);
        g.setFont(font);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    private final void drawScrollBar(Graphics g, boolean vertical,
    int x, int y, int width, int height,
    int totalItems, int topindex, int itemsPerScreen) {
        int barSize, barPos, itemStep;
        // Pixels per item in 16.16 fixed point; for a 100-pixel bar with 10 items, itemStep = (98
        // << 16) / 10 = 642252.
        itemStep = ((height - 2) << 16) / totalItems;
        // Rounds the thumb length up; with 4 items per screen, (642252 * 4 + 0xFFFF) >> 16 = 40,
        // and the increment below makes it 41 pixels.
        barSize = ((itemStep * itemsPerScreen) + 0xFFFF) >> 16;
        ++barSize;
        // Thumb offset rounded down; with topindex 2, (642252 * 2) >> 16 = 19 pixels.
        barPos = (itemStep * topindex) >> 16;
        g.setColor(0);
        if (vertical) {
            g.drawRect(x, y, width - 1, height - 1);
            g.fillRect(x + 1, y + 1 + barPos, width - 2, barSize);
        } else {
            // The horizontal form swaps the roles of width and height, so width stays the bar's
            // thickness.
            g.drawRect(x, y, height - 1, width - 1);
            g.fillRect(x + 1 + barPos, y + 1, barSize, width - 2);
        }
    }
    
    private final void drawMenu(Graphics g) {
        int x, y, s, e;
        int bx, by, tx, sx, sy;
        
        // <--- Prepare strings
        s = menuScroll;
        // e is one past the last visible entry, clamped so a short list does not index past
        // menuCount.
        e = menuScroll + visibleRows;
        if (e > menuCount) e = menuCount;
        
        // <--- Center
        x = width >> 1;
        
        // <--- Background
        bx = x - (menuWidth >> 1);
        by = (contentHeight - menuHeight) >> 1;
        tx = x;
        sx = sy = 0;
        drawBox(g, bx, by, menuWidth, menuHeight, 0xFFCC00, 0xFFE682);
        // When the list scrolls, a 4-pixel scroll bar goes inside the box's right edge and the
        // text center moves 2 pixels left to clear it.
        if (menuCount > visibleRows) {
            sx = bx + menuWidth - 2 - 4;
            sy = by + 2;
            tx = (width >> 1) - 2;
        }
        
        // <--- Draw entries
        y = by + 2 + (lineHeight - fontHeight);
        g.setClip(0, 0, width, height);
        g.setFont(font);
        for (int n = s; n < e; ++n) {
            // The entry under the cursor gets the highlight color; all others are drawn in black.
            g.setColor((n == menuCursor) ? 0xC06000 : 0);
            g.drawString(menuItems[n], tx, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        // <--- Scroll Bar
        if (e - s < menuCount) {
            g.setClip(0, 0, width, height);
            // The thumb covers e - menuScroll entries, the rows actually drawn.
            drawScrollBar(g, true, sx, sy, 4, menuHeight - 4, menuCount, menuScroll, e - menuScroll);
        }
        
        // <--- Softkeys
        drawSoftKeys(g, "Select", "Back");
    }
    
    /**
     * Paints the bar across the bottom fontHeight + 4 pixels and draws the labels at its left and
     * right ends; a null label is skipped.
     */
    private final void drawSoftKeys(Graphics g, String softLeft, String softRight) {
        g.setClip(0, 0, width, height);
        g.setColor(0xFFE682);
        g.fillRect(0, height - fontHeight - 4, width, fontHeight + 4);
        g.setColor(0);
        g.setFont(font);
        if (softLeft != null) g.drawString(softLeft, 2, height - fontHeight - 2, Graphics.TOP | Graphics.LEFT);
        if (softRight != null) g.drawString(softRight, width - 2, height - fontHeight - 2, Graphics.TOP | Graphics.RIGHT);
    }
    
    private final void drawMessage(Graphics g) {
        drawMessageText(g, false);
        drawSoftKeys(g, null, "Back");
    }
    
    /**
     * Draws the text in a box sized to the laid-out lines; dialogs never scroll.
     */
    private final void drawDialog(Graphics g) {
        drawMessageText(g, true);
        String softLeft, softRight;
        softLeft = softRight = null;
        
        // <--- Softkeys
        switch (dialogType) {
            // <--- Okay
            case 0: softLeft = "Okay"; break;
            
            // <--- Yes No
            case 1: softLeft = "Yes"; softRight = "No"; break;
        }
        
        // <--- Softkeys
        drawSoftKeys(g, softLeft, softRight);
    }
    
    /**
     * Lays out two text rows and a coin selector: the selector is 5 + 9 + 5 + 18 = 37 pixels wide,
     * and the box takes the wider of "Coin Value: " plus that or the currency row, with 4 pixels
     * of padding per side.
     */
    private final void drawCoinValue(Graphics g) {
        String s, cs;
        s = "Coin Value: ";
        cs = "Currency: " + currency;
        
        int s0, sw;
        s0 = font.stringWidth(s);
        sw = 5;
        sw += 5 + 4;
        sw += 5;
        sw += 18;
        
        // <--- Find size
        int w, h, x, y;
        w = Math.max(s0 + sw, font.stringWidth(cs)) + 8;
        h = 2 * lineHeight + 8;
        x = (width - w) >> 1;
        y = (contentHeight - h) >> 1;
        drawBox(g, x, y, w, h, 0xFFCC00, 0xFFE682);
        
        // <--- Settings
        g.setColor(0);
        g.setFont(font);
        
        x += 4;
        y += 4;
        
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(cs, x, y + lineHeight, Graphics.TOP | Graphics.LEFT);

        // <--- Draw coin
        x += s0;
        // Centers the 7-pixel digit row on the text line.
        y += (fontHeight - 7) >> 1;
        g.setColor(0x444422);
        // Dark backing strip behind the value, running between the two small interface-image
        // regions drawn next.
        g.fillRect(x + 5 + 1, y - 1, 25, 9);
        drawRegion(g, uiImage, 9, 0, 5, 7, x, y);
        // The second region sits 5 + 4 + 18 + 5 = 32 pixels right of the first, matching the width
        // set aside in sw.
        drawRegion(g, uiImage, 14,  0, 5, 7, x + 5 + 4 + 18 + 5, y);
        
        x = x + 5 + 1 + 1;
        // The value is right-aligned in a 23-pixel field that starts just past the first region.
        drawAmount(g, coinValues[coinIndex], x, y, 23, true);
        
        // <--- Softkeys
        drawSoftKeys(g, "Okay", null);
    }
    
    /**
     * Draws visibleLines of the packed lines starting at scrollOffset, centered on the screen; in
     * the message view (wide false) a scroll bar is added when the text has more lines than fit.
     */
    private final void drawMessageText(Graphics g, boolean wide) {
        int y, bx, by, bw, bh, ts, e, l;
        boolean scroll;
        y = textStartY;
        
        // <--- Prepare
        scroll = !wide && lineCount > visibleLines;
        
        // <--- Dialog
        if (wide) {
            // Dialog box size comes from the widest laid-out line and the line count, each plus 8
            // pixels.
            bw = textWidth + 8;
            bh = lineCount * lineHeight + 8;
            bx = (width - bw) >> 1;
            by = (contentHeight - bh) >> 1;
            drawBox(g, bx, by, bw, bh, 0xFFCC00, 0xFFE682);
        }
        
        // <--- Text
        // <--- Settings
        g.setColor(0);
        g.setFont(font);
        
        // <--- Entries
        for (l = scrollOffset, e = 0; e < visibleLines && l < lineCount; ++e, ++l) {
            // Each entry packs the start index in bits 16 to 31 and the length in bits 8 to 15; ts
            // becomes start plus length, so start 12 with length 5, stored as 787712, gives ts =
            // 17.
            ts = ((Integer) lines.elementAt(l)).intValue();
            ts = ts >>> 16 & 0xFFFF;
            ts += ((((Integer) lines.elementAt(l)).intValue()) >>> 8) & 0xFF;
            // Lines of length zero, such as the empty line that "##" produces, are skipped, but y
            // still moves down one line.
            if (ts - ((((Integer) lines.elementAt(l)).intValue()) >>> 16 & 0xFFFF) > 0) g.drawSubstring(messageText, ((((Integer) lines.elementAt(l)).intValue()) >>> 16 & 0xFFFF), ts - ((((Integer) lines.elementAt(l)).intValue()) >>> 16 & 0xFFFF), (width >> 1) - (scroll ? 3 : 0), y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        
        // <--- Scrollbar
        if (scroll) {
            g.setClip(0, 0, width, height);
            // The bar sits at the right edge within the text area that layoutText recorded.
            drawScrollBar(g, true, width - 4 - 1, textTop + 1, 4, textHeight - 2, lineCount, scrollOffset, visibleLines);
        }
    }
    
    /**
     * Draws the jackpot image's 84x16 region at x 24 in the middle and a ring of 12x12 tiles
     * around it, alternating between the tiles at x 0 and x 12; flashOn shifts the pattern by one
     * tile.
     */
    private final void drawBonusScreen(Graphics g) {
        int tx, ty, tb, t;
        boolean k;
        fillScreen(g, 0);
        drawRegion(g, jackpotImage, 24, 0, 84, 16, (width - 84) >> 1, (height - 16) >> 1);
        
        // <--- Boxes
        tx = (width - (12 * 10)) >> 1;
        ty = (height - (12 * 5)) >> 1;
        // The bottom row lies four tiles below the top row, so the ring is five tiles high.
        tb = ty + (4 * 12);
        k = flashOn;
        for (t = 0; t < 10; ++t) {
            drawRegion(g, jackpotImage, k ? 0 : 12, 0, 12, 12, tx, ty);
            drawRegion(g, jackpotImage, k ? 0 : 12, 0, 12, 12, tx, tb);
            tx += 12;
            k = !k;
        }
        
        // </------ Vertical
        tx -= 12;
        // The side columns fill the three rows between top and bottom; tx now points at the last
        // top tile, the right column.
        ty += 12;
        k = !flashOn;
        // The left and right columns use opposite tiles, so the side columns alternate against
        // each other.
        for (t = 0; t < 3; ++t) {
            drawRegion(g, jackpotImage, k ? 0 : 12, 0, 12, 12, (width - (12 * 10)) >> 1, ty);
            drawRegion(g, jackpotImage, k ? 12 : 0, 0, 12, 12, tx, ty);
            ty += 12;
            k = !k;
        }
    }
    
    // <--- Loading
    private final void showLoading() {
        // Shows screen 7 for one synchronous paint and then restores the screen number, so the
        // next update still runs the routine for the screen it had.
        int s;
        s = screen;
        screen = 7;
        repaint();
        serviceRepaints();
        screen = s;
    }
    
    /**
     * Returns an image already loaded instead of loading it again; a failed load returns null.
     */
    private final Image loadImage(Image image, String file) {
        
        // <--- Not reload
        if (image != null) return image;
        
        // <--- Load
        try {
            return Image.createImage(file);
        } catch (Exception ex) {
            return null;
        }
    }

    // <--- Screen Events
    public void hideNotify() {
        // Hidden canvases are not repainted by run; the game logic keeps updating.
        visible = false;
    }

    public void showNotify() {
        visible = true;
    }

    // <--- Updating
    public void run() {
        Display display;
        boolean refresh;
        long time;
        display = Display.getDisplay(midlet);
        
        // <--- Wait for active screen
        while (display.getCurrent() != this) {
            // Polls until the MIDlet shows this canvas, so the first update and paint happen on a
            // visible screen.
            try {
                Thread.sleep(50);
            } catch (Exception ex) {}
        }
        
        // <--- Run thread
        refresh = true;
        // Each pass calls update twice and repaints once at most, so the routines that count calls
        // see two calls per frame.
        while (!exit) {
            // <--- High Accuracy
            time = System.currentTimeMillis();
            
            // <--- Update
            refresh |= update();
            
            // <--- Draw
            if (visible && refresh) {
                // refresh collects change reports from both update calls, so a change made while
                // the canvas was hidden is drawn when it returns.
                refresh = false;
                repaint();
                serviceRepaints();
            }
            
            // <--- Update
            if (!exit) {
                refresh |= update();
                
                // <--- Sync Time
                time = System.currentTimeMillis() - time + 10;
                // Aims at a 62 ms frame with 10 ms allowed for overhead: a pass that took 20 ms
                // gives time = 30 and sleeps 32 ms; a pass of 52 ms or more does not sleep.
                if (time < 62) {
                    try {
                        Thread.sleep(62 - time);
                    } catch (Exception ex) {}
                }
            }
        }
        
        // <--- Goodbye!!
        setFullScreenMode(false);
        // Runs only after exit is set, from the brand screen after Quit or by other code.
        midlet.notifyDestroyed();
    }
    
    /**
     * Returns true when the current screen changed something to draw. An exception in any routine
     * is dropped and reported as no change; screens 4 and 7 have no update case.
     */
    public final boolean update() {
        try {
            // <--- Choose mode
            switch (screen) {
                // <--- Initialize
                case 0:
                    // Loads everything and ends on the brand screen; loadAssets leaves screen set
                    // to 11, so this runs once.
                    loadAssets();
                return true;
                // <--- Reel Game
                case 1:
                    
                    // <--- Menu
                    if (showIcon && softLeft) {
                        // The icon shows that the menu is available; it is switched off here and
                        // turned on again when the menu closes.
                        setShowIcon(false);
                        openMenu();
                        return true;
                    } else {
                        return updateGame();
                    }
                    
                case 2:
                return updateMenu();
                case 3:
                return updateMessage();
                case 5:
                return updateSettings();
                case 9:
                return finishLoad();
                case 10:
                return updateWin();
                case 11:
                    // This 15-second sleep runs on the game thread, so the brand image stays up
                    // and nothing else updates meanwhile.
                    try { Thread.sleep(15000); } catch(Exception ex) {}
                    if (loaded) {
                        screen = 1;
                        brandImage = null;
                        // screen is set to 1 first so loadScreen records the reel game as the
                        // screen to return to after the blank wait and the coin settings.
                        loadScreen(0, true);
                        return true;
                    }
                    // Reached only after Quit, which calls showBrand with false.
                    exit = true;
            }
        } catch (Exception ex) {}
        return false;
    }
    
    /**
     * Reads one unsigned decimal number a byte at a time: state 0 skips other bytes, '#' (state 2)
     * skips a comment to the next newline, and a digit (state 1) collects digits until the first
     * non-digit, which ends the read (state 3). At end of stream it parses whatever was collected.
     */
    private final int readNumber(InputStream p, StringBuffer b) {
        boolean ok;
        byte s[];
        int state, l;
        char c;
        
        // <--- Prepare
        ok = false;
        state = 0;
        s = new byte[1];
        
        // <--- Read data
        b.delete(0, b.length());
        do {
            ok = false;
            // <--- Read next char;
            l = 0;
            try {
                l = p.read(s);
            } catch (IOException ex) { }
            
            // <--- Has data
            if (l > 0) {
                c = (char) s[0];
                switch (state) {
                    case 0:
                        // <--- Found symbol
                        if (c == '#') {
                            // A comment in state 0 is skipped up to and including the newline, so
                            // numbers never come from comment text.
                            state = 2;
                        } else if (Character.isDigit(c)) {
                            state = 1;
                            ok = true;
                        }
                    break;
                    case 1:
                        // <--- Eat characters
                        if (Character.isDigit(c)) {
                            ok = true;
                        } else {
                            // The byte after the number is taken from the stream and dropped, so
                            // numbers need at least one separator.
                            state = 3;
                        }
                    break;
                    case 2:
                        if (c == 0x0A) state = 0;
                    break;
                }
            } else {
                // Ends the loop at end of stream; an empty buffer makes Integer.parseInt throw,
                // and loadLayout catches that.
                break;
            }
            
            // <--- Append data
            if (ok) b.append(c);
        } while (state != 3);

        // <--- Find number
        return Integer.parseInt(b.toString());
    }
    
    /**
     * Builds the reel screen: reads 45 numbers from /pos.dat, centers the front image horizontally
     * and aligns it to the bottom, shifts every rectangle by that offset, paints the back buffer,
     * takes background copies, then draws buttons, reels and displays. It needs uiImage and the
     * saved symbols, and must finish before any reel or display is drawn.
     */
    private final void loadLayout() {
        StringBuffer buffer;
        InputStream stream;
        DataInputStream data;
        int x, y, dx, dy;
        Image image;
        
        // <--- Load configuration
        try {
            buffer = new StringBuffer(64);
            stream = getClass().getResourceAsStream("/pos.dat");
            data = new DataInputStream(stream);
            
            for (x = 0; x < 3; ++x) {
                // File order: three reel x values, reel y, width and height, then four x/y/w/h
                // button groups, four display groups, four button source columns, button row step,
                // blur offset and symbol height.
                reelX[x] = (short) readNumber(data, buffer);
            }
            reelY = (short) readNumber(data, buffer);
            reelW = (short) readNumber(data, buffer);
            reelH = (short) readNumber(data, buffer);
            for (x = 0; x < 4; ++x) {
                buttonX[x] = (short) readNumber(data, buffer);
                buttonY[x] = (short) readNumber(data, buffer);
                buttonW[x] = (short) readNumber(data, buffer);
                buttonH[x] = (short) readNumber(data, buffer);
            }
            for (x = 0; x < 4; ++x) {
                displayX[x] = (short) readNumber(data, buffer);
                displayY[x] = (short) readNumber(data, buffer);
                displayW[x] = (short) readNumber(data, buffer);
                displayH[x] = (short) readNumber(data, buffer);
            }
            for (x = 0; x < 4; ++x) {
                buttonSrcX[x] = (short) readNumber(data, buffer);
            }
            buttonStepY = (short) readNumber(data, buffer);
            blurOffset = (short) readNumber(data, buffer);
            symbolHeight = (short) readNumber(data, buffer);
            
            data.close();
            stream = null;
        } catch (Exception ex) { }

        // <--- Find screen offsets
        image = loadImage(null, "/front.png");
        // For a 176-pixel-wide screen and a 160-pixel image, dx = 8; negative offsets are clamped
        // to 0 so the layout is not pushed off the left or top edge.
        dx = (width - image.getWidth()) >> 1;
        if (dx < 0) dx = 0;
        dy = height - image.getHeight();
        if (dy < 0) dy = 0;
        
        // <--- Fix offsets
        for (x = 0; x < 3; ++x) reelX[x] += dx;
        reelY += dy;

        for (x = 0; x < 4; ++x) {
            buttonX[x] += dx;
            buttonY[x] += dy;
        }

        for (x = 0; x < 4; ++x) {
            displayX[x] += dx;
            displayY[x] += dy;
        }
        
        // <--- Preconfigure backbuffer
        backBuffer = Image.createImage(width, height);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, width, height);
        backGraphics.drawImage(image, dx, dy, Graphics.TOP | Graphics.LEFT);
        image = null;
        
        // <--- Fast Reel Handling
        for (x = 0; x < 3; ++x) {
            // Taken before any symbol is drawn, so each copy holds only the empty reel background.
            reelImages[x] = Image.createImage(reelW, reelH);
            reelImages[x].getGraphics().drawImage(backBuffer, -reelX[x], -reelY, Graphics.TOP | Graphics.LEFT);
        }

        // <--- Fast Display Handling
        for (x = 0; x < 4; ++x) {
            displayImages[x] = Image.createImage(displayW[x], displayH[x]);
            displayImages[x].getGraphics().drawImage(backBuffer, -displayX[x], -displayY[x], Graphics.TOP | Graphics.LEFT);
        }
        
        // <--- Load UI
        buttonSheet = loadImage(buttonSheet, "/buttons.png");
        // Draws buttons 0 to 2 in their normal state; the fourth button rectangle is read but not
        // drawn here.
        for (x = 0; x < 3; ++x) drawButton(x, 0);
        
        // <--- Load Items
        itemSheet = loadImage(itemSheet, "/items.png");

        // <--- Reels
        spinStep = (short) ((symbolHeight * 3) / 4);
        reelLength = (short) (symbolHeight * 8);
        for (x = 0; x < 3; ++x) {
            // Positions are recomputed now that symbolHeight is known, replacing the ones set
            // earlier in resetGame or loadSettings.
            reelPos[x] = reelTarget[x] = (short) (symbols[x] * symbolHeight);
            drawReel(x, false);
        }
        
        // <--- Display
        for (x = 0; x < 4; ++x) drawDisplay(x);
    }
    
    /**
     * State 0 draws the normal row of the sheet and state 1 the row buttonStepY pixels lower,
     * which the selection and blink code use as the highlight.
     */
    private final void drawButton(int no, int state) {
        drawRegion(backGraphics, buttonSheet, buttonSrcX[no], state * buttonStepY, buttonW[no], buttonH[no], buttonX[no], buttonY[no]);
    }
    
    /**
     * Restores the display's background copy, then draws the number vertically centered; the
     * balance and jackpot are money, while the winnings and bet level are plain coin counts.
     */
    private final void drawDisplay(int no) {
        int value;
        boolean money;
        money = true;
        
        // <--- Select
        backGraphics.setClip(displayX[no], displayY[no], displayW[no], displayH[no]);
        backGraphics.drawImage(displayImages[no], displayX[no], displayY[no], Graphics.TOP | Graphics.LEFT);
        
        switch (no) {
            case 0:
                // The balance shown already subtracts the bet being set up: 50000 with betLevel 2
                // and coin value 50 shows 49900, read as 499.00.
                value = balance - (betLevel * coinValues[coinIndex]);
            break;
            case 1:
                value = jackpot;
            break;
            case 2:
                value = winnings;
                money = false;
            break;
            default:
                value = betLevel;
                money = false;
        }
        
        // <--- Draw 
        drawAmount(backGraphics, value, displayX[no], displayY[no] + ((displayH[no] - 7) >> 1), displayW[no], money);
    }
    
    /**
     * Right-aligns the number in a field width pixels wide from x, with 6 pixels per glyph. For
     * money it splits off value % 100 as the fraction: 12345 with two decimals draws ",45" at the
     * right edge (or ".45"), then "123" to its left.
     */
    private final void drawAmount(Graphics g, int value, int x, int y, int width, boolean money) {
        char digit;
        int dv, f, x0, x2, mul;
        
        // <--- Calulate base size (right aligned)
        x2 = x + (width - 5);
        if (money) {
            dv = value / 100;
            if (decimals > 0) {
                f = value % 100;
                // Room for the fraction digits; the separator goes before them and the fraction is
                // drawn left to right.
                x2 -= 6 * decimals;
                x0 = x2;
                drawDigit(g, useDotSeparator ? '.' : ',', x2, y);
                x2 += 6;
                mul = 10;
                for (int n = 0; n < decimals; ++n) {
                    // Fraction digits come from the largest power first: 45 gives 45 / 10 = 4,
                    // then 5 % 10 = 5.
                    digit = (char) (0x30 + (f / mul));
                    drawDigit(g, digit, x2, y);
                    f %= mul;
                    mul /= 10;
                    x2 += 6;
                }
                // The whole part ends one glyph cell left of the separator.
                x2 = (x0 - 5) - 1;
            }
        } else {
            dv = value;
        }
        
        // <--- Find digits
        mul = 10;
        // Counts the digits of dv; for 123, mul goes 10, 100, 1000 and f ends at 3. Zero still
        // draws one digit.
        f = 1;
        while (dv >=mul) {
            mul *= 10;
            ++f;
        }
        
        // <--- Draw digits
        for (int n = 1; n <= f; ++n) {
            // Digits are drawn right to left, least significant first.
            digit = (char) (0x30 + (dv % 10));
            drawDigit(g, digit, x2, y);
            dv /= 10;
            x2 -= 6;
        }
    }
    
    /**
     * Glyphs are 5x7 cells in the interface image starting at x 19: digits 0 to 9, then '.', then
     * ','. Any other character draws the ',' cell. For '3' the source x is 19 + 15 = 34.
     */
    private final void drawDigit(Graphics g, char digit, int x, int y) {
        int index;
        
        // <--- Choose index
        if (digit >= '0' && digit <= '9') {
            index = digit - '0';
        } else if (digit == '.') {
            index = 10;
        } else {
            // ','
            index = 11;
        }
        
        // <--- Source position
        drawRegion(g, uiImage, 19 + (index * 5), 0, 5, 7, x, y);
    }
    
    private final void drawReel(int reelno, boolean blur) {
        int n, ty;
        short blurSize;
        // While spinning, the sheet is shifted left by blurOffset, which shows another column
        // of the item sheet.
        blurSize = blur ? blurOffset : 0;
        // ty is the sheet offset at the window's top edge, chosen so the symbol at reelPos sits
        // centered; with symbolHeight 24 and reelH 60 it is reelPos - 18.
        ty = reelPos[reelno] - ((reelH - symbolHeight) >> 1);
        
        backGraphics.setClip(reelX[reelno], reelY, reelW, reelH);
        backGraphics.drawImage(reelImages[reelno], reelX[reelno], reelY, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawImage(itemSheet, reelX[reelno] - blurSize, reelY - ty, Graphics.TOP | Graphics.LEFT);
        
        n = reelLength;
        // A negative ty leaves a gap at the top, filled by a copy drawn reelLength pixels higher;
        // with reelPos 0 the copy covers the top 18 pixels.
        if (ty < 0) backGraphics.drawImage(itemSheet, reelX[reelno] - blurSize, reelY - (n + ty), Graphics.TOP | Graphics.LEFT);
        // When the window reaches past the end of the turn, a copy drawn reelLength pixels lower
        // fills the bottom.
        if (ty + reelH > reelLength) backGraphics.drawImage(itemSheet, reelX[reelno] - blurSize, reelY + (n - ty), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Runs one step of the reel screen and returns true when something must be repainted. Only
     * state 0 reads navigation, fire and hold keys; in state 1 the spin runs without input, and in
     * state 2 the buttons blink before control returns to state 0.
     */
    private final boolean updateGame() {
        int maxBet;
        switch (gameState) {
            // <--- Select Button
            case 0:
                // <--- Navigation
                if (leftPressed) {
                    // Each flag is cleared when used, so one press moves the selection one button.
                    leftPressed = false;
                    drawButton(selectedButton, 0);
                    --selectedButton;
                    // The selection wraps among buttons 0 to 2.
                    if (selectedButton < 0) selectedButton = 3 - 1;
                    drawButton(selectedButton, 1);
                    idleTimer = 0;
                    blinkOn = true;
                    return true;
                } else if (rightPressed) {
                    rightPressed = false;
                    drawButton(selectedButton, 0);
                    ++selectedButton;
                    if (selectedButton >= 3) selectedButton = 0;
                    drawButton(selectedButton, 1);
                    idleTimer = 0;
                    blinkOn = true;
                    return true;
                }
                
                // <--- Fire
                else if (firePressed) {
                    // Button 0 adds a coin, button 1 spins with the current bet, and button 2 sets
                    // three coins and spins at once.
                    firePressed = false;
                    switch (selectedButton) {
                        // <--- Bet One
                        case 0:
                            // maxBet is how many coins the balance covers: balance 250 with coin
                            // value 100 gives 2, so betLevel goes 1, 2, then back to 1.
                            maxBet = balance / coinValues[coinIndex];
                            ++betLevel;
                            if (betLevel > 3 || betLevel > maxBet) {
                                // Wrapping to one coin, or to none when even one coin is too much,
                                // after which the dialog explains why.
                                betLevel = Math.min(1, maxBet);
                                if (betLevel == 0) {
                                    showDialog("Your account balance is too low to place this bet.", (byte) 0);
                                }
                            }
                            drawDisplay(3);
                            drawDisplay(0);
                            return true;
                        // <--- Spin
                        case 1:
                        // Spin goes on to the bet check below.
                        break;
                        // <--- Bet Max
                        case 2:
                            // Three coins must be covered by the balance; otherwise nothing
                            // changes.
                            if (balance < (coinValues[coinIndex] * 3)) {
                                showDialog("Your account balance is too low to place this bet.", (byte) 0);
                                return false;
                            }
                            betLevel = 3;
                            drawDisplay(3);
                            drawDisplay(0);
                        break;
                        default:
                        return false;
                    }
                    
                    // <--- Bet set
                    if (betLevel <= 0) {
                        // The break leaves updateGame, which returns false, after the blocking
                        // dialog is closed.
                        showDialog("Click a bet button to begin playing.", (byte) 0);
                        break;
                    } else {
                        // Clears the last win before the new spin and turns the menu icon off
                        // until the reels stop.
                        winnings = 0;
                        setShowIcon(false);
                        drawDisplay(2);
                        drawButton(selectedButton, 0);
                        startSpin();
                        return true;
                    }
                }
                
                // <--- Toggle holds
                if (hold1) {
                    // Only one hold key is handled per call, checked in reel order.
                    hold1 = false;
                    return toggleHold(0);
                } else if (hold2) {
                    hold2 = false;
                    return toggleHold(1);
                } else if (hold3) {
                    hold3 = false;
                    return toggleHold(2);
                }
                
                // With no input, the selected button toggles between normal and highlighted every
                // 16 calls.
                ++idleTimer;
                if (idleTimer >= 16) {
                    idleTimer = 0;
                    blinkOn = !blinkOn;
                    drawButton(selectedButton, blinkOn ? 1 : 0);
                    return true;
                }
            break;
            
            // <--- Spin Reels
            case 1:
                // <--- Wait for the spin result
                if (stoppedCount == -1) {
                    // Polls the loader; once it is ready, finishLoad picks the result and sets
                    // stoppedCount to 0 so the reels can begin stopping.
                    finishLoad();
                }
                
                // <--- Animation
                return updateSpin();
            // <--- Resolve result
            case 2:
                // Every 4 calls the Bet One and Bet Max buttons toggle; after 6 toggles they end
                // in their normal state and the game goes back to state 0.
                ++idleTimer;
                if (idleTimer >= 4) {
                    ++resolveSteps;
                    idleTimer = 0;
                    blinkOn = !blinkOn;
                    drawButton(0, blinkOn ? 1 : 0);
                    drawButton(2, blinkOn ? 1 : 0);
                    if (resolveSteps >= 6) {
                        gameState = 0;
                        // Setting idleTimer to 16 makes the first idle call toggle the blink at
                        // once.
                        idleTimer = 16;
                        blinkOn = true;
                    }
                    return true;
                }
            break;
        }
        return false;
    }
    
    /**
     * Toggles one reel's hold while holds are unlocked and returns true when it changed. Holding
     * all three is refused by undoing the toggle.
     */
    private final boolean toggleHold(int no) {
        
        // <--- Locked
        if (holdLocked) {
            // showDialog blocks until the dialog is accepted, so this call returns only after the
            // player closes it.
            showDialog("You can not hold any reel now, you need to spin a new round first.", (byte) 0);
            return false;
        } else {
            held[no] = !held[no];

            // <--- Disallow hold all
            if (held[0] && held[1] && held[2]) {
                // Undoes the toggle so at least one reel stays free.
                held[no] = !held[no];
                return false;
            }

            return true;
        }
    }
    
    private final void startSpin() {
        
        // <--- Init and reset
        gameState = 1;
        for (int r = 0; r < 3; r++) {
            if (!held[r]) {
                // Free reels spin; held reels start stopped and only pass on the stopping turn.
                reelState[r] = 0;
            } else {
                reelState[r] = 2;
            }
        }
        // Starting at 2 makes the next updateSpin act at once.
        stepCounter = 2;
        // Stays at -1 until finishLoad picks the symbols, so every reel keeps spinning fast until
        // the result exists; loadScreen(1, false) below starts the loader without leaving the reel
        // screen.
        stoppedCount = -1;
        spinCounter = 0;
        
        // <--- Generate result
        loadScreen(1, false);
    }
    
    /**
     * Advances all reels on every second call. The reels stop in order: when stoppedCount reaches
     * a free reel, that reel makes nine more fast steps, jumps 9 pixels short of its target and
     * creeps 3 pixels per step until it lands.
     */
    private final boolean updateSpin() {
        ++stepCounter;
        if (stepCounter >= 2) {
            stepCounter = 0;
            for (int r = 0; r < 3; r++) {
                switch (reelState[r]) {
                    case 0:
                        // <--- Backward Spin
                        reelPos[r] -= spinStep;
                        // Adding reelLength before the modulo keeps the offset non-negative; from
                        // 10 with an 18-pixel step and length 192 it becomes 184.
                        reelPos[r] += reelLength;
                        reelPos[r] %= reelLength;
                        drawReel(r, true);
                        // Only the reel whose turn it is counts steps; the others keep spinning.
                        if (stoppedCount == r) {
                            ++spinCounter;
                            if (spinCounter > 8) {
                                // <--- Init spin back
                                spinCounter = 0;
                                // Starts 9 pixels before the target, so the reel lands after
                                // exactly three 3-pixel creeps; the exact comparison below needs
                                // the gap to be a multiple of 3.
                                reelPos[r] = (short) ((reelTarget[r] - 9) + reelLength);
                                reelPos[r] %= reelLength;
                                reelState[r] = 1;
                            }
                        }
                    break;
                    case 1:
                        // <--- Forward Spin
                        reelPos[r] += 3;
                        // The modulo carries the creep past the end of the turn, as when a target
                        // of 0 starts from reelLength - 9.
                        reelPos[r] %= reelLength;
                        
                        // <--- Draw reel
                        drawReel(r, false);
                        // Landing passes the turn on, and a later reel in the same loop can act on
                        // it in the same step.
                        if (reelPos[r] == reelTarget[r]) {
                            reelState[r] = 2;
                            ++stoppedCount;
                        }
                    break;
                    case 2:
                        // Held reels do not move; they only pass the turn on when it reaches them.
                        if (stoppedCount == r) {
                            ++stoppedCount;
                        }
                    break;
                }
            }
            
            // <--- Check finish
            if (stoppedCount >= 3) {
                // <--- All reels stopped
                setShowIcon(true);
                // Switches to the blinking state and turns the menu icon back on.
                gameState = 2;
                resolveSteps = 0;
                idleTimer = 16;
                blinkOn = false;
                drawButton(selectedButton, 0);
                
                // <--- Lock holds after a bonus, a win or a held spin
                if (bonusHit || winnings > 0 || held[0] || held[1] || held[2]) {
                    // Holds stay locked for the next spin after a bonus, any win or a spin with a
                    // held reel, so holds never carry over two spins in a row.
                    holdLocked = true;
                } else {
                    holdLocked = false;
                }
                
                // <--- Reset game and switch to bet selection
                held[0] = held[1] = held[2] = false;
                // The bet has already been taken from the balance in finishLoad, so all four
                // displays are redrawn with the bet cleared.
                betLevel = 0;
                for (int m = 0; m < 4; ++m) drawDisplay(m);
                
                // <--- Result
                if (bonusHit) {
                    // The bonus screen is shown next; updateWin shows the amount once it is
                    // dismissed.
                    screen = 10;
                    setShowIcon(false);
                } else if (winnings > 0) {
                    // winnings is in coins, so it is multiplied by the coin value before
                    // formatting: 30 coins at 50 hundredths shows "You won 15 EUR!".
                    showDialog("You won " + formatMoney(winnings * coinValues[coinIndex]) + ' ' + currency + "!", (byte) 0);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Waits on the bonus screen for fire or either soft key, flipping the tile pattern every 8
     * calls until then; on dismissal it returns to the reel screen and shows the bonus amount.
     */
    private final boolean updateWin() {
        if (softRight || softLeft || firePressed) {
            firePressed = softLeft = softRight = false;
            screen = 1;
            setShowIcon(true);
            if (bonusWin > 0) {
                showDialog("You won " + formatMoney(bonusWin) + ' ' + currency + "!", (byte) 0);
            }
            return true;
        } else {
            ++blinkTimer;
            if (blinkTimer >= 8) {
                blinkTimer = 0;
                flashOn = !flashOn;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Starts a short background wait and records what finishLoad must do once it ends: action 0
     * sets locale and coin values, action 1 picks the spin result. With changeScreen true the
     * canvas shows the blank screen 9 until then.
     */
    private final void loadScreen(int action, boolean changeScreen) {
        loadReady = false;
        loadAction = action;
        restoreScreen = changeScreen;
        
        // <--- Change to loading screen
        if (changeScreen) {
            setShowIcon(false);
            // Remembers where to return; finishLoad restores it only when restoreScreen is set.
            loadReturnScreen = screen;
            screen = 9;
        }
        
        // <--- Startup thread
        (new Thread(new Runnable() {
            // Runs on its own thread; loadReady is written last, after the display check, so
            // finishLoad only sees it once this work is done.
            public void run() {
                loadError = null;
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                    loadError = ex.getMessage();
                }
                // Brings this canvas back to the front if another displayable took over.
                if (midlet.display.getCurrent() != SlotGameCanvas.this) midlet.display.setCurrent(SlotGameCanvas.this);
                loadReady = true;
            }
        })).start();
    }
    
    /**
     * Returns false until the loader thread has set loadReady, then restores the screen if asked
     * and runs the recorded action.
     */
    private final boolean finishLoad() {
        if (!loadReady) return false;
        
        // <--- Screen
        if (restoreScreen) screen = loadReturnScreen;
        
        // <--- Init Game
        switch (loadAction) {
            // Locale and coin values are set here, so a new game and the start-up both pass
            // through the coin settings screen before play.
            case 0:
            // <-- Dummy Value
            decimals = 2;
            useDotSeparator = false;
            currency = "EUR";
                
            // <--- Set coins
            coinValues[0] = 10;
            // Coin values in hundredths: 0.10, 0.50 and 1.00 with two decimals.
            coinValues[1] = 50;
            coinValues[2] = 100;
            
            // <--- Reset Display
            for (int m = 0; m < 4; ++m) drawDisplay(m);
            
            // <--- Init state
            gameState = 0;
            
            // <--- Show coin value selection
            openSettings();
            break;
            // Picks the symbols for the spin. With no hold, three free random symbols; with holds,
            // three of a kind is forced only on a rare random match and otherwise ruled out by
            // avoidTriple.
            case 1:
            int heldCount, heldSymbol;
            heldCount = 0;
            heldSymbol = -1;
            // Setting 0 lets reel 0 begin stopping on the next updateSpin step.
            stoppedCount = 0;
            for (int m = 0; m < 3; ++m) {
                if (held[m]) {
                    heldSymbol = symbols[m];
                    ++heldCount;
                }
            }
            if (heldCount == 0) {
                for (int r = 0; r < 3; ++r) {
                    symbols[r] = Math.abs(random.nextInt()) % 8;
                }
            } else if (heldCount == 1) {
                // Drei Symbole Match 1/384
                // Avoid
                if (Math.abs(random.nextInt()) % 384 == 123) {
                    // With one held reel, all three take the held symbol; the held reel keeps its
                    // own.
                    for (int r = 0; r < 3; ++r) {
                        symbols[r] = heldSymbol;
                    }
                } else {
                    // Holding a reel can otherwise not produce three of a kind.
                    avoidTriple();
                }
            } else {
                // 1/256 Drei Match
                // Avoid
                if (Math.abs(random.nextInt()) % 256 == 123) {
                    // Held reels don't move, so only the free reel takes the held symbol.
                    for (int r = 0; r < 3; ++r) {
                        if (!held[r]) symbols[r] = heldSymbol;
                    }
                } else {
                    avoidTriple();
                }
            }
            bonusHit = false;
            bonusWin = 0;
            // The bet is taken only now that the result exists.
            balance -= betLevel * coinValues[coinIndex];
            winnings = payout();
            // random.nextInt() % 500 lies between -499 and 499, so this matches in about one of
            // 999 spins that pay nothing.
            if (winnings == 0 && (random.nextInt() % 500) == 123) {
                bonusWin = jackpot;
                // The jackpot resets to its starting value as it is paid out.
                jackpot = 200000;
                bonusHit = true;
            }
            balance += winnings * coinValues[coinIndex];
            if (!bonusHit) {
                // Without a bonus the jackpot grows by between 0 and bet * coin - 1 hundredths.
                jackpot += Math.abs(random.nextInt() % (betLevel * coinValues[coinIndex]));
            } else {
                balance += bonusWin;
            }
            for (int r = 0; r < 3; ++r) {
                // The reels stop on these targets, which also become the saved positions.
                reelTarget[r] = (short) (symbols[r] * symbolHeight);
            }
            break;
        }
        
        // <--- Done
        return true;
    }
    
    /**
     * Rerolls the reels that are not held; if all three then match, the first free reel moves to
     * the next symbol (down from 7), so the three differ. With reels 5, 5, 5 and reel 0 held, reel
     * 1 becomes 6.
     */
    private final void avoidTriple() {
        boolean match;
        for (int r = 0; r < 3; ++r) {
            if (!held[r]) symbols[r] = Math.abs(random.nextInt()) % 8;
        }
        
        // <--- Compare
        match = symbols[0] == symbols[1] && symbols[1] == symbols[2];
        if (match) {
            // <--- Mutate
            match = false;
            // match is reused as a done flag so only one reel changes.
            for (int r = 0; !match && r < 3; ++r) {
                if (!held[r]) {
                    if (symbols[r] < 7) {
                        ++symbols[r];
                    } else {
                        --symbols[r];
                    }
                    match = true;
                }
            }
        }
    }
    
    private final int payout() {
        // Three of a kind pays betLevel times the symbol's multiplier in coins: symbol 4 with
        // three coins pays 600 coins, which at coin value 50 adds 30000, or 300.00.
        if (symbols[0] == symbols[1] && symbols[1] == symbols[2]) {
            // <--- Three of a kind
            switch (symbols[0]) {
                // <--- Payout
                case 0: return betLevel * 5;
                case 1: return betLevel * 50;
                case 2: return betLevel * 10;
                case 3: return betLevel * 30;
                case 4: return betLevel * 200;
                case 5: return betLevel * 300;
                case 6: return betLevel * 100;
            }
        } else if (symbols[0] == 1 || symbols[1] == 1 || symbols[2] == 1) {
            // Any symbol 1 outside three of a kind pays two coins per coin bet.
            return betLevel * 2;
        }
        // Three of symbol 7 has no case in the switch and pays nothing.
        return 0;
    }
    
    /**
     * Formats hundredths: 12345 gives "123.45", 12305 gives "123.05" and 12300 gives "123" with no
     * fraction.
     */
    private String formatMoney( int i ) {
        int c;
        c = i % 100;
        if ( c == 0 ) return String.valueOf( i / 100 );
        
        // <--- Format
        return new StringBuffer().
        append( String.valueOf( i / 100 ) ).append( "." ).
        append( c < 10 ? "0" : "" ).
        append( String.valueOf( c ) ).toString();
    }
    
    // <--- Menu
    private final void openMenu() {
        menuScroll = menuCursor = 0;

        menuItems = new String[] {
            "New Game",
            "Set Coin Value",
            "Instructions",
            "Quit",
        };
        // Action codes per entry: New Game 3, Set Coin Value 2, Instructions 0, Quit 1, as handled
        // in updateMenu.
        menuActions = new short[] {
            3, 2, 0, 1
        };
        menuCount = menuItems.length;

        // <--- Get bounds
        menuWidth = 0;
        for (int n = 0; n < menuCount; ++n) {
            int x = font.stringWidth( menuItems[n] );
            if (x > menuWidth) menuWidth = x;
        }
        // With a 12-pixel font and 14-pixel lines, four entries give 3 * 14 + 12 = 54, plus 8
        // padding = 62 pixels; a list that scrolls adds 4 to the width for the bar.
        if (menuCount <= visibleRows) {
            menuHeight = (menuCount - 1) * lineHeight + fontHeight;
        } else {
            menuHeight = (visibleRows - 1) * lineHeight + fontHeight;
            menuWidth += 4;
        }
        menuWidth += 8;
        menuHeight += 8;
        
        // <--- Switch screen
        menuReturnScreen = screen;
        screen = 2;
        
        // Clears the key that opened the menu so it does not pick an entry at once.
        firePressed = softRight = softLeft = false;
    }
    
    private final boolean updateMenu() {
        // <--- Menu Navigation
        if (downPressed) {
            downPressed = false;
            // Moving past the last entry wraps to the top; otherwise the view scrolls one row when
            // the cursor leaves it.
            if (menuCursor < menuCount - 1) {
                ++menuCursor;
                if (menuCursor >= menuScroll + visibleRows) ++menuScroll;
            } else {
                menuCursor = menuScroll = 0;
            }
            return true;
        } else if (upPressed) {
            upPressed = false;
            if (menuCursor > 0) {
                --menuCursor;
                if (menuCursor < menuScroll) --menuScroll;
            } else {
                // Wrapping up from the first entry jumps to the last one and scrolls so it is the
                // bottom row shown, never above the start.
                menuCursor = menuCount - 1;
                menuScroll = menuCount - visibleRows;
                if (menuScroll < 0) menuScroll = 0;
            }
            return true;
            
        // <--- Select
        } else if (softLeft || firePressed) {
            firePressed = softLeft = false;
            switch (menuActions[menuCursor]) {
                // <--- New Game
                case 3:
                    // Drops the menu, resets the game, redraws the reels at their new symbols and
                    // goes through the loader and coin settings again.
                    menuItems = null;
                    menuActions = null;
                    screen = menuReturnScreen;
                    resetGame();
                    for (int m = 0; m < 3; ++m) drawReel(m, false);
                    loadScreen(0, true);
                    setShowIcon(true);
                    return true;
                // <--- Save and quit
                case 1:
                    // Saves first, then shows the brand screen with loaded false, which ends the
                    // program after the brand delay.
                    saveSettings();
                    showBrand(false);
                break;
                // <--- Settings
                case 2:
                    menuItems = null;
                    menuActions = null;
                    screen = menuReturnScreen;
                    // The settings screen returns to the reel screen, not to the menu.
                    openSettings();
                return true;
                // <--- Instructions
                case 0:
                    // '#' marks a line break for layoutText, and "##" leaves an empty line;
                    // messageReturn becomes the menu, so Back returns there.
                    showMessage("Welcome to Winning Round!##Use the joystick or the keys 4 and 6 to navigate, press fire or 5 to click a button.##You can bet up to three coins before spinning, pressing the Bet Max button will bet the maximum and spin immediately.##You can press the keys 1, 2 and 3 to hold one or two rolls - but you can't hold rolls for more than one spin or after you won something.##The game state is saved automatically when you quit, but you can always start a new game from the menu.##Have fun!");
                return true;
            }
            
        // <--- Return
        } else if (softRight) {
            // Back closes the menu without an action and turns the icon on again.
            softRight = false;
            menuItems = null;
            menuActions = null;
            screen = menuReturnScreen;
            setShowIcon(true);
            return true;
        }
        return false;
    }

    // <--- Settings
    private final void openSettings() {
        // <--- Switch screen
        settingsReturn = screen;
        // Remembers the screen to return to, as paint case 5 draws it underneath.
        screen = 5;
        setShowIcon(false);
    }
       
    /**
     * Left and right cycle coinIndex through 0 to 2. Confirming returns and clears the bet,
     * because a bet was counted in coins of the old value, then redraws the bet and balance
     * displays.
     */
    private final boolean updateSettings() {
        if (leftPressed) {
            leftPressed = false;
            --coinIndex;
            if (coinIndex < 0) coinIndex = 3 - 1;
            return true;
        } else if (rightPressed) {
            rightPressed = false;
            ++coinIndex;
            if (coinIndex > 2) coinIndex = 0;
            return true;
        } else if (softLeft || firePressed) {
            firePressed = softLeft = false;
            screen = settingsReturn;
            betLevel = 0;
            drawDisplay(3);
            drawDisplay(0);
            setShowIcon(true);
            return true;
        }
        return false;
    }
    
    // <--- Text
    private final void showMessage(String message) {
        // Lays the text over the full width and contentHeight, starting at the top.
        layoutText(message, 0, width, contentHeight);
        messageReturn = screen;
        screen = 3;
    }

    private final boolean updateMessage() {
        // The up and down flags are not cleared, so holding a key scrolls one line per call until
        // an end is reached.
        if (downPressed) {
            if (scrollOffset + visibleLines < lineCount) {
                ++scrollOffset;
                return true;
            }
        } else if (upPressed) {
            if (scrollOffset > 0) {
                --scrollOffset;
                return true;
            }
        } else if (softRight) {
            softRight = false;
            screen = messageReturn;
            // Clears the layout on leaving; the shared lines vector is also used by dialogs.
            lines.removeAllElements();
            return true;
        }
        
        return false;
    }
    
    // <--- Dialog
    private final boolean showDialog(String message, byte type) {
        // Shows a modal dialog and returns true when accepted, false when declined. It blocks its
        // caller, usually the game thread, until a matching soft key or fire flag arrives from the
        // key callbacks, then restores the previous screen and icon state.
        boolean done, iconWas, result;
        boolean canAccept, canCancel;
        canAccept = canCancel = false;
        done = result = false;
        
        // <--- Screen settings
        dialogReturn = screen;
        // The text is laid out 8 pixels narrower than the screen to leave room for the box frame.
        layoutText(message, 0, width - 8, contentHeight);
        dialogType = type;
        screen = 4;
        // The icon is hidden while the dialog is open and restored afterwards to its earlier
        // state.
        iconWas = showIcon;
        setShowIcon(false);
        
        // <--- Redraw and wait for a key
        repaint();
        // The game thread is about to block, so the dialog is painted here and not by run.
        serviceRepaints();
        
        switch (dialogType) {
            case 0: canAccept = true; break;
            case 1: canAccept = canCancel = true; break;
        }
        
        // Polls every 62 ms; keys that do not fit the dialog type are left set.
        do {
            if (canAccept && (softLeft || firePressed)) {
                firePressed = softLeft = false;
                result = true;
                done = true;
            } else if (canCancel && softRight) {
                softRight = false;
                result = false;
                done = true;
            } else {
                try {
                    Thread.sleep(62);
                } catch (Exception ex) {}
            }
        } while (!done);
        
        // <--- Reset
        screen = dialogReturn;
        // The layout is dropped before the screen below is painted again.
        lines.removeAllElements();
        setShowIcon(iconWas);
        repaint();
        serviceRepaints();
        return result;
    }

    // <--- Text layout
    private final void layoutText(String str, int top, int width, int height) {
        // Splits str into lines that fit width, breaking after the last space or punctuation mark
        // seen and at every '#'. Each line is stored as (start << 16) + (length << 8), and the
        // result also sets the line count, the widest line and the vertical start that centers the
        // text.
        textWidth = 0;
        scrollOffset = 0;
        messageText = str;
        if (lines == null) {
            lines = new Vector(30, 15);
        } else {
            lines.removeAllElements();
        }
        // Leaves 7 pixels for the message scroll bar and its gap.
        width -= 3;
        width -= 4;
        // With height 188 and 14-pixel lines, (188 - 1) / 14 = 13 lines fit.
        visibleLines = (height - 1) / lineHeight;
        
        // <--- Find lines
        int l, le, lw, l0, li, ll, lv, len;
        char c;
        // l scans characters, le is the current line's start, lw its width so far, li the line
        // count and l0 the last break position (-1 for none).
        l = le = lw = li = 0;
        l0 = -1;
        len = messageText.length();
        while (l < len) {
            c = messageText.charAt(l);
            lw += font.charWidth(c);
            
            // <--- Break at word
            if ((c == ' ' || c == '.' || c == ',' || c == '-' ||
            c == ':' || c == '!' || c == '?' || c == '&' || c == '#')) {
                // A break position includes the break character, so the punctuation stays on the
                // line it ends.
                l0 = l;
            }
            
            // <--- Continue until the line is full, a '#' or the last char
            if (lw < width && c != '#' && l < len - 1) {
                // Keeps adding characters while the line is narrower than width, no '#' was hit
                // and more text remains.
                ++l;
                continue;
            }
            
            // With no break position, or at the last character, the line ends at the current
            // character, so a long word is cut where it overflows.
            if (l0 == -1 || l >= len - 1) l0 = l;
            ll = l0 - le + 1;
            // A space or '#' at the break is left off the line; for "##" the second '#' gives a
            // line of length zero.
            if (messageText.charAt(l0) == ' ' || messageText.charAt(l0) == '#') --ll;
            // Lengths are packed into bits 8 to 15, the same fields drawMessageText decodes.
            lines.addElement(new Integer((le << 16) + (ll << 8)));
            lv = font.substringWidth( messageText, le, ll );
            if (lv > textWidth) textWidth = lv;
            l = l0 + 1;
            // One space after a break is skipped so the next line does not begin with it.
            if (l < len && messageText.charAt(l) == ' ') l++;
            le = l;
            l0 = -1;
            lw = 0;
            ++li;
        }
        
        // <--- Calculate vertical offsets
        textStartY = top + 1 + ((height - ((visibleLines > li ? li : visibleLines) * lineHeight)) >> 1);
        // textStartY, set above, centers the shown lines in height: 3 lines of 14 pixels in 188
        // start at top + 1 + (188 - 42) / 2 = top + 74.
        textTop = top;
        textHeight = height;
        lineCount = li;
    }
}

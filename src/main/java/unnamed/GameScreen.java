/*
 * Loads the sprite, template, text, tile and level resources on its own thread, spawns the level's
 * actors from its records and runs the level script. It then repeats a frame of about 50 ms that
 * updates actors, camera and timers and calls flushDisplay. The key handlers only set
 * moveDirection or actionPending, or close an open text box; while textLines is non-null or
 * gameOver is set, frames skip all updates but still flush. paint redraws the whole back buffer
 * when the camera or team differs from the last full redraw, otherwise only the queued actor
 * rectangles, then draws the overlays straight onto the screen. reset clears thread, which ends
 * the loop, and restores the shared static state for a fresh start.
 */
package unnamed;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: loads the resources and level, runs the frame loop, turns keys into the
 * engine's input, draws the map, actors and overlays, and carries out the script calls.
 */
public class GameScreen extends GameBase {
    /**
     * Exit and Sound are matched by reference in commandAction, so the tests fire these same
     * instances.
     */
    final Command exitCommand = new Command("Exit", Command.EXIT, 1);

    /**
     * Toggles soundEnabled, which reset leaves as it is.
     */
    final Command soundCommand = new Command("Sound", Command.SCREEN, 2);

    /**
     * The TEXT entries: 0 the sign's message, 1 to 3 the notices for keys -1 to -3.
     */
    public static String[] texts;

    /**
     * Background of the text box, read from imagePaths[0] near the end of loading and left null if
     * that throws; paint centres it horizontally 4 pixels above the bottom edge.
     */
    public static Image textBoxImage;

    /**
     * The lines of the open text box, or null when none is open. While one is open the loop
     * pauses until FIRE closes it.
     */
    public static volatile String[] textLines;

    // The camera and team of the last full redraw of the back buffer.
    static int drawnCameraX = -1;

    static int drawnCameraY = -1;

    /**
     * The camera is clamped to 0 or more, so -1 forces a full redraw on the first paint after
     * loading and after reset.
     */
    static int drawnTeam = -1;

    /**
     * The constructor only registers the commands; nothing runs until start creates the thread.
     */
    public GameScreen(BoidsMIDlet midlet, Display display) {
        super(midlet, display);
        addCommand(exitCommand);
        addCommand(soundCommand);
        setCommandListener(this);
    }

    /**
     * Starts the game thread; startApp runs again on resume, so a running game is left alone.
     */
    public void start() {
        // reset nulls thread, so a start after it spawns a new loop, while a second start on a
        // running game does nothing.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends the loop and puts back the initial values of the state that a game builds, so that the
     * next start in the same VM begins a fresh game.
     */
    public static void reset() {
        // Clearing thread first makes the loop's thread test fail on its next pass, and it tells
        // run to swallow an exception that a frame in progress may hit once the arrays below are
        // replaced.
        thread = null;
        if (currentPlayer != null) {
            // stop may throw; the exception is dropped so that close and the nulling still happen.
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
            currentPlayer.close();
            currentPlayer = null;
        }
        closeResource();
        actors = new short[10][];
        actorFlags = new byte[10];
        actorDrawStates = new long[10];
        actorCount = 0;
        activeActors = new short[0];
        activeCount = 0;
        groupKeys = new short[5];
        groupMembers = new short[5][];
        pendingRedraw = new int[0];
        updateCount = 0;
        healthBarTargets = new int[6];
        healthBarCount = 0;
        effectData = new short[240];
        effectCount = 0;
        noticeKeys = new int[5];
        noticeTimes = new int[5];
        noticeCount = 0;
        nextLevelXp = 0;
        messageTimer = 0;
        cooldownTimer = 0;
        totalExperience = 0;
        // run replaces this with playerState[24] + 1 once the player spawns.
        displayLevel = "10";
        lastFreeSlot = -1;
        gameOver = false;
        tileImages = null;
        cachedTileIndex = -1;
        loadedPaletteId = -1;
        variables = null;
        team = 0;
        playerState = null;
        backBuffer = null;
        progress = 0;
        moveDirection = -1;
        actionPending = false;
        textLines = null;
        // Makes the next game's first paint redraw the whole map.
        drawnCameraX = drawnCameraY = drawnTeam = -1;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            midlet.quit();
        } else if (command == soundCommand) {
            soundEnabled = !soundEnabled;
        }
    }

    /**
     * Values set: 0 left, 1 right, 2 up, 3 down, 4 to 7 for keys 1, 3, 7 and 9, and 9 for star.
     * The numbered keys are checked before getGameAction, so they win over any action the host
     * gives them.
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                moveDirection = 4;
                return;
            case KEY_NUM3:
                moveDirection = 5;
                return;
            case KEY_NUM7:
                moveDirection = 6;
                return;
            case KEY_NUM9:
                moveDirection = 7;
                return;
            // Star sets 9, which keyReleased leaves in place.
            case KEY_STAR:
                moveDirection = 9;
                return;
            default:
                break;
        }
        // The host maps only its arrow and select buttons to game actions, so 2, 4, 6, 8 and 5
        // are mapped here.
        int action = keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM4 ? LEFT : keyCode == KEY_NUM6 ? RIGHT
            : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM5 ? FIRE : getGameAction(keyCode);
        // A key with no mapped action falls to default and changes nothing.
        switch (action) {
            case LEFT:
                moveDirection = 0;
                break;
            case RIGHT:
                moveDirection = 1;
                break;
            case UP:
                moveDirection = 2;
                break;
            case DOWN:
                moveDirection = 3;
                break;
            case FIRE:
                // With a text box open, FIRE only closes it, so the same press never also sets
                // actionPending.
                if (textLines != null) {
                    textLines = null;
                } else {
                    actionPending = true;
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        // The released key is not checked: releasing any key ends a walk of 0 to 7, while 9 and -1
        // stay.
        if (moveDirection >= 0 && moveDirection <= 7) {
            moveDirection = -1;
        }
    }

    protected void hideNotify() {
        // Set while the canvas is hidden and cleared when it shows again.
        repaintSuspended = true;
    }

    protected void showNotify() {
        repaintSuspended = false;
    }

    /**
     * x and y are in half-pixel units. Tests the tiles under the corners of currentActor's
     * collision box centred on (x, y): the flags of the first solid corner, else those under
     * (x, y). Outside the map counts as solid.
     */
    public int getTileFlags(int x, int y) {
        // Example: actor[6] 16 and actor[7] 24 give half sizes 8 and 12, so x is tested at x - 8
        // and x + 7, and y at y - 12 and y + 11.
        short[] actor = actors[currentActor];
        int halfWidth = actor[6] >> 1;
        int halfHeight = actor[7] >> 1;
        for (int corner = 0; corner < 5; corner++) {
            int px = x;
            int py = y;
            if (corner < 4) {
                // Bit 0 of corner picks the right side and bit 1 picks the bottom; the -1 keeps
                // the far corners inside a box of even size.
                px += (corner & 1) == 0 ? -halfWidth : halfWidth - 1;
                py += (corner & 2) == 0 ? -halfHeight : halfHeight - 1;
            }
            // 16 half-pixel units per tile makes 8-pixel tiles, the size paint draws: x 140 is
            // column 8.
            int column = px >> 4;
            int row = py >> 4;
            // A corner outside the map keeps 0x80 and so counts as solid.
            int flags = 0x80;
            if (inRange(column, 0, tileColumns - 1) && inRange(row, 0, tileRows - 1)) {
                flags = tileData[getTileAttribute(tileColumns * row + column, column, row)];
            }
            // The first corner with bit 0x80 set wins; the centre, corner 4, returns its flags
            // whether solid or not.
            if ((flags & 0x80) != 0 || corner == 4) {
                return flags;
            }
        }
        return 0;
    }

    /**
     * The script calls (opcodes 100 + n and 24). Arguments were pushed in order and are popped in
     * reverse; no call leaves a result.
     */
    public void onEvent(int event) throws Exception {
        switch (event) {
            // Pops value, then field, then actor index, so the script pushed index, field, value.
            case 0: {
                int value = pop();
                int field = pop();
                setActorProperty(pop(), field, value);
                break;
            }
            // The script pushed the actor index, then the amount.
            case 1: {
                int amount = pop();
                healActor(pop(), amount);
                break;
            }
            // Field 3 is set to -1, and the item is equipped only if the field really holds -1
            // afterwards.
            case 2: {
                int index = pop();
                setActorProperty(index, 3, -1);
                short[] item = actors[index];
                if (item[3] == -1) {
                    // playerState holds one slot per item[33] value from 77 on, so item[33] 2 uses
                    // slot 79; an item already in that slot is taken out first.
                    int slot = 77 + item[33];
                    if (playerState[slot] >= 0) {
                        removeFromInventory(playerState[slot], false);
                    }
                    // lastFreeSlot has to be a valid playerState index here; its reset value -1 is
                    // not.
                    playerState[lastFreeSlot] = -1;
                    playerState[slot] = (short) index;
                    applyItemBonuses(index, true);
                }
                break;
            }
            case 3:
                moveActor(pop(), true, true);
                break;
            case 4:
                playSound(pop());
                break;
            case 5:
                // Width viewWidth - 8 matches paint's clip from x 4 to viewWidth - 4; setting
                // textLines also pauses the loop's updates until FIRE.
                textLines = wrapText(texts[pop()], '\0', viewWidth - 8, null);
                break;
            default:
                break;
        }
    }

    public void run() {
        // The canvas size is read once; the map size starts as a copy of it.
        viewWidth = getWidth();
        viewHeight = getHeight();
        mapWidth = (short) viewWidth;
        mapHeight = (short) viewHeight;

        loadImages(0, 30);
        loadSounds(30, 50);

        openResource(0);
        int count = getEntryCount(0);
        animations = new byte[count][][][];
        spriteInfo = new byte[count][];
        for (int sprite = 0; sprite < count; sprite++) {
            byte[] data = readResource(0, sprite, 0);
            // Entry layout: byte 0 is n, then 4n bytes of frame rectangles that are copied to
            // spriteInfo, then the state count; each state gives a sequence count, and each
            // sequence a pair count c followed by 2c bytes. With n = 2, spriteInfo gets bytes 1 to
            // 8 and byte 9 is the state count.
            int position = (data[0] << 2) + 1;
            // Each four-byte rectangle is x, y, width and height within the sprite's image, as
            // paint's notices use it.
            spriteInfo[sprite] = new byte[position - 1];
            System.arraycopy(data, 1, spriteInfo[sprite], 0, position - 1);
            byte[][][] states = animations[sprite] = new byte[data[position++]][][];
            for (int state = 0; state < states.length; state++) {
                // Counts are signed bytes, so each has to stay within 0 to 127.
                byte[][] sequences = states[state] = new byte[data[position++]][];
                for (int sequence = 0; sequence < sequences.length; sequence++) {
                    byte[] pairs = sequences[sequence] = new byte[data[position++] << 1];
                    System.arraycopy(data, position, pairs, 0, pairs.length);
                    position += pairs.length;
                }
            }
        }
        // progress is the percentage of the loading bar that paint fills while backBuffer is null.
        progress = 60;
        flushDisplay();

        openResource(4);
        actorTemplates = new byte[getEntryCount(4)][];
        for (int template = 0; template < actorTemplates.length; template++) {
            actorTemplates[template] = readResource(4, template, 0);
        }
        openResource(10);
        texts = new String[getEntryCount(10)];
        for (int text = 0; text < texts.length; text++) {
            try {
                // A text that fails to decode becomes empty rather than stopping the load.
                texts[text] = new String(readResource(10, text, 0), "UTF-8");
            } catch (Exception e) {
                texts[text] = "";
            }
        }
        closeResource();
        try {
            textBoxImage = Image.createImage(imagePaths[0]);
        } catch (Exception e) {
        }
        progress = 70;
        flushDisplay();

        // Little-endian column count at byte 0 and row count at byte 2; tileCount counts 8 by 8
        // blocks, so 40 by 30 tiles give 5 × 3 = 15, with remainders dropped.
        tileIndices = readResource(2, curLevel, 0);
        tileColumns = shortAt(tileIndices, 0);
        tileRows = shortAt(tileIndices, 2);
        tileCount = (tileColumns >> 3) * (tileRows >> 3);
        loadTiles(curLevel, -2);
        loadTiles(curLevel, 0);
        progress = 80;
        flushDisplay();

        // Script entry 0 loads before any actor spawns; the level's own entry, curLevel + 1, runs
        // only once all of them exist.
        loadScript(readResource(7, 0, 0), true);

        byte[] records = readResource(3, curLevel, 0);
        // Seven-byte records: a template short, a byte, then x and y shorts, all little-endian; a
        // trailing partial record is ignored, and 14 bytes spawn two actors.
        for (int position = 0; position + 7 <= records.length; position += 7) {
            short spawned = spawnActor(shortAt(records, position), records[position + 2],
                shortAt(records, position + 3), shortAt(records, position + 5));
            // The first record is the player, so a level needs at least one; its field 3 becomes
            // the team and its field 24 plus 1 the shown level.
            if (position == 0) {
                playerActor = spawned;
                playerState = actors[spawned];
                team = (byte) playerState[3];
                displayLevel = String.valueOf(playerState[24] + 1);
            }
        }
        progress = 90;
        flushDisplay();

        executeBlock(readResource(7, curLevel + 1, 0), 0);

        // Creating backBuffer switches paint from the loading bar to the game, so it comes last;
        // the camera and the active list are set before the first frame.
        backBuffer = Image.createImage(viewWidth, viewHeight);
        currentGraphics = backBuffer.getGraphics();
        moveCamera();
        rebuildActiveList(true);

        long last = System.currentTimeMillis();
        try {
            loop(last);
        } catch (RuntimeException e) {
            // reset() on another thread clears the state under a frame in progress.
            if (thread == Thread.currentThread()) {
                // An exception while this thread still owns the game propagates.
                throw e;
            }
        }
    }

    private static void loop(long last) {
        // Runs until thread is cleared or replaced.
        while (thread == Thread.currentThread()) {
            frameTime = System.currentTimeMillis();
            // elapsed is the time since the previous frame began, sleep included.
            int elapsed = (int) (frameTime - last);
            last = frameTime;
            // Paused by an open text box or by game over; the display is still flushed and
            // frameTime still advances, which the tests' paused helper waits on.
            if (textLines == null && !gameOver) {
                updateActors(elapsed);
                // A team change reloads the tiles; paint then sees team differ from drawnTeam and
                // redraws everything.
                if (playerState[3] != team) {
                    team = (byte) playerState[3];
                    loadTiles(curLevel, 0);
                    rebuildActiveList(true);
                }
                if (moveCamera()) {
                    rebuildActiveList(false);
                }
                decayHealthBars(elapsed);
                // Fifteen effect slots of four shorts: value, frames left, actor index and y. The
                // count falls once per frame, not per millisecond, and a slot frees itself at 0.
                for (int slot = 0; slot < 15; slot++) {
                    if (effectData[slot << 2] > 0 && --effectData[(slot << 2) + 1] <= 0) {
                        effectData[slot << 2] = 0;
                        effectCount--;
                    }
                }
                // Notices and the message fade by milliseconds, while cooldownTimer below counts
                // frames.
                for (int slot = 0; slot < 5; slot++) {
                    if (noticeTimes[slot] > 0) {
                        noticeTimes[slot] -= elapsed;
                    }
                }
                if (messageTimer > 0) {
                    messageTimer -= elapsed;
                }
                if (cooldownTimer > 0) {
                    cooldownTimer--;
                }
            }
            flushDisplay();
            // Aims at 50 ms per frame: 12 ms of work sleeps 38, and a frame over 50 still sleeps
            // 1.
            sleepMillis(Math.max(1, 50 - (System.currentTimeMillis() - frameTime)));
        }
    }

    // A little-endian short of resource data.
    static short shortAt(byte[] data, int offset) {
        // Masking each byte stops sign extension: 0x28, 0x01 gives 0x128 = 296; results of 0x8000
        // and up turn negative.
        return (short) ((data[offset] & 0xFF) + ((data[offset + 1] & 0xFF) << 8));
    }

    /**
     * Centres the camera on the player, clamped to the map. Returns true when it moved.
     */
    static boolean moveCamera() {
        // Positions are in half pixels. With viewWidth 176 and the player at x 320 (160 pixels), x
        // is 72 if the map allows; a map narrower than the view gives a negative upper bound,
        // which max turns into 0.
        int x = Math.max(0, Math.min((playerState[4] >> 1) - (viewWidth >> 1), tileColumns * tileSize - viewWidth));
        int y = Math.max(0, Math.min((playerState[5] >> 1) - (viewHeight >> 1), tileRows * tileSize - viewHeight));
        boolean moved = x != cameraX || y != cameraY;
        // scrollX and scrollY mirror the camera.
        scrollX = cameraX = x;
        scrollY = cameraY = y;
        return moved;
    }

    protected void paint(Graphics g) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Only the bar is drawn before loading ends: progress 50 on a 176-wide canvas fills 68 of
        // its 136 pixels.
        if (backBuffer == null) {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(colors[0]);
            int width = getWidth() - 40;
            g.drawRect(20, getHeight() >> 1, width, 8);
            g.fillRect(20, getHeight() >> 1, width * progress / 100, 8);
            return;
        }

        Graphics buffer = currentGraphics;
        if (cameraX != drawnCameraX || cameraY != drawnCameraY || team != drawnTeam) {
            drawnCameraX = cameraX;
            drawnCameraY = cameraY;
            drawnTeam = team;
            // The tile counts add 2 to cover partly shown tiles at both edges; cameraX 75 starts
            // at tile 9, drawn 3 pixels left of the edge.
            drawTileMap(buffer, cameraX >> 3, cameraY >> 3, (viewWidth >> 3) + 2, (viewHeight >> 3) + 2,
                -(cameraX & 7), -(cameraY & 7));
        } else {
            // drawTileMap queues the actors it uncovers, so updateCount is read afresh.
            for (int k = 0; k < updateCount; k++) {
                // The state packs tile x, tile y, width and height as signed shorts from the high
                // bits down; a negative state is skipped.
                long rect = actorDrawStates[pendingRedraw[k]];
                if (rect >= 0) {
                    int tileX = (short) (rect >> 48);
                    int tileY = (short) (rect >> 32);
                    drawTileMap(buffer, tileX, tileY, (short) (rect >> 16), (short) rect, (tileX << 3) - cameraX,
                        (tileY << 3) - cameraY);
                }
            }
        }
        // The queue is cleared only after the tiles under it are redrawn.
        updateCount = 0;
        setClipRegion(buffer, 0, 0, viewWidth, viewHeight);
        for (int k = 0; k < activeCount; k++) {
            // Only actors with flag bit 2 set are drawn.
            if ((actorFlags[activeActors[k]] & 2) != 0) {
                drawActor(activeActors[k]);
            }
        }

        // Overlays go straight onto the screen, over the copied buffer, with the full canvas as
        // clip.
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(backBuffer, 0, 0, anchorFlags);
        drawHealthBars(g);

        for (int slot = 0; slot < 15; slot++) {
            int value = effectData[slot << 2];
            short[] actor = actors[effectData[(slot << 2) + 2]];
            if (value > 0 && actor != null && actor.length > 0) {
                // Bit 1024 picks green over red, and the low ten bits hold the number plus 1, so
                // 1024 + 19 shows a green 18. The text rises one pixel per frame as the frames
                // left fall.
                g.setColor((value & 1024) != 0 ? 0x00ff00 : 0xff0000);
                g.drawString(String.valueOf((value & 1023) - 1), (actor[4] >> 1) - cameraX,
                    (effectData[(slot << 2) + 3] >> 1) - cameraY - (30 - effectData[(slot << 2) + 1]), anchorFlags);
            }
        }

        // Health below 0 shows as 0; the XP total is added while messageTimer runs.
        String status = Math.max(0, (int) playerState[26]) + "/" + playerState[23] + " Lv" + displayLevel;
        if (messageTimer > 0) {
            status += " XP " + totalExperience;
        }
        g.setColor(colors[0]);
        g.drawString(status, 2, 2, anchorFlags);

        // Notice rows are at least 18 pixels apart and start below the status line.
        int lineHeight = Math.max(font.getHeight(), 16) + 2;
        int y = font.getHeight() + 4;
        for (int slot = 0; slot < 5; slot++) {
            if (noticeTimes[slot] > 0) {
                int key = noticeKeys[slot];
                // A key of 0 or more is sprite << 8 plus frame: 0x0203 is sprite 2, frame 3, whose
                // rectangle starts at spriteInfo byte 12. A negative key -k shows texts[k].
                if (key >= 0) {
                    int sprite = key >> 8;
                    int frame = (key & 0xFF) << 2;
                    if (imageCache[sprite] == null) {
                        ensureImageLoaded(sprite);
                    }
                    // The clip crops the sprite's image to that one frame, drawn at (2, y).
                    g.setClip(2, y, spriteInfo[sprite][frame + 2], spriteInfo[sprite][frame + 3]);
                    g.drawImage(imageCache[sprite], 2 - spriteInfo[sprite][frame], y - spriteInfo[sprite][frame + 1],
                        anchorFlags);
                    g.setClip(0, 0, getWidth(), getHeight());
                } else {
                    g.setColor(colors[1]);
                    g.drawString(texts[-key], 2, y, anchorFlags);
                }
                y += lineHeight;
            }
        }

        // A two-pixel red border shows while cooldownTimer runs.
        if (cooldownTimer > 0) {
            g.setColor(0xff0000);
            g.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
            g.drawRect(1, 1, viewWidth - 3, viewHeight - 3);
        }

        // keyPressed may null textLines on another thread mid-paint; the local copy keeps one
        // array for both the check and the loop.
        String[] lines = textLines;
        if (lines != null) {
            int[] clip = getClipRect(g);
            int boxY = viewHeight - textBoxImage.getHeight() - 4;
            g.drawImage(textBoxImage, (viewWidth - textBoxImage.getWidth()) >> 1, boxY, anchorFlags);
            g.setClip(4, boxY, viewWidth - 8, textBoxImage.getHeight());
            g.setColor(colors[0]);
            for (int line = 0; line < lines.length; line++) {
                // Lines past the box's height are cut by the clip.
                g.drawString(lines[line], 4, boxY + 2 + line * font.getHeight(), anchorFlags);
            }
            restoreClip(g, clip);
        }

        if (gameOver) {
            g.setColor(0xff0000);
            g.drawString("GAME OVER", viewWidth >> 1, viewHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
}

package unnamed;

import static org.junit.Assert.assertTrue;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the game the way the host does, MicroEmulator's Headless launcher, before each test, and
 * ends it after.
 */
public abstract class GameTest {
    // The placeholder colours that tools/MakeResources.java gives the sprites and tiles.
    static final int PLAYER = 0x2060ff, ENEMY = 0x30a030, POTION = 0xff40c0, WEAPON = 0xc0c0c0, BOX = 0xa06020,
        DOOR = 0x806040, SIGN = 0xe0e060, FLOOR = 0x5a4a30, FLOOR_TEAM1 = 0x283c78;

    static final String[] ARGS = { "--appclassloader", "system", "--rms", "memory", "emulator.BoidsMIDlet" };

    @Before
    public void startGame() throws Exception {
        // Sound starts off, as in a new VM: reset() leaves the player's choice alone.
        GameBase.soundEnabled = false;
        Headless.main(ARGS);
        waitFor("the level to be drawn", () -> GameScreen.drawnTeam == 0);
    }

    @After
    public void endGame() throws Exception {
        Thread loop = GameBase.thread;
        GameScreen.reset();
        if (loop != null) {
            loop.join(5000);
        }
    }

    static GameScreen screen() {
        return BoidsMIDlet.canvas;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /**
     * Moves every actor but the player to layer 9, out of play, so that a test sets its own scene.
     */
    static void clearScene() {
        for (int index = 1; index < GameBase.actors.length; index++) {
            if (GameBase.actors[index] != null && GameBase.actors[index].length > 0) {
                GameBase.actors[index][3] = 9;
            }
        }
    }

    static void place(int index, int x, int y) {
        GameBase.actors[index][4] = (short) (x * 2);
        GameBase.actors[index][5] = (short) (y * 2);
    }

    /**
     * The colour that a shot shows at a point of the map, in pixels.
     */
    static int pixel(int[] shot, int x, int y) {
        return shot[(y - GameBase.cameraY) * screen().getWidth() + x - GameBase.cameraX] & 0xffffff;
    }

    static boolean shows(int x, int y, int colour) throws Exception {
        return pixel(shot(), x, y) == colour;
    }

    static boolean anywhere(int[] shot, int colour) {
        for (int pixel : shot) {
            if ((pixel & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    static boolean queued(int key) {
        for (int slot = 0; slot < 5; slot++) {
            if (GameBase.noticeKeys[slot] == key && GameBase.noticeTimes[slot] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Waits until the loop has run for the given time.
     */
    static void frames(int millis) throws Exception {
        long from = GameBase.frameTime;
        waitFor("the frames to run", () -> GameBase.frameTime - from >= millis);
    }

    /**
     * Changes the scene while the loop is paused, as it is under an open text box.
     */
    static void paused(Runnable change) throws Exception {
        GameScreen.textLines = new String[0];
        long frame = GameBase.frameTime;
        waitFor("a paused frame", () -> GameBase.frameTime != frame);
        change.run();
        GameScreen.textLines = null;
    }

    /**
     * Spawns an enemy of the template below the player, in its reach, never evading.
     */
    static short[] enemyBelow(int template) throws Exception {
        short[][] spawned = { null };
        paused(() -> {
            spawned[0] = GameBase.actors[GameBase.spawnActor(template, 0, GameBase.playerState[4],
                GameBase.playerState[5] + 24)];
            spawned[0][29] = 0;
        });
        return spawned[0];
    }

    static void press(int gameAction) {
        screen().keyPressed(screen().getKeyCode(gameAction));
    }

    static void release(int gameAction) {
        screen().keyReleased(screen().getKeyCode(gameAction));
    }

    /**
     * What the screen shows: a paint on the display's event thread, as the emulator does it,
     * into an image of the canvas's size.
     */
    static int[] shot() throws Exception {
        Image image = Image.createImage(screen().getWidth(), screen().getHeight());
        boolean[] done = { false };
        Display.getDisplay(GameBase.midlet).callSerially(() -> {
            screen().paint(image.getGraphics());
            done[0] = true;
        });
        waitFor("a paint", () -> done[0]);
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }
}

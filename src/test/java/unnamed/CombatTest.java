/*
 * Each test clears the scene, builds a fight by spawning or placing actors and setting their
 * fields, then waits on the running loop until actor fields, shared counters or screenshot pixels
 * show the outcome. The tests cover a strike by FIRE and by walking into an enemy, an enemy
 * closing in and hurting the player, the experience, notice and loot from a kill, the player's
 * death and the frozen game after it, and a boid raising a corpse. Sound is switched on where a
 * test checks currentSound.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameBase.actors;
import static unnamed.GameBase.playerState;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Attack, the enemies, rewards, death and boids.
 */
public class CombatTest extends GameTest {
    /**
     * The colour of the left end of an actor's health bar on a shot.
     */
    static int bar(int[] shot, short[] actor) {
        // 8 pixels left of the actor's centre and 2 below the top given by field 5 less field 10,
        // both halved from half pixels.
        return pixel(shot, (actor[4] >> 1) - 8, (actor[5] - actor[10] >> 1) + 2);
    }

    @Test
    public void fireStrikesAndWalkingIntoAnEnemyStrikes() throws Exception {
        clearScene();
        // Sound on, so currentSound records the strike as 1.
        screen().commandAction(screen().soundCommand, screen());
        short[] enemy = enemyBelow(257);
        enemy[15] = 0;
        enemy[63] = -1;
        screen().keyPressed(Canvas.KEY_NUM5);
        waitFor("the hit", () -> enemy[26] < 40);
        int[] shot = shot();
        // The player's attack 20 less the enemy's defence 2.
        assertEquals(22, enemy[26]);
        assertEquals(1, GameBase.currentSound);
        assertTrue("the red number", anywhere(shot, 0xff0000));
        // The enemy spawned 24 half units below the player and is pushed 12 more.
        waitFor("the knockback", () -> enemy[5] == playerState[5] + 24 + 12);
        assertEquals(0xffff00, bar(shot(), enemy));

        // Layer 9 takes the first enemy out of play, so the walk reaches the second.
        enemy[3] = 9;
        short[] strong = enemyBelow(258);
        strong[15] = 0;
        strong[63] = -1;
        // Walking down into the enemy strikes it without FIRE.
        press(Canvas.DOWN);
        waitFor("the hit by walking", () -> strong[26] < 80);
        release(Canvas.DOWN);
        assertEquals(0xff0000, bar(shot(), strong));
    }

    @Test
    public void enemiesChaseAndStrike() throws Exception {
        clearScene();
        screen().commandAction(screen().soundCommand, screen());
        short[] enemy = actors[2];
        // 220 pixels is 440 half units, which the enemy's x must drop below as it closes in.
        place(2, 220, 160);
        // Back in play after clearScene moved it to layer 9.
        enemy[3] = 0;
        // The frame flashes for a frame or two after each strike.
        waitFor("the red frame", () -> GameBase.cooldownTimer > 0 && (shot()[0] & 0xffffff) == 0xff0000);
        assertTrue(enemy[4] < 440);
        assertTrue(playerState[26] < 100);
        waitFor("the hurt sound", () -> GameBase.currentSound == 3);
    }

    @Test
    public void aSlainEnemyGivesExperienceALevelNoticeAndLoot() throws Exception {
        clearScene();
        playerState[30] = 100;
        short[] enemy = enemyBelow(257);
        enemy[15] = 0;
        enemy[63] = -1;
        // One health point left, so a single strike kills.
        enemy[26] = 1;
        int index = -1;
        // The slot index is found by reference, to watch that slot empty after the kill.
        for (int k = 0; k < actors.length; k++) {
            index = actors[k] == enemy ? k : index;
        }
        screen().keyPressed(Canvas.KEY_NUM5);
        // 40 experience takes the shown level from 1 to 2 and starts messageTimer.
        waitFor("the experience", () -> GameBase.totalExperience == 40);
        assertEquals("2", GameBase.displayLevel);
        assertTrue(GameBase.messageTimer > 0);
        assertTrue(queued(-2));
        assertTrue("the kill notice", anywhere(shot(), GameBase.colors[1]));
        int slain = index;
        // It faced right (the player is not to its left), so it leaves no corpse.
        waitFor("the slain enemy removed", () -> actors[slain] == null);
        waitFor("the experience hidden", () -> GameBase.messageTimer <= 0);

        // Loot is rolled: slay enemies until something drops.
        short[] loot = null;
        for (int tries = 0; loot == null && tries < 12; tries++) {
            short[] next = enemyBelow(257);
            next[15] = 0;
            next[63] = -1;
            next[26] = 1;
            // As after a camera move, the list of actors on screen has no spare room for the drop.
            paused(() -> GameBase.rebuildActiveList(false));
            screen().keyPressed(Canvas.KEY_NUM5);
            // Field 38 reaches 1001 on the kill, the same mark the death test waits for.
            waitFor("the kill", () -> next[38] == 1001);
            for (short[] actor : actors) {
                // A drop is in play, has field 54 at 13 and is not another enemy of template 257.
                if (actor != null && actor.length > 0 && actor[3] == 0 && actor[54] == 13 && actor[0] != 257) {
                    loot = actor;
                }
            }
        }
        assertTrue("a drop", loot != null);
        // Within 80 half units, 40 pixels, of the player.
        assertTrue(Math.abs(loot[4] - playerState[4]) < 80 && Math.abs(loot[5] - playerState[5]) < 80);
        // It expires through script entry 13.
        loot[55] = 1;
        short[] expiring = loot;
        waitFor("the drop expired", () -> {
            for (short[] actor : actors) {
                if (actor == expiring) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void thePlayerDiesAndTheGameEnds() throws Exception {
        clearScene();
        playerState[26] = 1;
        playerState[29] = 0;
        short[] enemy = actors[2];
        // 12 pixels right of the player at 160, within its reach.
        place(2, 172, 160);
        enemy[3] = 0;
        waitFor("the dying frame", () -> playerState[38] == 1001 && playerState[21] == 1);
        assertEquals(2, playerState[37]);
        waitFor("the game over", () -> GameBase.gameOver);
        int[] shot = shot();
        boolean text = false;
        // GAME OVER is drawn in red from the middle row down, so the row 5 below the middle must
        // hold red.
        for (int x = 0; x < GameBase.viewWidth; x++) {
            text |= (shot[(GameBase.viewHeight / 2 + 5) * GameBase.viewWidth + x] & 0xffffff) == 0xff0000;
        }
        assertTrue("GAME OVER", text);
        place(2, 220, 160);
        // With gameOver set the loop runs no updates, so the enemy stays where it was placed.
        frames(300);
        assertEquals(440, enemy[4]);
    }

    @Test
    public void aBoidRaisesAnEnemySlainFacingLeft() throws Exception {
        clearScene();
        short[] enemy = actors[2];
        place(2, 172, 160);
        enemy[3] = 0;
        enemy[15] = 0;
        enemy[63] = -1;
        enemy[26] = 1;
        enemy[29] = 0;
        press(Canvas.RIGHT);
        waitFor("the corpse", () -> enemy[37] == 8);
        release(Canvas.RIGHT);
        assertEquals(2, enemy[2]);
        waitFor("a boid", () -> find(261) != null);
        waitFor("a risen enemy", () -> find(259) != null || find(263) != null);
        short[] risen = find(259) != null ? find(259) : find(263);
        assertEquals(1000, risen[34]);
        assertTrue(Math.abs(risen[4] - 344) < 24 && Math.abs(risen[5] - 320) < 24);
        assertNull("the boid is gone", find(261));
    }

    /**
     * Null and empty entries are skipped; the first actor of the template is returned.
     */
    static short[] find(int template) {
        for (short[] actor : actors) {
            if (actor != null && actor.length > 0 && actor[0] == template) {
                return actor;
            }
        }
        return null;
    }
}

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** New games, play on level 1, the ground rules and the end of a level. */
public class PlayTest {

    @BeforeClass
    public static void start() {
        Phone.start(54);
    }

    @Before
    public void fromTheMainMenu() {
        Phone.toMainMenu();
    }

    @Test
    public void newGameLoadsLevelOneWithEnemyHealthByDifficulty() {
        int[] health = {11, 16, 21};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            Phone.newGame(difficulty);
            assertEquals(1, Settings.level);
            assertEquals(difficulty, GameCanvas.difficulty);
            assertEquals(1, tr.game.actors[0][0]);
            assertEquals(2, tr.game.actors[0][1]);
            assertEquals(health[difficulty], tr.game.actors[12][1]);
            Phone.pauseItem(5);
            Phone.waitForMenu();
        }
    }

    @Test
    public void playerWalksIsStoppedJumpsShootsCollectsAndFallsToDeath() {
        Phone.newGame(0);
        GameCanvas game = tr.game;
        int[][] actors = game.actors;
        Phone.hold(54, 3);
        assertTrue(actors[1][0] > 40);
        // the wall at column 7 stops the walk after the coin at column 5 was taken
        Phone.hold(54, 25);
        assertEquals(7 * 20 - 20, actors[1][0]);
        assertEquals(2, game.coinsLeft);
        assertEquals("0050", game.scoreText);
        Phone.key(50);
        Phone.waitFor("the jump", () -> actors[2][0] < 220);
        Phone.waitFor("the landing", () -> actors[2][0] == 220 && actors[3][0] == 0);
        // a shot from close by hurts the enemy until it dies
        for (int i = 0; i < 20 && actors[0][1] > 0; i++) {
            actors[1][0] = actors[1][1] - 50;
            actors[4][0] = 0;
            Phone.key(53);
            Phone.sleep(500);
        }
        assertTrue(actors[0][1] <= 0);
        // what a dead enemy leaves behind is picked up
        actors[0][1] = -162;
        actors[1][1] = actors[1][0];
        actors[2][1] = actors[2][0];
        Phone.waitFor("the pickup", () -> actors[0][1] == 0);
        assertEquals(1, game.weapon);
        assertEquals(50, game.weapons[1][1]);
        Phone.moveTo(12, 10);
        Phone.waitFor("the fall to death", () -> game.levelEnded);
        assertTrue(actors[12][0] <= 0);
        assertFalse(game.levelCompleted);
    }

    @Test
    public void groundFollowsSlopesAndStepsAreLimited() {
        Phone.newGame(0);
        GameCanvas game = tr.game;
        Phone.key(35);
        assertTrue(game.paused);
        // x and the ground surface the point has below it: the hill starts at column 14
        int[][] surfaces = {{270, 220}, {289, 211}, {290, 210}, {309, 201}, {310, 200}, {330, 200}, {349, 209},
                {350, 210}, {369, 219}, {370, 220}};
        for (int[] surface : surfaces) {
            int[] ground = (int[]) Phone.call(game, "groundAt", surface[0], 220);
            assertEquals("x " + surface[0], surface[1], ground[1]);
        }
        int[][] actors = game.actors;
        actors[1][0] = 100;
        actors[2][0] = 220;
        assertFalse((Boolean) Phone.call(game, "canMoveTo", 0, 7 * 20 - 10, 220));
        // a step of half a tile is climbed and lifts the player
        actors[1][0] = 265;
        assertTrue((Boolean) Phone.call(game, "canMoveTo", 0, 299 - 10, 220));
        assertEquals(211, actors[2][0]);
        actors[2][0] = 220;
        assertFalse((Boolean) Phone.call(game, "canMoveTo", 0, 310 - 10, 220));
        // over the hole the player may walk off, an enemy on a walking level may not
        actors[1][1] = 200;
        actors[2][1] = 220;
        assertTrue((Boolean) Phone.call(game, "canMoveTo", 0, 240 - 10, 220));
        assertFalse((Boolean) Phone.call(game, "canMoveTo", 1, 240 - 10, 220));
        assertFalse((Boolean) Phone.call(game, "canMoveTo", 0, -1, 220));
        Phone.key(35);
    }

    @Test
    public void deathRestartsTheLevelAndCoinsWithTheExitCompleteIt() {
        Phone.newGame(0);
        GameCanvas game = tr.game;
        Phone.moveTo(12, 10);
        Phone.waitFor("the lost result", () -> game.resultReady);
        assertFalse(game.levelCompleted);
        Phone.key(53);
        Phone.waitFor("the restart", () -> game.playing && !game.levelEnded);
        assertEquals(1, Settings.level);
        assertEquals(40, game.actors[1][0]);
        assertTrue(game.actors[12][0] > 0);
        GameCanvas.godMode = true;
        // the exit stays shut while coins are left
        Phone.moveTo(29, 11);
        Phone.sleep(1500);
        assertFalse(game.levelEnded);
        Phone.finishLevel();
        assertEquals(0, game.coinsLeft);
        assertTrue(game.levelCompleted);
        assertEquals(2, Settings.level);
        assertEquals(2, Settings.reachedLevel);
        assertEquals(150, GameCanvas.totalScore);
        // the first record asks for a name; 5 answers no, stores it and goes on
        assertTrue(GameCanvas.showGameLink);
        Phone.key(53);
        assertEquals(150, game.recordScore);
        Phone.waitFor("level 2", () -> game.playing && !game.levelEnded);
        assertEquals(2, Settings.level);
        assertEquals(20, game.actors[1][0]);
        GameCanvas.godMode = false;
    }
}

/*
 * Checks the game's rules against a live GameScene by calling its methods straight from the test
 * thread and reading its fields back. quietScene starts a new game, opens the in-game menu so the
 * game loop stops stepping the scene, puts every sprite to sleep and places the hero. Tests that
 * need the loop running again call Phone.thaw and poll with Phone.waitFor. goToStage changes stage
 * on the display's event thread. The score tests write to the same "SCORE" record store as other
 * tests, so their values are chosen to leave the table the same whatever ran before.
 */
import static org.junit.Assert.*;

import java.util.Random;
import java.util.Vector;

import org.junit.Test;

// The rules the jobs rest on, in the real game running in MicroEmulator. Most set a scene up while the
// in-game menu holds it still (Phone.freeze) and step it the way the game loop does.
public class GameRulesTest extends Phone {
    // A scene in world 1 with open floor, the hero at (48, 48) and every enemy asleep.
    static GameScene quietScene() throws Exception {
        // Freezing before any field is written keeps a running frame from moving sprites or the
        // hero between the writes below.
        GameScene scene = Phone.newGame();
        Phone.freeze();
        // Clears both flags on every sprite; a test that needs an enemy sets inPlay on that one
        // itself.
        for (int i = 0; i < scene.sprites.length; i++) {
            scene.sprites[i].inPlay = false;
            scene.sprites[i].stunned = false;
        }
        // The tests below expect the hero's right edge to meet column 3 of mapData, which begins
        // at x = 72.
        scene.player.x = 48;
        scene.player.y = 48;
        return scene;
    }

    // Takes the hero to a stage of the scene's world, on the event thread between two paints, as the game loop does.
    static void goToStage(GameScene scene, int stage, int x, int y) throws Exception {
        // A one-element array, because the lambda can only capture effectively final locals; the
        // event thread writes it and waitFor polls it.
        boolean[] done = new boolean[1];
        // Stage is set first, then the solid tables of the scene's current level are loaded, then
        // advanceLevel places the hero at (x, y), all inside one callSerially block so no paint
        // sees a half-changed stage.
        canvas.midlet.display.callSerially(() -> {
            scene.stage = stage;
            scene.loadSolidTables(scene.level);
            scene.advanceLevel(scene.level, stage, x, y);
            done[0] = true;
        });
        // waitFor tries 500 times, 20 ms apart, so this fails with "timed out waiting for stage N"
        // after about 10 seconds.
        Phone.waitFor("stage " + stage, () -> done[0]);
    }

    @Test
    public void topTenStaysSortedAndAtTen() throws Exception {
        // above any score the other tests save, so that the table ends the same in any order
        int[] scores = { 1050, 1300, 1010, 1700, 1200, 1600, 1100, 1400, 1900, 1800, 1500 };
        // Eleven scores go in and the table keeps ten, so 1010, the lowest, is the one dropped.
        for (int i = 0; i < scores.length; i++)
            GameMidlet.saveScore("p" + scores[i], scores[i]);
        RecordStoreWrapper table = new RecordStoreWrapper("SCORE");
        assertEquals(10, table.getRecordCount());
        // Records 0 to 8 run from 1900 down to 1100 in steps of 100, each stored as name, "&",
        // score.
        for (int i = 0; i < 9; i++)
            assertEquals("p" + (1900 - 100 * i) + "&" + (1900 - 100 * i), table.readRecord(i));
        assertEquals("p1050&1050", table.readRecord(9));
        table.close();
        // A score equal to the lowest kept, 1050, does not qualify; one point more does.
        assertFalse(GameMidlet.isHighScore(1050));
        assertTrue(GameMidlet.isHighScore(1051));
    }

    @Test
    public void wrapTextBreaksAtAmpersandsAndAtTheWidth() throws Exception {
        // Each "&" ends a line, so "&&" yields an empty line between the two pieces; width is 140
        // pixels.
        Vector lines = GameMidlet.wrapText("甲乙&&丙", 140, GameCanvas.font);
        assertEquals(3, lines.size());
        assertEquals("甲乙", lines.elementAt(0));
        assertEquals("", lines.elementAt(1));
        assertEquals("丙", lines.elementAt(2));
        // Thirty wide characters with no "&" can only be broken at the width.
        String text = "";
        for (int i = 0; i < 30; i++)
            text += "战";
        // Characters that fit on one line; for example, at 12 pixels each perLine is 11 and the 30
        // characters need (30 + 10) / 11 = 3 lines, which is the ceiling division used below.
        int perLine = 140 / GameCanvas.font.stringWidth("战");
        lines = GameMidlet.wrapText(text, 140, GameCanvas.font);
        assertEquals((30 + perLine - 1) / perLine, lines.size());
        // Joining the lines back must give the text again, so no character is lost or repeated at
        // a break.
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++)
            joined.append(lines.elementAt(i));
        assertEquals(perLine, ((String) lines.elementAt(0)).length());
        assertEquals(text, joined.toString());
    }

    @Test
    public void wallsAndTheEdgeStopTheHeroWhoSlidesRoundCorners() throws Exception {
        GameScene scene = quietScene();
        Actor hero = scene.player;
        // Tile 11 down all of column 3 forms a wall right of the hero.
        for (int row = 0; row < scene.mapRows; row++)
            scene.mapData[row][3] = 11;
        assertFalse(hero.tryMove(Direction.RIGHT));
        assertEquals(48, hero.x);
        // With row 1 of column 3 opened, a right move that is blocked slides the hero up toward
        // the gap instead: tryMove returns true, x stays 48 and y goes from 48 to 46.
        scene.mapData[1][3] = 0;
        assertTrue(hero.tryMove(Direction.RIGHT));
        assertEquals(48, hero.x);
        assertEquals(46, hero.y);
        // At x 0 or y 0 the map edge blocks left and up moves, and the position is left unchanged.
        hero.x = 0;
        assertFalse(hero.tryMove(Direction.LEFT));
        hero.y = 0;
        assertFalse(hero.tryMove(Direction.UP));
        assertEquals(0, hero.x);
        assertEquals(0, hero.y);
    }

    @Test
    public void shotsStopAtWallsAndTheMapEdge() throws Exception {
        GameScene scene = quietScene();
        // One wall tile, in column 3 on the row the shot at y 50 travels along.
        scene.mapData[2][3] = 11;
        MobileActor shot = scene.player.units[0];
        // The same reset arguments are used in the next test, where the 5 shows up as the damage a
        // hit deals.
        shot.reset(3, 48, 50, Direction.RIGHT, scene.imgBullet2, 80, 5, (byte) 1, (byte) 7, (byte) 7);
        // A stopped shot shows as wait > 0; the loop ends there, or after 10 moves at most.
        for (int i = 0; i < 10 && shot.wait == 0; i++)
            shot.move();
        assertTrue(shot.wait > 0);
        // The shot has moved right but its 7-pixel-wide box ends at or before x 72, where the wall
        // column begins.
        assertTrue(shot.x > 48 && shot.x + 7 <= 72);
        // Starting at x 0 heading left, the first move stops the shot at the edge without moving
        // it.
        shot.reset(3, 0, 50, Direction.LEFT, scene.imgBullet2, 80, 5, (byte) 1, (byte) 7, (byte) 7);
        shot.move();
        assertTrue(shot.wait > 0);
        assertEquals(0, shot.x);
    }

    @Test
    public void aHitPausesTheEnemyAndTheLastHitKillsItForMoneyExperienceAndAToken() throws Exception {
        GameScene scene = quietScene();
        Actor enemy = scene.sprites[1];
        enemy.inPlay = true;
        enemy.x = 200;
        enemy.y = 48;
        MobileActor shot = scene.player.units[0];
        // The shot starts 5 pixels left of the enemy at x 200, so a single move reaches it.
        shot.reset(3, 195, 50, Direction.RIGHT, scene.imgBullet2, 80, 5, (byte) 1, (byte) 7, (byte) 7);
        shot.move();
        assertEquals(10, enemy.cooldown);
        assertEquals(enemy.maxHp - 5, enemy.hp);
        assertTrue(shot.wait > 0);
        // While its cooldown runs, update leaves the enemy where it is.
        enemy.update();
        assertEquals(200, enemy.x);
        assertEquals(48, enemy.y);

        int coins = scene.coins, xp = scene.xp, tokens = scene.entities.size();
        // With 5 hp left, exactly one more 5-damage hit kills; units[1] is used because units[0]
        // is still waiting after its own hit.
        enemy.hp = 5;
        shot = scene.player.units[1];
        shot.reset(3, 195, 50, Direction.RIGHT, scene.imgBullet2, 80, 5, (byte) 1, (byte) 7, (byte) 7);
        shot.move();
        assertEquals(0, enemy.hp);
        // The kill pays 150 coins and 5 experience.
        assertEquals(coins + 150, scene.coins);
        assertEquals(xp + 5, scene.xp);
        // Ten updates play the death out: the enemy leaves play and one token entity is added to
        // the scene.
        for (int i = 0; i < 10; i++)
            enemy.update();
        assertFalse(enemy.inPlay);
        assertEquals(tokens + 1, scene.entities.size());

        // A remove timer of 1 lets the loop bring the enemy back once thawed, which shows as hp
        // back at maxHp.
        enemy.removeTimer = 1;
        Phone.thaw();
        Phone.waitFor("the enemy to come back", () -> enemy.hp == enemy.maxHp);
    }

    @Test
    public void enemiesTurnMoveAndShootWhileTokenBoxesStandStill() throws Exception {
        GameScene scene = quietScene();
        // A fixed seed makes the random turns of the enemies repeatable from run to run.
        GameScene.random = new Random(1);
        Actor tracker = scene.sprites[0], wanderer = scene.sprites[5], box = scene.sprites[7];
        tracker.inPlay = wanderer.inPlay = box.inPlay = true;
        // The tracker stands on the hero's row, 152 pixels to its right.
        tracker.x = 200;
        tracker.y = 48;
        wanderer.x = 48;
        wanderer.y = 200;
        wanderer.facing = Direction.RIGHT;
        box.x = 200;
        box.y = 200;
        boolean shot = false;
        // Over 60 updates, shot records whether any of the tracker's units was active at any step.
        for (int i = 0; i < 60; i++) {
            tracker.update();
            wanderer.update();
            box.update();
            for (int j = 0; j < tracker.units.length; j++)
                shot |= tracker.units[j].active;
        }
        // The tracker ends facing left, toward the hero at x 48.
        assertEquals(Direction.LEFT, tracker.facing);
        assertTrue(shot);
        assertTrue(wanderer.x != 48 || wanderer.y != 200);
        // The box updated alongside the others has not moved at all.
        assertEquals(200, box.x);
        assertEquals(200, box.y);
    }

    @Test
    public void eachTokenGivesItsReward() throws Exception {
        GameScene scene = quietScene();
        Actor hero = scene.player;
        int coins = scene.coins, bombs = scene.bombCount, xp = scene.xp, maxHp = hero.maxHp;
        // Five below maximum, so that token 1's +10 is capped: row 1 of expected has maxHp, not
        // maxHp + 5.
        hero.hp = maxHp - 5;
        // Rows are cumulative, each carrying the earlier tokens' effects; token 3's +30 changes
        // nothing at full hp, and token 5 changes none of the listed fields.
        int[][] expected = { // coins, hp, bombs, xp, maxHp after each token in turn
                { coins + 300, maxHp - 5, bombs, xp, maxHp }, { coins + 300, maxHp, bombs, xp, maxHp },
                { coins + 800, maxHp, bombs, xp, maxHp }, { coins + 800, maxHp, bombs, xp, maxHp },
                { coins + 800, maxHp, bombs + 1, xp, maxHp }, { coins + 800, maxHp, bombs + 1, xp, maxHp },
                { coins + 800, maxHp, bombs + 1, xp + 10, maxHp }, { coins + 800, maxHp, bombs + 1, xp + 40, maxHp },
                { coins + 800, maxHp, bombs + 1, xp + 40, maxHp + 10 } };
        String[] messages = { "金钱+300", "生命+10", "金钱+500", "生命+30", "必杀+1", "火力增强", "经验+10", "经验+30", "生命上限+10" };
        // Codes 0 to 8 each drop a token on the hero; the same updateEntities call collects it, so
        // the list is empty again, the message is set and sceneState is 3.
        for (byte code = 0; code < 9; code++) {
            scene.entities.addElement(new Effect(scene, scene.imgToken, hero.x, hero.y, 14, 14, code));
            scene.updateEntities();
            assertEquals(0, scene.entities.size());
            assertEquals(messages[code], scene.message);
            assertEquals(3, scene.sceneState);
            int[] now = { scene.coins, hero.hp, scene.bombCount, scene.xp, hero.maxHp };
            for (int i = 0; i < now.length; i++)
                assertEquals("token " + code, expected[code][i], now[i]);
        }
    }

    @Test
    public void firePowerRaisesTheShotThenSpreadsIt() throws Exception {
        GameScene scene = quietScene();
        Actor hero = scene.player;
        // At type 2 a fire-power token raises type to 3; at 3 with shotMode 0 it switches to
        // shotMode 1 and sets type back to 0.
        hero.shotMode = 0;
        hero.type = 2;
        scene.applyReward((byte) 5);
        assertEquals(3, hero.type);
        scene.applyReward((byte) 5);
        assertEquals(1, hero.shotMode);
        assertEquals(0, hero.type);
        // In shotMode 1 a token at type 3 leaves type at 3, and one fire then activates three
        // units.
        hero.type = 3;
        scene.applyReward((byte) 5);
        assertEquals(3, hero.type);
        hero.fire();
        int shots = 0;
        for (int i = 0; i < hero.units.length; i++)
            if (hero.units[i].active)
                shots++;
        assertEquals(3, shots);
    }

    @Test
    public void enoughExperienceRaisesTheRank() throws Exception {
        GameScene scene = quietScene();
        int maxHp = scene.player.maxHp;
        // Token 7 adds 30, bringing xp to 120; the rank becomes 2, xp goes back to 0, the next
        // threshold is 120 and maxHp grows by 20.
        scene.xp = 90;
        scene.applyReward((byte) 7);
        assertEquals(2, scene.rank);
        assertEquals(0, scene.xp);
        assertEquals(120, scene.nextRankXp);
        assertEquals(maxHp + 20, scene.player.maxHp);
        assertEquals("恭喜你升级了!", scene.message);
    }

    @Test
    public void aBombShakesAndHurtsTheEnemiesOnScreenUntilNoneAreLeft() throws Exception {
        GameScene scene = quietScene();
        Actor near = scene.sprites[1], far = scene.sprites[2];
        near.inPlay = far.inPlay = true;
        // The near enemy is on screen; the far one at (600, 300) is not and must come through
        // untouched.
        near.x = 100;
        near.y = 48;
        far.x = 600;
        far.y = 300;
        near.hp = far.hp = 50;
        Phone.thaw();
        // Key 0 uses a bomb, leaving 4, and sets sceneState 2 for the shake; the near enemy loses
        // 30 of its 50 hp once the shake is over.
        Phone.press(KeyCodes.KEY_0);
        assertEquals(4, scene.bombCount);
        assertEquals(2, scene.sceneState);
        Phone.waitFor("the shake to end", () -> scene.sceneState == 0);
        assertEquals(20, near.hp);
        assertEquals(50, far.hp);

        // With no bombs, key 0 changes neither the count nor the scene state.
        scene.bombCount = 0;
        Phone.press(KeyCodes.KEY_0);
        assertEquals(0, scene.bombCount);
        assertEquals(0, scene.sceneState);
    }

    @Test
    public void aWorldsLastGateLeadsToTheNextWorld() throws Exception {
        GameScene scene = quietScene();
        // Stage 4 of world 1, hero placed at (336, 24), where the loop then reports onGate.
        goToStage(scene, 4, 336, 24);
        Phone.thaw();
        Phone.waitFor("the hero on the gate", () -> scene.onGate && !scene.player.stunned);
        Phone.press(KeyCodes.KEY_FIRE);
        Phone.arrive();
        // Fire on that gate lands the hero in world 2, stage 1, at (0, 312).
        Phone.assertHeroAt(scene, 2, 1, 0, 312);
    }

    @Test
    public void theLastGateOfWorld3EndsTheGameWithTheMoneyAsScore() throws Exception {
        GameScene scene = quietScene();
        // Set before goToStage, so the solid tables loaded are those of world 3.
        scene.level = 3;
        goToStage(scene, 4, 72, 120);
        // Set after the stage change; the game then reports these coins as canvas.score.
        scene.coins = 4321;
        Phone.thaw();
        Phone.waitFor("the hero on the gate", () -> scene.onGate && !scene.player.stunned);
        Phone.press(KeyCodes.KEY_FIRE);
        Phone.screen(8);
        assertEquals(4321, canvas.score);
        assertEquals(canvas.creditsText, canvas.message);
        // Key 5 leaves the credits for the name form (screen 6); back goes to the score table
        // (screen 3), and key 5 from there to the main menu.
        Phone.press(KeyCodes.KEY_5);
        Phone.screen(6);
        MenuScreen.instance.commandAction(MenuScreen.instance.backCommand, MenuScreen.instance.form);
        Phone.screen(3);
        Phone.press(KeyCodes.KEY_5);
    }

    @Test
    public void gameOverWaitsForThePictureThenSkipsTheNameFormForALowScore() throws Exception {
        // Ten saves of 1000 fill the table, so 10 coins cannot qualify as a high score.
        for (int i = 0; i < 10; i++)
            GameMidlet.saveScore("p", 1000);
        GameScene scene = Phone.newGame();
        Phone.freeze();
        scene.coins = 10;
        // Damage equal to the hero's hp sets sceneState 4.
        scene.damagePlayer(scene.player.hp);
        assertEquals(4, scene.sceneState);
        Phone.thaw();
        // Key 5 pressed before gameOverTick reaches 60 is ignored: no screen change is pending.
        Phone.press(KeyCodes.KEY_5);
        assertEquals(-1, canvas.pendingScreen);
        Phone.waitFor("the game-over picture", () -> scene.gameOverTick == 60);
        // Once the picture is in, key 5 skips the name form and returns to the main menu.
        Phone.press(KeyCodes.KEY_5);
        Phone.mainMenu();
    }
}

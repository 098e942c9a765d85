/*
 * Plays each job through key presses, pointer events and form commands on the single phone that
 * Phone starts, checking screen ids and fields; screen 0 is play, 1 the main menu, 3 the score
 * table, 4 settings, 5 help and about, 6 the name form and 7 the story. Tests share one emulator
 * and the "SCORE" record store, so the name-sorted order matters: job07 expects no saved score,
 * job08 saves 1234, and job09 expects its 900 ranked second below that. job99 closes the MIDlet,
 * so nothing can run after it.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// One test a job of ../shared/JOBS.md, in the order a player meets them; exit, which ends the game, runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone {
    @Test
    public void job01StartShowsSplashThenMainMenu() throws Exception {
        // firstScreen is recorded when the phone starts, before any key, so it is the screen the
        // game opens on.
        assertTrue(Phone.firstScreen instanceof SplashScreen);
        Phone.mainMenu();
        assertEquals(1, canvas.screenId);
    }

    @Test
    public void job02MainMenuMovesAndWraps() throws Exception {
        MainMenuScreen menu = Phone.mainMenu();
        // From item 0, each up key wraps to item 5, the last of six, and each down key wraps back
        // to 0.
        int[] upKeys = { KeyCodes.KEY_UP, KeyCodes.KEY_LEFT, KeyCodes.KEY_2, KeyCodes.KEY_4 };
        int[] downKeys = { KeyCodes.KEY_DOWN, KeyCodes.KEY_RIGHT, KeyCodes.KEY_6, KeyCodes.KEY_8 };
        for (int i = 0; i < 4; i++) {
            Phone.press(upKeys[i]);
            assertEquals(5, menu.selectedItem);
            Phone.press(downKeys[i]);
            assertEquals(0, menu.selectedItem);
        }
    }

    @Test
    public void job03NewGameTellsTheStoryThenPlaysWorld1Stage1() throws Exception {
        Phone.choose(0);
        Phone.screen(7);
        assertTrue(canvas.currentScreen instanceof CreditsScreen);
        assertEquals(canvas.storyText, canvas.message);
        GameScene scene = Phone.newGameAfterStory();
        // World 1, stage 1 is 15 rows by 29 columns, with the hero starting at (50, 264).
        assertEquals(15, scene.mapRows);
        assertEquals(29, scene.mapCols);
        Phone.assertHeroAt(scene, 1, 1, 50, 264);
    }

    @Test
    public void job04PlayMovesShootsAndWakesEnemies() throws Exception {
        GameScene scene = Phone.newGame();
        int x = scene.player.x;
        // Holding right until the hero has gone 10 pixels, then fire until the first unit is
        // active.
        Phone.hold(KeyCodes.KEY_RIGHT, "a step right", () -> scene.player.x >= x + 10);
        Phone.hold(KeyCodes.KEY_FIRE, "a shot", () -> scene.player.units[0].active);
        // The menu is held open while sprites[2] is placed 40 pixels right of the hero on its row;
        // once thawed, the loop puts it in play.
        Phone.freeze();
        Actor enemy = scene.sprites[2];
        enemy.x = scene.player.x + 40;
        enemy.y = scene.player.y;
        Phone.thaw();
        Phone.waitFor("the enemy to wake", () -> enemy.inPlay);
    }

    @Test
    public void job05GateLeadsToItsStage() throws Exception {
        GameScene scene = Phone.newGame();
        // Walking right from the start reaches the gate, which leads to stage 2 with the hero at
        // (168, 264).
        Phone.hold(KeyCodes.KEY_RIGHT, "the gate", () -> scene.onGate);
        Phone.press(KeyCodes.KEY_FIRE);
        Phone.arrive();
        Phone.assertHeroAt(scene, 1, 2, 168, 264);
    }

    @Test
    public void job06InGameMenuTogglesMusicAndLeaves() throws Exception {
        GameScene scene = Phone.newGame();
        // Left soft key opens the menu; item 1 toggles music, item 0 closes the menu, and item 2
        // leaves the game.
        Phone.press(KeyCodes.KEY_SOFT_LEFT);
        assertTrue(scene.menuOpen);
        Phone.press(KeyCodes.KEY_DOWN);
        Phone.press(KeyCodes.KEY_FIRE);
        assertFalse(canvas.midlet.soundOn);
        Phone.press(KeyCodes.KEY_FIRE);
        assertTrue(canvas.midlet.soundOn);
        Phone.press(KeyCodes.KEY_UP);
        Phone.press(KeyCodes.KEY_FIRE);
        assertFalse(scene.menuOpen);
        // hideNotify, called when the canvas is hidden, opens the in-game menu.
        canvas.hideNotify();
        assertTrue(scene.menuOpen);
        Phone.press(KeyCodes.KEY_DOWN);
        Phone.press(KeyCodes.KEY_DOWN);
        Phone.press(KeyCodes.KEY_FIRE);
        Phone.mainMenu();
    }

    @Test
    public void job07GameOverGoesToTheNameForm() throws Exception {
        // 700 coins is enough to reach the name form; back from it saves nothing, so the table it
        // opens is still empty.
        GameScene scene = Phone.gameOver(Phone.newGame(), 700);
        assertEquals(4, scene.sceneState);
        Phone.press(KeyCodes.KEY_5);
        Phone.screen(6);
        assertSame(MenuScreen.instance.form, canvas.midlet.display.getCurrent());
        MenuScreen.instance.commandAction(MenuScreen.instance.backCommand, MenuScreen.instance.form);
        Phone.screen(3);
        RecordStoreWrapper scores = new RecordStoreWrapper("SCORE");
        assertEquals("back saves nothing", 0, scores.getRecordCount());
        scores.close();
        Phone.press(KeyCodes.KEY_5);
    }

    @Test
    public void job08NameFormSavesAnEmptyNameAsPlayer() throws Exception {
        GameScene scene = Phone.newGame();
        // A new game starts the game-over picture from the top, even after job07's game ended with
        // it fully dropped in.
        assertEquals("the game-over picture drops in from the top again", 0, scene.scrollPos);
        Phone.gameOver(scene, 1234);
        Phone.press(KeyCodes.KEY_5);
        Phone.screen(6);
        MenuScreen form = MenuScreen.instance;
        // Two spaces count as an empty name and are saved under the default player name.
        form.nameField.setString("  ");
        form.commandAction(form.okCommand, form.form);
        Phone.screen(3);
        MenuScreen2 table = (MenuScreen2) canvas.currentScreen;
        assertEquals("玩家", table.playerNames[0]);
        assertEquals(1234, table.scores[0]);
        // After the form, the display shows the canvas again.
        assertSame(canvas, canvas.midlet.display.getCurrent());
        Phone.press(KeyCodes.KEY_5);
    }

    @Test
    public void job09HighScoresTurnPagesAndGoBack() throws Exception {
        // 900 ranks below job08's 1234, hence index 1.
        GameMidlet.saveScore("Mars", 900);
        Phone.mainMenu();
        Phone.press(KeyCodes.KEY_DOWN);
        // The left soft key selects the highlighted item, like fire.
        Phone.press(KeyCodes.KEY_SOFT_LEFT);
        Phone.screen(3);
        MenuScreen2 table = (MenuScreen2) canvas.currentScreen;
        assertEquals("Mars", table.playerNames[1]);
        assertEquals(10, table.playerNames.length);
        // Two pages: down from the second page wraps to the first, up from the first wraps to the
        // second.
        Phone.press(KeyCodes.KEY_DOWN);
        Phone.waitFor("page 2", () -> table.currentPage == 1);
        Phone.press(KeyCodes.KEY_DOWN);
        Phone.waitFor("page 1", () -> table.currentPage == 0);
        Phone.press(KeyCodes.KEY_UP);
        Phone.waitFor("page 2", () -> table.currentPage == 1);
        Phone.press(KeyCodes.KEY_FIRE);
        Phone.mainMenu();
    }

    @Test
    public void job10SettingsSaveMusicOnOff() throws Exception {
        // Choice 1 then choice 0; choice 0 means music on, checked both in the running MIDlet and
        // in the saved setting.
        for (int choice = 1; choice >= 0; choice--) {
            Phone.choose(2);
            Phone.screen(4);
            MenuScreen form = MenuScreen.instance;
            form.soundChoice.setSelectedIndex(choice, true);
            form.commandAction(form.okCommand, form.form);
            assertEquals(choice == 0, canvas.midlet.soundOn);
            assertEquals(choice == 0, GameMidlet.isSoundOn());
            Phone.mainMenu();
        }
    }

    @Test
    public void job11HelpAndAboutScrollAndGoBack() throws Exception {
        String[] firstLines = { "游戏帮助：", "关于游戏：" };
        for (int i = 0; i < 2; i++) {
            // Item 3 opens help and item 4 opens about, both on screen 5.
            Phone.choose(3 + i);
            Phone.screen(5);
            MenuScreen2 page = (MenuScreen2) canvas.currentScreen;
            assertEquals(firstLines[i], page.helpLines.elementAt(0));
            Phone.press(KeyCodes.KEY_DOWN);
            assertEquals(1, page.scrollIndex);
            Phone.press(KeyCodes.KEY_UP);
            Phone.press(KeyCodes.KEY_UP);
            assertEquals(page.helpLines.size() - 1, page.scrollIndex);
            Phone.press(KeyCodes.KEY_5);
            Phone.mainMenu();
        }
    }

    @Test
    public void job12MusicLoopsDuringAGame() throws Exception {
        Phone.newGame();
        // Music is started in a game; leaving through the menu, where up wraps from item 0 to item
        // 2, stops it.
        Player music = canvas.resources.bgmPlayer;
        assertEquals(Player.STARTED, music.getState());
        Phone.press(KeyCodes.KEY_SOFT_LEFT);
        Phone.press(KeyCodes.KEY_UP);
        Phone.press(KeyCodes.KEY_FIRE);
        Phone.mainMenu();
        assertNotEquals(Player.STARTED, music.getState());
    }

    @Test
    public void job13TouchActsAsSoftKeysAndKeys0And9() throws Exception {
        GameScene scene = Phone.newGame();
        int w = canvas.getWidth(), h = canvas.getHeight();
        // Touches near the bottom corners act as the soft keys; 60 pixels up, the left side acts
        // as key 0 (a bomb) and the right side as key 9, which moves the hero down and right while
        // held.
        canvas.pointerPressed(10, h - 10);
        canvas.pointerReleased(10, h - 10);
        assertTrue(scene.menuOpen);
        canvas.pointerPressed(w - 10, h - 10);
        canvas.pointerReleased(w - 10, h - 10);
        assertFalse(scene.menuOpen);
        canvas.pointerPressed(10, h - 60);
        canvas.pointerReleased(10, h - 60);
        assertEquals(4, scene.bombCount);
        Phone.waitFor("play", () -> scene.sceneState == 0);
        int x = scene.player.x, y = scene.player.y;
        canvas.pointerPressed(w - 10, h - 60);
        Phone.waitFor("a step down-right", () -> scene.player.x > x && scene.player.y > y);
        canvas.pointerReleased(w - 10, h - 60);
    }

    @Test
    public void job99ExitEndsTheGame() throws Exception {
        Phone.mainMenu();
        Phone.press(KeyCodes.KEY_UP);
        Phone.press(KeyCodes.KEY_FIRE);
        // Waits up to 5 seconds for the game thread to finish, then checks that the emulator no
        // longer holds this MIDlet as current.
        canvas.gameThread.join(5000);
        assertFalse(canvas.gameThread.isAlive());
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}

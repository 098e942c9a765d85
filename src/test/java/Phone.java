import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real GameMidlet in MicroEmulator (headless, in this JVM) and drives it as a player does.
// A test class that extends it gets the phone started once and is back at the main menu after each test.
public class Phone {
    interface Condition {
        boolean holds();
    }

    static GameMidlet midlet;
    static GameCanvas canvas;
    static Screen firstScreen;

    static GameCanvas start(String... deviceArgs) throws Exception {
        // The phone starts once per JVM, so deviceArgs only count on the first call.
        if (canvas == null) {
            String[] args = new String[deviceArgs.length + 2];
            System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
            // The system class loader loads the game, so the cast to GameMidlet and statics such
            // as GameScene.instance refer to the same classes the tests use.
            args[deviceArgs.length] = "--usesystemclassloader";
            args[deviceArgs.length + 1] = "GameMidlet";
            Headless.main(args);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
            firstScreen = canvas.currentScreen;
        }
        return canvas;
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        start();
    }

    @After
    public void backToMainMenu() throws Exception {
        // Screen 0 is the game; a test that ends on any other screen has to return to the main
        // menu itself.
        if (canvas.screenId == 0)
            leaveGame();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // 500 polls 20 ms apart give a condition about 10 seconds.
        for (int i = 0; i < 500; i++) {
            if (condition.holds())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        // The key stays down for 100 ms so that the game sees it pressed before it is released.
        Thread.sleep(100);
        canvas.keyReleased(key);
    }

    // Holds a key down until the condition holds.
    static void hold(int key, String what, Condition until) throws InterruptedException {
        canvas.keyPressed(key);
        try {
            waitFor(what, until);
        } finally {
            canvas.keyReleased(key);
        }
    }

    // Waits until the game has switched to the given screen (a key pressed during the switch is lost).
    static void screen(int id) throws InterruptedException {
        waitFor("screen " + id, () -> canvas.pendingScreen == -1 && canvas.screenId == id);
    }

    // The main menu, once its items have slid in and it takes keys.
    static MainMenuScreen mainMenu() throws InterruptedException {
        waitFor("the main menu", () -> canvas.pendingScreen == -1 && canvas.screenId == 1 && canvas.currentScreen instanceof MainMenuScreen
                && ((MainMenuScreen) canvas.currentScreen).frame > 40);
        return (MainMenuScreen) canvas.currentScreen;
    }

    // Chooses a main menu item by moving down to it from the first one.
    static void choose(int item) throws InterruptedException {
        MainMenuScreen menu = mainMenu();
        // At most six presses, one for each item.
        for (int i = 0; i < 6 && menu.selectedItem != item; i++)
            press(KeyCodes.KEY_DOWN);
        press(KeyCodes.KEY_FIRE);
    }

    // Starts a new game from the main menu, skips the story and waits until play begins.
    static GameScene newGame() throws InterruptedException {
        choose(0);
        screen(7);
        return newGameAfterStory();
    }

    static GameScene newGameAfterStory() throws InterruptedException {
        // Key 5 skips the story.
        press(KeyCodes.KEY_5);
        return play();
    }

    // Waits until the scene is loaded, its stage name shown and the hero free to move.
    static GameScene play() throws InterruptedException {
        waitFor("play", () -> canvas.pendingScreen == -1 && canvas.screenId == 0 && GameScene.instance != null && GameScene.instance.state == 0
                && GameScene.instance.sceneState == 0 && !GameScene.instance.player.stunned);
        return GameScene.instance;
    }

    // After a gate: waits for the new stage's name, then for play there.
    static GameScene arrive() throws InterruptedException {
        waitFor("the stage name", () -> GameScene.instance.sceneState == 1);
        return play();
    }

    // The hero stands in the given world and stage, at (x, y).
    static void assertHeroAt(GameScene scene, int level, int stage, int x, int y) {
        org.junit.Assert.assertEquals("world", level, scene.level);
        org.junit.Assert.assertEquals("stage", stage, scene.stage);
        org.junit.Assert.assertEquals("x", x, scene.player.x);
        org.junit.Assert.assertEquals("y", y, scene.player.y);
    }

    // Opens the in-game menu, which holds the scene still, so that a test can set a scene up or step it itself.
    static GameScene freeze() throws InterruptedException {
        GameScene scene = GameScene.instance;
        press(KeyCodes.KEY_SOFT_LEFT);
        waitFor("the in-game menu", () -> scene.menuOpen);
        Thread.sleep(100);
        return scene;
    }

    // Closes the in-game menu: play goes on.
    static void thaw() throws InterruptedException {
        press(KeyCodes.KEY_SOFT_RIGHT);
        waitFor("play", () -> !GameScene.instance.menuOpen);
    }

    // Leaves a game through the in-game menu's last item, back to the main menu.
    static void leaveGame() throws InterruptedException {
        GameScene scene = GameScene.instance;
        waitFor("play", () -> scene.state == 0);
        if (!scene.menuOpen)
            press(KeyCodes.KEY_SOFT_LEFT);
        waitFor("the in-game menu", () -> scene.menuOpen);
        // Item 2 of the in-game menu leaves the game; at most three presses reach it.
        for (int i = 0; i < 3 && scene.menuCursor != 2; i++)
            press(KeyCodes.KEY_DOWN);
        press(KeyCodes.KEY_FIRE);
        mainMenu();
    }

    // Life runs out in a game with the given money; waits until the game-over picture has dropped in.
    static GameScene gameOver(GameScene scene, int coins) throws InterruptedException {
        freeze();
        scene.coins = coins;
        // Damage equal to the hero's hp leaves him at zero.
        scene.damagePlayer(scene.player.hp);
        thaw();
        waitFor("the game-over picture", () -> scene.gameOverTick == 60);
        return scene;
    }
}

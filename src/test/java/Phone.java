import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real GameMidlet in MicroEmulator (headless, in this JVM) and drives it as a player does.
class Phone {
    interface Condition {
        boolean holds();
    }

    static GameMidlet midlet;
    static GameCanvas canvas;
    static Screen firstScreen;

    static GameCanvas start(String... deviceArgs) throws Exception {
        if (canvas == null) {
            String[] args = new String[deviceArgs.length + 2];
            System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
            args[deviceArgs.length] = "--usesystemclassloader";
            args[deviceArgs.length + 1] = "GameMidlet";
            Headless.main(args);
            midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
            firstScreen = canvas.currentScreen;
        }
        return canvas;
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (condition.holds())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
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

    // The main menu, once its items have slid in and it takes keys.
    static MainMenuScreen mainMenu() throws InterruptedException {
        waitFor("the main menu", () -> canvas.screenId == 1 && canvas.currentScreen instanceof MainMenuScreen
                && ((MainMenuScreen) canvas.currentScreen).frame > 40);
        return (MainMenuScreen) canvas.currentScreen;
    }

    // Chooses a main menu item by moving down to it from the first one.
    static void choose(int item) throws InterruptedException {
        MainMenuScreen menu = mainMenu();
        while (menu.selectedItem != item)
            press(KeyCodes.KEY_DOWN);
        press(KeyCodes.KEY_FIRE);
    }

    // Starts a new game from the main menu, skips the story and waits until play begins.
    static GameScene newGame() throws InterruptedException {
        choose(0);
        waitFor("the story", () -> canvas.screenId == 7);
        press(KeyCodes.KEY_5);
        waitFor("play", () -> canvas.screenId == 0 && GameScene.instance != null && GameScene.instance.state == 0
                && GameScene.instance.sceneState == 0 && !GameScene.instance.player.stunned);
        return GameScene.instance;
    }
}

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One test a job of ../shared/JOBS.md, in the order a player meets them; exit, which ends the game, runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void job01StartShowsSplashThenMainMenu() throws Exception {
        assertTrue(Phone.firstScreen instanceof SplashScreen);
        Phone.mainMenu();
        assertEquals(1, canvas.screenId);
    }
}

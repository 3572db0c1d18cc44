import org.junit.After;
import org.junit.BeforeClass;

/**
 * Test support (not a test): the base of test classes whose tests each play at a table in one
 * run of the program. Launches it once, with fast computer turns, and quits the table a test
 * leaves open.
 */
public abstract class AtTheTable {

    @BeforeClass
    public static void launch() throws Exception {
        Table.launch();
        MainCanvas.settings[2] = 1; // fast computer turns
    }

    @After
    public void leaveTheTable() throws Exception {
        // Quits only when a battle is open, so the next test in the same launched program starts
        // away from any table.
        if (MainCanvas.lBattle != null) {
            Table.quit();
        }
    }
}

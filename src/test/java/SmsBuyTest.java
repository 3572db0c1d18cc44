import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Buying by SMS through the gateway stand-in, which takes the message and never replies: the
 * waiting screen, three offers to send again, then the failure screen, and the game stays a trial.
 */
@RunWith(Emulator.class)
public class SmsBuyTest {

    @Test
    public void smsPurchaseWaitsOffersThreeResendsThenReportsFailure() throws Exception {
        Emulator.start();
        PurchaseTest.waitForTitle("Trial Version");
        final SmsPurchase license = GMIDlet.license;
        final GameScreen canvas = Emulator.canvas();
        // Wait 3 s for the reply instead of 5 minutes.
        Field timeout = SmsPurchase.class.getDeclaredField("timeoutMillis");
        // timeoutMillis is private, so reflection opens it before the value is set.
        timeout.setAccessible(true);
        timeout.setInt(license, 3000);

        Emulator.command("Buy");
        waitForList();
        Emulator.command("OK"); // Pay by text message
        PurchaseTest.waitForTitle("Buy the full version");
        Emulator.command("Buy");
        PurchaseTest.waitForTitle("Confirm purchase");
        Emulator.command("OK");
        PurchaseTest.waitForTitle("Send purchase message");
        Emulator.command("OK"); // sent through the stand-in; a failed send shows "Message not sent"
        PurchaseTest.waitForCurrent(canvas);
        assertEquals(8002, PurchaseTest.call(license, "readStoredAttempts")); // waiting for the reply

        // Buy again (what the trial form's Buy does) while the reply is awaited: the waiting screen.
        license.startFromMenu();
        waitForList();
        Emulator.command("OK");
        // Polls for up to 5 s until the current screen shows the waiting ticker.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = Emulator.current();
                return d.getTicker() != null && d.getTicker().getString().startsWith("Waiting for payment");
            }
        }, 5000);
        Emulator.command("Close");
        PurchaseTest.waitForCurrent(canvas);

        // Each timeout offers a resend. After the third goes unanswered, the next timeout shows
        // the failure screen instead.
        for (int resend = 1; resend <= 3; resend++) {
            PurchaseTest.waitForTitle("No reply yet");
            Emulator.command("OK"); // send again
            PurchaseTest.waitForCurrent(canvas);
            // The pause lets the screen change finish before the key press.
            Thread.sleep(300);
            Emulator.press(Table.DOWN); // the game is back and takes keys
        }
        PurchaseTest.waitForTitle("Purchase not completed");
        assertEquals(8001, PurchaseTest.call(license, "readStoredAttempts")); // idle again
        // The failure leaves the game unlicensed.
        assertFalse(license.isActivated());
    }

    private static void waitForList() throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() instanceof List;
            }
        }, 5000);
    }
}

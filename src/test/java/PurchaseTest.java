import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.DisplayAccess;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * The purchase controller: its cipher, its config check, what it does with a wrong code and with a
 * reply that is not the device's, and the point-card and activation-code screens. Nothing here
 * builds a valid code or reply: the one cipher key used is a test key, not the device's.
 */
@RunWith(Emulator.class)
public class PurchaseTest {
    /**
     * The key is 16 bytes long.
     */
    private static final byte[] TEST_KEY = "test key 16 byte".getBytes();

    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.start();
        waitForTitle("Trial Version");
    }

    @Test
    public void cipherRoundTripRestoresTheText() throws Exception {
        SmsPurchase purchase = new SmsPurchase();
        String text = "round trip over three blocks";
        // The names are swapped in the source: cipherDecryptBytes encrypts, cipherEncryptString decrypts.
        byte[] sealed = (byte[]) call(purchase, "cipherDecryptBytes", TEST_KEY, text);
        // For example, a 32-byte text would get a whole extra pad block and seal to 40 bytes.
        assertEquals(32, sealed.length); // 28 bytes + PKCS#7 padding to whole 8-byte blocks
        // The sealed bytes must not contain the plaintext.
        assertTrue(new String(sealed, "ISO-8859-1").indexOf("round") < 0);
        assertEquals(text, call(purchase, "cipherEncryptString", TEST_KEY, sealed));
    }

    @Test
    public void malformedCiphertextFailsOnlyWithCipherException() throws Exception {
        // A ciphertext that is not whole blocks, and one block that decrypts to a zero pad byte.
        CipherWrapper cbc = new CipherWrapper(new DefaultCipherAlgorithm());
        // A zero block is encrypted with the test key. Decrypting the result with that key gives
        // eight zero bytes, and a last pad byte of 0 is no valid padding.
        cbc.init(true, new KeyParameter(TEST_KEY));
        byte[] zeroPad = new byte[8];
        cbc.processBlock(new byte[8], 0, zeroPad, 0);
        // 13 bytes is no whole number of 8-byte blocks.
        byte[][] malformed = {new byte[13], zeroPad};

        for (int i = 0; i < malformed.length; i++) {
            PaddedCipher cipher = new PaddedCipher(new CipherWrapper(new DefaultCipherAlgorithm()));
            cipher.init(false, new KeyParameter(TEST_KEY));
            byte[] out = new byte[cipher.getOutputSize(malformed[i].length)];
            int n = cipher.processBytes(malformed[i], 0, malformed[i].length, out, 0);
            try {
                cipher.doFinal(out, n);
                fail("doFinal accepted malformed ciphertext " + i);
            } catch (CipherException expected) {
                // the only failure the purchase code catches
            }
            // ... and the purchase code swallows it: no exception escapes the decryption.
            assertNotNull(call(new SmsPurchase(), "cipherEncryptString", TEST_KEY, malformed[i]));
        }
    }

    @Test
    public void shippedConfigPassesTheCheck() throws Exception {
        assertEquals(Boolean.TRUE, call(new SmsPurchase(), "loadConfig"));
    }

    @Test
    public void configWithAProductIdNotEightCharactersLongIsRefused() throws Exception {
        final ClassLoader original = MIDletResourceLoader.classLoader;
        String shipped = new String(Emulator.readAll(original.getResourceAsStream("config")), "UTF-8");
        // The first line of the config is the eight-character product ID; dropping one digit
        // leaves seven.
        assertTrue(shipped.startsWith("00000000\n"));
        final byte[] broken = ("0000000" + shipped.substring(8)).getBytes("UTF-8");
        // The resource loader is global. It is swapped only around this call and restored in
        // finally, so later tests and the runner see the shipped config.
        MIDletResourceLoader.classLoader = new ClassLoader(original) {
            public InputStream getResourceAsStream(String name) {
                return "config".equals(name) ? new ByteArrayInputStream(broken) : super.getResourceAsStream(name);
            }
        };
        try {
            assertEquals(Boolean.FALSE, call(new SmsPurchase(), "loadConfig"));
        } finally {
            MIDletResourceLoader.classLoader = original;
        }
    }

    @Test
    public void aReplyThatIsNotTheDevicesRecordDoesNotActivate() throws Exception {
        SmsPurchase license = GMIDlet.license;
        // Before the reply no incoming message is stored; afterwards exactly one is.
        assertEquals(0, call(license, "readStoredIncoming"));
        license.notifyIncomingMessage(new OneMessageConnection("0b5ZyvD1pQ7lHnYc3rTe8w**"));
        assertEquals(1, call(license, "readStoredIncoming")); // the reply was taken in and processed
        assertFalse(license.isActivated());
    }

    @Test
    public void wrongActivationCodeShowsTheWrongCodeScreen() throws Exception {
        openPaymentMethod(2); // Enter an activation code
        Form form = waitForTitle("Activation code");
        // The serial number and the product ID the player reads out to the hotline.
        assertEquals("98765432109876543", ((StringItem) form.get(1)).getText());
        assertEquals("00000000", ((StringItem) form.get(2)).getText());
        // '-' is not a base64 digit here, so this can never be the expected code.
        ((TextField) form.get(3)).setString("WRONG-CODE");
        Emulator.command("OK");
        waitForTitle("Wrong code");
        assertFalse(GMIDlet.license.isActivated());
        Emulator.command("Continue");
        waitForCurrent(Emulator.canvas());
    }

    @Test
    public void pointCardNumberGoesOnToTheSmsPurchaseOnlyWithFifteenCharacters() throws Exception {
        // In the payment list, row 1 is the point card and row 2 is the activation code.
        openPaymentMethod(1); // Pay with a point card
        Form form = waitForTitle("Point card");
        ((TextField) form.get(1)).setString("12345");
        Emulator.command("OK");
        waitForTitle("Invalid card number");
        Emulator.command("OK");
        waitForCurrent(Emulator.canvas());

        openPaymentMethod(1);
        form = waitForTitle("Point card");
        ((TextField) form.get(1)).setString("123456789012345");
        Emulator.command("OK");
        waitForTitle("Buy the full version"); // the SMS purchase prompt
        Emulator.command("Close");
        waitForCurrent(Emulator.canvas());
    }

    @Test
    public void fireOnThePaymentListPicksNothingAndKeepsTheListWorking() throws Exception {
        final List list = openPaymentList();
        // Keys as the host sends them, through its event thread: the list has no select command.
        DisplayAccess display = Emulator.displayAccess();
        for (int row = 0; row < list.size(); row++) {
            // Key events reach the list asynchronously on the host's event thread, hence the wait
            // for the selection below.
            display.keyPressed(Table.FIRE);
            display.keyPressed(Table.DOWN);
        }
        display.keyPressed(Table.UP); // back to "Pay with a point card"
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getSelectedIndex() == 1;
            }
        }, 5000);
        assertSame(list, Emulator.current());
        Emulator.command("OK");
        waitForTitle("Point card");
        Emulator.command("Back");
        waitForCurrent(Emulator.canvas());
    }

    // Buy on the trial form (as the main menu's Buy shows it), then the given row of the
    // payment-method list.
    private static void openPaymentMethod(int row) throws Exception {
        openPaymentList().setSelectedIndex(row, true);
        Emulator.command("OK");
    }

    private static List openPaymentList() throws Exception {
        // This shows the trial form the way the main menu's Buy does.
        GMIDlet.meter.showTrialForm(3, GameData.playsLeft);
        waitForTitle("Trial Version");
        Emulator.command("Buy");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() instanceof List;
            }
        }, 5000);
        return (List) Emulator.current();
    }

    static Form waitForTitle(final String title) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = Emulator.current();
                // toString supplies the timeout message, naming the title shown at that moment.
                // The wait allows 10 s.
                return d instanceof Form && title.equals(d.getTitle());
            }

            public String toString() {
                Displayable d = Emulator.current();
                return "a form titled " + title + " (now " + (d == null ? null : d.getTitle()) + ")";
            }
        }, 10000);
        return (Form) Emulator.current();
    }

    static void waitForCurrent(final Displayable screen) throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.current() == screen;
            }
        }, 5000);
    }

    // Calls a private SmsPurchase method by name (the only one of that name).
    static Object call(SmsPurchase target, String name, Object... args) throws Exception {
        for (Method m : SmsPurchase.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                try {
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // The method's own exception is unwrapped so that tests see it, for example a
                    // CipherException.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** An SMS connection whose one message is a text reply with the given payload. */
    private static final class OneMessageConnection implements MessageConnection {
        private final String payload;

        OneMessageConnection(String payload) {
            this.payload = payload;
        }

        public Message receive() {
            // A minimal text message: setters ignore their argument and the timestamp is null.
            return new TextMessage() {
                public String getPayloadText() {
                    return payload;
                }

                public void setPayloadText(String text) {
                }

                public String getAddress() {
                    return "sms://00000";
                }

                public void setAddress(String address) {
                }

                public Date getTimestamp() {
                    return null;
                }
            };
        }

        public Message newMessage(String type) {
            throw new UnsupportedOperationException();
        }

        public Message newMessage(String type, String address) {
            throw new UnsupportedOperationException();
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public void send(Message message) {
            throw new UnsupportedOperationException();
        }

        /**
         * The listener is ignored; the test calls notifyIncomingMessage itself.
         */
        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }
}

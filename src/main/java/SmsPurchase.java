/*
 * Runs a pay-by-message purchase flow on a MIDP handset. startPurchase must be called first. It
 * loads the "/config" lines and the locale screen texts, checks them, sets up counters in the
 * "PARECORD" record store and opens push message connections. When the user confirms,
 * commandAction starts a thread that runs runPurchaseStep. That step builds an encrypted request
 * from the price, the device id and the config, then sends it by SMS (mode 101) or in an HTTP
 * query (mode 100). Replies reach processSmsQueue through notifyIncomingMessage or the HTTP read,
 * which add to the persisted amount paid and may store the activation token. A one-shot timer
 * prompts again, and every screen reports its id in currentScreenId for commandAction to dispatch
 * on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsPurchase implements MessageListener, Runnable, CommandListener {

    /**
     * Set by startPurchase from the MIDlet passed in. Every show method and runPurchaseStep use
     * it, so none of them can run before startPurchase.
     */
    private Display display = null;
    private MIDlet midlet = null;

    /**
     * Lines of the "/config" resource split on "\n", read by fixed position: 0 service code, 1
     * price, 2 key, 3 SMS number, 4 port, 5 fallback screen resource, 6 short code, 7 URL, 8
     * product name, 9 to 18 price addresses, 19 hotline, 20 limits, 21 format version, 22 handset
     * family, 23 timeout, 24 SMS switch. Adding or removing a line shifts the meaning of every
     * later line.
     */
    public String configValues[];
    public String configTable[][];

    /**
     * Result of loadConfig: true only when every config check passed. It gates record store setup
     * in startPurchase and is separate from the encrypted token that isActivated checks.
     */
    public boolean activated;

    public String imei = "";
    public String serviceCode = "";
    public String priceCode = "";
    public String cryptKey = "";
    public String smsAddress = "";
    /**
     * Price parsed from priceCode in startPurchase; it stays 0 if parsing fails. Paying counts as
     * complete once amountPaid reaches it.
     */
    public int maxAmount = 0;
    /**
     * Incremented each time the timer fires; startTimer stops scheduling once it passes 3, and the
     * methods that end a round set it back to 0.
     */
    public int retryCount = 0;
    /**
     * Number of 20-unit steps still to pay, as computed by runPurchaseStep; persisted in slot 3
     * and sent in the payload's mechanism field.
     */
    public int paymentIndex = 0;
    /**
     * Count of sent SMS, persisted to slot 2 after each send and zeroed once a timeout window has
     * passed.
     */
    public int sentCount = 0;
    public int remainingAmount = 0;
    /**
     * Running total credited from replies, persisted in slot 4 and reloaded before each change so
     * every path adds to the same stored value.
     */
    public int amountPaid = 0;
    public String hotline = "";
    /**
     * Copied from configValues[24] at every start; when true, startPurchase reads the result flag
     * in slot 9 and then clears it.
     */
    public static boolean smsEnabled = true;
    /**
     * Record IDs inside "PARECORD": slot i is record recordIndexes[i], so slot 0 is record 1,
     * matching the IDs a fresh store gives the 13 records added by ensureRecordStore. Slots in
     * use: 0 token, 2 sent count, 3 index, 4 paid, 5 incoming, 6 time, 8 state, 9 result flag, 11
     * count, 12 message log.
     */
    public static final int[] recordIndexes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    /**
     * Counts replies that passed processSmsQueue's four-field, matching-id check.
     */
    public static int callCount = 0;
    /**
     * Mirror of slot 6, the time the current window started; showPurchaseScreen and
     * runPurchaseStep compare it plus timeoutMillis with the clock.
     */
    public long lastTimeMillis = 0;
    public boolean confirmed = false;

    /**
     * Set when runPurchaseStep starts a round from state 8001 and cleared whenever the state goes
     * back to 8001 or to 8004. showPurchaseScreen uses it to choose between the wait screen and
     * the info screen.
     */
    private boolean pending = false;
    public String[] pushConnectionUrls;
    /**
     * Holds every push MessageConnection opened with this object as its listener, keeping them
     * referenced while replies may arrive.
     */
    private Vector openConnections = new Vector();
    private BinaryMessage binaryMessage;
    private TextMessage textMessage;

    /**
     * Text of the latest reply. notifyIncomingMessage, the HTTP branch and checkAndApplyCode write
     * it, and processSmsQueue parses it.
     */
    public String messageBody = "this is a test";
    private int incomingCount;

    public int mode;

    private static boolean finished = false;
    private static boolean purchaseChecked = false;
    /**
     * Text field of the code or card form built last; readCodeField returns null until one exists.
     */
    private static TextField codeField = null;
    /**
     * Checkbox group of the confirm or card form built last; selectedFlagsAsYesNo reads it.
     */
    private static ChoiceGroup flagGroup = null;
    /**
     * Last text read from codeField; showCodeForm uses it to refill the field.
     */
    private static String savedCode = "";
    /**
     * Rows of the payment list, each split on ':' into a label and an action word; commandAction
     * indexes it with the list selection.
     */
    private static String[][] menuEntries = null;

    /**
     * When true, processSmsQueue sets state 8004 and shows the retry screen once the full price is
     * reached.
     */
    public static boolean reenterable = false;

    /**
     * Card number and Y/N choice taken from the card form. buildSmsPayloads uses them only when
     * they are exactly 15 and 1 characters long; otherwise it uses 15 zeros and "X".
     */
    private static String imeiInput = "";
    private static String flagChoice = "";
    /**
     * Plain text that storeActivatedToken encrypts into slot 0 and that isActivated compares the
     * decrypted slot with.
     */
    private static String activatedText = "ACTIVATED";

    /**
     * Command labels from configTable[0]. commandAction tells commands apart by label text, so two
     * equal labels would act as the same command.
     */
    private String firstCommandLabel;
    private String secondCommandLabel;
    private String thirdCommandLabel;
    private String fourthCommandLabel;
    private String fifthCommandLabel;
    private String sixthCommandLabel;
    private String seventhCommandLabel;
    private String eighthCommandLabel;
    private String ninthCommandLabel;

    /**
     * Screen line arrays taken from configTable in loadScreens; element 0 of each is the id
     * commandAction dispatches on.
     */
    private String[] confirmScreen;
    private String[] infoScreen;
    private String[] imeiScreen;
    private String[] aboutScreen;
    private String[] failureScreen;
    private String[] noticeScreen;
    private String[] helpScreen;
    private String[] errorScreen;
    private String[] activationScreen;
    private String[] mainListScreen;
    private String[] waitScreen;
    private String[] processingScreen;
    private String[] promptScreen;
    private String[] purchaseScreen;
    private String[] successScreen;
    private String[] resultScreen;
    private String[] retryPromptScreen;
    private String[] timeoutScreen;
    private String[] codeInputScreen;
    private String[] smsListScreen;
    private String[] exitScreen;
    private String[] tickerScreen;
    private String[] pointCardScreen;
    private String[] simpleScreen;

    /**
     * Shared by every readResourceBytes call and reset at its start; toByteArray hands out a new
     * array, so results from earlier calls stay valid.
     */
    public static ByteArrayOutputStream resourceBuffer = new ByteArrayOutputStream();

    /**
     * 64 digits indexed by a 6-bit value; base64Reverse is built from this table, so encoding and
     * decoding change together.
     */
    private static final byte[] base64Alphabet = new byte[]{
            (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
            (byte) 'F', (byte) 'G', (byte) 'H', (byte) 'I', (byte) 'J',
            (byte) 'K', (byte) 'L', (byte) 'M', (byte) 'N', (byte) 'O',
            (byte) 'P', (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
            (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X', (byte) 'Y',
            (byte) 'Z',
            (byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
            (byte) 'f', (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
            (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n', (byte) 'o',
            (byte) 'p', (byte) 'q', (byte) 'r', (byte) 's', (byte) 't',
            (byte) 'u', (byte) 'v', (byte) 'w', (byte) 'x', (byte) 'y',
            (byte) 'z',
            (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
            (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
            (byte) '.', (byte) '/'
    };

    /**
     * Built on the first decode; indexed by an ASCII code below 127.
     */
    private static byte[] base64Reverse = null;

    /**
     * Cached by cipherEncryptString; cipherDecryptBytes replaces it on every call.
     */
    private CipherBase cipher = null;

    public boolean exitOnDestroy = true;

    /**
     * Left open by publishInboundConnection for readHttpResponse, which closes it.
     */
    private static HttpConnection httpConnection = null;
    /**
     * Default only; loadConfig replaces it with configValues[23], or with 300000 ms when that line
     * is not a number.
     */
    private int timeoutMillis = 10000;
    private Timer timer;
    private TimerTask timerTask;

    private Command okCommand;
    private Command backCommand;
    private Command closeCommand;
    private Command pointCardCommand;
    private Command retryCommand;
    private Command exitCommand;
    private String currentScreenId;

    public Object threadLock = new Object();

    private static boolean[] selectedFlags = null;

    /**
     * Host screen to go back to. When it is null, nearly every show method returns without showing
     * anything.
     */
    private Displayable displayable = null;

    /**
     * Ten rows of ten characters; scrambleDigits picks a row by its key and replaces each digit d
     * with row[d].
     */
    private static final char[][] digitTables = {
            {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'K'},
            {'V', 's', 'e', 'Q', 'E', 'F', 'G', 'z', 'b', 'K'},
            {'g', 'B', 'P', 'D', 'p', 'F', 'G', 'H', 'l', 'K'},
            {'A', 'Q', 'C', 'P', 'l', 'c', 'G', 'p', 'I', 'z'},
            {'A', 'l', 'C', 'D', 'F', 'E', 'G', 'h', 'q', 'z'},
            {'A', 'a', 'C', 'G', 'E', 'F', 'D', 'g', 'q', 'K'},
            {'A', 'B', 'C', 'D', 'L', 'F', 'G', 'q', 'I', 'w'},
            {'Q', 's', 'o', 'D', 'e', 'F', 'G', 'C', 'q', 'K'},
            {'B', 'A', 'G', 'D', 'E', 'f', 'C', 'P', 'n', 'm'},
            {'k', 'K', 'C', 'D', 'Q', 'F', 'G', 'a', 'j', 'x'}
    };

    /**
     * Up to 20 integers from configValues[20], filled by parseLimits.
     */
    private int[] parsedLimits = new int[20];

    /**
     * Defaults to mode 101, the SMS path in runPurchaseStep and buildSmsPayloads.
     */
    public SmsPurchase() {
        this( 101 );
    }

    /**
     * Mode 100 sends the request over HTTP and reads the reply in the same step. Mode 101 sends an
     * SMS and waits for replies on push connections. Any other mode skips sending.
     */
    public SmsPurchase( int iMode ) {
        mode = iMode;
    }

    /**
     * Slot 8 holds the flow state, one of 8001, 8002, 8003 or 8004. Unreadable text reads as 8001,
     * so a lost record restarts the flow: a missing store gives an empty array, decodeUtf8 turns
     * it into "", parseInt throws and the method returns 8001.
     */
    private int readStoredAttempts() {
        String attemptsText = decodeUtf8( loadRecordBytes( 8 ) );

        try {
            return Integer.parseInt( attemptsText );
        }
        catch( NumberFormatException e ) {
            return 8001;
        }
    }

    /**
     * Writes and then reads back, so the result is what was actually persisted. If the store is
     * missing the write is dropped and the read returns 8001.
     */
    private int storeAttemptsAndRead( int iAttempts ) {
        storeIntRecord( iAttempts, 8 );
        return readStoredAttempts();
    }

    /**
     * Unlike the other readers it has no fallback: non-numeric text in slot 2 throws
     * NumberFormatException to the caller. It also updates sentCount.
     */
    private int readStoredPaymentCount() {
        String strPaymentCount = decodeUtf8( loadRecordBytes( 2 ) );
        sentCount = Integer.parseInt( strPaymentCount );
        return sentCount;
    }

    private int storePaymentCountAndRead( int iPaymentCount ) {
        storeIntRecord( iPaymentCount, 2 );
        return readStoredPaymentCount();
    }

    /**
     * Reads slot 3 into paymentIndex; unparsable text gives 0.
     */
    private int readStoredIndex() {
        String strIndex = decodeUtf8( loadRecordBytes( 3 ) );

        try {
            paymentIndex = Integer.parseInt( strIndex );
            return paymentIndex;
        }
        catch( NumberFormatException e ) {
            paymentIndex = 0;
            return paymentIndex;
        }
    }

    private int storeIndexAndRead( int iPayment ) {
        storeIntRecord( iPayment, 3 );
        return readStoredIndex();
    }

    /**
     * Reads slot 4 into amountPaid; unparsable text gives 0. processSmsQueue calls it before
     * adding, so each credit starts from the persisted total.
     */
    private int readStoredAmountPaid() {
        String amountText = decodeUtf8( loadRecordBytes( 4 ) );

        try {
            amountPaid = Integer.parseInt( amountText );
            return amountPaid;
        }
        catch( NumberFormatException e ) {
            amountPaid = 0;
            return amountPaid;
        }
    }

    private int storeAmountPaidAndRead( int iPayment ) {
        storeIntRecord( iPayment, 4 );
        return readStoredAmountPaid();
    }

    /**
     * Reads slot 5 into incomingCount; unparsable text gives 0.
     */
    private int readStoredIncoming() {
        String incomingText = decodeUtf8( loadRecordBytes( 5 ) );

        try {
            incomingCount = Integer.parseInt( incomingText );
            return incomingCount;
        }
        catch( NumberFormatException e ) {
            incomingCount = 0;
            return incomingCount;
        }
    }

    private int storeIncomingAndRead( int iIncoming ) {
        storeIntRecord( iIncoming, 5 );
        return readStoredIncoming();
    }

    /**
     * Parsed as a long because slot 6 holds a currentTimeMillis value. The 0 fallback makes an
     * empty slot count as long expired.
     */
    private long readStoredTime() {
        String timeText = decodeUtf8( loadRecordBytes( 6 ) );

        try {
            lastTimeMillis = Long.parseLong( timeText );
            return lastTimeMillis;
        }
        catch( NumberFormatException e ) {
            lastTimeMillis = 0;
            return lastTimeMillis;
        }
    }

    private long storeTimeAndRead( long time ) {
        storeStringRecord( Long.toString( time ), 6 );
        return readStoredTime();
    }

    /**
     * Reads slot 11 and also assigns the value to lastTimeMillis; unparsable text gives 0.
     * showPurchaseScreen compares the result with 8101.
     */
    private int readStoredCount() {
        String countText = decodeUtf8( loadRecordBytes( 11 ) );

        try {
            lastTimeMillis = Integer.parseInt( countText );
            return (int) lastTimeMillis;
        }
        catch( NumberFormatException e ) {
            lastTimeMillis = 0;
            return (int) lastTimeMillis;
        }
    }

    private int storeCountAndRead( int iCount ) {
        // Long.toString of an int gives the same digits as Integer.toString.
        storeStringRecord( Long.toString( iCount ), 11 );
        return readStoredCount();
    }

    private boolean storeSmsResultFlag( boolean bEnabled ) {
        // true is stored as 1001 and false as 1000.
        if( bEnabled ) {
            storeStringRecord( Integer.toString( 1001 ), 9 );
        }
        else {
            storeStringRecord( Integer.toString( 1000 ), 9 );
        }

        return readSmsResultFlag();
    }

    /**
     * Only the exact value 1000 reads as false. 1001, unparsable text and any other number read as
     * true, so a new store, where slot 9 holds "0", reads as true.
     */
    private boolean readSmsResultFlag() {
        int resultState = 0;
        String resultText = decodeUtf8( loadRecordBytes( 9 ) );

        try {
            resultState = Integer.parseInt( resultText );
        }
        catch( NumberFormatException e ) {
            resultState = 0;
        }

        return resultState != 1000;
    }

    /**
     * Slot 12 holds a comma-joined log of received message bodies.
     */
    private String readStoredText() {
        String storedText = decodeUtf8( loadRecordBytes( 12 ) );
        return storedText;
    }

    private String storeTextAndRead( String text ) {
        storeStringRecord( text, 12 );
        return readStoredText();
    }

    /**
     * A new store holds "0" in this slot, so the first message replaces it and later ones are
     * appended: "0", then "A", then "A,B". A body that contains commas cannot be told apart from
     * two bodies later.
     */
    private void appendMessageRecord( String smsMessage ) {
        String storedText = readStoredText();

        if( storedText.equals( "0" ) ) {
            storeTextAndRead( smsMessage );
        }
        else {
            storeTextAndRead( new StringBuffer().append( storedText ).append( "," ).append( smsMessage ).toString() );
        }
    }


    /**
     * Same as startPurchase, but first records the host screen; without one the show methods do
     * nothing.
     */
    public final boolean startWithDisplayable( MIDlet _midlet, Displayable display, PurchaseCallback listener ) {
        this.displayable = display;

        return startPurchase( _midlet, listener );
    }

    /**
     * Loads config and screens, prepares "PARECORD" when the config is valid, opens push
     * connections and parses limits, then returns loadConfig's result. It must run before any
     * other public method.
     */
    public final boolean startPurchase( MIDlet _midlet, PurchaseCallback listener ) {
        this.midlet = _midlet;
        this.display = Display.getDisplay( this.midlet );

        activated = loadConfig();

        midlet.getClass().getName();

        // Matches "true" in any case; any other text turns SMS off.
        if( configValues[24].toLowerCase().equals( "true" ) ) {
            smsEnabled = true;
        }
        else {
            smsEnabled = false;
        }

        try {
            // CR and LF are stripped because config lines split on "\n" can keep a trailing "\r".
            // If parsing fails, maxAmount keeps its previous value.
            maxAmount = Integer.parseInt( replaceAll( replaceAll( priceCode, "\r", "" ), "\n", "" ) );
        }
        catch( Exception ex ) {
        }

        if( activated ) {
            // Rebuilds the store when any slot is missing, which also resets the counters and the
            // activation token.
            ensureRecordStore();

            readStoredIncoming();

            readStoredAttempts();

            if( smsEnabled ) {
                // The flag goes into the static purchaseChecked and is then stored as false, so a
                // stored true lasts for one start only.
                purchaseChecked = readSmsResultFlag();
                storeSmsResultFlag( false );
            }
        }

        // Runs even when the config is invalid, so replies can still be received.
        registerPushConnections();

        parseLimits();

        return activated;
    }

    /**
     * True only if the store exists and each of the 13 slots reads back non-null and non-empty. A
     * failed read yields an empty array, so it counts as incomplete.
     */
    private boolean recordStoreComplete() {
        boolean nonEmptyRecord = true;

        if( !recordStoreExists( "PARECORD" ) ) return false;

        for( int i=0; i<recordIndexes.length; i++) {
            byte[] recordBytes = loadRecordBytes( i );

            if( recordBytes == null ) {
                nonEmptyRecord = false;
                break;
            }

            if( recordBytes.length <= 0 ) {
                nonEmptyRecord = false;
                break;
            }
        }

        return nonEmptyRecord;
    }

    private void ensureRecordStore() {
        boolean createNeeded = false;

        createNeeded = !recordStoreComplete();

        // An incomplete store is deleted and recreated instead of patched, so the new records get
        // IDs 1 to 13 in order, matching recordIndexes.
        if( createNeeded ) {
            if( recordStoreExists( "PARECORD" ) ) {
                deleteRecordStore( "PARECORD" );
                createRecordStore( "PARECORD" );
            }
            else {
                createRecordStore( "PARECORD" );
            }

            createNeeded = true;
        }

        if( createNeeded ) {
            // Starting values: slot 0 holds the encrypted text "0", so isActivated reads false;
            // slot 8 holds state 8001; every other slot holds "0".
            byte[][] recordValues = new byte[13][];
            int[] offsets = new int[recordValues.length];
            int[] lengths = new int[recordValues.length];
            for( int i=0; i<recordValues.length; i++ ) {
                if( i == 0 ) {
                    recordValues[i] = cipherDecryptBytes( deriveKeyBytes(), "0" );
                }
                else if( i == 8 ) {
                    recordValues[i] = encodeUtf8( "8001".toCharArray() );
                }
                else {
                    recordValues[i] = encodeUtf8( "0".toCharArray() );
                }

                offsets[i] = 0;
                lengths[i] = recordValues[i].length;
            }

            addRecords( "PARECORD", recordValues, offsets, lengths );
        }
    }

    /**
     * Takes the derived key, runs cipherDecryptBytes (cipher set up with true), applies the base64
     * variant, then turns each byte into one char. decryptBase64Text undoes these steps with the
     * same key, so both sides need the same device id, service code and price address config.
     */
    private String encryptBase64Text( String input ) {
        byte[] keyBytes = deriveKeyBytes();

        byte[] encryptedBytes = cipherDecryptBytes( keyBytes, input );

        byte[] encodedBytes = base64Encode( encryptedBytes );

        String encodedText = bytesToString( encodedBytes );

        return encodedText;
    }

    /**
     * Reverses encryptBase64Text. base64Decode returns null for empty input, so an empty string
     * throws NullPointerException inside cipherEncryptString.
     */
    private String decryptBase64Text( String encodedText ) {
        byte[] encodedBytes = stringToBytes( encodedText );

        byte[] decodedBytes = base64Decode( encodedBytes );

        String decryptedText = cipherEncryptString( deriveKeyBytes(), decodedBytes );

        return decryptedText;
    }

    /**
     * Pads with '_' up to the given length, e.g. ("ab", 5) gives "ab___"; stripUnderscores removes
     * the padding after decryption.
     */
    private String padToLength( String input, int length ) {
        String padding = "";

        if( input.length() > length ) {
            input.substring( 0, length );
        }
        else {
            for( int i=0; i<length - input.length(); i++ ) {
                padding = new StringBuffer().append( padding ).append( "_" ).toString();
            }
        }

        return new StringBuffer().append( input ).append( padding ).toString();
    }

    /**
     * Removes every '_', including any that belonged to the text itself.
     */
    private String stripUnderscores( String input ) {
        String output = replaceAll( input, "_", "" );

        return output;
    }

    private String currentPushKind() {
        String kind = null;
        switch( mode ) {
            case 100:
                kind = "PUSH";
                break;
            case 101:
                kind = defaultSmsAddress();
                break;
            default:
                kind = "PUSH";
                break;
        }

        return kind;
    }

    /**
     * Accepts only a code equal to buildActivationCode's result. On a match the body becomes
     * "<17-digit id>;;;0000". That body passes processSmsQueue's checks with an empty second
     * field, so the token is stored and 0 is added to amountPaid.
     */
    private boolean checkAndApplyCode( String input ) {
        boolean accepted = true;

        String expectedCode = buildActivationCode();

        if( expectedCode.equals( input ) ) {
            messageBody = new StringBuffer().append( "" ).append( lastSeventeenChars( imei ) ).append( ";;;0000" ).toString();

            processSmsQueue();
        }
        else {
            accepted = false;
        }

        return accepted;
    }

    // The expected code is the service code XOR the IMEI prefix XOR a date-derived block, base64 encoded.
    private String buildActivationCode() {
        byte[] imeiBytes = encodeUtf8( lastSeventeenChars( imei ).toCharArray() );
        byte[] serviceBytes = encodeUtf8( configValues[0].toCharArray() );
        byte[] servicePartBytes = new byte[serviceBytes.length];
        // Copies as many leading id bytes as the service code has, which is 8 after loadConfig's
        // length check.
        System.arraycopy( imeiBytes, 0, servicePartBytes, 0, serviceBytes.length );

        long time = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTime( new Date( time ) );

        // The three Calendar fields are added as ints before they are appended, so the text is
        // their sum followed by six zeros: a sum of 2039 gives "2039000000". MONTH counts from 0.
        // The expected code changes with the local date.
        String dateText = new StringBuffer().append( cal.get( Calendar.YEAR ) + cal.get( Calendar.MONTH ) + cal.get( Calendar.DAY_OF_MONTH ) ).append( "000000" ).toString();

        byte[] encoded = xorBytes( serviceBytes, servicePartBytes );

        byte[] timeBytes = dateText.getBytes();
        byte[] timePartBytes = new byte[encoded.length];

        // Uses only the first 8 characters of the date text, the length of the block it is XORed
        // with.
        System.arraycopy( timeBytes, 0, timePartBytes, 0, timePartBytes.length );

        encoded = xorBytes( encoded, timePartBytes );

        byte[] encodedBytes = base64Encode( encoded );

        String encodedText = decodeUtf8( encodedBytes );
        return encodedText;
    }

    private boolean processSmsQueue() {
        boolean matchedAmount = false;

        messageBody.length();
        // Each body is logged to slot 12 before it is checked, including bodies rejected below.
        appendMessageRecord( messageBody );

        String[] items = splitString( messageBody, ";" );
        // A reply counts only if it has exactly four ';'-separated fields and the first field
        // equals this device's 17-digit id, e.g. "12345678901234567;;;0020".
        if( items.length == 4 && lastSeventeenChars( imei ).trim().equals( items[0].trim() ) ) {
            try {
                // "react" sets the total to the full price. Otherwise field 3 is added to the
                // persisted total, so "...;;;0020" with 30 already paid gives 50.
                if( items[1].equals( "react" ) ) {
                    storeAmountPaidAndRead( maxAmount );
                }
                else {
                    readStoredAmountPaid();
                    amountPaid += Integer.parseInt( items[3].trim() );
                    storeAmountPaidAndRead( amountPaid );
                }

                // An empty second field stores the activation token and makes the method return
                // true; callers then show the success screen.
                if( items[1].equals( "" ) ) {
                    storeActivatedToken();
                    matchedAmount = true;
                }

                String items2 = new StringBuffer().append( "" ).append( amountPaid ).toString();

                callCount++;

                priceCode.trim().equals( items2.trim() );
            }
            catch( NumberFormatException e ) {
                // A non-numeric amount is printed and skipped, leaving the persisted total
                // unchanged.
                e.printStackTrace();
            }
            catch( NullPointerException ne ) {
                ne.printStackTrace();
            }
        }

        // Runs for every body, valid or not, using the in-memory amountPaid.
        if( amountPaid >= maxAmount && reenterable ) {
            storeAttemptsAndRead( 8004 );

            if( reenterable )
                showRetryScreen();
        }

        return matchedAmount;
    }

    private void runPurchaseStep() {
        // Runs on a worker thread started by commandAction through run(). State 8001 starts a
        // round, 8002 continues one, and other states go straight to sending.
        switch( readStoredAttempts() ) {
            case 8001: {
                // Moves to 8002 and sets slot 11 to 8101, so the next showPurchaseScreen takes the
                // wait or confirm path instead of the prompt.
                storeAttemptsAndRead( 8002 );
                pending = true;

                storeCountAndRead( 8101 );

                readStoredAmountPaid();
                // Splits the price into steps of 20: price 50 with 0 paid gives 50 / 20 = 2 with
                // remainder 50 - 40 = 10, so the index becomes 3.
                paymentIndex = ( maxAmount - amountPaid ) / 20;

                int mod = maxAmount - ( paymentIndex * 20 );
                if( mod > 0 ) {
                    paymentIndex++;
                }

                storeIndexAndRead( paymentIndex );
                remainingAmount = maxAmount;
                break;
            }
            case 8002: {
                // Already paid in full: sets state 8004 and stops the retry timer instead of
                // sending again.
                if( amountPaid >= maxAmount && amountPaid > 0 ) {
                    storeAttemptsAndRead( 8004 );
                    timer.cancel();
                    return;
                }

                readStoredAmountPaid();
                remainingAmount = maxAmount - amountPaid;

                // Example: price 50 with 20 paid gives remaining 30 and index 1; the remainder 20
                // - 20 = 0 leaves it at 1.
                paymentIndex = remainingAmount / 20;
                storeIndexAndRead( paymentIndex );

                int mod = amountPaid - ( paymentIndex * 20 );
                if( mod > 0 ) {
                    paymentIndex++;
                }

                storeIndexAndRead( paymentIndex );
                break;
            }

            default: {
            }
        }

        // Goes back to the host screen before the blocking network work starts.
        display.setCurrent( displayable );

        String pushKind = currentPushKind();

        // "NOPUSH" puts the state back to 8001 and ends the step without sending.
        if( pushKind.equals( "NOPUSH" ) ) {
            storeAttemptsAndRead( 8001 );
            pending = false;
            return;
        }

        String[] smsPayloads = buildSmsPayloads( pushKind );

        switch( mode ) {
            case 100: {
                // HTTP path: the payload goes out in the URL query and the reply is read at once,
                // line by line.
                publishInboundConnection( smsPayloads );

                String responseText = bytesToString( readHttpResponse() );
                String[] responseLines = splitString( responseText, "\n" );
                for( int i=0; i<responseLines.length; i++) {
                    // Only lines with an <AKEY> tag are used. The tags are removed and the rest is
                    // decrypted; if decryption throws, the raw line is parsed instead.
                    if( responseLines[i].indexOf( "<AKEY>" ) != -1 ) {
                        String line = replaceAll( replaceAll( responseLines[i], "<AKEY>", "" ), "</AKEY>", "" );

                        try {
                            messageBody = decryptBase64Text( line );
                            messageBody = stripUnderscores( messageBody );
                        }
                        catch( Exception ex ) {
                            messageBody = line;
                        }

                        if( processSmsQueue() ) {
                            showSuccessScreen();
                        }
                    }
                }
                break;
            }

            case 101: {
                // SMS path: any failure returns the state to 8001 and shows the error screen.
                // Replies arrive later through notifyIncomingMessage.
                String smsResult = sendSmsParts( smsPayloads, smsAddress );

                if( !smsResult.equals( "smsok" ) ) {
                    storeAttemptsAndRead( 8001 );
                    pending = false;

                    showFailureScreen();
                    return;
                }

                storeAttemptsAndRead( 8002 );
                readStoredTime();
                // Once timeoutMillis have passed since the stored time, the sent counter is zeroed
                // and the window restarts at the current time.
                if( System.currentTimeMillis() > lastTimeMillis + timeoutMillis ) {
                    sentCount = 0;
                    storePaymentCountAndRead( sentCount );

                    lastTimeMillis = System.currentTimeMillis();
                    storeTimeAndRead( lastTimeMillis );
                }
                break;
            }

            default: {
            }
        }

        // Every path that gets this far arms the retry timer.
        finished = true;

        if( finished ) {
            startTimer();
        }
    }

    public final boolean isActivated() {
        String storedToken = null;

        // Decrypts slot 0 with the current derived key and compares the result with activatedText.
        // A missing store, an empty slot or a cipher exception gives false. The key depends on the
        // device id and the config, so changing either makes a stored token read as not activated.
        if( !recordStoreExists( "PARECORD" ) ) return false;

        byte[] activationBytes = loadRecordBytes( 0 );

        if( activationBytes.length > 0 ) {
            try {
                storedToken = cipherEncryptString( deriveKeyBytes(), activationBytes );
            }
            catch( Exception e ) {
                e.printStackTrace();
                return false;
            }
        }
        else {
            storedToken = null;
        }

        return activatedText.equals( storedToken );
    }

    private void storeActivatedToken() {
        // Encrypts activatedText with the derived key into slot 0; isActivated reverses this.
        saveRecordBytes( cipherDecryptBytes( deriveKeyBytes(), activatedText ), 0 );
    }

    private void storeStringRecord( String value, int index ) {
        // Stores the value UTF-8 encoded, in the same form decodeUtf8 reads back.
        byte[] valueBytes = encodeUtf8( value.toCharArray() );
        saveRecordBytes( valueBytes, index );
    }

    private void storeIntRecord( int value, int index ) {
        // Decimal text, e.g. 8002 is stored as "8002".
        String valueString = new StringBuffer().append(value).append("").toString();
        storeStringRecord( valueString, index );
    }

    private byte[] loadRecordBytes( int index ) {
        byte[] nullBytes = new byte[0];

        // Maps the slot to its record ID. Returns an empty array when the read fails; otherwise
        // the record bytes, which RMS returns as null for a record with no data.
        byte[][] resultBytes = loadRecords( "PARECORD", new int[] { recordIndexes[index] } );

        if( resultBytes.length == 0 ) return nullBytes;

        return resultBytes[0];
    }

    private void saveRecordBytes( byte[] _bytes, int index ) {
        RecordStore recordStore = null;

        try {
            // Opens without creating the store, so a write to a missing store or record ID prints
            // the exception and the value is lost. The store is closed in every case.
            recordStore = RecordStore.openRecordStore( "PARECORD", false );
            recordStore.setRecord( recordIndexes[index], _bytes, 0, _bytes.length );
        }
        catch( RecordStoreFullException rsfe ) {
            rsfe.printStackTrace();
        }
        catch( RecordStoreNotFoundException rsnfe ) {
            rsnfe.printStackTrace();
        }
        catch( RecordStoreException rse ) {
            rse.printStackTrace();
        }
        finally {
            if( recordStore != null ) {
                try {
                    recordStore.closeRecordStore();
                }
                catch( RecordStoreNotOpenException ex ) {
                    logMessage( "paRecordSave():Exception" );
                }
                catch( RecordStoreException ex ) {
                    logMessage( "paRecordSave():Exception" );
                }
            }
        }
    }

    private byte[][] loadRecords( String _name, int[] indexes ) {
        byte[][] returnBytes = new byte[indexes.length][];

        if( indexes.length == 0 ) {
            return new byte[0][0];
        }

        RecordStore recordStore = null;

        try {
            // If opening fails, recordStore stays null and the first getRecord throws. The catch
            // below then returns an empty array, as it does for any other read error, so callers
            // get either every record or none.
            recordStore = RecordStore.openRecordStore( _name, false );
        }
        catch( RecordStoreFullException rsfe ) {
            rsfe.printStackTrace();
        }
        catch( RecordStoreNotFoundException rsnfe ) {
            rsnfe.printStackTrace();
        }
        catch( RecordStoreException rse ) {
            rse.printStackTrace();
        }

        try {
            for( int i=0; i<indexes.length; i++ ) {
                returnBytes[i] = recordStore.getRecord( indexes[i] );
            }
            recordStore.closeRecordStore();

            return returnBytes;
        }
        catch( Exception ex ) {
            returnBytes = new byte[0][0];
        }

        return returnBytes;
    }

    private boolean recordStoreExists( String recordStore ) {
        RecordStore store = null;

        try {
            // Probes by opening without creating; any exception counts as absent.
            store = RecordStore.openRecordStore( recordStore, false );
            store.closeRecordStore();
            return true;
        }
        catch( Exception ex ) {
            if( store != null ) {
                try {
                    store.closeRecordStore();
                }
                catch( Exception ex2 ) {
                }
            }
        }

        return false;
    }

    private void createRecordStore( String name ) {
        try {
            // Errors are ignored; callers find out through later reads.
            RecordStore store = RecordStore.openRecordStore( name, true );
            store.closeRecordStore();
        }
        catch( Exception ex ) {
        }
    }

    private void deleteRecordStore( String name ) {
        try {
            // Errors are ignored, including those for a store that is still open.
            RecordStore.deleteRecordStore( name );
        }
        catch( Exception ex ) {
        }
    }

    private void addRecords( String name, byte[][] value, int[] offset, int[] length ) {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore( name, false );

            // Records are added in array order, so the first one gets the lowest ID. A failure
            // partway through leaves only the earlier records.
            for( int i=0; i<value.length; i++ ) {
                store.addRecord( value[i], offset[i], length[i] );
            }

            store.closeRecordStore();
        }
        catch( Exception ex ) {
            if( store != null ) {
                try {
                    store.closeRecordStore();
                }
                catch( Exception ex2 ) {
                }
            }
        }
    }


    private boolean loadConfig() {
        boolean loaded = true;

        // Returns true only if reading the config and screens succeeds and every check below
        // passes. Any failure returns false and keeps the fields already set.
        try {
            readConfigFile();
            serviceCode = configValues[0];
            priceCode = configValues[1];
            cryptKey = configValues[2];
            imei = detectImei();
            smsAddress = new StringBuffer().append("sms://").append(configValues[3]).toString();
            hotline = configValues[19];
        }
        catch( Exception ex ) {
            loaded = false;
            return loaded;
        }

        try {
            // configValues[23] is in milliseconds; text that is not a number falls back to five
            // minutes.
            timeoutMillis = Integer.parseInt( configValues[23] );
        }
        catch( Exception ex ) {
            timeoutMillis = 5 * 60 * 1000;
        }

        int length = serviceCode.length();
        // The service code must be exactly 8 characters, the length buildActivationCode and
        // deriveKeyBytes depend on.
        if( length != 8 ) {
            loaded = false;
            return loaded;
        }

        length = priceCode.length();
        if( length > 4 ) {
            loaded = false;
            return loaded;
        }

        // "0000" is skipped because removing all '0' characters would leave "" and fail to parse.
        // Otherwise "0050" becomes "5" and passes, while "-10" becomes "-1" and fails.
        if( !priceCode.equals( "0000" ) ) {
            try {
                int pc = Integer.parseInt( replaceAll( replaceAll( replaceAll( priceCode, "\r", "" ), "\n", "" ), "0", "" ) );
                if( pc < 0 ) {
                    loaded = false;
                    return loaded;
                }
            }
            catch( Exception ex ) {
                loaded = false;
                return loaded;
            }
        }

        try {
            // The key must base64-decode and bit-reverse without an exception; the result is
            // thrown away.
            byte[] test = reverseBitsBytes( base64Decode( encodeUtf8( cryptKey.toCharArray() ) ) );
            new String( test );
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            loaded = false;
            return loaded;
        }

        try {
            // The id must give 17 characters after dashes are removed, and they must parse as a
            // long. An empty id throws in lastSeventeenChars and fails here.
            Long.parseLong( lastSeventeenChars( imei ) );
            return true;
        }
        catch( Exception e ) {
            loaded = false;
            return loaded;
        }
    }


    private String[] buildSmsPayloads( String smsAddress ) {
        // Builds one payload from the price, the device id, the encrypted data and the card
        // options. It returns a one-element array, and that element is null when mode is neither
        // 100 nor 101.
        String[] payloads = null;
        String smsPayload = null;

        if( smsAddress == "" ) {
            smsAddress = new StringBuffer().append("sms://:").append(configValues[4]).toString();
        }

        payloads = new String[1];
        String iDevice = null;
        String cipherKey = null;
        String serviceCode = null;
        String imei = null;
        String digit = null;
        String locale = null;
        String platform = null;
        String encryptedData = null;

        // The price is left-padded with zeros to 4 digits: 50 becomes "0050". Prices above 9999
        // keep all their digits.
        digit = new StringBuffer().append("").append(maxAmount).toString();
        for( int i=digit.length(); i<4; i++) {
            digit = new StringBuffer().append("0").append(digit).toString();
        }

        // Format "2.1" adds a space after the short code padded to 6 characters.
        if( configValues[21].equals( "2.1" ) ) {
            serviceCode = new StringBuffer().append( padToLength( configValues[6], 6 ) ).append(" ").toString();
        }
        else {
            serviceCode = padToLength( configValues[6], 6 );
        }

        cipherKey = this.cryptKey;
        iDevice = this.cryptKey;

        imei = lastSeventeenChars( replaceAll( this.imei, "IMEI ", "" ) );
        // The 17-character id is lengthened to 20. The last three digits of the clock become the
        // key for scrambleDigits and are appended: a clock ending in 482 scrambles with key 482
        // and ends the id with "482".
        if( imei.length() < 20 ) {
            int lengthOffset = 20 - imei.length();

            String timeText = new StringBuffer().append(System.currentTimeMillis()).append("").toString();
            String offsetText = timeText.substring( timeText.length() - lengthOffset, timeText.length() );

            String sdate = scrambleDigits( imei, Integer.parseInt( offsetText ) );
            imei = new StringBuffer().append(sdate).append(offsetText).toString();
        }

        locale = System.getProperty("microedition.locale");
        platform = replaceAll( System.getProperty( "microedition.platform" ), "SonyEricsson", "SE" );

        // The data holds the crypt key, the address passed in and the hash of the product name. It
        // is padded to 47 characters for format "2.0" and to 31 otherwise before encryption.
        String dataString = new StringBuffer().append(iDevice).append(";").append(smsAddress).append(";").append(configValues[8].hashCode()).toString();

        if( configValues[21].equals( "2.0" ) ) {
            dataString = padToLength( dataString, 47 );
        }
        else if( configValues[21].equals( "2.1" ) ) {
            dataString = padToLength( dataString, 31 );
        }
        else {
            dataString = padToLength( dataString, 31 );
        }

        encryptedData = encryptBase64Text( dataString );

        String ptCNo = SmsPurchase.imeiInput;
        // A card number is used only if it is exactly 15 characters long; otherwise 15 zeros are
        // sent.
        if( ptCNo.trim().equals("") || ptCNo.length() != 15 ) {
            ptCNo = "000000000000000";
        }

        String flag;
        if( !SmsPurchase.flagChoice.trim().equals( "" ) && SmsPurchase.flagChoice.length() == 1 ) {
            flag = SmsPurchase.flagChoice;
        }
        else {
            flag = "X";
        }

        // Mechanism field: key;locale;platform;paymentIndex, padded to 32 characters.
        String mechData = padToLength( new StringBuffer().append(cipherKey).append(";").append(locale).append(";").append(platform).append(";").append(paymentIndex).toString(), 32 );

        switch ( mode ) {
            case 100: {
                if( configValues[21].equals( "2.0" ) ) {
                    // HTTP form: named query parameters joined by '&'; formats other than "2.0"
                    // add the card number and the flag.
                    smsPayload = new StringBuffer().append("PNUM=98765432&AID=").append(imei).append("&FEE=").append(digit).append("&TIME=").append(System.currentTimeMillis()).append("&AREQ=").append(encryptedData).append("&MI=").append(mechData).toString();
                }
                else if( configValues[21].equals( "2.1" ) ) {
                    smsPayload = new StringBuffer().append("PNUM=98765432&AID=").append(imei).append("&FEE=").append(digit).append("&TIME=").append(System.currentTimeMillis()).append("&AREQ=").append(encryptedData).append("&MI=").append(mechData).append("&PTCNO=").append(ptCNo).append("&FLAG=").append(flag).toString();
                }
                else {
                    smsPayload = new StringBuffer().append("PNUM=98765432&AID=").append(imei).append("&FEE=").append(digit).append("&TIME=").append(System.currentTimeMillis()).append("&AREQ=").append(encryptedData).append("&MI=").append(mechData).append("&PTCNO=").append(ptCNo).append("&FLAG=").append(flag).toString();
                }

                payloads[0] = smsPayload;
                break;
            }

            case 101: {
                if( configValues[21].equals( "2.0" ) ) {
                    // SMS form: fields run together with no separators. They are the short code (6
                    // characters, 7 for "2.1"), the 20-character id, the 4-digit price, the
                    // 8-character service code, the encrypted data and the mechanism text. Formats
                    // other than "2.0" then add the 15-character card number and the 1-character
                    // flag.
                    smsPayload = new StringBuffer().append(serviceCode).append(imei).append(digit).append( this.serviceCode ).append( encryptedData ).append( mechData ).toString();
                }
                else if( configValues[21].equals( "2.1" ) ) {
                    String info = new StringBuffer().append(ptCNo).append(flag).toString();
                    smsPayload = new StringBuffer().append(serviceCode).append(imei).append(digit).append( this.serviceCode ).append( encryptedData ).append( mechData ).append( info ).toString();
                }
                else {
                    String info = new StringBuffer().append(ptCNo).append(flag).toString();
                    smsPayload = new StringBuffer().append(serviceCode).append(imei).append(digit).append( this.serviceCode ).append( encryptedData ).append( mechData ).append( info ).toString();
                }

                payloads[0] = smsPayload;
                break;
            }

            default: {
            }
        }

        return payloads;
    }

    private String pickPriceAddress() {
        // The last digit of the id chooses one of configValues[9] to [18]: an id ending in 7
        // selects configValues[16]. All ten lines must be present.
        String imei = lastSeventeenChars( this.imei );

        long digit = Long.parseLong( imei );
        int selectedIndex = (int) ( digit % 10 );

        String priceSmsAddress;

        if( selectedIndex >= 0 && selectedIndex < 10 ) {
            priceSmsAddress = configValues[9 + selectedIndex];
        } else {
            priceSmsAddress = configValues[9];
        }

        return priceSmsAddress;
    }

    private void readConfigFile() throws IOException {
        String textContent = null;

        // Screens are loaded here as well, so a missing screen resource also makes loadConfig
        // fail.
        textContent = decodeUtf8( readResourceBytes( "/config" ) );
        splitString( textContent, "\n" );
        configValues = splitString( textContent, "\n" );

        loadScreens();
    }

    private void loadScreens() throws IOException {
        String screenContent = null;
        byte[] resourceBytes = null;

        // Tries a resource named after the lowercased locale, such as "/en-us", and falls back to
        // the name in configValues[5]; every fallback branch requests the same resource.
        String locale = System.getProperty( "microedition.locale" );
        locale = locale.toLowerCase();

        try {
            resourceBytes = readResourceBytes( "/" + locale );
        }
        catch( Exception e ) {
            if( locale.indexOf( "zh" ) >= 0 ) {
                try {
                    resourceBytes = readResourceBytes( "/" + configValues[5] );
                }
                catch( Exception ex ) {
                    resourceBytes = readResourceBytes( "/" + configValues[5] );
                }
            }
            else if( locale.indexOf( "en" ) >= 0 ) {
                try {
                    resourceBytes = readResourceBytes( "/" + configValues[5] );
                }
                catch( Exception ex ) {
                    resourceBytes = readResourceBytes( "/" + configValues[5] );
                }
            }
            else {
                try {
                    resourceBytes = readResourceBytes( "/" + configValues[5] );
                }
                catch( Exception ex ) {
                }
            }
        }

        // If no resource could be read, resourceBytes is still null and decodeUtf8 returns "", so
        // the indexing below throws.
        screenContent = decodeUtf8( resourceBytes );

        // Blocks are separated by "\n\n", so a file with "\r\n" line endings does not split into
        // blocks.
        String[] screens = splitString( screenContent, "\n\n" );
        String[][] scrValues = new String[screens.length][];
        for( int i=0; i<screens.length; i++) {
            scrValues[i] = splitString( screens[i], "\n" );
        }

        configTable = scrValues;

        firstCommandLabel = configTable[0][0];
        secondCommandLabel = configTable[0][1];
        fourthCommandLabel = configTable[0][2];
        fifthCommandLabel = configTable[0][3];
        sixthCommandLabel = configTable[0][4];
        thirdCommandLabel = configTable[0][5];
        seventhCommandLabel = configTable[0][6];
        eighthCommandLabel = configTable[0][7];
        ninthCommandLabel = configTable[0][8];

        mainListScreen = configTable[1];

        confirmScreen = configTable[2];
        infoScreen = configTable[3];
        imeiScreen = configTable[4];
        aboutScreen = configTable[5];
        failureScreen = configTable[6];
        noticeScreen = configTable[7];
        helpScreen = configTable[8];
        errorScreen = configTable[9];
        activationScreen = configTable[10];
        waitScreen = configTable[11];
        processingScreen = configTable[12];
        promptScreen = configTable[13];
        purchaseScreen = configTable[14];
        successScreen = configTable[15];
        resultScreen = configTable[16];
        retryPromptScreen = configTable[17];
        timeoutScreen = configTable[18];
        codeInputScreen = configTable[19];
        smsListScreen = configTable[20];
        exitScreen = configTable[21];
        tickerScreen = configTable[22];
        pointCardScreen = configTable[23];
        simpleScreen = configTable[24];

        // okCommand carries the second label and backCommand the first, so commandAction's
        // firstCommandLabel branches run when backCommand is pressed.
        okCommand = new Command( secondCommandLabel, Command.ITEM, 2 );
        new Command( thirdCommandLabel, Command.ITEM, 6 );
        backCommand = new Command( firstCommandLabel, Command.OK, 1 );
        new Command( fourthCommandLabel, Command.ITEM, 5 );
        new Command( fifthCommandLabel, Command.OK, 4 );
        closeCommand = new Command( sixthCommandLabel, Command.ITEM, 3 );
        pointCardCommand = new Command( seventhCommandLabel, Command.OK, 7 );
        retryCommand = new Command( eighthCommandLabel, Command.ITEM, 5 );
        exitCommand = new Command( ninthCommandLabel, Command.OK, 1 );
    }

    private String detectImei() {
        String property = null;
        String imei = "";

        // The property name is chosen by the handset family in configValues[22]. For some families
        // a second name is tried when the first gives null or "". A null result becomes a fixed
        // 17-digit value, while families without a property keep "".
        if( configValues[22].trim().equals( "SE" ) ) {
            property = "com.sonyericsson.imei";
            imei = System.getProperty( property );
        }
        else if( configValues[22].trim().equals( "NOKIAS40" ) ) {
            property = "phone.imei";
            imei = System.getProperty( property );
            if( imei == null || imei.equals( "" ) ) {
                property = "com.nokia.IMEI";
                imei = System.getProperty( property );
            }
        }
        else if( configValues[22].trim().equals( "NOKIAS60" ) ) {
            property = "com.nokia.mid.imei";
            imei = System.getProperty( property );
            if( imei == null || imei.equals( "" ) ) {
                property = "com.nokia.IMEI";
                imei = System.getProperty( property );
            }
        }
        else if( configValues[22].trim().equals( "SAMSUNG" ) ) {
            property = "com.samsung.imei";
            imei = System.getProperty( property );
        }
        else if( configValues[22].trim().equals( "MOTOROLA" ) ) {
            property = "IMEI";
            imei = System.getProperty( property );
            if( imei == null || imei.equals( "" ) ) {
                property = "com.motorola.IMEI";
                imei = System.getProperty( property );
            }
        }
        else if( configValues[22].trim().equals( "SIEMENS" ) ) {
            property = "com.siemens.imei";
            imei = System.getProperty( property );
        }
        else if( configValues[22].trim().equals( "SHARP" ) ) {
        }
        else if( configValues[22].trim().equals( "TOSHIBA" ) ) {
        }

        if( imei == null ) {
            imei = "98765432109876543";
        }

        return imei;
    }

    private byte[] readResourceBytes( String _name ) throws IOException {
        byte[] bytes = null;
        // Each call resets the shared buffer. A missing resource gives a null stream, and the
        // NullPointerException from read reaches callers, which catch Exception.
        InputStream input = new Object().getClass().getResourceAsStream( _name );
        int i;

        resourceBuffer.reset();

        for( i=0; (i=input.read()) != -1; ) {
            resourceBuffer.write( i );
        }

        input.close();

        bytes = resourceBuffer.toByteArray();
        return bytes;
    }

    private String decodeUtf8( byte[] bytes ) {
        int i;
        char c2;
        char c3;
        char c4;
        char c5;
        char c6;
        StringBuffer string = null;

        // Null input gives "". A lead byte without enough continuation bytes, or a stray
        // continuation byte, adds '?' and moves on by one byte. Example: 0xC3 0xA9 gives (0x03 <<
        // 6) | 0x29 = 0xE9.
        if( bytes == null ) return "";

        string = new StringBuffer( bytes.length );
        for( i=0; i<bytes.length; i++ ) {
            if( ( bytes[i] & 0x80) == 0x00 ) {
                c2 = (char) bytes[i];
                string.append( (char) c2 );
            }
            else if( ( bytes[i] & 0xE0 ) == 0xC0 ) {
                if( bytes.length > ( i+1 ) && ( bytes[i+1] & 0xC0 ) == 0x80 ) {
                    c3 = (char) bytes[i];
                    c3 = (char) ( ( c3 & 0x001F ) << 6 );
                    c4 = (char) bytes[i+1];
                    c4 = (char) ( c4 & 0x003F );
                    c5 = (char) ( c3 | c4 );
                    string.append( (char) c5 );
                    i = i + 1;
                }
                else {
                    string.append( "?" );
                }
            }
            else if( ( bytes[i] & 0xF0 ) == 0xE0 ) {
                if( bytes.length > ( i+2 ) && ( bytes[i+1] & 0xC0 ) == 0x80 && ( bytes[i+2] & 0xC0 ) == 0x80 ) {
                    c3 = (char) bytes[i];
                    c3 = (char) ( ( c3 & 0x000F ) << 12 );
                    c4 = (char) bytes[i+1];
                    c4 = (char) ( ( c4 & 0x003F ) << 6 );
                    c5 = (char) bytes[i+2];
                    c5 = (char) ( c5 & 0x003F );
                    c6 = (char) ( c3 | c4 | c5 );
                    string.append( (char) c6 );
                    i = i + 2;
                }
                else {
                    string.append( "?" );
                }
            }
            else if( ( bytes[i] & 0xF8 ) == 0xF0 ) {
                if( bytes.length > ( i+3 ) && ( bytes[i+1] & 0xC0 ) == 0x80 && ( bytes[i+2] & 0xC0 ) == 0x80 && ( bytes[i+3] & 0xC0 ) == 0x80 ) {
                    c3 = (char) bytes[i];
                    c3 = (char) ( ( c3 & 0x0007 ) << 18 );
                    c4 = (char) bytes[i+1];
                    c4 = (char) ( ( c4 & 0x003F ) << 12 );
                    c5 = (char) bytes[i+2];
                    c5 = (char) ( ( c5 & 0x003F ) << 6 );
                    c6 = (char) bytes[i+3];
                    c6 = (char) ( c6 & 0x003F );
                    c6 = (char) ( c3 | c4 | c5 | c6 );
                    string.append( (char) c6 );
                    i = i + 3;
                }
                else {
                    string.append( "?" );
                }
            }
            else if( ( bytes[i] & 0xFC ) == 0xF8 ) {
                if( bytes.length > ( i+4 ) && ( bytes[i+1] & 0xC0 ) == 0x80 && ( bytes[i+2] & 0xC0 ) == 0x80 && ( bytes[i+3] & 0xC0 ) == 0x80 && ( bytes[i+4] & 0xC0 ) == 0x80 ) {
                    c3 = (char) bytes[i];
                    c3 = (char) ( ( c3 & 0x0003 ) << 24 );
                    c4 = (char) bytes[i+1];
                    c4 = (char) ( ( c4 & 0x003F ) << 18 );
                    c5 = (char) bytes[i+2];
                    c5 = (char) ( ( c5 & 0x003F ) << 12 );
                    c6 = (char) bytes[i+3];
                    c6 = (char) ( ( c6 & 0x003F ) << 6 );
                    c6 = (char) ( c6 | ( bytes[i+4] & 0x003F ) );
                    c6 = (char) ( c3 | c4 | c5 | c6 );
                    string.append( (char) c6 );
                    i = i + 4;
                }
                else {
                    string.append( "?" );
                }
            }
            else if( ( bytes[i] & 0xFE ) == 0xFC ) {
                if( bytes.length > ( i+5 ) && ( bytes[i+1] & 0xC0 ) == 0x80 && ( bytes[i+2] & 0xC0 ) == 0x80 && ( bytes[i+3] & 0xC0 ) == 0x80 && ( bytes[i+4] & 0xC0 ) == 0x80 && ( bytes[i+5] & 0xC0 ) == 0x80 ) {
                    c3 = (char) bytes[i];
                    c3 = (char) ( ( c3 & 0x0003 ) << 30 );
                    c4 = (char) bytes[i+1];
                    c4 = (char) ( ( c4 & 0x003F ) << 24 );
                    c5 = (char) bytes[i+2];
                    c5 = (char) ( ( c5 & 0x003F ) << 18 );
                    c6 = (char) bytes[i+3];
                    c6 = (char) ( ( c6 & 0x003F ) << 12 );
                    c6 = (char) ( c6 | ( ( bytes[i+4] & 0x003F ) << 6 ) );
                    c6 = (char) ( c6 | ( bytes[i+5] & 0x003F ) );
                    c6 = (char) ( c3 | c4 | c5 | c6 );
                    string.append( (char) c6 );
                    i = i + 5;
                }
                else {
                    string.append( "?" );
                }
            }
            else {
                string.append( "?" );
            }
        }

        return string.toString();
    }

    private byte[] encodeUtf8( char[] chars ) {
        byte[] result = null;
        byte[] tmp = null;
        int i;
        int j;

        // Null gives null. tmp allows 6 bytes per char and the result is cut to the bytes actually
        // written: 'é' (0xE9) becomes 0xC3 0xA9.
        if( chars == null ) return null;

        tmp = new byte[chars.length*6];
        for( i=0, j=0; i<chars.length; i++ ) {
            if( ( chars[i] >> 7 ) == 0x00 ) {
                tmp[j] = (byte) ( chars[i] & 0x7F );
                j++;
            }
            else if( ( chars[i] >> 11 ) == 0x00 ) {
                tmp[j] = (byte) ( 0xC0 | ( chars[i] >> 6 & 0x1F ) );
                tmp[j+1] = (byte) ( 0x80 | ( chars[i] & 0x3F ) );
                j = j + 2;
            }
            else if( ( chars[i] >> 16 ) == 0x00 ) {
                tmp[j] = (byte) ( 0xE0 | ( chars[i] >> 12 & 0xF ) );
                tmp[j+1] = (byte) ( 0x80 | ( chars[i] >> 6 & 0x3F ) );
                tmp[j+2] = (byte) ( 0x80 | ( chars[i] & 0x3F ) );
                j = j + 3;
            }
            else if( ( chars[i] >> 21 ) == 0x00 ) {
                tmp[j] = (byte) ( 0xF0 | ( chars[i] >> 18 & 0x7 ) );
                tmp[j+1] = (byte) ( 0x80 | ( chars[i] >> 12 & 0x3F ) );
                tmp[j+2] = (byte) ( 0x80 | ( chars[i] >> 6 & 0x3F ) );
                tmp[j+3] = (byte) ( 0x80 | ( chars[i] & 0x3F ) );
                j = j + 4;
            }
            else if( ( chars[i] >> 26 ) == 0x00 ) {
                tmp[j] = (byte) ( 0xF8 | ( chars[i] >> 24 & 0x3 ) );
                tmp[j+1] = (byte) ( 0x80 | ( chars[i] >> 18 & 0x3F ) );
                tmp[j+2] = (byte) ( 0x80 | ( chars[i] >> 12 & 0x3F ) );
                tmp[j+3] = (byte) ( 0x80 | ( chars[i] >> 6 & 0x3F ) );
                tmp[j+4] = (byte) ( 0x80 | ( chars[i] & 0x3F ) );
                j = j + 5;
            }
            else if( ( chars[i] >> 31 ) == 0x00 ) {
                tmp[j] = (byte) ( 0xFC | ( chars[i] >> 30 & 0x1 ) );
                tmp[j+1] = (byte) ( 0x80 | ( chars[i] >> 24 & 0x3F ) );
                tmp[j+2] = (byte) ( 0x80 | ( chars[i] >> 18 & 0x3F ) );
                tmp[j+3] = (byte) ( 0x80 | ( chars[i] >> 12 & 0x3F ) );
                tmp[j+4] = (byte) ( 0x80 | ( chars[i] >> 6 & 0x3F ) );
                tmp[j+5] = (byte) ( 0x80 | ( chars[i] & 0x3F ) );
                j = j + 6;
            }
        }

        result = new byte[j];
        System.arraycopy( tmp, 0, result, 0, j );

        return result;
    }

    private String[] splitString( String input, String delimiter ) {
        // Always returns at least one element and keeps empty fields: "a;;b" gives ["a", "", "b"],
        // "a;" gives ["a", ""], and text without the delimiter gives [text].
        Vector segments = new Vector();
        String[] result = null;

        int cursor = 0;
        int prev = 0;
        while( cursor > -1 ) {
            cursor = input.indexOf( delimiter, prev );

            if( cursor >= prev ) {
                segments.addElement( input.substring( prev, cursor ) );
                prev = cursor + delimiter.length();
            }
        }

        segments.addElement( input.substring( prev, input.length() ) );

        result = new String[segments.size()];
        for( int i=0; i<result.length; i++) {
            result[i] = (String) segments.elementAt(i) ;
        }

        return result;
    }

    // Base64 variant with '.' and '/' as the last two digits and '*' as padding.
    private static byte[] base64Encode( byte[] bytes ) {
        InputStream input = null;
        OutputStream output = null;
        byte[] result = null;

        // Null or empty input gives null, not an empty array.
        if( bytes == null || bytes.length == 0 ) return null;

        try {
            input = new ByteArrayInputStream( bytes );
            int inputLength = bytes.length;

            // Rounds the length up to whole groups of 3 and then multiplies by 4/3, so 5 bytes
            // round to 6 and give 8 chars. This only sizes the buffer.
            if( ( inputLength % 3 ) != 0 ) {
                inputLength += 3 - ( inputLength % 3 );
            }
            inputLength = inputLength * 4 / 3;

            output = new ByteArrayOutputStream( inputLength );

            int buffer[] = new int[3];
            boolean quit = false;
            // Each 3 bytes become 4 digits, and a short final group is filled with '*': "Ma" (0x4D
            // 0x61) gives digits 19, 22, 4, which is "TWE*".
            while( !quit && ( buffer[0] = input.read() ) != -1 ) {
                buffer[1] = input.read();
                buffer[2] = input.read();

                output.write( base64Alphabet[ buffer[0] >> 2 ] );

                if( buffer[1] != -1 ) {
                    output.write( base64Alphabet[ ( ( buffer[0] << 4 ) & 0x30 ) | ( buffer[1] >> 4 ) ] );

                    if( buffer[2] != -1 ) {
                        output.write( base64Alphabet[ ( ( buffer[1] << 2 ) & 0x3C ) | ( buffer[2] >> 6 ) ] );
                        output.write( base64Alphabet[ buffer[2] & 0x3F ] );
                    }
                    else {
                        output.write( base64Alphabet[ ( buffer[1] << 2 ) & 0x3C ] );
                        output.write( (byte) '*' );
                        quit = true;
                    }
                }
                else {
                    output.write( base64Alphabet[ ( buffer[0] << 4 ) & 0x30 ] );
                    output.write( (byte) '*' );
                    output.write( (byte) '*' );
                    quit = true;
                }
            }

            output.flush();
            result = ( (ByteArrayOutputStream) output ).toByteArray();

            input.close();
            output.close();
        }
        catch( Exception ex ) {
        }

        return result;
    }

    private static byte[] base64Decode( byte[] bytes ) {
        int[] buffer = null;

        // Unknown characters, whitespace and padding are all skipped, so padded text or text split
        // across lines decodes the same way.
        if( base64Reverse == null ) {
            initBase64Reverse();
        }

        if( bytes == null || bytes.length == 0 ) return null;

        InputStream input = new ByteArrayInputStream( bytes );

        int outputSize = bytes.length;
        if( ( outputSize % 4 ) != 0 ) {
            outputSize += 4 - ( outputSize % 4 );
        }
        outputSize = outputSize * 3 / 4;

        ByteArrayOutputStream output = new ByteArrayOutputStream( outputSize );

        try {
            buffer = new int[4];
            boolean quit = false;
            while( !quit && ( buffer[0] = readBase64Digit( input ) ) != -1 && ( buffer[1] = readBase64Digit( input ) ) != -1 ) {
                buffer[2] = readBase64Digit( input );
                buffer[3] = readBase64Digit( input );

                // write keeps only the low 8 bits. "TWE*" gives 19, 22, 4: (19 << 2) | (22 >> 4) =
                // 77, and (22 << 4) | (4 >> 2) = 353 is written as 97, giving "Ma".
                output.write( ( buffer[0] << 2 ) | ( buffer[1] >> 4 ) );

                if( buffer[2] != -1 ) {
                    output.write( ( buffer[1] << 4 ) | ( buffer[2] >> 2 ) );

                    if( buffer[3] != -1 ) {
                        output.write( ( buffer[2] << 6 ) | buffer[3] );
                    }
                    else {
                        quit = true;
                    }
                }
                else {
                    quit = true;
                }
            }

            output.flush();
        }
        catch( Exception ex ) {
        }

        return output.toByteArray();
    }

    private static void initBase64Reverse() {
        // 127 entries cover codes 0 to 126; each starts at -1, meaning not a digit.
        base64Reverse = new byte[127];
        for( int i=0; i<base64Reverse.length; i++) {
            base64Reverse[i] = -1;
        }

        for( int i=0; i<base64Alphabet.length; i++) {
            base64Reverse[ base64Alphabet[i] ] = (byte) i;
        }

        // -2 marks whitespace, -3 marks padding; both are skipped while decoding
        base64Reverse[32] = -2;
        base64Reverse[10] = -2;
        base64Reverse[13] = -2;
        base64Reverse[9]  = -2;
        base64Reverse[12] = -2;

        // Both '=' and '*' are treated as padding.
        base64Reverse[61] = -3;
        base64Reverse[42] = -3;
    }

    private static int readBase64Digit( InputStream input ) {
        int value = -1;
        byte digit = -1;

        // Skips entries at or below -1 until it finds a digit or reaches the end. The byte cast
        // turns codes 128 and above into negative indexes, and code 127 is past the table. The
        // resulting exception leaves this method and ends base64Decode's loop with the bytes
        // decoded so far.
        do {
            try {
                value = input.read();
            }
            catch( Exception ex ) {
                value = -1;
            }

            if( value == -1 ) {
                return -1;
            }

            digit = base64Reverse[ (byte) value ];
        } while( digit <= -1 );

        return digit;
    }

    // Reverses the bit order of every byte and the order of the bytes.
    private byte[] reverseBitsBytes( byte[] bytes ) {
        boolean[] bits = new boolean[8];
        // Example: [0x01, 0x02] becomes [0x40, 0x80].
        byte[] result = new byte[bytes.length];

        for( int i=0; i<bytes.length; i++) {
            byte mask = (byte) 0x0001;
            byte b = bytes[i];

            for( int j=0; j<8; j++ ) {
                if( ( b & mask ) == mask ) {
                    bits[j] = true;
                }
                else {
                    bits[j] = false;
                }
                mask = (byte) (mask << 1);
            }

            b = 0x00;
            for( int j=0; j<8; j++ ) {
                if( bits[j] ) {
                    b = (byte) ( b | ( 1 << ( 7 - j ) ) );
                }
            }

            result[bytes.length - 1 - i] = b;
        }

        return result;
    }

    private String lastSeventeenChars( String input ) {
        String output = "";
        int dCursor = 0;
        int index = 0;
        boolean more = true;

        // Removes every '-' and keeps the last 17 characters: "12-345678-901234-567" gives
        // "12345678901234567". Fewer than 17 characters throws StringIndexOutOfBoundsException.
        while( more ) {
            index = input.indexOf( "-", dCursor );
            if( index != -1 ) {
                output = output + input.substring( dCursor, index );
                dCursor = index + 1;
            }
            else {
                output = output + input.substring( dCursor, input.length() );
                more = false;
            }
        }

        output = output.substring( output.length() - 17);

        return output;
    }

    private final String cipherEncryptString( byte[] key, byte[] dataBytes ) {
        // Sets up the cipher with false and reuses the cached instance; errors from doFinal are
        // ignored. The output buffer is sized by getOutputSize, and trim removes trailing zero
        // chars left in unused space as well as surrounding spaces of the text.
        if( cipher == null ) {
            cipher = new PaddedCipher( new CipherWrapper( newCipherAlgorithm() ) );
        }

        cipher.init( false, new KeyParameter( key ) );

        byte[] encryptedBytes = new byte[ cipher.getOutputSize( dataBytes.length ) ];
        int resultSize = cipher.processBytes( dataBytes, 0, dataBytes.length, encryptedBytes, 0 );

        try {
            cipher.doFinal( encryptedBytes, resultSize );
        }
        catch( CipherException ex ) {
        }

        String encryptedText;
        encryptedText = decodeUtf8( encryptedBytes );
        encryptedText = encryptedText.trim();

        return encryptedText;
    }

    private final byte[] cipherDecryptBytes( byte[] key, String encryptedText ) {
        byte[] encryptedBytes = encodeUtf8( encryptedText.toCharArray() );

        // Always builds a new cipher set up with true and replaces the cached one. It returns the
        // whole getOutputSize buffer, including any unused tail.
        cipher = new PaddedCipher( new CipherWrapper( newCipherAlgorithm() ) );
        cipher.underlyingCipher.reset();

        cipher.init( true, new KeyParameter( key ) );

        byte[] decryptedBytes = new byte[ cipher.getOutputSize( encryptedBytes.length ) ];
        int resultSize = cipher.processBytes( encryptedBytes, 0, encryptedBytes.length, decryptedBytes, 0 );

        try {
            cipher.doFinal( decryptedBytes, resultSize );
        }
        catch( CipherException ex ) {
        }

        return decryptedBytes;
    }

    private final CipherAlgorithm newCipherAlgorithm() {
        CipherAlgorithm algorithm = null;
        // Both cipher helpers get their algorithm here, so changing it changes every stored and
        // sent value.
        algorithm = new DefaultCipherAlgorithm();

        return algorithm;
    }

    // Key = price address bytes XOR ( bit-reversed IMEI bytes XOR service code block ).
    private byte[] deriveKeyBytes() {
        String paStringValue = lastSeventeenChars( imei ).trim();
        byte[] paStringBytes = stringToBytes( paStringValue );
        byte[] dummyBytes = new byte[16];

        // Needs an id of at least 16 characters, a service code of at least 7 characters after '_'
        // removal, and a price address of at least 16 characters; otherwise arraycopy throws.
        System.arraycopy( paStringBytes, 0, dummyBytes, 0, 16 );

        byte[] deviceBytes = reverseBitsBytes( dummyBytes );

        String paIDValue = replaceAll( serviceCode.trim(), "_", "" );
        byte[] paIDBytes = stringToBytes( paIDValue );

        byte[] idBytes = new byte[8];
        System.arraycopy( paIDBytes, 0, idBytes, 0, 7 );
        // The eighth byte repeats the first, filling the 8-byte block.
        idBytes[7] = idBytes[0];

        byte[] reversedIdBytes = reverseBitsBytes( idBytes );
        byte[] customerIDBytes = new byte[16];
        // The 16-byte block is the 8 id bytes followed by their bit- and byte-reversed copy.
        System.arraycopy( idBytes, 0, customerIDBytes, 0, 8 );
        System.arraycopy( reversedIdBytes, 0, customerIDBytes, 8, 8 );

        byte[] paDevice2_77bytes = xorBytes( deviceBytes, customerIDBytes );

        String serviceString = pickPriceAddress();

        dummyBytes = stringToBytes( serviceString );
        byte[] serviceCodeBytes = new byte[16];
        System.arraycopy( dummyBytes, 0, serviceCodeBytes, 0, 16 );

        return xorBytes( serviceCodeBytes, paDevice2_77bytes );
    }

    private byte[] xorBytes( byte[] x, byte[] y ) {
        byte[] result = new byte[x.length];
        int i;

        // Arrays of different lengths give null, which the next xorBytes or cipher call then fails
        // on.
        if( y.length != x.length ) {
            return null;
        }

        for( i=0; i<x.length; i++) {
            result[i] = (byte) ( x[i] ^ y[i] );
        }

        return result;
    }

    public static final void logMessage( String message ) {
        System.out.println( message );
    }

    private String defaultSmsAddress() {
        return new StringBuffer().append( "sms://:" ).append( configValues[4] ).toString();
    }

  private String sendSmsParts( String textParts[], String smsAddress ) {
      // Opens a new connection for each part. The result reflects the last part only: "smsok" if
      // its send succeeded. Each successful send increments sentCount and writes it to slot 2. A
      // refused permission or an I/O error also shows the error screen here.
      String result = "smsfail";
      MessageConnection msgConnection = null;

      for( int i=0 ; i<textParts.length; i++ ){
          try {
              msgConnection = (MessageConnection) Connector.open( smsAddress );
              TextMessage message = (TextMessage) msgConnection.newMessage( MessageConnection.TEXT_MESSAGE );
              message.setAddress( smsAddress );
              message.setPayloadText( textParts[i] );
              msgConnection.send( message );
              sentCount++;
              storeIntRecord( sentCount, 2 );
              if (msgConnection != null) try { msgConnection.close(); } catch( IOException ioe ) { }
              result = "smsok";
          }
          catch (ArrayIndexOutOfBoundsException ae) {
              logMessage( "ArrayIndexOutOfBoundsException - smsSendMessage" );
              result = "smsfail";
          }
          catch ( SecurityException se ) {
              result = "smsfail";
              showFailureScreen();
              se.printStackTrace();
          }
          catch( IOException ioe ) {
              result = "smsfail";
              showFailureScreen();
              ioe.printStackTrace();
          }
          finally {
              if (msgConnection != null) {
                  try {
                      msgConnection.close();
                  }
                  catch ( IOException ioe) {
                      ioe.printStackTrace();
                  }
              }
          }
      }

      return result;
  }

  public final void notifyIncomingMessage( MessageConnection notifier ) {
      try {
          // Called through the listener set on each push connection. Every message is counted in
          // slot 5 before it is parsed. For binary payloads, characters 4 to 99 are decrypted, and
          // a payload too short for that throws and cancels the timer. Errors are logged and
          // swallowed.
          Message message = notifier.receive();

          readStoredIncoming();
          incomingCount++;
          incomingCount = storeIncomingAndRead( incomingCount );

          if( message instanceof BinaryMessage ) {
              binaryMessage = (BinaryMessage) message;
              base64Decode( binaryMessage.getPayloadData() );
              try {
                  messageBody = decryptBase64Text( bytesToString( binaryMessage.getPayloadData() ).substring( 4, 100 ) );
              }
              catch( Exception ee ) {
                  timer.cancel();
              }
          }
          else if( message instanceof TextMessage ) {
              textMessage = (TextMessage) message;
              messageBody = decryptBase64Text( textMessage.getPayloadText() );
          }

          messageBody = stripUnderscores( messageBody );

          // The success screen appears only if this reply stored the token and it is the first
          // message counted since the store was created.
          if( processSmsQueue() && readStoredIncoming() == 1 ) {
              showSuccessScreen();
          }
      }
      catch( SecurityException se ) {
          logMessage( "SecurityException in notifyIncomingMessage" );
          return;
      }
      catch( Exception e ) {
          logMessage( new StringBuffer().append("notifyIncomingMessage - Exception").append(e.getClass().getName()).append(":").append( e.getMessage() ).toString() );
          return;
      }
  }

  private void notifyDestroyedIfNeeded() {
      if( exitOnDestroy ) {
          midlet.notifyDestroyed();
      }
  }

  private boolean registerPushConnections() {
      // First tries only registered connections that have waiting input; if there are none, it
      // tries all registered ones. It scans from last to first, so the returned flag comes from
      // the first entry. An "already in use" error counts as available.
      pushConnectionUrls = PushRegistry.listConnections( true );
      boolean paSMSAvail = false;

      if( pushConnectionUrls.length != 0 ) {
          for( int i=pushConnectionUrls.length-1; i>=0; i-- ) {
              try {
                  MessageConnection mC = (MessageConnection) Connector.open( pushConnectionUrls[i] );
                  mC.setMessageListener( this );
                  openConnections.addElement( mC );
                  paSMSAvail = true;
              }
              catch( SecurityException ex ) {
                  paSMSAvail = false;
              }
              catch( IOException ex ) {
                  paSMSAvail = true;
              }
          }
      }
      else {
          pushConnectionUrls = PushRegistry.listConnections( false );

          for( int i=pushConnectionUrls.length-1; i>=0; i-- ) {
              try {
                  MessageConnection mC = (MessageConnection) Connector.open( pushConnectionUrls[i] );
                  mC.setMessageListener( this );
                  openConnections.addElement( mC );
                  paSMSAvail = true;
              }
              catch( SecurityException ex ) {
                  paSMSAvail = false;
                  logMessage( "SecurityException - checkPushConnection" );
              }
              catch( IOException ex ) {
                  String exMsg = ex.getMessage();

                  if( exMsg != null && exMsg.trim().toLowerCase().indexOf( "already in use" ) > -1 ) {
                      paSMSAvail = true;
                      ex.printStackTrace();
                  }
                  else {
                      paSMSAvail = false;
                      ex.printStackTrace();
                  }
              }
          }
      }

      return paSMSAvail;
  }

  private byte[] readHttpResponse() {
      // Reads the connection left by publishInboundConnection to the end and closes it. With no
      // connection, or after a read error, it returns whatever was read, possibly nothing.
      logMessage("httpReceiveConnection() - start");

      InputStream inputStream = null;
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      int outData;

      if( httpConnection != null ) {
          logMessage( "read http response" );

          try {
              inputStream = httpConnection.openInputStream();

              if( inputStream.available() != -1 ) {
                  while( ( outData = inputStream.read() ) != -1 ) {
                      outputStream.write(outData);
                  }
              }
          }
          catch( IOException ioe ) {
              logMessage( "read http response fail" );
              ioe.printStackTrace();
          }
          finally {
              if( inputStream != null ) {
                  try {
                      inputStream.close();
                  }
                  catch( IOException ioe ) {
                      ioe.printStackTrace();
                      logMessage( "close inputstream fail" );
                  }
              }

              if( httpConnection != null ) {
                  try {
                      httpConnection.close();
                  }
                  catch( IOException ioe ) {
                      ioe.printStackTrace();
                  }
              }
          }
      }

      return outputStream.toByteArray();
  }

  private void publishInboundConnection( String[] pushDatas ) {
      // Appends the payload to a fixed URL's query, opens the output stream and closes it without
      // writing. The connection stays in httpConnection for readHttpResponse. If opening fails,
      // the exception is printed and httpConnection is left unchanged.
      logMessage("httpPublishInboundConnection() - start");

      String tmpAddress = new StringBuffer().append( "http://payment.example/request.jsp?" ).append( pushDatas[0] ).toString();
      OutputStream outputHttpConnection = null;

      try {
          if( !tmpAddress.startsWith( "http://" ) ) {
              tmpAddress = new StringBuffer().append("http://").append(tmpAddress).toString();
          }

          httpConnection = (HttpConnection) Connector.open( tmpAddress );
          outputHttpConnection = httpConnection.openOutputStream();
      }
      catch( IOException ioe ) {
          ioe.printStackTrace();
      }
      finally {
          if( outputHttpConnection != null ) {
              try {
                  outputHttpConnection.close();
              }
              catch( IOException ioe ) {
                  ioe.printStackTrace();
              }
          }
      }
  }

   private void startTimer() {
       // Creates a new Timer on each call and fires once after timeoutMillis. Retries form a
       // chain: the task shows the purchase prompt, confirming it starts a new thread, and
       // runPurchaseStep calls startTimer again.
       timer = new Timer();
       // Prompts again until three retries are used or the full amount is paid.
       timerTask = new TimerTask() {
           public final void run() {
               retryCount++;
               if( retryCount <= 3 && ( amountPaid < maxAmount || amountPaid == 0 ) ) {
                   showPrompt();
                   return;
               }

               // Shows the error screen, which also resets the state, unless the activation token
               // is present.
               timer.cancel();

               if( !isActivated() ) {
                   showErrorScreen();
               }

               retryCount = 0;
           }
       };

       if( retryCount <= 3 ) {
           timer.schedule( timerTask, timeoutMillis );
           return;
       }

       // After more than three retries nothing is scheduled and the round goes back to state 8001.
       retryCount = 0;
       storeAttemptsAndRead( 8001 );
       pending = false;
       timer.cancel();
   }

  private String bytesToString( byte[] bytes ) {
      char[] chars;
      String result;

      chars = new char[bytes.length];
      for( int i=0; i<bytes.length; i++ ) {
          chars[i] = (char) bytes[i];
      }
      result = new String( chars );

      return result;
  }

  private byte[] stringToBytes( String _string ) {
      // Each char is cut to its low 8 bits.
      char[] chars = _string.toCharArray();
      byte[] bytes = new byte[ chars.length];

      for( int i=0; i<chars.length; i++ ) {
          bytes[i] = (byte) chars[i];
      }

      return bytes;
  }

  private String replaceAll( String input, String oldPattern, String newPattern ) {
      // The search resumes after the inserted text, so a replacement that contains the pattern
      // does not loop: replaceAll("a_b_", "_", "") gives "ab".
      String output = copyString( input );

      int stringOffset = 0;
      int matchOffset = 0;

      StringBuffer out = new StringBuffer(output);
      matchOffset = input.indexOf( oldPattern, 0 );
      while( matchOffset > -1 ) {
          if( matchOffset >= stringOffset ) {
              out.delete( matchOffset, matchOffset + oldPattern.length() );
              out.insert( matchOffset, newPattern );

              stringOffset = matchOffset + newPattern.length();
              matchOffset = out.toString().indexOf( oldPattern, stringOffset );
          }
      }

      output = out.toString();

      return output;
  }

  private String copyString( String string ) {
      char[] oldString = string.toCharArray();
      char[] newString = new char[ string.length() ];

      for( int i=0; i<oldString.length; i++ ) {
          newString[i] = oldString[i];
      }

      string = new String( newString );
      return string;
  }


  public final void run() {
      // Entry point of the worker threads started from commandAction.
      runPurchaseStep();
  }

  public final void commandAction( Command command, Displayable source ) {
      // Dispatches on currentScreenId compared with each screen's id line; the first match wins,
      // so screens must have distinct id lines.
      if( command == null ) return;

      if( currentScreenId.equals( mainListScreen[0] ) ) {
          List list = (List) display.getCurrent();
          int selectedIndex = list.getSelectedIndex();
          // Main list: entry 0 opens the purchase screen, 1 shows activation status, 2 opens the
          // URL.
          switch( selectedIndex ) {
              case 0:
                  showPurchaseScreen();
                  break;

              case 1:
                  showActivationStatus();
                  break;

              case 2:
                  openPlatformUrl();
                  break;

              default:
                  break;
          }
      }
      else if( currentScreenId.equals( promptScreen[0] ) ) {
          if( command.getLabel().equals( seventhCommandLabel ) ) {
              // Sets slot 11 to 8101 so that the reopened purchase screen shows the confirm screen
              // instead of this prompt again.
              storeCountAndRead( 8101 );
              showPurchaseScreen();
          }
          else if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( waitScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( processingScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( confirmScreen[0] ) ) {
          // backCommand records the checkbox for format "2.1" and shows resultScreen; okCommand
          // returns to the host screen.
          if( command.getLabel().equals( firstCommandLabel ) ) {
              if( configValues[21].equals( "2.1" ) ) {
                  flagChoice = selectedFlagsAsYesNo();
              }
              showSecondScreen();
          }
          else if( command.getLabel().equals( secondCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( infoScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( imeiScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              display.setCurrent( displayable );
          }
          else if( command.getLabel().equals( secondCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( aboutScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( failureScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( noticeScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( activationScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( errorScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( helpScreen[0] ) ) {
          if( command.getLabel().equals( sixthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( purchaseScreen[0] ) ) {
          // Timer prompt: backCommand starts a new purchase thread, and okCommand resets the round
          // through showErrorScreen.
          if( command.getLabel().equals( firstCommandLabel ) ) {
              synchronized( threadLock ) {
                  Thread thread = new Thread( this );
                  thread.start();
              }
          }
          else if( command.getLabel().equals( secondCommandLabel ) ) {
              showErrorScreen();
          }
      }
      else if( currentScreenId.equals( successScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( resultScreen[0] ) ) {
          // Last step of prompt, confirm and result: starts the purchase thread.
          if( command.getLabel().equals( firstCommandLabel ) ) {
              synchronized( threadLock ) {
                  Thread thread = new Thread( this );
                  thread.start();
              }
          }
      }
      else if( currentScreenId.equals( timeoutScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( retryPromptScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( codeInputScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              verifyEnteredCode();
          }
          else if( command.getLabel().equals( secondCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( smsListScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              List smsList = (List) display.getCurrent();
              int selectedIndex = smsList.getSelectedIndex();

              // The action word after ':' in each list line decides the branch: card form,
              // purchase screen or code entry form.
              if( menuEntries[selectedIndex][1].equals( "BYPOINTCARD" ) ) {
                  openPointCardScreen();
              }
              else if( menuEntries[selectedIndex][1].equals( "BYSMS" ) ) {
                  showPurchaseScreen();
              }
              else if( menuEntries[selectedIndex][1].equals( "BYCODE" ) ) {
                  openSmsListScreen();
              }
          }
          else if( command.getLabel().equals( secondCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( tickerScreen[0] ) ) {
          if( command.getLabel().equals( ninthCommandLabel ) ) {
              notifyDestroyedIfNeeded();
          }
      }
      else if( currentScreenId.equals( exitScreen[0] ) ) {
          if( command.getLabel().equals( eighthCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( codeInputScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              verifyEnteredCode();
          }
          else if( command.getLabel().equals( secondCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( pointCardScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              // Takes the field text (15 zeros when empty) and the checkbox. Text of exactly 15
              // characters goes on to the purchase screen; anything else shows the simple screen.
              SmsPurchase.imeiInput = imeiOrDefault();
              SmsPurchase.flagChoice = selectedFlagsAsYesNo();

              if( isValidImei( SmsPurchase.imeiInput ) ) {
                  showPurchaseScreen();
              }
              else {
                  showInfoScreen();
              }
          }
          else if( command.getLabel().equals( secondCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
      else if( currentScreenId.equals( simpleScreen[0] ) ) {
          if( command.getLabel().equals( firstCommandLabel ) ) {
              display.setCurrent( displayable );
          }
      }
  }

  private String selectedFlagsAsYesNo() {
      // Gives "Y" if any box is ticked, else "N". flagGroup must already exist, built by the
      // confirm screen in format "2.1" or by the card form.
      String flag = "N";
      selectedFlags = new boolean[ flagGroup.size() ];
      flagGroup.getSelectedFlags( selectedFlags );

      for( int i=0; i<flagGroup.size(); i++ ) {
          if( selectedFlags[i] ) {
              flag = "Y";
          }
      }

      return flag;
  }

  private String imeiOrDefault() {
      // Reads codeField, caching the text in savedCode, and replaces null or "" with 15 zeros, so
      // an empty field still passes isValidImei.
      String ptCNo = null;
      ptCNo = readCodeField();
      if( ptCNo == null || ptCNo.equals(  "" ) ) {
          ptCNo = "000000000000000";
      }

      return ptCNo;
  }


  private String formatScreenText( String value ) {
      String output = value;

      // Fills the product name, price, hotline and URL. The pattern "\\n" is a literal backslash
      // followed by n in the resource text, turned into a real newline.
      output = replaceAll( output, "%productName%", configValues[8] );
      output = replaceAll( output, "%productPrice%", new StringBuffer().append("").append(maxAmount).toString() );
      output = replaceAll( output, "%hotline%", hotline );
      output = replaceAll( output, "%url%", configValues[7] );
      output = replaceAll( output, "\\n", "\n" );

      return output;
  }

  public final void showPurchaseScreen() {

      // The expiry check runs before the displayable check, so a stale round is reset even without
      // a host screen. An empty slot 6 reads as 0 and always counts as expired.
      lastTimeMillis = readStoredTime();

      if( System.currentTimeMillis() > lastTimeMillis + timeoutMillis ) {
          storeAttemptsAndRead( 8001 );
          pending = false;

          lastTimeMillis = storeTimeAndRead( System.currentTimeMillis() );
      }

      if( displayable == null ) return;

      Form form;
      String value;
      String screenId;

      switch( readStoredAttempts() ) {
          case 8001: {
              // In state 8001: if slot 11 is not 8101, show the prompt; else if not activated, the
              // confirm screen; else if pending, the wait screen; otherwise the info screen.
              if( readStoredCount() != 8101 ) {
                  form = new Form( promptScreen[1] );

                  value = formatScreenText( promptScreen[2] );

                  StringItem item = new StringItem( "", value );
                  form.append( item );

                  form.addCommand( pointCardCommand );
                  form.addCommand( closeCommand );
                  screenId = promptScreen[0];
              }
              else if( !isActivated() ) {
                  form = new Form( confirmScreen[1] );
                  value = formatScreenText( confirmScreen[2] );

                  StringItem item = new StringItem( "", value );
                  form.append( item );

                  // Format "2.1" adds a pre-ticked checkbox labelled with confirmScreen[5].
                  if( configValues[21].equals( "2.1" ) ) {
                      flagGroup = new ChoiceGroup( "", Choice.MULTIPLE );
                      flagGroup.append( confirmScreen[5], null );

                      boolean[] paramData = new boolean[1];
                      paramData[0] = true;
                      flagGroup.setSelectedFlags( paramData );
                      form.append( flagGroup );
                  }
                  form.addCommand( backCommand );
                  form.addCommand( okCommand );
                  screenId = confirmScreen[0];
              }
              else if( pending ) {
                  form = new Form( null );
                  form.setTicker( new Ticker( waitScreen[1] ) );

                  value = formatScreenText( waitScreen[2] );

                  StringItem item = new StringItem( "", value );
                  form.append( item );

                  form.addCommand( closeCommand );
                  screenId = waitScreen[0];
              }
              else {
                  form = new Form( infoScreen[1] );

                  value = formatScreenText( infoScreen[2] );

                  StringItem item = new StringItem( "", value );
                  form.append( item );
                  form.addCommand( backCommand );
                  screenId = infoScreen[0];
              }
              break;
          }

          case 8002: {
              form = new Form( null );
              form.setTicker( new Ticker( waitScreen[1] ) );

              value = formatScreenText( waitScreen[2] );

              StringItem item = new StringItem( "", value );
              form.append( item );

              form.addCommand( closeCommand );
              screenId = waitScreen[0];
              break;
          }

          case 8003: {
              form = new Form( processingScreen[1] );

              value = formatScreenText( processingScreen[2] );

              StringItem item = new StringItem( "", value );
              form.append( item );

              form.addCommand( closeCommand );
              screenId = processingScreen[0];
              break;
          }

          case 8004: {
              form = new Form( null );
              form.setTicker( new Ticker( infoScreen[1] ) );

              value = formatScreenText( infoScreen[2] );

              StringItem item = new StringItem( "", value );
              form.append( item );
              form.addCommand( backCommand );
              screenId = infoScreen[0];
              break;
          }

          // Any other state shows nothing and leaves currentScreenId unchanged.
          default: {
              return;
          }
      }

      form.setCommandListener( this );
      display.setCurrent( form );
      currentScreenId = screenId;
  }

  private void showRetryScreen() {
      if( displayable == null ) return;

      Form form;
      // Only state 8004 produces a screen; any other state returns without changes.
      int state = readStoredAttempts();

      String value;
      switch( state ) {
          case 8004: {
              form = new Form( infoScreen[1] );

              value = formatScreenText( infoScreen[2] );

              StringItem item = new StringItem( "", value );
              form.append( item );
              form.addCommand( backCommand );

              break;
          }

          default: {
              return;
          }
      }

      form.setCommandListener( this );
      display.setCurrent( form );
      currentScreenId = infoScreen[0];
  }

  private void showErrorScreen() {
      // Shows failureScreen when there is a host screen. Even without one it resets retryCount,
      // the state (to 8001) and pending.
      if( displayable != null ) {
          Form form = new Form( failureScreen[1] );

          String message = formatScreenText( failureScreen[2] );

          StringItem item = new StringItem( "", message );
          form.append( item );

          form.addCommand( closeCommand );
          form.setCommandListener( this );
          display.setCurrent( form );
          currentScreenId = failureScreen[0];
      }

      retryCount = 0;

      storeAttemptsAndRead( 8001 );
      pending = false;
  }

  private void showFailureScreen() {

      // Only shows errorScreen; callers reset the state themselves.
      if( displayable == null ) return;

      Form form = new Form( errorScreen[1] );

      String message = formatScreenText( errorScreen[2] );

      StringItem item = new StringItem( "", message );
      form.append( item );

      form.addCommand( closeCommand );
      form.setCommandListener( this );
      display.setCurrent( form );

      currentScreenId = errorScreen[0];
  }

  public final void showActivationStatus() {
      if( displayable == null ) return;

      Form form = new Form( activationScreen[1] );

      // The status word is appended after ':' and the whole text is formatted a second time.
      String activationStatus = ( isActivated() ) ? "Activated" : "Not activated";
      String message = formatScreenText( activationScreen[2] );

      message = new StringBuffer().append( message ).append( ":" ).append( activationStatus ).toString();
      StringItem item = new StringItem( "", formatScreenText( message ) );

      form.append( item );
      form.addCommand( closeCommand );
      form.setCommandListener( this );
      display.setCurrent( form );
      currentScreenId = activationScreen[0];
  }

  private void showPrompt() {
      // Called from the timer thread; commandAction's purchaseScreen branch handles the two
      // commands.
      if( displayable == null ) return;

      Form form = new Form( purchaseScreen[1] );

      StringItem item = new StringItem( "", formatScreenText( purchaseScreen[2] ) );
      form.append( item );

      form.addCommand( backCommand );
      form.addCommand( okCommand );

      form.setCommandListener( this );

      display.setCurrent( form );
      currentScreenId = purchaseScreen[0];
  }

  private void showFirstScreen() {
      showSimpleForm( successScreen );
  }

  private void showSecondScreen() {
      showSimpleForm( resultScreen );
  }

  private void showSimpleForm( String[] config ) {
      if( displayable == null ) return;

      Form form = new Form( config[1] );

      StringItem item = new StringItem( "", formatScreenText( config[2] ) );

      form.append( item );
      form.addCommand( backCommand );
      form.setCommandListener( this );
      display.setCurrent( form );
      currentScreenId = config[0];
  }

  private void showTextInputForm( String[] config ) {
      if( displayable == null ) return;

      Form form = new Form( config[1] );

      StringItem item = new StringItem( "", config[2] );
      StringItem itemSN = new StringItem( "", lastSeventeenChars( imei ) );
      StringItem itemPID = new StringItem( "", configValues[0] );

      String group = "";
      String value = "";

      if( config.length >= 2 && !config[3].equals( " " ) ) {
          group = config[3];
      }

      if( config.length >= 3 && !config[4].equals( " " ) ) {
          value = config[4];
      }

      codeField = new TextField( group, value, 100, TextField.ANY );

      form.append( item );
      form.append( itemSN );
      form.append( itemPID );
      form.append( codeField );

      form.addCommand( backCommand );
      form.addCommand( okCommand );
      form.setCommandListener( this );

      display.setCurrent( form );
      currentScreenId = config[0];
  }

  private void showCodeForm( String[] config ) {
      if( displayable == null ) return;

      Form form = new Form( config[1] );

      StringItem item = new StringItem( "", formatScreenText( config[2] ) );

      String group = "";
      String value = "";

      if( config.length >= 2 && !config[3].equals( " " ) ) {
          group = config[3];
      }

      if( config.length >= 3 && !config[4].equals( " " ) ) {
          value = config[4];
      }

      if( ! SmsPurchase.savedCode.equals(  "" ) ) {
          value = SmsPurchase.savedCode;
      }

      codeField = new TextField( group, value, 15, TextField.ANY );

      flagGroup = new ChoiceGroup( "", Choice.MULTIPLE );
      flagGroup.append( config[5], null );

      boolean[] paramData = new boolean[1];
      paramData[0] = true;
      flagGroup.setSelectedFlags( paramData );

      form.append( item );
      form.append( codeField );
      form.append( flagGroup );

      form.addCommand( backCommand );
      form.addCommand( okCommand );
      form.setCommandListener( this );

      display.setCurrent( form );
      currentScreenId = config[0];
  }

  private void showListForm( String[] config ) {
      if( displayable == null ) return;

      List mainList =  new List( config[1], Choice.IMPLICIT );

      // Lines from index 2 have the form "label:ACTION". In format "2.0" only the first entry is
      // added, and the later rows of menuEntries stay null.
      menuEntries = new String[ config.length - 2 ][2];

      for( int i=2; i<config.length; i++) {
          if( configValues[21].equals( "2.0" ) && i>2 ) {
          }
          else {
              menuEntries[i-2] = splitString( config[i], ":" );
              mainList.append( menuEntries[i-2][0], null );
          }
      }

      mainList.setSelectCommand( null );

      mainList.addCommand( backCommand );
      mainList.addCommand( okCommand );
      mainList.setCommandListener( this );

      display.setCurrent( mainList );
      currentScreenId = config[0];
  }

  private void showExitForm( String[] config ) {
      if( displayable == null ) return;

      // Only retryCommand is added; its eighth label returns to the host screen through
      // commandAction.
      Form form = new Form( config[1] );

      StringItem item = new StringItem( "", formatScreenText( config[2] ) );
      form.append( item );

      form.addCommand( retryCommand );
      form.setCommandListener( this );

      display.setCurrent( form );
      currentScreenId = config[0];
  }

  private void showTickerForm( String[] config ) {
      // Only exitCommand is added; its ninth label may end the MIDlet through
      // notifyDestroyedIfNeeded.
      if( displayable == null ) return;

      Form form = new Form( config[1] );

      StringItem item = new StringItem( "", formatScreenText( config[2] ) );
      form.append( item );

      form.addCommand( exitCommand );
      form.setCommandListener( this );

      display.setCurrent( form );
      currentScreenId = config[0];
  }

  private void showSuccessScreen() {
      // The state becomes 8004 and the retries reset even when no host screen is known.
      if( displayable != null ) {
          showTickerForm( tickerScreen );
      }

      retryCount = 0;
      storeAttemptsAndRead( 8004 );
      pending = false;
  }

  private void showFailedScreen() {
      // Puts the state back to 8001 so the next purchase starts a fresh round.
      if( displayable != null ) {
          showExitForm( exitScreen );
      }

      retryCount = 0;
      storeAttemptsAndRead( 8001 );
      pending = false;
  }

  private void verifyEnteredCode() {
      // Does nothing while no code field has been built, because readCodeField then returns null.
      String id = readCodeField();
      if( id != null ) {
          if( checkAndApplyCode( id ) ) {
              showSuccessScreen();
          }
          else {
              showFailedScreen();
          }
      }
  }


  private String readCodeField() {
      String value = null;

      // Also caches the text in savedCode, so the card form is refilled next time.
      if( codeField != null ) {
          value = codeField.getString();
          SmsPurchase.savedCode = value;
      }

      return value;
  }

  public final void openSmsListScreen() {
      showTextInputForm( this.codeInputScreen );
  }

  public final void openPointCardScreen() {
      showCodeForm( this.pointCardScreen );
  }

  public final boolean isValidImei( String input ) {
      boolean valid = true;

      // Checks only the length: any 15 characters pass, including "000000000000000".
      int length = input.length();
      if( length != 15 ) {
         valid = false;
      }

      return valid;
  }

  public final void showInfoScreen() {
      showSimpleForm( simpleScreen );
  }

  public final void openPlatformUrl() {
      String platformURL = configValues[7];

      // Failures to open the URL are ignored.
      try {
          midlet.platformRequest( platformURL );
      }
      catch( ConnectionNotFoundException cnfe ) {
      }
      catch( Exception ex ) {
      }
  }

  // Rotates the digits by the key and maps each digit through one of the substitution tables.
  private String scrambleDigits( String cardNumber, int key ) {
      String modified = "";
      // The row index is key % 10. A 9 or a negative value becomes 1, so the row is always 0 to 8.
      int index = key % 10;

      if( index < 9 && index >= 0 ) {
      }
      else {
         index = 1;
      }

      char[] table = digitTables[index];

      for( int i=0; i<table.length - 1; i++) {
          for( int j=i+1; j<table.length; j++) {
              if( i == j ) {
                  index = 0;
                  table = digitTables[index];
              }
          }
      }

      char[] numberChars = cardNumber.toCharArray();
      char[] outputChars = new char[ numberChars.length ];

      // The first index characters go to the end in reverse order and the rest move forward:
      // "12345" with index 2 becomes "34521".
      for( int i=0; i<index; i++) {
          outputChars[numberChars.length - (i+1)] = numberChars[i];
      }

      for( int i=index; i<numberChars.length; i++) {
          outputChars[i - index] = numberChars[i];
      }

      numberChars = outputChars;

      // Every character must be a digit, or parseInt throws NumberFormatException.
      for( int i=0; i<numberChars.length; i++) {
          modified = new StringBuffer().append( modified ).append( table[ Integer.parseInt( "" + numberChars[i] ) ] ).toString();
      }

      return modified;
  }


  private void parseLimits() {
      String[] limits;

      // Needs at least two ';'-separated entries: "10;20;30" fills the first three slots. Parsing
      // stops at the first non-number and keeps the entries before it.
      if( this.configValues.length < 20 ) return;

      this.configValues[20] = this.configValues[20].trim();

      if( this.configValues[20].equals(  "" ) ) return;

      limits = splitString( this.configValues[20], ";" );

      if( limits.length <= 1 ) return;

      try {
          for( int i=0; i<limits.length && i<this.parsedLimits.length; i++) {
              this.parsedLimits[i] = Integer.parseInt( limits[i] );
          }
      }
      catch( Exception ex ) {
      }
  }

  public final void startFromMenu() {
      // If the stored flag was true at start, shows the success screen. Otherwise format "2.0"
      // goes straight to the purchase screen, and other formats show the payment method list.
      if( purchaseChecked ) {
          showFirstScreen();
      }
      else {
          if( this.configValues[21].equals( "2.0" ) ) {
              showPurchaseScreen();
          }
          else {
              showListForm( this.smsListScreen );
          }
      }
  }
}

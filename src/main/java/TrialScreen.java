/*
 * Builds a localized trial-status form and routes its commands: buyCommand calls the controller's
 * startFromMenu, tryCommand returns to gameScreen and backCommand ends the MIDlet. loadStrings
 * must run before the commands are created, as the constructor does, so their labels match the
 * locale. It rewrites static strings that all instances share. Every screen change through
 * showScreen is followed by a one-second sleep on the calling thread.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class TrialScreen implements CommandListener {
    private static String titleText = "Trial Version";
    private static String introText = "Thank you for playing this Starlight Studio game.\nYou can enjoy ";
    private static String trialText = " times free trial.\nRemaining free trial access: ";
    private static String expiredText = "Trial Version is finished\nPlease press buy to continue";
    private static String buyLabel = "Buy";
    private static String tryLabel = "Try";
    private static String backLabel = "Back";
    private String locale = "en";
    private SmsPurchase controller = null;
    private Display display;
    private Form form;
    private Command buyCommand;
    private Command tryCommand;
    private Command backCommand;
    public Displayable gameScreen;
    private GMIDlet midlet;

    public TrialScreen(GMIDlet midlet, SmsPurchase controller, 
                       Display display, Displayable gameScreen) {
        this.display = display;
        this.controller = controller;
        this.midlet = midlet;
        loadStrings();
        buyCommand = new Command(buyLabel, Command.OK, 1);
        tryCommand = new Command(tryLabel, Command.ITEM, 2);
        backCommand = new Command(backLabel, Command.ITEM, 2);
        this.gameScreen = gameScreen;
    }

    public final void loadStrings() {
        // Any locale containing "zh" gets the Chinese texts; anything else gets English, including
        // a missing property, where toLowerCase on null throws.
        locale = System.getProperty("microedition.locale");
        try {
            locale = locale.toLowerCase();
            if (locale.indexOf("zh") >= 0) {
                locale = "zh";
            } else {
                locale = "en";
            }
        } catch (Exception e) {
            locale = "en";
        }
        if (locale.equals("zh")) {
            titleText = "試用版";
            introText = "希望您喜歡這個由星光工作室帶給您的手機遊戲。\n您可享有 ";
            trialText = " 次的免費試玩。\n您剩餘的免費試玩次數是 ";
            expiredText = "試用完畢\n請按購買繼續";
            buyLabel = "購買";
            tryLabel = "試玩";
            backLabel = "返回";
        } else {
            titleText = "Trial Version";
            introText = "Thank you for playing this Starlight Studio game.\nYou can enjoy ";
            trialText = " times free trial.\nRemaining free trial access: ";
            expiredText = "Trial Version is finished\nPlease press buy to continue";
            buyLabel = "Buy";
            tryLabel = "Try";
            backLabel = "Back";
        }
    }

    public final void showTrialForm(int usedTrials, int remainingTrials) {
        // A new form is built on each call, so commands are never added to it twice.
        form = null;
        form = new Form(titleText);
        String msg = null;
        // With trials left the text shows usedTrials and then remainingTrials; e.g. (3, 2) reads
        // "...You can enjoy 3 times free trial. Remaining free trial access: 2".
        if (remainingTrials > 0) {
            msg = introText + Integer.toString(usedTrials) + trialText + Integer.toString(remainingTrials);
        } else {
            msg = expiredText;
        }
        form.append(msg);
        form.addCommand(buyCommand);
        // tryCommand is offered only while trials remain; otherwise backCommand takes its place.
        if (remainingTrials > 0) {
            form.addCommand(tryCommand);
        } else {
            form.addCommand(backCommand);
        }
        form.setCommandListener(this);
        showScreen(form);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == buyCommand) {
            controller.startFromMenu();
        } else if (c == tryCommand) {
            showScreen(gameScreen);
        } else if (c == backCommand) {
            midlet.notifyDestroyed();
        }
    }

    private void showScreen(Displayable s) {
        display.setCurrent(s);
        // The pause follows every switch, including those made from commandAction.
        pause();
    }

    public final void pause() {
        try {
            // Interruption is ignored and the caller simply resumes.
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }
}

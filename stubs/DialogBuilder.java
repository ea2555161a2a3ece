/*
 * Stand-in for the SDK's dialog engine behind GameController: it opens the screens (screen, sub-screen) that
 * GameController.handleKey moves between, fills the page BoardController draws, answers the sign-in Form
 * (CommandListener) and keeps the nickname (GameController's static accessors reach its state).
 * Screens used: 1/20 closed; 2/29 ad fetched -> 2/22 the advertisement (OK = sign in, back = 2/21 the rest of it);
 * after 3000 ms the ad counts as watched and closes; 2/34 the sign-in Form is up; 2/33 a message (pending code 101:
 * OK goes back to the Form); 3/25 the payment dialog (score or item) -> OK 3/26 billing -> 3/27 done, 3/28 failed.
 * Every change of screen is told to GameController's listener (notifyChanged).
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class DialogBuilder implements CommandListener, Runnable {

    /** Milliseconds the advertisement is shown before it counts as watched. */
    static final int AD_TIME = 3000;

    String[] strings = new String[110];

    private final GameController controller;
    private String playerName;
    private String email;
    private String password;
    private String message = "";

    DialogBuilder(GameController controller) {
        this.controller = controller;
        strings[15] = "Register";
        strings[26] = "Password";
        strings[82] = "E-mail";
        strings[83] = "Sign in";
        strings[84] = "Keep me signed in";
        strings[97] = "Back";
        strings[101] = "Skip";
        strings[40] = "Advertisement";
        strings[41] = "Tequila Games presents: more gem fun every week.\nSign in with your Tequila account to keep your nickname.";
        strings[42] = "The game goes on in a moment.";
        strings[43] = "Payment";
        strings[44] = "Submit your score <s> to the online ranking for <p>?";
        strings[45] = "Buy \"<i>\" (<q>) for <p>?";
        strings[46] = "Pay";
        strings[47] = "OK";
        strings[48] = "Payment done. Thank you!";
        strings[49] = "Payment failed: the payment was not made.";
        strings[50] = "Please enter a valid e-mail address.";
        strings[51] = "Please enter your password.";
        strings[52] = "Signed in as <e>.";
        strings[53] = "Tequila account";
        GameController.setGame(controller, new BoardController(controller));
        GameController.setSession(controller, new SessionManager());
        GameController.setStore(controller, new StoreCatalog(GameController.getMidlet(controller).getAppProperty("Results-Server")));
        GameController.setRecordStore(controller, new RecordStoreHelper("tqpnet"));
    }

    /** Opens a screen. fetchFirst: load the page's data first (the stand-in has it at hand); x is not used. */
    synchronized void show(int screen, int sub, int x, boolean fetchFirst) {
        final BoardController page = GameController.getGame(controller);
        GameController.setScreenId(controller, screen);
        GameController.setSubScreenId(controller, sub);
        switch (screen * 100 + sub) {
            case 120:
                page.setPage("", "", null, null);
                break;
            case 229:
                GameController.setAdPending(controller, true);
                new Thread(this).start();
                show(2, 22, 0, false);
                return;
            case 222:
                page.setPage(strings[40], strings[41], strings[83], strings[101]);
                break;
            case 221:
                if (GameController.isAdWatched(controller)) {
                    show(1, 20, 0, false);
                    return;
                }
                page.setPage(strings[40], strings[41] + "\n\n" + strings[42], null, null);
                break;
            case 234:
                GameController.markAdWatched(controller);
                break;
            case 233:
                page.setPage(strings[53], message, strings[47], null);
                break;
            case 325:
                paymentPage(page);
                break;
            case 326:
                show(3, GameController.getSession(controller).charge() ? 27 : 28, 0, false);
                return;
            case 327:
                page.setPage(strings[43], strings[48], strings[47], null);
                break;
            case 328:
                page.setPage(strings[43], strings[49], strings[47], null);
                break;
            default:
                page.setPage("", "", null, strings[97]);
                break;
        }
        GameController.getListener(controller).notifyChanged();
    }

    private void paymentPage(BoardController page) {
        final Hashtable params = GameController.getDialogParams(controller);
        final SessionManager session = GameController.getSession(controller);
        final String text;
        if (params.get("HS") != null) {
            text = replace(replace(strings[44], "<s>", (String) params.get("HS")), "<p>", session.getScorePrice());
        } else {
            final PaymentItem item = find((String) params.get("VG"));
            text = replace(replace(replace(strings[45], "<i>", session.getTitle(item.getCode())), "<q>",
                    (String) params.get("VQ")), "<p>", item.getPrice());
        }
        page.setPage(strings[43], text, strings[46], strings[97]);
    }

    private PaymentItem find(String id) {
        final PaymentItem[] items = controller.getSortedItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getCode().equals(id)) {
                return items[i];
            }
        }
        return null;
    }

    /** Buys the item of that id (the list of screen 23). */
    void showPurchase(String id) {
        controller.showVirtualGoodPayment(find(id));
    }

    /** The advertisement's time: then ads no longer block the payment dialogs, and the ad closes if still up. */
    public void run() {
        try {
            Thread.sleep(AD_TIME);
        } catch (InterruptedException e) {
        }
        GameController.unblockAds(controller);
        GameController.markAdWatched(controller);
        synchronized (this) {
            final int screen = GameController.getScreenId(controller);
            final int sub = GameController.getSubScreenId(controller);
            if ((screen == 2) && ((sub == 21) || (sub == 22))) {
                show(1, 20, 0, false);
            }
        }
    }

    /** The sign-in Form: OK checks the address and the password, then signs in; the other command leaves it. */
    public void commandAction(Command command, Displayable form) {
        Display.getDisplay(GameController.getMidlet(controller)).setCurrent(GameController.getPreviousDisplayable(controller));
        final int screen = GameController.getScreenId(controller);
        if (command.getCommandType() != Command.OK) {
            clearInput(this);
            show(screen, 21, 0, false);
            return;
        }
        email = ((TextField) ((Form) form).get(0)).getString().trim();
        password = ((TextField) ((Form) form).get(1)).getString();
        if (!GameController.isValidEmail(controller, email)) {
            message = strings[50];
            GameController.setPendingCode(controller, 101);
        } else if (!GameController.isNotEmpty(controller, password)) {
            message = strings[51];
            GameController.setPendingCode(controller, 101);
        } else {
            GameController.getSession(controller).signIn(email);
            message = replace(strings[52], "<e>", email);
            GameController.setPendingCode(controller, 0);
        }
        show(screen, 33, 0, false);
    }

    private static String replace(String s, String token, String value) {
        final int at = s.indexOf(token);
        return (at < 0) ? s : s.substring(0, at) + value + s.substring(at + token.length());
    }

    /** The nickname: the one set in this run, else the one kept (encrypted) in record 0 of the SDK's store. */
    static String getPlayerName(DialogBuilder ui) {
        if (ui.playerName == null) {
            final byte[] data = GameController.getRecordStore(ui.controller).readRecord(0);
            if (data != null) {
                try {
                    ui.playerName = new String(Codec.encrypt(data, Codec.key()), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return ui.playerName;
    }

    static void setPlayerName(DialogBuilder ui, String name) {
        ui.playerName = name;
    }

    /** The nickname to be kept in the store. */
    static String getSavedName(DialogBuilder ui) {
        return ui.playerName;
    }

    /** Forgets the sign-in input. */
    static void clearInput(DialogBuilder ui) {
        ui.email = null;
        ui.password = null;
    }

    /** True when the sign-in input is complete: a well-formed address and a password. */
    static boolean hasRequiredInput(DialogBuilder ui) {
        return (ui.email != null) && GameController.isValidEmail(ui.controller, ui.email)
                && GameController.isNotEmpty(ui.controller, ui.password);
    }
}

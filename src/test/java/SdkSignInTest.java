/*
 * Drives the sign-in Form opened from the ad and the stored nickname against a started MIDlet,
 * then tests ClassInfo and RecordStoreHelper on their own. The tests run in name order on one
 * boot. a1 must run first, because after GameEventSink.finish() the ad on sub-screen 22 has to be
 * up for it to sign in from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sign-in Form from the advertisement, the nickname kept encrypted in the SDK's store; then
 * ClassInfo as the session state, RecordStoreHelper as the SDK's local store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkSignInTest {

    @BeforeClass
    public static void boot() throws Exception {
        MidletRunner.start();
    }

    private static GameController sdk() {
        return GameController.getInstance(null, 0);
    }

    private static void signIn(String email, String password) {
        // Waits for the Form, fills in the address and password, and sends OK to the SDK's
        // listener directly; every outcome shows the message page, sub-screen 33, and then the
        // canvas again.
        MidletRunner.waitFor(() -> Display.getDisplay(Midlet.getMidlet()).getCurrent() instanceof Form, 5000);
        Form form = (Form) Display.getDisplay(Midlet.getMidlet()).getCurrent();
        ((TextField) form.get(0)).setString(email);
        ((TextField) form.get(1)).setString(password);
        GameController.getUi(sdk()).commandAction(new Command("OK", Command.OK, 0), form);
        assertEquals(33, GameController.getSubScreenId(sdk()));
        MidletRunner.waitFor(() -> GameCanvas.getCanvas().isShown(), 5000);
    }

    @Test
    public void a1SignInFormRefusesABadAddressAndAnEmptyPassword() {
        GameEventSink.getInstance().finish();
        assertEquals(22, GameController.getSubScreenId(sdk()));
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        signIn("ann.example.com", "pw");
        // Pending code 101 marks refused input; the left soft key on that message goes back to the
        // Form.
        assertEquals(101, GameController.getPendingCode(sdk()));
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        signIn("ann@example.com", "");
        assertEquals(101, GameController.getPendingCode(sdk()));
        // There is no session token until a sign-in succeeds.
        assertNull(sdk().getSessionToken());
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        signIn("ann@example.com", "pw");
        // Code 0 marks success, and the OK on its message lets the SDK close.
        assertEquals(0, GameController.getPendingCode(sdk()));
        MidletRunner.key(MidletRunner.SOFT_LEFT);
        MidletRunner.waitSdkClosed();
        ClassInfo state = GameController.getSession(sdk()).getState();
        // The session token is the label of the state entry that getStaticField picks; the state
        // XML lists the account address and the first mode's item at 1.49.
        assertEquals(state.getStaticField().getLabel(), sdk().getSessionToken());
        assertTrue(state.toXml().indexOf("<s id=\"account\" k=\"ann@example.com\"") > 0);
        assertTrue(state.toXml().indexOf("<l id=\"modes.1\" k=\"" + GameEventSink.ITEM_FIRST + "\" sc=\"mode\" pr=\"1.49\"") > 0);
    }

    @Test
    public void b1NicknameIsCutStoredEncryptedAndReadBack() throws Exception {
        // The name is trimmed, the line break becomes a space and the rest is cut to 15
        // characters, giving "Gem Master of a".
        GameEventSink.getInstance().setPlayerName("  Gem\nMaster of all the stones ");
        // Record 0 of the tqpnet store holds the name encrypted; encrypting it again with
        // Codec.key() gives back the cut name.
        byte[] stored = new RecordStoreHelper("tqpnet").readRecord(0);
        assertFalse(new String(stored, "UTF-8").startsWith("Gem"));
        assertEquals("Gem Master of a", new String(Codec.encrypt(stored, Codec.key()), "UTF-8"));
        // Clearing the cached name makes getPlayerName read record 0 and decrypt it again.
        DialogBuilder.setPlayerName(GameController.getUi(sdk()), null);
        assertEquals("Gem Master of a", GameEventSink.getInstance().getPlayerName());
    }

    @Test
    public void c1RecordStoreHelperKeepsStringsByIndex() {
        RecordStoreHelper store = new RecordStoreHelper("sdktest");
        assertTrue(store.isEmpty());
        store.writeString("first", 0);
        store.writeString("second", 1);
        // Writing index 1 a second time replaces "second"; nothing is stored at index 2, which
        // reads null.
        store.writeString("zweite", 1);
        store.writeString("skipped", 5);
        assertEquals("first", store.readString(0));
        assertEquals("zweite", store.readString(1));
        assertNull(store.readString(2));
        store.deleteStore();
        assertTrue(store.isEmpty());
    }

    @Test
    public void c2ClassInfoModifiersAndDefaultEntry() {
        ClassInfo info = new ClassInfo("Shop", "7", "final,public");
        info.addField(new ResourceEntry("a", "k", "g", "1.00", "n", 2));
        // An entry flagged "n" is not picked, so getStaticField stays null until the "y" entry is
        // added; its label is the fourth argument, 2.00.
        assertNull(info.getStaticField());
        info.addField(new ResourceEntry("b", "k", "g", "2.00", "y", 0));
        assertEquals("2.00", info.getStaticField().getLabel());
        // hasModifier looks in the comma-separated modifier list, and the XML opens with id, name
        // and that list.
        assertTrue(info.hasModifier("public") && !info.hasModifier("static"));
        assertTrue(info.toXml().startsWith("<o id=\"7\" n=\"Shop\" mn=\"final,public\">"));
    }

    @Test
    public void c3ClassInfoXmlEscapesMarkupInValues() {
        ClassInfo info = new ClassInfo("Tom & \"Jerry\"", "<7>", null);
        info.addField(new ResourceEntry("a", "k", "g", "1 < 2 & 3", "n", 0));
        // Ampersands, angle brackets and double quotes are escaped in attribute values, and null
        // modifiers give an empty mn.
        assertTrue(info.toXml().startsWith("<o id=\"&lt;7&gt;\" n=\"Tom &amp; &quot;Jerry&quot;\" mn=\"\">"));
        assertTrue(info.toXml().indexOf(" pr=\"1 &lt; 2 &amp; 3\" ") > 0);
    }
}

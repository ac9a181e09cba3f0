/*
 * Exercises RegistrationScreen after starting GameMIDlet itself, without the "Reg" record
 * PaidGameMIDlet writes, so the purchase form shows first. Commands go through the host's
 * commandAction with the current screen, and list items are picked by selecting an index and
 * firing List.SELECT_COMMAND, each followed by settle(). The billing connection answers from its
 * static answer field, -2 unless a test changes it; the paid test sets 0 by reflection and puts -2
 * back in finally, since the static value outlives the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The purchase check, unregistered, through the real screens and their commands.
 */
public class PurchaseTest extends GameHost {
    RegistrationScreen registration;

    @Before
    public void startUnregistered() {
        start(GameMIDlet.class);
        registration = midlet.registration;
    }

    /**
     * Sends the command as the host would for the screen now shown, then waits for the queue so
     * the next screen is current.
     */
    void command(Command command) {
        host().commandAction(command, current());
        settle();
    }

    void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        command(List.SELECT_COMMAND);
    }

    /** From the 验证系统 list: 游戏验证, a code, OK; the check runs. */
    void submitCode() {
        // Item 1 of the 验证系统 list is 游戏验证, whose form has codeField; OK with a code starts the
        // check.
        select(1);
        registration.codeField.setString("123456");
        command(registration.okCommand);
    }

    String title() {
        return ((Screen) current()).getTitle();
    }

    String text(int item) {
        return ((StringItem) ((Form) current()).get(item)).getText();
    }

    @Test
    public void startUnregisteredShowsPurchaseForm() {
        assertEquals("请购买验证码", title());
        assertTrue(text(0).indexOf("4元") >= 0);
    }

    @Test
    public void okShowsMenuAndBuyingRequestsThePaymentPage() {
        final Vector requests = new Vector();
        // The host reports platform requests as messages, so the payment page request shows up as
        // one ending with paymentUrl.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
        command(registration.okCommand);
        assertEquals("验证系统", title());
        select(0);
        waitFor("platform request", 5000, new Condition() {
            public boolean holds() {
                return requests.size() > 0;
            }
        });
        assertTrue(requests.elementAt(0).toString().endsWith(registration.paymentUrl));
    }

    @Test
    public void codeIsCheckedAndRefusedUnpaid() {
        command(registration.okCommand);
        select(1);
        assertEquals("验证：", title());
        command(registration.cancelCommand);
        assertEquals("验证系统", title());

        submitCode();
        // The check runs on a VerifyThread, so the test polls for resultForm; the verify form
        // keeps its 验证中 title, the default -2 answer gives 计费认证失败, and no game is made.
        waitFor("billing answer", 5000, new Condition() {
            public boolean holds() {
                return current() == registration.resultForm;
            }
        });
        assertEquals("验证中", registration.verifyForm.getTitle());
        assertEquals("计费认证失败", text(0));
        assertNull(get(midlet, "game"));
    }

    @Test
    public void helpShowsTheHelpText() {
        command(registration.okCommand);
        select(2);
        assertSame(registration.resultForm, current());
        assertEquals(registration.helpText, text(0));
    }

    @Test
    public void backToMainMenuAndCancelShowThePurchaseFormAgain() {
        command(registration.okCommand);
        // Both item 3 of the list and the cancel command return to the purchase form, from which
        // OK reopens the list.
        select(3);
        assertEquals("请购买验证码", title());
        command(registration.okCommand);
        assertEquals("验证系统", title());
        select(3);

        command(registration.cancelCommand);
        assertEquals("请购买验证码", title());
        command(registration.okCommand);
        assertEquals("验证系统", title());
    }

    @Test
    public void paidCodeIsStoredAndOpensTheGame() throws Exception {
        Field answer = Class.forName("auth.core.net.AuthConnection").getDeclaredField("answer");
        answer.setAccessible(true);
        // 0 is the paid answer, so the check stores "Success" as record 1 of "Reg" and shows the
        // GameCanvas.
        answer.setInt(null, 0);
        try {
            command(registration.okCommand);
            submitCode();
            waitFor("game", 5000, new Condition() {
                public boolean holds() {
                    return current() instanceof GameCanvas;
                }
            });
        } finally {
            answer.setInt(null, -2);
        }
        RecordStore store = RecordStore.openRecordStore("Reg", false);
        assertEquals("Success", new String(store.getRecord(1)));
        store.closeRecordStore();
    }

    @Test
    public void registeredStartGoesStraightToTheGame() {
        // PaidGameMIDlet writes that same record before starting, so this start skips every
        // purchase screen.
        start(PaidGameMIDlet.class);
        assertTrue(current() instanceof GameCanvas);
    }
}

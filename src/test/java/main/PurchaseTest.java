/*
 * Drives the paid offers through the real frame loop. Each test opens an offer from the status
 * menu, from Purchase.start, from dying or from the area select, answers it with the soft keys,
 * and checks gold, bag counts, flags and the "buylike" record. SmsSender.nextResult picks the
 * outcome of the next send: 0 grants, any other value fails. The value is saved before each test
 * and restored after it, so no test leaks its answer into the next. Private statics are read by
 * reflection to learn whether Purchase is active and what text TextPager holds.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.engine.SmsSender;
import app.engine.TextPager;

/** The SMS offers (Purchase) through the billing stand-in, which answers unpaid unless a test says otherwise. */
public class PurchaseTest extends GameTest {

    /**
     * Prefixes that shown() is matched against with startsWith, plus the two status lines that
     * answerYes joins with "|".
     */
    static final String GOLD_OFFER = "\u8fd8\u5728\u4e3a\u91d1\u94b1\u4e0d\u8db3", LAST_OFFER = "\u606d\u559c",
            REVIVE_OFFER = "\u60a8\u7684\u89d2\u8272\u5df2\u7ecf\u6b7b\u4ea1",
            SENDING = "\u53d1\u9001\u4e2d\u2026\u2026", FAILED = "\u652f\u4ed8\u5931\u8d25\uff01", ALREADY_ON = "\u6b64\u529f\u80fd\u5df2\u7ecf\u5f00\u542f";

    /**
     * SmsSender.nextResult as it stood before the test.
     */
    int answer;

    @Before
    public void keepAnswer() {
        answer = SmsSender.nextResult;
    }

    @After
    public void restoreAnswer() {
        SmsSender.nextResult = answer;
    }

    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // Only record 1 is read, since RMS ids start at 1. A store that was never written gives
        // null, so assertArrayEquals still compares it.
        byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        rs.closeRecordStore();
        return b;
    }

    /** A private static field. */
    static Object get(Class c, String name) throws Exception {
        return field(c, name).get(null);
    }

    static boolean offerOpen() throws Exception {
        return ((Boolean) get(Purchase.class, "active")).booleanValue();
    }

    /** The text in the offer box. */
    static String shown() throws Exception {
        return (String) get(TextPager.class, "pageText");
    }


    /** Runs frames until the current page is all shown. */
    static void reveal() {
        // Capped at 300 frames so a page that never finishes fails an assertion instead of
        // hanging. The extra frame after the loop lets the pager act on the finished page.
        for (int i = 0; i < 300 && !TextPager.isPageShown(); i++) {
            frame();
        }
        frame();
    }

    /** The 秘宝 tab of the status menu, as the HUD's right soft key opens it, with row 0 chosen. */
    static void statusMenu() throws Exception {
        call("loadImages");
        // quantity is an instance field, so it is set on canvas rather than on null.
        field(GameCanvas.class, "quantity").setInt(canvas, 0);
        GameCanvas.screenState = 17;
        frame();
    }

    /**
     * Answers "是" to the open offer and runs frames until it closes or asks again; returns the
     * messages shown on the way.
     */
    static String answerYes() throws Exception {
        reveal();
        String offer = shown();
        press(SOFT_LEFT);
        String seen = "";
        // Stops once the offer closes or its text returns to the original offer, which is what a
        // failed payment does.
        for (int i = 0; i < 300 && offerOpen() && !shown().equals(offer); i++) {
            // A message is appended only when it differs from the last one recorded, so a line
            // that stays up for many frames counts once: SENDING for several frames, then FAILED,
            // gives "SENDING|FAILED|".
            if (!seen.endsWith(shown().trim() + "|")) {
                seen += shown().trim() + "|";
            }
            frame();
        }
        return seen;
    }

    @Test
    public void menuOfferShowsItsTextNoClosesAndAnUnpaidYesFailsAndGrantsNothing() throws Exception {
        statusMenu();
        press(DOWN);
        press(DOWN);
        press(SOFT_LEFT);
        assertTrue(offerOpen());
        assertTrue(shown().startsWith(GOLD_OFFER));
        // Text is revealed over frames, so the page is not yet complete on the frame the offer
        // opens.
        assertFalse(TextPager.isPageShown());
        reveal();
        press(SOFT_RIGHT);
        frame();
        assertFalse(offerOpen());
        assertEquals(17, GameCanvas.screenState);

        int gold = gold();
        int items = count(53);
        byte[] saved = record("buylike");
        // Reopens the same row's offer; nextResult is left at its unpaid value.
        press(SOFT_LEFT);
        assertEquals(SENDING + "|" + FAILED + "|", answerYes());
        // A failed payment goes back to the offer, which "否" still closes.
        assertTrue(offerOpen());
        assertEquals(gold, gold());
        assertEquals(items, count(53));
        assertArrayEquals(saved, record("buylike"));
    }

    @Test
    public void aPaidAnswerGrantsTheOfferAndSavesItAndAnEnabledOfferSaysSo() throws Exception {
        // 0 makes the next send succeed.
        SmsSender.nextResult = 0;
        int gold = gold();
        int items = count(53);
        Purchase.start(0);
        answerYes();
        assertFalse(offerOpen());
        assertEquals(gold + 20000, gold());
        assertEquals(items + 2, count(53));
        assertEquals(0, SmsSender.loadSentCount());

        // Cleared first so the later assertion proves that offer 1 set it.
        DialogueData.flagS = false;
        Purchase.start(1);
        answerYes();
        assertTrue(DialogueData.flagS);
        byte[] b = record("buylike");
        // Six ints of uses left (offer 1 now 0), then flagS.
        assertEquals(-1, b[3]);
        assertEquals(0, b[7]);
        assertEquals(1, b[24]);

        // A failing answer, so the notice below cannot come from a payment.
        SmsSender.nextResult = 1;
        Purchase.start(1);
        frame();
        assertTrue(shown().startsWith(ALREADY_ON));
        reveal();
        assertFalse(offerOpen());
    }

    /** Brings the player down to 0 health and runs frames until the revive offer opens. */
    static void die(Actor player) throws Exception {
        DialogueData.currentHp = 0;
        player.setAction(13, 1);
        for (int i = 0; i < 200 && !offerOpen(); i++) {
            frame();
        }
        frame();
        assertTrue(shown().startsWith(REVIVE_OFFER));
    }

    @Test
    public void dyingOffersARevivePaidRevivesAndNoEndsTheGame() throws Exception {
        GameCanvas.mapStates[1] = 0;
        GameCanvas.mapIndex = 1;
        GameCanvas.screenState = 22;
        frame();
        press(FIRE);
        for (int i = 0; i < 300 && GameCanvas.screenState != 7; i++) {
            frame();
        }
        Actor player = MapScroller.cells[GameCanvas.activeIndex];
        die(player);
        SmsSender.nextResult = 0;
        answerYes();
        frames(2);
        // A paid revive refills HP to the maximum and returns the player to action 0.
        assertEquals(DialogueData.getMaxHp(), DialogueData.currentHp);
        assertEquals(0, player.action);

        SmsSender.nextResult = 1;
        die(player);
        reveal();
        press(SOFT_RIGHT);
        frames(2);
        assertEquals(9, GameCanvas.screenState);
    }

    @Test
    public void theThirdAreaAsksForOfferFiveAndCancelGoesBackToTheLevelSelect() throws Exception {
        // Cleared so the final assertion shows that cancelling never set it.
        DialogueData.ended = false;
        GameCanvas.mapStates[2] = 0;
        GameCanvas.mapIndex = 2;
        GameCanvas.screenState = 22;
        frame();
        press(FIRE);
        assertTrue(offerOpen());
        assertTrue(shown().startsWith(LAST_OFFER));
        reveal();
        press(SOFT_RIGHT);
        frame();
        assertFalse(offerOpen());
        assertEquals(22, GameCanvas.screenState);
        assertFalse(DialogueData.ended);
    }
}

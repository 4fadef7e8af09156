/*
 * Checks two behaviours across activities that share the static Session. First, a bank made from
 * the one in hand is stored with no pack, survives a simulated restart, and stays reachable when
 * the Play and Live bank cycles are stepped through. Second, editing its pads keeps the same id.
 * Separately, a sequencer fill on a fresh pattern is read back from the recovery project after a
 * pause.
 */
package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Own banks keep their place after a restart; "Fill (last bar)" writes its hits. */
public class SlipsTest extends RobolectricCase {

    @Test public void anOwnBankStaysOwnAfterARestart() {
        LibraryActivity lib = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        click(lib, "New bank from the bank in hand");
        // The new bank becomes Session.bank; its id is the mark every later check compares
        // against.
        String id = Session.bank.id;
        // A restart: nothing in memory, everything read back from disk.
        Session.bank = null;
        Session.bankSource = "";
        lib = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        assertTrue(view(lib, "Your own bank") != null);
        // A null packId is what marks the stored bank as the user's own rather than one taken from
        // a pack.
        assertNull(new Store(lib).userBanks().get(0).packId);

        PlayActivity play = Robolectric.buildActivity(PlayActivity.class).setup().get();
        assertEquals(id, Session.bank.id);
        click(play, "Bank >");
        // One more click than there are packs lets the cycle pass every pack once, so a missing
        // own bank fails the assertion instead of looping forever.
        for (int i = 0; i <= PackData.PACKS.length && !id.equals(Session.bankSource); i++) click(play, "Bank >");
        assertEquals("Play's cycle comes back to the own bank", id, Session.bankSource);
        LiveActivity live = Robolectric.buildActivity(LiveActivity.class).setup().get();
        click(live, "Bank >");
        for (int i = 0; i <= PackData.PACKS.length && !id.equals(Session.bankSource); i++) click(live, "Bank >");
        assertEquals("Live's cycle comes back to the own bank", id, Session.bankSource);
        click(play, "Edit pads");
        touch(view(play, "Kick"), android.view.MotionEvent.ACTION_DOWN);
        // Confirming the pad-edit dialog must keep the bank's id, both in Session and as the first
        // stored user bank.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(id, Session.bank.id);
        assertEquals(id, new Store(play).userBanks().get(0).id);
    }

    @Test public void fillOnABlankPatternWritesFourHits() throws Exception {
        org.robolectric.android.controller.ActivityController<SequencerActivity> c =
                Robolectric.buildActivity(SequencerActivity.class).setup();
        SequencerActivity a = c.get();
        click(a, "Fill (last bar)");
        // The pattern is checked as the pause leaves it in the recovery project, not as it sits in
        // memory.
        c.pause();
        Pattern p = Pattern.fromJson(new org.json.JSONObject(new Prefs(a).recoveryProject()));
        String[] want = {"tom_high", "tom_mid", "tom_floor", "snare_live"};
        for (int i = 0; i < 4; i++) {
            boolean hit = false;
            // The fill lands on the last four of sixteen steps, one ref each: tom_high on step 12
            // through snare_live on 15, in whichever lane carries that ref.
            for (Pattern.Lane l : p.lanes) if (want[i].equals(l.ref) && l.steps[12 + i].on) hit = true;
            assertTrue(want[i], hit);
        }
    }
}

/*
 * Shows one scrolling library screen with three sections: sound packs, the user's samples and the
 * user's saved banks. render() clears the column and rebuilds every card from PackData,
 * SampleStore and Store. It runs on create, on resume and after each delete, rename, duplicate or
 * new bank, so the screen always shows stored state. Choosing a bank goes through Session.setBank
 * with the key "pack:<packId>" for pack-derived banks and the bank's own id otherwise. Putting a
 * sample on a pad edits Session.bank in place and saves it through persistBank.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Library = factory packs, the user's own samples and the user's own banks.
 * Premium packs that are not owned can be bought or previewed for the session.
 */
public class LibraryActivity extends BaseActivity {

    /**
     * Root vertical column inside the ScrollView; render() empties and refills it.
     */
    private LinearLayout col;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(Ui.BG);
        col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(col);
        setContentView(sv);
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilding on resume shows samples and banks that were created or edited in
        // SampleEditActivity or other screens.
        render();
    }

    private void render() {
        // Without this clear, each render would add a second copy of every section below the
        // first.
        col.removeAllViews();
        col.addView(Ui.text(this, "SOUND LIBRARY", 20, Ui.GOLD, true));
        col.addView(Ui.text(this,
                "Every factory sound is synthesised inside the app - original, licence-clean, yours to record with. Core packs work fully offline.",
                12, Ui.MUTED, false));

        col.addView(Ui.text(this, "PACKS", 15, Ui.GOLD, true));
        for (PackData.Pack p : PackData.PACKS) {
            // Free packs are always unlocked; a premium pack is unlocked only once prefs records
            // it as owned.
            boolean unlocked = !p.premium || prefs.packOwned(p.id);
            LinearLayout c = card();
            c.addView(Ui.text(this, p.name + (p.premium ? (unlocked ? "  (yours)" : "  (premium)") : ""), 15, Ui.CREAM, true));
            c.addView(Ui.text(this, p.genre, 12, Ui.MUTED, false));
            LinearLayout actions = Ui.row(this);
            if (unlocked) {
                actions.addView(Ui.button(this, "Use this bank", v -> {
                    // Keep the user's edited copy of this pack if they made one.
                    Store.Bank copy = null;
                    // An edited factory pack is stored under the id "pack_<packId>" (see
                    // persistBank). If several banks match, the loop keeps overwriting, so the
                    // last one listed wins.
                    for (Store.Bank ub : new Store(this).userBanks())
                        if (("pack_" + p.id).equals(ub.id)) copy = ub;
                    // Both the saved copy and a fresh bank built from the pack use the same
                    // session key, "pack:<id>".
                    Session.setBank(this, copy != null ? copy : Store.bankFromPack(p), "pack:" + p.id);
                    toast(p.name + " is in hand. Open Play Pads.");
                }));
                actions.addView(Ui.button(this, "Hear a pad", v -> {
                    // Builds a fresh bank from the pack and plays its first pad's sound. If the
                    // sound lookup returns null, nothing plays.
                    PadSynth.SoundDef sd = PackData.sound(Store.bankFromPack(p).pads[0].ref);
                    if (sd != null) engine.hit(sd, -1, 0.9f, 1f, false, 0);
                }));
            } else {
                actions.addView(Ui.button(this, "Buy in Premium",
                        v -> startActivity(new Intent(this, PremiumActivity.class))));
                actions.addView(Ui.button(this, "Preview (watch an advert)", v -> previewPack(p)));
            }
            c.addView(actions);
            col.addView(c);
        }

        // ---- my samples -----------------------------------------------
        col.addView(Ui.text(this, "MY SAMPLES", 15, Ui.GOLD, true));
        col.addView(Ui.text(this,
                "Import a WAV or MP3, or record the microphone. Edit in the Sample Editor, then put the sound on any pad.",
                12, Ui.MUTED, false));
        LinearLayout rec = Ui.row(this);
        rec.addView(Ui.goldButton(this, "Import / Record a sample",
                v -> startActivity(new Intent(this, SampleEditActivity.class))));
        col.addView(rec);
        SampleStore ss = new SampleStore(this);
        for (SampleStore.Sample s : ss.list()) {
            LinearLayout c = card();
            c.addView(Ui.text(this, s.name, 15, Ui.CREAM, true));
            c.addView(Ui.text(this, s.folder, 12, Ui.MUTED, false));
            LinearLayout a = Ui.row(this);
            a.addView(Ui.button(this, "Play", v -> {
                // Decodes the sample at the engine's current sample rate; a null or empty buffer
                // is skipped without any message.
                float[] pcm = ss.load(s, engine.sampleRate());
                if (pcm != null && pcm.length > 0)
                    engine.hitBuffer(pcm, -1, 0.9f, 1f, false, 0);
            }));
            a.addView(Ui.button(this, "Edit", v -> {
                Intent it = new Intent(this, SampleEditActivity.class);
                it.putExtra("sample_id", s.id);
                startActivity(it);
            }));
            a.addView(Ui.button(this, "Put on a pad", v -> assignSample(s)));
            a.addView(Ui.button(this, "Delete", v -> new AlertDialog.Builder(this)
                    .setTitle("Delete sample?")
                    .setMessage(s.name + " will be removed from this phone.")
                    .setPositiveButton("Delete", (d, i) -> { ss.delete(s); render(); })
                    .setNegativeButton("Keep", null).show()));
            c.addView(a);
            col.addView(c);
        }

        // ---- my banks (Sound Pack Builder) ----------------------------
        col.addView(Ui.text(this, "MY BANKS - SOUND PACK BUILDER", 15, Ui.GOLD, true));
        col.addView(Ui.button(this, "New bank from the bank in hand", v -> {
            // Copies the bank in hand, so later edits to the new bank leave the original
            // untouched.
            Store.Bank copy = Session.ensureBank(this).copy();
            // The id comes from the current time in milliseconds.
            copy.id = "bank_" + System.currentTimeMillis();
            // Clearing packId makes Store and the "Use" button treat this as the user's own bank,
            // not a pack copy.
            copy.packId = null;
            copy.name += " (my bank)";
            new Store(this).saveUserBank(copy);
            // packId is null here, so the session key is the bank's own id, matching the "Use"
            // button below.
            Session.setBank(this, copy, copy.id);
            render();
            toast("Your bank is saved and in hand. Rebuild it in Play Pads > Edit pads.");
        }));
        for (Store.Bank b : new Store(this).userBanks()) {
            LinearLayout c = card();
            c.addView(Ui.text(this, b.name, 15, Ui.CREAM, true));
            // Whether packId is set decides the label shown under the bank name.
            c.addView(Ui.text(this, b.packId != null ? "Your copy of a factory pack" : "Your own bank", 12, Ui.MUTED, false));
            LinearLayout a = Ui.row(this);
            a.addView(Ui.button(this, "Use", v -> {
                // Uses the same key scheme as "Use this bank", so a pack copy and its factory pack
                // share the "pack:<id>" key.
                if (b.packId != null) Session.setBank(this, b, "pack:" + b.packId);
                else Session.setBank(this, b, b.id);
                toast(b.name + " is in hand.");
            }));
            a.addView(Ui.button(this, "Rename", v -> renameBank(b)));
            a.addView(Ui.button(this, "Duplicate", v -> {
                Store.Bank d = b.copy();
                d.id = "bank_" + System.currentTimeMillis();
                d.name = b.name + " copy";
                // A duplicate is the user's own bank, so its saves never land on the pack copy.
                d.packId = null;
                new Store(this).saveUserBank(d);
                render();
            }));
            a.addView(Ui.button(this, "Export", v -> exportBank(b)));
            a.addView(Ui.button(this, "Delete", v -> new AlertDialog.Builder(this)
                    .setTitle("Delete bank?").setMessage(b.name + " will be removed.")
                    .setPositiveButton("Delete", (d, i) -> { new Store(this).deleteUserBank(b.id); render(); })
                    .setNegativeButton("Keep", null).show()));
            c.addView(a);
            col.addView(c);
        }

        col.addView(Ui.text(this, "MY LIBRARY", 15, Ui.GOLD, true));
        col.addView(Ui.button(this, "User Guide (PDF) - read or share",
                v -> startActivity(new Intent(this, AboutActivity.class))));

        // House advert banner at the foot of the list.
        View ad = HouseAds.banner(this);
        // The banner spans the full width at a fixed height of 56 dp.
        LinearLayout.LayoutParams adLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 56));
        adLp.topMargin = Ui.dp(this, 12);
        ad.setLayoutParams(adLp);
        col.addView(ad);
    }

    private LinearLayout card() {
        // Builds one panel card: full width, content height, 8 dp above it so stacked cards stay
        // apart.
        LinearLayout c = Ui.col(this);
        c.setBackground(Ui.panelDrawable());
        c.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = Ui.dp(this, 8);
        c.setLayoutParams(p);
        return c;
    }

    /** Watch an advert to preview a premium pack for this session. */
    private void previewPack(PackData.Pack p) {
        // Ad-free users have no rewarded advert to watch, so preview is refused before any advert
        // is requested.
        if (Entitlement.adFree(this)) {
            toast("You are Ad-Free, so there is no advert to watch. This pack is a separate purchase in Premium.");
            return;
        }
        // showRewarded reports whether an advert could be shown; the callback may run later.
        boolean shown = HouseAds.showRewarded(this, new HouseAds.RewardCallback() {
            @Override
            public void onReward() {
                // Sets the session fields directly rather than through Session.setBank, then opens
                // PlayActivity with the preview bank in hand.
                Session.previewBank = Store.bankFromPack(p);
                Session.bank = Session.previewBank;
                toast("Previewing " + p.name + " for this session. It is not yours yet - buying keeps it forever.");
                startActivity(new Intent(LibraryActivity.this, PlayActivity.class));
            }
            @Override
            public void onClosed() { }
        });
        // If no advert was shown, the reward callback is not reached from here, so the user is
        // told to retry or buy.
        if (!shown)
            toast("No advert is ready yet. Give it a moment and try again - or buy the pack in Premium.");
    }

    private void assignSample(SampleStore.Sample s) {
        // Assumes the bank has at least 16 pads; the dialog lists pads 1 to 16 with their current
        // labels.
        String[] pads = new String[16];
        Store.Bank b = Session.ensureBank(this);
        for (int i = 0; i < 16; i++) pads[i] = "Pad " + (i + 1) + " - " + b.pads[i].label;
        new AlertDialog.Builder(this).setTitle("Put '" + s.name + "' on which pad?")
                .setItems(pads, (d, i) -> {
                    // Reads Session.bank when a pad is picked, not the bank b captured when the
                    // dialog opened.
                    Store.Bank cur = Session.bank;
                    // The "sample:<id>" ref points the pad at a user sample instead of a factory
                    // sound.
                    cur.pads[i].ref = "sample:" + s.id;
                    cur.pads[i].label = s.name;
                    persistBank(cur);
                    toast("On pad " + (i + 1) + " in " + cur.name + ".");
                }).show();
    }

    /** Persist the bank being edited so pad changes are never lost. */
    private void persistBank(Store.Bank b) {
        // A customised factory pack is saved as the user's copy of that pack.
        if (b.packId != null && !"user".equals(b.id)) b.id = "pack_" + b.packId;
        // Fallback for banks with no id. Example: packId "kit" with id "x" becomes "pack_kit", the
        // id "Use this bank" looks for; a bank with a null packId and an empty id becomes
        // "bank_<ms>".
        if (b.id == null || b.id.isEmpty()) b.id = "bank_" + System.currentTimeMillis();
        new Store(this).saveUserBank(b);
    }

    private void renameBank(Store.Bank b) {
        EditText e = new EditText(this);
        e.setText(b.name);
        e.setTextColor(Ui.INK);
        new AlertDialog.Builder(this).setTitle("Rename bank").setView(e)
                .setPositiveButton("Save", (d, i) -> {
                    // The name is trimmed; a blank entry is ignored, so the old name stays and the
                    // dialog just closes.
                    String n = e.getText().toString().trim();
                    if (!n.isEmpty()) { b.name = n; new Store(this).saveUserBank(b); render(); }
                }).setNegativeButton("Cancel", null).show();
    }

    private void exportBank(Store.Bank b) {
        try {
            // The file name keeps only letters, digits, spaces, underscores and hyphens. For
            // example, "Boom/Bap #2" becomes "BoomBap 2.drumpad-bank.json"; an existing file with
            // the same name is overwritten.
            File f = new File(new Store(this).exportsDir(),
                    b.name.replaceAll("[^A-Za-z0-9 _-]", "") + ".drumpad-bank.json");
            Files.write(f.toPath(),
                    b.toJson().toString(2).getBytes(StandardCharsets.UTF_8));
            Intent s = new Intent(Intent.ACTION_SEND);
            s.setType("application/json");
            // The authority must match the FileProvider declared for this package, or
            // getUriForFile throws and the catch below shows the failure toast.
            s.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", f));
            // Lets the receiving app read the shared content URI without storage permission.
            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(s, "Export bank"));
        } catch (Exception e) { toast("Export failed on this phone."); }
    }

    /**
     * All messages on this screen use the long toast duration.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}

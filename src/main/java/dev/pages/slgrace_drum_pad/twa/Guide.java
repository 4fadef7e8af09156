/*
 * Produces the user guide as a PDF in the app's private files directory, building it once and
 * returning the same file on later calls. The static SECTIONS table holds heading and body pairs.
 * makePdf draws a title block, then for each pair asks wrap to split the body into lines of up to
 * 88 characters. When a section would not fit, it starts a new A4 page, then draws the heading and
 * lines with fixed spacing before writing the document out.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Generates a multi-page, styled PDF of the user guide from the sections below. */
public final class Guide {

    /**
     * Each row is a pair: index 0 is the heading drawn with the heading paint, and index 1 is the
     * body passed to wrap. A "\n\n" inside a body prints as one empty line, because wrap splits on
     * single newlines and keeps the empty piece. Rows print in array order, and a section is never
     * split across pages.
     */
    public static final String[][] SECTIONS = {
        {"Welcome to Beatloft Drum Pad",
         "Beatloft Drum Pad turns your phone into a drum machine and performance instrument. "
       + "Sixteen pads, real synthesised sounds, a step sequencer, a mixer, real effects, your "
       + "own samples, MIDI, and lessons - all in one app, all working offline.\n\n"
       + "Nothing here needs an account. Your sounds, patterns and recordings stay on your "
       + "phone unless YOU choose to share them."},

        {"1. Playing the pads",
         "Open Play Pads. Tap a pad to play its sound; tap several together - the app hears "
       + "every finger. The layout button switches the grid: 4x4, 4x3, 3x3, 2x4 and 4x2. Bank "
       + "arrows move between sound packs. Tap EDIT, then a pad, to rename it, recolour it, "
       + "change its sound, pitch, volume, pan, mode and choke group.\n\n"
       + "Pad modes: One-shot plays the whole sound. Loop repeats until you tap again. Hold "
       + "plays while your finger stays down. Toggle starts and stops on taps. Choke groups "
       + "make pads silence each other - the classic pair is open and closed hi-hat."},

        {"2. Velocity - how hard a hit lands",
         "Velocity changes a sound's loudness AND its character, like a real drum. In Settings "
       + "choose: Fixed (every hit equal), Touch Area (a bigger touch area reads as a harder "
       + "hit), or Device Pressure (used only on phones that truly report touch pressure - the "
       + "app never pretends). Humanised mode adds small natural variation so repeated hits "
       + "feel played, not stamped."},

        {"3. Sound packs and your own banks",
         "The Sound Library holds the packs: Starter, Afrobeat, Afropop, Amapiano, Gospel, "
       + "Worship, Highlife, Hip-hop, Trap, R&B, Dancehall, Reggae, House, Deep House, EDM, "
       + "Techno, Drill, Pop, Funk and Jazz-Electronic. Every pack is synthesised in the app - "
       + "no samples were taken from anyone's music.\n\n"
       + "Sound Pack Builder: duplicate any pack into My Banks, then rebuild it your way - "
       + "your sounds, your colours, your names. Banks export as files you can keep and share."},

        {"4. Your own samples",
         "In the Sound Library, My Samples: import a WAV or MP3 from your phone, or record the "
       + "microphone. The Sample Editor shows the waveform: drag the handles to trim, then "
       + "normalise, fade, reverse, or shift pitch and speed (they move together, like classic "
       + "samplers - the app says so plainly). Save, then assign the sample to any pad from the "
       + "pad editor."},

        {"5. The African Groove Builder",
         "Choose a genre - Afrobeat, Afropop, Highlife, Gospel or Amapiano - set the tempo and "
       + "energy, and the Builder writes a real starting groove: shekere that never stops, "
       + "talking kick and snare, and for Amapiano a log-drum line that walks true scale notes. "
       + "It is a starting point, never a finished cage: open it in the Sequencer and make it "
       + "yours."},

        {"6. The step sequencer",
         "Each row is a sound; each square is one sixteenth of a bar. Tap to place hits. Tap a "
       + "placed step (in Professional mode) to edit velocity, probability (how likely it plays "
       + "each pass), ratchets (quick repeats), flam (a grace hit just before), and nudge "
       + "(micro-timing). Pattern length runs 16 to 64 steps, and lanes can carry their own "
       + "lengths for polyrhythm. Swing delays the off-beats; humanise adds a human wobble. "
       + "Chain patterns to build sections, use Undo freely, and let the Variation button "
       + "propose a cousin of your pattern - it never touches your original."},

        {"7. Beat library and the Rhythm Assistant",
         "The Beat Library holds ready grooves by genre, tempo and difficulty. Preview one, "
       + "load it, edit it, save your own version. The Smart Rhythm Assistant suggests grooves "
       + "and the pack that fits them, by genre, tempo and energy. Suggestions are always "
       + "editable drafts - never finished recordings, and never locked."},

        {"8. Live Performance mode",
         "Big pads, your banks one tap away, tempo at your thumb, patterns and loops firing "
       + "together, and a performance lock so a stray touch never opens a menu mid-song. "
       + "Record your performance from here too. No adverts or pop-ups ever appear in Live "
       + "mode. Use wired headphones for the tightest timing - Bluetooth adds delay no app can "
       + "remove."},

        {"9. Effects - all real",
         "Every effect in the FX Rack truly processes the sound: low/high-pass filter, reverb, "
       + "tempo delay, distortion, bit crusher, chorus, flanger, phaser, compressor, stutter "
       + "(beat repeat), tape stop and pitch. The X/Y pad drives the filter - across for "
       + "cutoff, up for bite. Save your settings as presets. In Professional mode every knob "
       + "is open; in Beginner mode the rack stays friendly."},

        {"10. The mixer",
         "Sixteen channel strips: volume, pan, mute, solo, reverb send, delay send - saved with "
       + "your bank. The master strip watches the level meter; the compressor and limiter "
       + "guard against clipping. If the meter lives in the red, pull the master down - clean "
       + "and loud beats loud and broken."},

        {"11. Recording and exporting",
         "Record a performance: My Projects and Recordings captures the actual audio you play, "
       + "saved as a WAV master. Export patterns and performances as MIDI files any music app "
       + "can open. WAV is full quality for production; share recordings straight from the app "
       + "with Android's share sheet. Your recordings belong to you."},

        {"12. Projects and safety",
         "Projects keep pads, samples, patterns, effects, mixer, tempo and arrangements "
       + "together. The app autosaves as you work and keeps a recovery copy, so a flat battery "
       + "never eats a beat. Rename, duplicate and delete from My Projects."},

        {"13. MIDI controllers",
         "Connect a USB or Bluetooth MIDI pad controller or keyboard: MIDI Setup lists devices, "
       + "opens them, and maps their notes to your pads with velocity. The mapping table is "
       + "yours to edit. What is promised here is what the app does: note input with velocity "
       + "on the devices Android itself supports. If a controller misbehaves, the guide inside "
       + "MIDI Setup walks the checks."},

        {"14. Learning Academy and Practice Coach",
         "Lessons run from your first beat to professional tools: counting, swing, velocity, "
       + "fills, layering, building Afrobeat and Amapiano patterns, recording and playing "
       + "live. Practical lessons end with an echo drill - the app plays, you play it back, and "
       + "the Coach scores what you actually played. The Coach also sets tempo challenges and "
       + "reads your progress honestly."},

        {"15. Beginner and Professional modes",
         "Beginner mode keeps the doors simple; Professional mode opens the deep controls (step "
       + "editing, choke groups, sends, mapping tables). Switch any time in Settings - "
       + "switching never deletes anything."},

        {"16. Ad-Free and premium packs",
         "Beatloft Drum Pad is free, supported by adverts that never appear while you play, "
       + "record or perform. The Lifetime Ad-Free purchase (one payment, shown clearly before "
       + "checkout) removes every advert forever on this purchase identity, verified securely "
       + "by our payment partner - never trust a success screen; the app confirms with the "
       + "server before switching adverts off. Restore works after reinstalling: use the same "
       + "email and your purchase reference. Ad-Free does not unlock premium sound packs; "
       + "those are separate, also one-time, and also restorable."},

        {"17. Honest notes",
         "This app synthesises its sounds live on your phone - that is why it is small and "
       + "works offline. MP3 import works; MP3 export is not offered because Android has no "
       + "built-in MP3 encoder and we will not ship a fake one - export WAV (better quality) "
       + "or MIDI. Touch pressure is used only where a phone truly provides it. Latency is at "
       + "its best with the Low-Latency Profile on and wired headphones."},

        {"About this app",
         "Beatloft Drum Pad is made by Beatloft, a Christian digital media house: music, media and "
       + "honest tools, from Nigeria to the world. The sounds in this app are original synthesis "
       + "- your recordings made with them are yours.\n\n"
       + "Learning music properly? Visit our school - Harbor Music Academy - from the About "
       + "page. God bless your music."},
    };

    /** Render the guide to a PDF file and return it. Reused on later calls. */
    public static File makePdf(Context ctx) {
        // Output lives under the app-private files directory, so no storage permission is needed;
        // mkdirs covers a first run where the folder is absent.
        File dir = new File(ctx.getFilesDir(), "drumpad");
        if (!dir.exists()) dir.mkdirs();
        File out = new File(dir, "Beatloft-Drum-Pad-User-Guide.pdf");
        // A file over 1000 bytes counts as already rendered and is returned without redrawing, so
        // edits to SECTIONS only show once this file is removed. A smaller file, such as an empty
        // one left by a failed write, is rebuilt and overwritten.
        if (out.exists() && out.length() > 1000) return out;

        PdfDocument doc = new PdfDocument();
        // 595 by 842 points is the A4 page size in PDF units; M is both the left edge of all text
        // and the top and bottom limit used for page breaks.
        final int PW = 595, PH = 842, M = 48;
        // Title and heading paints share the dark colour and fake bold and differ only in size;
        // body text and the subtitle get their own colours and sizes.
        Paint title = new Paint(); title.setColor(0xFF14264C); title.setTextSize(26f); title.setFakeBoldText(true);
        Paint heading = new Paint(); heading.setColor(0xFF14264C); heading.setTextSize(17f); heading.setFakeBoldText(true);
        Paint ink = new Paint(); ink.setColor(0xFF222222); ink.setTextSize(12.5f);
        Paint subtitle = new Paint(); subtitle.setColor(0xFF8A6D1F); subtitle.setTextSize(14f);

        int pageNo = 1;
        PdfDocument.Page page = doc.startPage(new PdfDocument.PageInfo.Builder(PW, PH, pageNo).create());
        Canvas c = page.getCanvas();
        // y is the baseline of the next line of text; drawText paints glyphs above the baseline,
        // so starting at M + 10 keeps the first line below the margin. The title block moves y
        // from 58 to 88 and then to 128 before the first section.
        int y = M + 10;
        c.drawText("BEATLOFT DRUM PAD", M, y, title); y += 30;
        c.drawText("The Complete User Guide", M, y, subtitle); y += 40;

        int lineH = 19;
        for (String[] s : SECTIONS) {
            // Wrapping counts characters rather than measuring drawn width, so line length on the
            // page varies with the letters used.
            String[] lines = wrap(s[1], 88);
            // need is an estimate made before drawing: 30 for the heading, 19 per line and 14
            // after. A five-line body needs 30 + 95 + 14 = 139, while drawing it moves y by 24 +
            // 95 + 12 = 131, so the estimate leaves slack. The limit is PH - M = 794, so with y at
            // 700 that section moves to a new page.
            int need = 30 + lines.length * lineH + 14;
            if (y + need > PH - M) {
                // The open page must be finished before the next startPage, because PdfDocument
                // allows only one page in progress at a time.
                doc.finishPage(page);
                pageNo++;
                // Page numbers start at 1 and rise by one per break; every page gets the same A4
                // size, and y restarts at 58 with no title block.
                page = doc.startPage(new PdfDocument.PageInfo.Builder(PW, PH, pageNo).create());
                c = page.getCanvas();
                y = M + 10;
            }
            c.drawText(s[0], M, y, heading); y += 24;
            for (String ln : lines) { c.drawText(ln, M, y, ink); y += lineH; }
            // Sections are separated by 12 points on top of the last line's 19-point step.
            y += 12;
        }
        // The last page is finished here because the loop only finishes a page when it needs a
        // break.
        doc.finishPage(page);
        // Writing happens after every page is finished; an exception while writing is dropped and
        // the File is returned anyway, leaving the size check above to decide on the next call
        // whether to redraw.
        try (FileOutputStream fos = new FileOutputStream(out)) { doc.writeTo(fos); }
        catch (Exception ignored) { }
        // close releases the document's native resources and must follow writeTo, since a closed
        // document can no longer be written.
        doc.close();
        return out;
    }

    /** Wrap text into lines of about maxChars, splitting on newlines and words. */
    private static String[] wrap(String s, int maxChars) {
        // Each paragraph is filled greedily: words join cur until the next word plus its space
        // would pass maxChars, then cur is emitted and the word starts a new line. With maxChars
        // 88, an 84-character line followed by "pads" gives 84 + 4 + 1 = 89 > 88, so "pads" moves
        // down; a 3-letter word gives 88 and stays.
        List<String> lines = new ArrayList<>();
        // Splitting on a single newline turns "A\n\nB" into "A", "", "B", so exactly one blank
        // line separates paragraphs.
        for (String para : s.split("\n")) {
            if (para.isEmpty()) { lines.add(""); continue; }
            StringBuilder cur = new StringBuilder();
            // Words split on single spaces only, so punctuation and hyphens stay attached to their
            // words.
            for (String w : para.split(" ")) {
                if (cur.length() + w.length() + 1 > maxChars) {
                    lines.add(cur.toString()); cur = new StringBuilder(w);
                } else {
                    if (cur.length() > 0) cur.append(' ');
                    cur.append(w);
                }
            }
            // Flushes the last partial line of each paragraph; an empty builder adds nothing.
            if (cur.length() > 0) lines.add(cur.toString());
        }
        return lines.toArray(new String[0]);
    }

    /**
     * The private constructor keeps the class static-only.
     */
    private Guide() { }
}

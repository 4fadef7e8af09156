/*
 * Drives the About screen and the guide PDF under Robolectric. The first test follows Home's About
 * button to AboutActivity and checks that each title in Guide.SECTIONS is shown. It then presses
 * the read and share buttons and inspects the intents they start. The second test builds the PDF
 * directly with Guide.makePdf and checks its text form: the header and trailer, the page total in
 * the page tree, one page object and one A4 media box per page, and every section title drawn as a
 * text string.
 */
package dev.pages.slgrace_drum_pad.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AboutTest extends RobolectricCase {

    /** Home's button opens About: every section shown, the PDF handed to a viewer and a chooser. */
    @Test public void aboutShowsTheGuideAndHandsOutItsPdf() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "About & User Guide");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        // s[0] is the section's title; it is both the text looked up and the assertion message, so
        // a missing section names itself.
        for (String[] s : Guide.SECTIONS) assertNotNull(s[0], view(about, s[0]));

        click(about, "Read the guide (PDF)");
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        assertEquals("content", uri.getScheme());
        assertEquals(about.getPackageName() + ".fileprovider", uri.getAuthority());
        // The URI path is resolved against the files directory, so the served file must sit in
        // filesDir/drumpad. A size over 1000 bytes shows that a real document was written.
        File made = new File(about.getFilesDir(), uri.getPath());
        assertEquals(new File(about.getFilesDir(), "drumpad"), made.getParentFile());
        // Without the read-grant flag, the receiving viewer could not open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(made.length() > 1000);

        click(about, "Share the guide (PDF)");
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT. Its stream must be the same URI
        // the viewer got.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    /** The guide PDF: several A4 pages, as many as its page tree counts, and every title. */
    @Test public void guidePdfHasItsPagesAndTitles() throws Exception {
        File f = Guide.makePdf(RuntimeEnvironment.getApplication());
        // A copy in target/ for a manual look with pdfinfo or pdftotext.
        Files.copy(f.toPath(), Paths.get("target", "user-guide.pdf"),
                StandardCopyOption.REPLACE_EXISTING);
        // ISO-8859-1 maps each byte to exactly one char, so binary stream bytes cannot upset the
        // text searches that follow.
        String pdf = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.") && pdf.endsWith("%%EOF\n"));
        // The first /Count match is read as the total number of pages.
        Matcher tree = Pattern.compile("/Count (\\d+)").matcher(pdf);
        assertTrue(tree.find());
        int pages = Integer.parseInt(tree.group(1));
        assertTrue(pages > 1);
        // "/Page\b" leaves out "/Pages", the page tree.
        assertEquals(pages, count(pdf, "/Type /Page\\b"));
        // 595 by 842 points is the A4 page size.
        assertEquals(pages, count(pdf, "/MediaBox \\[0 0 595 842\\]"));
        // Each title must appear as a literal string operand followed by Tj; a title that is
        // escaped or split across strings would not match.
        for (String[] s : Guide.SECTIONS) assertTrue(s[0], pdf.contains("(" + s[0] + ") Tj"));
    }

    /**
     * Counts the non-overlapping matches of regex in s.
     */
    private static long count(String s, String regex) {
        return Pattern.compile(regex).matcher(s).results().count();
    }
}

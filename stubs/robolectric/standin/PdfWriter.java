/*
 * Stand-in for Android's PDF writer (android.graphics.pdf.PdfDocument). Under Robolectric the
 * native document is never created, so startPage throws "document is closed!". This shadow keeps
 * the text each page's canvas is given and writes it out as a small, valid PDF: one page per
 * finished page at its size, each text in Helvetica at its position and size.
 */
package standin;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class PdfWriter {

    /** One text as drawn: its baseline start and its size. */
    private record Text(String text, float x, float y, float size) { }

    /** A page's canvas: it keeps each text drawn on it. */
    private static final class TextCanvas extends Canvas {
        final List<Text> texts = new ArrayList<>();

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(new Text(text, x, y, paint.getTextSize()));
        }
    }

    @RealObject private PdfDocument real;
    private final List<PdfDocument.Page> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // Page's only constructor is private: the real document builds it around its own canvas.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new TextCanvas()),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page);
    }

    @Implementation
    protected void close() {
        pages.clear();
        // The constructor opened this guard; left open, it is reported as a leak.
        ((CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
    }

    /**
     * Objects: 1 catalog, 2 page tree, 3 font, then for page i its page object (4 + 2i) and its
     * content stream (5 + 2i). The xref table gives each object's byte offset.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // The second line's high bytes mark the file as binary for tools that sniff it.
        put(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        obj(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        obj(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        obj(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica"
                + " /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            PdfDocument.PageInfo info = pages.get(i).getInfo();
            int h = info.getPageHeight();
            obj(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + info.getPageWidth()
                    + " " + h + "] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            StringBuilder s = new StringBuilder();
            for (Text t : ((TextCanvas) pages.get(i).getCanvas()).texts) {
                // PDF's y axis points up from the page's foot, the canvas's down from its top.
                s.append(String.format(Locale.ROOT, "BT /F1 %.2f Tf %.2f %.2f Td (",
                        t.size, t.x, h - t.y))
                        .append(t.text.replace("\\", "\\\\").replace("(", "\\(")
                                .replace(")", "\\)"))
                        .append(") Tj ET\n");
            }
            // Latin-1 bytes match WinAnsi for this text; anything outside it becomes '?'. The round
            // trip makes one char per byte, so the length below counts bytes.
            String content = new String(s.toString().getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.ISO_8859_1);
            obj(pdf, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content
                    + "\nendstream");
        }
        int xref = pdf.size();
        // Every xref entry is exactly 20 bytes, its line ending included.
        int n = offsets.size() + 1;
        StringBuilder x = new StringBuilder("xref\n0 " + n + "\n0000000000 65535 f \n");
        for (int o : offsets) x.append(String.format(Locale.ROOT, "%010d 00000 n \n", o));
        x.append("trailer\n<< /Size ").append(n).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        put(pdf, x.toString());
        pdf.writeTo(out);
    }

    private static void obj(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        put(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void put(ByteArrayOutputStream pdf, String s) {
        pdf.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}

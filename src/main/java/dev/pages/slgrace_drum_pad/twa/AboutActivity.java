package dev.pages.slgrace_drum_pad.twa;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

/** About & User Guide: every guide section on screen, and the guide as a PDF to read or share. */
public class AboutActivity extends BaseActivity {

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);
        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(col);
        setContentView(scroll);

        col.addView(Ui.text(this, "ABOUT & USER GUIDE", 20, Ui.GOLD, true));
        for (String[] s : Guide.SECTIONS) {
            col.addView(Ui.text(this, s[0], 16, Ui.GOLD, true));
            col.addView(Ui.text(this, s[1], 13, Ui.CREAM, false));
        }
        col.addView(Ui.goldButton(this, "Read the guide (PDF)", v -> readPdf()));
        col.addView(Ui.button(this, "Share the guide (PDF)", v -> sharePdf()));
    }

    /** The guide PDF as a content URI; only files under files/drumpad/ can be handed out. */
    private Uri pdfUri() {
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                Guide.makePdf(this));
    }

    private void readPdf() {
        // No PDF viewer installed (or a failed URI) ends in the toast.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(pdfUri(), "application/pdf");
            // Without this flag the viewer could not read the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) { toast("No app on this phone can open a PDF - try Share instead."); }
    }

    private void sharePdf() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("application/pdf");
            i.putExtra(Intent.EXTRA_STREAM, pdfUri());
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "Share the user guide"));
        } catch (Exception e) { toast("Sharing is not available on this phone."); }
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}

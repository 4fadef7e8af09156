/*
 * Builds a scrollable MIDI setup screen, lists the devices the system MIDI service reports, and
 * opens the one the user taps so that its first output port feeds one shared receiver. The
 * receiver turns note-on messages into pad strikes through the note-to-pad mapping held in prefs.
 * It turns clock pulses into a rolling tempo estimate kept in clockBpm, which the MIDI thread
 * writes and the UI label and the tempo button read. Each mapping row cycles its note through the
 * pads and Off. Opening a new device first closes the previous port and device, and onDestroy
 * closes whichever pair is open.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** MIDI input over USB or Bluetooth.
 *
 * Any connected controller's notes strike your pads with velocity, and its
 * MIDI clock can set the tempo. Only notes mapped to pads strike anything, and
 * a controller that Android itself cannot see cannot be used. */
public class MidiActivity extends BaseActivity {

    /**
     * Stays null when the phone offers no MIDI service; device buttons are only added when it is
     * non-null, so openDevice can use it directly.
     */
    private MidiManager manager;
    /* The currently open input connection. */
    private MidiDevice openDevice;
    /**
     * The device's output port 0, which carries messages from the controller into the app; it is
     * what the receiver is connected to.
     */
    private MidiOutputPort outPort;

    /* MIDI clock: 24 pulses per quarter note. Gather a steady run, derive BPM. */
    private final List<Long> clockPulses = new ArrayList<>();
    /**
     * Volatile because the MIDI callback writes it and the UI thread reads it; it stays 0 until at
     * least 25 clock pulses have arrived.
     */
    private volatile float clockBpm;
    private TextView clockLine;
    private TextView statusLine;

    /**
     * Scans every byte of the delivered slice. Data bytes are always below 0x80, so they never
     * match the clock byte 0xF8 or a 0x9n note-on status.
     */
    private final MidiReceiver receiver = new MidiReceiver() {
        @Override public void onSend(byte[] data, int offset, int count, long timestamp) {
            for (int i = offset; i < offset + count; i++) {
                int b = data[i] & 0xFF;
                if (b == 0xF8) onClockPulse();                       /* clock   */
                else if ((b & 0xF0) == 0x90 && i + 2 < offset + count) {
                    int note = data[i + 1] & 0x7F, vel = data[i + 2] & 0x7F;
                    // A note-on with velocity 0 acts as a note-off and is ignored here.
                    if (vel > 0) {
                        int pad = prefs.midiPadFor(note);
                        // A negative pad means the note is set to Off or not mapped; velocity is
                        // scaled so that 127 gives 1.0 and 64 gives about 0.50.
                        if (pad >= 0) Session.strike(MidiActivity.this, pad, vel / 127f);
                    }
                }
            }
        }
    };

    /** Called for every clock pulse: collect the timestamp and refresh the tempo readout. */
    private void onClockPulse() {
        // Uses the arrival time rather than the MIDI timestamp, so delivery jitter enters the
        // estimate.
        long now = System.nanoTime();
        synchronized (clockPulses) {
            clockPulses.add(now);
            // Keeps at most 48 pulses, which is two quarter notes of clock.
            if (clockPulses.size() > 48) clockPulses.remove(0);
            // 25 pulses span 24 intervals, one full quarter note, the shortest run that is used.
            if (clockPulses.size() >= 25) {
                long span = clockPulses.get(clockPulses.size() - 1) - clockPulses.get(0);
                double intervals = clockPulses.size() - 1;
                // At 120 BPM pulses are about 20,833,333 ns apart, so 48 pulses give 47 intervals
                // over about 979,166,667 ns, and 47 / 24 * 60e9 / 979,166,667 = 120; the span
                // check avoids dividing by zero.
                if (span > 0) clockBpm = (float) (intervals / 24.0 * 60_000_000_000.0 / span);
            }
        }
        // The label changes only for plausible tempos between 20 and 400, so early or noisy
        // estimates leave the old text in place.
        if (clockLine != null) runOnUiThread(() -> {
            if (clockBpm > 20 && clockBpm < 400)
                clockLine.setText("MIDI clock received: about " + Math.round(clockBpm));
        });
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Ui.BG);

        LinearLayout col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        scroll.addView(col);
        setContentView(scroll);

        col.addView(Ui.text(this, "MIDI SETUP", 20, Ui.GOLD, true));
        statusLine = Ui.text(this, "", 13, Ui.CREAM, false);
        col.addView(statusLine);

        clockLine = Ui.text(this, "MIDI clock: none received yet.", 13, Ui.MUTED, false);
        col.addView(clockLine);
        col.addView(Ui.button(this, "Use the clock tempo", v -> {
            if (clockBpm > 20 && clockBpm < 400) {
                prefs.setBpm(Math.round(clockBpm));
                toast("Tempo set to " + Math.round(clockBpm) + " BPM from MIDI clock.");
            } else toast("No steady MIDI clock received yet.");
        }));

        col.addView(Ui.text(this, "DEVICES", 15, Ui.GOLD, true));
        // getSystemService may return null here, which the next branch reports.
        manager = (MidiManager) getSystemService(MIDI_SERVICE);
        if (manager == null) {
            statusLine.setText("This phone does not offer MIDI services.");
        } else {
            // The device list is read once when the screen is created, so a controller connected
            // later only shows up after the page is opened again.
            MidiDeviceInfo[] devices = manager.getDevices();
            if (devices.length == 0) {
                statusLine.setText("No MIDI device connected yet. Connect one (guide below), then come back to this page.");
            } else {
                statusLine.setText("Tap a device to open it. Notes you play on it will strike the mapped pads.");
                for (MidiDeviceInfo d : devices) {
                    String name = "MIDI device";
                    // Falls back to the generic name when the property is missing or reading the
                    // properties throws.
                    try {
                        Bundle props = d.getProperties();
                        String n = props.getString(MidiDeviceInfo.PROPERTY_NAME);
                        if (n != null) name = n;
                    } catch (Throwable ignored) {}
                    col.addView(Ui.button(this, name, v -> openDevice(d)));
                }
            }
        }

        col.addView(Ui.text(this, "NOTE MAPPING - which pad each note strikes", 15, Ui.GOLD, true));
        col.addView(Ui.text(this,
                "Standard drum map by default. Tap a row to move the note to the next pad (or off).",
                12, Ui.MUTED, false));
        // One row per General MIDI pad note; the pad each row shows comes from prefs, not from its
        // position in PAD_NOTES.
        for (int i = 0; i < MidiFile.PAD_NOTES.length; i++) {
            final int note = MidiFile.PAD_NOTES[i];
            LinearLayout r = Ui.row(this);
            TextView t = Ui.text(this, mappingText(note), 13, Ui.CREAM, false);
            r.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            r.addView(Ui.button(this, "Change", v -> {
                // Advances to the next pad index: Off (-1) becomes 0, shown as pad 1, and 15
                // becomes 16, which wraps back to Off.
                int cur = prefs.midiPadFor(note) + 1;
                if (cur > 15) cur = -1;
                prefs.setMidiPad(note, cur);
                t.setText(mappingText(note));
            }));
            col.addView(r);
        }

        col.addView(Ui.text(this, "CONNECTION GUIDE", 15, Ui.GOLD, true));
        col.addView(Ui.text(this,
                "USB: connect the controller with a USB-OTG cable or adapter. Most class-compliant controllers need no driver.\n\n"
                + "Bluetooth: pair the controller in Android Settings > Bluetooth first (some controllers pair inside their maker's app). "
                + "Then return here - it will appear in the device list.\n\n"
                + "If notes do not strike: check the mapping table above (the note may be set to Off), check the controller is sending on "
                + "any channel (this app listens on all channels), and try the controller's drum/ pad mode.\n\n"
                + "Honest note: this app receives notes with velocity and reads MIDI clock. Controllers differ - a device Android "
                + "itself cannot see cannot be promised here.", 13, Ui.MUTED, false));
    }

    /**
     * Pad indices are zero-based but shown one-based, so 0 reads "1" and -1 reads "Off".
     */
    private String mappingText(int note) {
        int pad = prefs.midiPadFor(note);
        return "Note " + note + "  ->  " + (pad < 0 ? "Off" : (pad + 1) + "");
    }

    private void openDevice(MidiDeviceInfo info) {
        // The listener may run off the UI thread, so every UI change inside it goes through
        // runOnUiThread.
        manager.openDevice(info, device -> {
            if (device == null) {
                runOnUiThread(() -> toast("That device could not be opened."));
                return;
            }
            // A device opened before (another, or this one again) is closed first.
            try { if (outPort != null) outPort.close(); } catch (IOException ignored) {}
            try { if (openDevice != null) openDevice.close(); } catch (IOException ignored) {}
            // The new device is recorded before its port opens, so onDestroy still closes it if
            // opening or connecting fails.
            openDevice = device;
            try {
                // openOutputPort returns null when the device has no output port at that index.
                outPort = device.openOutputPort(0);
                if (outPort != null) {
                    outPort.connect(receiver);
                    runOnUiThread(() -> {
                        statusLine.setText("Connected. Play your controller - notes strike the mapped pads.");
                        toast("MIDI connected.");
                    });
                } else {
                    runOnUiThread(() -> toast("The device opened but offered no output port."));
                }
            } catch (Throwable t) {
                runOnUiThread(() -> toast("MIDI connection failed on this device."));
            }
        }, null);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Closes the port before its device, the same order used when switching devices.
        try { if (outPort != null) outPort.close(); } catch (IOException ignored) {}
        try { if (openDevice != null) openDevice.close(); } catch (IOException ignored) {}
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}

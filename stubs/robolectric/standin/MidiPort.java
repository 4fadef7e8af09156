/*
 * Stand-in for the app's end of a MIDI controller's output port (android.media.midi.MidiOutputPort),
 * as a Robolectric shadow. The real port reads the device's packets from a socket on its own thread;
 * under Robolectric there is no such socket, so this port skips it and connects the app's receiver
 * straight to the plugged MidiController, which then sends into it.
 */
package standin;

import android.media.midi.IMidiDeviceServer;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MidiOutputPort.class)
public class MidiPort {

    private MidiController controller;
    /** The receivers connected through this port, dropped when it closes. */
    private final List<MidiReceiver> connected = new ArrayList<>();

    @Implementation
    protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int port) {
        controller = MidiController.plugged;
    }

    @Implementation
    protected void onConnect(MidiReceiver receiver) {
        connected.add(receiver);
        controller.receivers.add(receiver);
    }

    @Implementation
    protected void close() {
        controller.receivers.removeAll(connected);
        connected.clear();
    }
}

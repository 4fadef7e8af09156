/*
 * Stand-in for a MIDI controller plugged into the phone, and for Android's MIDI service that
 * lists it. Under Robolectric there is no "midi" system service (getSystemService(MIDI_SERVICE)
 * is null) and no device to read. plugIn registers the service with one controller that has one
 * output port; the real MidiManager and MidiDevice list and open it, MidiPort hands the app's
 * receiver to the controller, and send() delivers bytes to it as the controller's port would.
 */
package standin;

import android.content.Context;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

public final class MidiController {

    /** The controller plugged in now, or null. */
    static MidiController plugged;

    /** The receivers connected to the controller's output port. */
    final List<MidiReceiver> receivers = new CopyOnWriteArrayList<>();
    private final MidiDeviceInfo info;

    private MidiController(String name) {
        Bundle props = new Bundle();
        props.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, 1, 0, 1, null, null, props, false,
                MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** Plugs in a controller with this name; screens created from now on see the MIDI service. */
    public static MidiController plugIn(String name) {
        plugged = new MidiController(name);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                plugged.new Service());
        return plugged;
    }

    /** Sends bytes out of the controller's port, stamped now, to every connected receiver. */
    public void send(byte... bytes) throws IOException {
        for (MidiReceiver r : receivers) r.send(bytes, 0, bytes.length, System.nanoTime());
    }

    /** Unplugs the controller and takes the MIDI service away again, as Robolectric has it. */
    public static void unplug() {
        plugged = null;
        ReflectionHelpers.<Map<String, ?>>getStaticField(ShadowServiceManager.class, "binderServices")
                .remove(Context.MIDI_SERVICE);
    }

    /** Android's MIDI service: lists the controller and opens it at once. */
    private final class Service extends IMidiManager.Default {
        @Override public MidiDeviceInfo[] getDevices() { return new MidiDeviceInfo[] {info}; }

        @Override public void openDevice(IBinder client, MidiDeviceInfo device,
                IMidiDeviceOpenCallback callback) throws RemoteException {
            callback.onDeviceOpened(new Server(), new Binder());
        }
    }

    /** The controller's side of an open device: its output port is read through MidiPort. */
    private static final class Server extends IMidiDeviceServer.Default {
        @Override public FileDescriptor openOutputPort(IBinder token, int port) {
            return new FileDescriptor();
        }
    }
}

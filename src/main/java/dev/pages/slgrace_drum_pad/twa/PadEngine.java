/*
 * Drives a process-wide drum-pad audio output. A lazily created singleton opens a stereo 16-bit
 * AudioTrack at the device's native rate, then a dedicated render thread asks the shared PadSynth
 * for 1024-frame blocks and writes them to the track until the running flag is cleared. Hits and
 * chokes pass straight to that synth, and an optional listener is told after each accepted hit.
 * While a tap is armed, the render thread hands copies of each block through a bounded queue to a
 * writer thread that streams them into a WAV file and patches its header when done. start must
 * succeed before anything plays.
 */
package dev.pages.slgrace_drum_pad.twa;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class PadEngine {
    private static PadEngine INSTANCE;
    /**
     * The singleton keeps only the application context, so the first caller's Context is not
     * retained beyond that.
     */
    public static synchronized PadEngine get(Context ctx){ if(INSTANCE==null) INSTANCE=new PadEngine(ctx.getApplicationContext()); return INSTANCE; }

    private final Context appCtx; public final PadSynth synth=new PadSynth();
    /**
     * These flags are volatile because the render thread reads running and also clears it on a
     * write error.
     */
    private AudioTrack track; private Thread thread; private volatile boolean running=false; private volatile boolean started=false;
    private AudioManager audioManager; private AudioFocusRequest focusRequest;
    public interface HitListener{ void onHit(int pad,float velocity); }
    private volatile HitListener hitListener; public void setHitListener(HitListener l){this.hitListener=l;}

    private ArrayBlockingQueue<short[]> tapQueue; private Thread tapThread; private volatile boolean tapArmed=false;
    /**
     * Read only inside start, so a change takes effect on the next successful start.
     */
    private volatile boolean lowLatencyProfile=false;

    private PadEngine(Context c){this.appCtx=c;}
    public boolean isStarted(){return started;}
    public int sampleRate(){return synth.getSampleRate();}
    public void setLowLatencyProfile(boolean on){ lowLatencyProfile=on; }

    public synchronized boolean start(){
        if(running) return true;
        try{ audioManager=(AudioManager) appCtx.getSystemService(Context.AUDIO_SERVICE); }catch(Throwable e){ return false; }
        // The native output rate arrives as a string; a missing property or a parse failure leaves
        // the 44100 default.
        int sr=44100; try{ if(audioManager!=null){ String p=audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE); if(p!=null) sr=Integer.parseInt(p);} }catch(Throwable ignored){}
        // Any reported rate outside 8000 to 192000 Hz is replaced by 44100.
        if(sr<8000||sr>192000) sr=44100;
        try{ synth.setSampleRate(sr); requestFocus(); }catch(Throwable e){ return false; }

        // If the minimum is 3528 bytes, low latency gives max(3528, 4096) = 4096 and normal mode
        // gives max(7056, 16384) = 16384. A non-positive minimum, which signals an error, keeps
        // 16384.
        int buf=16384; try{ int min=AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT); if(min>0) buf=lowLatencyProfile?Math.max(min,4096):Math.max(min*2,16384); }catch(Throwable ignored){}
        // attempts 1-2 use the builder (attempt 1 in low-latency mode), attempt 3 the legacy constructor
        for(int tryNo=1; tryNo<=3; tryNo++){
            AudioTrack t;
            boolean failed=false;
            try{
                if(tryNo<3){
                    AudioTrack.Builder b=new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(sr)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                            .setBufferSizeInBytes(buf)
                            .setTransferMode(AudioTrack.MODE_STREAM);
                    // Only the first attempt asks for low-latency performance, and only on API
                    // 26+, so attempt 2 retries the same builder without it.
                    if(tryNo==1 && Build.VERSION.SDK_INT>=26) b.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
                    t=b.build();
                }else{
                    t=new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_STEREO,
                            AudioFormat.ENCODING_PCM_16BIT, buf, AudioTrack.MODE_STREAM);
                }
            }catch(Throwable ignored){ t=null; failed=true; }
            if(!failed && t!=null){
                try{
                    // A track that builds but is not initialized is not kept; it falls through to
                    // release and the next attempt.
                    if(t.getState()==AudioTrack.STATE_INITIALIZED){
                        track=t;
                        track.play();
                        running=true; started=true;
                        // running is set before the thread starts, otherwise renderLoop would exit
                        // on its first check.
                        thread=new Thread(this::renderLoop,"drumpad-audio"); thread.setPriority(Thread.MAX_PRIORITY); thread.start();
                        return true;
                    }
                }catch(Throwable ignored){ failed=true; }
            }
            try{ if(t!=null) t.release(); }catch(Throwable ignored){}
            // Resets the fields only when an exception occurred. An uninitialized track never
            // touched them.
            if(failed){ track=null; running=false; started=false; }
        }
        return false;
    }
    /**
     * running is cleared first so the render loop exits, and the join waits at most 400 ms before
     * the track is stopped and released.
     */
    public synchronized void stop(){ running=false; stopTap(); if(thread!=null){ try{thread.join(400);}catch(InterruptedException ignored){} thread=null;} if(track!=null){ try{track.stop();}catch(Throwable ignored){} try{track.release();}catch(Throwable ignored){} track=null;} abandonFocus(); }
    private void requestFocus(){
        try{
            if(audioManager==null) return;
            AudioAttributes aa=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            if(Build.VERSION.SDK_INT>=26){
                // The focus-change callback does nothing, so losing focus does not pause or stop
                // playback.
                focusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(aa).setOnAudioFocusChangeListener(fc->{}).build();
                audioManager.requestAudioFocus(focusRequest);
            }else audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }catch(Throwable ignored){}
    }
    private void abandonFocus(){
        try{
            if(audioManager==null) return;
            if(Build.VERSION.SDK_INT>=26&&focusRequest!=null) audioManager.abandonAudioFocusRequest(focusRequest);
        }catch(Throwable ignored){}
    }

    /**
     * Pads 0 to 15 are dropped while their channel is not audible; other pad numbers skip this
     * check. The listener is read once into a local so a concurrent setHitListener cannot null it
     * between the check and the call.
     */
    public void hit(PadSynth.SoundDef sd,int pad,float velocity,float pitchRatio,boolean loop,int chokeGroup){ if(pad>=0&&pad<16&&!synth.channelAudible(pad)) return; synth.hit(sd,pad,velocity,pitchRatio,loop,chokeGroup); final HitListener l=hitListener; if(l!=null) l.onHit(pad,velocity); }

    public void hitBuffer(float[] data,int pad,float velocity,float pitchRatio,boolean loop,int chokeGroup){ if(pad>=0&&pad<16&&!synth.channelAudible(pad)) return; synth.hitBuffer(data,pad,velocity,pitchRatio,loop,chokeGroup); final HitListener l=hitListener; if(l!=null) l.onHit(pad,velocity); }
    /**
     * Pad n chokes group n + 1, so pad 0 maps to group 1.
     */
    public void chokePad(int pad){ synth.chokeGroup(pad+1,-1L); }
    public void chokeAll(){ synth.allNotesOff(); }
    public void chokeGroup(int groupId){ synth.chokeGroup(groupId,-1L); }

    /**
     * Calling this again while armed returns true and keeps writing to the existing file; out is
     * ignored.
     */
    public synchronized boolean startTap(File out){
        if(tapArmed) return true;
        // The writer keeps its own queue, so stopTap clearing the field cannot cut its drain short.
        final ArrayBlockingQueue<short[]> queue=tapQueue=new ArrayBlockingQueue<>(64); tapArmed=true;
        tapThread=new Thread(()->{
            try(FileOutputStream fos=new FileOutputStream(out)){
                WavFile.writeHeader(fos, synth.getSampleRate(), 2);
                // Runs until the tap is disarmed and the queue is empty. The 200 ms poll timeout
                // lets it notice disarming even when no blocks arrive.
                long bytes=0; byte[] buf=null; while(tapArmed||!queue.isEmpty()){
                    short[] s=queue.poll(200, TimeUnit.MILLISECONDS); if(s==null) continue;
                    int need=s.length*2; if(buf==null||buf.length!=need) buf=new byte[need];
                    // Each sample is written low byte first: 0x1234 becomes 0x34, 0x12, and -1
                    // becomes 0xFF, 0xFF.
                    for(int i=0;i<s.length;i++){ int lo=s[i]&0xFF; int hi=(s[i]>>8)&0xFF; buf[i*2]=(byte)lo; buf[i*2+1]=(byte)hi; }
                    fos.write(buf); bytes+=buf.length; }
                // bytes counts only the PCM data written, and the stream is flushed before the
                // header is patched.
                fos.flush(); WavFile.patchHeader(out, bytes);
            }catch(Throwable ignored){}
        },"drumpad-tap-writer"); tapThread.start(); return true; }
    /**
     * The join is capped at 600 ms, so the writer may still be draining and patching the file
     * after this returns.
     */
    public synchronized void stopTap(){ tapArmed=false; if(tapThread!=null){ try{tapThread.join(600);}catch(InterruptedException ignored){} tapThread=null;} tapQueue=null; }
    public boolean isTapArmed(){return tapArmed;}

    private void renderLoop(){
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Samples are interleaved stereo, so 1024 frames take 2048 shorts.
        final int bufFrames=1024; final int sampleCount=bufFrames*2; final short[] buffer=new short[sampleCount];
        try{
            int off=0; while(running){
                synth.renderShorts(buffer, bufFrames);
                // The render buffer is reused on every pass, so the tap gets its own copy. When
                // the 64-slot queue is full, the oldest block is dropped so the audio thread never
                // blocks on a slow writer.
                // The queue is read once, since stopTap may clear the field meanwhile.
                ArrayBlockingQueue<short[]> q=tapQueue;
                if(tapArmed&&q!=null){ short[] copy=new short[buffer.length]; System.arraycopy(buffer,0,copy,0,buffer.length); if(!q.offer(copy)){ q.poll(); q.offer(copy); } }
                // A null track means playback was torn down, so the loop ends.
                AudioTrack t=track; if(t==null) return;
                // write may accept fewer samples than offered, so off advances until the block is
                // done. A negative result is an error and stops rendering.
                int remaining=buffer.length; while(remaining>0&&running){ int w=t.write(buffer,off,remaining); if(w<0){ running=false; break; } off+=w; remaining-=w; }
                off=0; }
        }catch(Throwable t){ running=false; }
    }
}

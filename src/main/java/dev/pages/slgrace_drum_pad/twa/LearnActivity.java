package dev.pages.slgrace_drum_pad.twa;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Learning Academy: lessons by level, each optionally with a drill that the
 * app plays first and you then echo on the pads, where your hits are scored.
 * Plus a practice coach line and a tempo challenge.
 */
public class LearnActivity extends BaseActivity {

    private LinearLayout col;
    private Sequencer seq;
    private boolean drillRunning;
    private LearnData.Lesson activeDrill;
    private long drillStartMs;
    private TextView coachLine;
    /** The drill preview's end, while it is still to come; the screen going away cancels it. */
    private Runnable drillTurn;
    private final Handler drillClock = new Handler();

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        seq = new Sequencer();
        seq.setResolver(new Sequencer.Resolver() {
            @Override public void fire(String ref, float vel) {
                Session.strikeRef(LearnActivity.this, ref, vel);
            }
            @Override public void onStep(int step, int bar) {}
            @Override public void onPatternEnd(int bar) {}
        });
        ScrollView sv = new ScrollView(this); sv.setBackgroundColor(Ui.BG);
        col = Ui.col(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 24));
        sv.addView(col); setContentView(sv);
        render();
    }

    private void render() {
        col.removeAllViews();
        col.addView(Ui.text(this, "LEARNING ACADEMY", 20, Ui.GOLD, true));

        // Practice coach
        LinearLayout coach = Ui.col(this); coach.setBackground(Ui.panelDrawable());
        coach.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
        coach.addView(Ui.text(this, "YOUR PRACTICE COACH", 13, Ui.GOLD, true));
        coachLine = Ui.text(this, LearnData.coachAdvice(prefs), 13, Ui.CREAM, false);
        coach.addView(coachLine);
        coach.addView(Ui.button(this, "Tempo challenge: tap the beat", v -> tempoChallenge()));
        col.addView(coach);

        String[] levels = {"BEGINNER PATH", "INTERMEDIATE PATH", "ADVANCED PATH"};
        // Only levels 0, 1 and 2 are listed. Within a level, lessons keep their LESSONS array
        // order.
        for (int l = 0; l < 3; l++) {
            col.addView(Ui.text(this, levels[l], 15, Ui.GOLD, true));
            for (LearnData.Lesson le : LearnData.LESSONS) {
                if (le.level != l) continue;
                boolean done = prefs.lessonDone(le.id);
                LinearLayout card = Ui.col(this); card.setBackground(Ui.panelDrawable());
                card.setPadding(Ui.dp(this, 12), Ui.dp(this, 10), Ui.dp(this, 12), Ui.dp(this, 10));
                LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                clp.topMargin = Ui.dp(this, 8); card.setLayoutParams(clp);
                card.addView(Ui.text(this, (done ? "DONE - " : "") + le.title, 15, Ui.CREAM, true));
                card.addView(Ui.text(this, le.body, 13, Ui.MUTED, false));
                // Drill lessons get no mark-as-read button; they complete only through a drill
                // score of 70% or more.
                if (le.drillRefs != null) {
                    card.addView(Ui.goldButton(this, "Play the drill, then echo it",
                            v -> runDrill(le)));
                } else {
                    card.addView(Ui.button(this, done ? "Read again" : "Mark as read", v -> {
                        prefs.setLessonDone(le.id, true); render(); }));
                }
                col.addView(card);
            }
        }
    }

    /** Build a Pattern from a lesson's demo drill for the Sequencer preview. */
    private Pattern drillPattern(LearnData.Lesson le) {
        Pattern p = new Pattern();
        p.name = "Drill"; p.bpm = le.drillBpm; p.steps = 16;
        List<String> refs = new ArrayList<>();
        // One lane per distinct ref, in first-appearance order. A repeated ref adds steps to the
        // same lane.
        for (String r : le.drillRefs) if (!refs.contains(r)) refs.add(r);
        List<Pattern.Lane> lanes = new ArrayList<>();
        for (String r : refs) {
            Pattern.Lane lane = new Pattern.Lane();
            lane.ref = r; lane.label = r; lane.length = 16;
            lanes.add(lane);
        }
        // drillRefs[i] pairs with drillSteps[i], and the step value indexes lane.steps directly,
        // so it must lie in 0..15.
        for (int i = 0; i < le.drillRefs.length; i++)
            for (Pattern.Lane lane : lanes)
                if (lane.ref.equals(le.drillRefs[i])) {
                    lane.steps[le.drillSteps[i]].on = true;
                    lane.steps[le.drillSteps[i]].vel = 0.9f;
                }
        p.lanes = lanes.toArray(new Pattern.Lane[0]);
        return p;
    }

    /** Which starter-bank pad index holds the given ref, or -1 if none does. */
    private int starterPadFor(String standardRef) {
        // Scans 16 pads and returns -1 when none carries the ref.
        Store.Bank sb = Store.bankFromPack(PackData.pack("starter"));
        for (int i = 0; i < 16; i++)
            if (standardRef.equals(sb.pads[i].ref)) return i;
        return -1;
    }

    private void runDrill(final LearnData.Lesson le) {
        // Blocks a second drill while one is pending. Only scoreDrill clears the flag (or onResume,
        // which starts a cancelled drill over), so a double tap cannot start two sets of timers
        // feeding one capture.
        if (drillRunning) return;
        // Both banks switch to the starter pack so the preview and the pads sound the starter kit,
        // matching the pad indices starterPadFor scores against.
        Session.bank = Session.previewBank = Store.bankFromPack(PackData.pack("starter"));
        final Pattern p = drillPattern(le);
        drillRunning = true;
        activeDrill = le;
        toast("Listen - the drill plays twice through. Then the pads open: echo it there.");
        seq.play(p);
        // One 4/4 bar in ms. At 80 BPM, 60000 * 4 / 80 = 3000 ms, so the one-bar pattern loops
        // twice in the 6000 ms preview.
        final long barMs = (long) (60000 * 4f / le.drillBpm);
        // The preview stops after two bars. The echo window then runs two more bars plus 400 ms of
        // slack for a late final hit.
        drillClock.postDelayed(drillTurn = () -> {
            drillTurn = null;
            seq.stop();
            // Open perform mode with listening on.
            PERF.start();
            drillStartMs = System.currentTimeMillis();
            startActivity(new Intent(this, PlayActivity.class));
            toast("Your turn! Echo the drill on the pads - you have two bars.");
            // Stop listening after two bars of playing, then score.
            new Handler().postDelayed(this::scoreDrill, barMs * 2 + 400);
        }, barMs * 2);
    }

    /** Score the captured hits against the drill pattern; completes the lesson
     *  at >= 70% of drill notes matched (right pad, right place, either pass). */
    private void scoreDrill() {
        List<PerfRecorder.Hit> hits = PERF.stop();
        drillRunning = false;
        // Banks are restored before the null check, so an early return still leaves the session on
        // its normal bank.
        Session.previewBank = null;
        Session.bank = null; Session.ensureBank(this);
        LearnData.Lesson le = activeDrill;
        if (le == null) return;
        // One 16th in ms: at 80 BPM, 60000 / 80 / 4 = 187.5 ms.
        double stepMs = (60000.0 / le.drillBpm) / 4.0;
        int total = le.drillRefs.length;
        int matched = 0;
        // used[] lets each drill note match once, and the break lets each hit match one note. Two
        // notes on the same step each need their own hit.
        boolean[] used = new boolean[total];
        for (PerfRecorder.Hit h : hits) {
            // At 187.5 ms a hit at 1500 ms rounds to step 8. A hit at 4500 ms rounds to step 24,
            // which is step 8 of the second pass (want + 16).
            int step = (int) Math.round(h.atMs / stepMs);
            for (int i = 0; i < total; i++) {
                if (used[i]) continue;
                // Match on the starter-bank pad for this ref, at its step in either pass
                int wantPad = starterPadFor(le.drillRefs[i]);
                int want = le.drillSteps[i];
                if (h.pad == wantPad && (step == want || step == want + 16)) {
                    used[i] = true; matched++; break;
                }
            }
        }
        // Integer percent: 3 of 4 gives 75 and passes, while 3 of 5 gives 60 and fails.
        int pct = total == 0 ? 0 : (matched * 100) / total;
        if (pct >= 70) {
            prefs.setLessonDone(le.id, true);
            toast("Drill scored " + matched + "/" + total + " (" + pct + "%). Lesson complete - well played.");
        } else {
            toast("Drill scored " + matched + "/" + total + " (" + pct + "%). Listen once more and echo it again - 70% completes the lesson.");
        }
        render();
    }

    /** Tempo challenge: kick plays 8 beats at a steady BPM; tap on each beat;
     *  shows average timing error in ms. */
    private void tempoChallenge() {
        // 60000 / 92 truncates to 652 ms per beat.
        final float bpm = 92f; final long ms = (long) (60000f / bpm);
        toast("Tempo challenge at " + Math.round(bpm) + " BPM: a kick plays 8 beats. " +
                "Tap PAD 1 (kick) in Play Pads along with it - or tap the button below on each beat.");
        List<Long> taps = new ArrayList<>();
        // A one-element array so the lambdas can change it. 0 means not started, and taps before
        // Start are dropped.
        long[] start = {0};
        LinearLayout pop = Ui.col(this); pop.setBackground(Ui.panelDrawable());
        pop.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        final TextView tv = Ui.text(this, "Press START, then tap the big button on every beat.", 13, Ui.CREAM, false);
        pop.addView(tv);
        pop.addView(Ui.goldButton(this, "TAP ON THE BEAT", v -> {
            if (start[0] != 0) taps.add(System.currentTimeMillis());
        }));
        pop.addView(Ui.button(this, "Start the challenge", v -> {
            taps.clear();
            start[0] = System.currentTimeMillis();
            PERF.start();
            // Play the kick beats on a thread so the UI stays free.
            new Thread(() -> {
                PadSynth.SoundDef kick = PackData.sound("kick_acoustic");
                for (int b = 0; b < 8; b++) {
                    // Each wait targets the absolute beat time start + b * ms, so sleep overrun
                    // does not pile up. Beat 0 plays at once.
                    long wait = start[0] + b * ms - System.currentTimeMillis();
                    if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException ignored) {}
                    engine.hit(kick, -1, 0.95f, 1f, false, 0);
                }
            }).start();
            // Scores 600 ms after the last beat's slot: 8 * 652 + 600 = 5816 ms.
            new Handler().postDelayed(() -> {
                // Kick pad (pad 1) strikes count as taps too; the challenge's own kicks have no pad.
                for (PerfRecorder.Hit h : PERF.stop()) if (h.pad == 0) taps.add(start[0] + h.atMs);
                if (taps.size() < 4) { tv.setText("Too few taps counted - try again and tap on every beat."); return; }
                double errSum = 0; int n = 0;
                for (long t : taps) {
                    long rel = t - start[0];
                    // Nearest beat time, so any error is at most half a beat (about 326 ms).
                    long nearest = Math.round(rel / (double) ms) * ms;
                    // Keeps beats 0..7 only. A tap at 5000 ms rounds to beat 8 (5216 ms) and is
                    // skipped.
                    if (nearest < 0 || nearest > 8 * ms - ms) continue; // not our 8 beats
                    errSum += Math.abs(rel - nearest); n++;
                }
                // 999 is used when no tap fell near the eight beats, which yields the lowest
                // rating.
                double avg = n == 0 ? 999 : errSum / n;
                tv.setText("Your average timing error: " + Math.round(avg) + " ms over " + n +
                        " taps. " + (avg < 60 ? "Tight - drummer's timing." :
                                avg < 120 ? "Good groove. Keep going." :
                                        "Keep practising - tap WITH the kick, not after it."));
            }, 8 * ms + 600);
        }));
        new AlertDialog.Builder(this).setTitle("Tempo challenge").setView(pop)
                .setNegativeButton("Close", null).show();
    }

    @Override protected void onPause() {
        super.onPause();
        if (seq != null) seq.stop();
        // Leaving during the preview cancels the drill and gives the pads their own bank back;
        // coming back plays the drill again from the start.
        if (drillTurn != null) {
            drillClock.removeCallbacks(drillTurn);
            Session.previewBank = null;
            Session.bank = null; Session.ensureBank(this);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (drillTurn != null) { drillTurn = null; drillRunning = false; runDrill(activeDrill); }
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}

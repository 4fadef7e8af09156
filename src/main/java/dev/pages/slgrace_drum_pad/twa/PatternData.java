/*
 * Supplies drum patterns three ways: a fixed library parsed from step strings, grooves generated
 * from per-genre rules, and randomized variations of an existing pattern. grid turns each lane row
 * into Pattern.Lane steps with velocities and appends a difficulty suffix to the genre. Because of
 * that suffix, byGenre and recommend filter the library by genre prefix rather than equality.
 * buildGroove marks its output with a " · Built" suffix, which recommend strips to name the rules
 * actually used. recommend then adds the first PackData pack whose genre matches exactly.
 */
package dev.pages.slgrace_drum_pad.twa;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

public final class PatternData {

    private PatternData(){}

    /* 16-step groove built from a step string: X is a full hit, x a lighter
       one, o a soft one. The genre gets a difficulty suffix. */
    private static Pattern grid(String name, String genre, float bpm, float swing,
                                int density, String[][] lanes) {
        // The pattern always reports 16 steps, while each lane's length follows its own row, so a
        // 20-character row yields a lane of length 20 inside a 16-step pattern.
        Pattern p = new Pattern();
        p.name = name; p.genre = genre; p.bpm = bpm; p.swing = swing; p.steps = 16;
        p.lanes = new Pattern.Lane[lanes.length];
        for (int l = 0; l < lanes.length; l++) {
            Pattern.Lane ln = new Pattern.Lane();
            ln.ref = lanes[l][0]; ln.label = lanes[l][1];
            String row = lanes[l][2];
            // Rows longer than 64 characters are cut off; shorter rows give shorter lanes.
            ln.length = Math.min(64, row.length());
            for (int s = 0; s < ln.length; s++) {
                char c = row.charAt(s);
                // The step object is changed in place, so the lane must already hold its step
                // objects; any character other than x, X or o (such as '.') leaves the step as it
                // was created.
                Pattern.Step st = ln.steps[s];
                if (c == 'x') { st.on = true; st.vel = 0.85f; }
                else if (c == 'X') { st.on = true; st.vel = 1.0f; }
                else if (c == 'o') { st.on = true; st.vel = 0.5f; }
            }
            p.lanes[l] = ln;
        }
        // Density 1 gives Easy, 2 gives Medium and any other value gives Advanced, so ("Afrobeat",
        // 2) ends up as "Afrobeat · Medium".
        p.genre = p.genre + " · " + (density == 1 ? "Easy" : density == 2 ? "Medium" : "Advanced");
        return p;
    }

    /* The curated library of grooves, each tagged with a difficulty. */
    public static final Pattern[] LIBRARY = {
        grid("Afrobeat Classic","Afrobeat",102f,0.08f,2, new String[][]{
            {"kick_afro","Kick","X.....X..X......"},
            {"snare_afro","Snare","....X.......X..."},
            {"shekere","Shekere","x.x.x.xxx.x.x.x."},
            {"hat_closed","Hat","x.x.x.x.x.x.x.x."},
            {"woodblock","Block","..X...X...X...X."},
            {"tom_high","Tom","..............oo"},
        }),
        grid("Afropop Bounce","Afropop",104f,0.12f,1, new String[][]{
            {"kick_punch","Kick","X.....X...X....."},
            {"snare_afro","Snare","....X.......X..."},
            {"shaker","Shaker","x.xxx.x.x.xxx.x."},
            {"hat_closed","Hat","..x...x...x...x."},
            {"log_g","Log G","......X.......X."},
        }),
        grid("Amapiano Yaba","Amapiano",112f,0.05f,2, new String[][]{
            {"kick_deep","Kick","X...X...X...X..."},
            {"shaker_soft","Shaker","x.x.x.x.x.x.x.x."},
            {"shekere","Shekere","..x...x...x...x."},
            {"log_c","Log C","X.....X........."},
            {"log_eb","Log Eb","......X.......X."},
            {"log_g","Log G","....X.......X..."},
            {"snap","Snap","....X.......X..."},
        }),
        grid("Gospel Praise","Gospel",118f,0.06f,3, new String[][]{
            {"gospel_kick","Kick","X..X....X..X...."},
            {"gospel_snare","Snare","....X.......X..o"},
            {"praise_tamb","Tamb","x.x.x.x.x.x.x.x."},
            {"hat_closed","Hat","x.x.x.x.x.x.x.xx"},
            {"clap_wide","Clap","....X.......X..."},
            {"tom_floor","Fill","..............XX"},
        }),
        grid("Worship Slow","Worship",72f,0.04f,1, new String[][]{
            {"kick_deep","Kick","X.......X......."},
            {"snare_live","Snare","....X.......X..."},
            {"shaker_soft","Shaker","x...x...x...x..."},
            {"chord_nine","Chord","X..............."},
        }),
        grid("Highlife Band","Highlife",116f,0.10f,2, new String[][]{
            {"kick_acoustic","Kick","X.....X.X......."},
            {"snare_live","Snare","....X.......X..."},
            {"cowbell","Bell","x..x..x.x..x..x."},
            {"shekere","Shekere","x.xxx.x.x.xxx.x."},
            {"woodblock","Block","....X.......X..."},
        }),
        grid("Boom Bap","Hip-hop",92f,0.22f,2, new String[][]{
            {"kick_punch","Kick","X......X..X....."},
            {"snare_live","Snare","....X.......X..."},
            {"hat_closed","Hat","x.x.x.x.x.x.x.x."},
            {"hat_open","Open","..............x."},
            {"rimshot","Rim","..o.......o....."},
        }),
        grid("Trap Night","Trap",140f,0.03f,2, new String[][]{
            {"kick_808","808","X......X........"},
            {"snare_tight","Snare","........X......."},
            {"hat_closed","Hat","x.xxx.x.xxx.x.x."},
            {"hat_open","Open","..............x."},
            {"sub_deep","Sub","......X........."},
        }),
        grid("House Floor","House",124f,0.05f,1, new String[][]{
            {"kick_tight","Kick","X...X...X...X..."},
            {"clap_classic","Clap","....X.......X..."},
            {"hat_open","Open Hat","..X...X...X...X."},
            {"hat_closed","Hat","x.x.x.x.x.x.x.x."},
            {"shaker","Shaker","x.x.x.x.x.x.x.x."},
            {"piano_stab","Piano","......X.......X."},
        }),
        grid("Deep House Late","Deep House",120f,0.08f,2, new String[][]{
            {"kick_deep","Kick","X...X...X...X..."},
            {"hat_closed","Hat","..x...x...x...x."},
            {"shaker_soft","Shaker","x.x.x.x.x.x.x.x."},
            {"chord_min","Chord","X.......X......."},
            {"log_f","Log F","......X........."},
        }),
        grid("One Drop","Reggae",68f,0.12f,1, new String[][]{
            {"kick_deep","Kick","........X......."},
            {"rimshot","Rim","........X......."},
            {"hat_closed","Hat","x...x...x...x..."},
            {"chord_maj","Skank","..X...X...X...X."},
        }),
        grid("Dancehall Wine","Dancehall",100f,0.14f,2, new String[][]{
            {"kick_tight","Kick","X.....X.X......."},
            {"snare_elec","Snare","....X.......X..."},
            {"hat_closed","Hat","x.x.xxx.x.x.xxx."},
            {"stab_dom","Stab","......X........."},
        }),
        grid("Funk Grease","Funk",98f,0.18f,3, new String[][]{
            {"kick_tight","Kick","X.....X...X....."},
            {"snare_tight","Snare","....X..o....X..o"},
            {"hat_closed","Hat","x.x.x.x.x.x.x.x."},
            {"cowbell","Bell","..X...X...X...X."},
            {"stab_dom","Stab","......X.......X."},
        }),
        grid("Drill Skip","Drill",142f,0.02f,3, new String[][]{
            {"kick_808","808","X.....X........."},
            {"snare_tight","Snare","........X......."},
            {"hat_closed","Hat","x.x..x.x.x..x.x."},
            {"cowbell","Bell","....X.......X..."},
            {"sub_deep","Sub","......X..X......"},
        }),
    };

    /**
     * Prefix match, so "House" finds "House · Easy" but not "Deep House · Medium", and "Afro"
     * finds both Afrobeat and Afropop; results keep library order in a new list.
     */
    public static List<Pattern> byGenre(String g){
        List<Pattern> out = new ArrayList<>();
        for (Pattern p : LIBRARY) if (p.genre.startsWith(g)) out.add(p);
        return out;
    }

    /* Generated groove from per-genre rules. Energy above a threshold adds
       fills; the seed picks the Amapiano log sounds. */
    public static Pattern buildGroove(String genre, float bpm, float energy, long seed){
        // Only the Amapiano branch draws from r, so for every other genre the seed has no effect
        // and the same arguments always give the same lanes.
        Random r = new Random(seed);
        Pattern p = new Pattern();
        p.bpm = bpm; p.steps = 16;
        // Any genre besides Afrobeat and Gospel, including Amapiano and the Highlife fallback,
        // gets 0.05 swing.
        p.swing = genre.equals("Afrobeat") ? 0.08f : genre.equals("Gospel") ? 0.06f : 0.05f;

        List<Pattern.Lane> lanes = new ArrayList<>();
        // Lanes are appended in call order, which is what lets the lanes.get(0), get(1)… lookups
        // below pick the right lane.
        BiConsumer<String,String> add = (ref,label)->{
            Pattern.Lane l = new Pattern.Lane(); l.ref=ref; l.label=label; l.length=16; lanes.add(l);};
        BiFunction<Pattern.Lane,Integer,Pattern.Step> step = (l,i)->l.steps[i];

        if (genre.equals("Amapiano")) {
            p.name = "My Amapiano Groove";
            add.accept("kick_deep","Kick");
            add.accept("shaker_soft","Shaker");
            add.accept("log_c","Log Line");
            Pattern.Lane kick=lanes.get(0), sh=lanes.get(1), log=lanes.get(2);
            // Kick on steps 0, 4, 8 and 12; the shaker loop sets velocity 0.6 on every step but
            // turns only even steps on.
            for(int i=0;i<16;i+=4) step.apply(kick,i).on=true;
            for(int i=0;i<16;i++){step.apply(sh,i).on = i%2==0; step.apply(sh,i).vel=.6f;}
            String[] logRefs={"log_c","log_eb","log_f","log_g","log_bb","log_a"};
            int[] logHits={0,3,6,10,12,14};
            // The placeholder log lane is replaced by one lane per log hit
            log.ref="log_c";
            for(int i=0;i<logHits.length;i++){
                int st=logHits[i];
                // Each of the six log hits gets its own lane with a ref drawn uniformly from the
                // six names, so two hits can share a ref and still sit in separate lanes.
                Pattern.Lane logLane = new Pattern.Lane(); logLane.ref= logRefs[r.nextInt(6)]; logLane.label="Log"; logLane.length=16;
                step.apply(logLane,st).on=true; step.apply(logLane,st).vel=.95f; lanes.add(logLane);
            }
            // The placeholder is dropped after the loop, leaving Kick, Shaker and six Log lanes,
            // eight in all; energy plays no part in this branch.
            lanes.remove(log);
        } else if (!genre.equals("Afrobeat") && !genre.equals("Afropop")) {
            if (genre.equals("Gospel")) {
                p.name = "My Gospel Groove";
                add.accept("gospel_kick","Kick"); add.accept("gospel_snare","Snare");
                add.accept("praise_tamb","Tambourine"); add.accept("hat_closed","Hat");
                Pattern.Lane k=lanes.get(0), s=lanes.get(1), t=lanes.get(2), h=lanes.get(3);
                // Kick on 0, 3, 8 and 11; snare on the backbeats 4 and 12; tambourine on even
                // steps; hat on every step at 0.55.
                int[] kk={0,3,8,11}; for(int st:kk) step.apply(k,st).on=true;
                step.apply(s,4).on=true; step.apply(s,12).on=true;
                for(int i=0;i<16;i++){step.apply(t,i).on = i%2==0; step.apply(h,i).on=true; step.apply(h,i).vel=.55f;}
                // Energy above 0.55 adds a soft snare pickup on the last step.
                if(energy>.55f){step.apply(s,15).on=true;step.apply(s,15).vel=.6f;}
            } else {
                // Genres without rules of their own get the Highlife rules, and say so.
                genre = "Highlife";
                // Because genre was reassigned, the " · Built" tag and recommend's title name
                // Highlife: a "Trap" request yields "Highlife · Built".
                p.name = "My Highlife Groove";
                add.accept("kick_acoustic","Kick"); add.accept("snare_live","Snare");
                add.accept("cowbell","Bell"); add.accept("shekere","Shekere");
                Pattern.Lane k=lanes.get(0), s=lanes.get(1), b=lanes.get(2), sh=lanes.get(3);
                int[] ks={0,6,8}; for(int st:ks) step.apply(k,st).on=true;
                step.apply(s,4).on=true; step.apply(s,12).on=true;
                // Kick on 0, 6 and 8; bell on 0, 3, 6, 8, 11 and 14; the shekere loop turns on odd
                // steps only.
                int[] bp={0,3,6,8,11,14}; for(int st:bp) step.apply(b,st).on=true;
                for(int i=0;i<16;i++) step.apply(sh,i).on = i%2==1;
            }
        } else {
            // Afrobeat and Afropop share these rules and differ only in name and swing.
            p.name = "My " + genre + " Groove";
            add.accept("kick_afro","Kick"); add.accept("snare_afro","Snare");
            add.accept("shekere","Shekere"); add.accept("hat_closed","Hat");
            Pattern.Lane k=lanes.get(0), s=lanes.get(1), sh=lanes.get(2), h=lanes.get(3);
            int[] ks={0,6,8}; for(int st:ks) step.apply(k,st).on=true;
            step.apply(s,4).on=true; step.apply(s,12).on=true;
            // The shekere is on when the step is even or a multiple of 3, giving 0, 2, 3, 4, 6, 8,
            // 9, 10, 12, 14 and 15; steps 0, 4, 8 and 12 play at 0.95 and the rest at 0.6.
            for(int i=0;i<16;i++){step.apply(sh,i).on = i%2==0 || i%3==0; step.apply(sh,i).vel = (i%4==0)?0.95f:0.6f;
                                   step.apply(h,i).on = i%2==0;}
            // The threshold here is 0.6, not Gospel's 0.55; crossing it adds a kick on 11 and a
            // soft snare on 14.
            if(energy>.6f){ step.apply(k,11).on=true; step.apply(s,14).on=true; step.apply(s,14).vel=.5f;}
        }
        p.genre = genre + " · Built";
        p.lanes = lanes.toArray(new Pattern.Lane[0]);
        return p;
    }

    /* Mutated copy of a pattern: adds ghost hits, drops weak hits, nudges
       velocities and may add a closing fill. */
    public static Pattern variation(Pattern src, long seed){
        // The same source and seed replay the same sequence of draws, so the variation is
        // repeatable.
        Random r=new Random(seed);
        Pattern p=src.copy();
        p.name=src.name+" (Variation)";
        for(Pattern.Lane lane:p.lanes){
            for(int s=0;s<lane.length;s++){
                Pattern.Step st=lane.steps[s];
                // Each step takes at most one branch: an off step becomes a 0.45 ghost hit with 6%
                // chance; an on step below 0.7 (such as an 'o' at 0.5) drops with 25% chance;
                // other on steps shift by up to ±0.075, e.g. 0.9 with a draw of 0.9 becomes 0.96,
                // clamped to [0.3, 1].
                if(!st.on && r.nextFloat()<.06f){ st.on=true; st.vel=.45f; }
                else if(st.on && st.vel<.7f && r.nextFloat()<.25f) st.on=false;
                else if(st.on) st.vel = Math.max(.3f, Math.min(1f, st.vel+(r.nextFloat()-.5f)*.15f));
            }
            // Half the time a lane of at least 16 steps gets steps 14 and 15 forced on at 0.7 and
            // 0.9, overriding what the step loop did to them.
            if(r.nextFloat()<.5f && lane.length>=16){ lane.steps[14].on=true; lane.steps[15].on=true;
                lane.steps[14].vel=.7f; lane.steps[15].vel=.9f; }
        }
        return p;
    }

    /* Recommender: library matches for the genre, a fresh generated groove,
       and a pack on that sound family. */
    public static final class Suggestion { public Pattern pattern; public String packId; public String title, why; }

    /**
     * The list holds library matches in library order, then one generated groove, then at most one
     * pack entry; only the pack entry sets packId, and it has no pattern.
     */
    public static List<Suggestion> recommend(String genre, float bpm, float energy){
        List<Suggestion> out = new ArrayList<>();
        for(Pattern p:LIBRARY){
            if(!p.genre.startsWith(genre)) continue;
            Suggestion s=new Suggestion(); s.pattern=p; s.title=p.name;
            // Within 8 BPM counts as on tempo: a 102 BPM groove matches a request of 110 (d = 8)
            // but not 111.
            float d=Math.abs(p.bpm-bpm);
            s.why="Library groove at "+(int)p.bpm+" BPM"+ (d<=8?" - right at your tempo.":" - try it at your tempo, it travels well.") +" Load it, then make it yours.";
            out.add(s);
        }
        // Seeding from nanoTime only varies the Amapiano log choices between calls.
        Suggestion gen=new Suggestion(); gen.pattern=buildGroove(genre,bpm,energy,System.nanoTime());
        // The rules the groove was built from, which differ from the genre where it has none.
        String rules=gen.pattern.genre.replace(" · Built","");
        gen.title="Fresh "+rules+" groove, built for you";
        gen.why="Generated from "+rules+" rules at "+(int)bpm+" BPM - a starting point, fully editable.";
        out.add(gen);
        // Packs need an exact genre match, unlike the prefix match above, and break keeps only the
        // first.
        for(PackData.Pack pk:PackData.PACKS) if(pk.genre.equals(genre)){
            Suggestion s=new Suggestion(); s.title="Play it on the "+pk.name+" pack";
            s.why="The sounds this groove was written for."; s.packId=pk.id; out.add(s); break;
        }
        return out;
    }
}

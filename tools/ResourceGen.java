import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources (texts, the /sze database, maps, clips, placeholder art and music)
 * into the folder given as the first argument, in the formats the readers in src/main/java parse.
 * Run by hand from the project root: java tools/ResourceGen.java src/main/resources
 */
public class ResourceGen {
    static File root;

    /**
     * Without an argument the files go to src/main/resources, relative to the working folder.
     */
    public static void main(String[] args) throws IOException {
        root = new File(args.length > 0 ? args[0] : "src/main/resources");
        writeTexts();
        writeDatabase();
        writeMaps();
        writeClips();
        writeArt();
        writeMusic();
    }

    // ---------------------------------------------------------------- byte helpers

    static class Out extends ByteArrayOutputStream {
        /**
         * Each value keeps only its low 8 bits, so negatives and larger values wrap: le16(-8)
         * writes F8 FF.
         */
        Out u8(int... values) {
            for (int v : values) {
                write(v & 0xff);
            }
            return this;
        }

        /**
         * High byte first: be16(0x1234) writes 12 34, where le16 below writes 34 12.
         */
        Out be16(int v) {
            return u8(v >> 8, v);
        }

        Out le16(int v) {
            return u8(v, v >> 8);
        }

        Out le32(int v) {
            return u8(v, v >> 8, v >> 16, v >> 24);
        }

        Out bytes(byte[] data) {
            write(data, 0, data.length);
            return this;
        }
    }

    /**
     * Creates missing folders, so nested paths such as fight/skill/szr work; an existing file is
     * overwritten.
     */
    static void save(String path, byte[] data) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    // ---------------------------------------------------------------- texts (.szd)

    /** One text entry: its stage, its index in the table and the text. */
    static class Text {
        final int stage;
        final int index;
        final String text;

        Text(int stage, int index, String text) {
            this.stage = stage;
            this.index = index;
            this.text = text;
        }
    }

    /**
     * Entries are written in the given order, in blocks of consecutive indices, each character as
     * a UTF-16 pair, low byte first, masked with 0x1C/0x95; no colour options.
     */
    static byte[] szd(List<Text> texts) {
        Out out = new Out();
        // Header: the letters SZD, the entry count as a big-endian word, then two zero words.
        out.u8('S', 'Z', 'D').be16(texts.size()).be16(0).be16(0);
        int previous = 0;
        for (Text t : texts) {
            // One byte per entry holds its stage minus the one before, masked to a byte, so a drop
            // wraps. In data.szd the step from GLOBAL (240) back to stage 0 writes 16.
            out.u8(t.stage - previous);
            previous = t.stage;
        }
        for (Text t : texts) {
            // Lengths are one byte, so a text must stay at most 255 characters.
            out.u8(t.text.length());
        }
        int i = 0;
        while (i < texts.size()) {
            int j = i + 1;
            // A block ends at a gap in the indices, at a change of stage, or at 255 entries, the
            // most its one-byte count can hold.
            while (j < texts.size() && j - i < 255 && texts.get(j).index == texts.get(j - 1).index + 1
                    && texts.get(j).stage == texts.get(i).stage) {
                j++;
            }
            out.be16(texts.get(i).index).u8(j - i);
            for (int k = i; k < j; k++) {
                for (char c : texts.get(k).text.toCharArray()) {
                    out.u8((c & 0xff) ^ 0x1c, (c >> 8) ^ 0x95);
                }
                // Each text ends with one plain zero byte, not a masked pair.
                out.u8(0);
            }
            i = j;
        }
        return out.toByteArray();
    }

    static final int GLOBAL = 240;

    static void writeTexts() throws IOException {
        // Every index up to 155 is written, so empty strings fill the gaps; a null would fail at
        // text.length().
        String[] labels = new String[156];
        java.util.Arrays.fill(labels, "");
        String[] set = {
            "Nothing to trade", "Item", "Total", "Buy", "Sell", "Skill", "MP", "", "", "Item",
            "Count", "Lv", "Use", "Select opens the system menu", "Loading battle", " gains exp ", " levels up",
            "Got ", "No items", "Got money ", "No money", "Escape failed", "Critical", "Miss",
            "No quest data", "No records", "No quests", "Enable sound?", "Yes", "No",
            "Atk", "Def", "Str", "Sta", "Agi", "Wis"};
        System.arraycopy(set, 0, labels, 0, set.length);
        String[] packs = {"Gold pack", "Supply pack", "Power pack", "Wisdom pack", "Big gold pack", "All packs"};
        String[] packText = {"3000 gold and four supplies", "Twenty supplies", "Double damage in battle",
            "Double experience", "10000 gold", "Every pack at once"};
        for (int i = 0; i < 6; i++) {
            labels[94 + i] = packs[i];
            labels[100 + i] = packText[i];
            labels[128 + i] = "Costs one message";
        }
        // Overrides the one-message text for packs 4 and 5; StoreTest expects pack 4 to send two
        // messages.
        labels[128 + 4] = "Costs two messages";
        labels[128 + 5] = "Costs three messages";
        labels[107] = "OK";
        labels[108] = "Back";
        labels[109] = "Thank you, the pack is yours";
        labels[110] = "The message was not sent";
        labels[111] = "5550100";
        labels[114] = "PACK";
        labels[124] = "Gold pack";
        labels[125] = "3000 gold";
        labels[153] = "Costs one message";
        labels[126] = "Gate pass";
        labels[127] = "Opens the north gate";
        labels[155] = "Costs one message";
        List<Text> label = new ArrayList<>();
        for (int i = 0; i < labels.length; i++) {
            label.add(new Text(0, i, labels[i]));
        }
        save("text.szd", szd(label));

        List<Text> data = new ArrayList<>();
        // Unset entries stay null and are skipped below, so each gap starts a new block; empty
        // strings are kept and still written.
        String[] global = new String[400];
        global[0] = "Walk with the arrows or 2 4 6 8. Select with 5 or the left soft key. "
                + "On the map the left soft key opens the status menu and the right soft key the store.";
        global[1] = "";
        global[2] = "";
        global[3] = "Music,On,Off,";
        global[4] = "localhost,0,/,en,0,/mid/menu.mid,Save here?,Load this save?,,:,,Place,,,Lv ,,";
        global[5] = "Camp,Field,Wood,Hall,Road,Gate,Town,Jan,Feb,Mar,Apr,May,Jun,Jul,Aug,Sep,Oct,Nov,Dec,";
        global[6] = "War Fire,Score,Lives,Level,Time,Pause,Resume,No items,Bonus,No skills,Cancel,Yes,"
                + "Received ,; , gold, x ,About,Credits,Settings,On the road,Back,End,Lost ,";
        global[7] = "Thanks for playing. The road goes on.";
        global[8] = "The end";
        global[10] = "Hero";
        global[11] = "Ally";
        global[12] = "Scout";
        global[13] = "Sage";
        global[14] = "";
        global[15] = "Guard";
        global[16] = "Monk";
        // "/n" is the two plain characters slash and n, not a Java line break.
        String[] items = {"Heals 50 HP/nPotion", "Restores 30 MP/nEther", "Heals the party 30 HP/nTonic",
            "Attack +5/nSword", "Defense +5/nArmor", "Agility +3/nBoots", "Critical +5/nRing",
            "Revives with 50 HP/nHerb", "Defense +2/nHelmet", "Heals 10 HP/nSupply"};
        for (int i = 0; i < items.length; i++) {
            global[20 + i] = items[i];
        }
        for (int i = 0; i < SKILL_NAMES.length; i++) {
            global[40 + i] = SKILL_NAMES[i];
        }
        global[60] = "Hero";
        global[61] = "Ally";
        global[62] = "Slime";
        global[63] = "Wolf";
        // 22 quest names at 70..91, the same indices the quest flags in writeDatabase name.
        for (int i = 0; i < 22; i++) {
            global[70 + i] = i == 0 ? "Learn the road" : "Errand " + (i + 1);
        }
        global[301] = "You were beaten, but the story goes on.";
        for (int i = 0; i < global.length; i++) {
            if (global[i] != null) {
                data.add(new Text(GLOBAL, i, global[i]));
            }
        }
        // Indices 200..211 are the text numbers the stage 0 scripts use; 205..208 are the gate
        // texts StoreTest checks.
        String[] stage0 = {
            "Welcome to the camp. Look around.",
            "Chapter One",
            "Hello. The shop is to the south west.",
            "You rest and feel well.",
            "Time is up.",
            "The guard takes 3000 gold and lets you pass.",
            "You need more than 3000 gold.",
            "The gate opens for your pass.",
            "You have no pass.",
            "Look there.",
            "Someone new has come to camp.",
            "Halt. Who goes there?"};
        for (int i = 0; i < stage0.length; i++) {
            data.add(new Text(0, 200 + i, stage0[i]));
        }
        // Index 200 again, this time under stage 1.
        data.add(new Text(1, 200, "The road ends here."));
        save("data.szd", szd(data));
    }

    static final String[] SKILL_NAMES = {"Heals one ally/nHeal", "A strong cut/nSlash", "Hits every foe/nSweep",
        "Heals the party/nMass heal", "Burns a foe/nFire", "Revives an ally/nRevive", "Cold strike/nIce",
        "Shock/nBolt", "Quick hit/nJab", "Pierce/nLance", "Crush/nSmash", "Wind/nGust", "Quake/nQuake",
        "Spin/nSpin", "Final/nFinal", "Hit/nHit", "Strike/nStrike"};

    // ---------------------------------------------------------------- the /sze database

    /** A map event: id, tile area, trigger type and the ids of its scripts. */
    static void event(Out out, int id, int left, int top, int trigger, int... scripts) {
        // Every script id is written as one byte, so ids above 255 would wrap.
        out.u8(id, left, top, 0, trigger, 0, scripts.length).u8(scripts);
    }

    /** A script header: parameter word, type and flags. */
    static Out script(Out out, int param, int type, int flags) {
        return out.le16(param).u8(type, flags);
    }

    static Out dialog(Out out, int flags, int actor, int portrait, int text) {
        return script(out, 0, 2, flags).u8(actor, portrait, 0).le16(text);
    }

    static final int ONE_SHOT = 0x20;
    static final int HIDDEN = 0x08;

    static void writeDatabase() throws IOException {
        Out out = new Out();
        out.u8('S', 'Z', 'E');

        // (1) map events. Stage 0: action events (trigger 4) on rows 14 and 11, the shops as
        // step-on events (trigger 2: a shop opened by the action key is dropped before it
        // shows), events that only scripts run (off the map at 127,127), and the event the
        // talking NPC links.
        Out events = new Out();
        int eventCount = 0;
        int[][] stage0Events = {
            // id, left, top, trigger, scripts...
            {1, 127, 127, 4, 3, 39},         // talking NPC
            {2, 1, 8, 2, 4},                 // shop: buy (step on)
            {3, 3, 8, 2, 5},                 // shop: sell (step on)
            {4, 1, 14, 4, 6},                // chest
            {5, 3, 14, 4, 7, 8},             // inn: heal, then its dialog
            {6, 5, 14, 4, 9},                // a member joins
            {7, 9, 14, 4, 10},               // rain on
            {8, 11, 14, 4, 11},              // rain off
            {9, 13, 14, 4, 12},              // timed event
            {10, 1, 11, 4, 25, 24, 23, 22, 21, 20, 19, 18, 17, 41, 16, 15, 14, 13}, // cut-scene
            {11, 3, 11, 4, 26},              // gold gate
            {12, 5, 11, 4, 30, 29},          // purchase gate
            {13, 9, 11, 4, 33},              // normal battle
            {14, 11, 11, 4, 34},             // scripted battle
            {15, 13, 11, 4, 35},             // stage change
            {16, 127, 127, 2, 40},           // contact with the patrolling NPC
            {20, 127, 127, 0, 36},           // what the timed event fires
            {21, 127, 127, 0, 28, 27},       // gold gate: rich
            {22, 127, 127, 0, 38, 37},       // gold gate: poor, then the gold store
            {23, 127, 127, 0, 31},           // purchase gate: bought
            {24, 127, 127, 0, 32},           // purchase gate: not bought
        };
        // The stage, then this stage's event count, one byte each.
        events.u8(0, stage0Events.length);
        for (int[] e : stage0Events) {
            int[] ids = new int[e.length - 4];
            System.arraycopy(e, 4, ids, 0, ids.length);
            event(events, e[0], e[1], e[2], e[3], ids);
            eventCount++;
        }
        // The total event count goes before every stage's block and must grow with any stage
        // added.
        out.be16(eventCount).bytes(events.toByteArray());

        // (2) stage -> map table: stage 0 on map 0, stage 1 on map 1, each 15 x 20 tiles
        out.u8(2);
        // The fourth and fifth bytes come from the map sizes in writeMaps: 14 and 25 for the 15 x
        // 26 camp, 14 and 19 for the road. They must change with MAP_COLS, CAMP_ROWS and MAP_ROWS.
        out.u8(0, 0, 0, MAP_COLS - 1, CAMP_ROWS - 1, 0);
        out.u8(1, 0, 0, MAP_COLS - 1, MAP_ROWS - 1, 0);

        // (3) entry points: facing index 3 is up; new game 0 -> 0 and the stage change 0 -> 1
        out.u8(2);
        // The facing sits in the top three bits: 3 << 5 | 0 is 96.
        out.u8(3 << 5 | 0, 0, 7, 16);
        out.u8(3 << 5 | 0, 1, 7, 10);

        // (4) transitions: the opening scene of stage 0 and the credits of stage 1
        out.u8(2);
        out.u8(5, 0, 0, 0, 1, 2);
        out.u8(3, 0, 1, 0);

        // (5) items: 0..9 named, 10..80 supplies (the store packs grant items up to 80)
        int itemTotal = 81;
        out.le16(itemTotal);
        for (int i = 0; i < itemTotal; i++) {
            // Items 9 and up all share name 29, Supply.
            int name = 20 + Math.min(i, 9);
            switch (i) {
                case 0: item(out, name, 10, 0, 0, 0, 4, 0, 50); break;
                case 1: item(out, name, 20, 0, 0, 0, 5, 0, 30); break;
                case 2: item(out, name, 40, 0, 0, 1, 4, 0, 30); break;
                // Price 100 and value 5 are what StatusMenuTest checks after buying and equipping
                // the Sword.
                case 3: item(out, name, 100, 1, 1, 2, 6, 0, 5); break;
                case 4: item(out, name, 100, 3, 1, 2, 7, 0, 5); break;
                case 5: item(out, name, 80, 6, 1, 2, 2, 0, 3); break;
                case 6: item(out, name, 120, 9, 1, 2, 9, 0, 5); break;
                case 7: item(out, name, 30, 0, 0, 0, 12, 0, 50); break;
                case 8: item(out, name, 60, 8, 1, 2, 7, 0, 2); break;
                default: item(out, name, 5, 0, 0, 0, 4, 0, 10); break;
            }
        }

        // (6) tile links: none
        out.le16(0);

        // (7) skills: name, animation group, target, cost, power, kind (0 support, 1 attack)
        int[][] skills = {
            {3, 1, 0}, {0, 1, 1}, {1, 1, 1}, {4, 1, 0}, {0, 2, 1}, {3, 2, 0}, {0, 2, 1}, {1, 2, 1},
            {0, 1, 1}, {0, 2, 1}, {0, 3, 1}, {1, 3, 1}, {2, 3, 1}, {1, 1, 1}, {0, 4, 1}, {0, 1, 1}, {0, 1, 1}};
        // Skill names are read from 40 + i, so skills and SKILL_NAMES must keep the same length,
        // 17; the skill icon sheet in writeArt has that many cells.
        out.u8(skills.length);
        for (int i = 0; i < skills.length; i++) {
            out.be16(40 + i).u8(0, skills[i][0], 0, skills[i][1], skills[i][2]);
        }

        // (8) two spare bytes
        out.u8(0, 0);

        // (9) quest flags
        out.u8(22);
        for (int i = 0; i < 22; i++) {
            // Names 70 + i match the quest texts written in writeTexts.
            out.u8(0, 0).be16(70 + i);
        }

        // (10) fight offsets of the single-image fighters 0..3 (the battle clips them this wide)
        out.u8(4);
        for (int i = 0; i < 4; i++) {
            // Each fighter's width is FIGHTER; the fighter sheets in writeArt are 2 * FIGHTER wide
            // to match.
            out.u8(FIGHTER, 0);
        }

        // (11) units: 0 hero and 1 ally fight for the party, 2 slime and 3 wolf are enemies
        out.u8(4);
        // The names 60..63 match the unit texts in writeTexts.
        out.be16(60).u8(1).be16(0x0000).u8(0);
        out.be16(61).u8(1).be16(0x0001).u8(0);
        out.be16(62).u8(1).be16(0x0002).u8(0);
        out.be16(63).u8(40).be16(0x0003).u8(0);

        // (12) scripts
        Out s = new Out();
        // stage 0: one run of ids 0..41
        int stage0Scripts = 42;
        s.u8(0, stage0Scripts).u8(0, stage0Scripts);
        // A script's id is its position in this run: the nth call below writes id n. Inserting or
        // removing one shifts every later id and breaks the events and scripts that refer to them.
        dialog(s, ONE_SHOT, 0, 0, 200);                                  // 0 opening dialog
        script(s, 1, 27, ONE_SHOT).u8(0, 1);                            // 1 quest 1 received
        script(s, 0, 17, ONE_SHOT).le16(201);                           // 2 caption
        dialog(s, 0, 2, 2, 202);                                        // 3 NPC talk
        script(s, 0, 15, 0).u8(6).le16(0).le16(1).le16(2).le16(3).le16(4).le16(8); // 4 shop: buy, supplies and equipment
        script(s, 0, 15, 0).u8(0);                                      // 5 shop: sell
        script(s, 0, 5, ONE_SHOT).u8(2).le16(0).le16(9999).u8(3, 40);   // 6 chest: 3 potions, 4000 gold
        dialog(s, 0, 3, 0, 203);                                        // 7 inn dialog
        script(s, 0, 12, 0);                                            // 8 inn: full heal
        script(s, 0, 31, ONE_SHOT).u8(2, 0, 1);                         // 9 the ally joins
        script(s, 300, 16, 0).le16(1);                                  // 10 rain on
        script(s, 0, 16, 0).le16(1);                                    // 11 rain off
        script(s, 20, 16, 0).le16(2);                                   // 12 timed event, fires event 20
        // cut-scene 13..25, in the order it plays
        script(s, 0, 34, ONE_SHOT).u8(1);                               // 13 letterbox in
        script(s, 0, 28, ONE_SHOT).le16(0).le16(1);                     // 14 pan to tile 0,1
        script(s, 0, 26, ONE_SHOT).u8(1).be16(10);                      // 15 emote over the NPC
        script(s, 0, 32, ONE_SHOT).le16(8);                             // 16 wait
        script(s, 0, 29, ONE_SHOT);                                     // 17 pan back
        script(s, 0, 37, ONE_SHOT).u8(1).be16(10);                      // 18 the NPC walks in place
        script(s, 0, 30, ONE_SHOT).le16(11).u8(1);                      // 19 the hidden group 11 shows
        dialog(s, ONE_SHOT, 3, 0, 209);                                 // 20 "look there"
        script(s, 0, 13, ONE_SHOT).u8(13);                              // 21 the player walks to row 13
        script(s, 0, 19, ONE_SHOT).u8(1 | 8).u8(0).u8(39);              // 22 switch: enable script 39
        script(s, 0, 22, ONE_SHOT).u8(0x41);                            // 23 variable 1 += 1
        script(s, 0, 34, ONE_SHOT).u8(0);                               // 24 letterbox out
        script(s, 1, 27, ONE_SHOT).u8(0, 4);                            // 25 quest 1 completed
        // Scripts 26 and 30 name events 21..24, not scripts.
        script(s, 22, 23, 0).le16(1).le16(21);                          // 26 gold gate: > 3000 runs 21, else 22
        dialog(s, 0, 3, 0, 205);                                        // 27 rich: dialog
        script(s, 0, 23, 0).le16(4).le16(0);                            // 28 rich: pay 3000
        script(s, 0, 23, 0).le16(5).le16(0);                            // 29 purchase gate: its store
        script(s, 24, 23, 0).le16(6).le16(23);                          // 30 purchase gate: bought runs 23, else 24
        dialog(s, 0, 3, 0, 207);                                        // 31 bought
        dialog(s, 0, 3, 0, 208);                                        // 32 not bought
        battle(s, 0, 2, 2, 2, 1, 0, 7);                                 // 33 normal battle: a slime
        battle(s, 1, 3, 3, 3, 1, 0, 0);                                 // 34 scripted battle: one wolf
        script(s, 0, 4, 0).u8(1, 0, 1);                                 // 35 stage change 0 -> 1
        dialog(s, 0, 3, 0, 204);                                        // 36 time is up
        dialog(s, 0, 3, 0, 206);                                        // 37 poor: dialog
        script(s, 0, 23, 0).le16(2).le16(0);                            // 38 poor: the gold store
        dialog(s, HIDDEN, 2, 2, 210);                                   // 39 NPC's news, enabled by 22
        dialog(s, 0, 2, 3, 211);                                        // 40 the patrol meets the player
        script(s, 0, 26, ONE_SHOT).u8(0).be16(10);                      // 41 the emote cleared
        // stage 1: the credits
        s.u8(1, 1).u8(0, 1);
        script(s, 0, 20, ONE_SHOT).u8(0);                               // 0 credits
        // 42 stage 0 scripts plus the one of stage 1.
        out.be16(stage0Scripts + 1).bytes(s.toByteArray());

        // (13) actor templates: 0 player, 1 partner, 2 NPC; clip, kind 2 (four directions),
        // two frames a direction, one idle frame
        out.u8(3);
        // One template per clip group 0..2 from writeClips.
        for (int i = 0; i < 3; i++) {
            out.u8(i, 2, 1, 1, 0, 0, 0, 0, 0);
            out.bytes(new byte[15]).bytes(new byte[8]).u8(0);
        }

        // (14) NPCs: unit 10 stands and talks, unit 11 is hidden until the cut-scene, unit 12
        // patrols row 5 and speaks when it meets the player
        out.le16(3);
        out.u8(0).le16(10).u8(2, 0, 0, 0x02, 1).u8(7, 8, 7).u8(1, 1);
        out.u8(0).le16(11).u8(2, 0, 0, 0x00, 1).u8(10, 8, 7).u8(0);
        out.u8(0).le16(12).u8(2, 0, 0, 0x03, 2).u8(2, 5, 0).u8(12, 5, 2).u8(1, 16);
        save("sze", out.toByteArray());
    }

    static final int FIGHTER = 32;

    /** An item with one effect: name, price, type, flags, class, effect stat, mod type, value. */
    static void item(Out out, int name, int price, int type, int flags, int itemClass, int stat, int mod, int value) {
        out.be16(name).be16(price).u8(type, flags, 1).u8(stat, mod).le16(value).u8(itemClass).le16(0);
    }

    /** A battle: kind, enemy ids for slots 0..2, enemy count, money, reward item 0 count. */
    static void battle(Out out, int kind, int e0, int e1, int e2, int enemies, int money, int rewardItem) {
        // The enemy count minus one goes from bit 3 up, with bit 0 set: one enemy writes 1, three
        // write 17. Money is a single byte, so at most 255.
        script(out, kind, 3, 0).u8(e0, e1, e2, money, (enemies - 1) << 3 | 1, 0).le16(1).le16(rewardItem);
    }

    // ---------------------------------------------------------------- maps

    static final int MAP_COLS = 15;
    static final int MAP_ROWS = 20;
    static final int CAMP_ROWS = 26;

    /**
     * Two maps of one layer each: a floor (tileset cell 0, the only walkable cell) walled in by
     * cell 1 on every edge. The camp (map 0) is a little taller than the screen.
     */
    static void writeMaps() throws IOException {
        save("szm", new Out().u8(0, 2).u8(1, 0).u8(1, 1).toByteArray());
        byte[] camp = section(CAMP_ROWS);
        byte[] road = section(MAP_ROWS);
        // Section lengths are 16-bit: the camp is 10 header bytes plus 26 x 15 x 2, 790 bytes in
        // all, and the road is 610.
        save("szl", new Out().u8(0, 2).le16(camp.length).le16(road.length).bytes(camp).bytes(road).toByteArray());
        // Tiles are 16 square; the tileset image in writeArt is two tiles wide, for cells 0 and 1.
        save("szt", new Out().u8(0, 1).u8(0, TILE, TILE, 0, 2, 0, 0).toByteArray());
        save("szo", new Out().u8(0, 0).toByteArray());
        save("szc", new Out().u8(0, 0).toByteArray());
    }

    static final int TILE = 16;

    static byte[] section(int rows) {
        Out section = new Out();
        section.u8(MAP_COLS, rows, 0).u8(1, 0).u8(0).u8(0).u8(0).u8(0).u8(0);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < MAP_COLS; col++) {
                boolean wall = row == 0 || col == 0 || row == rows - 1 || col == MAP_COLS - 1;
                section.le16(wall ? 1 : 0);
            }
        }
        return section.toByteArray();
    }

    // ---------------------------------------------------------------- clips and rectangles

    /**
     * Map actors: clip g (g = 0 player, 1 partner, 2 NPCs) has eight frames, two for each
     * direction, each one part: the whole 16 x 24 sheet of group g, standing on the unit's feet.
     * Skill effects: one clip of five frames on one 24 x 24 sheet.
     */
    static void writeClips() throws IOException {
        Out rects = new Out().u8(0, 3);
        Out clips = new Out().u8(0, 3);
        for (int g = 0; g < 3; g++) {
            rects.u8(1).u8(0, 0, ACTOR_W, ACTOR_H);
            // The box runs from -8 to 8 across and from -24 to 0 upward, so the unit's feet sit at
            // the origin.
            clips.le16(-ACTOR_W / 2).le16(ACTOR_W / 2).le16(-ACTOR_H).le16(0).u8(8);
            for (int f = 0; f < 8; f++) {
                // g << 8 puts the group in the high byte: group 2 writes 0x0200.
                clips.u8(1).le16(-ACTOR_W / 2).le16(-ACTOR_H).u8(0).le16(g << 8);
            }
        }
        save("szr_c", rects.toByteArray());
        save("szr", clips.toByteArray());

        save("fight/skill/szr_c", new Out().u8(0, 1).u8(1).u8(0, 0, EFFECT, EFFECT).toByteArray());
        Out effect = new Out().u8(0, 1).le16(-EFFECT / 2).le16(EFFECT / 2).le16(-EFFECT).le16(0).u8(5);
        for (int f = 0; f < 5; f++) {
            // Each frame's y offset is 2 more than the one before: -24, -22, -20, -18, -16.
            effect.u8(1).le16(-EFFECT / 2).le16(-EFFECT + f * 2).u8(0).le16(0);
        }
        save("fight/skill/szr", effect.toByteArray());
    }

    static final int ACTOR_W = 16;
    static final int ACTOR_H = 24;
    static final int EFFECT = 24;

    // ---------------------------------------------------------------- placeholder art

    /** A blank placeholder: one plain colour, nothing drawn. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An image pack: records in ascending id, record 7 last (empty when unused), each listing the
     * sizes of its frames, then every frame's PNG in the same order. Written plain (marker 0).
     */
    static byte[] pack(byte[][]... records) {
        Out header = new Out().u8(0);
        Out data = new Out();
        // Ids run 0..7, so every array passed in must hold 8 records, as records() gives. Empty
        // ids are left out, except 7.
        for (int id = 0; id < 8; id++) {
            byte[][] frames = records[id];
            if (frames == null && id != 7) {
                continue;
            }
            if (frames == null) {
                frames = new byte[0][];
            }
            header.u8(id, frames.length);
            for (byte[] frame : frames) {
                // Sizes are little-endian 32-bit, and all PNG data follows the whole header in the
                // same order.
                header.le32(frame.length);
                data.bytes(frame);
            }
        }
        return header.bytes(data.toByteArray()).toByteArray();
    }

    static byte[][][] records() {
        return new byte[8][][];
    }

    static void writeArt() throws IOException {
        save("logo.png", png(120, 60, 0x336699));

        byte[][][] menu = records();
        menu[6] = new byte[][] {
            png(40, 30, 0x553311),   // 0 top and bottom bar tile
            png(80, 20, 0x996633),   // 1 title art
            png(12, 12, 0xffcc00),   // 2 arrow
            png(120, 90, 0x664422),  // 3 main-menu panel
            png(40, 30, 0x885522),   // 4 button
            png(90, 30, 0xaa7733),   // 5 three frames side by side
            png(60, 20, 0x774411),   // 6 title art
            png(60, 20, 0x884411),   // 7 title art
            png(24, 96, 0xcc3300),   // 8 loading runner, two 48 px frames
            png(100, 80, 0x335577)}; // 9 credits picture
        save("menu.szp", pack(menu));

        byte[][][] text = records();
        // The widths hold whole cells: 88 = 11 x 8, 540 = 9 x 60, 55 = 5 x 11. Keep that when
        // resizing.
        text[6] = new byte[][] {
            png(88, 10, 0xffffff),   // 0 digits: 11 cells
            png(88, 10, 0xffff00),   // 1 digits: 11 cells
            png(540, 20, 0xffeecc),  // 2 main-menu labels: 9 cells of 60
            png(24, 55, 0xccccff),   // 3 status tabs: 5 cells of 24 x 11
            png(76, 68, 0xeeeeee),   // 4 sub-screen titles
            png(10, 10, 0xffcc00),   // 5 money icon
            png(95, 48, 0xffaa00),   // 6 result banners: 2 cells of 95 x 24
            png(60, 90, 0xdddddd),   // 7 soft-key labels: 2 x 6 cells of 30 x 15
            png(30, 33, 0xff6666),   // 8 HP, MP, EXP labels: 3 cells of 30 x 11
            png(20, 20, 0x66aa66)};  // 9 map corner icon
        save("text.szp", pack(text));

        byte[][][] rect = records();
        rect[6] = new byte[][] {
            png(40, 30, 0x445566),   // 0 status tab header, two halves
            png(8, 8, 0x998877),     // 1 window corner
            png(8, 8, 0x887766),     // 2 window corner
            png(18, 28, 0x775533),   // 3 title bar end cap
            png(8, 8, 0x666666),     // 4 scroll bar end cap
            png(8, 4, 0xaaaaaa),     // 5 scroll thumb cap
            png(120, 100, 0x334455), // 6 equipment paper doll
            png(20, 20, 0x66aa66)};  // 7 map corner icon
        save("rect.szp", pack(rect));

        byte[][][] items = records();
        // One 20 px cell per item (81) and per skill (17), matching itemTotal and the skills
        // table.
        items[6] = new byte[][] {png(20, 20 * 81, 0x44aa44), png(20, 20 * 17, 0x4444aa)};
        save("items/img.szp", pack(items));

        byte[][][] expression = records();
        expression[6] = new byte[26][];
        for (int i = 0; i < 26; i++) {
            expression[6][i] = png(12, 12, 0xffffff);
        }
        save("expression/img.szp", pack(expression));

        byte[][][] other = records();
        // One sheet per clip group 0..2, as large as the rectangle in writeClips.
        other[4] = new byte[][] {png(ACTOR_W, ACTOR_H, 0x2255ff), png(ACTOR_W, ACTOR_H, 0x22bbbb),
            png(ACTOR_W, ACTOR_H, 0xcc2222)};
        save("other/img.szp", pack(other));

        byte[][][] map = records();
        map[1] = new byte[][] {png(TILE * 2, TILE, 0x669944)};
        save("map/img.szp", pack(map));

        byte[][][] fight = records();
        fight[6] = new byte[14][];
        fight[6][0] = png(4, 4, 0);
        fight[6][1] = png(80, 16, 0xffdd88);     // wheel icons: 5 cells of 16
        fight[6][2] = png(62, 60, 0x553322);     // wheel background
        fight[6][3] = png(40, 11, 0xaa8844);     // bar end piece
        fight[6][4] = png(12, 12, 0xff0000);     // target cursor
        for (int i = 5; i <= 8; i++) {
            fight[6][i] = png(240, 120, 0x445544); // backgrounds
        }
        fight[6][9] = png(240, 50, 0x556655);
        fight[6][10] = png(240, 50, 0x557755);
        fight[6][11] = png(240, 60, 0x667766);
        fight[6][12] = png(240, 60, 0x668866);
        fight[6][13] = png(120, 60, 0x331111);   // defeat picture
        // fighters: the standing pose, as wide as the fight offset, then the attacking pose
        fight[7] = new byte[][] {png(FIGHTER * 2, FIGHTER, 0x2255ff), png(FIGHTER * 2, FIGHTER, 0x22bbbb),
            png(FIGHTER * 2, FIGHTER, 0x88cc22), png(FIGHTER * 2, FIGHTER, 0x885522)};
        save("fight/fight.szp", pack(fight));

        byte[][][] photos = records();
        photos[4] = new byte[6][];
        for (int i = 0; i < 6; i++) {
            photos[4][i] = png(44, 44, 0xddbb99);
        }
        photos[7] = new byte[5][];
        for (int i = 0; i < 5; i++) {
            photos[7][i] = png(12, 12, 0xeecc88);
        }
        save("fight/fightcobbra.szp", pack(photos));

        byte[][][] skill = records();
        skill[4] = new byte[][] {png(EFFECT, EFFECT, 0xffee55)};
        save("fight/skill/img.szp", pack(skill));
    }

    // ---------------------------------------------------------------- music

    /** A one-track MIDI file playing the given notes, a quarter note each. */
    static byte[] midi(int... notes) {
        Out track = new Out();
        for (int note : notes) {
            // Each note sounds for 0x60 ticks, one quarter at the header's division of 0x60. A
            // delta under 128 fits in one variable-length byte.
            track.u8(0, 0x90, note, 80).u8(0x60, 0x80, note, 0);
        }
        // The end-of-track meta event that MIDI requires.
        track.u8(0, 0xff, 0x2f, 0);
        byte[] events = track.toByteArray();
        Out out = new Out();
        // Format 0 with one track, 96 ticks per quarter note.
        out.u8('M', 'T', 'h', 'd').u8(0, 0, 0, 6).u8(0, 0, 0, 1).be16(0x60);
        // The 4-byte track length has its top two bytes fixed at 0, so a track must stay under
        // 65536 bytes.
        out.u8('M', 'T', 'r', 'k').u8(0, 0).be16(events.length).bytes(events);
        return out.toByteArray();
    }

    static void writeMusic() throws IOException {
        save("mid/menu.mid", midi(60, 64, 67, 72));
        save("mid/1.mid", midi(62, 65, 69, 65));
        save("mid/2.mid", midi(57, 60, 64, 60));
    }
}

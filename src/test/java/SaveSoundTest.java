/*
 * Drives save and load through scripts and checks the record store directly. It steps the sound
 * opcode frame by frame against CGame's music setting. It also builds a SoundPlayer over record
 * stores it writes itself. The canvas's pause, resume and player callbacks are called straight
 * from the test thread. All tests share one emulator started in start(), so each resets the static
 * state it relies on, such as CGame.soundPlayer and CGame.musicEnabled, before it runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Save and load, sound, pause and resume. */
public class SaveSoundTest {
    // a MIDI file of one empty track (this machine has no audio line, but a MIDI player starts)
    private static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0x60, (byte) 0xff, 0x2f, 0};

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
    }

    @Test
    public void saveWordsAreKeptInARecordStoreAndLoadedBack() throws Exception {
        // Within one frame the script stores 1234, saves, loads, and leaves the results in
        // registers 11, 12 and 13.
        GameHarness.run(new GameHarness.Asm().prologue().b(3, 10).s16(1234).extMask(1, 2).b(10, 0)
                .ext(38).b(21, 11).ext(2).b(0, 0).ext(39).b(21, 12).ext(3).b(13, 0)
                .label("L").b(17, 5).abs("L").build());
        GameHarness.frames(1);
        assertEquals("saved", 1, GameHarness.reg(11));
        assertEquals("loaded", 1, GameHarness.reg(12));
        assertEquals(1234, GameHarness.reg(13));
        // The save lives in record store "Elocom0", record 1, as little-endian 16-bit words.
        RecordStore store = RecordStore.openRecordStore("Elocom0", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // 1234 is 0x04D2, so record[0] is 0xD2 and record[1] is 4; 0xD2 | 4 << 8 = 1234.
        assertEquals(1234, (record[0] & 0xff) | record[1] << 8);
        assertFalse(GameData.busy);
    }

    @Test
    public void loadingWithoutASaveFails() throws Exception {
        try {
            // Deleting a store that does not exist throws, and that is ignored here.
            RecordStore.deleteRecordStore("Elocom0");
        } catch (Exception e) {
        }
        GameHarness.run(new GameHarness.Asm().prologue().b(0, 12, 5).ext(39).b(21, 12).label("L").b(17, 5).abs("L").build());
        GameHarness.frames(1);
        // A load with no save behind it leaves 0 in register 12.
        assertEquals(0, GameHarness.reg(12));
        assertFalse(GameData.busy);
    }

    @Test
    public void aRestoreStopsItsLoaderThread() throws Exception {
        GameHarness.run(new GameHarness.Asm().prologue().ext(38).ext(187).b(0).ext(39).b(21, 12).label("L").b(17, 5).abs("L").build());
        GameHarness.frames(1);
        assertEquals("loaded", 1, GameHarness.reg(12));
        // the next load or save sets busy again
        GameData.busy = true;
        try {
            // After 300 ms, no thread of class TickThread may still be alive.
            Thread.sleep(300);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                assertFalse("a loader thread still runs", thread instanceof TickThread);
            }
        } finally {
            // Cleared in finally so that later busy checks and GameHarness.start's wait are not
            // left blocked.
            GameData.busy = false;
        }
    }

    @Test
    public void soundsPlayOnlyWhileSoundIsOn() throws Exception {
        // Null makes the first sound build a player, so its creation can be seen.
        CGame.soundPlayer = null;
        CGame.musicEnabled = true;
        GameHarness.run(new GameHarness.Asm().prologue().ext(198).b(0, 0).b(17).ext(198).b(4, 0).b(17)
                .ext(198).b(0, 0).b(17).ext(198).b(4, 1).label("L").b(17, 5).abs("L").build());
        // Each frame advances the script through one sound call: play, turn sound off, play while
        // off, turn sound on.
        GameHarness.frames(1);
        assertNotNull("the player is made for the first sound", CGame.soundPlayer);
        assertTrue(CGame.gameRunning);
        GameHarness.frames(1);
        assertFalse(CGame.musicEnabled);
        // Nulled again, so a player made by the third sound would show up.
        CGame.soundPlayer = null;
        GameHarness.frames(1);
        assertNull("no sound while it is off", CGame.soundPlayer);
        GameHarness.frames(1);
        assertTrue(CGame.musicEnabled);
    }

    private static void store(String name, byte[] data) throws Exception {
        // Passing true creates the store if it is missing; the first addRecord in a fresh store
        // gets record id 1.
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void aSoundMadePerPlayOpensTheFileOfItsPlayerSlotAndClosesTheLastPlayer() throws Exception {
        // sound 0 plays slot 1 and sound 1 slot 0; slot 0 is a WAV, slot 1 a MIDI file
        store("/s.map", new byte[] {2, 1, 0, 2, 7, 6});
        // Store "/1" holds the MIDI data for player slot 1.
        store("/1", MIDI);
        // The flags are static, so the old value is kept and restored in finally.
        int flags = SoundPlayer.getFlags();
        SoundPlayer.setFlags(0x80);
        try {
            SoundPlayer sounds = new SoundPlayer();
            // Sound 0 maps to slot 1, whose data is MIDI, so the MIME type becomes audio/midi.
            sounds.play(0);
            assertEquals("audio/midi", GameHarness.field(SoundPlayer.class, "mimeType"));
            // Read by reflection from a private static field.
            Player first = (Player) GameHarness.field(SoundPlayer.class, "currentPlayer");
            sounds.play(0);
            assertEquals("the same sound again closes the first player", Player.CLOSED, first.getState());
        } finally {
            // The stores are deleted and the flags restored even on failure, and a new SoundPlayer
            // is built under the restored flags.
            RecordStore.deleteRecordStore("/s.map");
            RecordStore.deleteRecordStore("/1");
            SoundPlayer.setFlags(flags);
            new SoundPlayer();
        }
    }

    @Test
    public void pauseSilencesAndResumeRestoresTheMusicSetting() throws Exception {
        CGame.musicEnabled = true;
        CGame.createSoundPlayer();
        // Pausing turns music off and sets pending key 31 to 1.
        CGame.canvas.hideNotify();
        assertFalse(CGame.musicEnabled);
        assertEquals(1, GameView.pendingKeys[31]);
        // A second pause while already paused, then a resume: the setting saved by the first pause
        // (on) comes back, not the off state of the paused game.
        CGame.canvas.hideNotify();
        CGame.canvas.showNotify();
        assertTrue("a second pause does not overwrite the saved setting", CGame.musicEnabled);
        assertNull("players are released", CGame.soundPlayer);
        CGame.createSoundPlayer();
        // deviceUnavailable drops the player but leaves the music setting on.
        CGame.canvas.playerUpdate(null, "deviceUnavailable", null);
        assertTrue(CGame.musicEnabled);
        assertNull(CGame.soundPlayer);
        // Puts the harness hold back in place, so the game thread stays parked for the next test.
        GameData.pendingFlags = GameHarness.HOLD;
    }
}

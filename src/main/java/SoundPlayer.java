/*
 * Plays at most one MMAPI player at a time, chosen through fourteen slots that load maps to sound
 * indices. load reads audio entries as bytes with a trailing MIME-subtype index and builds a
 * player for each. play checks the slot against two MainCanvas settings, lets slots 0 and 1 loop
 * while higher slots play once, and never cuts off a started player for a higher slot. The static
 * INSTANCE runs the constructor when the class loads, choosing device-specific volume tables, and
 * is also the listener that reapplies volume on two devices.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    private static int[] soundSlots = null;

    public static boolean isW910iDevice = false;
    public static boolean isZ750iDevice = false;
    public static boolean isNokia6288 = false;

    /**
     * Volumes for levels 1 to 3 of setVolume, in VolumeControl units from 0 to 100.
     */
    public static byte[] volumeLevels = { 33, 66, 100 };
    /**
     * Stays -1 until setVolume runs, and while it is -1 a new player keeps its own volume.
     */
    private static int currentVolume = -1;
    public static Object[] sounds;
    private static final String[] mimeSubtypes = {
        "midi", "x-wav", "mpeg", "basic",
        "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
    };
    private static Player currentPlayer;
    /**
     * Index into sounds of the entry last started, or -1 when none.
     */
    public static volatile int currentSound = -1;
    private static final SoundPlayer INSTANCE = new SoundPlayer();

    public SoundPlayer() {
        try {
            String platform;
            // Without the platform property the default flags and volume table are kept.
            if ((platform = System.getProperty("microedition.platform")) == null) {
                return;
            }

            isW910iDevice = platform.toUpperCase().startsWith("SONYERICSSONW910I");
            isZ750iDevice = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
            isNokia6288 = platform.toUpperCase().startsWith("NOKIA6288");

            if (isW910iDevice || isZ750iDevice) {
                volumeLevels = new byte[] { 55, 75, 99 };
            }

            if (isNokia6288) {
                volumeLevels = new byte[] { 5, 55, 100 };
            }

        } catch (Exception e) {
            return;
        }
    }

    public static final void setVolume(int level) {
        // level is 1-based; e.g. 2 selects the middle entry, 66 by default, and a value outside 1
        // to 3 throws. A player that is not started picks the value up in startPlayer.
        currentVolume = volumeLevels[level - 1];
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            VolumeControl ctrl = (VolumeControl) currentPlayer.getControl("VolumeControl");
            if (ctrl != null) {
                ctrl.setLevel(currentVolume);
            }
        }
    }

    private static final void setLoopCount(Player p, int index) throws Exception {
        // -1 loops without end for slots 0 and 1; higher slots play once.
        int loops = index <= 1 ? -1 : 1;
        p.setLoopCount(loops);
    }

    public static final void stop() {
        releaseCurrent();
    }

    private static final void releaseCurrent() {
        // Failures in stop and deallocate are ignored, so the reference is always dropped.
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
            try {
                currentPlayer.deallocate();
            } catch (Exception e) {
            }
            currentPlayer = null;
        }
        currentSound = -1;
    }

    public static final void play(int slot) {
        // Unknown or unmapped slots are ignored.
        if (soundSlots == null || slot < 0 || slot >= soundSlots.length || soundSlots[slot] < 0) {
            return;
        }
        if (MainCanvas.getSetting(0) == 0) {
            return;
        }
        // Setting 1 filters slots: value 0 allows only slots 0 and 1, value 1 only the higher
        // slots, and any other value allows all.
        switch (MainCanvas.getSetting(1)) {
            case 0:
                if (slot > 1) {
                    return;
                }
                break;
            case 1:
                if (slot <= 1) {
                    return;
                }
                break;
        }
        boolean isEffectSlot = slot > 1;
        int soundId = soundSlots[slot];
        try {
            // A started player keeps playing if it holds the same sound or the new slot is above
            // 1; otherwise it is released first. If the player is not started, only currentSound
            // is cleared.
            if (currentSound >= 0) {
                if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                    if (soundId == currentSound) {
                        return;
                    }
                    if (isEffectSlot) {
                        return;
                    }
                    releaseCurrent();
                } else {
                    currentSound = -1;
                }
            }
            // An entry still holding raw bytes becomes a player once, which is cached in its
            // place.
            if (sounds[soundId] instanceof byte[]) {
                sounds[soundId] = loadPlayer(soundId);
                if (sounds[soundId] == null) {
                    return;
                }
            }
            currentPlayer = (Player) sounds[soundId];
            setLoopCount(currentPlayer, slot);
            if (startPlayer(currentPlayer)) {
                currentSound = soundId;
            } else {
                sounds[soundId] = null;
                currentSound = -1;
                currentPlayer = null;
            }
        } catch (Exception e) {
            return;
        }
    }

    private static boolean startPlayer(Player p) {
        if (p != null) {
            try {
                // Prefetched, given the current volume and then started; any failure falls through
                // to removing the listener and closing the player.
                p.prefetch();
                VolumeControl ctrl;
                if (currentVolume >= 0 &&
                    (ctrl = (VolumeControl) p.getControl("VolumeControl")) != null) {
                    ctrl.setLevel(currentVolume);
                }
                p.start();
                return true;
            } catch (Exception e) {
            }
        }
        if (p != null) {
            try {
                p.removePlayerListener(INSTANCE);
            } catch (Exception e) {
            }
            try {
                p.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    private static final Player loadPlayer(int index) {
        byte[] data = (byte[]) sounds[index];
        return createPlayer(data);
    }

    private static final Player createPlayer(byte[] data) {
        Player p = null;
        // the last byte is not audio data but the index of the MIME subtype
        InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);
        try {
            // E.g. a last byte of 0 gives "audio/midi"; any failure here makes the method return
            // null.
            p = Manager.createPlayer(is, "audio/" + mimeSubtypes[data[data.length - 1]]);
            p.realize();
            p.addPlayerListener(INSTANCE);
        } catch (Exception e) {
            try {
                p.close();
            } catch (Exception e2) {
            }
            p = null;
        } finally {
            try {
                is.close();
            } catch (IOException e3) {
            }
        }
        return p;
    }

    public static final void load(DataInputStream in) throws IOException {
        // Each entry is a type byte, its payload, a slot count, that many slot bytes and a
        // trailing short. An unknown type ends the load and leaves later entries null, while an
        // exception skips the rest of that entry.
        int count = in.readShort();
        sounds = new Object[count];
        soundSlots = new int[14];
        for (int i = 0; i < soundSlots.length; i++) {
            soundSlots[i] = -1;
        }
        for (int i = 0; i < count; i++) {
            try {
                Object data;
                byte type = in.readByte();
                switch (type) {
                    case 4:
                        int len = in.readShort();
                        // One byte more than len is read: the audio data plus the MIME-subtype
                        // index that createPlayer strips off.
                        byte[] buf = new byte[len + 1];
                        in.readFully(buf);
                        data = buf;
                        break;
                    case 5:
                        short[] params = new short[3];
                        params[0] = in.readByte();
                        params[1] = in.readShort();
                        params[2] = in.readByte();
                        data = params;
                        break;
                    default:
                        return;
                }
                int slotCount = in.readShort();
                // A type 5 entry is a short array and gets no player; its slot bytes and trailing
                // short are still read, so the stream stays in step.
                Player player = data instanceof byte[] ? createPlayer((byte[]) data) : null;
                sounds[i] = player;
                while (slotCount-- > 0) {
                    byte slot = in.readByte();
                    // A later entry mapped to the same slot replaces an earlier one.
                    soundSlots[slot] = i;
                }
                in.readShort();
            } catch (Exception e) {
            }
        }
    }

    public final void playerUpdate(Player p, String event, Object data) {
        // With the W910i or Z750i flag set, a volume change to anything but currentVolume + 1 is
        // set back to currentVolume + 1.
        if (isW910iDevice || isZ750iDevice) {
            if (event.equals("volumeChanged")) {
                VolumeControl ctrl = (VolumeControl) p.getControl("VolumeControl");
                if (ctrl == null) {
                    return;
                }
                int level = ctrl.getLevel();
                if (currentVolume >= 0 && level != currentVolume + 1) {
                    ctrl.setLevel(currentVolume + 1);
                }
            }
        }
    }
}

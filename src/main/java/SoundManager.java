/*
 * Loads sampled clips and tones from a stream, then plays them through one shared Player.
 * soundIndex maps sound ids 0 to 2 to entries in sounds. playSound replaces, keeps or skips the
 * current player depending on the id, and releasePlayer tears it down. Volume levels are picked
 * from the platform string in the constructor. playerUpdate reapplies the volume on flagged
 * handsets when it changes.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

	/**
	 * The last byte of each clip indexes this array to form the MIME type; byte 1 gives
	 * "audio/x-wav".
	 */
	public static String mimeSubtypes[] = new String[] { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
	public static Object sounds[];
	public static boolean isW910i, isZ750i;
	public static byte[] volumeLevels = new byte[] {33, 66, 100 };// volume per level, replaced for some handsets
	public static int[] soundIndex = null;
	public static Player currentPlayer;
	public static int currentVolume = -1;
	/**
	 * Holds the sounds index, not the id, of the clip in currentPlayer, including one-shot
	 * effects, and is -1 when nothing is playing.
	 */
	public static volatile int loopingSoundId = -1;//index of the currently playing sound clip

	public static SoundManager instance = new SoundManager();

	public SoundManager() {
		try {
			String platform = null;
			// Certain platform property prefixes replace the three volume levels; anything thrown
			// here is swallowed, which keeps the defaults.
			if ((platform = System.getProperty("microedition.platform")) != null) {
				boolean isK770, isK850i;
				isK770 = platform.toUpperCase().startsWith("SONYERICSSONK770");
				isK850i = platform.toUpperCase().startsWith("SONYERICSSONK850I");
				isW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
				isZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");

				if (isW910i || isZ750i) {
					volumeLevels = new byte[] {55, 75, 99 };
				}

				if (platform.toUpperCase().startsWith("NOKIA6288")) {
					volumeLevels = new byte[] {5, 55, 100 };
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Level 0 to 2 selects a volume. A started player is adjusted at once; otherwise the value
	 * waits for startPlayer.
	 */
	public final static void setVolume(int level) {
		currentVolume = volumeLevels[level];
		VolumeControl volume = null;
		if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
			if ((volume = (VolumeControl) currentPlayer.getControl("VolumeControl")) != null) {
				volume.setLevel(currentVolume);
			}
		}
	}

	public final static void stop() {
		releasePlayer();
	}

	/**
	 * Each teardown step has its own try, so one failing call doesn't stop the rest.
	 */
	private static final void releasePlayer() {
		if (currentPlayer != null) {
			try {
				currentPlayer.removePlayerListener(instance);
			} catch (Exception e) {
			}
			try {
				currentPlayer.stop();
			} catch (Exception e) {
			}
			try {
				currentPlayer.deallocate();
			} catch (Exception e) {
			}
			try {
				currentPlayer.close();
			} catch (Exception e) {
			}
			currentPlayer = null;
		}
		loopingSoundId = -1;
	}

	public final static void playSound(int soundID) {
		// Unmapped or out-of-range ids, and setting 0 being zero, return silently.
		if (soundIndex == null || soundID < 0 || soundID >= soundIndex.length || (soundIndex[soundID]) < 0) {
			return;
		}
		if (MainCanvas.getSetting(0) == 0) {
			return;
		}

		boolean isSfx = (soundID >= 2);
		int index = soundIndex[soundID];

		try {
			// A clip already playing is not restarted, and effects (ids 2 and up) are dropped
			// rather than cutting off a playing clip. Music ids release it and take over.
			if (loopingSoundId >= 0) {
				if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
					if (index == loopingSoundId) {
						return;
					}
					if (isSfx) {
						return;
					}
					releasePlayer();
				}
				loopingSoundId = -1;
			}

			if (currentPlayer != null) {
				releasePlayer();
			}

			// byte[] entries are sampled clips for a Player, while short[] entries are tones
			// played with Manager.playTone(note, duration, volume).
			if (sounds[index] instanceof byte[]) {
				currentPlayer = createPlayer((byte[]) sounds[index]);
				if (currentPlayer != null) {
					// the first two sound ids loop endlessly, the others play once
					int loopCount = soundID <= 1 ? -1 : 1;
					currentPlayer.setLoopCount(loopCount);
				}
				if (startPlayer(currentPlayer)) {
					loopingSoundId = index;
				} else {
					loopingSoundId = -1;
					currentPlayer = null;
				}
			} else {
				short[] tone = (short[]) sounds[index];
				try {
					Manager.playTone(tone[0], tone[1], tone[2]);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Listener, prefetch and stored volume are applied before start. On any failure the player is
	 * closed and false is returned, so playSound clears currentPlayer.
	 */
	private static boolean startPlayer(Player pl) {
		if (pl != null) {
			try {
				pl.addPlayerListener(instance);
				pl.prefetch();
				VolumeControl volume;
				if (currentVolume >= 0 && (volume = (VolumeControl) pl.getControl("VolumeControl")) != null) {
					volume.setLevel(currentVolume);
				}
				pl.start();
				return true;
			} catch (Exception e) {
			}
		}
		if (pl != null) {
			try {
				pl.removePlayerListener(instance);
			} catch (Exception e) {
			}
			try {
				pl.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	private static final Player createPlayer(byte[] snd) {
		Player pl = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(snd, 0, snd.length - 1); // -1 to exclude the byte specifying the mime type
		try {
			pl = Manager.createPlayer(bais, "audio/" + mimeSubtypes[snd[snd.length - 1]]);
			pl.realize();
			pl.addPlayerListener(instance);
		} catch (Exception e) {
			try {
				// If Manager.createPlayer itself threw, pl is null and this call's exception is
				// caught too; null is returned either way.
				pl.close();
				pl = null;
			} catch (Exception e2) {
				pl = null;
			}
		} finally {
			try {
				bais.close();
				bais = null;
			} catch (Exception e2) {
			}
		}
		return pl;
	}

	/**
	 * Each entry holds a type byte, the sound data, a short count of id bytes, the ids, and a
	 * trailing short. Type 4 is a clip with a short length, type 5 a tone, and any other type ends
	 * loading. An exception inside one entry is swallowed and loading moves on.
	 */
	public final static void loadSounds(final DataInputStream in) throws IOException {
		int count = in.readShort();
		sounds = new Object[count];
		// Ids 0 and 1 (music) and 2 (the race's hit) can be mapped; any other id byte is skipped.
		soundIndex = new int[3];

		for (int j = 0; j < soundIndex.length; j++) {
			soundIndex[j] = -1;
		}
		for (int i = 0; i < count; ++i) {
			try {
				Object snd = null;
				switch (in.readByte()) {
					case 4: {
						// The short length does not count the trailing MIME byte, hence the extra
						// byte.
						snd = new byte[in.readShort() + 1];
						in.readFully((byte[]) snd);
						break;
					}
					case 5: {
						// tone: note, duration, volume
						snd = new short[3];
						((short[]) snd)[0] = in.readByte();
						((short[]) snd)[1] = in.readShort();
						((short[]) snd)[2] = in.readByte();
						break;
					}
					default: {
						return;
					}
				}
				int indexesLen = in.readShort();

				sounds[i] = snd;
				while (indexesLen-- > 0) {
					byte id = in.readByte();
					// Ids outside 0 to 2 are ignored, and a later entry mapping the same id
					// overrides an earlier one.
					if (id >= 0 && id < soundIndex.length) {
						soundIndex[id] = i;
					}
				}
				in.readShort();
			} catch (Exception e) {
			}
		}
	}

	public final void playerUpdate(Player pl, String event, Object eventData) {
		// On the flagged handsets, a volume change resets the level to currentVolume + 1 unless it
		// already has that value.
		if ((isW910i || isZ750i) && event.equals(PlayerListener.VOLUME_CHANGED)) {
			VolumeControl volume = null;
			if ((volume = (VolumeControl) pl.getControl("VolumeControl")) != null) {
				if (volume.getLevel() != currentVolume + 1) {
					volume.setLevel(currentVolume + 1);
				}
			}
		}
	}
}

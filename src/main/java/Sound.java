/*
 * Plays one looping MIDI track through a single static MMAPI Player, with volume scaled from
 * musicLevel. startMusic records the song, creates and starts a player only when none exists, and
 * otherwise just updates the volume. A musicLevel of 0 closes the player, and stopPlayer nulls the
 * field so the next start builds a fresh one. Exceptions from the media API are caught and
 * ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound
{
	/**
	 * musicId is the track number in the path /u/<id>m.mid; musicLevel is the volume step, 0
	 * meaning off.
	 */
	public static byte musicId;
	public static byte musicLevel;
	private static Player player;

	static
	{
		Sound.musicId = 1;
		Sound.musicLevel = 0;
		Sound.player = null;
	}

	public static void playMusic(final byte songId)
	{
		startMusic(songId);
	}

	public static void stopMusic()
	{
		if (Sound.musicLevel != 0)
		{
			stopPlayer();
		}
	}

	private static void startMusic(final byte songId)
	{
		Sound.musicId = songId;
		// The song id is still recorded at level 0, so a later call with a non-zero level plays
		// it.
		if (Sound.musicLevel == 0)
		{
			stopPlayer();
			return;
		}
		// An existing player keeps its current track; only its volume is updated.
		if (Sound.player == null)
		{
			InputStream in = null;
			try
			{
				final String path;
				Sound.player = Manager.createPlayer(in = (path = new StringBuffer().append("/u/").append(Sound.musicId).append("m.mid").toString()).getClass().getResourceAsStream(path), "audio/midi");
				Sound.player.realize();
				Sound.player.prefetch();
				// Volume is musicLevel times 36, so level 2 gives 72.
				setVolume(Sound.musicLevel * 36);
				// A loop count of -1 makes the MMAPI player repeat indefinitely.
				Sound.player.setLoopCount(-1);
				Sound.player.start();
				in.close();
				return;
			}
			catch (Exception ex)
			{
				try
				{
					if (in != null)
					{
						in.close();
					}
				}
				catch (Exception e) {}
				return;
			}
		}
		setVolume(Sound.musicLevel * 36);
	}

	private static void setVolume(final int volume)
	{
		try
		{
			// A player without a VolumeControl keeps its default volume.
			if (Sound.player != null)
			{
				final VolumeControl volumeControl;
				if ((volumeControl = (VolumeControl)Sound.player.getControl("VolumeControl")) != null)
				{
					volumeControl.setLevel(volume);
					volumeControl.setMute(false);
				}
			}
		}
		catch (Exception ex) {}
	}

	private static void stopPlayer()
	{
		if (Sound.player == null)
		{
			return;
		}
		try
		{
			if (Sound.player.getState() == Player.STARTED)
			{
				setVolume(0);
			}
			// The player is closed and nulled so startMusic creates a new one next time.
			Sound.player.stop();
			Sound.player.close();
			Sound.player = null;
		}
		catch (Exception ex) {}
	}
}

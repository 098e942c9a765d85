/*
 * Shared holder of two MIDI players: a sound effect from /sound/0.mid that plays once, and
 * background music from /sound/1.mid that loops. preload creates and prefetches a player ahead of
 * time, play creates it if it is still null and starts it, and stop halts an existing one. Ids
 * other than 0 and 1 do nothing, and media errors are ignored.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager {
	static SoundManager instance=null;
	GameCanvas controller;

	Player sfxPlayer = null;
	Player bgmPlayer = null;

	public static SoundManager getInstance(GameCanvas controller) {
		if (instance == null) {
			instance = new SoundManager(controller);
		}
		return instance;

	}
	public void preload(byte id){
		switch (id){
		case 0:
			sfxPlayer = loadPlayer(sfxPlayer,"/sound/0.mid");
			if(sfxPlayer !=null)
			{
				// A loop count of 1 plays the clip once per start.
				sfxPlayer.setLoopCount(1);
				try {sfxPlayer.realize();sfxPlayer.prefetch();}
				catch (MediaException e){}
			}
			break;
		case 1:
			bgmPlayer = loadPlayer(bgmPlayer,"/sound/1.mid");
			if(bgmPlayer !=null)
			{
				// A loop count of -1 repeats the music until stopped.
				bgmPlayer.setLoopCount(-1);
				try {bgmPlayer.realize();bgmPlayer.prefetch();}
				catch (MediaException e){}
			}
			break;



		}
	}
	/**
	 * Returns an existing player unchanged, so repeated preloads reuse it; if loading throws, the
	 * null passed in comes back and play tries again later.
	 */
	Player loadPlayer(Player player,String path){
		if (player ==null) {
			try {
					InputStream inputStream = controller.midlet.getClass().getResourceAsStream(path);
				player = Manager.createPlayer(inputStream, "audio/midi");
				player.realize();player.prefetch();
				inputStream.close();
			} catch (Exception ex) {

			}
		}
		return player;
	}
	public SoundManager(GameCanvas controller) {
		this.controller = controller;
	}

	public void play(byte id) {
		switch (id) {
		case 0:{
			if (sfxPlayer==null){
				InputStream inputStream = controller.midlet.getClass().getResourceAsStream("/sound/0.mid");
				try {
					sfxPlayer = Manager.createPlayer(inputStream, "audio/midi");
					if(sfxPlayer !=null)
					{
						sfxPlayer.setLoopCount(1);
						sfxPlayer.realize();sfxPlayer.prefetch();
					}
					inputStream.close();
				sfxPlayer.start();
			} catch (Exception ex) {
			}
		}else
			try{
					sfxPlayer.start();
			}catch(MediaException e)
			{
			}
			break;
		}
		case 1:{
			if (bgmPlayer==null){
				InputStream inputStream = controller.midlet.getClass().getResourceAsStream("/sound/1.mid");
				try {
					bgmPlayer= Manager.createPlayer(inputStream, "audio/midi");
					if(bgmPlayer !=null)
					{
						bgmPlayer.setLoopCount(-1);
						bgmPlayer.realize();bgmPlayer.prefetch();
					}
					inputStream.close();
				bgmPlayer.start();
			} catch (Exception ex) {
			}
		}else
			try{
					bgmPlayer.start();
			}catch(MediaException e)
			{
			}
			break;
		}
	

		}
	}
		public void stop(byte id) {
			switch (id) {
			case (0):
				if(sfxPlayer!=null)
				try{sfxPlayer.stop();}
				catch(MediaException e){
				}
				break;
			case (1):
				if(bgmPlayer!=null)
				try{bgmPlayer.stop();}
				catch(MediaException e){
				}
				break;


			}
		}
}

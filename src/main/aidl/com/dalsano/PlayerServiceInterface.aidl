package com.dalsano;

import com.dalsano.Noise;
import com.dalsano.Where;

interface PlayerServiceInterface {
	void playSong(int ino);
	void forceSong(in Noise forcer);
	Where getCurrentPosition();
	void setNomusic(boolean bset);
	void seekPlayer(int millis);
	void stopPlayer();
	void pausePlayer();
	void startPlayer();
	boolean isPlaying();
	int putSonglist(in List<Noise> slist);
	boolean forceVoiceover(in Noise forcer);
	int putLists(in List<Noise> slist, in List<Noise> vlist, int ilengthmillis);
	void setShuffle(boolean ishuffle);
	void putHorn(int ihornid, in int[] ihorntimes);
	List<Noise> getSonglist();
	List<Noise> getVoiceoverlist();
	Noise getCurrentSong();
	void setWorkoutLength(int millis);
	int kill();
	void lengthen(int millis, int addedmillis);
}

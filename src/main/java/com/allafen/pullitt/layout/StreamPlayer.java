/*
 * Plays audio URLs taken from RSS item enclosures, one MediaPlayer at a time, with a second static
 * instance used to preload the following track. getInstance holds the current player and
 * getNextInstance the preloading one; switchToNextInstance releases the current MediaPlayer and
 * promotes the next instance, unmuted, rewound and paused. selectTrack clamps the index, releases
 * the old player and creates a new one, discarding the preloaded instance unless the new index is
 * current + 1. Callers load tracks first, then select, then attach listeners and start.
 */
package com.allafen.pullitt.layout;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.util.ArrayList;

import org.jdom.Element;

public class StreamPlayer
{
	protected static StreamPlayer self = null;
	protected static StreamPlayer nextSelf = null;
	
	private MediaPlayer player = null;
	private ArrayList<Uri> tracksList = new ArrayList<Uri>();
	/**
	 * Index into tracksList of the player's track; only selectTrack changes it.
	 */
	private int currentTrack = 0;
	
	public static StreamPlayer getInstance()
	{
		if(self == null)
			self = new StreamPlayer();
		
		return self;
	}
	
	public static StreamPlayer getNextInstance()
	{
		if(nextSelf == null)
			nextSelf = new StreamPlayer();
		
		return nextSelf;
	}
	
	/**
	 * Reads the shared static slot, so the answer is the same on any instance.
	 */
	public boolean isNextInstancePrepared()
	{
		return nextSelf != null;
	}
	
	public StreamPlayer switchToNextInstance()
	{
		if(nextSelf != null)
		{
			if(this.player != null)
			{
				this.player.setOnBufferingUpdateListener(null);
				this.player.setOnCompletionListener(null);
				this.player.stop();
				this.player.release();
				this.player = null;
			}
			
			self = null;
			// The preloaded player was started muted, so volume is restored and it is paused at 0
			// for the caller to start from the beginning.
			if(nextSelf.getPlayer() != null)
			{
				nextSelf.getPlayer().setVolume(1, 1);
				nextSelf.getPlayer().seekTo(0);
				nextSelf.getPlayer().pause();
			}
			self = nextSelf;
			nextSelf = null;
			
			return self;
		}
		else
		{
			return null;
		}
	}
	
	public int getCurrentTrackNumber()
	{
		return this.currentTrack;
	}
	
	public MediaPlayer getPlayer()
	{
		return this.player;
	}
	
	public void loadTracks(ArrayList<Element> rssItems)
	{
		if(rssItems != null)
		{
			// The tracks are read again from all items. Items without an enclosure add no track.
			tracksList.clear();
			for(int i=0;i<rssItems.size();i++)
			{
				Element rssItem = rssItems.get(i);
				if(rssItem.getChild("enclosure") != null)
					tracksList.add(Uri.parse(rssItem.getChild("enclosure").getAttributeValue("url")));
			}
		}
	}
	
	public void selectTrack(Context context, int trackId, boolean preload)
	{
		if(tracksList.size() == 0)
			return;
		
		if(trackId < 0)
			trackId = 0;
		
		// Out-of-range ids are clamped, e.g. with 5 tracks, 7 becomes 4 and -1 becomes 0.
		if(trackId > tracksList.size() - 1)
			trackId = tracksList.size() - 1;
		
		// Reselecting the current track while a player exists does nothing, so playback continues
		// where it is.
		if(player == null || trackId != currentTrack)
		{
			if(player != null)
			{
				player.setOnBufferingUpdateListener(null);
				player.setOnCompletionListener(null);
				player.stop();
				player.release();
				player = null;
				
				// The preloaded instance holds track current + 1; any other target leaves it of no
				// use, so it is released and cleared.
				if(nextSelf != null)
					if(trackId != (currentTrack + 1))
					{
						if(nextSelf.getPlayer() != null)
						{
							nextSelf.getPlayer().setOnBufferingUpdateListener(null);
							nextSelf.getPlayer().setOnCompletionListener(null);
							nextSelf.getPlayer().stop();
							nextSelf.getPlayer().release();
						}
						nextSelf = null;
					}
			}
			
			if(player == null || trackId != currentTrack)
			{
				currentTrack = trackId;
				// MediaPlayer.create returns null when the source can't be prepared, which is why
				// later calls check player before use.
				player = MediaPlayer.create(context, tracksList.get(trackId));
			}
			
			// start muted so the track buffers ahead of time; a track that can't be opened has no player
			if(preload && player != null)
			{
				player.start();
				player.setVolume(0, 0);
			}
		}
	}
	
	public void selectTrack(Context context, int trackId)
	{
		selectTrack(context, trackId, false);
	}
	
	public void selectTrack(Context context)
	{
		selectTrack(context, currentTrack);
	}
	
	public void pause()
	{
		if(player != null)
			if(player.isPlaying())
				player.pause();
	}
	
	public void start()
	{
		if(player != null)
			player.start();
	}
	
	public void stop()
	{
		if(player != null)
			player.stop();
	}
	
	/**
	 * Listeners attach only to an existing player, so this must follow selectTrack.
	 */
	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener)
	{
		if(player != null)
			player.setOnBufferingUpdateListener(listener);
	}
	
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		if(player != null)
			player.setOnCompletionListener(listener);
	}
}

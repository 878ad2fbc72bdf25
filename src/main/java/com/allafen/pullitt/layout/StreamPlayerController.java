/*
 * Builds the stream player panel, with artist and track text over previous, pause, play and next
 * buttons, and drives the shared StreamPlayer from it. Each button first reloads the track list
 * from the list view's loaded RSS items, then acts on StreamPlayer.getInstance(). Play selects the
 * current track, attaches buffering and completion listeners and shows the item's title and
 * description; at 95% buffered the next track is preloaded muted in the second instance, and on
 * completion the next button's action runs. Artist and track text are stored on the activity, so a
 * rebuilt panel shows them again. getLayout must run before the text setters or button actions,
 * since it creates the views they use.
 */
package com.allafen.pullitt.layout;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allafen.pullitt.BaseActivity;
import com.allafen.pullitt.R;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.views.BaseListView;

import java.util.ArrayList;

import org.jdom.Element;

public class StreamPlayerController
{
	/**
	 * Activity that provides the display metrics and stores the panel texts.
	 */
	protected BaseActivity context;
	protected BaseListView listView;
	
	protected TextView artistView;
	protected TextView trackView;
	
	protected ImageView prevBtn;
	protected ImageView pauseBtn;
	protected ImageView playBtn;
	protected ImageView nextBtn;
	
	public StreamPlayerController(BaseActivity context, BaseListView listView)
	{
		this.context = context;
		this.listView = listView;
	}
	
	public LinearLayout getLayout()
	{
		// 32 dp buttons with 8 dp padding; at density 1.5 that is 48 px buttons and 12 px padding.
		int sysBtnSize = (int) (32 * context.displayMetrics.density);
		int padding = (int) (8 * context.displayMetrics.density);
		
		LinearLayout streamPlayer = new LinearLayout(context);
		streamPlayer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		streamPlayer.setOrientation(LinearLayout.VERTICAL);
		streamPlayer.setTag("streamPlayer");
		streamPlayer.setBackgroundColor(0xff000000);
		
		artistView = new TextView(context);
		artistView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		artistView.setShadowLayer(2, 0, 0, 0xff000000);
		artistView.setGravity(Gravity.CENTER);
		artistView.setPadding(0, padding, 0, 0);
		artistView.setTextColor(0xffffffff);
		artistView.setTextSize(14);
		artistView.setTypeface(Typeface.DEFAULT_BOLD);
		// Hidden until setArtistText gives it non-empty text.
		artistView.setVisibility(View.GONE);
		
		streamPlayer.addView(artistView);
		
		trackView = new TextView(context);
		trackView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		trackView.setShadowLayer(2, 0, 0, 0xff000000);
		trackView.setGravity(Gravity.CENTER);
		trackView.setTextColor(0xffcccccc);
		trackView.setVisibility(View.GONE);
		
		streamPlayer.addView(trackView);
		
		LinearLayout btnLayout = new LinearLayout(context);
		btnLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		btnLayout.setOrientation(LinearLayout.HORIZONTAL);
		btnLayout.setGravity(Gravity.CENTER);
		btnLayout.setPadding(0, padding, 0, padding);

		// One params object is shared by all four buttons: 48 dp wide including padding on both
		// sides and 32 dp tall, e.g. 72 × 48 px at density 1.5.
		ViewGroup.LayoutParams btnLayoutParams = new ViewGroup.LayoutParams(padding + sysBtnSize + padding, sysBtnSize);
		
		prevBtn = new ImageView(context);
		prevBtn.setLayoutParams(btnLayoutParams);
		prevBtn.setImageBitmap(Toolbox.resizeImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.tableview_streamplayer_previous), sysBtnSize, sysBtnSize));
		prevBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPressStreamPlayerButton();
				onPressPrevButton(v);
			}
		});

		btnLayout.addView(prevBtn);
		
		pauseBtn = new ImageView(context);
		pauseBtn.setLayoutParams(btnLayoutParams);
		pauseBtn.setImageBitmap(Toolbox.resizeImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.tableview_streamplayer_pause), sysBtnSize, sysBtnSize));
		pauseBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPressStreamPlayerButton();
				onPressPauseButton(v);
			}
		});

		btnLayout.addView(pauseBtn);
		
		playBtn = new ImageView(context);
		playBtn.setLayoutParams(btnLayoutParams);
		playBtn.setImageBitmap(Toolbox.resizeImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.tableview_streamplayer_play), sysBtnSize, sysBtnSize));
		playBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPressStreamPlayerButton();
				onPressPlayButton(v);
			}
		});

		btnLayout.addView(playBtn);
		
		nextBtn = new ImageView(context);
		nextBtn.setLayoutParams(btnLayoutParams);
		nextBtn.setImageBitmap(Toolbox.resizeImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.tableview_streamplayer_next), sysBtnSize, sysBtnSize));
		nextBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onPressStreamPlayerButton();
				onPressNextButton(v);
			}
		});

		btnLayout.addView(nextBtn);
		
		streamPlayer.addView(btnLayout);
		
		// Restores the texts saved on the activity into the new views.
		setArtistText(getArtistText());
		setTrackText(getTrackText());
		
		return streamPlayer;
	}
	
	protected MediaPlayer.OnBufferingUpdateListener getOnBufferingUpdateListener()
	{
		return new MediaPlayer.OnBufferingUpdateListener()
		{	
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				StreamPlayer player = StreamPlayer.getInstance();
				
				// nearly buffered: preload the next track in a second instance
				if(percent >= 95)
					if(!player.isNextInstancePrepared())
					{
						// Preloading happens once per next instance; the slot stays set until that
						// instance is promoted or discarded by selectTrack.
						StreamPlayer nextStreamPlayer = StreamPlayer.getNextInstance();
						nextStreamPlayer.loadTracks(listView.getLoadedRssItems());
						// selectTrack clamps past the end, so on the last track the preload opens
						// that same last track again.
						nextStreamPlayer.selectTrack(context, player.getCurrentTrackNumber() + 1, true);
					}
			}
		};
	}
	
	protected MediaPlayer.OnCompletionListener getOnCompletionListener()
	{
		return new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// The end of a track acts like the next button, promoting a preloaded instance
				// when there is one.
				onPressNextButton(nextBtn);
			}
		};
	}
	
	/**
	 * Reloads the tracks, switches to trackId without preloading and plays it.
	 */
	public void selectAndPlayTrack(int trackId)
	{
		onPressStreamPlayerButton();
		StreamPlayer player = StreamPlayer.getInstance();
		player.selectTrack(context, trackId);
		onPressPlayButton(playBtn);
	}
	
	public String getArtistText()
	{
		return "" + context.streamPlayerArtistText;
	}
	
	public void setArtistText(String artistText)
	{
		// null is shown as empty text, which hides the view.
		String text = (artistText != null) ? artistText : "";
		
		artistView.setText(text);
		artistView.setVisibility(text.contentEquals("") ? View.GONE : View.VISIBLE);
		
		context.streamPlayerArtistText = text;
	}
	
	public String getTrackText()
	{
		return "" + context.streamPlayerTrackText;
	}
	
	public void setTrackText(String trackText)
	{
		String text = (trackText != null) ? trackText : "";
		
		trackView.setText(text);
		trackView.setVisibility(text.contentEquals("") ? View.GONE : View.VISIBLE);
		
		context.streamPlayerTrackText = text;
	}
	
	protected void onPressStreamPlayerButton()
	{
		StreamPlayer player = StreamPlayer.getInstance();
		player.loadTracks(listView.getLoadedRssItems());
	}
	
	protected void onPressPrevButton(View view)
	{
		StreamPlayer player = StreamPlayer.getInstance();
		// selectTrack clamps at 0, so on the first track it keeps the same player and the seek
		// restarts it from the beginning.
		player.selectTrack(context, player.getCurrentTrackNumber() - 1);
		if(player.getCurrentTrackNumber() == 0 && player.getPlayer() != null)
			player.getPlayer().seekTo(0);
		onPressPlayButton(playBtn);
	}
	
	protected void onPressPauseButton(View view)
	{
		StreamPlayer player = StreamPlayer.getInstance();
		player.pause();
	}
	
	protected void onPressPlayButton(View view)
	{
		setArtistText(null);
		setTrackText(null);
		
		StreamPlayer player = StreamPlayer.getInstance();
		// Creates a player for the current track if none exists; an existing player for it is kept
		// as is.
		player.selectTrack(context);
		
		// Listeners are attached on every play, which also covers a player just promoted from the
		// next instance, as none were set on it while preloading.
		player.setOnBufferingUpdateListener(getOnBufferingUpdateListener());
		player.setOnCompletionListener(getOnCompletionListener());
		
		ArrayList<Element> rssItems = listView.getLoadedRssItems();
		
		// The track number is used directly as the item index, so this text matches the track when
		// every item has an enclosure.
		String artistText = rssItems.get(player.getCurrentTrackNumber()).getChildText("title");
		String trackText = rssItems.get(player.getCurrentTrackNumber()).getChildText("description");
		
		setArtistText(artistText);
		setTrackText(trackText);
		
		player.start();
	}
	
	protected void onPressNextButton(View view)
	{
		StreamPlayer player = StreamPlayer.getInstance();
		
		// Reads the static preload slot directly; if set, its player becomes current instead of a
		// new one being created, otherwise the index moves up by one and is clamped at the last
		// track.
		if(StreamPlayer.nextSelf != null)
			player.switchToNextInstance();
		else
			player.selectTrack(context, player.getCurrentTrackNumber() + 1);
		
		onPressPlayButton(playBtn);
	}
}

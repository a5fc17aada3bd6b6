/*
 * Runs one shared player that plays tracks from the shared Playlist through a MediaPlayer and
 * mirrors its state into the activity's seek bar, time and track labels, and buttons. init must
 * run before play or the toggles, because they write to views that init looks up. play builds a
 * new MediaPlayer each time, resumes from the saved position, starts a half-second progress loop
 * and attaches a waveform Visualizer. pause releases the player but keeps currentSeek for the next
 * play. The shuffle flag picks which Playlist ordering each index lookup uses.
 */
package com.velrazo.musicplayer;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

public class MusicPlayer {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static MusicPlayer instance;
    public final static String TAG = "jdoe";

    private Playlist playlist;

    private Handler handler;
    private MediaPlayer player;
    private VisualizerView visualizerView;

    private Visualizer visualizer;

    private Activity activity;
    private SeekBar seekBar;
    private TextView tvCurrentTime, tvAllTime, tvTrackInfo, tvNumTracks;
    private ImageButton btnPlayPause, btnRepeat, btnShuffle;

    /**
     * Index into whichever Playlist list isShuffle currently selects; toggling shuffle does not
     * remap it.
     */
    private int currentTrack;
    /**
     * Playback position in milliseconds, refreshed by the progress loop and used by play to resume
     * after pause.
     */
    private int currentSeek;

    private boolean isPlaying;
    private boolean isRepeat;
    private boolean isShuffle;

    private MusicPlayer() {
        playlist = Playlist.getInstance();
        // A Handler built without a looper binds to the constructing thread's looper, which is
        // where the progress loop runs.
        handler = new Handler();
        currentTrack = 0;
        currentSeek = 0;
        isPlaying = false;
        isRepeat = false;
        isShuffle = false;
    }

    public static MusicPlayer getInstance() {
        if ( instance == null ) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public void init( Activity activity ) {
        this.activity = activity;
        seekBar = this.activity.findViewById(R.id.sb_progress);
        tvCurrentTime = this.activity.findViewById(R.id.tv_curr_time);
        tvAllTime = this.activity.findViewById(R.id.tv_all_time);
        tvTrackInfo = this.activity.findViewById(R.id.tv_track_info);
        tvNumTracks = this.activity.findViewById(R.id.tv_num_tracks);
        btnPlayPause = this.activity.findViewById(R.id.btn_play_pause);
        btnRepeat = this.activity.findViewById(R.id.btn_repeat);
        btnShuffle = this.activity.findViewById(R.id.btn_shuffle);
    }

    /**
     * Resumes from currentSeek only when the same index is played again. For example, pausing
     * track 2 at 83000 ms and calling play(2) seeks to 83000, while play(3) starts at 0. Any
     * earlier player is released first, so only one plays at a time.
     */
    public void play( int current ) {
        isPlaying = true;
        if ( current != currentTrack ) {
            currentTrack = current;
            currentSeek = 0;
        }
        if ( player != null ) {
            player.release();
            player = null;
        }
        player = MediaPlayer.create( activity, Uri.parse( playlist.getTrackPath( currentTrack, isShuffle ) ) );
        // A track that cannot be opened stops playback instead of playing.
        if ( player == null ) {
            isPlaying = false;
            stopVisualizer();
            btnPlayPause.setImageResource( R.drawable.ic_play );
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion( MediaPlayer mp ) {
                // Repeat replays the same track, otherwise playback advances; on the last index it
                // rewinds the display to 0 and pauses. With 5 tracks, the end of index 4 pauses.
                if ( isRepeat ) {
                    // Reset is needed because play with an unchanged index keeps currentSeek,
                    // which the progress loop left near the end of the track.
                    currentSeek = 0;
                    play( currentTrack );
                } else if ( currentTrack < playlist.getTrackList( isShuffle ).size() - 1 ) {
                    next();
                } else {
                    currentSeek = 0;
                    seekBar.setProgress( currentSeek );
                    tvCurrentTime.setText( getTimeFormated( currentSeek ) );
                    pause();
                }
            }
        });
        if ( currentSeek > 0 ) {
            player.seekTo( currentSeek );
        }
        // The maximum is the duration in milliseconds, so seek bar progress values can be passed
        // straight to seekTo.
        seekBar.setMax( player.getDuration() );
        seekBar.setProgress( currentSeek );
        tvAllTime.setText( getTimeFormated( player.getDuration() ) );
        tvCurrentTime.setText( getTimeFormated( currentSeek ) );
        tvTrackInfo.setText( playlist.getTrackName( currentTrack, isShuffle ) );
        // Shown 1-based: index 0 of 12 tracks displays "1/12".
        tvNumTracks.setText( (currentTrack + 1) + "/" + playlist.getTrackList( isShuffle ).size() );
        player.start();
        startPlayProgressUpdater();
        startVisualizer();
        btnPlayPause.setImageResource( R.drawable.ic_pause );
    }

    /**
     * Needs a live player. Resuming goes back through play, which recreates the player and seeks
     * to currentSeek, the last value the progress loop stored, up to 500 ms behind.
     */
    public void pause() {
        isPlaying = false;
        stopVisualizer();
        player.pause();
        player.release();
        player = null;
        btnPlayPause.setImageResource( R.drawable.ic_play );
    }


    /**
     * No wraparound: on the last index this does nothing.
     */
    public void next() {
        if ( currentTrack <  playlist.getTrackList( isShuffle ).size() - 1 ) {
            play( getCurrentTrack() + 1 );
        }
    }

    /**
     * Does nothing at index 0.
     */
    public void previous() {
        if ( currentTrack > 0 ) {
            play( getCurrentTrack() - 1 );
        }
    }

    /**
     * Reschedules itself every 500 ms while isPlaying. pause clears the flag before nulling the
     * player, so the next scheduled run stops the loop without touching a null player.
     */
    public void startPlayProgressUpdater() {
        if( isPlaying() ) {
            currentSeek = player.getCurrentPosition();
            seekBar.setProgress( currentSeek );
            tvCurrentTime.setText( getTimeFormated( currentSeek ) );
            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(notification,500);
        }
    }

    /**
     * Ignored while paused, since no player exists then. currentSeek is not set here; the progress
     * loop picks up the new position on its next tick.
     */
    public void seekTo( int msec ) {
        if( isPlaying() ) {
            player.seekTo(msec);
        }
    }

    public void shuffle() {
        // Toggles only when the current list has more than one entry. Each time it turns on, a
        // fresh random order is built.
        if ( playlist.getPathList( isShuffle ).size() > 1 ) {
            if ( isShuffle ) {
                isShuffle = false;
                btnShuffle.setImageResource(R.drawable.ic_shuffle_off);
            } else {
                isShuffle = true;
                btnShuffle.setImageResource(R.drawable.ic_shuffle_on);
                playlist.shufflePlaylist();
            }
        }
    }

    /**
     * Flips the flag and icon; the flag is read only when a track completes.
     */
    public void repeat() {
        if ( isRepeat ) {
            isRepeat = false;
            btnRepeat.setImageResource(R.drawable.ic_repeat_off);
        } else {
            isRepeat = true;
            btnRepeat.setImageResource(R.drawable.ic_repeat_on);
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public boolean isShuffle() {
        return isShuffle;
    }

    public int getCurrentTrack() {
        return currentTrack;
    }

    // Formats milliseconds as m:ss
    private String getTimeFormated( long time ) {

        // Seconds left over = total seconds minus whole minutes times 60, zero-padded below 10.
        // For example, 65000 ms gives 1 minute and 65 − 60 = 5, so "1:05"; 754000 ms gives 12 and
        // 754 − 720 = 34, so "12:34".
        return ( TimeUnit.MILLISECONDS.toSeconds( time ) - TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes( time ) ) < 10 ) ?
                String.format( "%d:0%d",
                        TimeUnit.MILLISECONDS.toMinutes( time ),
                        TimeUnit.MILLISECONDS.toSeconds( time ) - TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes( time ) )
                )
                : String.format("%d:%d",
                TimeUnit.MILLISECONDS.toMinutes( time ),
                TimeUnit.MILLISECONDS.toSeconds( time ) - TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes( time ) )
        );
    }

    public void startVisualizer() {
        // Releases any visualizer from the previous player before attaching a new one.
        stopVisualizer();
        visualizerView = activity.findViewById(R.id.visualizer_view);
        // Attaches to the current player's audio session, so player must be non-null here.
        visualizer = new Visualizer( player.getAudioSessionId() );
        // The capture size range is returned as [min, max], so index 1 takes the largest size.
        visualizer.setCaptureSize( Visualizer.getCaptureSizeRange()[1] );
        // The capture rate is half the maximum; the two flags request waveform data only, no FFT.
        visualizer.setDataCaptureListener(
                new Visualizer.OnDataCaptureListener() {
                    public void onWaveFormDataCapture( Visualizer visualizer, byte[] bytes, int samplingRate ) {
                        // Each waveform capture is passed as raw bytes to the view for drawing.
                        visualizerView.updateVisualizer( bytes );
                    }

                    public void onFftDataCapture( Visualizer visualizer, byte[] bytes, int samplingRate ) {
                    }
                }, Visualizer.getMaxCaptureRate() / 2, true, false );
        visualizer.setEnabled( true );
    }

    public void stopVisualizer() {
        // On the first start the visualizer is still null, and after a stop it is already
        // released. The exception is logged and ignored.
        try {
            visualizer.setEnabled( false );
            visualizer.release();
        } catch ( Exception e ) {
            Log.e( MusicPlayer.TAG, "Visualizer was not created \n\n" + e.getMessage() );
        }
    }
}

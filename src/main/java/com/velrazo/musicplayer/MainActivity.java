/*
 * Connects one screen to two shared singletons: MusicPlayer, which receives this activity through
 * init, and Playlist, which fills the list. onCreate obtains the player first, so every listener
 * it installs can call it. It then either loads the playlist at once or asks for permissions and
 * loads it later from onRequestPermissionsResult. Apart from the shuffle button, which also
 * refreshes the list, the handlers only pass user actions on to the player.
 */
package com.velrazo.musicplayer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

/**
 * The launcher: binds the player to this screen, loads the playlist once storage and record-audio
 * permissions are held, and joins the buttons and the seek bar to the player.
 */
public class MainActivity extends Activity {
    /**
     * Loading waits until both are granted; hasPermissions checks every entry, so a permission
     * added here also blocks loading until it is granted.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };

    private MusicPlayer musicPlayer;
    private PlaylistAdapter adapter;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );
        musicPlayer = MusicPlayer.getInstance();
        // The player is handed this activity before any listener below can reach it.
        musicPlayer.init( this );
        adapter = new PlaylistAdapter( this );
        ( (ListView) findViewById( R.id.lv_playlist ) ).setAdapter( adapter );

        findViewById( R.id.btn_play_pause ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( musicPlayer.isPlaying() ) {
                    musicPlayer.pause();
                } else if ( adapter.getCount() > 0 ) {
                    musicPlayer.play( musicPlayer.getCurrentTrack() );
                }
            }
        });
        findViewById( R.id.btn_next ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                musicPlayer.next();
            }
        });
        findViewById( R.id.btn_previous ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                musicPlayer.previous();
            }
        });
        findViewById( R.id.btn_repeat ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                musicPlayer.repeat();
            }
        });
        findViewById( R.id.btn_shuffle ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                musicPlayer.shuffle();
                // Shuffling changes the order of the tracks, so the list is redrawn to show the
                // new order.
                adapter.notifyDataSetChanged();
            }
        });
        ( (SeekBar) findViewById( R.id.sb_progress ) ).setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Only drags by the user seek, so progress set from code never feeds back into the
                // player as a seek; values are positions in milliseconds.
                if ( fromUser ) {
                    musicPlayer.seekTo( progress );
                }
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
            }
        });

        if ( hasPermissions() ) {
            loadPlaylist();
        } else {
            // The request code is not checked in the callback, so loading simply resumes there.
            requestPermissions( PERMISSIONS, 0 );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // The result arrays are ignored and the permissions are checked anew, so a refused or
        // partial grant leaves the list empty.
        if ( hasPermissions() ) {
            loadPlaylist();
        }
    }

    private boolean hasPermissions() {
        for ( String permission : PERMISSIONS ) {
            if ( checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED ) {
                return false;
            }
        }
        return true;
    }

    // A second Playlist.init would append every track again, so it runs only while the list is empty.
    private void loadPlaylist() {
        Playlist playlist = Playlist.getInstance();
        if ( playlist.getTrackList( false ).isEmpty() ) {
            playlist.init();
        }
        // Runs even when the tracks were already loaded, so the rows are refreshed either way.
        adapter.notifyDataSetChanged();
    }
}

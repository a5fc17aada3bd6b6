/*
 * Drives MainActivity under Robolectric, using empty files in external storage and
 * ShadowMediaPlayer timing, and checks what the screen shows after clicks and simulated time.
 * setUp clears the MusicPlayer and Playlist singletons before each test. Most tests then call
 * launch, which writes the files and grants permissions before the activity is created, so
 * onCreate loads the playlist at once. Time moves only through idle, which runs main-looper tasks
 * for that many milliseconds, so progress updates and track ends happen there. The folder scan
 * order is not fixed, so tests look names up through name instead of assuming positions.
 */
package com.velrazo.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Canvas;
import android.media.audiofx.Visualizer;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
    /**
     * Duration in milliseconds reported for every file: 65000 ms shows as 1:05.
     */
    private static final int LENGTH = 65000;

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Both classes hold a static field named instance; clearing it keeps tracks and player
        // state from one test out of the next.
        for ( Class<?> singleton : new Class<?>[] { Playlist.class, MusicPlayer.class } ) {
            Field instance = singleton.getDeclaredField( "instance" );
            instance.setAccessible( true );
            instance.set( null, null );
        }
        // Every data source gets the same length and no preparation delay, which makes the time
        // assertions exact.
        ShadowMediaPlayer.setMediaInfoProvider( ds -> new ShadowMediaPlayer.MediaInfo( LENGTH, 0 ) );
    }

    private void write( String... files ) throws Exception {
        for ( String name : files ) {
            File file = new File( Environment.getExternalStorageDirectory(), name );
            // Empty files are enough, because the length comes from the provider set in setUp.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    private void grant() {
        shadowOf( (Application) RuntimeEnvironment.getApplication() ).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO );
    }

    private void launch( String... tracks ) throws Exception {
        write( tracks );
        grant();
        // setup runs the activity up to resumed, so with permissions already held onCreate loads
        // the playlist directly.
        activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    private ListView list() {
        return activity.findViewById( R.id.lv_playlist );
    }

    private String row( int position ) {
        return ( (TextView) list().getChildAt( position ).findViewById( R.id.tv_track_name ) ).getText().toString();
    }

    private String text( int id ) {
        return ( (TextView) activity.findViewById( id ) ).getText().toString();
    }

    private int icon( int id ) {
        // Identifies an icon by the drawable resource it was created from, so play/pause and
        // on/off states can be checked.
        return shadowOf( ( (ImageButton) activity.findViewById( id ) ).getDrawable() ).getCreatedFromResId();
    }

    private void click( int id ) {
        activity.findViewById( id ).performClick();
    }

    private void idle( int ms ) {
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( ms ) );
    }

    private Visualizer visualizer() throws Exception {
        // Reads the player's private visualizer field by name, so that name must match
        // MusicPlayer.
        Field field = MusicPlayer.class.getDeclaredField( "visualizer" );
        field.setAccessible( true );
        return (Visualizer) field.get( MusicPlayer.getInstance() );
    }

    private String name( int track ) {
        // Looks names up in whichever order the player currently uses, so the expected text
        // follows shuffle.
        return Playlist.getInstance().getTrackName( track, MusicPlayer.getInstance().isShuffle() );
    }

    @Test
    public void startListsLowerCaseMp3FilesFromAllFoldersOnceGranted() throws Exception {
        // C.MP3 and notes.txt must not be listed, and b.mp3 sits two folders deep.
        write( "a.mp3", "music/deep/b.mp3", "C.MP3", "notes.txt" );
        // No grant yet, so the activity starts with an empty list.
        activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
        assertEquals( 0, list().getAdapter().getCount() );

        grant();
        // Simulates the permission dialog returning; MainActivity ignores these arguments.
        activity.onRequestPermissionsResult( 0, new String[0], new int[0] );
        // Lets the ListView lay out its rows so that getChildAt finds them.
        idle( 0 );
        assertEquals( 2, list().getChildCount() );
        String shown = row( 0 ) + " " + row( 1 );
        assertTrue( shown, shown.equals( "a.mp3 b.mp3" ) || shown.equals( "b.mp3 a.mp3" ) );
    }

    @Test
    public void tappingARowPlaysIt() throws Exception {
        launch( "song.mp3", "broken.mp3" );
        File broken = new File( Environment.getExternalStorageDirectory(), "broken.mp3" );
        // Setting broken.mp3 as the data source will throw IOException in the shadow player.
        ShadowMediaPlayer.addException( DataSource.toDataSource( broken.getPath() ), new IOException() );
        // Finds the row holding song.mp3, since the scan order varies.
        int song = name( 0 ).equals( "song.mp3" ) ? 0 : 1;
        list().getChildAt( song ).performClick();
        assertEquals( "song.mp3", text( R.id.tv_track_info ) );
        assertEquals( ( song + 1 ) + "/2", text( R.id.tv_num_tracks ) );
        assertEquals( "1:05", text( R.id.tv_all_time ) );
        assertEquals( LENGTH, ( (SeekBar) activity.findViewById( R.id.sb_progress ) ).getMax() );
        assertEquals( R.drawable.ic_pause, icon( R.id.btn_play_pause ) );
        assertTrue( visualizer().getEnabled() );

        list().getChildAt( 1 - song ).performClick();
        // After the failed load, 600 ms lets the queued updates reach the screen before the
        // stopped state is checked.
        idle( 600 );
        assertFalse( MusicPlayer.getInstance().isPlaying() );
        assertEquals( R.drawable.ic_play, icon( R.id.btn_play_pause ) );
    }

    @Test
    public void pauseAndResumeWhereItStopped() throws Exception {
        launch( "song.mp3" );
        click( R.id.btn_play_pause );
        // 2600 ms of play before the pause and 600 ms after it give 3200 ms, shown as 0:03, only
        // if the 5000 ms paused is not counted.
        idle( 2600 );
        click( R.id.btn_play_pause );
        assertEquals( R.drawable.ic_play, icon( R.id.btn_play_pause ) );
        try {
            // A released Visualizer throws IllegalStateException on getEnabled, so reaching fail
            // means pausing kept it.
            visualizer().getEnabled();
            fail( "the paused visualizer is kept" );
        } catch ( IllegalStateException released ) {
        }
        idle( 5000 );

        click( R.id.btn_play_pause );
        idle( 600 );
        assertEquals( "0:03", text( R.id.tv_curr_time ) );
        assertEquals( R.drawable.ic_pause, icon( R.id.btn_play_pause ) );

        // Tapping the row of the track that is playing leaves the player not playing.
        list().getChildAt( 0 ).performClick();
        assertFalse( MusicPlayer.getInstance().isPlaying() );
    }

    @Test
    public void playWithNoTracksDoesNothing() throws Exception {
        launch();
        click( R.id.btn_play_pause );
        assertFalse( MusicPlayer.getInstance().isPlaying() );
        assertEquals( R.drawable.ic_play, icon( R.id.btn_play_pause ) );
    }

    @Test
    public void nextAndPreviousStopAtTheEnds() throws Exception {
        launch( "a.mp3", "b.mp3", "c.mp3" );
        click( R.id.btn_play_pause );
        // Previous on track 1 stays at 1/3; next goes to 2, then 3, and a further next stays at
        // 3/3 without wrapping.
        click( R.id.btn_previous );
        assertEquals( "1/3", text( R.id.tv_num_tracks ) );
        click( R.id.btn_next );
        assertEquals( name( 1 ), text( R.id.tv_track_info ) );
        click( R.id.btn_next );
        click( R.id.btn_next );
        assertEquals( "3/3", text( R.id.tv_num_tracks ) );
        assertEquals( name( 2 ), text( R.id.tv_track_info ) );
        click( R.id.btn_previous );
        assertEquals( "2/3", text( R.id.tv_num_tracks ) );
    }

    @Test
    public void seekMovesPlaybackOnlyWhilePlaying() throws Exception {
        launch( "song.mp3" );
        SeekBar seekBar = activity.findViewById( R.id.sb_progress );
        click( R.id.btn_play_pause );
        // Calls the listener as a user drag would, since MainActivity seeks only when fromUser is
        // true.
        shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 30000, true );
        idle( 600 );
        assertEquals( "0:30", text( R.id.tv_curr_time ) );

        click( R.id.btn_play_pause );
        // The seek while paused is ignored: 30000 + 600 + 600 = 31200 ms, shown as 0:31.
        shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 50000, true );
        click( R.id.btn_play_pause );
        idle( 600 );
        assertEquals( "0:31", text( R.id.tv_curr_time ) );
    }

    @Test
    public void progressFollowsThePositionEvery500ms() throws Exception {
        ShadowChoreographer.setPaused( true );
        launch( "song.mp3" );
        click( R.id.btn_play_pause );
        idle( 1500 );
        // After 1500 ms the bar equals the position in milliseconds; 1500 ms shows 0:01 and 2500
        // ms shows 0:02.
        assertEquals( 1500, ( (SeekBar) activity.findViewById( R.id.sb_progress ) ).getProgress() );
        assertEquals( "0:01", text( R.id.tv_curr_time ) );
        idle( 1000 );
        assertEquals( "0:02", text( R.id.tv_curr_time ) );
    }

    @Test
    public void shuffleShowsANewOrderWithNamesAndPathsPaired() throws Exception {
        launch( "a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3" );
        click( R.id.btn_shuffle );
        idle( 0 );
        assertEquals( R.drawable.ic_shuffle_on, icon( R.id.btn_shuffle ) );
        Playlist playlist = Playlist.getInstance();
        // The shuffled list still holds every original track.
        assertTrue( playlist.getTrackList( true ).containsAll( playlist.getTrackList( false ) ) );
        for ( int i = 0; i < 5; i++ ) {
            // Each shuffled path still ends in its own name, so names and paths were reordered
            // together.
            assertTrue( playlist.getTrackPath( i, true ).endsWith( "/" + playlist.getTrackName( i, true ) ) );
        }
        for ( int i = 0; i < list().getChildCount(); i++ ) {
            assertEquals( playlist.getTrackName( i, true ), row( i ) );
        }
        // Row 1 in shuffled order plays the track at shuffled index 1.
        list().getChildAt( 1 ).performClick();
        assertEquals( name( 1 ), text( R.id.tv_track_info ) );

        click( R.id.btn_shuffle );
        idle( 0 );
        assertEquals( R.drawable.ic_shuffle_off, icon( R.id.btn_shuffle ) );
        // With shuffle off, the rows follow the original order again.
        assertEquals( playlist.getTrackName( 0, false ), row( 0 ) );
    }

    @Test
    public void shuffleNeedsTwoTracks() throws Exception {
        launch( "song.mp3" );
        // With one track, shuffle stays off.
        click( R.id.btn_shuffle );
        assertFalse( MusicPlayer.getInstance().isShuffle() );
        assertEquals( R.drawable.ic_shuffle_off, icon( R.id.btn_shuffle ) );
    }

    @Test
    public void repeatPlaysTheSameTrackAgainFromZero() throws Exception {
        launch( "a.mp3", "b.mp3" );
        click( R.id.btn_repeat );
        assertEquals( R.drawable.ic_repeat_on, icon( R.id.btn_repeat ) );
        click( R.id.btn_play_pause );
        // LENGTH + 200 ms passes the end of a.mp3; with repeat on it restarts at 0:00 on 1/2
        // instead of moving on.
        idle( LENGTH + 200 );
        assertEquals( "1/2", text( R.id.tv_num_tracks ) );
        assertEquals( "0:00", text( R.id.tv_curr_time ) );
        assertTrue( MusicPlayer.getInstance().isPlaying() );

        click( R.id.btn_repeat );
        assertEquals( R.drawable.ic_repeat_off, icon( R.id.btn_repeat ) );
    }

    @Test
    public void trackEndPlaysTheNextAndStopsAfterTheLast() throws Exception {
        launch( "a.mp3", "b.mp3" );
        click( R.id.btn_play_pause );
        // Past the end of a.mp3, playback moves on to b.mp3. Another LENGTH ms ends b.mp3, and
        // with no track left the player stops and resets the time and bar to 0.
        idle( LENGTH + 200 );
        assertEquals( "2/2", text( R.id.tv_num_tracks ) );
        assertTrue( MusicPlayer.getInstance().isPlaying() );
        idle( LENGTH );
        assertFalse( MusicPlayer.getInstance().isPlaying() );
        assertEquals( "0:00", text( R.id.tv_curr_time ) );
        assertEquals( 0, ( (SeekBar) activity.findViewById( R.id.sb_progress ) ).getProgress() );
        assertEquals( R.drawable.ic_play, icon( R.id.btn_play_pause ) );
    }

    @Test
    public void waveformCaptureRedrawsTheVisualizer() throws Exception {
        launch( "song.mp3" );
        click( R.id.btn_play_pause );
        VisualizerView view = activity.findViewById( R.id.visualizer_view );
        shadowOf( view ).clearWasInvalidated();
        ShadowVisualizer shadowVisualizer = shadowOf( visualizer() );
        // Each capture has every sample at 255 except the first at 128, so the first line starts
        // at mid-height and the rest lie near the top.
        shadowVisualizer.setSource( new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm( byte[] waveform ) {
                Arrays.fill( waveform, (byte) 255 );
                waveform[0] = (byte) 128;
                return Visualizer.SUCCESS;
            }
        });
        shadowVisualizer.triggerDataCapture();
        assertTrue( shadowOf( view ).wasInvalidated() );

        Canvas canvas = new Canvas();
        view.draw( canvas );
        ShadowCanvas shadowCanvas = shadowOf( canvas );
        // 1023 segments means the capture held 1024 samples.
        assertEquals( 1023, shadowCanvas.getLinePaintHistoryCount() );
        ShadowCanvas.LinePaintHistoryEvent first = shadowCanvas.getDrawnLine( 0 );
        assertEquals( view.getHeight() / 2f, first.startY, 0.01 );
        // A 255 sample maps to height/256, which is below height/50.
        assertTrue( first.stopY < view.getHeight() / 50f );
        // The last segment ends exactly at the view's width.
        assertEquals( view.getWidth(), shadowCanvas.getDrawnLine( 1022 ).stopX, 0.01 );
    }
}

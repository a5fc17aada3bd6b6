/*
 * Collects every file ending in ".mp3" under external storage into two parallel lists, display
 * names and absolute paths, kept in step by index. It can also build a shuffled copy of both lists
 * using the same permutation. Callers pass the shuffle flag to each getter to choose the original
 * or the shuffled pair. The lists are empty until init runs, the shuffled pair stays null until
 * shufflePlaylist runs, and calling init again appends duplicates because nothing is cleared.
 */
package com.velrazo.musicplayer;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

public class Playlist {
    private static Playlist instance;

    /**
     * trackList entry i is the file name of the file at pathList entry i.
     */
    ArrayList<String> trackList;
    ArrayList<String> pathList;

    /**
     * Null until shufflePlaylist runs.
     */
    ArrayList<String> shuffleTracks;
    ArrayList<String> shufflePaths;

    private Playlist() {
        trackList = new ArrayList<>();
        pathList = new ArrayList<>();
    }

    public static Playlist getInstance() {
        if ( instance == null ) {
            instance = new Playlist();
        }
        return instance;
    }

    public void init() {
        findTracks( Environment.getExternalStorageDirectory() );
    }

    public ArrayList<String> getTrackList( boolean isShuffle ) {
        return ( isShuffle ) ? shuffleTracks : trackList;
    }



    public ArrayList<String> getPathList( boolean isShuffle ) {
        return ( isShuffle ) ? shufflePaths : pathList;
    }

    public String getTrackName( int trackNum,boolean isShuffle ) {
        return (isShuffle) ? shuffleTracks.get(trackNum) : trackList.get(trackNum);
    }

    public String getTrackPath( int trackNum, boolean isShuffle ) {
        return (isShuffle) ? shufflePaths.get(trackNum) : pathList.get(trackNum);
    }

    /**
     * Both copies are swapped with the same random r, so names stay paired with their paths. For
     * example, i=0 and r=3 swaps entries 0 and 3 in both lists. Position i may swap with any
     * position, including itself.
     */
    public void shufflePlaylist() {
        Random random = new Random();
        shufflePaths = new ArrayList<>( pathList );
        shuffleTracks = new ArrayList<>( trackList );
        int r;
        String temp;
        for (int i = 0; i < pathList.size(); i++) {
           r  = random.nextInt( pathList.size() );
            temp = shufflePaths.get( i );
            shufflePaths.set( i, shufflePaths.get( r ) );
            shufflePaths.set( r, temp );

            temp = shuffleTracks.get( i );
            shuffleTracks.set( i, shuffleTracks.get( r ) );
            shuffleTracks.set( r, temp );
        }
    }

    /**
     * Depth-first recursion. listFiles returns null for unreadable directories, which are skipped.
     * The suffix check is case-sensitive, so ".MP3" files are not collected.
     */
    private void findTracks( File file ) {
        String mp3Pattern = ".mp3";
        File[] listFile = file.listFiles();
        if ( listFile != null ) {
            for (File aListFile : listFile) {
                if (aListFile.isDirectory()) {
                    findTracks(aListFile);
                } else {
                    if (aListFile.getName().endsWith(mp3Pattern)) {
                        trackList.add( aListFile.getName() );
                        pathList.add( aListFile.getAbsolutePath() );
                    }
                }
            }
        }
    }
}

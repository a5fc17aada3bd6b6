/*
 * Feeds the Playlist into a list view, one row per track in the order set by the player's shuffle
 * flag, and turns a row tap into play or pause on the shared MusicPlayer. Rows are recycled
 * through a TrackHolder stored as the view tag, so view lookups by id happen only when a row is
 * first inflated.
 */
package com.velrazo.musicplayer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class PlaylistAdapter extends BaseAdapter  {

    MusicPlayer musicPlayer = MusicPlayer.getInstance();
    Playlist playlist = Playlist.getInstance();

    Activity activity;

    public PlaylistAdapter( Activity activity ){
        this.activity = activity;
    }

    @Override
    public int getCount(){
        // The row count follows whichever ordering the shuffle flag selects, matching the indices
        // MusicPlayer uses.
        return playlist.getTrackList( musicPlayer.isShuffle() ).size();
    }

    @Override
    public Object getItem( int position ){
        return playlist.getTrackName( position, musicPlayer.isShuffle() );
    }

    @Override
    public long getItemId( int position ){
        return position;
    }

    @Override
    public View getView( final int position, View convertView, ViewGroup parent ) {

        TrackHolder holder;

        if ( convertView == null ) {
            holder = new TrackHolder();
            convertView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.item_playlist, parent, false );
            holder.trackName = convertView.findViewById( R.id.tv_track_name );
            holder.ivIsPlaying = convertView.findViewById( R.id.iv_is_playing );
            convertView.setTag( holder );
        } else {
            holder = (TrackHolder) convertView.getTag();
        }

        // The listener is set on every bind because a recycled row may now show a different
        // position; it captures that position.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the playing row pauses it. Any other row, or the same row while paused,
                // plays; the same track resumes from its saved position.
                if( musicPlayer.isPlaying() && musicPlayer.getCurrentTrack() == position ) {
                    musicPlayer.pause();
                }else{
                    musicPlayer.play( position );
                }
            }
        });

        // The name is looked up with the current shuffle flag, so position maps to the same track
        // MusicPlayer.play would open.
        holder.trackName.setText( playlist.getTrackName( position, musicPlayer.isShuffle() ) );
        return convertView;
    }

    static class TrackHolder {
        TextView trackName;
        ImageView  ivIsPlaying;
    }

}

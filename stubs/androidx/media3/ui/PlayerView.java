// Stand-in for androidx.media3 (ui PlayerView): a plain frame holding the video surface and the
// artwork image (the player's artwork while the item has no video), and below them the controls that
// PlayerView gives its user: previous, play/pause, next and the time bar to seek. The stand-in player
// renders no video into the surface.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final ImageView artwork;
    private final ImageButton previousButton;
    private final ImageButton playPauseButton;
    private final ImageButton nextButton;
    private final DefaultTimeBar timeBar;
    private final LinearLayout controls;
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onEvents(Player player, Player.Events events) {
            updateControls();
        }

        @Override
        public void N(MediaMetadata mediaMetadata) {
            updateArtwork();
        }
    };
    /** While playing, the time bar follows the position twice a second. */
    private final Runnable progressUpdate = this::updateControls;
    private Player player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        artwork = new ImageView(context);
        artwork.setId(R.id.b);
        addView(artwork, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controls = new LinearLayout(context);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        previousButton = addButton(controls, R.drawable.f, v -> player.C());
        playPauseButton = addButton(controls, R.drawable.exo_styled_controls_play, v -> togglePlayPause());
        nextButton = addButton(controls, R.drawable.c, v -> player.W(player.d1(), C.TIME_UNSET));
        timeBar = new DefaultTimeBar(context);
        timeBar.a(new TimeBar.OnScrubListener() {
            @Override
            public void r(TimeBar bar, long position) {
            }

            @Override
            public void G(TimeBar bar, long position) {
            }

            @Override
            public void K(TimeBar bar, long position, boolean canceled) {
                if (!canceled && player != null) player.seekTo(position);
            }
        });
        controls.addView(timeBar, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        updateControls();
    }

    private ImageButton addButton(LinearLayout controls, int icon, View.OnClickListener action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setOnClickListener(action);
        controls.addView(button);
        return button;
    }

    public void showController() {
        controls.setVisibility(VISIBLE);
    }

    public void hideController() {
        controls.setVisibility(GONE);
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public Player getPlayer() {
        return player;
    }

    /** The player that the view shows and its controls drive; it renders into the view's surface. */
    public void setPlayer(Player player) {
        if (this.player != null) {
            this.player.K(listener);
            this.player.z0(surfaceView);
        }
        this.player = player;
        if (player != null) {
            player.w(surfaceView);
            player.N(listener);
        }
        updateControls();
        updateArtwork();
    }

    /** While the item has no video, the artwork view shows the player's artwork data. */
    private void updateArtwork() {
        byte[] data = player == null || player.getCurrentTracks().j(C.TRACK_TYPE_VIDEO) ? null : player.J0().artworkData;
        artwork.setImageBitmap(data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length));
    }

    /** Play when paused, ended or idle (from the start after the end), else pause. */
    private void togglePlayPause() {
        int state = player.getPlaybackState();
        if (player.getPlayWhenReady() && state != Player.STATE_ENDED && state != Player.STATE_IDLE) {
            player.E(false);
            return;
        }
        if (state == Player.STATE_IDLE) {
            player.e();
        } else if (state == Player.STATE_ENDED) {
            player.F();
        }
        player.h();
    }

    private void updateControls() {
        removeCallbacks(progressUpdate);
        boolean playing = player != null && player.v0();
        playPauseButton.setImageResource(playing ? R.drawable.exo_styled_controls_pause : R.drawable.exo_styled_controls_play);
        playPauseButton.setEnabled(player != null);
        previousButton.setEnabled(player != null && player.getMediaItemCount() > 0);
        nextButton.setEnabled(player != null && player.I());
        timeBar.setEnabled(player != null && player.getDuration() != C.TIME_UNSET);
        timeBar.setDuration(player == null ? 0 : Math.max(player.getDuration(), 0));
        timeBar.setPosition(player == null ? 0 : player.K0());
        if (playing) postDelayed(progressUpdate, 500);
    }
}

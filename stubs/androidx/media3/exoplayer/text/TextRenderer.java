// Stand-in for androidx.media3 (exoplayer TextRenderer): the stand-in player parses no subtitles, so
// rendering only keeps the last position it was given.
package androidx.media3.exoplayer.text;

import android.os.Looper;

import androidx.media3.exoplayer.Renderer;

public class TextRenderer implements Renderer {
    private long positionUs;

    public TextRenderer(TextOutput output, Looper outputLooper) {
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        this.positionUs = positionUs;
    }
}

// Stand-in for androidx.media3 (exoplayer TextRenderer): the stand-in player parses no subtitles, so
// rendering does nothing.
package androidx.media3.exoplayer.text;

import android.os.Looper;

import androidx.media3.exoplayer.Renderer;

public class TextRenderer implements Renderer {
    public TextRenderer(TextOutput output, Looper outputLooper) {
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }
}

/*
 * A TextRenderer that shifts subtitle timing by a settable offset in microseconds. Each render
 * call subtracts the offset from both times before TextRenderer sees them. With an offset of
 * 500000, playback at 2000000 renders cues for 1500000, so subtitles show half a second later.
 */
package cn.valvonex.player2;

import android.os.Looper;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.text.TextRenderer;

@UnstableApi
class BLTextRenderer extends TextRenderer implements TextSynchronizer {
    /**
     * Zero leaves timing unchanged; a negative value shows subtitles earlier.
     */
    private long offsetUs = 0;
    public BLTextRenderer(TextOutput output, Looper outputLooper) {
        super(output, outputLooper);
    }

    @Override
    public void setOffset(long offsetUs) {
        // Subtracted from microsecond positions.
        this.offsetUs = offsetUs;
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
        positionUs = positionUs - offsetUs;
        elapsedRealtimeUs = elapsedRealtimeUs - offsetUs;
        super.render(positionUs, elapsedRealtimeUs);
    }
}

/*
 * A MetadataRenderer that keeps its output, so pushMetadata can hand a Metadata object straight to
 * that output's x method on the calling thread. With a null output, pushMetadata does nothing.
 */
package cn.valvonex.player2;

import android.os.Looper;

import androidx.media3.common.Metadata;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.metadata.MetadataRenderer;

@UnstableApi
public class BLMetadataRenderer extends MetadataRenderer {
    private final MetadataOutput output;

    public BLMetadataRenderer(MetadataOutput output, Looper outputLooper) {
        super(output, outputLooper);
        this.output = output;
    }

    public void pushMetadata(Metadata metadata) {
        if (this.output != null)
            this.output.x(metadata);
    }
}

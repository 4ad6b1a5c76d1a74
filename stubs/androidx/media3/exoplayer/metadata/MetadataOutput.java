// Stand-in for androidx.media3 (exoplayer MetadataOutput): receives timed metadata.
package androidx.media3.exoplayer.metadata;

import androidx.media3.common.Metadata;

public interface MetadataOutput {
    /** onMetadata: metadata for the current item arrived. */
    void x(Metadata metadata);
}

/*
 * Produces a one-element array with a new FragmentedMp4Extractor on each call; the overload that
 * takes a URI and headers falls through to the interface default.
 */
package androidx.media3.extractor.mp4;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

public final class FragmentedMp4ExtractorsFactory implements ExtractorsFactory {
    /**
     * The arguments are not inspected here, because the interface default just forwards to the
     * no-argument overload.
     */
    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        return ExtractorsFactory.super.createExtractors(uri, map);
    }

    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[] {new FragmentedMp4Extractor()};
    }
}

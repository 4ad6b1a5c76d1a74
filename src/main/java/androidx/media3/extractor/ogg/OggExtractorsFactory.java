/*
 * Creates a single new OggExtractor per call; the overload that takes a URI and headers reaches
 * the same result through the interface default.
 */
package androidx.media3.extractor.ogg;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

public final class OggExtractorsFactory implements ExtractorsFactory {
    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        return ExtractorsFactory.super.createExtractors(uri, map);
    }

    /**
     * A new instance is built on each call, so two arrays from this factory never share an
     * extractor.
     */
    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[] {new OggExtractor()};
    }
}

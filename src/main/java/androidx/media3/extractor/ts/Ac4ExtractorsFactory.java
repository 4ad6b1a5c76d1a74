/*
 * Factory that returns a new one-element array holding a fresh Ac4Extractor on each no-argument
 * call; the Uri-and-map overload defers to the ExtractorsFactory default.
 */
package androidx.media3.extractor.ts;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

/**
 * Supplies Ac4Extractor instances, with the URI-aware form left to the interface default.
 */
public final class Ac4ExtractorsFactory implements ExtractorsFactory {
    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        return ExtractorsFactory.super.createExtractors(uri, map);
    }

    @Override
    public final Extractor[] createExtractors() {
        // Each call builds a new array and extractor, so callers never share extractor state.
        return new Extractor[] {new Ac4Extractor()};
    }
}

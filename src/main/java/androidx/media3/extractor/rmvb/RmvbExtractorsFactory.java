/*
 * Supplies RmvbExtractor instances through RmvbExtractor.getExtractors, so each call yields a new
 * one-element array. The overload that takes a URI and headers reaches the same path through the
 * interface default, which ignores both arguments.
 */
package androidx.media3.extractor.rmvb;

import android.net.Uri;

import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

/**
 * Factory for {@link RmvbExtractor}.
 */
public final class RmvbExtractorsFactory implements ExtractorsFactory {

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
        return ExtractorsFactory.super.createExtractors(uri, map);
    }

    /**
     * Creates a new instance of {@link RmvbExtractor}.
     */
    @Override
    public final Extractor[] createExtractors() {
        return RmvbExtractor.getExtractors();
    }
}

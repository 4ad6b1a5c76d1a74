/*
 * A DataSource.Factory that serves its URI from the first registered candidate whose matches
 * accepts that URI, and otherwise from the upstream factory. The candidate list is one static
 * field shared by every instance and replaced as a whole by setCandidates. The context argument is
 * not kept.
 */
package cn.valvonex.player2;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;

import java.util.List;

@UnstableApi
public class BLDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory upstream;
    private final Uri uri;
    static List candidates;
    public BLDataSourceFactory(Context context, Uri uri, DataSource.Factory upstream) {
        super();
        this.upstream = upstream;
        this.uri = uri;
    }
    public static void setCandidates( List newCandidates ) {
        candidates = newCandidates;
    }
    @Override public DataSource createDataSource() {
        DataSource.Factory factory = upstream;
        // With no candidate list or no URI, the upstream factory is used; otherwise list order
        // decides which matching candidate wins.
        if(candidates != null && uri != null) {

            for (Object obj: candidates) {
                // Every element is cast, so an element of any other type throws ClassCastException
                // here.
                BLDataSourceFactoryCandidate candidate = (BLDataSourceFactoryCandidate) obj;
                if(candidate.matches(uri)) {
                    factory = candidate;
                    break;
                }
            }
        }

        return factory.createDataSource();
    }
}

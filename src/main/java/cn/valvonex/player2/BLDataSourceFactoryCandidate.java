/*
 * A data source factory that also reports, through matches, whether it should serve a given URI.
 */
package cn.valvonex.player2;

import android.net.Uri;

import androidx.media3.datasource.DataSource;

public interface BLDataSourceFactoryCandidate extends DataSource.Factory {
    boolean matches(Uri uri);
}

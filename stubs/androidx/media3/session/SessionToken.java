// Stand-in for androidx.media3 (session SessionToken): names the MediaSessionService a controller binds to.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {
    final ComponentName componentName;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.componentName = serviceComponent;
    }
}

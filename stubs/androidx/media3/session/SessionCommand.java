// Stand-in for androidx.media3 (session SessionCommand): a custom command a controller may send.
package androidx.media3.session;

import android.os.Bundle;

import java.util.Objects;

public final class SessionCommand {
    public static final int COMMAND_CODE_CUSTOM = 0;

    /** commandCode: COMMAND_CODE_CUSTOM for custom commands */
    public final int c;
    public final String customAction;
    public final Bundle customExtras;

    public SessionCommand(String action, Bundle extras) {
        this.c = COMMAND_CODE_CUSTOM;
        this.customAction = action;
        this.customExtras = extras;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionCommand && ((SessionCommand) o).c == c
                && Objects.equals(((SessionCommand) o).customAction, customAction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(c, customAction);
    }
}

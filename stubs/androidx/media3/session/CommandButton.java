// Stand-in for androidx.media3 (session CommandButton): a notification button that runs a player command
// or a custom session command. Minified names as its callers use them.
package androidx.media3.session;

import android.os.Bundle;

public final class CommandButton {
    /** sessionCommand: null for a player command button */
    public final SessionCommand c;
    public final int playerCommand;
    public final int iconResId;
    public final CharSequence displayName;
    public final Bundle extras;

    private CommandButton(SessionCommand sessionCommand, int playerCommand, int iconResId, CharSequence displayName,
            Bundle extras) {
        this.c = sessionCommand;
        this.playerCommand = playerCommand;
        this.iconResId = iconResId;
        this.displayName = displayName;
        this.extras = extras;
    }

    public static final class Builder {
        private SessionCommand sessionCommand;
        private int playerCommand = -1;
        private int iconResId;
        private CharSequence displayName = "";
        private Bundle extras = Bundle.EMPTY;

        public Builder setSessionCommand(SessionCommand sessionCommand) {
            this.sessionCommand = sessionCommand;
            return this;
        }

        /** setPlayerCommand */
        public Builder g(int playerCommand) {
            this.playerCommand = playerCommand;
            return this;
        }

        /** setIconResId */
        public Builder e(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setDisplayName(CharSequence displayName) {
            this.displayName = displayName;
            return this;
        }

        /** setExtras */
        public Builder d(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public CommandButton build() {
            // Media3's setters already reject a null session command or a player command set
            // beside a session command; this stub checks only here.
            if ((sessionCommand == null) == (playerCommand == -1))
                throw new IllegalStateException("Exactly one of session command and player command must be set");
            return new CommandButton(sessionCommand, playerCommand, iconResId, displayName, extras);
        }
    }
}

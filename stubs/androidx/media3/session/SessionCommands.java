// Stand-in for androidx.media3 (session SessionCommands): the custom commands granted to a controller.
package androidx.media3.session;

import java.util.HashSet;
import java.util.Set;

public final class SessionCommands {
    public static final SessionCommands EMPTY = new Builder().e();

    public static final class Builder {
        private final Set<SessionCommand> commands = new HashSet<>();

        /** add */
        public Builder a(SessionCommand command) {
            // A null command is added here without a check, unlike media3, whose add throws on
            // null.
            commands.add(command);
            return this;
        }

        /** build */
        public SessionCommands e() {
            return new SessionCommands(new HashSet<>(commands));
        }
    }

    private final Set<SessionCommand> commands;

    private SessionCommands(Set<SessionCommand> commands) {
        this.commands = commands;
    }

    public boolean contains(SessionCommand command) {
        return commands.contains(command);
    }
}

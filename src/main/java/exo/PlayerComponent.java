package exo;

import media.PlayerSnapshot;

/** A part of the app that owns a player. */
public final class PlayerComponent {
    /** The player and what it shows now. */
    public static final class Player {
        public PlayerSnapshot snapshot;
    }

    public final Player player = new Player();
}

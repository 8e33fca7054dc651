// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.CancellableEvent;

/** A player right-clicking an entity. */
public class PlayerInteractEntityEvent extends CancellableEvent {
    private final Player player;
    private final Entity clicked;

    public PlayerInteractEntityEvent(Player player, Entity clicked) { this.player = player; this.clicked = clicked; }

    public Player getPlayer() { return player; }
    public Entity getRightClicked() { return clicked; }
}

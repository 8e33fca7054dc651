// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Door extends BlockData {
    boolean isOpen();
    void setOpen(boolean open);
}

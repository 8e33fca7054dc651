// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit;

public enum ChatColor {
    DARK_GREEN('2'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00a7" + code; }
}

// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit;

public enum Particle { ANGRY_VILLAGER, HAPPY_VILLAGER }

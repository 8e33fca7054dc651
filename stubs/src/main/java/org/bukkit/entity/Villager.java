// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.entity;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface Villager extends LivingEntity {
    Profession getProfession();
    void setProfession(Profession profession);

    interface Profession extends Keyed {
        /**
         * Only eight professions exist here; Bukkit also has fisherman, shepherd and others.
         */
        Profession NONE = () -> NamespacedKey.minecraft("none");
        Profession FARMER = () -> NamespacedKey.minecraft("farmer");
        Profession LIBRARIAN = () -> NamespacedKey.minecraft("librarian");
        Profession CLERIC = () -> NamespacedKey.minecraft("cleric");
        Profession ARMORER = () -> NamespacedKey.minecraft("armorer");
        Profession BUTCHER = () -> NamespacedKey.minecraft("butcher");
        Profession MASON = () -> NamespacedKey.minecraft("mason");
        Profession NITWIT = () -> NamespacedKey.minecraft("nitwit");
    }
}

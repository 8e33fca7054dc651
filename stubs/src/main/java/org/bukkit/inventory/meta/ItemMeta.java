// Stand-in for the Bukkit server API (see README): only what VillageAI calls, run by standin.StandInServer.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

public interface ItemMeta extends Cloneable {
    String getDisplayName();
    void setDisplayName(String name);
    List<String> getLore();
    void setLore(List<String> lore);
    ItemMeta clone();

    /** The stand-in's meta: a display name and lore. */
    final class Data implements ItemMeta {
        private String displayName;
        private List<String> lore;

        @Override public String getDisplayName() { return displayName; }
        @Override public void setDisplayName(String name) { displayName = name; }
        /**
         * This returns the stored immutable copy, so changing it throws, whereas Bukkit hands out
         * a new mutable list.
         */
        @Override public List<String> getLore() { return lore; }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }

        @Override
        public Data clone() {
            try { return (Data) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Data m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore);
        }

        @Override
        public int hashCode() { return Objects.hash(displayName, lore); }
    }
}

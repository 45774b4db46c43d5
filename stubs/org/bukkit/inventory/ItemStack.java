// Stand-in for the Minecraft server's API, written for this plug-in: an item, with its name and lore.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public boolean hasItemMeta() { return meta != null; }

    /** The item's meta; a new one, not yet kept, for an item that has none. */
    public ItemMeta getItemMeta() {
        // The kept meta itself; Bukkit returns a copy.
        return meta != null ? meta : new ItemMeta();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }
}

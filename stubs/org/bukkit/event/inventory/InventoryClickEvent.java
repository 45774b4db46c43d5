// Stand-in for the Minecraft server's API, written for this plug-in: a player clicks a slot of an open inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Player whoClicked;
    private final Inventory view;
    private final int slot;
    private final boolean rightClick;

    public InventoryClickEvent(Player whoClicked, Inventory view, int slot, boolean rightClick) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    public Player getWhoClicked() { return whoClicked; }
    /**
     * An Inventory here; Bukkit's getView returns an InventoryView of both inventories.
     */
    public Inventory getView() { return view; }
    public ItemStack getCurrentItem() { return view.getItem(slot); }
    public boolean isRightClick() { return rightClick; }
}

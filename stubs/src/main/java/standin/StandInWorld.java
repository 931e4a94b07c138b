// Stand-in for the Paper server: a world that only keeps the items dropped in it.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    final List<ItemStack> dropped = new ArrayList<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Records a copy and spawns no entity, unlike Bukkit, which spawns a scattered item.
        ItemStack copy = item.clone();
        dropped.add(copy);
        server.print("[" + name + "] dropped " + copy + " at " + location.getX() + " " + location.getY() + " " + location.getZ());
        return () -> copy;
    }
}

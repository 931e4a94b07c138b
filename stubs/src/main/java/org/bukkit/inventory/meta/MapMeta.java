// Stand-in for the Paper server API: the meta of a filled map, holding its map id.
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.map.MapView;

/**
 * On a real server MapMeta is also an interface.
 */
public class MapMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;

    private Integer mapId;

    public boolean hasMapView() { return mapId != null; }
    public MapView getMapView() { return mapId == null ? null : Bukkit.getServer().getMap(mapId); }
    public void setMapView(MapView view) { mapId = view == null ? null : view.getId(); }

    @Override
    public MapMeta clone() { return (MapMeta) super.clone(); }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(((MapMeta) o).mapId, mapId); }

    @Override
    public int hashCode() { return 31 * super.hashCode() + Objects.hashCode(mapId); }
}

// Stand-in for Minecraft's player manager (class_3324): the online players and the whitelist.
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_3324 {
    private final List<class_3222> players = new CopyOnWriteArrayList<>();
    private final class_3335 whitelist = new class_3335();

    public void add(class_3222 player) {
        players.add(player);
    }

    public void remove(class_3222 player) {
        players.remove(player);
    }

    public class_3222 method_14602(UUID uuid) {
        return players.stream().filter(p -> p.method_5667().equals(uuid)).findFirst().orElse(null);
    }

    public class_3335 method_14590() {
        return whitelist;
    }

    public int method_14574() {
        return players.size();
    }

    /**
     * Copy-on-write here, so iteration during joins cannot throw, unlike vanilla's plain
     * ArrayList.
     */
    public List<class_3222> method_14571() {
        return players;
    }
}

// Stand-in for Minecraft's whitelist (class_3335): the whitelisted names in the order added.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;

public class class_3335 {
    private final Set<String> names = new LinkedHashSet<>();

    public synchronized boolean add(String name) {
        return names.add(name);
    }

    public synchronized String[] method_14636() {
        return names.toArray(new String[0]);
    }
}

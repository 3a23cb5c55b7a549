// Stand-in for Minecraft's server player (class_3222): a profile and nothing of a world.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public class class_3222 {
    private final GameProfile profile;

    public class_3222(GameProfile profile) {
        this.profile = profile;
    }

    public UUID method_5667() {
        return profile.getId();
    }

    public class_2561 method_5477() {
        return new class_2561(profile.getName());
    }
}

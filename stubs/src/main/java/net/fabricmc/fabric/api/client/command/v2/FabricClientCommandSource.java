// Stand-in for Fabric Loader / Fabric API, written from the calls Media HUD makes.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2172;
import net.minecraft.class_310;

public interface FabricClientCommandSource extends class_2172 {
    class_310 getClient();
}

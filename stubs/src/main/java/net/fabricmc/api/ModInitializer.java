// Stand-in for Fabric Loader / Fabric API, written from the calls Media HUD makes.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}

// Stand-in for Fabric Loader / Fabric API, written from the calls Media HUD makes.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}

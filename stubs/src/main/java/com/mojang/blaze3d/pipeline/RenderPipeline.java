// Stand-in for Minecraft 1.21.10's render pipeline: only a named token here, the stand-in game draws with Java2D.
package com.mojang.blaze3d.pipeline;

public class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }
}

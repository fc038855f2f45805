// Stand-in for Minecraft (not its code): a shader program read from its JSON definition and two
// source files; it compiles nothing and draws nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private static final AbstractUniform UNIFORM = new AbstractUniform();

    private final String name;
    private final VertexFormat vertexFormat;

    public ShaderInstance(final ResourceProvider provider, final ResourceLocation location, final VertexFormat vertexFormat) throws IOException {
        this.name = location.toString();
        this.vertexFormat = vertexFormat;
        final JsonObject program;
        try (InputStream in = provider.open(Identifier.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json"))) {
            program = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (final String[] stage : new String[][] { { "vertex", ".vsh" }, { "fragment", ".fsh" } }) {
            final Identifier source = Identifier.parse(program.get(stage[0]).getAsString());
            try (InputStream in = provider.open(Identifier.fromNamespaceAndPath(source.getNamespace(), "shaders/core/" + source.getPath() + stage[1]))) {
                in.readAllBytes();
            }
        }
    }

    public String getName() {
        return this.name;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    /**
     * Every name gets the same shared dummy uniform, so values set on it go nowhere; the game
     * returns the shader's real uniform when it has one.
     */
    public AbstractUniform safeGetUniform(final String name) {
        return UNIFORM;
    }

    public void setSampler(final String name, final Object texture) {
    }
}

// Stand-in for Minecraft's blaze3d (not its code): how a draw is set up (shaders, vertex layout,
// blending, depth); this renderer only keeps it.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Builder builder;

    private RenderPipeline(final Builder builder) {
        this.builder = builder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Identifier getLocation() {
        return this.builder.location;
    }

    public Identifier getVertexShader() {
        return this.builder.vertexShader;
    }

    public Identifier getFragmentShader() {
        return this.builder.fragmentShader;
    }

    public VertexFormat getVertexFormat() {
        return this.builder.vertexFormat;
    }

    public VertexFormat.Mode getVertexFormatMode() {
        return this.builder.mode;
    }

    public List<String> getSamplers() {
        return this.builder.samplers;
    }

    public Map<String, UniformType> getUniforms() {
        return this.builder.uniforms;
    }

    @Override
    public String toString() {
        return String.valueOf(this.builder.location);
    }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private final Map<String, Object> defines = new LinkedHashMap<>();
        private VertexFormat vertexFormat;
        private VertexFormat.Mode mode;
        /**
         * Blend, depth test, depth write, cull and the shader defines are stored but never read
         * back. Minecraft's RenderPipeline exposes them to the device, which is what makes them
         * affect a draw there.
         */
        private BlendFunction blend;
        private DepthTestFunction depthTest = DepthTestFunction.LEQUAL_DEPTH_TEST;
        private boolean depthWrite = true;
        private boolean cull = true;

        public Builder withLocation(final Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(final Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(final Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withUniform(final String name, final UniformType type) {
            this.uniforms.put(name, type);
            return this;
        }

        public Builder withSampler(final String name) {
            this.samplers.add(name);
            return this;
        }

        public Builder withShaderDefine(final String name) {
            this.defines.put(name, Boolean.TRUE);
            return this;
        }

        public Builder withShaderDefine(final String name, final float value) {
            this.defines.put(name, value);
            return this;
        }

        public Builder withShaderDefine(final String name, final int value) {
            this.defines.put(name, value);
            return this;
        }

        public Builder withVertexFormat(final VertexFormat format, final VertexFormat.Mode mode) {
            this.vertexFormat = format;
            this.mode = mode;
            return this;
        }

        public Builder withBlend(final BlendFunction blend) {
            this.blend = blend;
            return this;
        }

        public Builder withDepthTestFunction(final DepthTestFunction function) {
            this.depthTest = function;
            return this;
        }

        public Builder withDepthWrite(final boolean write) {
            this.depthWrite = write;
            return this;
        }

        public Builder withCull(final boolean cull) {
            this.cull = cull;
            return this;
        }

        public RenderPipeline build() {
            if (this.location == null || this.vertexShader == null || this.fragmentShader == null || this.vertexFormat == null)
                throw new IllegalStateException("A pipeline needs a location, shaders and a vertex format");
            return new RenderPipeline(this);
        }
    }
}

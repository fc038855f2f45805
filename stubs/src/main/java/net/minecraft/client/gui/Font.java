// Stand-in for Minecraft (not its code): text measured at a fixed 6 pixels a character; drawing draws
// nothing, and laid-out text is a quad per character on one glyph page.
package net.minecraft.client.gui;

import org.joml.Matrix4f;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Prepared text drops the shadow and background it is given, and every glyph quad maps the whole
 * 256 by 256 page from UV 0 to 1, where the game draws shadows and takes each glyph from its own
 * place on the atlas.
 */
public class Font {
    private static final RenderPipeline TEXT = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/text"))
            .withVertexShader(Identifier.withDefaultNamespace("core/text")).withFragmentShader(Identifier.withDefaultNamespace("core/text"))
            .withVertexFormat(DefaultVertexFormat.PARTICLE, VertexFormat.Mode.QUADS).build();
    private static final GpuTextureView PAGE = new GpuTextureView(new GpuTexture(TextureFormat.RGBA8, 256, 256));

    public final int lineHeight = 9;

    public PreparedText prepareText(final String text, final float x, final float y, final int color, final boolean dropShadow, final int background) {
        return visitor -> {
            for (int i = 0; i < text.length(); i++) {
                final float left = x + width(text.substring(0, i));
                visitor.acceptGlyph(new TextRenderable.Styled() {
                    @Override
                    public void render(final Matrix4f pose, final VertexConsumer consumer, final int light, final boolean flat) {
                        consumer.addVertex(pose, left, y, 0).setColor(color).setUv(0, 0).setLight(light);
                        consumer.addVertex(pose, left, y + lineHeight, 0).setColor(color).setUv(0, 1).setLight(light);
                        consumer.addVertex(pose, left + 6, y + lineHeight, 0).setColor(color).setUv(1, 1).setLight(light);
                        consumer.addVertex(pose, left + 6, y, 0).setColor(color).setUv(1, 0).setLight(light);
                    }

                    @Override
                    public RenderPipeline guiPipeline() {
                        return TEXT;
                    }

                    @Override
                    public GpuTextureView textureView() {
                        return PAGE;
                    }
                });
            }
        };
    }

    public interface PreparedText {
        void visit(GlyphVisitor visitor);
    }

    public interface GlyphVisitor {
        default void acceptGlyph(final TextRenderable.Styled glyph) {
        }
    }

    public int width(final String text) {
        return 6 * text.length();
    }

    public int width(final Component text) {
        return width(text.getString());
    }

    public int width(final FormattedCharSequence text) {
        return width(text.text());
    }

    public int drawInBatch(final Component text, final float x, final float y, final int color, final boolean shadow,
            final Matrix4f pose, final MultiBufferSource buffers, final DisplayMode mode, final int background, final int light) {
        return (int) x + width(text);
    }

    public enum DisplayMode {
        NORMAL, SEE_THROUGH, POLYGON_OFFSET
    }
}

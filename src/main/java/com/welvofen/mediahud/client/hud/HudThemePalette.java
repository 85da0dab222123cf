/*
 * Turns the snapshot's chosen HUD theme into a set of twenty ARGB colours, one for each drawn part
 * of the HUD, in the record's component order. Preset themes return fixed tables. The custom theme
 * instead takes six user colours, forces them opaque, and derives every role from them by blending
 * toward each other, toward white or toward black. Every helper packs colour as 0xAARRGGBB ints.
 * The blending helper works only on the RGB channels, so every derived colour is opaque except the
 * one panel-hover colour given an explicit alpha.
 */
package com.welvofen.mediahud.client.hud;

import com.welvofen.mediahud.state.HudCustomThemeColors;
import com.welvofen.mediahud.state.HudTheme;
import com.welvofen.mediahud.state.MediaSessionSnapshot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record HudThemePalette(
        int surfaceTop,
        int surfaceBottom,
        int headerTop,
        int headerBottom,
        int borderLight,
        int borderDark,
        int buttonTop,
        int buttonBottom,
        int buttonHoverTop,
        int buttonHoverBottom,
        int buttonText,
        int progressTrackTop,
        int progressTrackBottom,
        int accentTop,
        int accentBottom,
        int textPrimary,
        int textSecondary,
        int textStatus,
        int textError,
        int panelHover
) {
    /**
     * Only the custom theme reads the snapshot's stored colours. Every other theme ignores them
     * and uses its fixed table.
     */
    public static HudThemePalette forSnapshot(MediaSessionSnapshot snapshot) {
        if (snapshot.hudTheme() == HudTheme.CUSTOM) {
            return forCustomTheme(snapshot.hudCustomThemeColors());
        }
        return forTheme(snapshot.hudTheme());
    }

    /**
     * In each preset, every argument except the last has an alpha byte of 0xFF. The last one,
     * panelHover, carries a lower alpha so it draws translucent over the panel.
     */
    public static HudThemePalette forTheme(HudTheme theme) {
        return switch (theme) {
            case MIDNIGHT_PURPLE -> new HudThemePalette(
                    0xFF251B31, 0xFF140F1E, 0xFF5E3D86, 0xFF35214F, 0xFFE0D0FF, 0xFF110B19, 0xFF65448F, 0xFF3B2756,
                    0xFF8E67C6, 0xFF5D4185, 0xFFF2E8FF, 0xFF120E19, 0xFF0A0710, 0xFFB670FF, 0xFF6E58FF,
                    0xFFF2E8FF, 0xFFCDBEE8, 0xFFAED7FF, 0xFFFF93BE, 0x667A57B8
            );
            case BLUE_MOON -> new HudThemePalette(
                    0xFF1D2C3C, 0xFF0E1723, 0xFF4F749D, 0xFF243A59, 0xFFD9E9FF, 0xFF0A121B, 0xFF3C6087, 0xFF22364E,
                    0xFF5D8BC1, 0xFF35577A, 0xFFF1F7FF, 0xFF101823, 0xFF091019, 0xFF76DBFF, 0xFF2C90D8,
                    0xFFF1F7FF, 0xFFC1D2E8, 0xFFA7E7E5, 0xFFFF9E9E, 0x665CA8D8
            );
            case HACKER -> new HudThemePalette(
                    0xFF101710, 0xFF050905, 0xFF1A3E1A, 0xFF0B1F0B, 0xFF90FF90, 0xFF010401, 0xFF153015, 0xFF091809,
                    0xFF235223, 0xFF123112, 0xFFB7FFB7, 0xFF071007, 0xFF030703, 0xFF4CFF7B, 0xFF1FAA4A,
                    0xFFB7FFB7, 0xFF83D483, 0xFF83FFB1, 0xFFFF8686, 0x5536C856
            );
            case SUNSET -> new HudThemePalette(
                    0xFF3C241F, 0xFF1B110F, 0xFFA04A62, 0xFF5F2338, 0xFFFFDEC7, 0xFF170A0D, 0xFFC26A53, 0xFF6E342D,
                    0xFFE8986E, 0xFFA85052, 0xFFFFF1E4, 0xFF241310, 0xFF120908, 0xFFFFBE5C, 0xFFFF625C,
                    0xFFFFF1E4, 0xFFE2C4B2, 0xFFACE2C4, 0xFFFFA4A4, 0x66FF936F
            );
            case OBSIDIAN -> new HudThemePalette(
                    0xFF202226, 0xFF0E1013, 0xFF50545C, 0xFF24272D, 0xFFE5E7EB, 0xFF090A0C, 0xFF4D5159, 0xFF26292F,
                    0xFF676C75, 0xFF33373F, 0xFFF5F7FA, 0xFF15171B, 0xFF0A0B0E, 0xFFE0B35A, 0xFF9D6B2F,
                    0xFFF5F7FA, 0xFFC7CBD3, 0xFFB7E3C6, 0xFFFF9D9D, 0x66D2B16A
            );
            case ROSE_GOLD -> new HudThemePalette(
                    0xFF3B262B, 0xFF1A1114, 0xFFB16C7C, 0xFF6D3846, 0xFFFFE2D8, 0xFF170D10, 0xFFB37C73, 0xFF714B49,
                    0xFFD89B90, 0xFF9B655E, 0xFFFFF3EE, 0xFF231317, 0xFF120A0D, 0xFFF8C18A, 0xFFD67A8F,
                    0xFFFFF3EE, 0xFFE6C8C3, 0xFFB8E7D2, 0xFFFFA5AE, 0x66F0A09A
            );
            case FROST -> new HudThemePalette(
                    0xFF1C2932, 0xFF0B1218, 0xFF6DA9C6, 0xFF31556A, 0xFFEAF9FF, 0xFF081015, 0xFF5C8AA2, 0xFF2F4E5E,
                    0xFF82C5E1, 0xFF477A91, 0xFFEFFBFF, 0xFF101921, 0xFF070D12, 0xFF8EF4FF, 0xFF58B7FF,
                    0xFFEFFBFF, 0xFFC5DCE7, 0xFFB6FFF0, 0xFFFFA3BC, 0x6687DFFF
            );
            case CLASSIC -> new HudThemePalette(
                    0xFF403027, 0xFF241B15, 0xFF7B603E, 0xFF604929, 0xFFF4E6C7, 0xFF2A2018, 0xFFA98A5E, 0xFF775632,
                    0xFFC8AF7E, 0xFF997548, 0xFF2A2018, 0xFF2A2018, 0xFF18110C, 0xFF86D97A, 0xFF4FA454,
                    0xFFF4E6C7, 0xFFCCBEA0, 0xFF9AC694, 0xFFFF8181, 0x6672C56E
            );
            // Reached when CUSTOM is asked for without a snapshot, so the custom derivation runs
            // on the default custom colours instead of the user's.
            case CUSTOM -> forCustomTheme(HudCustomThemeColors.defaults());
        };
    }

    /**
     * Any alpha in the stored colours is dropped by opaque first. text is used for both buttonText
     * and textPrimary, and the error colour is a fixed base pulled 18% toward the text colour.
     */
    private static HudThemePalette forCustomTheme(HudCustomThemeColors colors) {
        int gradientPrimary = opaque(colors.gradientPrimary());
        int gradientSecondary = opaque(colors.gradientSecondary());
        int main = opaque(colors.main());
        int border = opaque(colors.border());
        int button = opaque(colors.button());
        int text = opaque(colors.text());

        // Arguments follow the record's component order. panelHover gets alpha 102, which is 0x66,
        // matching the alpha used by most presets.
        return new HudThemePalette(
                gradientPrimary,
                gradientSecondary,
                mix(gradientPrimary, main, 0.32F),
                mix(gradientSecondary, main, 0.18F),
                lighten(border, 0.12F),
                darken(border, 0.38F),
                lighten(button, 0.08F),
                darken(button, 0.18F),
                lighten(button, 0.22F),
                darken(button, 0.06F),
                text,
                darken(mix(gradientSecondary, main, 0.40F), 0.34F),
                darken(mix(gradientSecondary, main, 0.22F), 0.54F),
                lighten(main, 0.10F),
                darken(main, 0.18F),
                text,
                mix(text, gradientSecondary, 0.40F),
                mix(text, main, 0.30F),
                mix(opaque(0xFF8181), text, 0.18F),
                withAlpha(mix(button, main, 0.30F), 102)
        );
    }

    /**
     * Moves each channel toward 255 by the given fraction. For example, a channel of 100 with
     * amount 0.12 becomes round(100+155*0.12) = round(118.6) = 119.
     */
    private static int lighten(int color, float amount) {
        return mix(color, opaque(0xFFFFFF), amount);
    }

    /**
     * Moves each channel toward 0 by the given fraction. For example, a channel of 100 with amount
     * 0.38 becomes 62.
     */
    private static int darken(int color, float amount) {
        return mix(color, opaque(0x000000), amount);
    }

    private static int mix(int startColor, int endColor, float ratio) {
        // Ratios outside 0..1 are clamped, so the result always lies between the two colours. A
        // ratio of 0 returns the start colour and 1 returns the end colour, both made opaque.
        float clamped = Math.max(0.0F, Math.min(1.0F, ratio));
        int startRed = (startColor >>> 16) & 0xFF;
        int startGreen = (startColor >>> 8) & 0xFF;
        int startBlue = startColor & 0xFF;
        int endRed = (endColor >>> 16) & 0xFF;
        int endGreen = (endColor >>> 8) & 0xFF;
        int endBlue = endColor & 0xFF;

        // Each channel is interpolated linearly and rounded. For example, a start red of 200 and
        // an end red of 100 at ratio 0.32 give 200-32=168.
        int red = Math.round(startRed + ((endRed - startRed) * clamped));
        int green = Math.round(startGreen + ((endGreen - startGreen) * clamped));
        int blue = Math.round(startBlue + ((endBlue - startBlue) * clamped));
        // The input alpha bytes are ignored and the result is always fully opaque.
        return opaque((red << 16) | (green << 8) | blue);
    }

    /**
     * Keeps the RGB bits and forces the alpha byte to 0xFF.
     */
    private static int opaque(int color) {
        return 0xFF000000 | (color & 0x00FFFFFF);
    }

    /**
     * Only the low byte of alpha is used, so 102 becomes 0x66, while an out-of-range value such as
     * 300 wraps to 44.
     */
    private static int withAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }
}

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
    public static HudThemePalette forSnapshot(MediaSessionSnapshot snapshot) {
        if (snapshot.hudTheme() == HudTheme.CUSTOM) {
            return forCustomTheme(snapshot.hudCustomThemeColors());
        }
        return forTheme(snapshot.hudTheme());
    }

    public static HudThemePalette forTheme(HudTheme theme) {
        return switch (theme) {
            case MIDNIGHT_PURPLE -> new HudThemePalette(
                    -14345423, -15462626, -10601082, -13295281, -2043649, -15660263, -10140529, -12900522,
                    -7444538, -10665595, -857857, -15593959, -16120048, -4820737, -9545473,
                    -857857, -3293464, -5318657, -27714, 1719293880
            );
            case BLUE_MOON -> new HudThemePalette(
                    -14865348, -15853789, -11570019, -14402983, -2496001, -16117221, -12820345, -14535090,
                    -10646591, -13281414, -919553, -15722461, -16183271, -8987649, -13856552,
                    -919553, -4074776, -5773339, -24930, 1717348568
            );
            case HACKER -> new HudThemePalette(
                    -15722736, -16447227, -15057382, -16048373, -7274608, -16710655, -15388651, -16181239,
                    -14462429, -15585006, -4718665, -16314361, -16578813, -11731077, -14702006,
                    -4718665, -8137597, -8126543, -31098, 1429653590
            );
            case SUNSET -> new HudThemePalette(
                    -12835809, -15003377, -6272414, -10542280, -8505, -15267315, -4036013, -9554899,
                    -1533842, -5746606, -3612, -14413040, -15595256, -16804, -40356,
                    -3612, -1915726, -5446972, -23388, 1728025455
            );
            case OBSIDIAN -> new HudThemePalette(
                    -14671322, -15855597, -11512740, -14407891, -1710101, -16184820, -11710119, -14276305,
                    -9999243, -13420737, -657414, -15395045, -16119026, -2051238, -6460625,
                    -657414, -3683373, -4725818, -25187, 1725084010
            );
            case ROSE_GOLD -> new HudThemePalette(
                    -12900821, -15068908, -5149572, -9619386, -7464, -15266544, -5014413, -9352375,
                    -2581616, -6593186, -3090, -14478569, -15594995, -474742, -2721137,
                    -3090, -1652541, -4659246, -23122, 1727045786
            );
            case FROST -> new HudThemePalette(
                    -14931662, -16051688, -9590330, -13544086, -1377793, -16248811, -10712414, -13676962,
                    -8206879, -12092783, -1049601, -15722207, -16315118, -7408385, -10962945,
                    -1049601, -3810073, -4784144, -23620, 1720180735
            );
            case CLASSIC -> new HudThemePalette(
                    -12570585, -14410987, -8691650, -10467031, -727353, -14016488, -5666210, -8956366,
                    -3625090, -6720184, -14016488, -14016488, -15199988, -7939718, -11557804,
                    -727353, -3359072, -6633836, -32383, 1718797678
            );
            case CUSTOM -> forCustomTheme(HudCustomThemeColors.defaults());
        };
    }

    private static HudThemePalette forCustomTheme(HudCustomThemeColors colors) {
        int gradientPrimary = opaque(colors.gradientPrimary());
        int gradientSecondary = opaque(colors.gradientSecondary());
        int main = opaque(colors.main());
        int border = opaque(colors.border());
        int button = opaque(colors.button());
        int text = opaque(colors.text());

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

    private static int lighten(int color, float amount) {
        return mix(color, opaque(0xFFFFFF), amount);
    }

    private static int darken(int color, float amount) {
        return mix(color, opaque(0x000000), amount);
    }

    private static int mix(int startColor, int endColor, float ratio) {
        float clamped = Math.max(0.0F, Math.min(1.0F, ratio));
        int startRed = (startColor >>> 16) & 0xFF;
        int startGreen = (startColor >>> 8) & 0xFF;
        int startBlue = startColor & 0xFF;
        int endRed = (endColor >>> 16) & 0xFF;
        int endGreen = (endColor >>> 8) & 0xFF;
        int endBlue = endColor & 0xFF;

        int red = Math.round(startRed + ((endRed - startRed) * clamped));
        int green = Math.round(startGreen + ((endGreen - startGreen) * clamped));
        int blue = Math.round(startBlue + ((endBlue - startBlue) * clamped));
        return opaque((red << 16) | (green << 8) | blue);
    }

    private static int opaque(int color) {
        return 0xFF000000 | (color & 0x00FFFFFF);
    }

    private static int withAlpha(int color, int alpha) {
        return ((alpha & 0xFF) << 24) | (color & 0x00FFFFFF);
    }
}

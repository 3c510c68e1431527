package e.g.a.a.f;

/**
 * Stand-in (stubs/lib) for the e-book text engine's paint context, under the obfuscated name its
 * callers use; only its wallpaper fill mode b_2 is named outside the engine.
 */
public abstract class f {

    public enum b_2 {
        tile, fullscreen, stretch
    }
}

package e.g.a.c.a.a;

/**
 * Stand-in (stubs/lib) for the e-book text engine's Android image manager, under the obfuscated
 * name JHubApp calls. The engine is served by no registry; JHubApp creates this once at start,
 * and nothing else of it is called.
 */
public class d_2 {

    public d_2() {
    }
}

package e.g.a.c.a.b;

import android.app.Application;

/**
 * Stand-in (stubs/lib) for the e-book text engine's Android library object, under the obfuscated
 * name JHubApp calls. The engine is served by no registry; JHubApp creates this once at start with
 * the application, and nothing else of it is called.
 */
public class a_2 {

    public a_2(Application application) {
    }
}

package e.g.a.a.d;

/**
 * Stand-in (stubs/lib) for the e-book text engine's option base class, under the obfuscated name
 * its callers use (AppUtils keys stored settings by it). The engine is served by no registry.
 */
public class a_2 {
    protected final String group;
    protected final String name;

    protected a_2(String group, String name) {
        this.group = group;
        this.name = name;
    }

    @Override
    public int hashCode() {
        return (group + ":" + name).hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && ((a_2) o).group.equals(group) && ((a_2) o).name.equals(name);
    }
}

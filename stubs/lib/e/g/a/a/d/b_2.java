package e.g.a.a.d;

/**
 * Stand-in (stubs/lib) for the e-book text engine's enum option, under the obfuscated name its
 * callers use: (group, name, default), b() the value, a(value) to change it (kept in memory).
 */
public class b_2<E extends Enum<E>> extends a_2 {
    private E value;

    public b_2(String group, String name, E defaultValue) {
        super(group, name);
        this.value = defaultValue;
    }

    public E b() {
        return value;
    }

    public void a(E value) {
        this.value = value;
    }
}

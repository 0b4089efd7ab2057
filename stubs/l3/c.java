// Stand-in for the vendor usage-statistics SDK's init options (the shrunk names the app uses).
package l3;

public class c {
    boolean enabled;

    /** Whether reporting is on. */
    public void a(boolean enabled) {
        this.enabled = enabled;
    }
}

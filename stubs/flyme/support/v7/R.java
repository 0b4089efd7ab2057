// Stand-in for the Flyme support library's R: as aapt does for a library package, its ids are the
// app's own ones (the app's layouts declare them).
package flyme.support.v7;

public final class R {
    private R() {
    }

    public static final class id {
        public static final int add = com.meizu.flyme.toolbox.R.id.add;

        private id() {
        }
    }
}

/*
 * A portal route: the address of a portal page that SoltvPortalRouter opens for an activity.
 */
package top.drararen.blackbox.compat;

public final class SoltvPortalRoute {
    private SoltvPortalRoute() {}

    public static final class Route {
        public final String url;

        public Route(String url) {
            this.url = url;
        }
    }
}

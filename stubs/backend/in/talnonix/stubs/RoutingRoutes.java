/*
 * Stands for the backend's endpoints of departments, agents and time groups (issue 9).
 */
package in.talnonix.stubs;

final class RoutingRoutes {

    static void register(Router r) {
    }
}

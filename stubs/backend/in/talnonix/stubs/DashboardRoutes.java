/*
 * Stands for the backend's endpoints of the dashboard's statistics, the agents and the number settings (issue 5).
 */
package in.talnonix.stubs;

final class DashboardRoutes {

    static void register(Router r) {
    }
}

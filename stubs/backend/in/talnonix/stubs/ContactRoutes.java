/*
 * Stands for the backend's endpoints of contacts and contact groups (issue 8).
 */
package in.talnonix.stubs;

final class ContactRoutes {

    static void register(Router r) {
    }
}

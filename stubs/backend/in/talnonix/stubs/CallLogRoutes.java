/*
 * Stands for the backend's endpoints of the call records, their filters, recordings, notes and blocked numbers (issue 6).
 */
package in.talnonix.stubs;

final class CallLogRoutes {

    static void register(Router r) {
    }
}

/*
 * Stands for the backend's endpoints of live calls, click-to-call and call-broadcast campaigns (issue 7).
 */
package in.talnonix.stubs;

final class LiveCallRoutes {

    static void register(Router r) {
    }
}

/*
 * Stands for the backend's endpoints of billing, orders, transactions, payments, plans and history (issue 10).
 */
package in.talnonix.stubs;

final class BillingRoutes {

    static void register(Router r) {
    }
}

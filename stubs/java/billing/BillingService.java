/*
 * Stand-in for the platform's billing service (billing is not rebuilt here). It takes an order and
 * answers whether it was paid: always unpaid, unless a test's own call has set it to pay.
 */
package billing;

public class BillingService {
    private static boolean paysForTest = false;

    /** Tests only; package-private, so no start or caller outside this package can set it. */
    static void setPaysForTest(boolean pays) {
        paysForTest = pays;
    }

    public static boolean pay(String goodsName, int goodsPrice, int goodsNumber) {
        System.out.println("[billing] order " + goodsName + " x" + goodsNumber + " at " + goodsPrice + ": "
                + (paysForTest ? "paid" : "unpaid"));
        return paysForTest;
    }
}

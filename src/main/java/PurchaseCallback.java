/**
 * Passed to SmsPurchase.startPurchase; never called back.
 */
public interface PurchaseCallback {
}

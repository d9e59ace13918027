// Stand-in for the Google Play Billing Library (AcknowledgePurchaseParams, named as the app's files name it):
// not the real library. The token of the purchase to acknowledge.
package requests;

public final class AcknowledgeParams {
    /**
     * This is a public field, whereas the library builds these params with a builder.
     */
    public String purchaseToken;
}

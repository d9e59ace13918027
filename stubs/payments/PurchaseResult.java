// Stand-in for the Google Play Billing Library (BillingResult, named as the app's files name it):
// not the real library. The answer to one billing call: a response code (0 = OK, 1 = user
// cancelled, 7 = item already owned, ...) and a debug message.
package payments;

public final class PurchaseResult {
    /**
     * The data is in public fields, whereas the library's BillingResult exposes getters.
     */
    public final int responseCode;
    public final String debugMessage;

    PurchaseResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}

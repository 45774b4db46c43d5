// Stand-in for Vault's API, written for this plug-in: the outcome of a transaction.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public final String errorMessage;
    private final boolean success;

    /**
     * Vault's constructor takes amount, balance and ResponseType.
     */
    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return success;
    }
}

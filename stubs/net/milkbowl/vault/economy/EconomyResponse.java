// Stand-in for the Vault API (stubs/): only the members this plug-in calls.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    /** Why the transaction failed, or null. */
    public final String errorMessage;
    private final boolean success;

    public EconomyResponse(boolean success, String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return success;
    }
}

package com.ralnevan.android.shellappsdk.billing;

/**
 * Texts for Play billing response codes and the SDK's local billing codes, and the mapping of
 * purchase server statuses to local codes.
 */
public class BillingErrors {

    private BillingErrors() {}

    public static String describe(int code) {
        switch (code) {
        // Play billing response codes
        case 0:
            return "OK";
        case 1:
            return "User canceled";
        case 2:
            return "Service unavailable";
        case 3:
            return "Billing unavailable";
        case 4:
            return "Item unavailable";
        case 5:
            return "Developer error";
        case 6:
            return "Error";
        case 7:
            return "Item already owned";
        case 8:
            return "Item not owned";
        // Local codes
        case -1:
            return "Receipt accepted, purchase consumed";
        case -2:
            return "Receipt already processed, purchase not consumed";
        case -3:
            return "Receipt already processed, purchase consumed";
        case -4:
            return "No unconsumed item found";
        case -1000:
            return "Purchase error";
        case -1001:
            return "Remote exception during billing call";
        case -1002:
            return "Bad response received";
        case -1004:
            return "Failed to launch purchase";
        case -1006:
            return "Unknown purchase response";
        case -1008:
            return "Network or server reply failure";
        case -1009:
            return "Internal server error";
        case -1010:
            return "Signature error";
        case -1011:
            return "Another purchase sequence is running";
        case -1012:
            return "Billing unavailable";
        case -1013:
            return "System error";
        case -1014:
            return "Missing Activity or receipt fields";
        case -1015:
            return "System error";
        case -1016:
            return "System error";
        case -1017:
            return "Purchase error, start over";
        case -1018:
            return "Payment not available for this app";
        case -1019:
            return "Monthly purchase limit exceeded";
        case -1020:
            return "Payment not available for this app";
        case -1021:
            return "Purchases not allowed for this account";
        case -1022:
            return "Monthly purchase limit exceeded";
        case -1024:
            return "Purchases temporarily suspended";
        default:
            return "unknown(" + code + ")";
        }
    }

    /**
     * Server status 100 is -1009 and 103 is -1010, as in the receipt reply; every other status is
     * -1013, which shows the system error dialog.
     */
    public static int toErrorCode(int serverStatus) {
        switch (serverStatus) {
        case 100:
            return -1009;
        case 103:
            return -1010;
        default:
            return -1013;
        }
    }
}

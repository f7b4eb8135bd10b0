package unnamed;

/**
 * Turns a numeric status code into a message for the user: the kind of failure comes from the
 * code's hundred (IMPS status classes); the error alert adds the code itself.
 */
public final class ErrorText {

    private ErrorText() {
    }

    public static String get(int code, int accountId) {
        int id;
        switch (code / 100) {
            case 4:
                id = ResourceStrings.ERR_REQUEST;
                break;
            case 5:
                id = ResourceStrings.ERR_SERVICE;
                break;
            case 6:
                id = ResourceStrings.ERR_SESSION;
                break;
            case 7:
                id = ResourceStrings.ERR_CONTACTS;
                break;
            case 8:
                id = ResourceStrings.ERR_GROUP;
                break;
            default:
                id = ResourceStrings.ERR_GENERAL;
        }
        return ResourceStrings.get(accountId, id);
    }
}

/*
 * Registers an Android in-app purchase with MobAPI in an AsyncTask and reports which publication
 * the server assigned. The background step sends the auth token, purchase data and signature
 * through MobApiClient.request. It then reads the first line of the reply as
 * "NEWLYASSIGNED:<code>", "ALREADYASSIGNED:<code>" or a bare error word. Each outcome, including
 * network failures and unexpected exceptions, becomes a RegisterPurchaseResult. onPostExecute
 * hands that result to the callback as onSuccess, or as onServerError with a RegisterError code.
 */
package uk.co.dalnotra.reader.mobapi;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import uk.co.dalnotra.reader.billing.Purchase;
import uk.co.dalnotra.reader.core.BearApplication;
import uk.co.dalnotra.reader.screen.ReaderPrefs;

public final class PurchaseRegistrar {

    public interface RegisterPurchaseCallback {
        /**
         * Called if registration failed.
         *
         * @param code    Error code. See constants in the {@code RegisterError} class.
         * @param message A description of the error.
         */
        void onServerError(int code, String message);

        /**
         * Called if registration was a success.
         *
         * @param assignedPublication The publication assigned by the server.
         */
        void onSuccess(String assignedPublication);
    }

    public static final class RegisterPurchaseTask extends AsyncTask<Void, Void, RegisterPurchaseResult> {
        private Purchase purchase;
        private RegisterPurchaseCallback callback;

        public RegisterPurchaseTask(Purchase p, RegisterPurchaseCallback callback) {
            this.purchase = p;
            this.callback = callback;
        }

        /**
         * Never throws: the outer catch turns any exception not handled below, such as a runtime
         * failure, into unhandledException with the exception's message.
         */
        private RegisterPurchaseResult registerAndroidPurchase() {
            try {
                // Ensure logged in
                String token = ReaderPrefs.getAuthToken(BearApplication.getInstance());
                // A missing token stops the registration before any network use.
                if (token == null) {
                    return RegisterPurchaseResult.failure(
                            RegisterError.notLoggedIn, "Not logged in");
                }

                // Construct POST data
                List<Pair<String, String>> postData = new ArrayList<>();
                postData.add(new Pair<>("token", token));
                postData.add(new Pair<>("purchase_data", purchase.purchaseData));
                postData.add(new Pair<>("signature", purchase.signature));

                MobApiClient.MobApiResponse response;
                // UnsupportedEncodingException extends IOException, so it has to be caught first
                // to get its own error code.
                try {
                    response = MobApiClient.request("register-android-purchase", postData);
                } catch (UnsupportedEncodingException e) {
                    return RegisterPurchaseResult.failure(RegisterError.unsupportedEncoding,
                            "UnsupportedEncodingException");
                } catch (IOException e) {
                    String errMsg = e.getMessage();
                    if (errMsg == null) {
                        errMsg = "An unidentified error occurred";
                    }
                    return RegisterPurchaseResult.failure(RegisterError.networkError,
                            "Network error from register-android-purchase: " + errMsg);
                }

                int responseCode = response.statusCode;

                String content;

                // request() already throws for codes 400 to 599, and those end up as networkError
                // above, so this branch only sees the other non-200 codes.
                if (responseCode != 200) {
                    return RegisterPurchaseResult.failure(RegisterError.httpError,
                            "HTTP error from register-android-purchase: " + response.statusMessage);
                } else {
                    content = response.firstLine;

                    // firstLine is null only when the response body was empty.
                    if (content == null) {
                        return RegisterPurchaseResult.failure(RegisterError.emptyResponse,
                                "Empty response from server");
                    }
                }

                // Splitting at the first colon only keeps later colons in the code:
                // "NEWLYASSIGNED:P1:X" gives part2 "P1:X", while "NEWLYASSIGNED" with no colon
                // gives a single part and a null part2.
                String parts[] = content.split(":", 2);

                String part2;
                if (parts.length == 2) {
                    part2 = parts[1];
                } else {
                    part2 = null;
                }

                // The first part of the string is only split out to make this logic more
                // obvious.
                @SuppressWarnings("UnnecessaryLocalVariable")
                String part1 = parts[0];

                // A known prefix needs a colon to count as success; "NEWLYASSIGNED:" with nothing
                // after it still succeeds, with an empty publication code.
                if (part1.equals("NEWLYASSIGNED") && part2 != null) {
                    return RegisterPurchaseResult.assigned(AssignmentState.newlyAssigned, part2);
                } else if (part1.equals("ALREADYASSIGNED") && part2 != null) {
                    return RegisterPurchaseResult.assigned(AssignmentState.alreadyAssigned, part2);
                } else {
                    int errorId;
                    // What did the server tell us?
                    switch (content) {
                        case "ERROR":
                            errorId = RegisterError.errorResponse;
                            break;
                        case "UNKNOWN_PRODUCT":
                            errorId = RegisterError.unknownProduct;
                            break;
                        case "INCORRECT_APP":
                            errorId = RegisterError.incorrectApp;
                            break;
                        case "BAD_SIGNATURE":
                            errorId = RegisterError.badSignature;
                            break;
                        case "BAD_DATA":
                            errorId = RegisterError.badData;
                            break;
                        case "INTERNAL_ERROR":
                            errorId = RegisterError.internalError;
                            break;
                        default:
                            errorId = RegisterError.unknownError;
                            break;
                    }

                    // The raw first line goes into the message so the callback can show what the
                    // server said.
                    return RegisterPurchaseResult.failure(errorId, "Server returned '" + content + "'");
                }
            } catch (Exception e) {
                new StringBuilder("Unexpected error while registering android purchase: ")
                        .append(e.getMessage());
                return RegisterPurchaseResult.failure(RegisterError.unhandledException,
                        "Unhandled: " + e.getMessage());
            }
        }

        @Override
        protected final RegisterPurchaseResult doInBackground(Void... unused) {
            return registerAndroidPurchase();
        }

        @Override
        protected final void onPostExecute(RegisterPurchaseResult result) {
            if (this.callback != null) {
                // Runs on the UI thread; any exception thrown by the callback is caught here and
                // not passed on.
                try {
                    if (result.success) {
                        // Only the publication code reaches onSuccess; the assignment state stays
                        // in the result.
                        this.callback.onSuccess(result.assignedPublication);
                    } else {
                        this.callback.onServerError(result.errorCode, result.message);
                    }
                } catch (Exception e) {
                    new StringBuilder("Exception from RegistarAndroidPurchase callback: ")
                            .append(e.getMessage());
                }
            }
        }
    }

    /**
     * Holds either a failure (success false, with errorCode and message set) or an assignment
     * (success true, with assignmentState and assignedPublication set); the fields that do not
     * apply are zero or null.
     */
    private static final class RegisterPurchaseResult {
        boolean success;
        int errorCode;
        String message;
        int assignmentState;
        String assignedPublication;

        // ctor for error results
        private RegisterPurchaseResult(int errorCode, String message) {
            this.success = false;
            this.errorCode = errorCode;
            this.message = message;
            this.assignmentState = 0;
            this.assignedPublication = null;
        }

        // ctor for success; the byte parameter only distinguishes it from the error ctor
        private RegisterPurchaseResult(int assignmentState, String assignedPublication, byte unused) {
            this.success = true;
            this.assignmentState = assignmentState;
            this.assignedPublication = assignedPublication;
            this.errorCode = 0;
            this.message = null;
        }

        static RegisterPurchaseResult failure(int code, String message) {
            return new RegisterPurchaseResult(code, message);
        }

        static RegisterPurchaseResult assigned(int assignmentState, String assignedPublication) {
            return new RegisterPurchaseResult(assignmentState, assignedPublication, (byte) 0);
        }
    }

    /**
     * Error codes passed to the callback on error.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class RegisterError {
        // Error responses from the server
        public static final int internalError = 1;
        /**
         * Codes 1 to 6 match the server words INTERNAL_ERROR, ERROR, UNKNOWN_PRODUCT,
         * INCORRECT_APP, BAD_SIGNATURE and BAD_DATA in registerAndroidPurchase's switch.
         */
        public static final int errorResponse = 2;
        public static final int unknownProduct = 3;
        public static final int incorrectApp = 4;
        public static final int badSignature = 5;
        public static final int badData = 6;
        // Errors detected locally
        public static final int notLoggedIn = 7;
        public static final int unsupportedEncoding = 8;
        public static final int httpError = 9;
        public static final int emptyResponse = 10;
        public static final int unknownError = 11;
        /**
         * networkError also covers replies with codes 400 to 599, because request() reports those
         * as IOExceptions.
         */
        public static final int networkError = 12;
        public static final int unhandledException = 13;

        protected RegisterError() {
        }
    }

    /**
     * Values stored in RegisterPurchaseResult.assignmentState; a failure result holds 0 there,
     * which matches neither constant.
     */
    @SuppressWarnings("WeakerAccess")
    public static final class AssignmentState {
        /**
         * The publication was already assigned to this user.
         */
        public static final int alreadyAssigned = 1;
        /**
         * The publication has now been assigned to this user.
         */
        public static final int newlyAssigned = 2;

        protected AssignmentState() {
        }
    }
}

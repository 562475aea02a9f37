/*
 * Turns purchase JSON into VerifiedPurchase objects and keeps track of request nonces.
 * generateNonce takes values from a stack of unused nonces, refilling it ten at a time, and
 * records each value it hands out in the shared known set. verifyPurchase reads the nonce back
 * from the returned data, checks it against that set, and removes it once every order has parsed.
 * Each VerifiedPurchase also reads extra fields from a JSON string stored in preferences under its
 * developer payload. generatePublicKey and verify provide RSA signature checking over
 * Base64-encoded input, and all nonce state is held in static fields.
 */
package com.ralnevan.android.iab;

import android.text.TextUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.utils.Base64;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Security {
    private static final String TAG = "Security";

    /**
     * One parsed order. key, type and unitPrice start as empty strings and stay that way when no
     * stored payload exists or it cannot be parsed.
     */
    public static class VerifiedPurchase {
        public Consts.PurchaseState purchaseState;
        public String productId;
        public String orderId;
        public String notificationId;
        public long purchaseTime;
        public String developerPayload;
        public String key = "";
        public String type = "";
        public String unitPrice = "";

        public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId, String productId,
                                String orderId, long purchaseTime, String developerPayload) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;

            // The developerPayload value is not parsed itself; it serves as a preferences key
            // whose stored value is the JSON. This needs ActivityStorage to hold a current
            // activity.
            PreferencesUtils pu = new PreferencesUtils(ActivityStorage.getInstance().getCurrent());
            String devPayload = pu.getCommonString(developerPayload);

            try {
                MLog.d(TAG, "" + developerPayload);
                // When nothing is stored under the payload, devPayload is null and parsing is
                // skipped. When the stored text is not JSON, the constructor throws, the catch
                // logs it, and the three fields keep their empty defaults.
                if (devPayload != null) {
                    JSONObject obj = new JSONObject(devPayload);
                    // optString with a default means any missing key becomes "" rather than
                    // throwing.
                    key = obj.optString("key", "");
                    type = obj.optString("type", "");
                    unitPrice = obj.optString("unit_price", "");
                }
            } catch (JSONException e) {
                MLog.e(TAG, "cannot parse developerPayload:" + devPayload, e);
            }
        }
    }

    /**
     * RSA is the key format that generatePublicKey expects, and SHA1withRSA is the scheme that
     * verify checks.
     */
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Generates a {@link PublicKey} instance from a string containing a
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IllegalArgumentException if encodedPublicKey is invalid
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // The decoded bytes are read as an X.509 SubjectPublicKeyInfo structure.
            byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support RSA, so this case is wrapped unchecked. Callers
            // only see IllegalArgumentException, and only for bad key data.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            MLog.e(TAG, "Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies that the signature from the servers matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        MLog.i(TAG, "signature: " + signature);
        Signature sig;
        try {
            sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // String.getBytes() uses the platform default charset, which is UTF-8 on Android, so
            // the bytes must match what was signed.
            sig.update(signedData.getBytes());
            // The signature arrives as Base64 text and is decoded before the check.
            if (!sig.verify(Base64.decode(signature, 0))) {
                MLog.e(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            MLog.e(TAG, "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            MLog.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            MLog.e(TAG, "Signature exception.");
        }
        // Every caught exception collapses into false, so a caller cannot tell a bad key from a
        // mismatched signature.
        return false;
    }

    /**
     * Nonces handed out and not yet matched by a parsed response. verifyPurchase removes an entry
     * only after a full successful parse.
     */
    protected static HashSet<Long> sKnownNonces = new HashSet<Long>();

    /**
     * Pool of nonces waiting to be handed out. As a stack it returns the most recently pushed
     * value first.
     */
    private static Stack<Long> sUnusedNonces = new Stack<Long>();
    /**
     * Seeded with the current time in milliseconds; it only supplies the random part of generated
     * nonces.
     */
    private static Random sRandom = new Random(new Date().getTime());

    public static void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    /**
     * Decodes the purchase data without signature verification.
     *
     * @param signedData JSON order data containing the nonce
     * @return the list of purchases, or null on error
     */
    public static ArrayList<VerifiedPurchase> decodePurchase(String signedData) {
        MLog.d(TAG, "decoding purchase data:" + signedData);
        // A null signature lets verifyPurchase continue past an unknown nonce, which an empty
        // signature does not.
        return verifyPurchase(signedData, null);
    }

    /**
     * Parses the signed purchase data and returns the list of purchases.
     * A non-empty signature is not supported and yields null.
     *
     * @param signedData the JSON purchase data containing the nonce and the orders
     * @param signature  the signature over the data; must be empty here.
     *                   If <code>null</code>, an unknown nonce is tolerated.
     * @return a list of VerifiedPurchase objects representing the purchase
     * order, or null on error.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
        // Null or empty input yields null before any parsing.
        if (signedData == null || signedData.equals("")) {
            MLog.e(TAG, "data is null");
            return null;
        }
        JSONObject jObject;
        JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        long nonce = 0L;
        MLog.i(TAG, "signedData: " + signedData);

        // verified starts true and nothing below changes it, so the PURCHASED filter in the loop
        // keeps every transaction.
        boolean verified = true;
        // Any non-empty signature returns null here. Only null or "" continue, and the difference
        // between those two matters at the nonce check.
        if (!TextUtils.isEmpty(signature)) {
            MLog.e(TAG, "Signature verification is not supported here.");
            return null;
        }

        try {
            jObject = new JSONObject(signedData);

            // optLong returns 0 when "nonce" is absent, so missing data is checked as nonce 0.
            nonce = jObject.optLong("nonce");
            MLog.d(TAG, "nonce: " + nonce);

            // A missing "orders" array leaves numTransactions at 0. The result is then an empty
            // list, and the nonce is still removed.
            jTransactionsArray = jObject.optJSONArray("orders");
            if (jTransactionsArray != null) {
                numTransactions = jTransactionsArray.length();
            }

            MLog.d(TAG, "numTransactions: " + numTransactions);

        } catch (JSONException e) {
            MLog.e(TAG, "Signed data decode error", e);
            return null;
        }

        // For an unknown nonce, an empty-string signature gives null. A null signature (the
        // decodePurchase path) only logs and carries on.
        if (!isNonceKnown(nonce)) {
            MLog.w(TAG, "Nonce not found: " + nonce);
            if (signature != null) {
                return null;
            }
            MLog.w(TAG, "For decoding use, ignoring previous warning.");
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            for (int i = 0; i < numTransactions; i++) {
                MLog.d(TAG, "Transaction:# " + i);
                JSONObject jElement = jTransactionsArray.getJSONObject(i);

                // purchaseState, productId, packageName and purchaseTime are required: getInt,
                // getString and getLong throw if any is missing, which discards the whole list.
                // orderId defaults to "", and notificationId and developerPayload default to null.
                int response = jElement.getInt("purchaseState");
                MLog.d(TAG, "  response: " + response);
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId"))
                    notifyId = jElement.getString("notificationId");
                String developerPayload = jElement.optString("developerPayload", null);

                MLog.d(TAG, "  productId: " + productId);
                MLog.d(TAG, "  packageName: " + packageName);
                MLog.d(TAG, "  purchaseTime: " + purchaseTime);
                MLog.d(TAG, "  orderId: " + orderId);
                MLog.d(TAG, "  notifyId: " + notifyId);
                MLog.d(TAG, "  developerPayload" + developerPayload);

                // A PURCHASED state is only accepted when the data is verified.
                if (purchaseState != Consts.PurchaseState.PURCHASED || verified) {
                    purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId, orderId,
                            purchaseTime, developerPayload));
                }
            }
        } catch (JSONException e) {
            MLog.e(TAG, "JSON exception: ", e);
            return null;
        }
        // The nonce is removed only after all orders parse, so any earlier null return leaves it
        // known. For example, a second verifyPurchase call with the same data and a "" signature
        // then returns null.
        removeNonce(nonce);
        return purchases;
    }

    /**
     * Pushes the given values onto the unused pool, not the known set. Later generateNonce calls
     * hand them out before any generated ones, in HashSet iteration order. A null set throws
     * NullPointerException.
     */
    public static void setKnownNonces(HashSet<Long> nonceList) {
        Iterator<Long> nonceIter = nonceList.iterator();
        while (nonceIter.hasNext()) {
            sUnusedNonces.push(nonceIter.next());
        }
    }

    private static void loadMoreNonces() {
        // Adds ten nonces per call, each being the millisecond timestamp times 1000 plus a random
        // 0 to 999. For example, timestamp 5 gives a value from 5000 to 5999.
        for (int i = 0; i < 10; i++) {
            // Add randomness to the timestamp
            long timestamp = new Date().getTime();
            int randomSeed = sRandom.nextInt(1000);
            long nonce = timestamp*1000 + randomSeed;
            MLog.d(TAG, "Generated nonce: " + nonce);
            sUnusedNonces.push(nonce);
        }
    }

    public static long generateNonce() {
        // Refilling an empty pool before pop keeps Stack.pop from throwing EmptyStackException.
        if (sUnusedNonces.size() < 1) {
            MLog.d(TAG, "Nonce pool has no available nonces");
            loadMoreNonces();
        }

        // Recording the popped value as known is what lets verifyPurchase accept the response that
        // carries it.
        long nonce = sUnusedNonces.pop();
        addToKnownNonces(nonce);

        MLog.d(TAG, "Nonce pool has " + sUnusedNonces.size() + " nonces");
        // The pool is topped up once fewer than five remain. From empty, the first call refills to
        // 10 and pops to 9; calls two to five leave 8, 7, 6 and 5; the sixth pops to 4 and refills
        // to 14.
        if (sUnusedNonces.size() < 5) {
            loadMoreNonces();
        }
        return nonce;
    }

    /**
     * generateNonce also uses this. The set ignores duplicates.
     */
    public static void addToKnownNonces(long nonce) {
        sKnownNonces.add(nonce);
    }
}

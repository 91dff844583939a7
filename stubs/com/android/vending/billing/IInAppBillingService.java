/*
 * Stand-in for Google Play's in-app billing service interface (AIDL IInAppBillingService, API v3),
 * which only the Play Store app provides. Holds only the members the SDK calls. Stub.asInterface
 * never returns null: a binder that carries an IInAppBillingService (a test's own Stub subclass)
 * gives that one; any other binder, or none, gives a default service that answers as for a user
 * who has paid for nothing.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    public static abstract class Stub extends Binder implements IInAppBillingService {

        public static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The generated AIDL Stub's asInterface gives null for a null binder and a proxy for a
         * remote one. This one gives a local Unpaid service in both cases, so callers never see
         * null and never reach the Play Store.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return new Unpaid();
        }

        /** The default service: billing supported, nothing owned, every purchase canceled. */
        private static final class Unpaid extends Stub {
            private static final int RESULT_OK = 0;
            private static final int RESULT_USER_CANCELED = 1;
            private static final int RESULT_ITEM_NOT_OWNED = 8;

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return RESULT_OK;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                    Bundle skusBundle) {
                ArrayList<String> details = new ArrayList<String>();
                ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (ids != null) {
                    for (String id : ids) {
                        details.add("{\"productId\":" + JSONObject.quote(id) + "}");
                    }
                }
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle result = new Bundle();
                // Always returns the canceled code with no BUY_INTENT entry, where Play returns a
                // pending intent for its purchase flow. No purchase can start through this
                // default.
                result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
                return result;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                    String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", RESULT_OK);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return RESULT_ITEM_NOT_OWNED;
            }
        }
    }
}

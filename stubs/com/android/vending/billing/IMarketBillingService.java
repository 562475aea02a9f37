package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing v2 interface (the AIDL interface
 * com.android.vending.billing.IMarketBillingService that apps bind with the action
 * "com.android.vending.billing.MarketBillingService.BIND"). Only what BillingService calls:
 * sendBillingRequest, and Stub.asInterface for a binder in this process (no remote proxy).
 */
public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	public static abstract class Stub extends Binder implements IMarketBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The interface of a binder of this process, or null. */
		public static IMarketBillingService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMarketBillingService) {
				return (IMarketBillingService) iin;
			}
			// Remote binders give null here; AIDL's generated Stub returns a proxy.
			return null;
		}

		public IBinder asBinder() {
			return this;
		}
	}
}

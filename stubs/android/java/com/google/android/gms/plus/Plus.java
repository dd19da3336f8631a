package com.google.android.gms.plus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Stand-in for play-services-plus' Plus (play-services-plus is not served by any reachable registry),
 * written from the app's calls (LoginFragment: Plus.API, SCOPE_PLUS_LOGIN, PeopleApi.getCurrentPerson,
 * AccountApi.getAccountName). It plugs into the real GoogleApiClient of play-services-basement 8.4.0.
 * The signed-in person is the device's first AccountManager account of type "com.google":
 * name = e-mail, user data KEY_GIVEN_NAME, KEY_FAMILY_NAME, KEY_ID. Without such an account the connection
 * fails with SIGN_IN_REQUIRED (no resolution).
 */
public final class Plus {
    public static final String ACCOUNT_TYPE = "com.google";
    public static final String KEY_GIVEN_NAME = "givenName", KEY_FAMILY_NAME = "familyName", KEY_ID = "id";

    private static final Api.zzc<Client> KEY = new Api.zzc<Client>();
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Plus.API",
            new Api.zza<Client, Api.ApiOptions.NoOptions>() {
                @Override
                public Client zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener l) {
                    return new Client(context, looper, callbacks);
                }
            }, KEY);
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    private Plus() {}

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient googleApiClient) {
            Client c = connected(googleApiClient);
            AccountManager am = AccountManager.get(c.context);
            return new Person(am.getUserData(c.account, KEY_ID),
                    am.getUserData(c.account, KEY_GIVEN_NAME), am.getUserData(c.account, KEY_FAMILY_NAME));
        }
    }

    public static final class Accounts {
        public String getAccountName(GoogleApiClient googleApiClient) {
            return connected(googleApiClient).account.name;
        }
    }

    private static Client connected(GoogleApiClient googleApiClient) {
        if (!googleApiClient.isConnected()) throw new IllegalStateException("GoogleApiClient must be connected.");
        return googleApiClient.zza(KEY); // the client GoogleApiClient built for Plus.API
    }

    /** GoogleApiClient's per-API client (obfuscated interface Api.zzb). */
    static final class Client implements Api.zzb {
        final Context context;
        final Handler handler; // GoogleApiClient wants its callbacks on its own looper
        final GoogleApiClient.ConnectionCallbacks callbacks;
        volatile Account account;

        Client(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            this.context = context;
            this.handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        /** connect(progressCallbacks), called on a worker thread: success or SIGN_IN_REQUIRED (no resolution). */
        @Override
        public void zza(final GoogleApiClient.zza progress) {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            final Account found = accounts.length > 0 ? accounts[0] : null;
            handler.post(new Runnable() {
                @Override public void run() {
                    account = found;
                    progress.zza(new ConnectionResult(found != null
                            ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED, null));
                }
            });
        }

        /** getRemoteService(accountAccessor, scopes), called on a worker thread: the "service" is ready. */
        @Override
        public void zza(zzp accountAccessor, Set<Scope> scopes) {
            // The scopes and the account accessor are ignored, and onConnected always follows; the
            // library asks the server for the scopes.
            handler.post(new Runnable() {
                @Override public void run() { callbacks.onConnected(null); }
            });
        }

        @Override public void disconnect() { account = null; }
        @Override public boolean isConnected() { return account != null; }
        /**
         * Returning false means GoogleApiClient never asks for a separate sign-in.
         */
        @Override public boolean zzmE() { return false; }  // requiresSignIn: no separate sign-in client
        @Override public boolean zznb() { return false; }  // is the GoogleSignIn API
        @Override public Intent zznc() { return null; }    // sign-in intent
        @Override public IBinder zzoT() { return null; }   // service broker binder
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
    }
}

/*
 * Keeps the app's FCM tokens in step with the server through RequestHandler. login records the
 * token, registers it when the newest stored entry is not yet registered, and unregisters older
 * registered entries; logout deletes the local Firebase token, sends unregister calls for every
 * registered entry, empties the stored list and cancels shown notifications. Each helper re-reads
 * and re-parses the stored JSON with Gson and writes the whole list back, so async callbacks
 * always work on the latest stored state. A failed registration is retried on the main looper
 * every 10 seconds, up to three times. Failed unregistrations are only logged.
 */
package tw.wellatix.supersell.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tw.wellatix.supersell.api.RequestHandler;
import tw.wellatix.supersell.ui.Constants;
import tw.wellatix.supersell.ui.Utils;

/**
 * Keeps a JSON list of FCM tokens in the preferences under PREF_NOTIFICATION_TOKEN_LIST, each
 * flagged registered or not. The last entry is treated as the current token. The retry state is
 * static, so one retry chain is shared across all calls.
 */
public class NotifyUtils {

    private static final String TAG = NotifyUtils.class.getSimpleName();
    /**
     * Delay in milliseconds passed to postDelayed between register retries.
     */
    private static final int RETRY_DELAY = 10000;
    /**
     * The pending retry is kept in handler and runnable so clear() can cancel it; retryCount
     * counts retries in the current chain and goes back to 0 on success or after giving up.
     */
    private static Handler handler;
    private static Runnable runnable;
    private static int retryCount = 0;

    /**
     * Runs from the posted runnable and re-checks stored state, so if the newest entry was
     * registered in the meantime no call is made; it retries the newest stored token, which may
     * differ from the one that failed. An empty last token makes no call, which ends the chain
     * without resetting retryCount.
     */
    private static void retryRegisterIfUnregistered(Context context) {
        if(isTokenUnregister(context)) {
            String lastToken = getLastToken(context);
            if (!TextUtils.isEmpty(lastToken)) {
                // Incrementing before the call lets retryRegister see 1, 2, 3: initial failure
                // posts at 0, retries run at counts 1, 2 and 3, and a failure at 3 stops the
                // chain.
                retryCount++;
                registerAPI(context, lastToken);
            }
        }
    }

    /**
     * Appends the token as unregistered unless it equals the last entry, ignoring case; only the
     * last entry is compared, so a token matching an older entry is appended again as a separate
     * entry.
     */
    private static void addNewToken(Context context, String newToken) {
        Log.d(TAG, "NOTIFY addNewToken");
        try {
            String notifyKey = Constants.PREF_NOTIFICATION_TOKEN_LIST;
            String prefStr = Utils.getPreference(context, notifyKey);
            Type notifyType = new TypeToken<List<NotifyToken>>() {
            }.getType();
            Gson gson = new Gson();
            NotifyToken newNotifyToken = new NotifyToken();
            newNotifyToken.setToken(newToken);
            newNotifyToken.setRegister(false);
            List<NotifyToken> prefList;
            if(TextUtils.isEmpty(prefStr)) {
                prefList = new ArrayList<NotifyToken>();
                prefList.add(newNotifyToken);
            } else {
                // Malformed JSON makes fromJson throw; the catch below then logs it and the stored
                // list is left unchanged.
                prefList = gson.fromJson(prefStr, notifyType);
                if(prefList.size() != 0) { // avoid same token
                    NotifyToken lastToken = prefList.get(prefList.size() - 1);
                    // A null last element in the stored array means nothing is appended.
                    if (null != lastToken) {
                        boolean tokenExist = lastToken.getToken().equalsIgnoreCase(newToken);
                        if (!tokenExist) {
                            prefList.add(newNotifyToken);
                        }
                    }
                } else {
                    prefList.add(newNotifyToken);
                }
            }
            String finalPrefsStr = gson.toJson(prefList, notifyType);
            Log.d(TAG,"NOTIFY addNewToken prefList = " + finalPrefsStr );
            Utils.updatePreference(context, notifyKey, finalPrefsStr);
        } catch (Exception e) {
            Log.e(TAG, "addNewToken error=" + e);
        }
    }

    private static void onDeleteTokenComplete(Task<Void> task) {

        if (!task.isSuccessful()) {
            Log.e(TAG, "FCM deleteToken token failed", task.getException());
        } else {
            Log.d(TAG, "FCM deleteToken token success");
        }
    }

    public static void clear() {
        if(null != handler && null != runnable) {
            handler.removeCallbacks(runnable);
            handler = null;
            runnable = null;
        }
    }

    /**
     * Returns "" when the list is missing, empty or cannot be parsed; callers treat an empty
     * result as no token.
     */
    private static String getLastToken(Context context) {
        Log.d(TAG, "NOTIFY getLastToken");
        String lastToken = "";
        try {
            String notifyKey = Constants.PREF_NOTIFICATION_TOKEN_LIST;
            String prefStr = Utils.getPreference(context, notifyKey);
            Type notifyType = new TypeToken<List<NotifyToken>>() {
            }.getType();
            Gson gson = new Gson();
            if (!TextUtils.isEmpty(prefStr)) {
                List<NotifyToken> prefList = gson.fromJson(prefStr, notifyType);
                if (prefList.size() != 0) {
                    lastToken = prefList.get(prefList.size() - 1).getToken();
                }
            }
            Log.d(TAG, "NOTIFY getLastToken : last token is = " + lastToken);
        } catch (Exception e) {
            Log.e(TAG, "checkToken error=" + e);
        }
        return lastToken;
    }

    private static boolean isTokenUnregister(Context context) {
        Log.d(TAG, "NOTIFY isTokenUnregister");
        // Defaults to true, so a missing, empty or unparseable list counts as unregistered and
        // login will call registerAPI.
        boolean tokenUnregister = true;
        try {
            String notifyKey = Constants.PREF_NOTIFICATION_TOKEN_LIST;
            String prefStr = Utils.getPreference(context, notifyKey);
            Type notifyType = new TypeToken<List<NotifyToken>>() {
            }.getType();
            Gson gson = new Gson();
            if (!TextUtils.isEmpty(prefStr)) {
                List<NotifyToken> prefList = gson.fromJson(prefStr, notifyType);
                if (prefList.size() != 0) {
                    NotifyToken lastToken = prefList.get(prefList.size() - 1);
                    tokenUnregister = !lastToken.isRegister();
                }
            }
            Log.d(TAG, "NOTIFY isTokenUnregister = " + tokenUnregister );
        } catch (Exception e) {
            Log.e(TAG, "isTokenUnregister error=" + e);
        }
        return tokenUnregister;
    }

    /**
     * Order matters: adding first makes the new token the last entry that isTokenUnregister checks
     * and that unregisterTokens(false) skips. Example: stored [A registered], login with B gives
     * [A, B unregistered], registers B, and sends unregister for A, which is removed once the
     * server confirms.
     */
    public static void login(Context context, String newToken) {
        Log.d(TAG, "NOTIFY login");
        addNewToken(context, newToken);
        // If the same token was already stored and registered, no register call is made.
        if(isTokenUnregister(context)) {
            registerAPI(context, newToken);
        }
        unregisterTokens(context, false);
    }

    public static void logout(Context context) {
        Log.d(TAG, "NOTIFY logout");
        FirebaseMessaging.getInstance().deleteToken().addOnCompleteListener(NotifyUtils::onDeleteTokenComplete); // delete local token
        // Runs immediately after deleteToken is started, without waiting for it to finish; the
        // stored list is emptied at once and later unregister successes filter an already empty
        // list.
        unregisterTokens(context, true); // delete server token

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll(); // clear system notifications
        } catch (Exception e) {
            Log.e(TAG, "FCM cancelAll notify fail");
        }
    }

    /**
     * Only records the token; it is registered at the next login, or by a pending retry, since
     * retries always use the newest stored token.
     */
    public static void newToken(Context context, String newToken) {
        Log.d(TAG, "NOTIFY newToken");
        addNewToken(context, newToken);
    }

    /**
     * Asynchronous: success marks the token registered, cancels any pending retry and resets the
     * count; an HTTP error or a network failure both go to retryRegister.
     */
    public static void registerAPI(Context context, String notifyToken) {
        Log.d(TAG, "NOTIFY registerAPI");
        RequestHandler.registerNotification(context, notifyToken, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "API registerNotification success");
                    // The stored list is updated before the pending retry is cancelled, so a retry
                    // running later finds the entry registered and makes no call.
                    tokenUpdateAfterRegister(context, notifyToken);
                    NotifyUtils.clear();
                    retryCount = 0;
                } else {
                    Log.d(TAG, "API registerNotification fail");
                    retryRegister(context);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "API registerNotification call fail");
                retryRegister(context);
            }
        });
    }

    /**
     * Rebuilds the list without every entry whose token matches, ignoring case; a null context
     * does nothing, and when nothing is stored nothing is written.
     */
    private static void removeTokenAfterUnregister(Context context, String removeToken) {
        String notifyKey = Constants.PREF_NOTIFICATION_TOKEN_LIST;
        if(null == context) {
            return;
        }

        Log.d(TAG, "NOTIFY removeTokenAfterUnregister");
        try {
            String prefStr = Utils.getPreference(context, notifyKey);
            Type notifyType = new TypeToken<List<NotifyToken>>() {
            }.getType();
            Gson gson = new Gson();
            List<NotifyToken> finalPrefList = new ArrayList<NotifyToken>();
            if (!TextUtils.isEmpty(prefStr)) {
                List<NotifyToken> prefList = gson.fromJson(prefStr, notifyType);
                for (NotifyToken notifyToken : prefList) {
                    if (!notifyToken.getToken().equalsIgnoreCase(removeToken)) {
                        finalPrefList.add(notifyToken);
                    }
                }
                String finalPrefsStr = gson.toJson(finalPrefList, notifyType);
                Log.d(TAG, "NOTIFY removeTokenAfterUnregister prefList = " + finalPrefsStr);
                Utils.updatePreference(context, notifyKey, finalPrefsStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "removeTokenAfterUnregister error = " + e);
        }
    }

    private static void retryRegister(Context context) {
        if(null == context) {
            return;
        }
        // Cancelling first keeps at most one retry posted, even if several register calls fail.
        clear();
        if (retryCount < 3) {
            Log.d(TAG, "NOTIFY retryRegister count = " + retryCount);
            // A main-looper Handler runs the retry on the main thread whichever thread reported
            // the failure; the lambda holds the context until it runs or is cleared.
            handler = new Handler(Looper.getMainLooper());
            runnable = () -> retryRegisterIfUnregistered(context);
            handler.postDelayed(runnable, RETRY_DELAY);
        } else {
            // After the third retry fails the count resets without posting, so the next
            // registerAPI failure starts a fresh chain of three.
            retryCount = 0;
        }
    }

    /**
     * Marks the token registered by replacing the last entry that matches it, ignoring case; if
     * none matches, for example after logout emptied the list, it is appended as registered.
     * Example: [A unregistered] becomes [A registered].
     */
    private static void tokenUpdateAfterRegister(Context context, String notifyToken) {
        String notifyKey = Constants.PREF_NOTIFICATION_TOKEN_LIST;
        if(null == context) {
            return;
        }
        Log.d(TAG, "NOTIFY tokenUpdateAfterRegister");
        try {
            String prefStr = Utils.getPreference(context, notifyKey);
            Type notifyType = new TypeToken<List<NotifyToken>>() {
            }.getType();
            Gson gson = new Gson();
            NotifyToken newNotifyToken = new NotifyToken();
            newNotifyToken.setToken(notifyToken);
            newNotifyToken.setRegister(true);
            List<NotifyToken> prefList;
            if (TextUtils.isEmpty(prefStr)) {
                prefList = new ArrayList<>();
            } else {
                prefList = gson.fromJson(prefStr, notifyType);
            }
            if(prefList.size() != 0) { // avoid same token
                int updateIndex = -1;
                for (int i = 0; i < prefList.size(); i++) {
                    boolean tokenExist = prefList.get(i).getToken().equalsIgnoreCase(notifyToken);
                    if (tokenExist) {
                        updateIndex = i;
                    }
                }
                if (updateIndex != -1) {
                    prefList.set(updateIndex, newNotifyToken);
                } else {
                    prefList.add(newNotifyToken);
                }
            } else {
                prefList.add(newNotifyToken);
            }

            String finalPrefsStr = gson.toJson(prefList, notifyType);
            Log.d(TAG, "NOTIFY tokenUpdateAfterRegister prefList = " + finalPrefsStr);
            Utils.updatePreference(context, notifyKey, finalPrefsStr);
        } catch (Exception e) {
            Log.e(TAG, "tokenUpdateAfterRegister error = " + e);
        }
    }

    /**
     * The token leaves the stored list only on a successful response; otherwise it stays marked
     * registered and the next login's unregisterTokens sends it again unless it is the last entry.
     */
    public static void unregisterAPI(Context context, String notifyToken) {
        Log.d(TAG, "NOTIFY unregisterAPI");
        RequestHandler.unregisterNotification(context, notifyToken, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    removeTokenAfterUnregister(context, notifyToken);
                    Log.d(TAG, "API registerNotification success");
                } else {
                    Log.d(TAG, "API registerNotification fail");
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.e(TAG, "API registerNotification call fail");
            }
        });
    }

    /**
     * Splits the candidate entries: registered ones are sent to the server for unregistering,
     * unregistered ones are dropped from the stored list with no server call. On login the last
     * entry is never a candidate; on logout every entry is.
     */
    private static void unregisterTokens(Context context, boolean isLogout) {
        String notifyKey = Constants.PREF_NOTIFICATION_TOKEN_LIST;
        Log.d(TAG, "NOTIFY unregisterTokens isLogout = " + isLogout );
        try {
            String prefStr = Utils.getPreference(context, notifyKey);
            Type notifyType = new TypeToken<List<NotifyToken>>() {}.getType();
            Gson gson = new Gson();
            if (!TextUtils.isEmpty(prefStr)) {
                List<NotifyToken> prefList = gson.fromJson(prefStr, notifyType);
                List<NotifyToken> unregisterList = new ArrayList<>();
                List<NotifyToken> compareUnregisterList = new ArrayList<>();
                List<NotifyToken> finalPrefList = new ArrayList<>();
                if (prefList.size() != 0) {
                    int lastIndex = prefList.size() - 1;
                    for (int i = 0; i <= lastIndex; i++) { // find unregister token list
                        // when multi login (logout=false) : select not last data
                        // when logout : select all data
                        if(isLogout || i != lastIndex) {
                            NotifyToken token = prefList.get(i);
                            if (token.isRegister()) {
                                unregisterList.add(token);
                            } else {
                                compareUnregisterList.add(token);
                            }
                        }
                    }
                    // With no unregistered candidates the list is kept whole; registered
                    // candidates stay until their unregister succeeds.
                    if(compareUnregisterList.size() ==  0) {
                        finalPrefList.addAll(prefList);
                    } else { // remove unregister tokens
                        // Removal is by token value, so an unregistered candidate also removes
                        // every other entry with the same token, including the last one. Example:
                        // [A registered, C unregistered, B unregistered] on login keeps [A, B] and
                        // sends unregister for A.
                        for(NotifyToken originalToken : prefList) {
                            boolean tokenExist = false;
                            for(NotifyToken compareToken : compareUnregisterList) {
                                if (originalToken.getToken().equalsIgnoreCase(compareToken.getToken())) {
                                    tokenExist = true;
                                }
                            }
                            if (!tokenExist) {
                                finalPrefList.add(originalToken);
                            }
                        }
                    }
                    // Logout empties the stored list whatever the server replies later.
                    if(isLogout) {
                        finalPrefList.clear();
                    }
                    String finalPrefsStr = gson.toJson(finalPrefList, notifyType);
                    Log.d(TAG, "NOTIFY unregisterTokens finalList = " + finalPrefsStr);
                    // The list is written before any unregister request is sent, so each success
                    // callback filters this updated list.
                    Utils.updatePreference(context, notifyKey, finalPrefsStr);

                    Log.d(TAG, "NOTIFY unregisterTokens unregisterList = " + unregisterList.size());
                    // One independent request per registered candidate; each success removes only
                    // its own token.
                    for(NotifyToken notifyToken : unregisterList) {
                        unregisterAPI(context, notifyToken.getToken());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "unregisterTokens error = " + e);
        }
    }
}

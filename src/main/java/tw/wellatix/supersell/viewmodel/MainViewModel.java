/*
 * Holds screen state as LiveData fields that observers can watch: navigation, login, file chooser,
 * back handling, token refresh, a bundle URL and a text filter, plus the current Type. Most
 * methods just set a value on one field or return it. A few recreate their field first if it is
 * null, since the fields are public and can be reassigned.
 */
package tw.wellatix.supersell.viewmodel;

import android.net.Uri;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import tw.wellatix.supersell.model.Type;

public class MainViewModel extends ViewModel {

    public MutableLiveData<Boolean> fileChooserLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> goBackLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> loginLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> tokenRefreshedLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> canGoBackLiveData = new MutableLiveData<>();
    public MutableLiveData<String> textFilterLiveData = new MutableLiveData<>();
    public MutableLiveData<String> bundleUrlLiveData = new MutableLiveData<>();
    public MutableLiveData<Integer> navigationItemLiveData = new MutableLiveData<>();

    /**
     * badgeCount and loading start as null, unlike the other LiveData fields, so they must be
     * assigned before use.
     */
    public MutableLiveData<Integer> badgeCount;

    public MutableLiveData<Uri[]> fileResultLiveData = new MutableLiveData<>();
    public MutableLiveData<Boolean> loading;
    public MutableLiveData<Integer> loginTargetLiveData = new MutableLiveData<>();

    public Type type = Type.NORMAL;

    /**
     * Returns the login LiveData, creating it if null. setFinished and isFinished go through here,
     * so the "finished" flag and login share one value.
     */
    public final MutableLiveData<Boolean> getFinished() {
        if (loginLiveData == null) {
            loginLiveData = new MutableLiveData<>();
        }
        return loginLiveData;
    }

    /**
     * Returns "" instead of null when no URL has been set yet.
     */
    public final String getBundleUrl() {
        if (bundleUrlLiveData == null) {
            bundleUrlLiveData = new MutableLiveData<>();
        }
        if (bundleUrlLiveData.getValue() == null) {
            return "";
        }

        if (bundleUrlLiveData == null) {
            bundleUrlLiveData = new MutableLiveData<>();
        }
        return bundleUrlLiveData.getValue();
    }

    /**
     * A missing value counts as false. The three getFinished calls all return the same object.
     */
    public final boolean isFinished() {
        return (getFinished() != null && getFinished().getValue() != null) ? getFinished().getValue() : false;
    }

    /**
     * Creates the field if null, then sets the index for observers of getNavigationItem; setValue
     * must be called on the main thread.
     */
    public final void setTabIndex(Integer tabIndex) {
        if (this.navigationItemLiveData == null) {
            this.navigationItemLiveData = new MutableLiveData<>();
        }
        this.navigationItemLiveData.setValue(tabIndex);
    }

    public final void setFinished(boolean finished) {
        getFinished().setValue(finished);
    }

    /**
     * NORMAL mode counts as seller; ADVANCED does not.
     */
    public final boolean isSeller() { return type == Type.NORMAL; }
    public final void processLogin(int target) { loginTargetLiveData.setValue(target); }
    public final void openFileChooser() { fileChooserLiveData.setValue(true); }
    public final MutableLiveData<Integer> getNavigationItem() { return navigationItemLiveData; }
    public final MutableLiveData<Uri[]> getFileResult() { return fileResultLiveData; }
    public final MutableLiveData<Boolean> getGoBack() { return goBackLiveData; }
    public final void showBack(boolean show) { canGoBackLiveData.setValue(show); }
    public final void refreshToken() { tokenRefreshedLiveData.setValue(true); }
    /**
     * Returns the text filter's current value, or null if none has been set.
     */
    public final String getFastOrderId() { return textFilterLiveData.getValue(); }
}

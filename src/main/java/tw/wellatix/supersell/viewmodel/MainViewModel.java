package tw.wellatix.supersell.viewmodel;

import android.net.Uri;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.p_2;

public class MainViewModel extends ViewModel {

    public p_2<Boolean> pending;
    public p_2<Boolean> enabled;
    public p_2<Boolean> finished;
    public p_2<Boolean> refreshing;
    public p_2<Boolean> visible;
    public p_2<String> title;
    public p_2<String> message;
    public p_2<Integer> tabIndex;

    public p_2<Integer> badgeCount;

    public p_2<Uri[]> fileUris;
    public p_2<Boolean> loading;
    public p_2<Integer> resultCode;


    /**
     * Created on first use so callers never get null. The holder starts with no value.
     */
    public final p_2<Boolean> getFinished() {
        if (finished == null) {
            finished = new p_2<>();
        }
        return finished;
    }

    /**
     * Gives an empty string, never null, when no message has been set.
     */
    public final String getMessage() {
        if (message == null) {
            message = new p_2<>();
        }
        if (message.d() == null) {
            return "";
        }

        if (message == null) {
            message = new p_2<>();
        }
        return message.d();
    }

    /**
     * False when no value has been set yet.
     */
    public final boolean isFinished() {
        return (getFinished() != null && getFinished().d() != null) ? getFinished().d() : false;
    }

    /**
     * Creates the holder on first use. A null index is passed through unchanged.
     */
    public final void setTabIndex(Integer tabIndex) {
        if (this.tabIndex == null) {
            this.tabIndex = new p_2<>();
        }
        this.tabIndex.j(tabIndex);
    }

    public final void setFinished(boolean finished) {
        getFinished().j(finished);
    }
}

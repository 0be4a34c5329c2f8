/*
 * A TabLayout that builds its tabs from the NORMAL BottomTab list, each with an inflated custom
 * view whose icon ImageView shows selection through its enabled and activated states. The last tab
 * is the normal/advanced switch, so selectTab, updateTabIcons and clearTabIcons all treat it apart
 * from the rest. In NORMAL mode lit icons are enabled; in the other mode they are activated
 * instead, so the selectors can draw the two modes differently. tabType is public and read on each
 * call, so setting it before updateTabIcons or selectTab switches the icon style.
 */
package tw.wellatix.supersell.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import tw.wellatix.supersell.R;
import tw.wellatix.supersell.model.BottomTab;
import tw.wellatix.supersell.model.Type;

public class BottomTabLayout extends TabLayout {

    /**
     * Decides whether selectTab and updateTabIcons light icons through enabled or through
     * activated; setupTabs resets it to NORMAL.
     */
    public Type tabType;
    /**
     * Extra listener called from selectTab after the base selection, apart from any listeners
     * added through TabLayout.
     */
    public OnTabSelectedListener tabSelectedListener;

    /**
     * Each constructor builds the tabs at once, so a new layout already holds the six NORMAL tabs.
     */
    public BottomTabLayout(Context context) {
        super(context);
        setupTabs(context);
    }

    public BottomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTabs(context);
    }

    public BottomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTabs(context);
    }

    /**
     * A null tab is ignored, with no selection and no listener call.
     */
    @Override
    public final void selectTab(Tab tab) {
        if (tab == null) return;

        //啟用/選定 目前tab
        selectTab(tab, true);

        if (tabSelectedListener != null) {
            tabSelectedListener.onTabSelected(tab);
        }
        int position = tab.getPosition();

        //最後一個tab ==> 一般/進階功能切換按鈕，所以不需要更動
        final int tabCount = getTabCount();
        int lastIndex = tabCount - 1;
        // Tapping the switch tab leaves every icon as it was, e.g. with six tabs position 5
        // returns here.
        if (position == lastIndex) {
            return;
        }

        for (int i = 0; i < tabCount; i++) {
            Tab t = getTabAt(i);
            if (t == null) {
                continue;
            }
            View v = t.getCustomView(); //tab custom view
            if (v == null) {
                continue;
            }
            ImageView imgItem = v.findViewById(R.id.img_item);
            if (imgItem == null) {
                continue;
            }

            // With six tabs and position 2 in NORMAL mode, icons 2 and 5 are enabled and the rest
            // disabled; in the other mode icons 2 and 5 are activated and all are disabled.
            if (tabType == Type.NORMAL) {
                imgItem.setEnabled((i == position || i == lastIndex));
                imgItem.setActivated(false);
            }
            else {
                imgItem.setEnabled(false);
                imgItem.setActivated((i == position || i == lastIndex));
            }
        }
    }

    /**
     * Always builds the NORMAL tab set, whatever tabType was before. Each tab and its tab view get
     * the entry's action id, so BottomTab.getBottomTabByActionId can map a tab back to its entry.
     */
    public final void setupTabs(Context context) {
        tabType = Type.NORMAL;
        List<BottomTab> tabs = BottomTab.initTabs(tabType);
        for (BottomTab item : tabs) {
            View view = View.inflate(context, R.layout.item_bottom_tab, null);
            ImageView imgItem = view.findViewById(R.id.img_item);
            Drawable drawable = AppCompatResources.getDrawable(context, item.resId);
            imgItem.setImageDrawable(drawable);

            Tab tabAdd = newTab();
            tabAdd.setCustomView(view); //tab custom view
            tabAdd.setText(item.descId); // shown in the custom view's text1
            tabAdd.setId(item.actionId); //save current tab ID
            View tabCustomView = tabAdd.view;
            if (tabCustomView != null) {
                tabCustomView.setId(item.actionId);
            }
            addTab(tabAdd);
            // At first only the switch tab's icon is enabled, so no content tab looks selected.
            // Set after addTab, as selecting the first tab marks its view activated.
            imgItem.setEnabled((item == BottomTab.TYPE_NORMAL));
            imgItem.setActivated(false);
        }
        // A null ripple color removes the press ripple from the tabs.
        setTabRippleColor(null);
    }

    /**
     * Resets highlighting to the first tab plus the switch tab in the current tabType's style,
     * then asks for a redraw. With six tabs in NORMAL mode, icons 0 and 5 end up enabled.
     */
    public final void updateTabIcons() {
        final int tabCount = getTabCount();
        int lastIndex = tabCount - 1;
        for (int i = 0; i < tabCount; i++) {
            Tab t = getTabAt(i);
            if (t == null) {
                continue;
            }
            View v = t.getCustomView(); //tab custom view
            if (v == null) {
                continue;
            }
            ImageView imgItem = v.findViewById(R.id.img_item);
            if (imgItem == null) {
                continue;
            }

            if (tabType == Type.NORMAL) {
                imgItem.setEnabled((i == 0 || i == lastIndex));
                imgItem.setActivated(false);
            }
            else {
                imgItem.setEnabled(false);
                imgItem.setActivated((i == 0 || i == lastIndex));
            }
        }
        invalidate();
    }

    /**
     * Turns off both icon states on every tab except the last one, the switch, which the break at
     * tabCount - 1 skips. With zero or one tab nothing changes.
     */
    public final void clearTabIcons() {
        final int tabCount = getTabCount();
        for (int i = 0; i < tabCount; i++) {
            if (i == tabCount - 1) {
                break;
            }

            Tab t = getTabAt(i);
            if (t == null) {
                continue;
            }
            View v = t.getCustomView(); //tab custom view
            if (v == null) {
                continue;
            }
            ImageView imgItem = v.findViewById(R.id.img_item);
            if (imgItem == null) {
                continue;
            }
            imgItem.setEnabled(false);
            imgItem.setActivated(false);
        }
    }
}

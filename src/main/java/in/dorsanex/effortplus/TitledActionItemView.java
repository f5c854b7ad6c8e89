package in.dorsanex.effortplus;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.menu.ActionMenuItemView;

/**
 * A menu item shown in the bar (the app's abc_action_menu_item_layout): an item marked withText
 * shows its title beside its icon on any screen, where the bar leaves the title out below 480dp.
 * The icons are plain shapes, so the title is what tells the user what the item does.
 */
public class TitledActionItemView extends ActionMenuItemView {

    public TitledActionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setExpandedFormat(true);
    }
}

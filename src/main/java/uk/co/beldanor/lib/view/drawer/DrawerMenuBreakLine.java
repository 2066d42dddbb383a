/*
 * A menu entry with only an icon: its text id and view id are both 0, so rows hide the text.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;

public class DrawerMenuBreakLine extends DrawerMenuItem {

    public DrawerMenuBreakLine(Context context,
                               int drawableId) {
        super(context, 0, drawableId, 0);
    }


}

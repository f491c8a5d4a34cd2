/*
 * Connects a navigation drawer to the toolbar's drawer toggle and reports when the drawer closes.
 * A null drawer layout means the drawer is pinned: no toggle is made, no listeners are added, and
 * open and close requests do nothing.
 */
package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

final class DrawerToggleListener extends DrawerLayout.SimpleDrawerListener {
    /**
     * Set by the owner after construction; while it is null, drawer closes are ignored.
     */
    DrawerClosedCallback callbacks;

    interface DrawerClosedCallback {
        void onClosed();
    }
    boolean pinned;
    ActionBarDrawerToggle toggle;
    DrawerLayout drawerLayout;

    DrawerToggleListener(Activity activity,  DrawerLayout drawerLayout, Toolbar toolbar){
        this.drawerLayout = drawerLayout;
        this.pinned = drawerLayout == null;
        if (!this.pinned) {
            // Both content-description string ids are passed as 0, and the toggle is added as a
            // drawer listener so it follows the drawer's open and slide state.
            this.toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar, 0, 0);
            drawerLayout.addDrawerListener(this.toggle);
            drawerLayout.addDrawerListener(this);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if(this.callbacks != null) {
            this.callbacks.onClosed();
        }
    }



    /**
     * Opens from the start edge; a pinned drawer has no layout to open.
     */
    final void openDrawer(){
        if(!this.pinned) {
            this.drawerLayout.openDrawer(GravityCompat.START);
        }
    }


    final void closeDrawer(){
        if(!this.pinned) {
            this.drawerLayout.closeDrawers();
        }

    }
}

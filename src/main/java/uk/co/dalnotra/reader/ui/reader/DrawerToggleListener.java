package uk.co.dalnotra.reader.ui.reader;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;

/**
 * Works with or without a drawer. When the layout is null, no toggle is created and opening or
 * closing does nothing.
 */
final class DrawerToggleListener extends DrawerLayout.i {
    DrawerClosedCallback callbacks;

    interface DrawerClosedCallback {
        void onClosed();
    }
    boolean noDrawer;
    android.support.v7.app.b drawerToggle;
    DrawerLayout drawerLayout;

    DrawerToggleListener(Activity activity,  DrawerLayout drawerLayout, Toolbar toolbar){
        this.drawerLayout = drawerLayout;
        this.noDrawer = drawerLayout == null;
        if (!this.noDrawer) {
            this.drawerToggle = new android.support.v7.app.b(activity, drawerLayout, toolbar);
            drawerLayout.a(this.drawerToggle);
            drawerLayout.a(this);
        }
    }

    /**
     * Calls the closed callback only when one is set, since callbacks may stay null.
     */
    @Override
    public void b() {
        if(this.callbacks != null) {
            this.callbacks.onClosed();
        }
    }



    final void openDrawer(){
        if(!this.noDrawer) {
            this.drawerLayout.a();
        }
    }


    final void closeDrawer(){
        if(!this.noDrawer) {
            this.drawerLayout.a(false);
        }

    }
}

/*
 * Callbacks for setting the action-bar title and loading the left menu.
 */
package com.beldario.cityguides204.helper;

public interface SubInterface {

    void setActionBarTitle();
    void loadLeftMenu();

}

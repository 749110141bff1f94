/*
 * Holds one pop-up row: display text, a uri read according to the type code, and an icon resource
 * id where 0 means none.
 */
package com.beldario.cityguides204.start;

import java.io.Serializable;

public class PopUpItem implements Serializable {
    String title = "";
    String subtitle = "";
    String uri = "";
    int type = 0;
    int icon = 0;

    public PopUpItem(String title, String subtitle, String uri, int type, int icon) {
        this.title = title;
        this.subtitle = subtitle;
        this.uri = uri;
        this.type = type;
        this.icon = icon;
    }
}

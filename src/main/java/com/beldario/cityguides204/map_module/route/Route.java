/*
 * Holds a route's name, type and id, set once by the constructor; with no getters, they are read
 * only within this package.
 */
package com.beldario.cityguides204.map_module.route;

public class Route {

    String name;
    String type;
    String id;

    public Route(String name, String type, String id) {
        this.name = name;
        this.type = type;
        this.id = id;
    }
}

/*
 * Final class that declares no members, so it carries no behaviour.
 */
package com.beldario.cityguides204;

public final class PlaceholderConstants {
}

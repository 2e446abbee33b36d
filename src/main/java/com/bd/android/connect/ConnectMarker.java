/*
 * An empty final class with no fields, methods or constructors declared.
 */
package com.bd.android.connect;

public final class ConnectMarker {
}

/*
 * Stand-in for the minified base class of Google Play services' API clients, which no served
 * package holds under this name: only the members BindingHelper calls. x is the client's
 * pending service call, h(result, call) completes it, o is the failure listener and i() gives
 * the connected service.
 */
package com.google.android.gms.common.internal;

public abstract class a {
    public Object x;
    public unnamed.BindingHelper o;

    public abstract void h(Object result, Object call);

    public abstract Object i();
}

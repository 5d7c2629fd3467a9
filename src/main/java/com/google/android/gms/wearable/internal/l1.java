/*
 * Binder callback interface through which wearable events arrive: peer changes, capability info,
 * data items sent singly, in a holder or in a list, message events, channel events and entities.
 */
package com.google.android.gms.wearable.internal;

import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;

import java.util.List;

public abstract  interface  l1
        extends IInterface
{
    public abstract void V(u1 peer);

    public abstract void k(g capabilityInfo);

    public abstract void D(z1 dataItem);

    public abstract void q(DataHolder dataHolder);

    public abstract void q0(List<z1> dataItems);

    public abstract void r(f3 messageEventParcelable);

    public abstract void A(i3 channelEventParcelable);

    public abstract void n(z1 dataItem);

    public abstract void H(b_2 entity);
}

/*
 * Adds nothing to AdapterBase; its only constructor passes the context, platform config and both
 * listeners straight to the base.
 */
package com.jh.adapters;

import android.content.Context;

import com.jh.listener.AdStatListener;
import com.jh.config.AdPlatConfig;
import com.jh.config.PlatListener;

public abstract class AbstractAdapter extends AdapterBase{
    public AbstractAdapter(Context ctx, AdPlatConfig pf, PlatListener listener, AdStatListener adStatListener) {
        super(ctx, pf, listener, adStatListener);
    }
}

package com.melnovio.common.adcontrol;

import android.content.Context;
import android.widget.FrameLayout;

import com.tordevio.core.log.LogUtils;
import com.melnovio.common.ad.entity.AdsInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One placement: a waterfall over its sources, in the order of the (sorted) config list. Only one
 * source loads at a time; a failed source hands the load on to the next one that has not failed.
 */
public abstract class AdController {

    private List<AdsInfo.AdListBean.AdSourceBean> adSources = new ArrayList<>();
    private final List<BaseAdSource> sources = new ArrayList<>();
    private Context context;
    private FrameLayout container;

    /**
     * Returns null for a source this placement cannot build. A placement builds native sources
     * unless it builds its own.
     */
    protected BaseAdSource createSource(Context context, AdsInfo.AdListBean.AdSourceBean sourceBean) {
        if ("native".equalsIgnoreCase(sourceBean.getAd_type())) {
            return new NativeAdProvider(context, getPlacement(), this);
        }
        return null;
    }

    protected abstract String getPlacement();

    /**
     * True: the first source loads as soon as the sources are built. False: the first show() starts
     * the load.
     */
    protected abstract boolean supportsPreload();

    /**
     * A config that arrives after the screen was bound rebuilds the sources for that screen.
     */
    public void setAdSources(List<AdsInfo.AdListBean.AdSourceBean> adSources) {
        this.adSources = adSources;
        if (context != null) {
            buildSources();
        }
    }

    public void show(Context context) {
        show(context, null);
    }

    /**
     * Binds the screen (and the container for native ads) that hosts this placement.
     */
    public void show(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
        buildSources();
    }

    private void buildSources() {
        releaseSources();
        for (AdsInfo.AdListBean.AdSourceBean bean : adSources) {
            BaseAdSource source = createSource(context, bean);
            if (source != null) {
                source.setup(bean, container);
                sources.add(source);
            }
        }
        LogUtils.i("TikAd", getPlacement() + " sources => " + sources.size());
        if (supportsPreload()) {
            loadNext();
        }
    }

    /**
     * Shows the first loaded source. With none loaded it starts a load and returns false.
     */
    public boolean show() {
        BaseAdSource source = getCachedAd();
        if (source != null) {
            return source.show();
        }
        LogUtils.w("TikAd", getPlacement() + " show but no ad loaded");
        loadNext();
        return false;
    }

    public boolean isReady() {
        return getCachedAd() != null;
    }

    public BaseAdSource getCachedAd() {
        for (BaseAdSource source : sources) {
            if (source.isLoaded()) {
                return source;
            }
        }
        return null;
    }

    /**
     * Loads every source that holds no ad, failed ones included, so this is the retry.
     */
    public void refresh() {
        for (BaseAdSource source : sources) {
            if (!source.isLoaded()) {
                source.loadAd();
            }
        }
    }

    /**
     * Called by a source whose load failed.
     */
    public void notifyStateChanged() {
        if (!isReady()) {
            loadNext();
        }
    }

    private void loadNext() {
        for (BaseAdSource source : sources) {
            if (!source.isFailed()) {
                source.loadAd();
                return;
            }
        }
        LogUtils.w("TikAd", getPlacement() + " every source failed");
    }

    protected void releaseSources() {
        for (BaseAdSource source : sources) {
            source.release();
        }
        sources.clear();
    }

    /**
     * Drops the bound screen as well, so a later config does not rebuild sources for it.
     */
    protected void unbind() {
        releaseSources();
        context = null;
        container = null;
    }
}

// Stand-in for the AdMixer SSP SDK (the host that loads this adapter): the app's native layout and its slots.
package com.mitetix.admixerssp.common.nativeads;

/** Built by the host; a slot id of 0 means that the layout does not declare that slot. */
public final class NativeAdViewBinder {
    private final int layoutId;
    private int titleId;
    private int descriptionId;
    private int iconImageId;
    private int mainViewId;
    private int ctaId;
    private int advertiserId;
    private boolean addGAMAdAttribute;
    private AdChoicesPosition adChoicesPosition = AdChoicesPosition.DEFAULT;

    private NativeAdViewBinder(int layoutId) {
        this.layoutId = layoutId;
    }

    public int getLayoutId() { return layoutId; }
    public int getTitleId() { return titleId; }
    public int getDescriptionId() { return descriptionId; }
    public int getIconImageId() { return iconImageId; }
    public int getMainViewId() { return mainViewId; }
    public int getCtaId() { return ctaId; }
    public int getAdvertiserId() { return advertiserId; }
    public boolean addGAMAdAttribute() { return addGAMAdAttribute; }
    public AdChoicesPosition getAdChoicesPosition() { return adChoicesPosition; }

    public static final class Builder {
        private final NativeAdViewBinder binder;

        public Builder(int layoutId) {
            binder = new NativeAdViewBinder(layoutId);
        }

        public Builder titleId(int id) { binder.titleId = id; return this; }
        public Builder descriptionId(int id) { binder.descriptionId = id; return this; }
        public Builder iconImageId(int id) { binder.iconImageId = id; return this; }
        public Builder mainViewId(int id) { binder.mainViewId = id; return this; }
        public Builder ctaId(int id) { binder.ctaId = id; return this; }
        public Builder advertiserId(int id) { binder.advertiserId = id; return this; }
        public Builder addGAMAdAttribute(boolean add) { binder.addGAMAdAttribute = add; return this; }
        public Builder adChoicesPosition(AdChoicesPosition p) { binder.adChoicesPosition = p; return this; }

        public NativeAdViewBinder build() {
            return binder;
        }
    }
}

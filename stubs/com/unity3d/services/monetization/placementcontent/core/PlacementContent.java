// Stand-in for Unity's PlacementContent: what a placement offers.
package com.unity3d.services.monetization.placementcontent.core;

public abstract class PlacementContent {
    private final String placementId;

    protected PlacementContent(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public abstract String getType();
}

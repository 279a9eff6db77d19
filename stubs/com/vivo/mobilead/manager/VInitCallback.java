package com.vivo.mobilead.manager;

import com.vivo.mobilead.unified.base.VivoAdError;

/** Plain stand-in for the vivo ad SDK's init callback (the SDK spells it "suceess"). */
public interface VInitCallback {
    void suceess();

    void failed(VivoAdError error);
}

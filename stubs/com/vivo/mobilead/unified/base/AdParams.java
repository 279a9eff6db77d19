/*
 * Every Builder setter and the constructor ignore their arguments, and build returns an empty
 * AdParams, unlike vivo's, which keeps them.
 */
package com.vivo.mobilead.unified.base;

/** Plain stand-in for the vivo ad SDK's request parameters; the stand-in ads fill any slot. */
public class AdParams {

    public static class Builder {
        public Builder(String positionId) {
        }

        public Builder setNativeExpressWidth(int widthDp) {
            return this;
        }

        public Builder autoNativeExpressHegiht() {
            return this;
        }

        public Builder setVideoPolicy(int policy) {
            return this;
        }

        public Builder setVideoPlayMute(boolean mute) {
            return this;
        }

        public Builder setAudioFocus(boolean audioFocus) {
            return this;
        }

        public Builder setAdCount(int count) {
            return this;
        }

        public AdParams build() {
            return new AdParams();
        }
    }
}

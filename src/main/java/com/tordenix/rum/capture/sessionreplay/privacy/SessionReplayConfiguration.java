/*
 * Holds immutable session replay settings that are built only through its Builder. A privacy
 * preset fills the text, image and touch privacy fields, and their own setters can override them
 * afterwards. build fills any still-null field from the current preset, so every built
 * configuration carries values for all three. The numeric setters reject out-of-range input with
 * IllegalArgumentException.
 */
package com.tordenix.rum.capture.sessionreplay.privacy;

public class SessionReplayConfiguration {
    private final SessionReplayPrivacy privacy;
    private final TextAndInputPrivacy textAndInputPrivacy;
    private final ImagePrivacy imagePrivacy;
    private final TouchPrivacy touchPrivacy;
    private final int sampleRate;
    private final long debounceDelayMs;
    private final int maxImageSize;
    private final int webpQuality;

    /**
     * Values are copied from the builder as they stand after build has filled any nulls.
     */
    private SessionReplayConfiguration(Builder builder) {
        this.privacy = builder.privacy;
        this.textAndInputPrivacy = builder.textAndInputPrivacy;
        this.imagePrivacy = builder.imagePrivacy;
        this.touchPrivacy = builder.touchPrivacy;
        this.sampleRate = builder.sampleRate;
        this.debounceDelayMs = builder.debounceDelayMs;
        this.maxImageSize = builder.maxImageSize;
        this.webpQuality = builder.webpQuality;
    }

    // 默认配置
    public static SessionReplayConfiguration getDefault() {
        // Every value passed here equals the Builder's own default, so the result matches new
        // Builder().build().
        return new Builder()
                .privacy(SessionReplayPrivacy.MASK)
                .sampleRate(100)
                .debounceDelayMs(100)
                .maxImageSize(1000)
                .webpQuality(80)
                .build();
    }

    // Getters
    public long getDebounceDelayMs() {
        return debounceDelayMs;
    }

    public ImagePrivacy getImagePrivacy() {
        return imagePrivacy;
    }

    public int getMaxImageSize() {
        return maxImageSize;
    }

    public SessionReplayPrivacy getPrivacy() {
        return privacy;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public TextAndInputPrivacy getTextAndInputPrivacy() {
        return textAndInputPrivacy;
    }

    public TouchPrivacy getTouchPrivacy() {
        return touchPrivacy;
    }

    public int getWebpQuality() {
        return webpQuality;
    }

    @Override
    public String toString() {
        return "SessionReplayConfiguration{" +
                "privacy=" + privacy +
                ", textAndInputPrivacy=" + textAndInputPrivacy +
                ", imagePrivacy=" + imagePrivacy +
                ", touchPrivacy=" + touchPrivacy +
                ", sampleRate=" + sampleRate +
                ", debounceDelayMs=" + debounceDelayMs +
                ", maxImageSize=" + maxImageSize +
                ", webpQuality=" + webpQuality +
                '}';
    }

    public static class Builder {
        /**
         * The preset starts at MASK, but the three dependent fields stay null until privacy(...)
         * or build sets them.
         */
        private SessionReplayPrivacy privacy = SessionReplayPrivacy.MASK;
        private TextAndInputPrivacy textAndInputPrivacy;
        private ImagePrivacy imagePrivacy;
        private TouchPrivacy touchPrivacy;
        private int sampleRate = 100;
        private long debounceDelayMs = 100;
        private int maxImageSize = 1000;       // 默认最大尺寸
        private int webpQuality = 80;          // 默认WebP压缩质量

        /**
         * Overwrites all three dependent fields, so calling it after textAndInputPrivacy,
         * imagePrivacy or touchPrivacy discards those choices; set the preset first. A null
         * argument throws NullPointerException at the switch.
         */
        public Builder privacy(SessionReplayPrivacy privacy) {
            this.privacy = privacy;

            // 根据隐私级别自动设置相关配置
            switch (privacy) {
                case ALLOW:
                    this.textAndInputPrivacy = TextAndInputPrivacy.MASK_SENSITIVE_INPUTS;
                    this.imagePrivacy = ImagePrivacy.MASK_NONE;
                    this.touchPrivacy = TouchPrivacy.SHOW;
                    break;
                case MASK_USER_INPUT:
                    this.textAndInputPrivacy = TextAndInputPrivacy.MASK_ALL_INPUTS;
                    this.imagePrivacy = ImagePrivacy.MASK_LARGE_ONLY;
                    this.touchPrivacy = TouchPrivacy.HIDE;
                    break;
                case MASK:
                    this.textAndInputPrivacy = TextAndInputPrivacy.MASK_ALL;
                    this.imagePrivacy = ImagePrivacy.MASK_ALL;
                    this.touchPrivacy = TouchPrivacy.HIDE;
                    break;
            }
            return this;
        }

        public Builder textAndInputPrivacy(TextAndInputPrivacy textAndInputPrivacy) {
            this.textAndInputPrivacy = textAndInputPrivacy;
            return this;
        }

        public Builder imagePrivacy(ImagePrivacy imagePrivacy) {
            this.imagePrivacy = imagePrivacy;
            return this;
        }

        public Builder touchPrivacy(TouchPrivacy touchPrivacy) {
            this.touchPrivacy = touchPrivacy;
            return this;
        }

        /**
         * A percentage from 0 to 100 inclusive, so 20 means 20%.
         */
        public Builder sampleRate(int sampleRate) {
            if (sampleRate < 0 || sampleRate > 100) {
                throw new IllegalArgumentException("Sample rate must be between 0 and 100 (e.g. 20 = 20%)");
            }
            this.sampleRate = sampleRate;
            return this;
        }

        /**
         * Zero is allowed; only negative delays are rejected.
         */
        public Builder debounceDelayMs(long delayMs) {
            if (delayMs < 0) {
                throw new IllegalArgumentException("Debounce delay must be non-negative");
            }
            this.debounceDelayMs = delayMs;
            return this;
        }
        /**
         * Must be at least 1; zero is rejected along with negatives.
         */
        public Builder maxImageSize(int maxSize) {
            if (maxSize <= 0) {
                throw new IllegalArgumentException("Max image size must be positive");
            }
            this.maxImageSize = maxSize;
            return this;
        }

        /**
         * Accepts 0 to 100 inclusive.
         */
        public Builder webpQuality(int quality) {
            if (quality < 0 || quality > 100) {
                throw new IllegalArgumentException("WebP quality must be between 0 and 100");
            }
            this.webpQuality = quality;
            return this;
        }

        /**
         * A scratch builder set to the same preset supplies the defaults, and only fields still
         * null take them; e.g. new Builder().touchPrivacy(SHOW).build() keeps SHOW and takes
         * MASK_ALL for text and image from the MASK preset. The filled values stay in this builder
         * for later builds.
         */
        public SessionReplayConfiguration build() {
            // 确保所有隐私控制项都有值
            if (textAndInputPrivacy == null ||
                    imagePrivacy == null ||
                    touchPrivacy == null) {

                // 使用当前privacy级别填充默认值
                Builder defaults = (new Builder())
                        .privacy(this.privacy);

                if (textAndInputPrivacy == null) {
                    this.textAndInputPrivacy = defaults.textAndInputPrivacy;
                }

                if (imagePrivacy == null) {
                    this.imagePrivacy = defaults.imagePrivacy;
                }

                if (touchPrivacy == null) {
                    this.touchPrivacy = defaults.touchPrivacy;
                }
            }

            return new SessionReplayConfiguration(this);
        }
    }
}

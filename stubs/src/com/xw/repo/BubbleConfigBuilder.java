// Stand-in for woxingxiao's com.xw.repo.BubbleConfigBuilder (BubbleSeekBar 3.4; not served by any
// registry): collects a BubbleSeekBar's range and sections; build() applies them to the bar.
package com.xw.repo;

public class BubbleConfigBuilder {

    float min;
    float max;
    float progress;
    int sectionCount;
    boolean seekBySection;
    boolean showSectionText;

    private final BubbleSeekBar mBubbleSeekBar;

    BubbleConfigBuilder(BubbleSeekBar bubbleSeekBar) {
        mBubbleSeekBar = bubbleSeekBar;
    }

    public BubbleConfigBuilder min(float min) {
        this.min = min;
        this.progress = min;
        return this;
    }

    public BubbleConfigBuilder max(float max) {
        this.max = max;
        return this;
    }

    public BubbleConfigBuilder sectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
        return this;
    }

    /** Makes the thumb stop only at section marks. */
    public BubbleConfigBuilder seekBySection() {
        this.seekBySection = true;
        return this;
    }

    /** Shows the value of each section mark under the track. */
    public BubbleConfigBuilder showSectionText() {
        this.showSectionText = true;
        return this;
    }

    public void build() {
        mBubbleSeekBar.config(this);
    }
}
